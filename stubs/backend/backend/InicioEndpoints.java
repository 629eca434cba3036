package backend;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The main screen's own calls: the current account and reading a message from the inbox. */
final class InicioEndpoints {

    private InicioEndpoints() {
    }

    static void register() {
        Backend.add("Cliente/ObtenerCuentaCorriente", InicioEndpoints::cuentaCorriente);
        Backend.add("Mensaje/LeerMensajeBandeja", InicioEndpoints::leerMensajeBandeja);
    }

    /** The caller's account movements from the ledger, newest first. */
    private static JSONObject cuentaCorriente(JSONObject body, Session caller) throws JSONException {
        Data d = Backend.data();
        Data.Account a = d.account(caller.idCliente);
        JSONArray out = new JSONArray();
        List<JSONObject> movimientos = d.movimientos;
        for (int i = movimientos.size() - 1; i >= 0; i--) {
            JSONObject m = movimientos.get(i);
            if (m.getString("idcliente").equals(a.id)) {
                double importe = m.getDouble("importe");
                out.put(new JSONObject()
                        .put("fecha", m.getString("fecha"))
                        .put("comprobante", String.valueOf(m.getInt("id")))
                        .put("abrevcomprobante", d.tipoComprobante(m.getString("nrocomprobante")))
                        .put("abreviaciones", m.getString("nrocomprobante"))
                        .put("concepto", m.getString("concepto"))
                        .put("conceptodebito", importe < 0 ? "Débito" : "Crédito")
                        .put("importe", Data.money(importe))
                        .put("saldo", Data.money(m.getDouble("saldo")))
                        .put("nombrecuenta", a.name));
            }
        }
        return Backend.ok().put("cuentacorriente", out);
    }

    /** The full text of one of the caller's messages. */
    private static JSONObject leerMensajeBandeja(JSONObject body, Session caller) throws JSONException {
        int id = body.getInt("idmensajecuenta");
        for (JSONObject m : Backend.data().mensajes(caller.idCliente)) {
            if (m.getInt("idmail") == id) {
                return Backend.ok().put("mail", new JSONObject().put("texto", m.getString("texto")));
            }
        }
        throw new Fail("El mensaje no existe");
    }
}
