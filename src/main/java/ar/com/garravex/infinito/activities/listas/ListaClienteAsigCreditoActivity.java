/*
 * Shows a list of clients for credit assignment, with the user's balance card above it and a
 * search field that filters it. Each onResume starts ObtenerDatosAsignarCredito. That task posts
 * the filters read from the extras, plus session ids, to the server, fills the two balance labels
 * and passes the parsed clients to cargarClientes. cargarClientes keeps the full sorted list in
 * allCaList and binds a new adapter. GetSaldo only refreshes the balances, either after a child
 * screen returns result 1 for request 1 or from a retry. When a task gets no response,
 * dialogReintentar offers to run that same task again.
 */
package ar.com.garravex.infinito.activities.listas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterClienteAsigCredito;
import ar.com.garravex.infinito.classes.ClienteAsigCredito;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListaClienteAsigCreditoActivity extends AppCompatActivity {

    private Context context;
    /**
     * Request filters read once from the intent extras in onCreate and sent unchanged with every
     * client load.
     */
    private  boolean isIncluyeInactivos, isOcultar, isRolUnico;
    /**
     * rol is the session's active role name, used for theming; idRolSelected comes from the extras
     * and is sent as idrol.
     */
    private String rol = "", idRolSelected;
    private SessionManager session;
    private ListView listView;
    private AdapterClienteAsigCredito adapter;
    private TextView tvSaldo, tvSaldoDisponible, tvClientesEmpty;
    private Controlador controlador;
    /**
     * caList is the list last bound or searched; allCaList is the full sorted list from the last
     * successful load, used to restore the list when the query is cleared.
     */
    private ArrayList<ClienteAsigCredito> caList, allCaList;
    private LinearLayout llSaldo;
    /**
     * Kept so onDestroy can cancel the most recent load, whether onResume or a retry started it.
     */
    private ObtenerDatosAsignarCredito obtenerDatosTask;
    /**
     * Codes passed to dialogReintentar to choose which task the retry button restarts.
     */
    private static final int TASK_GETSALDO = 0, TASK_OBTENERDATOS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = new SessionManager(this);
        rol = session.getRolActivo();
        controlador = new Controlador(context);
        // The role theme is applied before setContentView so the inflated views pick it up.
        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_lista_cuenta);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Keeps the soft keyboard hidden when the screen opens, even though the menu carries a
        // search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        listView = (ListView) findViewById(R.id.lvLista);
        tvSaldo = (TextView) findViewById(R.id.tvSaldo);
        tvSaldoDisponible = (TextView) findViewById(R.id.tvSaldoDisponible);
        tvClientesEmpty = (TextView) findViewById(R.id.clientesEmpty);
        llSaldo = (LinearLayout) findViewById(R.id.cvSaldo);
        Util.setStyleCardViewSaldo(context, rol, llSaldo);
        // Requires the starting intent to carry an extras bundle; absent boolean keys read as
        // false and an absent idRolSelected as null.
        Bundle bundle = getIntent().getExtras();
        isIncluyeInactivos = bundle.getBoolean("isIncluyeInactivos");
        isOcultar = bundle.getBoolean("isOcultar");
        isRolUnico = bundle.getBoolean("isRolUnico");
        idRolSelected = bundle.getString("idRolSelected");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        final MenuItem searchItem = menu.findItem(
                R.id.buscar);
        // The SearchView is built here and installed as the item's action view, so search works
        // without an action view declared in the menu resource.
        SearchView mSearchView = new SearchView(this);
        // Collapse-action-view makes the field open from the search icon and fold back into it.
        MenuItemCompat.setShowAsAction(searchItem,
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM |
                        MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, mSearchView);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // caList stays null until a load succeeds. Until then, and for
                // blank or whitespace-only queries, the list is rebuilt from allCaList.
                if ((query.trim().length() > 0) && (caList != null)) {
                    adapter.resetData();
                    if (query.length() > 0) {
                        adapter.getFilter().filter(query);
                    } else {
                        caList = allCaList;
                        adapter = new AdapterClienteAsigCredito(caList, context, ListaClienteAsigCreditoActivity.this);
                        listView.setAdapter(adapter);
                    }
                } else {
                    caList = allCaList;
                    adapter = new AdapterClienteAsigCredito(caList, context, ListaClienteAsigCreditoActivity.this);
                    listView.setAdapter(adapter);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing goes through the adapter's Filter, which publishes its results
                // asynchronously; clearing the text to blank rebinds a fresh adapter over
                // allCaList, which undoes any filter.
                if ((newText.trim().length() > 0) && (caList != null)) {
                    adapter.resetData();
                    if (newText.length() > 0)
                        adapter.getFilter().filter(newText);
                    else
                        adapter.notifyDataSetChanged();
                } else {
                    caList = allCaList;
                    adapter = new AdapterClienteAsigCredito(caList, context, ListaClienteAsigCreditoActivity.this);
                    listView.setAdapter(adapter);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar up arrow acts exactly like the back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with result code 1 triggers a balance refresh; the client list is
        // reloaded anyway by onResume, which runs after this callback.
        if (requestCode == 1) {
            if (resultCode == 1) {
                new GetSaldo(true).execute();
            }
        }
    }

    /**
     * Rebinds the list from a freshly loaded batch. The result of Util.sortClientesACByName is
     * kept in allCaList for search resets, while the new adapter is built over the caList
     * argument. It is also called with an empty list, so caList and allCaList are non-null after
     * any successful load.
     */
    public void cargarClientes(ArrayList<ClienteAsigCredito> caList){
        allCaList = caList;
        allCaList = Util.sortClientesACByName(allCaList);
        adapter = new AdapterClienteAsigCredito(caList, context,ListaClienteAsigCreditoActivity.this);
        listView.setAdapter(adapter);
    }

    /**
     * Fetches the user's real balance, available balance and credit, stores them formatted in the
     * session and shows two of them; showdialog decides whether a blocking progress dialog appears
     * meanwhile.
     */
    private class GetSaldo extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONObject res;
        private boolean showdialog;

        public GetSaldo(boolean showdialog) {
            this.showdialog = showdialog;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("idusuario", session.getIdUsuario());
                obj.put("idcurrentprofile", session.getRolProfile());
                // Any exception leaves res null, which onPostExecute treats as a connection
                // failure.
                this.res = Connection.executeMethod(obj, "Usuario/GetSaldo", "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void resVoid) {
            super.onPostExecute(resVoid);
            // dialog exists only when showdialog is true, because onPreExecute creates it under
            // the same condition.
            if (showdialog)
                dialog.dismiss();
            try {
                // A null res means the call failed or threw; that case goes to dialogReintentar
                // with TASK_GETSALDO.
                if (this.res != null) {
                    JSONObject jsonObject = this.res;
                    if (jsonObject.getString("respuesta").equals("OK")) {
                        // #0.00 always gives two decimals and at least one integer digit, so
                        // 1234.5 becomes 1234.50 and 0.5 becomes 0.50; the decimal separator
                        // follows the device locale.
                        DecimalFormat df = new DecimalFormat("#0.00");
                        double saldoReal = jsonObject.getDouble("saldoreal");
                        double saldo = jsonObject.getDouble("saldodisponible");
                        Double credito = jsonObject.getDouble("credito");
                        // The session keeps formatted strings, and the labels read them back from
                        // the session, so they show exactly what was stored.
                        session.setSaldoReal("" + df.format(saldoReal));
                        session.setCredito("" + df.format(credito));
                        session.setSaldo("" + df.format(saldo));
                        tvSaldoDisponible.setText("$ " + session.getSaldo());
                        tvSaldo.setText("$ " + session.getSaldoReal());
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, ListaClienteAsigCreditoActivity.this);
                    }
                } else dialogReintentar(TASK_GETSALDO);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showdialog) {
                dialog = new ProgressDialog(context);
                dialog.setTitle(getString(R.string.app_name));
                dialog.setIcon(R.mipmap.ic_launcher_infinito);
                dialog.setCancelable(false);
                dialog.setMessage("Obteniendo saldos");
                dialog.show();
            }
        }
    }

    /**
     * Shows a connection-error dialog whose OK button just closes it and whose Reintentar button
     * starts a new instance of the chosen task. A new instance is needed because an AsyncTask can
     * execute only once. An unknown task code makes Reintentar do nothing.
     */
    public void dialogReintentar(final int task) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle(R.string.app_name);
        builder1.setMessage("Error de conexi\u00f3n");
        builder1.setIcon(R.drawable.ic_error_black_24dp);

        builder1.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder1.setPositiveButton("Reintentar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (task) {
                            case TASK_GETSALDO:
                                new GetSaldo(true).execute();
                                break;
                            case TASK_OBTENERDATOS:
                                // The field is replaced so onDestroy cancels this retry rather
                                // than the finished load.
                                obtenerDatosTask = new ObtenerDatosAsignarCredito();
                                obtenerDatosTask.execute();
                                break;
                        }
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = builder1.create();
        // show alert dialog
        alertDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreate and each return from another
        // screen, so list and balances are always reloaded; a new task is needed each time since
        // an AsyncTask executes once.
        obtenerDatosTask = new ObtenerDatosAsignarCredito();
        obtenerDatosTask.execute();
    }

    @Override
    protected void onDestroy() {
        // Null only if the activity is destroyed before its first onResume.
        if (obtenerDatosTask != null) {
            // Hands the latest load task and its progress dialog to Util.cancelarTarea before the
            // activity is torn down.
            Util.cancelarTarea(obtenerDatosTask, obtenerDatosTask.dialog);
        }
        super.onDestroy();
    }

    /**
     * Loads the balances and the filtered client list in one request, blocking the screen with a
     * non-cancelable progress dialog until the response is handled.
     */
    private class ObtenerDatosAsignarCredito extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONObject res;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject obj = new JSONObject();
                // isOcultar is sent as sinasignacioncredito; the profile id here comes from
                // getIdRolActivo, while GetSaldo sends getRolProfile.
                obj.put("incluyeinactivos", isIncluyeInactivos);
                obj.put("sinasignacioncredito", isOcultar);
                obj.put("idrol", idRolSelected);
                obj.put("rolunico", isRolUnico);
                obj.put("idusuario", session.getIdUsuario());
                obj.put("idcurrentprofile", session.getIdRolActivo());
                res = Connection.executeMethod(obj, "Cliente/ObtenerClientesAsignacionCredito", "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Unconditional because onPreExecute always creates the dialog.
            dialog.dismiss();
            try {
                // A null res goes to dialogReintentar with TASK_OBTENERDATOS; a respuesta that is
                // neither OK nor ERROR is ignored.
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {
                        DecimalFormat df = new DecimalFormat("#0.00");
                        // This response uses the keys saldo and saldodisponible, not the saldoreal
                        // read by GetSaldo, and these values are shown without being stored in the
                        // session.
                        double saldo = res.getDouble("saldo");
                        double saldoDisponible = res.getDouble("saldodisponible");
                        tvSaldo.setText("$ " + df.format(saldo));
                        tvSaldoDisponible.setText("$ " + df.format(saldoDisponible));
                        JSONArray listaClientes = res.getJSONArray("listaclientes");
                        // On an empty result the empty-state label is shown and the list is
                        // emptied. Otherwise the label is hidden.
                        if (listaClientes.length() > 0) {
                            tvClientesEmpty.setVisibility(View.GONE);
                            caList = new ArrayList<>();
                            ClienteAsigCredito ca;
                            // Each JSON entry becomes one ClienteAsigCredito; any missing field
                            // throws JSONException, which aborts the batch before cargarClientes
                            // and leaves the previously bound adapter on screen.
                            for (int i= 0; i < listaClientes.length(); i++){
                                JSONObject cliente = listaClientes.getJSONObject(i);
                                double asignado = cliente.getDouble("creditoasignado");
                                double saldoCliente = cliente.getDouble("saldo");
                                double saldodisponible = cliente.getDouble("saldodisponible");
                                String id = cliente.getString("id");
                                String nombre = cliente.getString("name");
                                // Amounts are stored as two-decimal strings in the order assigned,
                                // balance, available, then id and name; for example,
                                // creditoasignado 1500 is stored as 1500.00.
                                ca = new ClienteAsigCredito("" + df.format(asignado), "" + df.format(saldoCliente), ""+ df.format(saldodisponible), id, nombre);
                                caList.add(ca);
                            }
                            cargarClientes(caList);
                        } else {
                            // Binding an empty list also makes caList non-null, so the search
                            // handlers take the filter path after this load.
                            caList = new ArrayList<>();
                            cargarClientes(caList);
                            tvClientesEmpty.setVisibility(View.VISIBLE);
                        }
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(errores), false, ListaClienteAsigCreditoActivity.this);
                    }
                } else dialogReintentar(TASK_OBTENERDATOS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on every run, so onPostExecute and onDestroy can rely on it once the task
            // has started.
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }
}
