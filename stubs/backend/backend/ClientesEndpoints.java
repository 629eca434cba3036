package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller's network of accounts: client search and survey (detail, change requests, position,
 * photo), self-management of terminals and users, localities and the account creation wizard.
 * A caller reaches its own account and every account below it.
 */
final class ClientesEndpoints {

    private static final String[][] TIPOS_TERMINAL = {{"7", "Web PC"}, {"4", "DTE"}, {"5", "Movil Android"}};
    private static final String[][] TIPOS_IMPRESORA = {{"1", "Sin impresora"}, {"2", "Bluetooth"}, {"3", "USB"}};
    private static final String[] DOMICILIO = {"calle", "direccionnumero", "codpostal", "barrio", "piso",
            "departamento", "esquina", "calleEntre", "calleY"};

    private ClientesEndpoints() {
    }

    static void register() {
        Backend.add("Cliente/GetTopClientesHijosByTextAndRol", ClientesEndpoints::hijos);
        Backend.add("Cliente/GetDetalleCliente", ClientesEndpoints::detalle);
        Backend.add("Cliente/GuardarCliente", ClientesEndpoints::guardarCliente);
        Backend.add("Cliente/GuardarGeoposicion", (body, caller) -> survey(body, caller, false));
        Backend.add("Cliente/GuardarImagen", (body, caller) -> survey(body, caller, true));
        Backend.add("Cliente/BuscarLocalidades", ClientesEndpoints::localidades);
        Backend.add("Autogestion/ObtenerTerminales", ClientesEndpoints::terminales);
        Backend.add("Autogestion/ObtenerDatosGestionTerminal", ClientesEndpoints::datosTerminal);
        Backend.add("Autogestion/GuardarTerminal", ClientesEndpoints::guardarTerminal);
        Backend.add("Autogestion/NuevaInstalacion", ClientesEndpoints::nuevaInstalacion);
        Backend.add("Autogestion/VerClave", (body, caller) -> Backend.ok()
                .put("clave", terminal(caller, body.optString("codterminalseleccionada")).clave));
        Backend.add("Autogestion/migrarterminal", ClientesEndpoints::migrar);
        Backend.add("Autogestion/ObtenerDatosGuardarUsuario", ClientesEndpoints::datosUsuario);
        Backend.add("Autogestion/GuardarUsuario", ClientesEndpoints::guardarUsuario);
        Backend.add("Autogestion/NuevaClave", (body, caller) -> {
            usuario(caller, body.optString("idusuarioclave"));
            return Backend.ok().put("clave", Data.newToken().substring(0, 6));
        });
        Backend.add("Autogestion/GuardarNuevaClave", ClientesEndpoints::guardarClave);
        Backend.add("Autogestion/DesbloquearUsuario", ClientesEndpoints::desbloquear);
        Backend.add("Usuario/BuscarUsuariosPorCuenta", ClientesEndpoints::usuariosPorCuenta);
        Backend.add("Terminal/BuscarTerminalesPorCuenta", ClientesEndpoints::terminalesPorCuenta);
        Backend.add("Terminal/GenerarNombreTerminal", ClientesEndpoints::generarNombre);
        Backend.add("cliente/asistente", ClientesEndpoints::asistente);
    }

    // ---- client search and survey

    private static JSONObject hijos(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        String texto = body.optString("nombreparcial").toLowerCase(Locale.ROOT);
        if (texto.length() < 3) {
            throw new Fail("Debe ingresar al menos tres letras");
        }
        boolean descendientes = body.optBoolean("incluirdescendientes");
        String tipo = body.optString("idtipocuenta", "0");
        JSONArray out = new JSONArray();
        for (Data.Account a : d.accounts.values()) {
            boolean hijo = descendientes ? d.debajo(a.id, caller.idCliente) : a.parent.equals(caller.idCliente);
            List<String> roles = d.roles(a.id);
            if (hijo && a.name.toLowerCase(Locale.ROOT).contains(texto) && (tipo.equals("0") || roles.contains(tipo))) {
                List<String> nombres = new ArrayList<>();
                for (String r : roles) {
                    nombres.add(rol(d, r).getString("name"));
                }
                out.put(new JSONObject().put("idcliente", a.id).put("nombrecliente", a.name)
                        .put("Direccion", (a.calle + " " + a.numero).trim()).put("saldo", a.saldo)
                        .put("Roles", String.join("/", nombres)));
            }
        }
        return Backend.ok().put("listaclientes", out);
    }

