package backend;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Terminal registration, user login, the data sync and the home screen's calls. */
final class LoginEndpoints {

    private LoginEndpoints() {
    }

    static void register() {
        Backend.addOpen("terminal/autoinstalacion", LoginEndpoints::autoinstalacion);
        Backend.addOpen("Terminal/Login", LoginEndpoints::terminalLogin);
        Backend.addOpen("Terminal/Update", LoginEndpoints::terminalUpdate);
        Backend.addOpen("Usuario/Login", LoginEndpoints::userLogin);
        Backend.addOpen("Usuario/Continue", LoginEndpoints::userContinue);
        Backend.add("Inicio/DatosUsuario", LoginEndpoints::datosUsuario);
        Backend.add("usuario/LogError", LoginEndpoints::logError);
        Backend.add("Usuario/GetSaldo", LoginEndpoints::getSaldo);
        Backend.add("mensaje/MarcarRecibido", (body, caller) -> markMessages(body, caller, 2));
        Backend.add("mensaje/LeerMensajes", (body, caller) -> markMessages(body, caller, 4));
        Backend.add("Cliente/DetalleSaldo", LoginEndpoints::detalleSaldo);
        Backend.add("usuario/changepassword", LoginEndpoints::changePassword);
        Backend.add("Cliente/SolicitudSaldo", LoginEndpoints::solicitudSaldo);
    }

    private static JSONObject autoinstalacion(JSONObject body, Session none) throws JSONException {
        Data.Terminal t = Backend.data().terminalByImei(body.optString("imei"));
        if (t == null) {
            throw new Fail("No hay una terminal asignada a este dispositivo");
        }
        return Backend.ok().put("nombreterminal", t.name).put("clave", t.clave);
    }

    private static JSONObject terminalLogin(JSONObject body, Session none) throws JSONException {
        Data d = Backend.data();
        Data.Terminal t = d.terminalByName(body.optString("name"));
        if (t == null || !t.clave.equals(body.optString("clave"))) {
            throw new Fail("Terminal o clave incorrecta");
        }
        t.ultimoAcceso = Data.now();
        return Backend.ok().put("codterminal", d.issueTerminalCode(t)).put("cuentas", cuentas(d, t));
    }

    private static JSONObject terminalUpdate(JSONObject body, Session none) throws JSONException {
        Data d = Backend.data();
        return Backend.ok().put("cuentas", cuentas(d, terminal(d, body)));
    }

    private static JSONObject userLogin(JSONObject body, Session none) throws JSONException {
        Data d = Backend.data();
        Data.Terminal t = terminal(d, body);
        String idCliente = body.optString("idcliente");
        if (!t.cuentas.contains(idCliente)) {
            throw new Fail("La cuenta no corresponde a la terminal");
        }
        Data.User u = d.user(body.optString("username"), idCliente);
        if (u == null || !u.password.equalsIgnoreCase(body.optString("password"))) {
            throw new Fail("Usuario o clave incorrecta");
        }
        if (u.bloqueado || !u.habilitado) {
            throw new Fail("Usuario bloqueado o deshabilitado");
        }
        Session s = d.openSession(u, t);
        String ultimoAcceso = u.ultimoAcceso.isEmpty() ? Data.now() : u.ultimoAcceso;
        u.ultimoAcceso = Data.now();
        return Backend.ok()
                .put("idusuario", u.id)
                .put("razonsocial", d.account(idCliente).name)
                .put("ultimoacceso", ultimoAcceso)
                .put("authtoken", s.token)
                .put("updatedisponible", Data.anterior(body.optString("version"), d.versionUltima))
                .put("profiles", d.profiles(u));
    }

    private static JSONObject userContinue(JSONObject body, Session none) throws JSONException {
        Data d = Backend.data();
        terminal(d, body);
        Data.User u = d.users.get(body.optString("idusuario"));
        if (u == null || !u.idCliente.equals(body.optString("idcliente"))) {
            throw new Fail("No se encuentra logueado. Debe ingresar nuevamente");
        }
        return Backend.ok().put("profiles", d.profiles(u));
    }

