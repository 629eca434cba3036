/*
 * Records one change event as three text ids: the kind of operation, the entity, and the kind of
 * entity. The int constants name the entity-type codes 1 to 6 and the operation codes 1 to 3.
 */
package ar.com.garravex.infinito.classes;

public class Novedad {
    public static final int ARTICULO = 1;
    public static final int CUENTA_BANCARIA = 2;
    public static final int RUBRO = 3;
    public static final int ARTICULO_COBRO_EXPRESS = 4;
    public static final int ARTICULO_PINES = 5;
    public static final int TIPO_PAGO = 6;


    /**
     * The operation codes reuse the values 1 to 3 from the entity list, so ALTA equals ARTICULO,
     * and a number only has meaning next to the field it came from.
     */
    public static final int ALTA = 1;
    public static final int MODIFICACION = 2;
    public static final int BAJA = 3;

    /**
     * The ids are Strings while the constants are ints, so a check needs a conversion. For
     * example, String.valueOf(BAJA).equals(getIdTipoOperacion()) is true for "3".
     */
    private String idTipoOperacion;
    private String idEntidad;
    private String idTipoEntidad;

    public Novedad() {
    }

    public Novedad(String idTipoOperacion, String idEntidad, String idTipoEntidad) {
        this.idTipoOperacion = idTipoOperacion;
        this.idEntidad = idEntidad;
        this.idTipoEntidad = idTipoEntidad;
    }


    public String getIdEntidad() {
        return idEntidad;
    }

    public String getIdTipoEntidad() {
        return idTipoEntidad;
    }

    public String getIdTipoOperacion() {
        return idTipoOperacion;
    }

    public void setIdEntidad(String idEntidad) {
        this.idEntidad = idEntidad;
    }

    public void setIdTipoEntidad(String idTipoEntidad) {
        this.idTipoEntidad = idTipoEntidad;
    }

    public void setIdTipoOperacion(String idTipoOperacion) {
        this.idTipoOperacion = idTipoOperacion;
    }

  @Override public String toString() {
    return "Novedad{" +
        "idTipoOperacion='" + idTipoOperacion + '\'' +
        ", idEntidad='" + idEntidad + '\'' +
        ", idTipoEntidad='" + idTipoEntidad + '\'' +
        '}';
  }
}
