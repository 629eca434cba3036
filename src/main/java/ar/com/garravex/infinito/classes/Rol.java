package ar.com.garravex.infinito.classes;

/**
 * A profile (role) of the account tree; nivel orders the roles from the top.
 */
public class Rol
{
	private String id;
	private String nombre;
	private int nivel;

	public Rol(String id, String nombre, int nivel)
	{
		this.id = id;
		this.nombre = nombre;
		this.nivel = nivel;
	}

	public String getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}

	public int getRolNivel() {
		return nivel;
	}
}
