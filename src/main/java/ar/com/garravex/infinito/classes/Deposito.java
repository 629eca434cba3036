/*
 * Holds one deposit as a flat set of text fields: id, date, bank, bank account, card, client,
 * amount, voided amount, state, transaction number, reference and payment type. It implements
 * Serializable, so instances can be written and read with Java object serialization. Every field
 * is a String, which is itself serializable.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

public class Deposito implements Serializable {

    private String idDeposito;
    private String fecha;
    private String banco;
    private String cuentaBancaria;
    private String tarjeta;
    private String cliente;
    /**
     * Amounts are text here, whereas DepositoDeclarado keeps them as doubles. Moving a value
     * between the two needs an explicit parse, and a value such as "1.500,00" is rejected by
     * Double.parseDouble.
     */
    private String importe;
    private String importeAnulado;
    private String estado;
    /**
     * The accessors for this field are getnTransaccion and setnTransaccion, which keep the
     * lowercase n.
     */
    private String nTransaccion;
    private String referencia;
    private String tipoDePago;


    /**
     * Leaves all twelve fields null. With no toString override, printing an instance shows only
     * the class name and a hash.
     */
    public Deposito() {
    }

    public Deposito(String idDeposito, String fecha, String banco, String cuentaBancaria, String tarjeta, String cliente, String importe, String importeAnulado, String estado, String nTransaccion, String referencia, String tipoDePago) {
        this.idDeposito = idDeposito;
        this.fecha = fecha;
        this.banco = banco;
        this.cuentaBancaria = cuentaBancaria;
        this.tarjeta = tarjeta;
        this.cliente = cliente;
        this.importe = importe;
        this.importeAnulado = importeAnulado;
        this.estado = estado;
        this.nTransaccion = nTransaccion;
        this.referencia = referencia;
        this.tipoDePago = tipoDePago;
    }

    public String getBanco() {
        return banco;
    }

    public String getCliente() {
        return cliente;
    }

    public String getCuentaBancaria() {
        return cuentaBancaria;
    }

    public String getEstado() {
        return estado;
    }

    public String getFecha() {
        return fecha;
    }

    public String getIdDeposito() {
        return idDeposito;
    }

    public String getImporte() {
        return importe;
    }

    public String getImporteAnulado() {
        return importeAnulado;
    }

    public String getReferencia() {
        return referencia;
    }

    public String getTarjeta() {
        return tarjeta;
    }

    public String getTipoDePago() {
        return tipoDePago;
    }

    public String getnTransaccion() {
        return nTransaccion;
    }

    public void setBanco(String banco) {
        this.banco = banco;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public void setCuentaBancaria(String cuentaBancaria) {
        this.cuentaBancaria = cuentaBancaria;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setIdDeposito(String idDeposito) {
        this.idDeposito = idDeposito;
    }

    public void setImporte(String importe) {
        this.importe = importe;
    }

    public void setImporteAnulado(String importeAnulado) {
        this.importeAnulado = importeAnulado;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public void setTarjeta(String tarjeta) {
        this.tarjeta = tarjeta;
    }

    public void setTipoDePago(String tipoDePago) {
        this.tipoDePago = tipoDePago;
    }

    public void setnTransaccion(String nTransaccion) {
        this.nTransaccion = nTransaccion;
    }
}
