/*
 * Holds the data gathered for a new account across four pages: business details, address, tax
 * details, and terminal and user credentials. Callers fill it either through the all-fields
 * constructor or one field at a time through setters. They then ask whether each page is complete
 * through the isPagNCompleta checks, which test only part of each page's fields. Nothing is
 * validated on assignment. Completeness rests only on null checks for strings and a zero check for
 * the locality id, and toString renders every field.
 */
package ar.com.garravex.infinito.classes;

public class CreacionCuenta {

    // pagina 1
    private String nombre;
    private String razonSocial;
    /**
     * Neither int on this page is checked by isPag1Completa, so the page can count as complete
     * while both are still 0.
     */
    private int actividadComercial;
    private int idTipoNegocio;
    private String email;
    private String telefono;

    // pagina 2
    private int idLocalidad;
    /**
     * Both postal codes and every address field below, except calle and numero, are optional as
     * far as isPag2Completa is concerned.
     */
    private String codPostal;
    private String codPostalCpa;
    private String esquina;
    private String barrio;
    private String calle;
    private String numero;
    private String departamento;
    private String piso;
    private String calleEntre;
    private String calleY;

    // pagina 3
    private int idtipoIva;
    /**
     * This is the only page 3 field that isPag3Completa checks; idtipoIva above and
     * idTipoFacturacion below may stay at 0.
     */
    private String cuit;
    private int idTipoFacturacion;

    // pagina 4
    private int idTipoTerminal;

    /**
     * Page 4 completeness depends on this string and the next three; idTipoTerminal above is not
     * checked.
     */
    private String nombreTerminal;

    private String claveTerminal;

    private String nombreUsuario;

    private String claveUsuario;



    /**
     * Leaves every String null and every int 0, so all four isPagNCompleta checks return false
     * until the relevant setters run.
     */
    public CreacionCuenta() {
    }

    /**
     * Assigns each argument straight to its field with no checks. With 25 parameters, many of them
     * adjacent Strings or ints, passing calle and numero in swapped order still compiles and
     * silently stores them in the wrong fields.
     */
    public CreacionCuenta(String nombre, String razonSocial, int actividadComercial, int idTipoNegocio, String email,
                          String telefono, int idLocalidad, String codPostal, String codPostalCpa, String esquina,
                          String barrio, String calle, String numero, String departamento, String piso,
                          String calleEntre, String calleY, int idtipoIva, String cuit, int idTipoFacturacion,
                          int idTipoTerminal, String nombreTerminal, String claveTerminal, String nombreUsuario,
                          String claveUsuario) {
        this.nombre = nombre;
        this.razonSocial = razonSocial;
        this.actividadComercial = actividadComercial;
        this.idTipoNegocio = idTipoNegocio;
        this.email = email;
        this.telefono = telefono;
        this.idLocalidad = idLocalidad;
        this.codPostal = codPostal;
        this.codPostalCpa = codPostalCpa;
        this.esquina = esquina;
        this.barrio = barrio;
        this.calle = calle;
        this.numero = numero;
        this.departamento = departamento;
        this.piso = piso;
        this.calleEntre = calleEntre;
        this.calleY = calleY;
        this.idtipoIva = idtipoIva;
        this.cuit = cuit;
        this.idTipoFacturacion = idTipoFacturacion;
        this.idTipoTerminal = idTipoTerminal;
        this.nombreTerminal = nombreTerminal;
        this.claveTerminal = claveTerminal;
        this.nombreUsuario = nombreUsuario;
        this.claveUsuario = claveUsuario;

    }

    public int getActividadComercial() {
        return actividadComercial;
    }

    public String getBarrio() {
        return barrio;
    }

    public String getCalle() {
        return calle;
    }

    public String getCalleEntre() {
        return calleEntre;
    }

    public String getCalleY() {
        return calleY;
    }

    public String getClaveTerminal() {
        return claveTerminal;
    }

    public String getClaveUsuario() {
        return claveUsuario;
    }

    public String getCodPostal() {
        return codPostal;
    }

    public String getCodPostalCpa() {
        return codPostalCpa;
    }

    public String getCuit() {
        return cuit;
    }

    public String getDepartamento() {
        return departamento;
    }

    public String getEmail() {
        return email;
    }

    public String getEsquina() {
        return esquina;
    }

    public int getIdLocalidad() {
        return idLocalidad;
    }

    public int getIdTipoFacturacion() {
        return idTipoFacturacion;
    }

    public int getIdTipoNegocio() {
        return idTipoNegocio;
    }

    public int getIdTipoTerminal() {
        return idTipoTerminal;
    }

