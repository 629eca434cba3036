/*
 * Holds a cuadra's name, its own id and the idZona it belongs to. It can only be built through the
 * three-argument constructor, since there is no no-arg one, and is changed through plain setters.
 */
package ar.com.garravex.infinito.classes;

public class Cuadra {

    private String cuadraName;
    private int idCuadra;
    private int idZona;

    public Cuadra(String cuadraName, int idCuadra, int idZona) {
        this.cuadraName = cuadraName;
        this.idCuadra = idCuadra;
        this.idZona = idZona;
    }

    public String getCuadraName() {
        return cuadraName;
    }

    public int getIdCuadra() {
        return idCuadra;
    }

    public int getIdZona() {
        return idZona;
    }

    public void setCuadraName(String cuadraName) {
        this.cuadraName = cuadraName;
    }

    public void setIdCuadra(int idCuadra) {
        this.idCuadra = idCuadra;
    }

    public void setIdZona(int idZona) {
        this.idZona = idZona;
    }
}
