/*
 * Models one message with an int id, an int state, and twelve text fields for texts, dates,
 * terminal, user, sender and client. The four constants name the state values 1 to 4. It is not
 * Serializable and has no toString override, so printing one yields Object's class-name-and-hash
 * text.
 */
package ar.com.garravex.infinito.classes;

public class Mensaje {

    /**
     * Nothing in this class checks that estadoMensaje holds one of these codes, so
     * setEstadoMensaje accepts any int.
     */
    public static final int MENSAJE_NO_ENTREGADO = 1;
    public static final int MENSAJE_ENTREGADO = 2;
    public static final int MENSAJE_LEIDO = 3;
    public static final int MENSAJE_LEIDO_ENTREGADO = 4;

    /**
     * id and estadoMensaje are primitives, so after the empty constructor both are 0, and 0
     * matches none of the state constants.
     */
    private int id;
    private String textoAceptacion;
    /**
     * Every date here is a String, so ordering or expiry checks need the caller to parse them in
     * whatever format the data uses.
     */
    private String fechaVencimiento;
    private String fechaEntrega;
    private String terminal;
    private String texto;
    private String usuario;
    private String asunto;
    private String tipoMensaje;
    private String tipoLectura;
    private String emisor;
    private String fechaEnvio;
    private String idCliente;
    private int estadoMensaje;

    public Mensaje() {
    }

    /**
     * There are fourteen positional parameters, twelve of them Strings, so the compiler only
     * catches a misplaced int. Keep the order id, textoAceptacion, fechaVencimiento, fechaEntrega,
     * terminal, texto, usuario, asunto, tipoMensaje, tipoLectura, emisor, fechaEnvio, idCliente,
     * estadoMensaje.
     */
    public Mensaje(int id, String textoAceptacion, String fechaVencimiento, String fechaEntrega, String terminal, String texto, String usuario, String asunto, String tipoMensaje, String tipoLectura, String emisor, String fechaEnvio, String idCliente, int estadoMensaje) {
        this.id = id;
        this.textoAceptacion = textoAceptacion;
        this.fechaVencimiento = fechaVencimiento;
        this.fechaEntrega = fechaEntrega;
        this.terminal = terminal;
        this.texto = texto;
        this.usuario = usuario;
        this.asunto = asunto;
        this.tipoMensaje = tipoMensaje;
        this.tipoLectura = tipoLectura;
        this.emisor = emisor;
        this.fechaEnvio = fechaEnvio;
        this.idCliente = idCliente;
        this.estadoMensaje = estadoMensaje;
    }

  public String getAsunto() {
    return asunto;
  }

  public String getEmisor() {
    return emisor;
  }

  public int getEstadoMensaje() {
    return estadoMensaje;
  }

  public String getFechaEntrega() {
    return fechaEntrega;
  }

  public String getFechaEnvio() {
    return fechaEnvio;
  }

  public String getFechaVencimiento() {
    return fechaVencimiento;
  }

  public int getId() {
    return id;
  }

  public String getIdCliente() {
    return idCliente;
  }

  public String getTerminal() {
    return terminal;
  }

  public String getTexto() {
    return texto;
  }

  public String getTextoAceptacion() {
    return textoAceptacion;
  }

  public String getTipoLectura() {
    return tipoLectura;
  }

  public String getTipoMensaje() {
    return tipoMensaje;
  }

  public String getUsuario() {
    return usuario;
  }

  public void setAsunto(String asunto) {
    this.asunto = asunto;
  }

  public void setEmisor(String emisor) {
    this.emisor = emisor;
  }

  /**
   * Compare against the constants: getEstadoMensaje() == MENSAJE_LEIDO is true only for 3.
   */
  public void setEstadoMensaje(int estadoMensaje) {
    this.estadoMensaje = estadoMensaje;
  }

  public void setFechaEntrega(String fechaEntrega) {
    this.fechaEntrega = fechaEntrega;
  }

  public void setFechaEnvio(String fechaEnvio) {
    this.fechaEnvio = fechaEnvio;
  }

  public void setFechaVencimiento(String fechaVencimiento) {
    this.fechaVencimiento = fechaVencimiento;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setIdCliente(String idCliente) {
    this.idCliente = idCliente;
  }

  public void setTerminal(String terminal) {
    this.terminal = terminal;
  }

  public void setTexto(String texto) {
    this.texto = texto;
  }

  public void setTextoAceptacion(String textoAceptacion) {
    this.textoAceptacion = textoAceptacion;
  }

  public void setTipoLectura(String tipoLectura) {
    this.tipoLectura = tipoLectura;
  }

  public void setTipoMensaje(String tipoMensaje) {
    this.tipoMensaje = tipoMensaje;
  }

  public void setUsuario(String usuario) {
    this.usuario = usuario;
  }
}
