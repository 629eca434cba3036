/*
 * Combines an article, its rubro and a retribution type into one value. Ids are ints, names are
 * Strings, and importe, valor and valorMaximo are doubles. Numeric work can therefore be done
 * directly, unlike the String amounts elsewhere in this package.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

/**
 * Este objeto se usa para poder obtener las distintas retribuciones.
 */
public class Retribucion implements Serializable {

    /**
     * The ids are primitives, so after the empty constructor an unset id reads as 0, never null.
     */
    private int idArticulo;
    private String nombreArticulo;
    /**
     * Amounts are doubles, so binary rounding applies, e.g. 0.1 + 0.2 gives 0.30000000000000004.
     */
    private double importe;
    private int idRubro;
    private int idTipoRetribucion;
    private String tipoRetribucion;
    private String rubro;
    private double valorMaximo;
    private double valor;
    private int idTipoProducto;

    public Retribucion() {
    }

    /**
     * The parameter types run int, String, double, int, int, String, String, double, double, int.
     * Two ints or two doubles swapped, such as valorMaximo and valor, still compile.
     */
    public Retribucion(int idArticulo, String nombreArticulo, double importe, int idRubro, int idTipoRetribucion, String tipoRetribucion, String rubro, double valorMaximo, double valor, int idTipoProducto) {
        this.idArticulo = idArticulo;
        this.nombreArticulo = nombreArticulo;
        this.importe = importe;
        this.idRubro = idRubro;
        this.idTipoRetribucion = idTipoRetribucion;
        this.tipoRetribucion = tipoRetribucion;
        this.rubro = rubro;
        this.valorMaximo = valorMaximo;
        this.valor = valor;
        this.idTipoProducto = idTipoProducto;
    }

  public int getIdArticulo() {
    return idArticulo;
  }

  /**
   * idRubro and the rubro text are set separately, and nothing here keeps them in step.
   */
  public int getIdRubro() {
    return idRubro;
  }

  public int getIdTipoProducto() {
    return idTipoProducto;
  }

  public int getIdTipoRetribucion() {
    return idTipoRetribucion;
  }

  public double getImporte() {
    return importe;
  }

  public String getNombreArticulo() {
    return nombreArticulo;
  }

  public String getRubro() {
    return rubro;
  }

  public String getTipoRetribucion() {
    return tipoRetribucion;
  }

  public double getValor() {
    return valor;
  }

  public double getValorMaximo() {
    return valorMaximo;
  }

  public void setIdArticulo(int idArticulo) {
    this.idArticulo = idArticulo;
  }

  public void setIdRubro(int idRubro) {
    this.idRubro = idRubro;
  }

  public void setIdTipoProducto(int idTipoProducto) {
    this.idTipoProducto = idTipoProducto;
  }

  public void setIdTipoRetribucion(int idTipoRetribucion) {
    this.idTipoRetribucion = idTipoRetribucion;
  }

  public void setImporte(double importe) {
    this.importe = importe;
  }

  public void setNombreArticulo(String nombreArticulo) {
    this.nombreArticulo = nombreArticulo;
  }

  public void setRubro(String rubro) {
    this.rubro = rubro;
  }

  public void setTipoRetribucion(String tipoRetribucion) {
    this.tipoRetribucion = tipoRetribucion;
  }

  public void setValor(double valor) {
    this.valor = valor;
  }

  public void setValorMaximo(double valorMaximo) {
    this.valorMaximo = valorMaximo;
  }

  /**
   * valor is printed inside single quotes while the other doubles are bare, e.g. importe=10.0 but
   * valor='2.5'.
   */
  @Override public String toString() {
    return "Retribucion{" +
        "idArticulo=" + idArticulo +
        ", nombreArticulo='" + nombreArticulo + '\'' +
        ", importe=" + importe +
        ", idRubro=" + idRubro +
        ", idTipoRetribucion=" + idTipoRetribucion +
        ", tipoRetribucion='" + tipoRetribucion + '\'' +
        ", rubro='" + rubro + '\'' +
        ", valorMaximo=" + valorMaximo +
        ", valor='" + valor + '\'' +
        ", idTipoProducto=" + idTipoProducto +
        '}';
  }
}
