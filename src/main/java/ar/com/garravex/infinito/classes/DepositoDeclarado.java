/*
 * Holds a declared deposit with typed fields: int ids for the deposit, payment type, state and
 * bank, double amounts, and text for the date, reference, transaction, names and card. The only
 * constructor takes all fourteen values, so there is no empty instance to fill in later. Setters
 * then let each field change on its own. The class is Serializable, and its toString prints every
 * field.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

public class DepositoDeclarado implements Serializable {

    private int idDeposito;
    private String fecha;
    private String referencia;
    /**
     * tipoPago is an int code here, whereas Deposito keeps tipoDePago as text.
     */
    private int tipoPago;
    private String trn;
    /**
     * Amounts are binary doubles, so decimal values are approximate: a sum computed as 0.1 + 0.2
     * and stored here reads back as 0.30000000000000004.
     */
    private double importe;
    private double importeAnulado;
    /**
     * idEstado and estado are separate fields that nothing here keeps in step, so setting one
     * leaves the other unchanged. The same holds for idBanco and banco.
     */
    private int idEstado;
    private String estado;
    private int idBanco;
    private String banco;
    private String nombreCuenta;
    private String nombreCliente;
    private String tarjeta;

    /**
     * Requires every value. Because importe and importeAnulado are adjacent doubles, passing them
     * in swapped order compiles without error.
     */
    public DepositoDeclarado(int idDeposito, String fecha, String referencia, int tipoPago, String trn, double importe, double importeAnulado, int idEstado, String estado, int idBanco, String banco, String nombreCuenta, String nombreCliente, String tarjeta) {
        this.idDeposito = idDeposito;
        this.fecha = fecha;
        this.referencia = referencia;
        this.tipoPago = tipoPago;
        this.trn = trn;
        this.importe = importe;
        this.importeAnulado = importeAnulado;
        this.idEstado = idEstado;
        this.estado = estado;
        this.idBanco = idBanco;
        this.banco = banco;
        this.nombreCuenta = nombreCuenta;
        this.nombreCliente = nombreCliente;
        this.tarjeta = tarjeta;
    }


    public String getBanco() {
        return banco;
    }

    public String getEstado() {
        return estado;
    }

    public String getFecha() {
        return fecha;
    }

    public int getIdBanco() {
        return idBanco;
    }

    public int getIdDeposito() {
        return idDeposito;
    }

    public int getIdEstado() {
        return idEstado;
    }

    public double getImporte() {
        return importe;
    }

    public double getImporteAnulado() {
        return importeAnulado;
    }

    public String getNombreCliente() {
        return nombreCliente;
    }

    public String getNombreCuenta() {
        return nombreCuenta;
    }

    public String getReferencia() {
        return referencia;
    }

    public String getTarjeta() {
        return tarjeta;
    }

    public int getTipoPago() {
        return tipoPago;
    }

    public String getTrn() {
        return trn;
    }

    public void setBanco(String banco) {
        this.banco = banco;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setIdBanco(int idBanco) {
        this.idBanco = idBanco;
    }

    public void setIdDeposito(int idDeposito) {
        this.idDeposito = idDeposito;
    }

    public void setIdEstado(int idEstado) {
        this.idEstado = idEstado;
    }

    public void setImporte(double importe) {
        this.importe = importe;
    }

    public void setImporteAnulado(double importeAnulado) {
        this.importeAnulado = importeAnulado;
    }

    public void setNombreCliente(String nombreCliente) {
        this.nombreCliente = nombreCliente;
    }

    public void setNombreCuenta(String nombreCuenta) {
        this.nombreCuenta = nombreCuenta;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public void setTarjeta(String tarjeta) {
        this.tarjeta = tarjeta;
    }

    public void setTipoPago(int tipoPago) {
        this.tipoPago = tipoPago;
    }

    public void setTrn(String trn) {
        this.trn = trn;
    }

    @Override
    public String toString() {
        // Doubles print through Double.toString, so 1500 shows as 1500.0 and 12000000 as 1.2E7.
        // Ints and doubles appear unquoted, and Strings quoted.
        return "DepositoDeclarado{" +
                "idDeposito=" + idDeposito +
                ", fecha='" + fecha + '\'' +
                ", referencia='" + referencia + '\'' +
                ", tipoPago=" + tipoPago +
                ", trn='" + trn + '\'' +
                ", importe=" + importe +
                ", importeAnulado=" + importeAnulado +
                ", idEstado=" + idEstado +
                ", estado='" + estado + '\'' +
                ", idBanco=" + idBanco +
                ", banco='" + banco + '\'' +
                ", nombreCuenta='" + nombreCuenta + '\'' +
                ", nombreCliente='" + nombreCliente + '\'' +
                ", tarjeta='" + tarjeta + '\'' +
                '}';
    }
}
