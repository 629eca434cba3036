/*
 * Carries the eight text fields of one sale line. It can be built empty and filled by setters, or
 * filled at once by the full constructor. Being Serializable, a whole line can go through Java
 * serialization, and its String fields serialize with it.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

public class DetalleVenta implements Serializable {

    private String fecha;
    private String proveedor;
    private String articulo;
    private String importe;
    private String detalle;
    private String comprobante;
    private String terminal;
    private String usuario;

    public DetalleVenta() {
    }

    /**
     * All eight parameters are Strings, so the compiler cannot catch two swapped arguments.
     * Callers must pass them in the order fecha, proveedor, articulo, importe, detalle,
     * comprobante, terminal, usuario.
     */
    public DetalleVenta(String fecha, String proveedor, String articulo, String importe, String detalle, String comprobante, String terminal, String usuario) {
        this.fecha = fecha;
        this.proveedor = proveedor;
        this.articulo = articulo;
        this.importe = importe;
        this.detalle = detalle;
        this.comprobante = comprobante;
        this.terminal = terminal;
        this.usuario = usuario;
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

  public String getFecha() {
    return fecha;
  }

  /**
   * importe is kept as text, so any sum or comparison needs the caller to parse it first.
   */
  public String getImporte() {
    return importe;
  }

  public String getProveedor() {
    return proveedor;
  }

  public String getTerminal() {
    return terminal;
  }

  public String getUsuario() {
    return usuario;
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

  public void setFecha(String fecha) {
    this.fecha = fecha;
  }

  public void setImporte(String importe) {
    this.importe = importe;
  }

  public void setProveedor(String proveedor) {
    this.proveedor = proveedor;
  }

  public void setTerminal(String terminal) {
    this.terminal = terminal;
  }

  public void setUsuario(String usuario) {
    this.usuario = usuario;
  }

  /**
   * Lists every field in declaration order, each inside single quotes, with unset fields shown as
   * 'null'.
   */
  @Override public String toString() {
    return "DetalleVenta{" +
        "fecha='" + fecha + '\'' +
        ", proveedor='" + proveedor + '\'' +
        ", articulo='" + articulo + '\'' +
        ", importe='" + importe + '\'' +
        ", detalle='" + detalle + '\'' +
        ", comprobante='" + comprobante + '\'' +
        ", terminal='" + terminal + '\'' +
        ", usuario='" + usuario + '\'' +
        '}';
  }
}
