/*
 * Bundles the values typed in for one manual barcode entry: a data type, the code itself, an id, a
 * name and, in one constructor form, an article id. The two filling constructors differ only in
 * whether idArticulo is set.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

/**
 * Clase que guarda los datos para el ingreso manual de los codigos de barras.
 */
public class IngresoManual implements Serializable {

    private String tipoDato;
    private String id;
    private String name;
    private String idArticulo;
    private String codigo;

    public IngresoManual() {
    }

    /**
     * The parameter order tipoDato, codigo, id, name differs from the field order, and this form
     * leaves idArticulo null.
     */
    public IngresoManual(String tipoDato, String codigo, String id, String name){
        this.tipoDato=tipoDato;
        this.codigo=codigo;
        this.id=id;
        this.name=name;
    }

    /**
     * Same as the four-argument form, with idArticulo placed between id and name. All five are
     * Strings, so position alone tells them apart.
     */
    public IngresoManual(String tipoDato, String codigo, String id, String idArticulo, String name){
        this.tipoDato=tipoDato;
        this.codigo=codigo;
        this.id=id;
        this.idArticulo=idArticulo;
        this.name=name;
    }

  public String getCodigo() {
    return codigo;
  }

  public String getId() {
    return id;
  }

  public String getIdArticulo() {
    return idArticulo;
  }

  public String getName() {
    return name;
  }

  public String getTipoDato() {
    return tipoDato;
  }

  public void setCodigo(String codigo) {
    this.codigo = codigo;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setIdArticulo(String idArticulo) {
    this.idArticulo = idArticulo;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setTipoDato(String tipoDato) {
    this.tipoDato = tipoDato;
  }

  /**
   * Prints idArticulo as 'null' when the four-argument constructor was used and no setter
   * followed.
   */
  @Override public String toString() {
    return "IngresoManual{" +
        "tipoDato='" + tipoDato + '\'' +
        ", id='" + id + '\'' +
        ", name='" + name + '\'' +
        ", idArticulo='" + idArticulo + '\'' +
        ", codigo='" + codigo + '\'' +
        '}';
  }
}
