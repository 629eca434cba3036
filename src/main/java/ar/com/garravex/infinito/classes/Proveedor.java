/*
 * Represents a provider as id, name and an idEstado text, with both constructors and accessors. It
 * has no toString override, so printing one gives Object's default class-and-hash text.
 */
package ar.com.garravex.infinito.classes;

public class Proveedor {

    private String idEstado;
    private String id;
    private String name;

    public Proveedor() {
    }

    public Proveedor(String idEstado, String id, String name) {
        this.idEstado = idEstado;
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getIdEstado() {
        return idEstado;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdEstado(String idEstado) {
        this.idEstado = idEstado;
    }

    public void setName(String name) {
        this.name = name;
    }
}
