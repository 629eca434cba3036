/*
 * Holds four text values, usuario, comprobante, fecha and importe, with plain accessors; fecha and
 * importe stay Strings, so nothing here parses a date or a number.
 */
package ar.com.garravex.infinito.classes;

/**
 * Does not implement Serializable, so Java serialization cannot write it the way it writes Cliente
 * or Articulo.
 */
public class AsignacionCredito {

    private String usuario;
    private String comprobante;
    private String fecha;
    private String importe;

    public AsignacionCredito() {
    }

    /**
     * All four parameters are Strings in the order usuario, comprobante, fecha, importe, so
     * swapped arguments compile without error.
     */
    public AsignacionCredito(String usuario, String comprobante, String fecha, String importe) {
        this.usuario = usuario;
        this.comprobante = comprobante;
        this.fecha = fecha;
        this.importe = importe;
    }

    public String getComprobante() {
        return comprobante;
    }

    public String getFecha() {
        return fecha;
    }

    public String getImporte() {
        return importe;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setComprobante(String comprobante) {
        this.comprobante = comprobante;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setImporte(String importe) {
        this.importe = importe;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

}
