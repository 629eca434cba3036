package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parent account's work on its network: child searches, credit and overdraft assignment, balance
 * requests of the children, receipts and their cancellation, commissions per article.
 */
final class CuentasEndpoints {

    private CuentasEndpoints() {
    }

    static void register() {
        Backend.add("Cliente/ObtenerClientesAsignacionCredito", CuentasEndpoints::clientesAsignacionCredito);
        Backend.add("Cliente/AsingarCreditoCliente", CuentasEndpoints::asignarCredito);
        Backend.add("Cliente/ObtenerDatosAsignarDescubierto", CuentasEndpoints::datosDescubierto);
        Backend.add("Cliente/AsignacionDeDescubierto", CuentasEndpoints::asignarDescubierto);
        Backend.add("Cliente/GetCredito", CuentasEndpoints::getCredito);
        Backend.add("Cliente/IncrementoReduccionCredito", CuentasEndpoints::incrementoReduccion);
        Backend.add("Cliente/SolicitudesSaldo", CuentasEndpoints::solicitudes);
        Backend.add("Cliente/AprobarSolicitudSaldo", CuentasEndpoints::aprobarSolicitud);
        Backend.add("Cliente/RechazarSolicitudSaldo", CuentasEndpoints::rechazarSolicitud);
        Backend.add("Cliente/ObtenerClientesAplicablesARecibo", CuentasEndpoints::clientesRecibo);
        Backend.add("Cliente/ObtenerUltimoRecibo", CuentasEndpoints::ultimoRecibo);
        Backend.add("Comprobante/CrearRecibo", CuentasEndpoints::crearRecibo);
        Backend.add("Comprobante/ObtenerRecibos", CuentasEndpoints::recibos);
        Backend.add("Comprobante/CancelarComprobante", CuentasEndpoints::cancelarRecibo);
        Backend.add("Cliente/ObtenerRetribuciones", CuentasEndpoints::retribuciones);
        Backend.add("Cliente/AsignarRetribuciones", CuentasEndpoints::asignarRetribuciones);
    }

    // ---- the network -------------------------------------------------------------------------

    /** An account below the caller's, or an error. */
    static Data.Account hijo(Data d, Session caller, String id) {
        if (!d.debajo(id, caller.idCliente)) {
            throw new Fail("Debe seleccionar una cuenta de su red");
        }
        return d.account(id);
    }

    /** Whether the account has the role (an empty or "0" role matches every account). */
    static boolean tieneRol(Data d, Data.Account a, String idRol) throws JSONException {
        return idRol.isEmpty() || idRol.equals("0") || d.roles(a.id).contains(idRol);
    }

    static boolean coincide(Data.Account a, String texto) {
        return a.name.toLowerCase(Locale.ROOT).contains(texto.toLowerCase(Locale.ROOT)) || a.id.equals(texto);
    }

    static String texto(JSONObject body) {
        String texto = body.optString("nombreparcial").trim();
        if (texto.length() < 3) {
            throw new Fail("Debe ingresar al menos tres letras");
        }
        return texto;
    }

    static JSONObject comprobante(Data d, String tipo, Data.Account emisor, Data.Account cuenta, double importe)
            throws JSONException {
        JSONObject c = new JSONObject().put("nro", d.nuevoComprobante()).put("tipo", tipo)
                .put("idemisor", emisor.id).put("idcliente", cuenta.id).put("fecha", Data.now()).put("importe", importe);
        d.comprobantes.add(c);
        return c;
    }

    /** The reply of an assignment or receipt: its voucher and both accounts' balances. */
    static JSONObject recibido(JSONObject c, Data.Account cuenta, Data.Account emisor) throws JSONException {
        return Backend.ok().put("numerocomprobante", c.getString("nro")).put("nombrecuenta", cuenta.name)
                .put("saldo", cuenta.saldoReal).put("disponible", Backend.data().disponible(cuenta))
                .put("saldologueado", Backend.data().disponible(emisor));
    }

