package ar.com.garravex.infinito.activities.listas;

import ar.com.garravex.infinito.adapters.AdapterListadoAsignacionCredito;
import ar.com.garravex.infinito.classes.AsignacionCredito;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The credit-assignment history of the session's account: the credit it was given and the credit
 * its users gave (Cliente/ListadoAsignacionCredito), newest first, searchable from the action bar.
 * A row opens its details.
 */
public class ListadoAsignacionCreditoActivity extends ListaVentasActivity {

    private AdapterListadoAsignacionCredito adapter;

    @Override
    protected String metodo() {
        return "Cliente/ListadoAsignacionCredito";
    }

    @Override
    protected boolean mostrar(JSONObject res) throws JSONException {
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        JSONArray array = res.getJSONArray("asignaciones");
        ArrayList<AsignacionCredito> asignacionList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject asignacion = array.getJSONObject(i);
            asignacionList.add(new AsignacionCredito(asignacion.getString("usuario"), asignacion.getString("comprobante"),
                    asignacion.getString("fecha"), decimalFormat.format(asignacion.getDouble("importe"))));
        }
        adapter = new AdapterListadoAsignacionCredito(asignacionList, context, this);
        lvLista.setAdapter(adapter);
        return !asignacionList.isEmpty();
    }

    @Override
    protected void filtrar(String query) {
        if (adapter != null) {
            adapter.resetData();
            adapter.getFilter().filter(query);
        }
    }

    @Override
    protected String sinElementos() {
        return "No se encontraron asignaciones de crédito";
    }
}
