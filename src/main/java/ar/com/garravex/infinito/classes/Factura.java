/*
 * Describes one billable item as seven text fields, from rubro and empresa through importe, hash,
 * idArticulo and codBarras. It is built either empty and filled by setters, or all at once by the
 * full constructor. It is Serializable, so it can be passed as a whole through Java serialization.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

public class Factura implements Serializable {

    private String rubro;
    private String empresa;
    private String descripcion;
    private String importe;
    private String hash;
    private String idArticulo;
    private String codBarras;

    public Factura() {
    }

    /**
     * Seven String parameters in a row mean a swapped pair still compiles, so keep the order
     * rubro, empresa, descripcion, importe, hash, idArticulo, codBarras.
     */
    public Factura(String rubro, String empresa, String descripcion, String importe, String hash, String idArticulo, String codBarras) {
        this.rubro = rubro;
        this.empresa = empresa;
        this.descripcion = descripcion;
        this.importe = importe;
        this.hash = hash;
        this.idArticulo = idArticulo;
        this.codBarras = codBarras;
    }

  public String getCodBarras() {
    return codBarras;
  }

  public String getDescripcion() {
    return descripcion;
  }

  public String getEmpresa() {
    return empresa;
  }

  public String getHash() {
    return hash;
  }

  /**
   * idArticulo is text here, unlike the int idArticulo in Retribucion, so matching the two needs a
   * conversion.
   */
  public String getIdArticulo() {
    return idArticulo;
  }

  public String getImporte() {
    return importe;
  }

  public String getRubro() {
    return rubro;
  }

  public void setCodBarras(String codBarras) {
    this.codBarras = codBarras;
  }

  public void setDescripcion(String descripcion) {
    this.descripcion = descripcion;
  }

  public void setEmpresa(String empresa) {
    this.empresa = empresa;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  public void setIdArticulo(String idArticulo) {
    this.idArticulo = idArticulo;
  }

  public void setImporte(String importe) {
    this.importe = importe;
  }

  public void setRubro(String rubro) {
    this.rubro = rubro;
  }

  /**
   * Null fields show as 'null'; a new Factura() prints that for all seven.
   */
  @Override public String toString() {
    return "Factura{" +
        "rubro='" + rubro + '\'' +
        ", empresa='" + empresa + '\'' +
        ", descripcion='" + descripcion + '\'' +
        ", importe='" + importe + '\'' +
        ", hash='" + hash + '\'' +
        ", idArticulo='" + idArticulo + '\'' +
        ", codBarras='" + codBarras + '\'' +
        '}';
  }
}
