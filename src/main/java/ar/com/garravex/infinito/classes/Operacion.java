/*
 * Holds one operation record with ten text fields and two long ids for a queue entry and an
 * article. The text fields include date, article, amount, state, receipt, operation number and
 * cancellation reason. It can be built empty and filled by setters, or filled at once, and it is
 * Serializable.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

public class Operacion implements Serializable {

    private String fecha;
    private String articulo;
    private String importe;
    private String estado;
    private String detalle;
    private String comprobante;
    /**
     * The accessors keep the lowercase n as getnOperacion and setnOperacion. Under JavaBeans
     * naming they map to a property called nOperacion.
     */
    private String nOperacion;
    private String puestoSolicitante;
    private String usuario;
    /**
     * motivoAnulacion stays null unless set, so a record without a cancellation reason prints it
     * as 'null'.
     */
    private String motivoAnulacion;
    /**
     * queueid and articleId are primitive longs, so an Operacion made with the empty constructor
     * carries 0 for both rather than null.
     */
    private long queueid;
    private long articleId;

    public Operacion() {
    }


    /**
     * Ten String parameters come before the two longs, and swapping any two Strings still
     * compiles. Keep the order fecha, articulo, importe, estado, detalle, comprobante, nOperacion,
     * puestoSolicitante, usuario, motivoAnulacion, then queueid and articleId.
     */
    public Operacion(String fecha, String articulo, String importe, String estado, String detalle, String comprobante, String nOperacion, String puestoSolicitante, String usuario, String motivoAnulacion, long queueid, long articleId) {
        this.fecha = fecha;
        this.articulo = articulo;
        this.importe = importe;
        this.estado = estado;
        this.detalle = detalle;
        this.comprobante = comprobante;
        this.nOperacion = nOperacion;
        this.puestoSolicitante = puestoSolicitante;
        this.usuario = usuario;
        this.motivoAnulacion = motivoAnulacion;
        this.queueid = queueid;
        this.articleId = articleId;
    }

  public long getArticleId() {
    return articleId;
  }

  public String getArticulo() {
    return articulo;
  }

  public String getComprobante() {
    return comprobante;
  }

  public String getDetalle() {
    return detalle;
  }

  public String getEstado() {
    return estado;
  }

  public String getFecha() {
    return fecha;
  }

  public String getImporte() {
    return importe;
  }

  public String getMotivoAnulacion() {
    return motivoAnulacion;
  }

  public String getPuestoSolicitante() {
    return puestoSolicitante;
  }

  public long getQueueid() {
    return queueid;
  }

  public String getUsuario() {
    return usuario;
  }

  public String getnOperacion() {
    return nOperacion;
  }

  public void setArticleId(long articleId) {
    this.articleId = articleId;
  }

  public void setArticulo(String articulo) {
    this.articulo = articulo;
  }

  public void setComprobante(String comprobante) {
    this.comprobante = comprobante;
  }

  public void setDetalle(String detalle) {
    this.detalle = detalle;
  }

  public void setEstado(String estado) {
    this.estado = estado;
  }

  public void setFecha(String fecha) {
    this.fecha = fecha;
  }

  public void setImporte(String importe) {
    this.importe = importe;
  }

  public void setMotivoAnulacion(String motivoAnulacion) {
    this.motivoAnulacion = motivoAnulacion;
  }

  public void setPuestoSolicitante(String puestoSolicitante) {
    this.puestoSolicitante = puestoSolicitante;
  }

  public void setQueueid(long queueid) {
    this.queueid = queueid;
  }

  public void setUsuario(String usuario) {
    this.usuario = usuario;
  }

  public void setnOperacion(String nOperacion) {
    this.nOperacion = nOperacion;
  }

  /**
   * The two longs print bare while every String prints in single quotes, e.g. queueid=0 next to
   * estado='null' for an empty object.
   */
  @Override public String toString() {
    return "Operacion{" +
        "fecha='" + fecha + '\'' +
        ", articulo='" + articulo + '\'' +
        ", importe='" + importe + '\'' +
        ", estado='" + estado + '\'' +
        ", detalle='" + detalle + '\'' +
        ", comprobante='" + comprobante + '\'' +
        ", nOperacion='" + nOperacion + '\'' +
        ", puestoSolicitante='" + puestoSolicitante + '\'' +
        ", usuario='" + usuario + '\'' +
        ", motivoAnulacion='" + motivoAnulacion + '\'' +
        ", queueid=" + queueid +
        ", articleId=" + articleId +
        '}';
  }
}
