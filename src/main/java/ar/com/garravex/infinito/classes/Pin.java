/*
 * Stores one pin entry as four Strings: receipt number, provider, id and name. They are set
 * together through the constructor or one at a time through setters. Unlike several classes here,
 * it is not Serializable.
 */
package ar.com.garravex.infinito.classes;

public class Pin {

    private String nroComprobante;
    private String proveedor;
    private String id;
    private String name;


    public Pin() {
    }

    /**
     * All four parameters are Strings, so keep the order nroComprobante, proveedor, id, name.
     */
    public Pin(String nroComprobante, String proveedor, String id, String name) {
        this.nroComprobante = nroComprobante;
        this.proveedor = proveedor;
        this.id = id;
        this.name = name;
    }


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNroComprobante() {
        return nroComprobante;
    }

    public String getProveedor() {
        return proveedor;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNroComprobante(String nroComprobante) {
        this.nroComprobante = nroComprobante;
    }

    public void setProveedor(String proveedor) {
        this.proveedor = proveedor;
    }

  /**
   * Fields print quoted in declaration order, with nulls shown as 'null'.
   */
  @Override public String toString() {
    return "Pin{" +
        "nroComprobante='" + nroComprobante + '\'' +
        ", proveedor='" + proveedor + '\'' +
        ", id='" + id + '\'' +
        ", name='" + name + '\'' +
        '}';
  }
}
