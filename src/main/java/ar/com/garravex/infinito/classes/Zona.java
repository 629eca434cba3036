/*
 * Mutable holder of an int id, a name, an int maxminutes and a boolean flag; it has no no-argument
 * constructor, so every instance starts with all four values.
 */
package ar.com.garravex.infinito.classes;

public class Zona
{
    private int maxminutes;
    private boolean isPlana;

    private int id;
    private String name;

    public Zona(int maxminutes, boolean isPlana, int id, String name) {
        this.maxminutes = maxminutes;
        this.isPlana = isPlana;
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getMaxminutes() {
        return maxminutes;
    }

    public String getName() {
        return name;
    }

    /**
     * The accessors isPlana and setPlana expose the field as a bean property named plana.
     */
    public boolean isPlana() {
        return isPlana;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMaxminutes(int maxminutes) {
        this.maxminutes = maxminutes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlana(boolean plana) {
        isPlana = plana;
    }
}
