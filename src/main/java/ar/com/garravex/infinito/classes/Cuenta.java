/*
 * Represents an account record with its CBU, an enabled flag, ids and a name, plus an optional
 * list of CuentaRol entries. Three constructors fill different subsets of fields; any field a
 * constructor skips keeps its Java default, null or 0. Access is through plain getters and
 * setters, and toString prints only the scalar fields.
 */
package ar.com.garravex.infinito.classes;

import java.util.List;

public class Cuenta {

    private String cbu;
    /**
     * Stored as an int rather than a boolean; the three-argument constructor leaves it at 0.
     */
    private int habilitado;
    private String id;
    private String idBanco;
    private String name;


    /**
     * Null unless set by the six-argument constructor or setCuentaRolList. The list reference is
     * stored and returned as is, so any change to it is shared with whoever else holds it.
     */
    private List<CuentaRol> cuentaRolList;


    public Cuenta() {

    }

    public Cuenta(String cbu, int habilitado, String id, String idBanco, String name) {
        this.cbu = cbu;
        this.habilitado = habilitado;
        this.id = id;
        this.idBanco = idBanco;
        this.name = name;
    }

    public Cuenta(String cbu, int habilitado, String id, String idBanco, String name, List<CuentaRol> cuentaRolList) {
        this.cbu = cbu;
        this.habilitado = habilitado;
        this.id = id;
        this.idBanco = idBanco;
        this.name = name;
        this.cuentaRolList = cuentaRolList;
    }

    /**
     * Leaves habilitado at 0, and idBanco and cuentaRolList null.
     */
    public Cuenta(String cbu, String id, String name) {
        this.cbu = cbu;
        this.id = id;
        this.name = name;
    }

    public String getCbu() {
        return cbu;
    }

    public List<CuentaRol> getCuentaRolList() {
        return cuentaRolList;
    }

    public int getHabilitado() {
        return habilitado;
    }

    public String getId() {
        return id;
    }

    public String getIdBanco() {
        return idBanco;
    }

    public String getName() {
        return name;
    }

    public void setCbu(String cbu) {
        this.cbu = cbu;
    }

    public void setCuentaRolList(List<CuentaRol> cuentaRolList) {
        this.cuentaRolList = cuentaRolList;
    }

    public void setHabilitado(int habilitado) {
        this.habilitado = habilitado;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdBanco(String idBanco) {
        this.idBanco = idBanco;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Omits cuentaRolList.
        return "Cuenta{" +
                "cbu='" + cbu + '\'' +
                ", habilitado=" + habilitado +
                ", id='" + id + '\'' +
                ", idBanco='" + idBanco + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
