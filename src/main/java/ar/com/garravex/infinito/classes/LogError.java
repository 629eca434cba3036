/*
 * Groups four Strings, mensaje, operacion, metodo and clase, which must all be supplied at
 * creation because no empty constructor exists. Setters allow changing any of them afterwards.
 */
package ar.com.garravex.infinito.classes;

/**
 * Esta class es la que guardamos para saber que error se produjo y en que metodo o operacion
 */
public class LogError {
    private String mensaje;
    private String operacion;
    private String metodo;
    private String clase;

    /**
     * The order is mensaje, operacion, metodo, clase. All are Strings, so a swapped pair still
     * compiles.
     */
    public LogError(String mensaje, String operacion, String metodo, String clase){
        this.mensaje= mensaje;
        this.operacion=operacion;
        this.metodo= metodo;
        this.clase=clase;
    }

  public String getClase() {
    return clase;
  }

  public String getMensaje() {
    return mensaje;
  }

  public String getMetodo() {
    return metodo;
  }

  public String getOperacion() {
    return operacion;
  }

  public void setClase(String clase) {
    this.clase = clase;
  }

  public void setMensaje(String mensaje) {
    this.mensaje = mensaje;
  }

  public void setMetodo(String metodo) {
    this.metodo = metodo;
  }

  public void setOperacion(String operacion) {
    this.operacion = operacion;
  }

  /**
   * Unlike most classes in this package it is not Serializable. Its text form shows each part
   * quoted, with a missing part printed as 'null'.
   */
  @Override public String toString() {
    return "LogError{" +
        "mensaje='" + mensaje + '\'' +
        ", operacion='" + operacion + '\'' +
        ", metodo='" + metodo + '\'' +
        ", clase='" + clase + '\'' +
        '}';
  }
}
