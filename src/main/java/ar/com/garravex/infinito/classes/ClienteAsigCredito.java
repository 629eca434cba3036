/*
 * Serializable holder for an id and a name together with three amounts kept as Strings:
 * creditoAsignado, saldo and saldoDisponible. The class neither computes saldoDisponible from the
 * other two nor checks that they agree; each value is stored as given.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

public class ClienteAsigCredito implements Serializable {

    private String creditoAsignado;
    private String saldo;
    private String saldoDisponible;
    private String id;
    private String name;

    public ClienteAsigCredito() {
    }

    /**
     * Takes five Strings in the order creditoAsignado, saldo, saldoDisponible, id, name; because
     * the types match, a misordered call compiles and stores values in the wrong fields.
     */
    public ClienteAsigCredito(String creditoAsignado, String saldo, String saldoDisponible, String id, String name) {
        this.creditoAsignado = creditoAsignado;
        this.saldo = saldo;
        this.saldoDisponible = saldoDisponible;
        this.id = id;
        this.name = name;
    }

    public String getCreditoAsignado() {
        return creditoAsignado;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSaldo() {
        return saldo;
    }

    public String getSaldoDisponible() {
        return saldoDisponible;
    }

    public void setCreditoAsignado(String creditoAsignado) {
        this.creditoAsignado = creditoAsignado;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSaldo(String saldo) {
        this.saldo = saldo;
    }

    public void setSaldoDisponible(String saldoDisponible) {
        this.saldoDisponible = saldoDisponible;
    }

    @Override
    public String toString() {
        // Each field prints inside quotes, so an unset one appears as 'null'.
        return "ClienteAsigCredito{" +
                "creditoAsignado='" + creditoAsignado + '\'' +
                ", saldo='" + saldo + '\'' +
                ", saldoDisponible='" + saldoDisponible + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
