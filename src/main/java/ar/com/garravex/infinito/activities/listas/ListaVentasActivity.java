/*
 * Loads one list for the session's account when the screen is created and shows it with search
 * filtering, with hooks a subclass can override. ObtenerLista posts the client id and role profile
 * to the call named by metodo(). On an OK reply it hands the result to mostrar, which builds the
 * rows and reports whether there were any; when there were none, a toast shows sinElementos(). A
 * null reply opens dialogReintentar, and the search box goes through filtrar, which does nothing
 * until an adapter exists.
 */
package ar.com.garravex.infinito.activities.listas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterVenta;
import ar.com.garravex.infinito.classes.Venta;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sales summary of the session's account for today: one row per article with its amount and
 * quantity (Operaciones/ListadoVentas), searchable from the action bar. Other lists of the account
 * that differ only in their call and rows (ListadoAsignacionCreditoActivity) extend it.
 */
public class ListaVentasActivity extends AppCompatActivity {

    /**
     * Protected, so a subclass's mostrar can build and set its own rows on lvLista using context
     * and session.
     */
    protected Context context;
    protected SessionManager session;
    protected ListView lvLista;
    /**
     * Set only by this class's mostrar. If a subclass's mostrar never sets it, filtrar finds it
     * null and searching does nothing unless filtrar is overridden too.
     */
    private AdapterVenta adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = new SessionManager(context);
        Util.setThemeRol(context, session.getRolActivo());
        setContentView(R.layout.activity_lista);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        lvLista = (ListView) findViewById(R.id.lvLista);
        // The list stays empty until the reply arrives.
        new ObtenerLista().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.buscar));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // A blank query gives the whole list back.
                filtrar(query.trim());
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void dialogReintentar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        // A null listener means Cancelar only closes the dialog and leaves the list as it was.
        builder.setNegativeButton("Cancelar", null);
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new ObtenerLista().execute();
            }
        });
        builder.show();
    }

    protected void filtrar(String query) {
        // Typing before the reply arrives, or after a failed load, finds no adapter and is
        // ignored.
        if (adapter != null) {
            adapter.resetData();
            adapter.getFilter().filter(query);
        }
    }

    /** The call that gives the list. */
    protected String metodo() {
        // Called on the task's background thread, so an override must only return the name and not
        // touch any views.
        return "Operaciones/ListadoVentas";
    }

    /** Shows the rows of the OK reply; false when there are none. */
    protected boolean mostrar(JSONObject res) throws JSONException {
        // Two decimals and at least one integer digit, with no grouping: 5 gives "5.00", 0.5 gives
        // "0.50" and 1234.567 gives "1234.57". The decimal separator follows the device's locale.
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        JSONArray array = res.getJSONArray("ventas");
        ArrayList<Venta> ventaList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jv = array.getJSONObject(i);
            // articulo, monto and cantidad are required. A missing or non-numeric value throws out
            // of mostrar, and onPostExecute only logs it.
            ventaList.add(new Venta(jv.getString("articulo"), decimalFormat.format(jv.getDouble("monto")), jv.getInt("cantidad")));
        }
        adapter = new AdapterVenta(ventaList, context, this);
        lvLista.setAdapter(adapter);
        // The adapter is set even when there are no rows, so an empty reply clears the list; the
        // return value only decides whether the toast appears.
        return !ventaList.isEmpty();
    }

    /**
     * The toast text shown when mostrar reports no rows; subclasses can override it with their own
     * wording.
     */
    protected String sinElementos() {
        return "No se encontraron ventas";
    }

    private class ObtenerLista extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject parametros = new JSONObject();
                parametros.put("idcliente", session.getIdCliente());
                parametros.put("idcurrentprofile", session.getRolProfile());
                // The session token and the session object go to Connection alongside the request
                // body.
                res = Connection.executeMethod(parametros, metodo(), "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before parsing, so a bad reply still removes the wait dialog.
            dialog.dismiss();
            try {
                if (res == null) {
                    dialogReintentar();
                } else if (res.getString("respuesta").equals("OK")) {
                    // A JSONException from mostrar is caught below and only logged, so the user
                    // sees neither rows nor the toast.
                    if (!mostrar(res)) {
                        Toast.makeText(context, sinElementos(), Toast.LENGTH_SHORT).show();
                    }
                } else if (res.getString("respuesta").equals("ERROR")) {
                    Util.showAlertDialog(context, "ERROR", Util.getMsjError(res.getJSONArray("errores")), false, ListaVentasActivity.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