    /**
     * Moves credit from the caller's account to a child (negative: back to the parent) with a voucher
     * of that tipo: the parent's balance backs it, the child's credit and available balance grow.
     */
    static JSONObject moverCredito(Data d, Session caller, Data.Account hijo, double delta, String tipo)
            throws JSONException {
        Data.Account padre = d.account(caller.idCliente);
        d.cubre(padre, delta);
        JSONObject c = comprobante(d, tipo, padre, hijo, delta);
        d.mover(padre, -delta, tipo + " a " + hijo.name, c.getString("nro"));
        d.moverCredito(hijo, delta, tipo, caller.idUsuario, c.getString("nro"));
        return c;
    }

    // ---- credit and overdraft ----------------------------------------------------------------

    private static JSONObject clientesAsignacionCredito(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.Account yo = d.account(caller.idCliente);
        String idRol = body.optString("idrol");
        JSONArray out = new JSONArray();
        for (Data.Account a : d.hijos(yo.id, false)) {
            boolean rolUnico = !body.optBoolean("rolunico") || d.roles(a.id).size() == 1;
            boolean ocultar = body.optBoolean("sinasignacioncredito") && a.credito > 0;
            if (tieneRol(d, a, idRol) && rolUnico && !ocultar) {
                out.put(new JSONObject().put("creditoasignado", a.credito).put("saldo", a.saldoReal)
                        .put("saldodisponible", d.disponible(a)).put("id", a.id).put("name", a.name));
            }
        }
        return Backend.ok().put("saldo", yo.saldoReal).put("saldodisponible", d.disponible(yo)).put("listaclientes", out);
    }

    private static JSONObject asignarCredito(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.Account yo = d.account(caller.idCliente);
        Data.Account hijo = hijo(d, caller, body.optString("idclientehijo"));
        double credito = Data.importe(body.optString("creditoasignado"));
        if (credito < 0) {
            throw new Fail("El credito no puede ser negativo");
        }
        return recibido(moverCredito(d, caller, hijo, credito - hijo.credito, "Asignacion de credito"), hijo, yo);
    }

    private static JSONObject datosDescubierto(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.Account yo = d.account(caller.idCliente);
        JSONArray out = new JSONArray();
        for (Data.Account a : d.hijos(yo.id, false)) {
            double[] dd = d.descubierto(a.id);
            out.put(new JSONObject().put("idcliente", a.id).put("nombre", a.name).put("descubierto", dd[0])
                    .put("descubiertodepo", dd[1]).put("saldo", a.saldoReal).put("saldodisponible", d.disponible(a)));
        }
        return Backend.ok().put("saldo", yo.saldoReal).put("disponible", d.disponible(yo)).put("listaclientes", out);
    }

    private static JSONObject asignarDescubierto(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.Account yo = d.account(caller.idCliente);
        Data.Account hijo = hijo(d, caller, body.optString("idclientehijo"));
        double descubierto = Data.importe(body.optString("nuevodescubierto"));
        double maximo = Data.importe(body.optString("nuevomaxdescdep"));
        if (descubierto < 0 || maximo < 0) {
            throw new Fail("El descubierto no puede ser negativo");
        }
        d.descubiertos.put(hijo.id, new double[] {descubierto, maximo});
        JSONObject c = comprobante(d, "Asignacion de descubierto", yo, hijo, descubierto);
        return recibido(c, hijo, yo);
    }

    private static JSONObject getCredito(JSONObject body, Session caller) throws JSONException {
        Data.Account a = hijo(Backend.data(), caller, body.optString("idcliente"));
        return Backend.ok().put("credito", a.credito).put("saldodisponible", a.saldo).put("saldoctaCte", a.saldoReal);
    }

