/*
 * Mutable holder of two int ids and a name, built only through its three-argument constructor;
 * id_zona_ext is a plain int and no link to another object is enforced.
 */
package ar.com.garravex.infinito.classes;

public class ZonaJunin {

	private int id;
	private String name;
	private int id_zona_ext;

	public ZonaJunin(int id, String name, int id_zona_ext) {
		this.id = id;
		this.name = name;
		this.id_zona_ext = id_zona_ext;
	}

	public int getId_zona_ext() {
		return id_zona_ext;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setId_zona_ext(int id_zona_ext) {
		this.id_zona_ext = id_zona_ext;
	}

	public void setName(String name) {
		this.name = name;
	}
}
