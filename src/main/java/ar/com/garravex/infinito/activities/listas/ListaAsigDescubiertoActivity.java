/*
 * Shows clients with their overdraft amounts, along with the user's balance and available balance.
 * Each onResume runs ObtenerDatosAsignarDescubierto, which POSTs the user and profile ids to
 * "Cliente/ObtenerDatosAsignarDescubierto". On "OK" it fills the two balance labels, turns
 * "listaclientes" into ClienteAsigDescubierto items with two-decimal amounts, and binds them
 * through cargarClientes. A null response opens a retry dialog, and "ERROR" shows the server's
 * messages. When a child started with request code 1 returns result 1, GetSaldo refreshes just the
 * balances through "Usuario/GetSaldo" and stores them in the session.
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
import ar.com.garravex.infinito.adapters.AdapterClienteAsigDescubierto;
import ar.com.garravex.infinito.classes.ClienteAsigDescubierto;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListaAsigDescubiertoActivity extends AppCompatActivity {

    private Context context;
    private ListView listView;
    private AdapterClienteAsigDescubierto adapter;
    private ArrayList<ClienteAsigDescubierto> allCaList, caList;
    private SessionManager session;
    private String rol = "";
    private TextView tvSaldo, tvSaldoDisponible, tvClientesEmpty;
    private LinearLayout llSaldo;
    private Controlador controlador;
    private ObtenerDatosAsignarDescubierto obtenerDatosTask;
    /**
     * Task ids passed to dialogReintentar so that its retry button reruns the task that failed.
     */
    private static final int TASK_GETSALDO =0, TASK_OBTENERDATOS=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        session = new SessionManager(this);
        rol = session.getRolActivo();
        controlador = new Controlador(context);
        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_lista_cuenta);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The soft keyboard stays hidden on entry, even though the screen has a search box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        listView = (ListView) findViewById(R.id.lvLista);
        tvSaldo = (TextView) findViewById(R.id.tvSaldo);
        tvSaldoDisponible = (TextView) findViewById(R.id.tvSaldoDisponible);
        tvClientesEmpty = (TextView) findViewById(R.id.clientesEmpty);
        llSaldo = (LinearLayout) findViewById(R.id.cvSaldo);
        Util.setStyleCardViewSaldo(context, rol, llSaldo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        final MenuItem menuItem = menu.findItem(R.id.buscar);
        // The SearchView is built in code and set as the item's action view. It is collapsible and
        // shown in the action bar if there is room.
        SearchView searchView = new SearchView(ListaAsigDescubiertoActivity.this);
        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM
                | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(menuItem, searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String texto) {
                // caList stays null until the first load, so queries made before then take the
                // else branch.
                if (texto.trim().length() > 0 && caList != null) {
                    adapter.resetData();
                    if (texto.length() > 0) {
                        adapter.getFilter().filter(texto);
                    } else {
                        caList = allCaList;
                        adapter = new AdapterClienteAsigDescubierto(caList, context, ListaAsigDescubiertoActivity.this);
                        listView.setAdapter(adapter);
                    }
                } else {
                    // A blank or whitespace-only submit rebuilds the adapter over allCaList to
                    // show every client again.
                    caList = allCaList;
                    adapter = new AdapterClienteAsigDescubierto(caList, context, ListaAsigDescubiertoActivity.this);
                    listView.setAdapter(adapter);
                }
                return true;
            }
            @Override
            public boolean onQueryTextChange(String texto) {
                // While typing, non-blank text resets the adapter and filters it on each change.
                if (texto.trim().length() > 0 && caList != null) {
                    adapter.resetData();
                    if (texto.length() > 0) {
                        adapter.getFilter().filter(texto);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Clearing the box restores the full list in the same way as a blank submit.
                    caList = allCaList;
                    adapter = new AdapterClienteAsigDescubierto(caList, context, ListaAsigDescubiertoActivity.this);
                    listView.setAdapter(adapter);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new task runs on every resume, so coming back from another screen reloads the balances
        // and the client list.
        obtenerDatosTask = new ObtenerDatosAsignarDescubierto();
        obtenerDatosTask.execute();
    }

    @Override
    protected void onDestroy() {
        if (obtenerDatosTask != null) {
            // The dialog passed here can be null if the task was created but onPreExecute has not
            // run yet.
            Util.cancelarTarea(obtenerDatosTask, obtenerDatosTask.dialog);
        }
        super.onDestroy();
    }
    /**
     * The "OK" button only closes the dialog. "Reintentar" starts a fresh GetSaldo with a progress
     * dialog or a fresh ObtenerDatosAsignarDescubierto, depending on tarea. Any other value does
     * nothing.
     */
    public void dialogReintentar(final int tarea) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (tarea == TASK_GETSALDO) new GetSaldo(true).execute();
                else if (tarea == TASK_OBTENERDATOS) {
                    obtenerDatosTask = new ObtenerDatosAsignarDescubierto();
                    obtenerDatosTask.execute();
                }
            }
        });
        builder.show();
    }
    private class ObtenerDatosAsignarDescubierto extends AsyncTask<Void, Void, Void> {
        /**
         * Kept as a field so that onDestroy can pass it to Util.cancelarTarea.
         */
        private ProgressDialog dialog;
        private JSONObject res;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //prepare progress dialog
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("idusuario", session.getIdUsuario());
                obj.put("idcurrentprofile", session.getIdRolActivo());

                // res stays null if building the request or the call throws. onPostExecute treats
                // null as a connection error and offers a retry.
                res = Connection.executeMethod(obj, "Cliente/ObtenerDatosAsignarDescubierto", "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed before parsing, so it closes even when the JSON below is
            // malformed. Parse errors are then silently ignored.
            dialog.dismiss();
            try{
                if(res != null) {
                    if(res.getString("respuesta").equals("OK")){
                        // "#0.00" always gives at least one integer digit and exactly two
                        // decimals. For example, 1234.5 becomes "1234.50", 0.456 becomes "0.46",
                        // and -12.3 becomes "-12.30".
                        DecimalFormat df = new DecimalFormat("#0.00");
                        double saldo = res.getDouble("saldo");
                        double disponible = res.getDouble("disponible");
                        tvSaldo.setText("$ " + df.format(saldo));
                        tvSaldoDisponible.setText("$ " + df.format(disponible));
                        JSONArray jsonListaClientes = res.getJSONArray("listaclientes");
                        // With no clients, the empty label is shown and the list is cleared.
                        if(jsonListaClientes.length() > 0) {
                            caList = new ArrayList<>();
                            for (int i = 0; i < jsonListaClientes.length(); i++) {
                                JSONObject cliente = jsonListaClientes.getJSONObject(i);
                                String codigo = cliente.getString("idcliente");
                                String nombre = cliente.getString("nombre");
                                double descubierto = cliente.getDouble("descubierto");
                                double descubiertoDepo = cliente.getDouble("descubiertodepo");
                                double saldoCliente = cliente.getDouble("saldo");
                                double disponibleCliente = cliente.getDouble("saldodisponible");
                                // All four amounts are stored as formatted strings, so the adapter
                                // and its filter work with text rather than numbers.
                                ClienteAsigDescubierto clienteAsigDescubierto = new ClienteAsigDescubierto(codigo, nombre, "" + df.format(descubierto), "" + df.format(descubiertoDepo), "" + df.format(saldoCliente), "" + df.format(disponibleCliente));
                                caList.add(clienteAsigDescubierto);
                            }
                            tvClientesEmpty.setVisibility(View.GONE);
                            cargarClientes(caList);
                        } else {
                            tvClientesEmpty.setVisibility(View.VISIBLE);
                            // An empty list is still bound, so rows left from an earlier load
                            // disappear.
                            caList = new ArrayList<>();
                            cargarClientes(caList);
                        }
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(errores), false, ListaAsigDescubiertoActivity.this);
                    }
                } else dialogReintentar(TASK_OBTENERDATOS);
            } catch (Exception ignored){}
        }
    }
    /**
     * allCaList holds the result of Util.sortClientesADByName, and the search resets rebuild from
     * it. The adapter, however, is built over the caList argument as passed.
     */
    public void cargarClientes(ArrayList<ClienteAsigDescubierto> caList) {
        allCaList = caList;
        allCaList = Util.sortClientesADByName(allCaList);
        adapter = new AdapterClienteAsigDescubierto(caList, context, this);
        listView.setAdapter(adapter);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with result 1 triggers the refresh. The activity's onResume follows,
        // which also reloads the full screen.
        if (requestCode == 1) {
            if (resultCode == 1) {// Actualizamos saldos.
                new GetSaldo(true).execute();
            }
        }
    }

    private class GetSaldo extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONObject res;
        /**
         * When showdialog is false, no progress dialog is created, dialog stays null, and
         * onPostExecute skips dismissing it.
         */
        private boolean showdialog;

        public GetSaldo (boolean showdialog) {
            this.showdialog = showdialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showdialog) {
                //Prepare Dialog
                dialog = new ProgressDialog(context);
                dialog.setTitle(getString(R.string.app_name));
                dialog.setCancelable(false);
                dialog.setIcon(R.mipmap.ic_launcher_infinito);
                dialog.setMessage("Obteniendo saldos");
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("idusuario", session.getIdUsuario());
                // The profile id sent here comes from session.getRolProfile, not from
                // getIdRolActivo as in ObtenerDatosAsignarDescubierto.
                obj.put("idcurrentprofile", session.getRolProfile());
                //Json request
                res = Connection.executeMethod(obj, "Usuario/GetSaldo", "POST", session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (showdialog) dialog.dismiss();

            try {
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {
                        DecimalFormat df = new DecimalFormat("#0.00");
                        double saldoReal = res.getDouble("saldoreal");
                        double saldoDisponible = res.getDouble("saldodisponible");
                        Double credito = res.getDouble("credito");
                        // The balances are saved in the session as two-decimal strings. For
                        // example, 1500 becomes "1500.00".
                        session.setSaldoReal(""+df.format(saldoReal));
                        session.setCredito(""+df.format(credito));
                        session.setSaldo(""+df.format(saldoDisponible));

                        // The labels are read back from the session, so the screen shows exactly
                        // the stored text.
                        tvSaldoDisponible.setText("$ " + session.getSaldo());
                        tvSaldo.setText("$ " + session.getSaldoReal());
                    } else if(res.getString("respuesta").equals("ERROR")) {
                        //Error response
                        JSONArray errores = res.getJSONArray("errores");
                        // Server errors appear under the title "ERROR". A null response instead
                        // opens the retry dialog for TASK_GETSALDO.
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, ListaAsigDescubiertoActivity.this);
                    }
                } else dialogReintentar(TASK_GETSALDO);
            }catch (Exception e) {e.printStackTrace();}
        }
    }
}
