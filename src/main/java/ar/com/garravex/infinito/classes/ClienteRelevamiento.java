/*
 * Serializable holder for one client record: identity and tax data, business type, address,
 * contact details, tax, billing and activity type codes, coordinates and a Base64 image, plus two
 * int status flags and a balance. Two constructors fill different subsets. The short one covers
 * id, name, roles, street, number and balance, and the full one covers everything except the
 * balance and the two flags. The flags are reachable only through their setters. Every other value
 * is a String, so nothing here is parsed or validated.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

public class ClienteRelevamiento implements Serializable {

    /**
     * All eighteen of these are Strings, lat and lon included, so coordinates travel as text and
     * any numeric use needs parsing; fields the chosen constructor skips stay null.
     */
    private String idCliente, cuit, nombre, razonSocial, roles, idTipoNegocio, calle, numero, idLocalidad, localidad, telefono, email, idtipoiva, idtipofacturacion, idtipoactividad, lat, lon, imageBase64;
    /**
     * No constructor sets these two ints, so they start at 0 and change only through
     * setEstadoImagen and setEstadoCoordenadas.
     */
    private int estadoImagen, estadoCoordenadas;
    /**
     * Only the short constructor or setSaldo sets this; the full constructor leaves it null.
     */
    private String saldo;

    public ClienteRelevamiento() {
    }

    /**
     * Short form that leaves cuit, localidad, contact data, tax codes, coordinates and image null,
     * so readers of those getters must handle null.
     */
    public ClienteRelevamiento(String idCliente, String nombre, String roles, String calle, String numero, String saldo) {
        this.idCliente = idCliente;
        this.nombre = nombre;
        this.roles = roles;
        this.calle = calle;
        this.numero = numero;
        this.saldo = saldo;
    }

    /**
     * Eighteen Strings in field order, ending with lat, lon and imageBase64. Swapping two of them,
     * for example lat and lon, compiles and stores the wrong values. saldo is not among them.
     */
    public ClienteRelevamiento(String idCliente, String cuit, String nombre, String razonSocial, String roles, String idTipoNegocio, String calle, String numero, String idLocalidad, String localidad, String telefono, String email, String idtipoiva, String idtipofacturacion, String idtipoactividad, String lat, String lon, String imageBase64) {

        this.idCliente = idCliente;
        this.cuit = cuit;
        this.nombre = nombre;
        this.razonSocial = razonSocial;
        this.roles = roles;
        this.idTipoNegocio = idTipoNegocio;
        this.calle = calle;
        this.numero = numero;
        this.idLocalidad = idLocalidad;
        this.localidad = localidad;
        this.telefono = telefono;
        this.email = email;
        this.idtipoiva = idtipoiva;
        this.idtipofacturacion = idtipofacturacion;
        this.idtipoactividad = idtipoactividad;
        this.lat = lat;
        this.lon = lon;
        this.imageBase64 = imageBase64;
    }

    public String getCalle() {
        return calle;
    }

    public String getCuit() {
        return cuit;
    }

    public String getEmail() {
        return email;
    }

    public int getEstadoCoordenadas() {
        return estadoCoordenadas;
    }

    public int getEstadoImagen() {
        return estadoImagen;
    }

    public String getIdCliente() {
        return idCliente;
    }

    public String getIdLocalidad() {
        return idLocalidad;
    }

    public String getIdTipoNegocio() {
        return idTipoNegocio;
    }

    public String getIdtipoactividad() {
        return idtipoactividad;
    }

    public String getIdtipofacturacion() {
        return idtipofacturacion;
    }

    public String getIdtipoiva() {
        return idtipoiva;
    }

    /**
     * Returns the stored Base64 text unchanged; nothing is decoded here.
     */
    public String getImageBase64() {
        return imageBase64;
    }

    public String getLat() {
        return lat;
    }

    public String getLocalidad() {
        return localidad;
    }

    public String getLon() {
        return lon;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNumero() {
        return numero;
    }

    public String getRazonSocial() {
        return razonSocial;
    }

    public String getRoles() {
        return roles;
    }

    public String getSaldo() {
        return saldo;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setCalle(String calle) {
        this.calle = calle;
    }

    public void setCuit(String cuit) {
        this.cuit = cuit;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEstadoCoordenadas(int estadoCoordenadas) {
        this.estadoCoordenadas = estadoCoordenadas;
    }

    public void setEstadoImagen(int estadoImagen) {
        this.estadoImagen = estadoImagen;
    }

    public void setIdCliente(String idCliente) {
        this.idCliente = idCliente;
    }

    public void setIdLocalidad(String idLocalidad) {
        this.idLocalidad = idLocalidad;
    }

    public void setIdTipoNegocio(String idTipoNegocio) {
        this.idTipoNegocio = idTipoNegocio;
    }

    public void setIdtipoactividad(String idtipoactividad) {
        this.idtipoactividad = idtipoactividad;
    }

    public void setIdtipofacturacion(String idtipofacturacion) {
        this.idtipofacturacion = idtipofacturacion;
    }

    public void setIdtipoiva(String idtipoiva) {
        this.idtipoiva = idtipoiva;
    }

    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLocalidad(String localidad) {
        this.localidad = localidad;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public void setRazonSocial(String razonSocial) {
        this.razonSocial = razonSocial;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public void setSaldo(String saldo) {
        this.saldo = saldo;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    @Override
    public String toString() {
        // Prints all twenty-one fields, including the full imageBase64 text, so output length
        // grows with the image. The two int flags appear unquoted and the Strings quoted.
        return "ClienteRelevamiento{" +
                "idCliente='" + idCliente + '\'' +
                ", cuit='" + cuit + '\'' +
                ", nombre='" + nombre + '\'' +
                ", razonSocial='" + razonSocial + '\'' +
                ", roles='" + roles + '\'' +
                ", idTipoNegocio='" + idTipoNegocio + '\'' +
                ", calle='" + calle + '\'' +
                ", numero='" + numero + '\'' +
                ", idLocalidad='" + idLocalidad + '\'' +
                ", localidad='" + localidad + '\'' +
                ", telefono='" + telefono + '\'' +
                ", email='" + email + '\'' +
                ", idtipoiva='" + idtipoiva + '\'' +
                ", idtipofacturacion='" + idtipofacturacion + '\'' +
                ", idtipoactividad='" + idtipoactividad + '\'' +
                ", lat='" + lat + '\'' +
                ", lon='" + lon + '\'' +
                ", imageBase64='" + imageBase64 + '\'' +
                ", estadoImagen=" + estadoImagen +
                ", estadoCoordenadas=" + estadoCoordenadas +
                ", saldo='" + saldo + '\'' +
                '}';
    }
}
