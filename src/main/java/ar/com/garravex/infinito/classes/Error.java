package ar.com.garravex.infinito.classes;

/**
 * One entry of the "errores" array of a server reply.
 */
public class Error
{
	private String codigo;
	private String mensaje;

	public Error(String codigo, String mensaje)
	{
		this.codigo = codigo;
		this.mensaje = mensaje;
	}

	public String getCodigo() {
		return codigo;
	}

	public String getMensaje() {
		return mensaje;
	}
}
