package backend;

/** Thrown by a handler to answer {"respuesta":"ERROR"} with this code and message. */
public class Fail extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String codigo;

    public Fail(String codigo, String mensaje) {
        super(mensaje);
        this.codigo = codigo;
    }

    public Fail(String mensaje) {
        this("-1", mensaje);
    }

    public String getCodigo() {
        return codigo;
    }
}
