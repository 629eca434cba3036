/*
 * Carries one current-account movement line: date, voucher and its abbreviation, concept texts,
 * amount and running balance, plus the resimple-tagged fields and an additional reference. Every
 * value except the ipnresimple flag is a String. Amounts and dates therefore stay in whatever text
 * form they were given, since nothing here parses or checks them. Several accessor names use
 * different capitalisation from their fields, for example getIPNResimple for ipnresimple and
 * getAdditionalReference for additionalreference.
 */
package ar.com.garravex.infinito.classes;

public class CuentaCorriente {
    private String fecha;
    private String comprobante;
    private String abrevComprobante;
    private String concepto;
    private String conceptoDebito;
    private String abreviaciones;
    /**
     * importe and saldo are text, so any arithmetic or numeric sorting must parse them first.
     * Comparing them as strings puts "100" before "20".
     */
    private String importe;
    private String saldo;
    private String nombreCuente;
    /**
     * A boxed Boolean, so it can be null as well as true or false; the no-arg constructor leaves
     * it null.
     */
    private Boolean ipnresimple;
    private String resimplecommercecuil;
    private String resimplecommercename;
    private String resimplecommerceid;
    private String additionalreference;



    /**
     * Leaves every field null, ipnresimple included.
     */
    public CuentaCorriente() {
    }

    public CuentaCorriente(String fecha, String comprobante, String abrevComprobante, String concepto, String conceptoDebito, String abreviaciones, String importe, String saldo, String nombreCuente, Boolean ipnresimple, String resimplecommercecuil, String resimplecommercename, String resimplecommerceid, String additionalreference) {
        this.fecha = fecha;
        this.comprobante = comprobante;
        this.abrevComprobante = abrevComprobante;
        this.concepto = concepto;
        this.conceptoDebito = conceptoDebito;
        this.abreviaciones = abreviaciones;
        this.importe = importe;
        this.saldo = saldo;
        this.nombreCuente = nombreCuente;
        this.ipnresimple = ipnresimple;
        this.resimplecommercecuil = resimplecommercecuil;
        this.resimplecommercename = resimplecommercename;
        this.resimplecommerceid = resimplecommerceid;
        this.additionalreference = additionalreference;
    }

    public String getAbrevComprobante() {
        return abrevComprobante;
    }

    public String getAbreviaciones() {
        return abreviaciones;
    }

    public String getAdditionalReference() {
        return additionalreference;
    }

    public String getComprobante() {
        return comprobante;
    }

    public String getConcepto() {
        return concepto;
    }

    public String getConceptoDebito() {
        return conceptoDebito;
    }

    public String getFecha() {
        return fecha;
    }

    /**
     * Returns the boxed value as is. A caller that assigns it to a primitive boolean while the
     * field is still null gets a NullPointerException from unboxing.
     */
    public Boolean getIPNResimple() {
        return ipnresimple;
    }

    public String getImporte() {
        return importe;
    }

    public String getNombreCuente() {
        return nombreCuente;
    }

    public String getResimpleCommerceCuil() {
        return resimplecommercecuil;
    }

    public String getResimpleCommerceId() {
        return resimplecommerceid;
    }

    public String getResimpleCommerceName() {
        return resimplecommercename;
    }

    public String getSaldo() {
        return saldo;
    }

    public void setAbrevComprobante(String abrevComprobante) {
        this.abrevComprobante = abrevComprobante;
    }

    public void setAbreviaciones(String abreviaciones) {
        this.abreviaciones = abreviaciones;
    }

    public void setAdditionalReference(String additionalreference) {
        this.additionalreference = additionalreference;
    }

    public void setComprobante(String comprobante) {
        this.comprobante = comprobante;
    }

    public void setConcepto(String concepto) {
        this.concepto = concepto;
    }

    public void setConceptoDebito(String conceptoDebito) {
        this.conceptoDebito = conceptoDebito;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    /**
     * Takes a primitive boolean that is autoboxed on assignment. Through this setter the field can
     * become true or false but never null; only the all-fields constructor can store null here.
     */
    public void setIPNResimple(boolean ipnresimple) {
        this.ipnresimple = ipnresimple;
    }

    public void setImporte(String importe) {
        this.importe = importe;
    }

    public void setNombreCuente(String nombreCuente) {
        this.nombreCuente = nombreCuente;
    }

    public void setResimpleCommerceCuil(String resimplecommercecuil) {
        this.resimplecommercecuil = resimplecommercecuil;
    }

    public void setResimpleCommerceId(String resimplecommerceid) {
        this.resimplecommerceid = resimplecommerceid;
    }

    public void setResimpleCommerceName(String resimplecommercename) {
        this.resimplecommercename = resimplecommercename;
    }

    public void setSaldo(String saldo) {
        this.saldo = saldo;
    }

    @Override
    public String toString() {
        // From ipnresimple onward, each label has a space before the equals sign, as in ",
        // ipnresimple ='true'". Every value, the Boolean included, is wrapped in single quotes.
        return "CuentaCorriente{" +
                "fecha='" + fecha + '\'' +
                ", comprobante='" + comprobante + '\'' +
                ", abrevComprobante='" + abrevComprobante + '\'' +
                ", concepto='" + concepto + '\'' +
                ", conceptoDebito='" + conceptoDebito + '\'' +
                ", abreviaciones='" + abreviaciones + '\'' +
                ", importe='" + importe + '\'' +
                ", saldo='" + saldo + '\'' +
                ", nombreCuente='" + nombreCuente + '\'' +
                ", ipnresimple ='" + ipnresimple + '\'' +
                ", resimplecommercecuil ='" + resimplecommercecuil + '\'' +
                ", resimplecommercename ='" + resimplecommercename + '\'' +
                ", resimplecommerceid ='" + resimplecommerceid + '\'' +
                ", additionalreference ='" + additionalreference + '\'' +
                '}';
    }



}
