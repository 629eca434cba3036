/*
 * Groups an int habilitado flag, an id, a name and an optional ArrayList of Cuenta objects, with
 * accessors and a toString that includes the accounts.
 */
package ar.com.garravex.infinito.classes;

import java.util.ArrayList;

public class Banco {

    /**
     * A plain int with no range check on set.
     */
    private int habilitado;
    private String id, name;
    private ArrayList<Cuenta> cuentas;

    public Banco() {
    }

    /**
     * Leaves cuentas null, so getCuentas returns null until setCuentas is called.
     */
    public Banco(int habilitado, String id, String name) {
        this.habilitado = habilitado;
        this.id = id;
        this.name = name;
    }

    public Banco(int habilitado, String id, String name, ArrayList<Cuenta> cuentas) {
        this.habilitado = habilitado;
        this.id = id;
        this.name = name;
        this.cuentas = cuentas;
    }

    /**
     * Returns the stored list itself, so adding or removing elements changes this Banco.
     */
    public ArrayList<Cuenta> getCuentas() {
        return cuentas;
    }

    public void setCuentas(ArrayList<Cuenta> cuentas) {
        this.cuentas = cuentas;
    }

    public int getHabilitado() {
        return habilitado;
    }

    public void setHabilitado(int habilitado) {
        this.habilitado = habilitado;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // With cuentas null this prints cuentas=null; otherwise each Cuenta appears through its
        // own toString.
        return "Banco{" +
                "habilitado=" + habilitado +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", cuentas=" + cuentas +
                '}';
    }
}
