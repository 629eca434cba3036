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
import ar.com.garravex.infinito.adapters.AdapterListadoAsignacionCredito;
import ar.com.garravex.infinito.classes.AsignacionCredito;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The credit-assignment history of the session's account: the credit it was given and the credit
 * its users gave (Cliente/ListadoAsignacionCredito), newest first, searchable from the action bar.
 * A row opens its details.
 */
public class ListadoAsignacionCreditoActivity extends AppCompatActivity {

    private Context context;
    private SessionManager session;
    private ListView lvLista;
    private AdapterListadoAsignacionCredito adapter;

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
        new ObtenerAsignaciones().execute();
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
                if (adapter != null) {
                    adapter.resetData();
                    adapter.getFilter().filter(query.trim());
                }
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
        builder.setNegativeButton("Cancelar", null);
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new ObtenerAsignaciones().execute();
            }
        });
        builder.show();
    }

    private class ObtenerAsignaciones extends AsyncTask<Void, Void, Void> {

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
                res = Connection.executeMethod(parametros, "Cliente/ListadoAsignacionCredito", "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            try {
                if (res == null) {
                    dialogReintentar();
                } else if (res.getString("respuesta").equals("OK")) {
                    DecimalFormat decimalFormat = new DecimalFormat("#0.00");
                    JSONArray array = res.getJSONArray("asignaciones");
                    ArrayList<AsignacionCredito> asignacionList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject ja = array.getJSONObject(i);
                        asignacionList.add(new AsignacionCredito(ja.getString("usuario"), ja.getString("comprobante"),
                                ja.getString("fecha"), decimalFormat.format(ja.getDouble("importe"))));
                    }
                    adapter = new AdapterListadoAsignacionCredito(asignacionList, context, ListadoAsignacionCreditoActivity.this);
                    lvLista.setAdapter(adapter);
                    if (asignacionList.isEmpty()) {
                        Toast.makeText(context, "No se encontraron asignaciones de crédito", Toast.LENGTH_SHORT).show();
                    }
                } else if (res.getString("respuesta").equals("ERROR")) {
                    Util.showAlertDialog(context, "ERROR", Util.getMsjError(res.getJSONArray("errores")), false, ListadoAsignacionCreditoActivity.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