    private static JSONObject detalle(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.Account a = cuenta(caller, body.optString("idclientehijo"));
        JSONObject localidad = localidad(d, a.idLocalidad);
        JSONObject c = new JSONObject().put("idcliente", a.id).put("cuit", a.cuit).put("nombre", a.name)
                .put("razonsocial", a.razonSocial).put("idroles", new JSONArray(d.roles(a.id)).toString())
                .put("idtiponegocio", a.idTipoNegocio).put("calle", a.calle).put("numero", a.numero)
                .put("idlocalidad", a.idLocalidad).put("localidadnombre", localidad == null ? "null" : localidad.getString("name"))
                .put("telefono", a.telefono).put("email", a.email).put("idtipoiva", a.idTipoIva)
                .put("idtipofacturacion", a.idTipoFacturacion).put("idtipoactividad", a.idTipoActividad)
                .put("imagencliente", a.imagen == null ? "" : a.imagen)
                .put("latitud", String.valueOf(a.latitud)).put("longitud", String.valueOf(a.longitud));
        return Backend.ok().put("cliente", c);
    }

    /** Records a change request of a client's data; the data changes only once it is approved. */
    private static JSONObject guardarCliente(JSONObject body, Session caller) throws JSONException {
        JSONObject c = body.getJSONObject("cliente");
        cuenta(caller, c.optString("idcliente"));
        if (c.optString("nombre").trim().isEmpty()) {
            throw new Fail("El nombre es obligatorio");
        }
        Backend.data().cambiosCliente.add(new JSONObject(c.toString())
                .put("idusuario", caller.idUsuario).put("fecha", Data.now()));
        return Backend.ok();
    }

    /** Stores the position (latitud, longitud) or the photo (imagen) of each listed client. */
    private static JSONObject survey(JSONObject body, Session caller, boolean imagen) throws JSONException {
        JSONArray lista = body.getJSONArray("listaclientes");
        for (int i = 0; i < lista.length(); i++) {
            JSONObject c = lista.getJSONObject(i);
            Data.Account a = cuenta(caller, c.optString("idcliente"));
            if (imagen) {
                if (c.optString("imagen").isEmpty()) {
                    throw new Fail("La imagen esta vacia");
                }
                a.imagen = c.getString("imagen");
            } else {
                a.latitud = c.optString("latitud");
                a.longitud = c.optString("longitud");
            }
        }
        return Backend.ok();
    }