    public int getIdtipoIva() {
        return idtipoIva;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNombreTerminal() {
        return nombreTerminal;
    }

    public String getNombreUsuario() {
        return nombreUsuario;
    }

    public String getNumero() {
        return numero;
    }

    public String getPiso() {
        return piso;
    }

    public String getRazonSocial() {
        return razonSocial;
    }

    public String getTelefono() {
        return telefono;
    }

    /**
     * True when the four strings are non-null, and an empty string counts as filled:
     * setNombre(""), setRazonSocial("x"), setEmail("y") and setTelefono("z") together make this
     * return true.
     */
    public boolean isPag1Completa() {
        return getNombre() != null &&
                getRazonSocial() != null &&
                getEmail() != null &&
                getTelefono() != null;
    }

    /**
     * Treats 0 as "unset" for idLocalidad because the int field defaults to 0, so a locality whose
     * id really is 0 reads as missing. calle and numero only need to be non-null.
     */
    public boolean isPag2Completa() {
        return getIdLocalidad() != 0 &&
                getCalle() != null &&
                getNumero() != null;
    }

    /**
     * Only cuit is required; any non-null cuit passes the page even while idtipoIva and
     * idTipoFacturacion are still 0.
     */
    public boolean isPag3Completa() {
        return getCuit() != null;
    }

    /**
     * Requires all four credential strings to be non-null; idTipoTerminal is not examined.
     */
    public boolean isPag4Completa() {
        return getNombreTerminal() != null &&
                getClaveTerminal() != null &&
                getNombreUsuario() != null &&
                getClaveUsuario() != null;
    }

    /**
     * Setters assign without validation. Setting a checked string back to null, or idLocalidad
     * back to 0, makes the matching completeness check return false again.
     */
    public void setActividadComercial(int actividadComercial) {
        this.actividadComercial = actividadComercial;
    }

    public void setBarrio(String barrio) {
        this.barrio = barrio;
    }

    public void setCalle(String calle) {
        this.calle = calle;
    }

    public void setCalleEntre(String calleEntre) {
        this.calleEntre = calleEntre;
    }

    public void setCalleY(String calleY) {
        this.calleY = calleY;
    }

    public void setClaveTerminal(String claveTerminal) {
        this.claveTerminal = claveTerminal;
    }

    public void setClaveUsuario(String claveUsuario) {
        this.claveUsuario = claveUsuario;
    }

    public void setCodPostal(String codPostal) {
        this.codPostal = codPostal;
    }

    public void setCodPostalCpa(String codPostalCpa) {
        this.codPostalCpa = codPostalCpa;
    }

    public void setCuit(String cuit) {
        this.cuit = cuit;
    }

    public void setDepartamento(String departamento) {
        this.departamento = departamento;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEsquina(String esquina) {
        this.esquina = esquina;
    }

    public void setIdLocalidad(int idLocalidad) {
        this.idLocalidad = idLocalidad;
    }

    public void setIdTipoFacturacion(int idTipoFacturacion) {
        this.idTipoFacturacion = idTipoFacturacion;
    }

    public void setIdTipoNegocio(int idTipoNegocio) {
        this.idTipoNegocio = idTipoNegocio;
    }

    public void setIdTipoTerminal(int idTipoTerminal) {
        this.idTipoTerminal = idTipoTerminal;
    }

    public void setIdtipoIva(int idtipoIva) {
        this.idtipoIva = idtipoIva;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setNombreTerminal(String nombreTerminal) {
        this.nombreTerminal = nombreTerminal;
    }

    public void setNombreUsuario(String nombreUsuario) {
        this.nombreUsuario = nombreUsuario;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public void setPiso(String piso) {
        this.piso = piso;
    }

    public void setRazonSocial(String razonSocial) {
        this.razonSocial = razonSocial;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    @Override
    public String toString() {
        // Lists all 25 fields in declaration order. Strings are quoted, so a null one prints as
        // 'null' between quotes, while ints print bare.
        return "CreacionCuenta{" +
                "nombre='" + nombre + '\'' +
                ", razonSocial='" + razonSocial + '\'' +
                ", actividadComercial=" + actividadComercial +
                ", idTipoNegocio=" + idTipoNegocio +
                ", email='" + email + '\'' +
                ", telefono='" + telefono + '\'' +
                ", idLocalidad=" + idLocalidad +
                ", codPostal='" + codPostal + '\'' +
                ", codPostalCpa='" + codPostalCpa + '\'' +
                ", esquina='" + esquina + '\'' +
                ", barrio='" + barrio + '\'' +
                ", calle='" + calle + '\'' +
                ", numero='" + numero + '\'' +
                ", departamento='" + departamento + '\'' +
                ", piso='" + piso + '\'' +
                ", calleEntre='" + calleEntre + '\'' +
                ", calleY='" + calleY + '\'' +
                ", idtipoIva=" + idtipoIva +
                ", cuit='" + cuit + '\'' +
                ", idTipoFacturacion=" + idTipoFacturacion +
                ", idTipoTerminal=" + idTipoTerminal +
                ", nombreTerminal='" + nombreTerminal + '\'' +
                ", claveTerminal='" + claveTerminal + '\'' +
                ", nombreUsuario='" + nombreUsuario + '\'' +
                ", claveUsuario='" + claveUsuario + '\'' +
                '}';
    }
}
