/*
 * Serializable mutable holder of an int id, two double amounts and five String fields, filled by
 * the eight-argument constructor or by setters. The amounts are never checked against each other,
 * so montoAprobo may exceed montoSolicitado or be negative.
 */
package ar.com.garravex.infinito.classes;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape, and adding or
 * removing a field makes earlier serialized instances unreadable.
 */
public class SolicitudSaldo implements Serializable {

	private int solicitudId;
	private String solicitante;
	/**
	 * A binary double, so a decimal amount such as 0.1 is stored only approximately.
	 */
	private double montoSolicitado;
    private String motivo;
    private String estado;
    private String clienteAprobo;
    private double montoAprobo;
	private String observaciones;

	/**
	 * Leaves solicitudId and both amounts at 0 and every String field null.
	 */
	public SolicitudSaldo()
	{
	}

	public SolicitudSaldo(int solicitudId, String solicitante, double montoSolicitado, String motivo, String estado,
			String clienteAprobo, double montoAprobo, String observaciones) {
		this.solicitudId = solicitudId;
		this.solicitante = solicitante;
		this.montoSolicitado = montoSolicitado;
		this.motivo = motivo;
		this.estado = estado;
		this.clienteAprobo = clienteAprobo;
		this.montoAprobo = montoAprobo;
		this.observaciones = observaciones;
	}

	public String getClienteAprobo() {
		return clienteAprobo;
	}

	public String getEstado() {
		return estado;
	}

	public double getMontoAprobo() {
		return montoAprobo;
	}

	public double getMontoSolicitado() {
		return montoSolicitado;
	}

	public String getMotivo() {
		return motivo;
	}

	public String getObservaciones() {
		return observaciones;
	}

	public String getSolicitante() {
		return solicitante;
	}

	public int getSolicitudId() {
		return solicitudId;
	}

	public void setClienteAprobo(String clienteAprobo) {
		this.clienteAprobo = clienteAprobo;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public void setMontoAprobo(double montoAprobo) {
		this.montoAprobo = montoAprobo;
	}

	public void setMontoSolicitado(double montoSolicitado) {
		this.montoSolicitado = montoSolicitado;
	}

	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}

	public void setObservaciones(String observaciones) {
		this.observaciones = observaciones;
	}

	public void setSolicitante(String solicitante) {
		this.solicitante = solicitante;
	}

	public void setSolicitudId(int solicitudId) {
		this.solicitudId = solicitudId;
	}
}
