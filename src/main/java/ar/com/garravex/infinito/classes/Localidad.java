/*
 * Represents one locality as postal code, province name, id and name, all held as text. It has
 * getters and setters, and is Serializable so a whole locality can be written out and read back.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

public class Localidad implements Serializable {
    /**
     * codPostal is a String, so leading zeros or letters in a postal code are kept exactly as
     * given.
     */
    private String codPostal;
    private String nombreProvincia;
    private String id;
    private String nombre;

    public Localidad() {
    }

    public Localidad(String codPostal, String nombreProvincia, String id, String nombre) {
        this.codPostal = codPostal;
        this.nombreProvincia = nombreProvincia;
        this.id = id;
        this.nombre = nombre;
    }

    public String getCodPostal() {
        return codPostal;
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNombreProvincia() {
        return nombreProvincia;
    }

    public void setCodPostal(String codPostal) {
        this.codPostal = codPostal;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setNombreProvincia(String nombreProvincia) {
        this.nombreProvincia = nombreProvincia;
    }

  /**
   * Fields print quoted in declaration order, with nulls shown as 'null'.
   */
  @Override public String toString() {
    return "Localidad{" +
        "codPostal='" + codPostal + '\'' +
        ", nombreProvincia='" + nombreProvincia + '\'' +
        ", id='" + id + '\'' +
        ", nombre='" + nombre + '\'' +
        '}';
  }
}
