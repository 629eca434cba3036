package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Banks and reports: the deposit screens' banks, payment types and deposits, and the lists made
 * from the recorded sales (Data.operaciones) and credit assignments (Data.asignaciones).
 */
final class ReportesEndpoints {

    /** Deposit states, as Util.getEstadoDepositos numbers them. */
    private static final List<String> ESTADOS = Arrays.asList("Pendiente", "Procesado", "Anulado", "Conciliado");

    private ReportesEndpoints() {
    }

    static void register() {
        Backend.add("Deposito/ObtenerBancosCuentasBancarias", ReportesEndpoints::bancosCuentas);
        Backend.add("Deposito/ObtenerTiposPagos", (body, caller) -> Backend.ok().put("listatipospagos", Backend.data().tiposPago));
        Backend.add("Deposito/ObtenerDepositos", ReportesEndpoints::depositos);
        Backend.add("Deposito/ObtenerDepositosHijos", ReportesEndpoints::depositosHijos);
        Backend.add("Operaciones/ListadoVentas", ReportesEndpoints::ventas);
        Backend.add("Operaciones/ListadoVentasDetalladas", ReportesEndpoints::ventasDetalladas);
        Backend.add("Cliente/ListadoRetribucionesPorVentas", ReportesEndpoints::retribucionesPorVentas);
        Backend.add("Cliente/ListadoAsignacionCredito", ReportesEndpoints::asignacionesCredito);
    }

    /** The banks with at least one enabled account for the profile, each with those accounts. */
    private static JSONObject bancosCuentas(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        String profile = body.optString("idcurrentprofile");
        JSONArray bancos = new JSONArray();
        for (int i = 0; i < d.bancos.length(); i++) {
            JSONObject b = d.bancos.getJSONObject(i);
            JSONArray cuentas = new JSONArray();
            for (int j = 0; j < d.cuentasBancarias.length(); j++) {
                JSONObject c = d.cuentasBancarias.getJSONObject(j);
                if (c.getString("idbanco").equals(b.getString("id")) && c.getInt("habilitada") == 1
                        && Arrays.asList(c.getString("roles").split(",")).contains(profile)) {
                    cuentas.put(new JSONObject().put("cbu", c.getString("cbu")).put("id", c.getString("id")).put("name", c.getString("name")));
                }
            }
            if (cuentas.length() > 0) {
                bancos.put(new JSONObject().put("habilitado", b.getInt("habilitado")).put("id", b.getString("id"))
                        .put("name", b.getString("name")).put("cuentas", cuentas));
            }
        }
        return Backend.ok().put("bancos", bancos);
    }

    /** The caller's account's deposits within the dates, state, bank and (when sent) bank account. */
    private static JSONObject depositos(JSONObject body, Session caller) throws JSONException {
        return Backend.ok().put("depositos", depositos(body, caller.idCliente, "idcuentabancaria"));
    }

    /** The deposits of a dependent account (idcuentacliente) within the dates, bank, state and payment type. */
    private static JSONObject depositosHijos(JSONObject body, Session caller) throws JSONException {
        String hijo = body.optString("idcuentacliente");
        if (!Backend.data().debajo(hijo, caller.idCliente)) {
            throw new Fail("La cuenta no depende de su cuenta");
        }
        return Backend.ok().put("depositos", depositos(body, hijo, "idtipopago"));
    }

    private static JSONArray depositos(JSONObject body, String idCliente, String filtro) throws JSONException {
        Data d = Backend.data();
        String desde = body.getString("fechadesde").substring(0, 10);
        String hasta = body.getString("fechahasta").substring(0, 10);
        JSONArray out = new JSONArray();
        for (JSONObject dep : d.depositos) {
            String dia = dep.getString("fecha").substring(0, 10);
            if (dep.getString("idcliente").equals(idCliente) && dia.compareTo(desde) >= 0 && dia.compareTo(hasta) <= 0
                    && dep.optString("idestado").equals(body.optString("idestadodeposito"))
                    && dep.optString("idbanco").equals(body.optString("idbanco"))
                    && (!body.has(filtro) || dep.optString(filtro).equals(body.optString(filtro)))) {
                out.put(new JSONObject().put("iddeposito", dep.getInt("id")).put("fecha", dep.getString("fecha"))
                        .put("importe", dep.getDouble("importe")).put("importeanulado", dep.getDouble("importeanulado"))
                        .put("idestado", dep.getInt("idestado")).put("estado", ESTADOS.get(dep.getInt("idestado") - 1))
                        .put("idbanco", dep.getInt("idbanco")).put("banco", Data.nombre(d.bancos, dep.getString("idbanco")))
                        .put("nombrecuenta", Data.nombre(d.cuentasBancarias, dep.getString("idcuentabancaria")))
                        .put("idtipoPago", dep.getInt("idtipopago")).put("tipopago", Data.nombre(d.tiposPago, dep.getString("idtipopago")))
                        .put("nombrecliente", d.account(idCliente).name).put("referencia", dep.getString("referencia"))
                        .put("trn", dep.getString("trn")).put("tarjeta", dep.getString("tarjeta")));
            }
        }
        return out;
    }

