package backend;

import java.time.LocalDateTime;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Recharge sales (Operaciones/VenderRecarga and its status check), document checks and Junín parking. */
final class RecargasEndpoints {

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
        JSONObject art = Data.porId(d.articulos, body.optString("idarticulo"));
        if (art == null) {
            throw new Fail("Articulo inexistente");
        }
        if (!art.getString("idestado").equals("1") && !art.getString("idestado").equals("3")) {
            throw new Fail("El articulo se encuentra inhabilitado");
        }
        double importe = Data.importe(body.optString("importe"));
        if (importe <= 0) {
            throw new Fail("El importe debe ser mayor a cero");
        }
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
        JSONObject op = d.registrarVenta(caller, art, importe, "recarga", destino.length() > 0 ? "Destino: " + destino : "");
        op.put("nrotransaccionexterno", nro);
        for (int i = 1; i <= 4; i++) {
            op.put("aux" + i, body.optString("aux" + i));
        }
        Data.Account a = d.account(caller.idCliente);
        return Backend.ok().put("saldoreal", Data.money(a.saldoReal)).put("saldodisponible", Data.money(d.disponible(a)))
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
        JSONObject art = Data.porId(d.articulos, body.optString("idarticulo"));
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
        return Backend.ok().put("importe", Data.money(precioJunin(body)));
    }

    /**
     * Starts a stay: the amount must be the zone's price for those minutes, the plate must have no
     * stay still running; records it as a sale of the parking article (form 12).
     */
    private static JSONObject estacionar(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        double precio = precioJunin(body);
        String patente = body.optString("patente").trim().toUpperCase(Locale.ROOT);
        JSONObject reply = Backend.ok().put("fechaInicio", "").put("fechaFin", "").put("importeGastado", "");
        if (Math.abs(Data.importe(body.optString("importe")) - precio) > 0.001) {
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
        for (int i = 0; i < d.articulos.length() && art == null; i++) {
            if (d.articulos.getJSONObject(i).getString("idtipoformulario").equals("12")) {
                art = d.articulos.getJSONObject(i);
            }
        }
        if (art == null) {
            throw new Fail("Articulo inexistente");
        }
        String fin = LocalDateTime.parse(ahora, Data.STAMP).plusMinutes(body.getInt("minutos")).format(Data.STAMP);
        String zona = zonaJunin(d, body).getString("ZonaNombre");
        JSONObject op = d.registrarVenta(caller, art, precio, "estacionamiento",
                "Patente: " + patente + "\nZona: " + zona + "\nFin: " + fin);
        op.put("patente", patente).put("fechafin", fin).put("zona", zona);
        return reply.put("resultado", true).put("fechaInicio", ahora).put("fechaFin", fin)
                .put("importeGastado", Data.money(precio)).put("ResultText", "Estacionamiento registrado");
    }

    /** The zone (key zonaid or zonaID) price for the minutes: its hourly price times the hours started. */
    private static double precioJunin(JSONObject body) throws JSONException {
        return zonaJunin(Backend.data(), body).getDouble("preciohora") * Math.ceil(body.getInt("minutos") / 60.0);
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

    private static JSONObject operacion(Data d, String idCliente, String nro) {
        for (JSONObject op : d.operaciones) {
            if (idCliente.equals(op.optString("idcliente")) && nro.equals(op.optString("nrotransaccionexterno"))) {
                return op;
            }
        }
        return null;
    }
}
