/*
 * Mutable holder of nombreArticulo, a monto kept as a String and an int cantidad; nothing here
 * multiplies them, so a caller that needs a total must parse monto itself.
 */
package ar.com.garravex.infinito.classes;

public class Venta {

	private String nombreArticulo;
	private String monto;
	private int cantidad;

	public Venta()
	{
	}

	public Venta(String nombreArticulo, String monto, int cantidad) {
		this.nombreArticulo = nombreArticulo;
		this.monto = monto;
		this.cantidad = cantidad;
	}

	public int getCantidad() {
		return cantidad;
	}

	public String getMonto() {
		return monto;
	}

	public String getNombreArticulo() {
		return nombreArticulo;
	}

	public void setCantidad(int cantidad) {
		this.cantidad = cantidad;
	}

	public void setMonto(String monto) {
		this.monto = monto;
	}

	public void setNombreArticulo(String nombreArticulo) {
		this.nombreArticulo = nombreArticulo;
	}
}