    /** Today's sales of the caller's account, one line per article with its amount and count. */
    private static JSONObject ventas(JSONObject body, Session caller) throws JSONException {
        Map<String, JSONObject> porArticulo = new LinkedHashMap<>();
        for (JSONObject v : Backend.data().ventas(caller.idCliente, 1)) {
            JSONObject linea = porArticulo.computeIfAbsent(v.optString("idarticulo"), k -> new JSONObject());
            linea.put("articulo", v.getString("articulo")).put("monto", linea.optDouble("monto", 0) + v.getDouble("importe"))
                    .put("cantidad", linea.optInt("cantidad") + 1);
        }
        return Backend.ok().put("ventas", new JSONArray(porArticulo.values()));
    }

    /**
     * The sales of the picked account (when none, the caller's own and every account below it) in the
     * date range, of the product type and of the picked terminal, user and article, then a TOTAL line.
     */
    private static JSONObject ventasDetalladas(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        String cuenta = body.optString("idcuenta", caller.idCliente);
        if (!cuenta.equals(caller.idCliente) && !d.debajo(cuenta, caller.idCliente)) {
            throw new Fail("La cuenta no depende de su cuenta");
        }
        JSONArray detalle = new JSONArray();
        double total = 0;
        List<JSONObject> ventas = d.ventas(cuenta, body.getInt("tipofecha"));
        if (!body.has("idcuenta")) {
            for (Data.Account a : d.hijos(caller.idCliente, true)) {
                ventas.addAll(d.ventas(a.id, body.getInt("tipofecha")));
            }
        }
        for (JSONObject v : ventas) {
            JSONObject articulo = Data.porId(d.articulos, v.optString("idarticulo"));
            if (deTipo(articulo, body.optString("idtipoproducto", "0"))
                    && (!body.has("idterminal") || v.optString("idterminal").equals(body.optString("idterminal")))
                    && (!body.has("idusuario") || v.optString("idusuario").equals(body.optString("idusuario")))
                    && (!body.has("idarticulo") || v.optString("idarticulo").equals(body.optString("idarticulo")))) {
                Data.Terminal t = d.terminals.get(v.optString("idterminal"));
                Data.User u = d.users.get(v.optString("idusuario"));
                detalle.put(new JSONObject().put("fecha", v.getString("fecha"))
                        .put("proveedor", articulo == null ? "" : Data.nombre(d.proveedores, articulo.getString("idproveedor")))
                        .put("articulo", v.getString("articulo")).put("importe", v.getDouble("importe"))
                        .put("detalle", v.optString("detalle")).put("comprobante", v.optString("nrocomprobante"))
                        .put("terminal", t == null ? "" : t.name).put("usuario", u == null ? "" : u.fullName));
                total += v.getDouble("importe");
            }
        }
        if (detalle.length() > 0) {
            detalle.put(new JSONObject().put("fecha", "").put("proveedor", "TOTAL").put("articulo", "").put("importe", total)
                    .put("detalle", "").put("comprobante", "").put("terminal", "").put("usuario", ""));
        }
        return Backend.ok().put("detalle", detalle);
    }

    /**
     * The commissions the caller's account earned on its sales in the date range and of the product
     * type, at the rates assigned to it (Data.retribucion): one line per sale, or per article with
     * "agrupadas" (then fecha is "null").
     */
    private static JSONObject retribucionesPorVentas(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        boolean agrupadas = body.optBoolean("agrupadas");
        List<JSONObject> lineas = new ArrayList<>();
        Map<String, JSONObject> porArticulo = new LinkedHashMap<>();
        for (JSONObject v : d.ventas(caller.idCliente, body.getInt("tipofecha"))) {
            JSONObject articulo = Data.porId(d.articulos, v.optString("idarticulo"));
            if (articulo == null || !deTipo(articulo, body.optString("idtipoproducto", "0"))) {
                continue;
            }
            double comision = v.getDouble("importe") * d.retribucion(caller.idCliente, articulo.getString("id")) / 100;
            JSONObject linea = agrupadas ? porArticulo.get(v.optString("idarticulo")) : null;
            if (linea == null) {
                linea = new JSONObject().put("rubro", Data.nombre(d.rubros, articulo.getString("idrubro")))
                        .put("articulo", v.getString("articulo")).put("cantidad", 0).put("importe", 0.0)
                        .put("fecha", agrupadas ? "null" : v.getString("fecha"));
                lineas.add(linea);
                porArticulo.put(v.optString("idarticulo"), linea);
            }
            linea.put("cantidad", linea.getInt("cantidad") + 1).put("importe", linea.getDouble("importe") + comision);
        }
        return Backend.ok().put("detalle", new JSONArray(lineas));
    }

    /** The credit the caller's account was given and the credit its users gave, newest first. */
    private static JSONObject asignacionesCredito(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        JSONArray out = new JSONArray();
        for (int i = d.asignaciones.size() - 1; i >= 0; i--) {
            JSONObject a = d.asignaciones.get(i);
            Data.User u = d.users.get(a.optString("idusuario"));
            if (a.optString("idcliente").equals(caller.idCliente) || (u != null && u.idCliente.equals(caller.idCliente))) {
                out.put(new JSONObject().put("usuario", u == null ? "" : u.fullName).put("comprobante", a.optString("id"))
                        .put("fecha", a.getString("fecha")).put("importe", a.getDouble("importe")));
            }
        }
        return Backend.ok().put("asignaciones", out);
    }

    private static boolean deTipo(JSONObject articulo, String idTipoProducto) throws JSONException {
        return idTipoProducto.equals("0") || (articulo != null && articulo.getString("idtipoproducto").equals(idTipoProducto));
    }
}