    private static JSONObject datosUsuario(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.User u = d.users.get(caller.idUsuario);
        Data.Account a = d.account(caller.idCliente);
        String profile = body.optString("idcurrentprofile");
        if (!u.profiles.contains(profile)) {
            throw new Fail("El perfil no corresponde al usuario");
        }
        caller.idProfile = profile;

        List<JSONObject> mensajes = d.mensajes(a.id);
        int noLeidos = 0;
        for (JSONObject m : mensajes) {
            if (m.getInt("idestado") < 4) {
                noLeidos++;
            }
        }
        double ventasDiarias = 0;
        for (JSONObject v : d.ventas(a.id, 1)) {
            ventasDiarias += v.getDouble("importe");
        }
        // The catalogue goes out only when the client's copy is older than the current one.
        String stamp = d.catalogStamp();
        boolean full = !stamp.equals(body.optString("fechaactualizacion"));
        return Backend.ok()
                .put("saldo", d.disponible(a))
                .put("saldoreal", a.saldoReal)
                .put("credito", Data.money(a.credito))
                .put("userfullname", u.fullName)
                .put("mensajesnoleidos", noLeidos)
                .put("ventasdiarias", "$ " + Data.money(ventasDiarias))
                .put("fechaactualizacion", stamp)
                .put("idrolprofile", profile)
                .put("logoaplicacion", d.logo)
                .put("idterminal", Integer.parseInt(caller.idTerminal))
                .put("mensajes", new JSONArray(mensajes))
                .put("tipopago", full ? d.tiposPago : new JSONArray())
                .put("bancos", full ? d.bancos : new JSONArray())
                .put("cuentasbancarias", full ? d.cuentasBancarias : new JSONArray())
                .put("articulos", full ? d.articulos : new JSONArray())
                .put("rubros", full ? d.rubros : new JSONArray())
                .put("proveedores", full ? d.proveedores : new JSONArray())
                .put("roles", full ? d.roles : new JSONArray())
                .put("novedades", new JSONArray());
    }

    private static JSONObject logError(JSONObject body, Session caller) throws JSONException {
        JSONArray errores = body.getJSONArray("errores");
        for (int i = 0; i < errores.length(); i++) {
            JSONObject e = errores.getJSONObject(i);
            e.put("idusuario", caller.idUsuario).put("idcliente", caller.idCliente).put("fecha", Data.now());
            Backend.data().loggedErrors.add(e);
        }
        return Backend.ok();
    }

    private static JSONObject getSaldo(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.Account a = d.account(caller.idCliente);
        return Backend.ok()
                .put("saldoreal", a.saldoReal)
                .put("saldodisponible", d.disponible(a))
                .put("credito", a.credito);
    }

    /** Raises the state of the caller's listed messages to 2 (delivered) or 4 (read). */
    private static JSONObject markMessages(JSONObject body, Session caller, int estado) throws JSONException {
        Data d = Backend.data();
        JSONArray ids = body.getJSONArray("idmails");
        for (JSONObject m : d.mensajes(caller.idCliente)) {
            for (int i = 0; i < ids.length(); i++) {
                if (ids.getInt(i) == m.getInt("idmail") && m.getInt("idestado") < estado) {
                    m.put("idestado", estado);
                    if (estado == 2) {
                        m.put("fechaentrega", Data.now()).put("terminal", d.terminals.get(caller.idTerminal).name);
                    } else {
                        m.put("usuario", d.users.get(caller.idUsuario).username);
                    }
                }
            }
        }
        return Backend.ok();
    }

    private static JSONObject detalleSaldo(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.Account a = d.account(caller.idCliente);
        JSONArray detalle = new JSONArray()
                .put(new JSONObject().put("nombre", "Saldo real").put("monto", a.saldoReal))
                .put(new JSONObject().put("nombre", "Credito").put("monto", a.credito))
                .put(new JSONObject().put("nombre", "Saldo disponible").put("monto", d.disponible(a)));
        return Backend.ok().put("detallesaldo", detalle);
    }

    private static JSONObject changePassword(JSONObject body, Session caller) throws JSONException {
        Data.User u = Backend.data().users.get(caller.idUsuario);
        if (!u.password.equalsIgnoreCase(body.optString("oldpassword"))) {
            throw new Fail("La clave actual es incorrecta");
        }
        String nueva = body.optString("newpassword").trim();
        if (nueva.isEmpty()) {
            throw new Fail("La clave nueva no puede estar vacia");
        }
        u.password = nueva.toLowerCase();
        return Backend.ok();
    }

    private static JSONObject solicitudSaldo(JSONObject body, Session caller) throws JSONException {
        double monto = body.getDouble("monto");
        if (monto <= 0) {
            throw new Fail("El monto debe ser mayor a cero");
        }
        Backend.data().addBalanceRequest(caller.idCliente, caller.idUsuario, monto, body.optString("motivo"));
        return Backend.ok();
    }

    /** The terminal of the request's codterminal; an unknown code sends the app to re-register. */
    private static Data.Terminal terminal(Data d, JSONObject body) {
        Data.Terminal t = d.terminalByCode(body.optString("codterminal"));
        if (t == null) {
            throw new Fail("Terminal desconocida. Debe reinstalar la terminal");
        }
        return t;
    }

    private static JSONArray cuentas(Data d, Data.Terminal t) throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : t.cuentas) {
            out.put(new JSONObject().put("id", id).put("name", d.account(id).name));
        }
        return out;
    }
}
