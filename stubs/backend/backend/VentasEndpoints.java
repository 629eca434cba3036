package backend;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PIN sales and their reprints, bill payments and the operations query. Every sale is recorded
 * by Data.registrarVenta.
 */
final class VentasEndpoints {

    /** A PIN sale of the same article from the same terminal within this many minutes asks for confirmation. */
    static final int MINUTOS_VENTA_EXISTENTE = 10;

    private static final SecureRandom RANDOM = new SecureRandom();

    private VentasEndpoints() {
    }

    static void register() {
        Backend.add("Operaciones/VenderPin", VentasEndpoints::venderPin);
        Backend.add("Operaciones/PinesDisponiblesSolicitarReimpresion", VentasEndpoints::pinesDisponibles);
        Backend.add("Operaciones/SolicitudesReimpresion", VentasEndpoints::solicitudesReimpresion);
        Backend.add("Operaciones/ReImprimirPin", VentasEndpoints::reimprimirPin);
        Backend.add("Operaciones/ValidarDatosFacturaCobroExpress", VentasEndpoints::validarFactura);
        Backend.add("Operaciones/GrabarCobranzaCobroExpress", VentasEndpoints::grabarCobranza);
        Backend.add("Operaciones/ConsultaOperaciones", VentasEndpoints::consultaOperaciones);
        Backend.add("Operaciones/ReImprimirTicket", VentasEndpoints::reimprimirTicket);
    }

    private static JSONObject venderPin(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        JSONObject art = Data.porId(d.articulos, body.optString("idarticulo"));
        if (art == null || !art.getString("idtipoproducto").equals("2")) {
            throw new Fail("El articulo no es un pin disponible");
        }
        if (!art.getString("idestado").equals("1")) {
            throw new Fail("El articulo se encuentra inhabilitado");
        }
        Double precio = d.preciosPines.get(art.getString("id"));
        if (precio == null) {
            throw new Fail("El pin no tiene precio asignado");
        }
        if (!body.optBoolean("validaExistente")) {
            String desde = LocalDateTime.now().minusMinutes(MINUTOS_VENTA_EXISTENTE).format(Data.STAMP);
            for (JSONObject op : operaciones(d, caller.idCliente, "pin")) {
                if (op.getString("idterminal").equals(caller.idTerminal) && op.getString("idarticulo").equals(art.getString("id"))
                        && op.getString("fecha").compareTo(desde) >= 0) {
                    throw new Fail("-41", "Ya se vendio un pin " + art.getString("name") + " desde este puesto a las "
                            + op.getString("fecha").substring(11) + ". ¿Desea venderlo nuevamente?");
                }
            }
        }
        String pin = digitos(16);
        JSONObject op = d.registrarVenta(caller, art, precio, "pin", "PIN: " + pin).put("pin", pin).put("estadosolicitudid", "1");
        Data.Account a = d.account(caller.idCliente);
        return Backend.ok().put("saldo", Data.money(d.disponible(a))).put("saldoreal", Data.money(a.saldoReal)).put("Ticket", op.getString("ticket"));
    }

    /** The caller's PIN sales not reprinted yet, newest first (at most 20). */
    private static JSONObject pinesDisponibles(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        JSONArray out = new JSONArray();
        for (JSONObject op : operaciones(d, caller.idCliente, "pin")) {
            if (op.getString("estadosolicitudid").equals("1") && out.length() < 20) {
                JSONObject art = Data.porId(d.articulos, op.getString("idarticulo"));
                out.put(new JSONObject().put("nrocomprobante", op.getString("nrocomprobante"))
                        .put("proveedor", Data.nombre(d.proveedores, art.getString("idproveedor")))
                        .put("id", op.getString("idarticulo")).put("name", op.getString("articulo")));
            }
        }
        return Backend.ok().put("listapines", out);
    }

