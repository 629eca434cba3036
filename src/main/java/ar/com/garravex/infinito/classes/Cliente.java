/*
 * Serializable holder for a client id, a name and two double amounts, saldo and credito, with
 * accessors and a toString.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

public class Cliente  implements Serializable {

    private String idCliente;
    private String nombreCliente;
    /**
     * Doubles store decimal values such as 0.1 only approximately, and both amounts are 0.0 after
     * the no-argument constructor.
     */
    private double saldo;
    private double credito;

    public Cliente() {
    }

    public Cliente(String idCliente, String nombreCliente, double saldo, double credito) {
        this.idCliente = idCliente;
        this.nombreCliente = nombreCliente;
        this.saldo = saldo;
        this.credito = credito;
    }

    public double getCredito() {
        return credito;
    }

    public String getIdCliente() {
        return idCliente;
    }

    public String getNombreCliente() {
        return nombreCliente;
    }

    public double getSaldo() {
        return saldo;
    }

    public void setCredito(double credito) {
        this.credito = credito;
    }

    public void setIdCliente(String idCliente) {
        this.idCliente = idCliente;
    }

    public void setNombreCliente(String nombreCliente) {
        this.nombreCliente = nombreCliente;
    }

    public void setSaldo(double saldo) {
        this.saldo = saldo;
    }

    @Override
    public String toString() {
        // Doubles print through Double.toString, so 1500.5 shows as 1500.5 but 12000000.0 shows as
        // 1.2E7, since magnitudes of 10^7 and above switch to scientific notation.
        return "Cliente{" +
                "idCliente='" + idCliente + '\'' +
                ", nombreCliente='" + nombreCliente + '\'' +
                ", saldo=" + saldo +
                ", credito=" + credito +
                '}';
    }
}
