/*
 * Pairs an account id with a role name, both kept as Strings. Each instance links one account id
 * to one role, and Cuenta holds a list of them; values are set through the constructor or setters.
 */
package ar.com.garravex.infinito.classes;

public class CuentaRol {

    private String idCuenta;
    private String rol;

    public CuentaRol() {

    }

    public CuentaRol(String idCuenta, String rol) {
        this.idCuenta = idCuenta;
        this.rol = rol;
    }

    public String getIdCuenta() {
        return idCuenta;
    }

    public String getRol() {
        return rol;
    }

    public void setIdCuenta(String idCuenta) {
        this.idCuenta = idCuenta;
    }

    public void setRol(String rol) {
        this.rol = rol;
    }

    @Override
    public String toString() {
        return "CuentaRol{" +
                "idCuenta='" + idCuenta + '\'' +
                ", rol='" + rol + '\'' +
                '}';
    }
}
