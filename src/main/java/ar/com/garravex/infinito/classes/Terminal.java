/*
 * Serializable mutable holder of eight fields: an int id, a boolean habilitado and six Strings,
 * with fechaAlta and ultAcceso kept as unparsed text. One constructor fills four of the fields and
 * another fills all eight. Setters change each field afterwards, and toString prints them all.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

/**
 * Without a declared serialVersionUID, the JVM computes one from the class shape, so changing the
 * fields breaks reading of instances serialized earlier.
 */
public class Terminal implements Serializable
{

    private String tipoTerminal;
    private String tipoConexion;

    private int id;
    private String name;

    private String codTerminal;
    private String fechaAlta;
    private String ultAcceso;
    private boolean habilitado;

    /**
     * Leaves id at 0, habilitado false and every String field null.
     */
    public Terminal()
    {
    }

    /**
     * Sets only four fields, so codTerminal, fechaAlta and ultAcceso stay null and habilitado
     * stays false until setters run.
     */
    public Terminal(String tipoTerminal, String tipoConexion, int id, String name)
    {
        this.tipoTerminal = tipoTerminal;
        this.tipoConexion = tipoConexion;
        this.id = id;
        this.name = name;
    }

    /**
     * Parameter order differs from the four-argument constructor: codTerminal comes first and id
     * and name come last, so tipoTerminal is the second argument here but the first there.
     */
    public Terminal(String codTerminal, String tipoTerminal, String tipoConexion, String fechaAlta, String ultAcceso, boolean habilitado, int id, String name)
    {
        this.codTerminal = codTerminal;
        this.tipoTerminal = tipoTerminal;
        this.tipoConexion = tipoConexion;
        this.fechaAlta = fechaAlta;
        this.ultAcceso = ultAcceso;
        this.habilitado = habilitado;
        this.id = id;
        this.name = name;
    }

    public String getCodTerminal() {
        return codTerminal;
    }

    public String getFechaAlta() {
        return fechaAlta;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTipoConexion() {
        return tipoConexion;
    }

    public String getTipoTerminal() {
        return tipoTerminal;
    }

    public String getUltAcceso() {
        return ultAcceso;
    }

    public boolean isHabilitado() {
        return habilitado;
    }

    public void setCodTerminal(String codTerminal) {
        this.codTerminal = codTerminal;
    }

    public void setFechaAlta(String fechaAlta) {
        this.fechaAlta = fechaAlta;
    }

    public void setHabilitado(boolean habilitado) {
        this.habilitado = habilitado;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTipoConexion(String tipoConexion) {
        this.tipoConexion = tipoConexion;
    }

    public void setTipoTerminal(String tipoTerminal) {
        this.tipoTerminal = tipoTerminal;
    }

    public void setUltAcceso(String ultAcceso) {
        this.ultAcceso = ultAcceso;
    }

    @Override
    public String toString()
    {
        // String fields are quoted, while habilitado and id are printed bare, for example
        // habilitado=false, id=3.
        return "Terminal{" +
                "codTerminal='" + codTerminal + '\'' +
                ", tipoTerminal='" + tipoTerminal + '\'' +
                ", tipoConexion='" + tipoConexion + '\'' +
                ", fechaAlta='" + fechaAlta + '\'' +
                ", ultAcceso='" + ultAcceso + '\'' +
                ", habilitado=" + habilitado +
                ", id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