    /** Each PIN sale of the caller with its reprint state: 1 reprint available, 2 already reprinted. */
    private static JSONObject solicitudesReimpresion(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        JSONArray out = new JSONArray();
        for (JSONObject op : operaciones(d, caller.idCliente, "pin")) {
            boolean disponible = op.getString("estadosolicitudid").equals("1");
            JSONObject art = Data.porId(d.articulos, op.getString("idarticulo"));
            out.put(new JSONObject().put("fechacomprobante", op.getString("fecha"))
                    .put("comprobanteid", op.getString("nrocomprobante"))
                    .put("rubro", Data.nombre(d.rubros, art.getString("idrubro")))
                    .put("articulo", op.getString("articulo"))
                    .put("importe", Data.money(op.getDouble("importe")))
                    .put("estadosolicitud", disponible ? "Reimpresion disponible" : "Reimpreso")
                    .put("estadosolicitudid", op.getString("estadosolicitudid")));
        }
        return Backend.ok().put("listasolicitudes", out);
    }

    /** A PIN ticket may be reprinted once. */
    private static JSONObject reimprimirPin(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        JSONObject op = null;
        for (JSONObject o : operaciones(d, caller.idCliente, "pin")) {
            if (o.getString("nrocomprobante").equals(body.optString("nrocomprobante"))) {
                op = o;
            }
        }
        if (op == null) {
            throw new Fail("Comprobante inexistente");
        }
        if (!op.getString("estadosolicitudid").equals("1")) {
            throw new Fail("El pin ya fue reimpreso");
        }
        op.put("estadosolicitudid", "2").put("motivoreimpresion", body.getString("motivo")).put("fechareimpresion", Data.now());
        return Backend.ok().put("ticket", "REIMPRESION\n" + op.getString("ticket"));
    }

    /**
     * The unpaid bills of the article found by barcode, or by the manual values [[valor, codigo], ...]
     * (each codigo must match the bill's data; IMPORTE its pending amount).
     */
    private static JSONObject validarFactura(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        String idArticulo = body.optString("articuloID");
        JSONArray manuales = body.optJSONArray("valoresManuales");
        List<JSONObject> encontradas = new ArrayList<>();
        boolean pagada = false;
        for (JSONObject f : d.facturas) {
            if (!f.getString("idarticulo").equals(idArticulo)) {
                continue;
            }
            boolean coincide = manuales == null
                    ? f.getString("codbarra").equals(body.optString("codigobarras").trim())
                    : coincide(f, manuales);
            if (coincide && f.getDouble("pendiente") <= 0) {
                pagada = true;
            } else if (coincide) {
                encontradas.add(f);
            }
        }
        if (encontradas.isEmpty()) {
            throw new Fail(pagada ? "La factura ya fue pagada" : "No se encontraron facturas con los datos ingresados");
        }
        JSONArray boletas = new JSONArray();
        boolean parcial = false;
        for (JSONObject f : encontradas) {
            parcial |= f.getBoolean("pagoparcial");
            boletas.put(new JSONObject().put("Importe", Data.money(f.getDouble("pendiente"))).put("Hash", f.getString("hash"))
                    .put("CodBarra", f.getString("codbarra")).put("TextoAMostrar", f.getString("texto")));
        }
        return Backend.ok().put("pagoparcial", String.valueOf(parcial)).put("listaboletas", boletas);
    }

    private static boolean coincide(JSONObject factura, JSONArray manuales) throws JSONException {
        if (manuales.length() == 0) {
            return false;
        }
        JSONObject datos = factura.getJSONObject("datos");
        for (int i = 0; i < manuales.length(); i++) {
            String valor = manuales.getJSONArray(i).getString(0).trim();
            String codigo = manuales.getJSONArray(i).getString(1);
            if (codigo.equals("IMPORTE")) {
                if (Math.abs(Data.importe(valor) - factura.getDouble("pendiente")) > 0.005) {
                    return false;
                }
            } else if (!valor.equalsIgnoreCase(datos.optString(codigo, null))) {
                return false;
            }
        }
        return true;
    }