    private static JSONObject incrementoReduccion(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.Account hijo = hijo(d, caller, body.optString("idcliente"));
        double importe = body.getDouble("importe");
        if (importe == 0) {
            throw new Fail("El importe debe ser distinto de cero");
        }
        if (hijo.credito + importe < 0) {
            throw new Fail("La reduccion supera el credito asignado de $ " + Data.money(hijo.credito));
        }
        moverCredito(d, caller, hijo, importe, importe > 0 ? "Incremento de credito" : "Reduccion de credito");
        return Backend.ok();
    }

    // ---- balance requests of the children ----------------------------------------------------

    private static JSONObject solicitudes(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        String[] estados = {"", "Pendiente", "Aprobada", "Rechazada"};
        String estado = estados[Integer.parseInt(body.optString("estadoid", "1"))];
        JSONArray out = new JSONArray();
        for (Data.BalanceRequest r : d.balanceRequests) {
            Data.Account a = d.account(r.idCliente);
            if (a.parent.equals(caller.idCliente) && r.estado.equals(estado) && Data.enRango(r.fecha, body.getInt("tipofecha"))) {
                out.put(new JSONObject().put("solicitudid", r.id).put("solicitante", a.name)
                        .put("montosolicitado", r.monto).put("motivo", r.motivo).put("estado", r.estado)
                        .put("clienteaprobo", r.clienteAprobo == null ? JSONObject.NULL : r.clienteAprobo)
                        .put("montoaprobo", r.montoAprobo == null ? JSONObject.NULL : r.montoAprobo)
                        .put("observaciones", r.observaciones == null ? JSONObject.NULL : r.observaciones));
            }
        }
        return Backend.ok().put("solicitudessaldo", out);
    }

    /** A pending request of one of the caller's children. */
    static Data.BalanceRequest pendiente(Data d, Session caller, int id) {
        for (Data.BalanceRequest r : d.balanceRequests) {
            if (r.id == id && d.account(r.idCliente).parent.equals(caller.idCliente)) {
                if (!r.estado.equals("Pendiente")) {
                    throw new Fail("La solicitud ya fue " + r.estado.toLowerCase(Locale.ROOT));
                }
                return r;
            }
        }
        throw new Fail("La solicitud no existe");
    }

    private static JSONObject aprobarSolicitud(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.BalanceRequest r = pendiente(d, caller, body.getInt("solicitudid"));
        Data.Account yo = d.account(caller.idCliente);
        Data.Account hijo = d.account(r.idCliente);
        double monto = body.getDouble("monto");
        if (monto <= 0) {
            throw new Fail("El monto debe ser mayor a cero");
        }
        if (body.optBoolean("escredito")) {
            moverCredito(d, caller, hijo, monto, "Solicitud de saldo " + r.id + " (credito)");
        } else {
            recibo(d, yo, hijo, monto, "Solicitud de saldo " + r.id);
        }
        r.estado = "Aprobada";
        r.clienteAprobo = yo.name;
        r.montoAprobo = monto;
        r.observaciones = body.optString("observaciones");
        return Backend.ok();
    }

    private static JSONObject rechazarSolicitud(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.BalanceRequest r = pendiente(d, caller, body.getInt("solicitudid"));
        r.estado = "Rechazada";
        r.clienteAprobo = d.account(caller.idCliente).name;
        r.observaciones = body.optString("observaciones");
        return Backend.ok();
    }

    // ---- receipts ----------------------------------------------------------------------------

    /** Issues a receipt: the parent's balance (when it covers the amount) goes to the child's. */
    static JSONObject recibo(Data d, Data.Account yo, Data.Account hijo, double importe, String referencia)
            throws JSONException {
        d.cubre(yo, importe);
        JSONObject recibo = comprobante(d, "Recibo", yo, hijo, importe).put("referencia", referencia)
                .put("creditocancelado", 0).put("cancelado", false);
        d.mover(yo, -importe, "Recibo " + recibo.getString("nro") + " a " + hijo.name, recibo.getString("nro"));
        d.mover(hijo, importe, "Recibo " + recibo.getString("nro"), recibo.getString("nro"));
        return recibo;
    }

