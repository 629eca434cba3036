/*
 * Holds the data of one article record as a serializable bean. The fields are identifiers for
 * category, provider, client and form type, an int state code, a product-type code kept as text,
 * an abbreviation, an image as a Base64 string, fixed amounts in one string, an optional list of
 * IngresoManual entries and a display order. Static int constants give the numeric codes for
 * specific articles, product types and states, and some of them are also exposed through static
 * getters. The two full constructors differ only in whether imList is filled, and nombreRubro and
 * nombreProveedor can be set only through their setters.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Articulo implements Serializable {

    /**
     * Article codes skip 4 and 9, so they are fixed identifiers and cannot serve as dense array
     * indexes.
     */
    public static final int RECARGA_CELULARES = 1;
    public static final int GRAN_DT = 2;
    public static final int DIRECT_TV = 3;
    public static final int SUBE = 5;
    public static final int PAY_SAFECARD = 6;
    public static final int EDENOR = 7;
    public static final int SOLU_PARKING = 8;
    public static final int ANTINA = 10;
    public static final int RESIMPLE = 11;
    public static final int ESTACIONAMIENTO_JUNIN = 12;
    public static final int ESTACIONAMIENTO_CORDOBA = 13;
    /**
     * Product-type codes skip 5; they are ints while idtipoproducto is stored as a String, so
     * matching one against the other needs a conversion.
     */
    public static final int TIPO_PRODUCTO_RECARGA = 1;
    public static final int TIPO_PRODUCTO_PINES = 2;
    public static final int TIPO_PRODUCTO_OTRAS_RECARGAS = 3;
    public static final int TIPO_PRODUCTO_COBRO_DE_FACTURAS = 4;
    public static final int TIPO_PRODUCTO_MONEDERO = 6;
    /**
     * No constant in this class is 0, so an instance built with the no-argument constructor, whose
     * int fields default to 0, matches no state code until setIdEstado is called.
     */
    public static final int ESTADO_HABILITADO = 1;
    public static final int ESTADO_INHABILITADO = 2;
    public static final int NOTIFICADO = 3;

    private String idRubro, idProveedor;
    private int idEstado;
    private String idtipoproducto;
    private String abrev, imagenB64;
    /**
     * Null unless the second full constructor or setImList supplies it. Default serialization of a
     * non-null list needs the list and each IngresoManual in it to be serializable, otherwise
     * writing the object throws NotSerializableException.
     */
    private List<IngresoManual> imList;
    /**
     * All fixed amounts share one String, and this class never splits or parses it.
     */
    private String montosFijos;
    private String idTipoFormulario, id, nombre, idCliente;
    private int orden;
    /**
     * No constructor sets nombreRubro or nombreProveedor, so both stay null until their setters
     * run.
     */
    private String nombreRubro;
    private String nombreProveedor;

    public Articulo() {
    }

    /**
     * Fills every field except imList, nombreRubro and nombreProveedor, which stay null.
     */
    public Articulo(String idRubro, String idProveedor, int idEstado, String idtipoproducto, String abrev, String imagenB64, String montosFijos, String idTipoFormulario, String id, String nombre, String idCliente, int orden) {
        this.idRubro = idRubro;
        this.idProveedor = idProveedor;
        this.idEstado = idEstado;
        this.idtipoproducto = idtipoproducto;
        this.abrev = abrev;
        this.imagenB64 = imagenB64;
        this.montosFijos = montosFijos;
        this.idTipoFormulario = idTipoFormulario;
        this.id = id;
        this.nombre = nombre;
        this.idCliente = idCliente;
        this.orden = orden;
    }

    /**
     * Also stores imList, keeping the reference as passed, so later changes to that list show
     * through getImList.
     */
    public Articulo(String idRubro, String idProveedor, int idEstado, String idtipoproducto, String abrev, String imagenB64, ArrayList<IngresoManual> imList, String montosFijos, String idTipoFormulario, String id, String nombre, String idCliente, int orden) {
        this.idRubro = idRubro;
        this.idProveedor = idProveedor;
        this.idEstado = idEstado;
        this.idtipoproducto = idtipoproducto;
        this.abrev = abrev;
        this.imagenB64 = imagenB64;
        this.imList = imList;
        this.montosFijos = montosFijos;
        this.idTipoFormulario = idTipoFormulario;
        this.id = id;
        this.nombre = nombre;
        this.idCliente = idCliente;
        this.orden = orden;
    }

    /**
     * Only some constants have static getters. SUBE, EDENOR, SOLU_PARKING, ANTINA, RESIMPLE, both
     * ESTACIONAMIENTO codes and TIPO_PRODUCTO_MONEDERO can only be read through the public fields.
     */
    public static int getRecargaCelulares() {
        return RECARGA_CELULARES;
    }

    public static int getGranDt() {
        return GRAN_DT;
    }

    public static int getDirectTv() {
        return DIRECT_TV;
    }

    public static int getPaySafecard() {
        return PAY_SAFECARD;
    }

    public static int getTipoProductoRecarga() {
        return TIPO_PRODUCTO_RECARGA;
    }

    public static int getTipoProductoPines() {
        return TIPO_PRODUCTO_PINES;
    }

    public static int getTipoProductoOtrasRecargas() {
        return TIPO_PRODUCTO_OTRAS_RECARGAS;
    }

    public static int getTipoProductoCobroDeFacturas() {
        return TIPO_PRODUCTO_COBRO_DE_FACTURAS;
    }

    public static int getEstadoHabilitado() {
        return ESTADO_HABILITADO;
    }

    public static int getEstadoInhabilitado() {
        return ESTADO_INHABILITADO;
    }

    public static int getNOTIFICADO() {
        return NOTIFICADO;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(String idCliente) {
        this.idCliente = idCliente;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's edits change this object's state.
     */
    public List<IngresoManual> getImList() {
        return imList;
    }

    public String getImagenB64() {
        return imagenB64;
    }

    public String getMontosFijos() {
        return montosFijos;
    }

    public String getAbrev() {
        return abrev;
    }

    public void setAbrev(String abrev) {
        this.abrev = abrev;
    }

    public int getIdEstado() {
        return idEstado;
    }

    public void setIdEstado(int idEstado) {
        this.idEstado = idEstado;
    }

    public String getIdTipoFormulario() {
        return idTipoFormulario;
    }

    public void setIdTipoFormulario(String idTipoFormulario) {
        this.idTipoFormulario = idTipoFormulario;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getIdRubro() {
        return idRubro;
    }

    public void setIdRubro(String idRubro) {
        this.idRubro = idRubro;
    }

    public String getIdProveedor() {
        return idProveedor;
    }

    public void setIdProveedor(String idProveedor) {
        this.idProveedor = idProveedor;
    }

    public String getIdtipoproducto() {
        return idtipoproducto;
    }

    public void setIdtipoproducto(String idtipoproducto) {
        this.idtipoproducto = idtipoproducto;
    }

    public void setImList(List<IngresoManual> imList) {
        this.imList = imList;
    }

    public void setImagenB64(String imagenB64) {
        this.imagenB64 = imagenB64;
    }

    public void setMontosFijos(String montosFijos) {
        this.montosFijos = montosFijos;
    }

    public String getNombreRubro() {
        return nombreRubro;
    }

    public void setNombreRubro(String nombreRubro) {
        this.nombreRubro = nombreRubro;
    }

    public String getNombreProveedor() {
        return nombreProveedor;
    }

    public void setNombreProveedor(String nombreProveedor) {
        this.nombreProveedor = nombreProveedor;
    }

    @Override
    public String toString() {
        // Prints every field, including the whole imagenB64 string, so output grows with the
        // image. imList prints through the list's toString, which calls toString on each
        // IngresoManual, or as null when unset.
        return "Articulo{" +
                "idRubro='" + idRubro + '\'' +
                ", idProveedor='" + idProveedor + '\'' +
                ", idEstado=" + idEstado +
                ", idtipoproducto='" + idtipoproducto + '\'' +
                ", abrev='" + abrev + '\'' +
                ", imagenB64='" + imagenB64 + '\'' +
                ", imList=" + imList +
                ", montosFijos='" + montosFijos + '\'' +
                ", idTipoFormulario='" + idTipoFormulario + '\'' +
                ", id='" + id + '\'' +
                ", nombre='" + nombre + '\'' +
                ", idCliente='" + idCliente + '\'' +
                ", orden=" + orden +
                ", nombreRubro='" + nombreRubro + '\'' +
                ", nombreProveedor='" + nombreProveedor + '\'' +
                '}';
    }
}