    private static JSONObject localidades(JSONObject body, Session caller) throws JSONException {
        String texto = body.optString("texto").toLowerCase(Locale.ROOT);
        if (texto.length() < 3) {
            throw new Fail("Debe ingresar al menos tres letras");
        }
        JSONArray all = Backend.data().localidades;
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject l = all.getJSONObject(i);
            if (l.getString("name").toLowerCase(Locale.ROOT).contains(texto) || l.getString("codpostal").equals(texto)) {
                out.put(l);
            }
        }
        return Backend.ok().put("localidades", out);
    }

    // ---- terminals

    private static JSONObject terminales(JSONObject body, Session caller) throws JSONException {
        Data.Account a = cuenta(caller, body.optString("idcliente"));
        JSONArray out = new JSONArray();
        for (Data.Terminal t : Backend.data().terminals.values()) {
            if (t.cuentas.contains(a.id)) {
                out.put(new JSONObject().put("codterminal", t.name).put("TipoTerminal", nombre(TIPOS_TERMINAL, t.tipo))
                        .put("TipoConexion", "Internet").put("FechaAlta", t.fechaAlta).put("UltimoAcceso", t.ultimoAcceso)
                        .put("Habilitado", t.habilitada).put("id", Integer.parseInt(t.id)).put("name", t.name));
            }
        }
        return Backend.ok().put("listaterminales", out);
    }

    private static JSONObject datosTerminal(JSONObject body, Session caller) throws JSONException {
        JSONObject res = Backend.ok().put("tiposterminales", generics(TIPOS_TERMINAL)).put("tiposimpresoras", generics(TIPOS_IMPRESORA));
        String id = body.optString("idterminal");
        if (!id.isEmpty()) {
            Data.Terminal t = terminalPorId(caller, id);
            JSONObject o = new JSONObject().put("name", t.name).put("clave", t.clave).put("idtipoterminal", t.tipo)
                    .put("idtipoimpresora", t.impresora).put("idclienteterminal", Integer.parseInt(t.cuentas.get(0)))
                    .put("id", Integer.parseInt(t.id)).put("habilitada", t.habilitada).put("corteautomatico", t.corteAutomatico)
                    .put("nombrelocalidad", t.domicilio.optString("nombrelocalidad", "null"))
                    .put("idlocalidad", t.domicilio.optInt("idlocalidad", -1));
            for (String k : DOMICILIO) {
                o.put(k, t.domicilio.optString(k, "null"));
            }
            res.put("terminal", o);
        }
        return res;
    }

    private static JSONObject guardarTerminal(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        JSONObject o = body.getJSONObject("Terminal");
        Data.Account a = cuenta(caller, String.valueOf(o.getInt("idclienteterminal")));
        if (o.optString("clave").isEmpty()) {
            throw new Fail("La clave es obligatoria");
        }
        JSONObject domicilio = new JSONObject();
        if (o.optBoolean("domiciliocuenta")) {
            domicilio.put("idlocalidad", a.idLocalidad).put("calle", a.calle).put("direccionnumero", a.numero);
        } else {
            domicilio.put("idlocalidad", o.optInt("idlocalidad", -1));
            for (String k : DOMICILIO) {
                domicilio.put(k, o.optString(k));
            }
        }
        JSONObject localidad = localidad(d, domicilio.getInt("idlocalidad"));
        if (localidad == null) {
            throw new Fail("Debe seleccionar la localidad");
        }
        domicilio.put("nombrelocalidad", localidad.getString("name"));

        Data.Terminal t;
        if (o.optInt("id", 0) == 0) {
            String name = o.optString("name");
            if (d.terminalByName(name) != null) {
                throw new Fail("Ya existe una terminal con ese nombre");
            }
            if (nombre(TIPOS_TERMINAL, o.optInt("idtipoterminal")) == null) {
                throw new Fail("Debe seleccionar el tipo de terminal");
            }
            t = nuevaTerminal(d, name, o.getString("clave"), a.id);
            t.tipo = o.getInt("idtipoterminal");
        } else {
            t = terminalPorId(caller, String.valueOf(o.getInt("id")));
            t.clave = o.getString("clave");
        }
        t.impresora = o.optInt("idtipoimpresora", t.impresora);
        t.habilitada = o.optBoolean("habilitada");
        t.corteAutomatico = o.optBoolean("corteautomatico");
        t.domicilio = domicilio;
        return Backend.ok();
    }

    /** A new installation gives the terminal a new key and ends the sessions of its old device. */
    private static JSONObject nuevaInstalacion(JSONObject body, Session caller) throws JSONException {
        Data.Terminal t = terminal(caller, body.optString("codterminalreset"));
        if (!t.habilitada) {
            throw new Fail("La terminal no esta habilitada");
        }
        t.clave = String.valueOf(100000 + Math.abs(Data.newToken().hashCode()) % 900000);
        Backend.data().terminalCodes.values().removeIf(x -> x == t);
        return Backend.ok();
    }

    private static JSONObject migrar(JSONObject body, Session caller) throws JSONException {
        Data.Terminal t = terminalPorId(caller, body.optString("idterminal"));
        if (t.tipo != 4) {
            throw new Fail("Solo se migran terminales DTE");
        }
        t.tipo = 5;
        return Backend.ok();
    }

    private static JSONObject terminalesPorCuenta(JSONObject body, Session caller) throws JSONException {
        String id = body.optString("idcliente");
        Data.Account a = cuenta(caller, id.isEmpty() || id.equals("0") ? caller.idCliente : id);
        int tipo = body.optInt("idtipoterminal");
        String texto = body.optString("texto").replace("%", "").toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        for (Data.Terminal t : Backend.data().terminals.values()) {
            if (t.cuentas.contains(a.id) && (tipo == 0 || t.tipo == tipo) && t.name.toLowerCase(Locale.ROOT).contains(texto)) {
                out.put(new JSONObject().put("tipoconexion", "Internet").put("tipoterminal", nombre(TIPOS_TERMINAL, t.tipo))
                        .put("id", Integer.parseInt(t.id)).put("name", t.name));
            }
        }
        return Backend.ok().put("terminales", out);
    }

    /** A free terminal name from the account name: its letters and digits plus a number. */
    private static JSONObject generarNombre(JSONObject body, Session caller) throws JSONException {
        String base = body.optString("nombrecuenta").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (base.isEmpty()) {
            throw new Fail("Debe ingresar el nombre de la cuenta");
        }
        base = base.substring(0, Math.min(base.length(), 12));
        int n = 1;
        while (Backend.data().terminalByName(String.format("%s%02d", base, n)) != null) {
            n++;
        }
        return Backend.ok().put("nombre", String.format("%s%02d", base, n));
    }

    // ---- users

    private static JSONObject datosUsuario(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.Account a = cuenta(caller, body.optString("idcuentaseleccionada"));
        JSONObject usuario = new JSONObject();
        if (!body.optString("idusuario").isEmpty()) {
            Data.User u = usuario(caller, body.getString("idusuario"));
            if (!u.idCliente.equals(a.id)) {
                throw new Fail("El usuario no pertenece a la cuenta");
            }
            JSONArray perfiles = new JSONArray();
            for (String p : u.profiles) {
                perfiles.put(new JSONObject().put("name", rol(d, p).getString("name")).put("profile", new JSONObject().put("id", p)));
            }
            usuario.put("name", u.username).put("password", u.password).put("nombrecompleto", u.fullName)
                    .put("email", u.email).put("habilitado", u.habilitado).put("debecambiarclave", u.debeCambiarClave)
                    .put("idterminal", u.idTerminal).put("tipousuario", u.tipoUsuario).put("perfiles", perfiles);
        }
        JSONArray roles = new JSONArray();
        for (String id : asignables(d, caller)) {
            String name = rol(d, id).getString("name");
            roles.put(new JSONObject().put("name", name).put("profiles", new JSONArray().put(new JSONObject().put("id", id).put("name", name))));
        }
        return Backend.ok().put("usuario", usuario).put("roles", roles);
    }

    private static JSONObject guardarUsuario(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        JSONObject o = body.getJSONObject("usuario");
        Data.Account a = cuenta(caller, String.valueOf(o.getInt("idcuenta")));
        String name = o.optString("name").trim().toLowerCase(Locale.ROOT);
        if (name.isEmpty() || o.optString("nombrecompleto").trim().isEmpty()) {
            throw new Fail("Faltan completar campos");
        }
        List<String> asignables = asignables(d, caller);
        List<String> perfiles = new ArrayList<>();
        JSONArray pedidos = o.optJSONArray("perfiles") == null ? new JSONArray() : o.getJSONArray("perfiles");
        for (int i = 0; i < pedidos.length(); i++) {
            String p = pedidos.getString(i);
            if (asignables.contains(p) && !perfiles.contains(p)) {
                perfiles.add(p);
            }
        }
        if (perfiles.isEmpty()) {
            throw new Fail("Debe asignar al menos un perfil");
        }
        Data.User mismoNombre = d.user(name, a.id);
        Data.User u;
        if (o.optInt("id", 0) == 0) {
            if (mismoNombre != null) {
                throw new Fail("Ya existe un usuario con ese nombre");
            }
            if (o.optString("password").isEmpty()) {
                throw new Fail("La clave es obligatoria");
            }
            int id = 0;
            for (String k : d.users.keySet()) {
                id = Math.max(id, Integer.parseInt(k));
            }
            u = new Data.User(new JSONObject().put("id", String.valueOf(id + 1)).put("username", name)
                    .put("password", o.getString("password")).put("idcliente", a.id)
                    .put("fullname", o.getString("nombrecompleto")).put("profiles", new JSONArray()));
            d.users.put(u.id, u);
        } else {
            u = usuario(caller, String.valueOf(o.getInt("id")));
            if (mismoNombre != null && mismoNombre != u) {
                throw new Fail("Ya existe un usuario con ese nombre");
            }
            if (!o.optString("password").isEmpty()) {
                u.password = o.getString("password").toLowerCase(Locale.ROOT);
            }
        }
        u.username = name;
        u.fullName = o.getString("nombrecompleto");
        u.email = o.optString("email");
        u.habilitado = o.optBoolean("habilitado");
        u.bloqueado = o.optBoolean("bloqueado");
        u.debeCambiarClave = o.optBoolean("debecambiarclave");
        u.tipoUsuario = o.optInt("tipousuario");
        u.idTerminal = u.tipoUsuario == 1 ? o.optInt("idterminal") : 0;
        u.profiles.clear();
        u.profiles.addAll(perfiles);
        return Backend.ok();
    }

    private static JSONObject guardarClave(JSONObject body, Session caller) throws JSONException {
        Data.User u = usuario(caller, body.optString("idusuarioclave"));
        String clave = body.optString("nuevaclave").trim();
        if (clave.isEmpty()) {
            throw new Fail("La clave no puede estar vacia");
        }
        u.password = clave.toLowerCase(Locale.ROOT);
        u.debeCambiarClave = true;
        return Backend.ok();
    }

    private static JSONObject desbloquear(JSONObject body, Session caller) throws JSONException {
        Data.User u = usuario(caller, body.optString("idusuariodesbloqueo"));
        if (!u.bloqueado) {
            throw new Fail("El usuario no esta bloqueado");
        }
        u.bloqueado = false;
        return Backend.ok();
    }

    private static JSONObject usuariosPorCuenta(JSONObject body, Session caller) throws JSONException {
        String id = body.optString("idcliente");
        Data.Account a = cuenta(caller, id.isEmpty() || id.equals("0") ? caller.idCliente : id);
        String texto = body.optString("texto").replace("%", "").toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        for (Data.User u : Backend.data().users.values()) {
            if (u.idCliente.equals(a.id) && (u.username.contains(texto) || u.email.toLowerCase(Locale.ROOT).contains(texto))) {
                out.put(new JSONObject().put("email", u.email).put("name", u.username).put("id", Integer.parseInt(u.id)));
            }
        }
        return Backend.ok().put("listausuarios", out);
    }

    // ---- account creation wizard

    /** Creates a point of sale below the caller's account, with its terminal and its user. */
    private static JSONObject asistente(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        for (String k : new String[] {"nombre", "razonsocial", "email", "calle", "numero"}) {
            if (body.optString(k).trim().isEmpty()) {
                throw new Fail("Faltan completar campos: " + k);
            }
        }
        if (localidad(d, body.optInt("idlocalidad")) == null) {
            throw new Fail("Debe seleccionar la localidad");
        }
        String terminal = body.optString("nombreterminal").trim();
        if (!terminal.isEmpty() && d.terminalByName(terminal) != null) {
            throw new Fail("Ya existe una terminal con ese nombre");
        }
        if (!terminal.isEmpty() && (body.optString("claveterminal").isEmpty() || body.optString("nombreusuario").isEmpty()
                || body.optString("claveusuario").isEmpty())) {
            throw new Fail("Faltan completar las credenciales de la terminal y del usuario");
        }
        int id = 0;
        for (String k : d.accounts.keySet()) {
            id = Math.max(id, Integer.parseInt(k));
        }
        Data.Account a = new Data.Account(new JSONObject().put("id", String.valueOf(id + 1)).put("name", body.getString("nombre"))
                .put("parent", caller.idCliente).put("saldo", 0).put("saldoreal", 0).put("credito", 0)
                .put("cuit", body.getString("cuit")).put("razonsocial", body.getString("razonsocial"))
                .put("email", body.getString("email")).put("telefono", body.optString("telefono"))
                .put("calle", body.getString("calle")).put("numero", body.getString("numero"))
                .put("idlocalidad", body.getInt("idlocalidad")).put("idtiponegocio", body.optInt("idtiponegocio", 1))
                .put("idtipoiva", body.optInt("idtipoiva", 1)).put("idtipofacturacion", body.optInt("idtipofacturacion", 1))
                .put("idtipoactividad", body.optInt("idactividadcomercial", 3)));
        d.accounts.put(a.id, a);
        if (!terminal.isEmpty()) {
            Data.Terminal t = nuevaTerminal(d, terminal, body.getString("claveterminal"), a.id);
            t.tipo = body.optInt("idtipoterminal", 5);
            t.domicilio.put("idlocalidad", a.idLocalidad).put("calle", a.calle).put("direccionnumero", a.numero);
            JSONObject o = new JSONObject().put("usuario", new JSONObject().put("idcuenta", Integer.parseInt(a.id))
                    .put("name", body.getString("nombreusuario")).put("password", body.getString("claveusuario"))
                    .put("nombrecompleto", a.name).put("email", a.email).put("habilitado", true)
                    .put("perfiles", new JSONArray().put("3")).put("id", 0));
            guardarUsuario(o, caller);
        }
        return Backend.ok().put("idcliente", a.id);
    }

    // ---- helpers

    /** An account the caller reaches (its own or one below it), or ERROR. */
    private static Data.Account cuenta(Session caller, String id) {
        Data d = Backend.data();
        Data.Account a = d.account(id);
        if (a == null || !(a.id.equals(caller.idCliente) || d.debajo(a.id, caller.idCliente))) {
            throw new Fail("La cuenta no pertenece a su red");
        }
        return a;
    }

    private static Data.Terminal terminal(Session caller, String name) {
        Data.Terminal t = Backend.data().terminalByName(name);
        if (t == null) {
            throw new Fail("Terminal inexistente");
        }
        cuenta(caller, t.cuentas.get(0));
        return t;
    }

    private static Data.Terminal terminalPorId(Session caller, String id) {
        Data.Terminal t = Backend.data().terminals.get(id);
        if (t == null) {
            throw new Fail("Terminal inexistente");
        }
        cuenta(caller, t.cuentas.get(0));
        return t;
    }

    private static Data.Terminal nuevaTerminal(Data d, String name, String clave, String idCliente) throws JSONException {
        if (name.length() < 4) {
            throw new Fail("Revise el nombre de la terminal");
        }
        int id = 0;
        for (String k : d.terminals.keySet()) {
            id = Math.max(id, Integer.parseInt(k));
        }
        Data.Terminal t = new Data.Terminal(new JSONObject().put("id", String.valueOf(id + 1)).put("name", name)
                .put("clave", clave).put("imei", "").put("cuentas", new JSONArray().put(idCliente)));
        d.terminals.put(t.id, t);
        return t;
    }

    private static Data.User usuario(Session caller, String id) {
        Data.User u = Backend.data().users.get(id);
        if (u == null) {
            throw new Fail("Usuario inexistente");
        }
        cuenta(caller, u.idCliente);
        return u;
    }

    /** The roles a caller may give: those below the level of the profile it works with. */
    private static List<String> asignables(Data d, Session caller) throws JSONException {
        int nivel = caller.idProfile == null ? 0 : rol(d, caller.idProfile).getInt("nivel");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < d.roles.length(); i++) {
            JSONObject r = d.roles.getJSONObject(i);
            if (r.getInt("nivel") < nivel) {
                out.add(r.getString("id"));
            }
        }
        return out;
    }

    private static JSONObject rol(Data d, String id) throws JSONException {
        JSONObject r = Data.porId(d.roles, id);
        if (r == null) {
            throw new Fail("Perfil inexistente: " + id);
        }
        return r;
    }

    private static JSONObject localidad(Data d, int id) throws JSONException {
        return Data.porId(d.localidades, String.valueOf(id));
    }

    private static String nombre(String[][] tipos, int id) {
        for (String[] t : tipos) {
            if (t[0].equals(String.valueOf(id))) {
                return t[1];
            }
        }
        return null;
    }

    private static JSONArray generics(String[][] tipos) throws JSONException {
        JSONArray out = new JSONArray();
        for (String[] t : tipos) {
            out.put(new JSONObject().put("id", t[0]).put("name", t[1]));
        }
        return out;
    }
}
