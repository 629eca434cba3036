package backend;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The searches the Buscar* pickers call: the caller's dependent accounts, and the terminals and
 * users of the caller's account or of one that depends on it. (The clients issue serves these same
 * three paths; keep one of each when both are present.)
 */
final class BuscadoresEndpoints {

    private BuscadoresEndpoints() {
    }

    static void register() {
        Backend.add("Cliente/GetTopClientesHijosByTextAndRol", BuscadoresEndpoints::clientesHijos);
        Backend.add("Terminal/BuscarTerminalesPorCuenta", BuscadoresEndpoints::terminales);
        Backend.add("Usuario/BuscarUsuariosPorCuenta", BuscadoresEndpoints::usuarios);
    }

    /** The accounts under the caller's whose name holds the text and, unless idtipocuenta is 0, whose users have that profile. */
    private static JSONObject clientesHijos(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        String texto = body.optString("nombreparcial").toLowerCase();
        String tipo = body.optString("idtipocuenta", "0");
        JSONArray out = new JSONArray();
        for (Data.Account a : d.accounts.values()) {
            Set<String> profiles = new LinkedHashSet<>();
            for (Data.User u : d.users.values()) {
                if (u.idCliente.equals(a.id)) {
                    profiles.addAll(u.profiles);
                }
            }
            if (ReportesEndpoints.depende(a.id, caller.idCliente) && a.name.toLowerCase().contains(texto)
                    && (tipo.equals("0") || profiles.contains(tipo))) {
                StringBuilder roles = new StringBuilder();
                for (int i = 0; i < d.roles.length(); i++) {
                    if (profiles.contains(d.roles.getJSONObject(i).getString("id"))) {
                        roles.append(d.roles.getJSONObject(i).getString("name")).append("/");
                    }
                }
                out.put(new JSONObject().put("idcliente", a.id).put("nombrecliente", a.name).put("Direccion", "")
                        .put("saldo", a.saldo).put("Roles", roles.toString()));
            }
        }
        return Backend.ok().put("listaclientes", out);
    }

    /** The terminals of the account whose name holds the text ("%%%" lists them all). */
    private static JSONObject terminales(JSONObject body, Session caller) throws JSONException {
        String cuenta = cuenta(body, caller);
        String texto = body.optString("texto").toLowerCase();
        JSONArray out = new JSONArray();
        for (Data.Terminal t : Backend.data().terminals.values()) {
            if (t.cuentas.contains(cuenta) && (texto.equals("%%%") || t.name.toLowerCase().contains(texto))) {
                // The stand-in's terminals are all Android devices on the internet.
                out.put(new JSONObject().put("id", Integer.parseInt(t.id)).put("name", t.name)
                        .put("tipoterminal", "Android").put("tipoconexion", "Internet"));
            }
        }
        return Backend.ok().put("terminales", out);
    }

    /** The users of the account whose user or full name holds the text. */
    private static JSONObject usuarios(JSONObject body, Session caller) throws JSONException {
        String cuenta = cuenta(body, caller);
        String texto = body.optString("texto").toLowerCase();
        JSONArray out = new JSONArray();
        for (Data.User u : Backend.data().users.values()) {
            if (u.idCliente.equals(cuenta) && (u.username.contains(texto) || u.fullName.toLowerCase().contains(texto))) {
                out.put(new JSONObject().put("id", Integer.parseInt(u.id)).put("name", u.fullName).put("email", ""));
            }
        }
        return Backend.ok().put("listausuarios", out);
    }

    private static String cuenta(JSONObject body, Session caller) {
        String cuenta = body.optString("idcliente");
        if (!cuenta.equals(caller.idCliente) && !ReportesEndpoints.depende(cuenta, caller.idCliente)) {
            throw new Fail("La cuenta no depende de su cuenta");
        }
        return cuenta;
    }
}
