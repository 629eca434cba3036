/*
 * Mutable holder of four String fields, filled all at once by the four-argument constructor or one
 * at a time through setters; no value is checked, so nulls and empty strings are stored and
 * returned unchanged.
 */
package ar.com.garravex.infinito.classes;

public class Rubro
{
    private String idEstado;
	private String idProveedor;

	private String id;
    private String name;

	/**
	 * Leaves every field null until the setters run.
	 */
	public Rubro()
	{
	}

	public Rubro(String idEstado, String idProveedor, String id, String name)
	{
		this.idEstado = idEstado;
		this.idProveedor = idProveedor;
		this.id = id;
		this.name = name;
	}

    public String getId() {
        return id;
    }

    public String getIdEstado() {
        return idEstado;
    }

    public String getIdProveedor() {
        return idProveedor;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdEstado(String idEstado) {
        this.idEstado = idEstado;
    }

    public void setIdProveedor(String idProveedor) {
        this.idProveedor = idProveedor;
    }

    public void setName(String name) {
        this.name = name;
    }
}
