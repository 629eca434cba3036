package ar.com.garravex.infinito.classes;

/**
 * A user of an account, as Usuario/BuscarUsuariosPorCuenta lists it.
 */
public class Usuario {

    private String email;
    private String id;
    private String name;

    public Usuario(String email, String id, String name) {
        this.email = email;
        this.id = id;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
