/*
 * Serializable holder for a client id and name plus four amounts kept as Strings: descubierto,
 * descubiertoDepo, saldo and saldoDisponible. Nothing here parses the amounts or relates them to
 * each other, so any consistency between them depends on whoever fills the object.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

public class ClienteAsigDescubierto implements Serializable {

    private String idCliente;
    private String nombre;
    /**
     * Stored independently of descubierto; neither value is derived from the other.
     */
    private String descubierto;
    private String descubiertoDepo;
    private String saldo;
    private String saldoDisponible;

    public ClienteAsigDescubierto() {
    }

    /**
     * Takes six Strings in the order idCliente, nombre, descubierto, descubiertoDepo, saldo,
     * saldoDisponible. Since all share one type, a misordered call still compiles and silently
     * mixes the amounts.
     */
    public ClienteAsigDescubierto(String idCliente, String nombre, String descubierto, String descubiertoDepo, String saldo, String saldoDisponible) {
        this.idCliente = idCliente;
        this.nombre = nombre;
        this.descubierto = descubierto;
        this.descubiertoDepo = descubiertoDepo;
        this.saldo = saldo;
        this.saldoDisponible = saldoDisponible;
    }

    public String getDescubierto() {
        return descubierto;
    }

    public String getDescubiertoDepo() {
        return descubiertoDepo;
    }

    public String getIdCliente() {
        return idCliente;
    }

    public String getNombre() {
        return nombre;
    }

    public String getSaldo() {
        return saldo;
    }

    public String getSaldoDisponible() {
        return saldoDisponible;
    }

    public void setDescubierto(String descubierto) {
        this.descubierto = descubierto;
    }

    public void setDescubiertoDepo(String descubiertoDepo) {
        this.descubiertoDepo = descubiertoDepo;
    }

    public void setIdCliente(String idCliente) {
        this.idCliente = idCliente;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setSaldo(String saldo) {
        this.saldo = saldo;
    }

    public void setSaldoDisponible(String saldoDisponible) {
        this.saldoDisponible = saldoDisponible;
    }

    @Override
    public String toString() {
        // Each field prints quoted, so an unset field shows as 'null'.
        return "ClienteAsigDescubierto{" +
                "idCliente='" + idCliente + '\'' +
                ", nombre='" + nombre + '\'' +
                ", descubierto='" + descubierto + '\'' +
                ", descubiertoDepo='" + descubiertoDepo + '\'' +
                ", saldo='" + saldo + '\'' +
                ", saldoDisponible='" + saldoDisponible + '\'' +
                '}';
    }
}