    /** Pays a bill (whole, or part of it when the bill allows it) from the caller's balance. */
    private static JSONObject grabarCobranza(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        JSONObject factura = null;
        for (JSONObject f : d.facturas) {
            if (f.getString("codbarra").equals(body.optString("codigobarras")) && f.getString("hash").equals(body.optString("hash"))
                    && f.getString("idarticulo").equals(body.optString("articuloID"))) {
                factura = f;
            }
        }
        if (factura == null) {
            throw new Fail("Factura inexistente");
        }
        double pendiente = factura.getDouble("pendiente");
        if (pendiente <= 0) {
            throw new Fail("La factura ya fue pagada");
        }
        double importe = Data.importe(body.optString("importe"));
        if (!factura.getBoolean("pagoparcial") && Math.abs(importe - pendiente) > 0.005) {
            throw new Fail("El importe debe ser el total de la factura: " + Data.money(pendiente));
        }
        if (importe <= 0 || importe > pendiente + 0.005) {
            throw new Fail("El importe debe ser mayor a cero y no superar " + Data.money(pendiente));
        }
        JSONObject art = Data.porId(d.articulos, factura.getString("idarticulo"));
        JSONObject op = d.registrarVenta(caller, art, importe, "factura", factura.getString("texto"));
        op.put("codigobarras", factura.getString("codbarra"));
        factura.put("pendiente", Math.max(0, pendiente - importe));
        return Backend.ok().put("idestadocobranza", "3").put("ticket", op.getString("ticket"));
    }

    /** The caller's operations between two days, narrowed by the given filters, newest first. */
    private static JSONObject consultaOperaciones(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        String desde = dia(body.optString("fechadesde"));
        String hasta = dia(body.optString("fechahasta"));
        String comprobante = sinCeros(body.optString("nrocomprobante").trim());
        boolean soloEstePuesto = body.optString("soloestepuesto").equals("true");
        String idArticulo = body.optString("articuloid", "0");
        String prefijo = body.optString("auxiliar1");
        String numero = body.optString("auxiliar2");
        JSONArray out = new JSONArray();
        for (JSONObject op : operaciones(d, caller.idCliente, null)) {
            String dia = op.getString("fecha").substring(0, 10);
            if (dia.compareTo(desde) < 0 || dia.compareTo(hasta) > 0
                    || (!comprobante.isEmpty() && !sinCeros(op.optString("nrocomprobante")).equals(comprobante))
                    || (soloEstePuesto && !op.getString("idterminal").equals(caller.idTerminal))
                    || (!idArticulo.equals("0") && !op.getString("idarticulo").equals(idArticulo))
                    || (!prefijo.isEmpty() && !(op.optString("aux1").equals(prefijo) && op.optString("aux2").equals(numero)))) {
                continue;
            }
            Data.Terminal t = d.terminals.get(op.getString("idterminal"));
            Data.User u = d.users.get(op.getString("idusuario"));
            out.put(new JSONObject().put("importe", op.getDouble("importe"))
                    .put("puestosolicitante", t == null ? "" : t.name)
                    .put("nrooperacion", String.valueOf(op.getInt("id")))
                    .put("Fecha", op.getString("fecha"))
                    .put("usuarionombre", u == null ? "" : u.fullName)
                    .put("nrocomprobante", op.getString("nrocomprobante"))
                    .put("motivoanulacion", op.optString("motivoanulacion", "null"))
                    .put("estadonombre", op.getString("estado"))
                    .put("articulonombre", op.optString("articulo"))
                    .put("articuloid", Long.parseLong(op.getString("idarticulo")))
                    .put("detalle", op.getString("detalle"))
                    .put("estadoid", op.getString("idestado"))
                    .put("queueid", op.getLong("id")));
        }
        return Backend.ok().put("Listaoperaciones", out);
    }

    private static JSONObject reimprimirTicket(JSONObject body, Session caller) throws JSONException {
        for (JSONObject op : operaciones(Backend.data(), caller.idCliente, null)) {
            if (op.getLong("id") == body.optLong("queueid") && op.getString("idarticulo").equals(String.valueOf(body.optLong("articuloid")))) {
                return Backend.ok().put("ticket", "REIMPRESION\n" + op.optString("ticket"));
            }
        }
        throw new Fail("Operacion inexistente");
    }

    /** The account's operations of that tipo (null: all), newest first. */
    private static List<JSONObject> operaciones(Data d, String idCliente, String tipo) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject op : d.operaciones) {
            if (op.getString("idcliente").equals(idCliente) && (tipo == null || tipo.equals(op.optString("tipo")))) {
                out.add(op);
            }
        }
        Collections.reverse(out);
        return out;
    }

    private static String dia(String fecha) {
        if (!fecha.matches("\\d{4}-\\d{2}-\\d{2}T.*")) {
            throw new Fail("Fecha invalida: " + fecha);
        }
        return fecha.substring(0, 10);
    }

    private static String sinCeros(String numero) {
        return numero.replaceFirst("^0+(?=.)", "");
    }

    private static String digitos(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
