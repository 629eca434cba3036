/*
 * Holds one named balance entry as two text fields, nombre and monto, built either empty or filled
 * at once, with accessors and a readable toString.
 */
package ar.com.garravex.infinito.classes;

public class DetalleSaldo {

    private String nombre;
    private String monto;

    public DetalleSaldo() {
    }

    public DetalleSaldo(String nombre, String monto) {
        this.nombre = nombre;
        this.monto = monto;
    }

  public String getMonto() {
    return monto;
  }

  public String getNombre() {
    return nombre;
  }

  public void setMonto(String monto) {
    this.monto = monto;
  }

  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  /**
   * Null fields print as the word null inside quotes, e.g. new DetalleSaldo("Saldo", null) prints
   * monto='null'.
   */
  @Override public String toString() {
    return "DetalleSaldo{" +
        "nombre='" + nombre + '\'' +
        ", monto='" + monto + '\'' +
        '}';
  }
}
