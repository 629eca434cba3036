package ar.com.garravex.infinito.classes;

import java.io.Serializable;

/**
 * An id and a name, as the server sends them in lists ({id, name}) and as the spinners show them.
 */
public class Generic implements Serializable
{
	private String id;
	private String name;

	public Generic(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
