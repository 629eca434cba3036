/*
 * Pairs a street name and a numeric id with a list of Cuadra objects; the only constructor takes
 * all three.
 */
package ar.com.garravex.infinito.classes;

import java.util.ArrayList;

public class Calle {

    private String calleName;
    private int idCalle;
    private ArrayList<Cuadra> cuadras;

    /**
     * With no no-argument constructor, code that needs one cannot create a Calle; the passed list
     * is kept by reference.
     */
    public Calle(String calleName, int idCalle, ArrayList<Cuadra> cuadras) {
        this.calleName = calleName;
        this.idCalle = idCalle;
        this.cuadras = cuadras;
    }

    public String getCalleName() {
        return calleName;
    }

    /**
     * Returns the same list held in the field, not a copy.
     */
    public ArrayList<Cuadra> getCuadras() {
        return cuadras;
    }

    public int getIdCalle() {
        return idCalle;
    }

    public void setCalleName(String calleName) {
        this.calleName = calleName;
    }

    public void setCuadras(ArrayList<Cuadra> cuadras) {
        this.cuadras = cuadras;
    }

    public void setIdCalle(int idCalle) {
        this.idCalle = idCalle;
    }
}