    private static JSONObject clientesRecibo(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        String texto = texto(body);
        JSONArray out = new JSONArray();
        for (Data.Account a : d.hijos(caller.idCliente, body.optBoolean("vedescendientes"))) {
            if (coincide(a, texto) && tieneRol(d, a, body.optString("idtipocuenta"))) {
                out.put(new JSONObject().put("idcliente", a.id).put("nombrecliente", a.name).put("saldo", a.saldo)
                        .put("credito", a.credito));
            }
        }
        return Backend.ok().put("listaclientes", out);
    }

    /** The caller's receipts still in force, oldest first. */
    static List<JSONObject> vigentes(Data d, Session caller) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : d.comprobantes) {
            if (c.getString("tipo").equals("Recibo") && c.getString("idemisor").equals(caller.idCliente)
                    && !c.getBoolean("cancelado")) {
                out.add(c);
            }
        }
        return out;
    }

    private static JSONObject ultimoRecibo(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.Account hijo = hijo(d, caller, body.optString("idcliente"));
        JSONObject ultimo = null;
        for (JSONObject c : vigentes(d, caller)) {
            if (c.getString("idcliente").equals(hijo.id)) {
                ultimo = c;
            }
        }
        if (ultimo == null) {
            throw new Fail("La cuenta no tiene recibos");
        }
        return Backend.ok().put("comprobante", new JSONObject().put("fecha", ultimo.getString("fecha"))
                .put("nrocomprobante", ultimo.getString("nro")).put("importe", ultimo.getDouble("importe"))
                .put("referencia", ultimo.getString("referencia")));
    }

    private static JSONObject crearRecibo(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.Account yo = d.account(caller.idCliente);
        Data.Account hijo = hijo(d, caller, body.optString("idcuentadestino"));
        double importe = Data.importe(body.optString("importe"));
        if (importe <= 0) {
            throw new Fail("El importe debe ser mayor a cero");
        }
        if (body.optBoolean("validaduplicado", true)) {
            for (JSONObject c : vigentes(d, caller)) {
                if (c.getString("idcliente").equals(hijo.id) && c.getDouble("importe") == importe
                        && c.getString("fecha").startsWith(Data.now().substring(0, 10))) {
                    throw new Fail("-230", "Ya existe el recibo " + c.getString("nro") + " de $ " + Data.money(importe)
                            + " para " + hijo.name + " en el dia");
                }
            }
        }
        JSONObject recibo = recibo(d, yo, hijo, importe, body.optString("referencia"));
        // A receipt to cancel credit first pays the child's credit back to the parent.
        double cancelado = body.optBoolean("cancelarcredito") ? Math.min(hijo.credito, importe) : 0;
        if (cancelado > 0) {
            String nro = recibo.getString("nro");
            d.moverCredito(hijo, -cancelado, "Cancelacion de credito (recibo " + nro + ")", caller.idUsuario, nro);
            d.mover(yo, cancelado, "Cancelacion de credito de " + hijo.name + " (recibo " + nro + ")", nro);
        }
        recibo.put("creditocancelado", cancelado);
        return recibido(recibo, hijo, yo).put("creditocero", cancelado == 0);
    }

    private static JSONObject recibos(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        String desde = body.getString("fechadesde").substring(0, 10);
        String hasta = body.getString("fechahasta").substring(0, 10);
        String idCuenta = body.optString("idcuenta");
        String idRol = body.optString("idtipocuenta");
        JSONArray out = new JSONArray();
        for (JSONObject c : vigentes(d, caller)) {
            String dia = c.getString("fecha").substring(0, 10);
            Data.Account a = d.account(c.getString("idcliente"));
            boolean cuenta = idCuenta.isEmpty() ? tieneRol(d, a, idRol) : a.id.equals(idCuenta);
            if (cuenta && dia.compareTo(desde) >= 0 && dia.compareTo(hasta) <= 0) {
                out.put(new JSONObject().put("fecha", c.getString("fecha")).put("nrocomprobante", c.getString("nro"))
                        .put("importe", c.getDouble("importe")).put("referencia", c.getString("referencia"))
                        .put("idrecibo", c.getString("nro")));
            }
        }
        return Backend.ok().put("recibos", out);
    }

    private static JSONObject cancelarRecibo(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        JSONObject recibo = null;
        for (JSONObject c : vigentes(d, caller)) {
            if (c.getString("nro").equals(body.optString("idrecibo"))) {
                recibo = c;
            }
        }
        if (recibo == null) {
            throw new Fail("El recibo no existe o ya fue cancelado");
        }
        Data.Account yo = d.account(caller.idCliente);
        Data.Account hijo = d.account(recibo.getString("idcliente"));
        double importe = recibo.getDouble("importe");
        double credito = recibo.getDouble("creditocancelado");
        d.cubre(hijo, importe - credito);
        String concepto = "Cancelacion del recibo " + recibo.getString("nro");
        d.mover(hijo, -importe, concepto, recibo.getString("nro"));
        d.mover(yo, importe - credito, concepto + " de " + hijo.name, recibo.getString("nro"));
        if (credito > 0) {
            d.moverCredito(hijo, credito, concepto, caller.idUsuario, recibo.getString("nro"));
        }
        recibo.put("cancelado", true);
        return Backend.ok();
    }

    // ---- commissions -------------------------------------------------------------------------

    private static JSONObject retribuciones(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        if (!body.has("idcliente")) {
            throw new Fail("Debe seleccionar una cuenta");
        }
        Data.Account hijo = hijo(d, caller, body.optString("idcliente"));
        String tipo = body.optString("idtipoproducto", "0");
        String ver = body.optString("idfiltrover", "0");
        JSONArray out = new JSONArray();
        for (int i = 0; i < d.articulos.length(); i++) {
            JSONObject art = d.articulos.getJSONObject(i);
            Double valor = d.retribuciones.get(hijo.id + "/" + art.getString("id"));
            boolean visto = ver.equals("0") || ver.equals("1") == (valor != null);
            if ((tipo.equals("0") || tipo.equals(art.getString("idtipoproducto"))) && visto) {
                JSONArray fijos = art.optJSONArray("montosfijos");
                out.put(new JSONObject().put("idarticulo", art.getInt("id")).put("articulo", art.getString("name"))
                        .put("importe", fijos != null && fijos.length() > 0 ? fijos.get(0) : JSONObject.NULL)
                        .put("idrubro", art.getInt("idrubro")).put("idtiporetribucion", 1)
                        .put("tiporetribucion", "Porcentaje").put("rubro", Data.nombre(d.rubros, art.getString("idrubro")))
                        .put("valormaximo", d.retribucion(caller.idCliente, art.getString("id")))
                        .put("valor", valor == null ? JSONObject.NULL : valor)
                        .put("idtipoproducto", art.getInt("idtipoproducto")));
            }
        }
        return Backend.ok().put("retribuciones", out);
    }

    private static JSONObject asignarRetribuciones(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.Account hijo = hijo(d, caller, body.optString("idcliente"));
        JSONArray lista = body.getJSONArray("articulorentabilidad");
        for (int i = 0; i < lista.length(); i++) {
            JSONObject r = lista.getJSONObject(i);
            // The commission the caller's account itself gets is the most it can hand down.
            double maximo = d.retribucion(caller.idCliente, r.getString("idarticulo"));
            if (r.getDouble("valor") > maximo) {
                throw new Fail("La retribucion del articulo " + r.getString("idarticulo") + " supera el maximo de "
                        + Data.money(maximo));
            }
        }
        for (int i = 0; i < lista.length(); i++) {
            JSONObject r = lista.getJSONObject(i);
            String key = hijo.id + "/" + r.getString("idarticulo");
            // A value below zero is a row left without commission.
            if (r.getDouble("valor") < 0) {
                d.retribuciones.remove(key);
            } else {
                d.retribuciones.put(key, r.getDouble("valor"));
            }
        }
        return Backend.ok();
    }
}
