package ar.com.garravex.infinito.classes;

import java.io.Serializable;

/**
 * One line of the commissions earned by sales (Cliente/ListadoRetribucionesPorVentas). Serializable
 * because the list travels to ListaRetribucionVentaActivity as an intent extra.
 */
public class RetribucionVenta implements Serializable {

    private String rubro;
    private String articulo;
    private int cantidad;
    private double importe;
    private String fecha;

    public RetribucionVenta(String rubro, String articulo, int cantidad, double importe, String fecha) {
        this.rubro = rubro;
        this.articulo = articulo;
        this.cantidad = cantidad;
        this.importe = importe;
        this.fecha = fecha;
    }

    public String getRubro() {
        return rubro;
    }

    public String getArticulo() {
        return articulo;
    }

    public int getCantidad() {
        return cantidad;
    }

    public double getImporte() {
        return importe;
    }

    public String getFecha() {
        return fecha;
    }
}
