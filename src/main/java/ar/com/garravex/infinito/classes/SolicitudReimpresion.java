/*
 * Mutable holder of seven String fields, filled by the seven-argument constructor or by setters.
 * Amounts and dates are kept as plain text, so no parsing or range check happens here. toString
 * renders every field.
 */
package ar.com.garravex.infinito.classes;

public class SolicitudReimpresion {

	private String fechaComprobante;
	private String comprobanteid;
	private String rubro;
	private String articulo;

	/**
	 * Since importe is a String, any arithmetic or comparison on it must parse it first; text that
	 * is not a number is stored as given.
	 */
	private String importe;
	/**
	 * The two state fields are set independently, and nothing here keeps estadosolicitud and
	 * estadosolicitudid in agreement.
	 */
	private String estadosolicitud;
	private String estadosolicitudid;

	public SolicitudReimpresion()
	{
	}

	/**
	 * With seven adjacent String parameters, swapped arguments still compile, so callers must
	 * follow this exact order.
	 */
	public SolicitudReimpresion(String fechaComprobante, String comprobanteid, String rubro, String articulo,
			String importe, String estadosolicitud, String estadosolicitudid) {
		this.fechaComprobante = fechaComprobante;
		this.comprobanteid = comprobanteid;
		this.rubro = rubro;
		this.articulo = articulo;
		this.importe = importe;
		this.estadosolicitud = estadosolicitud;
		this.estadosolicitudid = estadosolicitudid;
	}

	public String getArticulo() {
		return articulo;
	}

	public String getComprobanteid() {
		return comprobanteid;
	}

	public String getEstadosolicitud() {
		return estadosolicitud;
	}

	public String getEstadosolicitudid() {
		return estadosolicitudid;
	}

	public String getFechaComprobante() {
		return fechaComprobante;
	}

	public String getImporte() {
		return importe;
	}

	public String getRubro() {
		return rubro;
	}

	public void setArticulo(String articulo) {
		this.articulo = articulo;
	}

	public void setComprobanteid(String comprobanteid) {
		this.comprobanteid = comprobanteid;
	}

	public void setEstadosolicitud(String estadosolicitud) {
		this.estadosolicitud = estadosolicitud;
	}

	public void setEstadosolicitudid(String estadosolicitudid) {
		this.estadosolicitudid = estadosolicitudid;
	}

	public void setFechaComprobante(String fechaComprobante) {
		this.fechaComprobante = fechaComprobante;
	}

	public void setImporte(String importe) {
		this.importe = importe;
	}

	public void setRubro(String rubro) {
		this.rubro = rubro;
	}

	@Override
	public String toString() {
		// Each value is wrapped in single quotes, so a null field prints as 'null' and an empty
		// one as ''.
		return "SolicitudReimpresion{" +
				"fechaComprobante='" + fechaComprobante + '\'' +
				", comprobanteid='" + comprobanteid + '\'' +
				", rubro='" + rubro + '\'' +
				", articulo='" + articulo + '\'' +
				", importe='" + importe + '\'' +
				", estadosolicitud='" + estadosolicitud + '\'' +
				", estadosolicitudid='" + estadosolicitudid + '\'' +
				'}';
	}
}
