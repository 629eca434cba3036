package backend;

/** What a token issued by Usuario/Login stands for. */
public class Session {

    public final String token;
    public final String idUsuario;
    public final String idCliente;
    public final String idTerminal;
    /** The profile (role id) chosen in the last Inicio/DatosUsuario; null before it. */
    public String idProfile;

    public Session(String token, String idUsuario, String idCliente, String idTerminal) {
        this.token = token;
        this.idUsuario = idUsuario;
        this.idCliente = idCliente;
        this.idTerminal = idTerminal;
    }
}
