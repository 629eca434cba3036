/*
 * Holds one receipt as five text fields: date, receipt number, amount, reference and an id. It is
 * built either empty for setters or all at once, and is Serializable so it can be passed as a
 * whole.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

public class Recibo implements Serializable {

    private String fecha;
    private String nroComprobante;
    private String importe;
    private String referencia;
    private String idRecibo;

    public Recibo() {
    }

    /**
     * With five String parameters, the compiler cannot catch a swapped pair, so keep the order
     * fecha, nroComprobante, importe, referencia, idRecibo.
     */
    public Recibo(String fecha, String nroComprobante, String importe, String referencia, String idRecibo) {
        this.fecha = fecha;
        this.nroComprobante = nroComprobante;
        this.importe = importe;
        this.referencia = referencia;
        this.idRecibo = idRecibo;
    }

  public String getFecha() {
    return fecha;
  }

  public String getIdRecibo() {
    return idRecibo;
  }

  /**
   * importe is text, so sums or comparisons need parsing by the caller.
   */
  public String getImporte() {
    return importe;
  }

  public String getNroComprobante() {
    return nroComprobante;
  }

  public String getReferencia() {
    return referencia;
  }

  public void setFecha(String fecha) {
    this.fecha = fecha;
  }

  public void setIdRecibo(String idRecibo) {
    this.idRecibo = idRecibo;
  }

  public void setImporte(String importe) {
    this.importe = importe;
  }

  public void setNroComprobante(String nroComprobante) {
    this.nroComprobante = nroComprobante;
  }

  public void setReferencia(String referencia) {
    this.referencia = referencia;
  }

  /**
   * Prints all five fields quoted, with nulls shown as 'null'.
   */
  @Override public String toString() {
    return "Recibo{" +
        "fecha='" + fecha + '\'' +
        ", nroComprobante='" + nroComprobante + '\'' +
        ", importe='" + importe + '\'' +
        ", referencia='" + referencia + '\'' +
        ", idRecibo='" + idRecibo + '\'' +
        '}';
  }
}
