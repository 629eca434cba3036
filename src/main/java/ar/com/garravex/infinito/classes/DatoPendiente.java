/*
 * Holds a pending record that ties a user id and a client id to an int state code and the current
 * profile id, optionally with a latitude and longitude kept as text. The two constructors differ
 * only in whether the coordinates are supplied. All values are stored without checks.
 */
package ar.com.garravex.infinito.classes;

public class DatoPendiente {

    private String idUsuario;

    private String idCliente;

    /**
     * The coordinates are Strings and are not range-checked, so callers must parse them before any
     * numeric use.
     */
    private String lat;

    private String lon;

    /**
     * An int state code, which stays 0 after the no-arg constructor.
     */
    private int estado;

    private String idCurrentProfile;

    public DatoPendiente() {
    }

    /**
     * Leaves lat and lon null; the currentProfile argument is stored in idCurrentProfile.
     */
    public DatoPendiente(String idUsuario, String idCliente, int estado, String currentProfile) {
        this.idUsuario = idUsuario;
        this.idCliente = idCliente;
        this.estado = estado;
        this.idCurrentProfile = currentProfile;
    }

    public DatoPendiente(String idUsuario, String idCliente, String lat, String lon, int estado, String currentProfile) {
        this.idUsuario = idUsuario;
        this.idCliente = idCliente;
        this.lat = lat;
        this.lon = lon;
        this.estado = estado;
        this.idCurrentProfile = currentProfile;
    }

    public int getEstado() {
        return estado;
    }

    public String getIdCliente() {
        return idCliente;
    }

    public String getIdCurrentProfile() {
        return idCurrentProfile;
    }

    public String getIdUsuario() {
        return idUsuario;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public void setIdCliente(String idCliente) {
        this.idCliente = idCliente;
    }

    public void setIdCurrentProfile(String idCurrentProfile) {
        this.idCurrentProfile = idCurrentProfile;
    }

    public void setIdUsuario(String idUsuario) {
        this.idUsuario = idUsuario;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    @Override
    public String toString() {
        return "DatoPendiente{" +
                "idUsuario='" + idUsuario + '\'' +
                ", idCliente='" + idCliente + '\'' +
                ", lat='" + lat + '\'' +
                ", lon='" + lon + '\'' +
                ", estado=" + estado +
                ", idCurrentProfile='" + idCurrentProfile + '\'' +
                '}';
    }
}
