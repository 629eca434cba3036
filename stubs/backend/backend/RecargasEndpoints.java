package backend;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Recharge sales (Operaciones/VenderRecarga and its status check), document checks and Junín parking. */
final class RecargasEndpoints {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private RecargasEndpoints() {
    }

    static void register() {
        Backend.add("Operaciones/VenderRecarga", RecargasEndpoints::venderRecarga);
        Backend.add("Operaciones/VerificarEstadoRecargaCodigoExterno", RecargasEndpoints::verificarEstado);
        Backend.add("Operaciones/ValidarOtrasRecargas", RecargasEndpoints::validarOtrasRecargas);
        Backend.add("EstacionamientoJunin/GetZonasJunin", RecargasEndpoints::getZonasJunin);
        Backend.add("EstacionamientoJunin/CalcularImporteJunin", RecargasEndpoints::calcularImporteJunin);
        Backend.add("EstacionamientoJunin/Estacionar", RecargasEndpoints::estacionar);
    }

    /** Debits the caller's account and records the sale with its ticket; aux1..aux4 name the destination. */
    private static JSONObject venderRecarga(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        JSONObject art = articulo(d, body.optString("idarticulo"));
        if (art == null) {
            throw new Fail("Articulo inexistente");
        }
        if (!art.getString("idestado").equals("1") && !art.getString("idestado").equals("3")) {
            throw new Fail("El articulo se encuentra inhabilitado");
        }
        double importe = importe(body.optString("importe"));
        String nro = body.optString("nrotransaccionexterno");
        if (nro.isEmpty()) {
            throw new Fail("Falta el numero de transaccion");
        }
        if (operacion(d, caller.idCliente, nro) != null) {
            throw new Fail("La operacion ya fue registrada");
        }
        StringBuilder destino = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            String aux = body.optString("aux" + i);
            if (!aux.isEmpty()) {
                destino.append(destino.length() > 0 ? " " : "").append(aux);
            }
        }
        JSONObject op = registrar(d, caller, art, importe, "recarga", destino.length() > 0 ? "Destino: " + destino + "\n" : "");
        op.put("nrotransaccionexterno", nro);
        for (int i = 1; i <= 4; i++) {
            op.put("aux" + i, body.optString("aux" + i));
        }
        Data.Account a = d.account(caller.idCliente);
        return Backend.ok().put("saldoreal", money(a.saldoReal)).put("saldodisponible", money(a.saldo))
                .put("ticket", op.getString("ticket"));
    }

    /** The state of the caller's sale with that external number: 3 (done, with its ticket) or 2 (not recorded). */
    private static JSONObject verificarEstado(JSONObject body, Session caller) throws JSONException {
        JSONObject op = operacion(Backend.data(), caller.idCliente, body.optString("nrotransaccionexterno"));
        if (op == null) {
            return Backend.ok().put("idestadorecarga", 2).put("motivorechazo", "La recarga no fue registrada");
        }
        return Backend.ok().put("idestadorecarga", 3).put("ticket", op.getString("ticket"));
    }

    /**
     * The holder of a document for the article's provider; no "respuesta" key. ReSimple (form 11)
     * gets "account;holder", the others the holder's name. Not found: responseid -1 and the reason.
     */
    private static JSONObject validarOtrasRecargas(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        JSONObject art = articulo(d, body.optString("idarticulo"));
        if (art == null) {
            return new JSONObject().put("responseid", -1).put("mensajeoperador", "Articulo inexistente");
        }
        for (int i = 0; i < d.titulares.length(); i++) {
            JSONObject t = d.titulares.getJSONObject(i);
            if (t.getString("idproveedor").equals(art.getString("idproveedor"))
                    && t.getString("tipodoc").equals(body.optString("Int1"))
                    && t.getString("documento").equals(body.optString("text1"))) {
                String mensaje = art.getString("idtipoformulario").equals("11")
                        ? t.getString("cuenta") + ";" + t.getString("titular") : t.getString("titular");
                return new JSONObject().put("responseid", i + 1).put("mensajeoperador", mensaje);
            }
        }
        return new JSONObject().put("responseid", -1).put("mensajeoperador", "El documento no se encuentra registrado");
    }

    private static JSONObject getZonasJunin(JSONObject body, Session caller) throws JSONException {
        JSONArray zonas = new JSONArray();
        JSONArray seed = Backend.data().zonasJunin;
        for (int i = 0; i < seed.length(); i++) {
            JSONObject z = seed.getJSONObject(i);
            zonas.put(new JSONObject().put("ZonaNombre", z.getString("ZonaNombre"))
                    .put("ZonaIdExterno", z.getInt("ZonaIdExterno")).put("id", z.getInt("id")));
        }
        return Backend.ok().put("zonas", zonas);
    }

    private static JSONObject calcularImporteJunin(JSONObject body, Session caller) throws JSONException {
        return Backend.ok().put("importe", money(precioJunin(body)));
    }

    /**
     * Starts a stay: the amount must be the zone's price for those minutes, the plate must have no
     * stay still running; debits the caller's account and records the stay.
     */
    private static JSONObject estacionar(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        double precio = precioJunin(body);
        String patente = body.optString("patente").trim().toUpperCase(Locale.ROOT);
        JSONObject reply = Backend.ok().put("fechaInicio", "").put("fechaFin", "").put("importeGastado", "");
        if (patente.length() < 4 || patente.length() > 7) {
            return reply.put("resultado", false).put("ResultText", "Patente invalida");
        }
        if (Math.abs(importe(body.optString("importe")) - precio) > 0.001) {
            return reply.put("resultado", false).put("ResultText", "El importe no corresponde a la zona y el tiempo");
        }
        String ahora = Data.now();
        for (JSONObject op : d.operaciones) {
            if ("estacionamiento".equals(op.optString("tipo")) && patente.equals(op.optString("patente"))
                    && op.optString("fechafin").compareTo(ahora) > 0) {
                return reply.put("resultado", false).put("ResultText", "La patente ya tiene un estacionamiento vigente");
            }
        }
        JSONObject art = null;
        for (int i = 0; i < d.articulos.length(); i++) {
            if (d.articulos.getJSONObject(i).getString("idtipoformulario").equals("12")) {
                art = d.articulos.getJSONObject(i);
            }
        }
        String fin = LocalDateTime.parse(ahora, STAMP).plusMinutes(body.getInt("minutos")).format(STAMP);
        String zona = zonaJunin(d, body).getString("ZonaNombre");
        JSONObject op = registrar(d, caller, art, precio, "estacionamiento",
                "Patente: " + patente + "\nZona: " + zona + "\nFin: " + fin + "\n");
        op.put("patente", patente).put("fechafin", fin).put("zona", zona);
        return reply.put("resultado", true).put("fechaInicio", ahora).put("fechaFin", fin)
                .put("importeGastado", money(precio)).put("ResultText", "Estacionamiento registrado");
    }

    /** The zone (key zonaid or zonaID) price for the minutes: its hourly price times the hours started. */
    private static double precioJunin(JSONObject body) throws JSONException {
        JSONObject zona = zonaJunin(Backend.data(), body);
        int minutos = body.getInt("minutos");
        if (minutos <= 0 || minutos > 240) {
            throw new Fail("Los minutos deben estar entre 1 y 240");
        }
        return zona.getDouble("preciohora") * Math.ceil(minutos / 60.0);
    }

    private static JSONObject zonaJunin(Data d, JSONObject body) throws JSONException {
        int id = body.has("zonaid") ? body.getInt("zonaid") : body.optInt("zonaID");
        for (int i = 0; i < d.zonasJunin.length(); i++) {
            if (d.zonasJunin.getJSONObject(i).getInt("ZonaIdExterno") == id) {
                return d.zonasJunin.getJSONObject(i);
            }
        }
        throw new Fail("Zona inexistente");
    }

    /** Debits the caller's account (ERROR when the balance does not cover it) and records the operation. */
    private static JSONObject registrar(Data d, Session caller, JSONObject art, double importe, String tipo,
            String detalle) throws JSONException {
        Data.Account a = d.account(caller.idCliente);
        if (a.saldo < importe) {
            throw new Fail("Saldo insuficiente");
        }
        String nombre = art == null ? "Estacionamiento" : art.getString("name");
        d.mover(a, -importe, "Venta " + nombre);
        int id = d.operaciones.size() + 1;
        String fecha = Data.now();
        String ticket = "INFINITO\n" + nombre + "\nTerminal: " + d.terminals.get(caller.idTerminal).name
                + "\nFecha: " + fecha + "\nOperacion: " + id + "\n" + detalle + "Importe: $ " + money(importe);
        JSONObject op = new JSONObject().put("id", id).put("idcliente", caller.idCliente)
                .put("idterminal", caller.idTerminal).put("idusuario", caller.idUsuario)
                .put("idarticulo", art == null ? "" : art.getString("id")).put("articulo", nombre)
                .put("importe", importe).put("fecha", fecha).put("ticket", ticket).put("tipo", tipo);
        d.operaciones.add(op);
        return op;
    }

    private static JSONObject articulo(Data d, String id) throws JSONException {
        for (int i = 0; i < d.articulos.length(); i++) {
            if (d.articulos.getJSONObject(i).getString("id").equals(id)) {
                return d.articulos.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject operacion(Data d, String idCliente, String nro) {
        for (JSONObject op : d.operaciones) {
            if (idCliente.equals(op.optString("idcliente")) && nro.equals(op.optString("nrotransaccionexterno"))) {
                return op;
            }
        }
        return null;
    }

    private static double importe(String texto) {
        double importe;
        try {
            importe = Double.parseDouble(texto.replace(",", "."));
        } catch (NumberFormatException e) {
            throw new Fail("Importe invalido");
        }
        if (importe <= 0) {
            throw new Fail("El importe debe ser mayor a cero");
        }
        return importe;
    }

    private static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }
}
