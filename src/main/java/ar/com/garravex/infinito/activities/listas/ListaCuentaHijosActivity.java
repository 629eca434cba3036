/*
 * Searches client accounts on the server by a partial name and shows the matches in a list that
 * the action-bar search box can then filter locally. Tapping the search row starts a
 * GetTopClientesHijosByTextAndRol task, which posts the text along with session data. On an OK
 * reply it builds Cliente objects, stores them in clienteList and allClienteList, and installs a
 * new AdapterClientes. The search-box listeners do nothing until such a result exists, because
 * adapter stays null until then. Clearing the query rebuilds the adapter over allClienteList.
 */
package ar.com.garravex.infinito.activities.listas;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterClientes;
import ar.com.garravex.infinito.classes.Cliente;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListaCuentaHijosActivity extends AppCompatActivity{

    private Context context;
    private String rol;
    private Controlador controlador;
    private ListView lvClientes;
    private LinearLayout llBuscarcuenta;
    private EditText etBuscarCuenta;

    private SessionManager session;

    /**
     * When results arrive, clienteList and allClienteList are assigned the same list object, so
     * restoring from allClienteList reuses that list rather than a separate copy.
     */
    private ArrayList<Cliente> clienteList;
    private ArrayList<Cliente> allClienteList;
    /**
     * This stays null until the first search returns a non-empty OK reply; both query listeners
     * check for that.
     */
    private AdapterClientes adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        session = new SessionManager(context);
        rol = session.getRolActivo();
        // The theme is applied before setContentView inflates the layout, so the inflated views
        // can pick it up.
        Util.setThemeRol(context, rol);

        setContentView(R.layout.activity_lista_cuenta_hijos);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        lvClientes = (ListView) findViewById(R.id.lvCuentasHijos);
        controlador = new Controlador(context);
        llBuscarcuenta = (LinearLayout) findViewById(R.id.llBuscar);
        etBuscarCuenta = (EditText) findViewById(R.id.etBuscarCuenta);

        // The click listener sits on the LinearLayout row, while the text is read from the
        // separate EditText.
        llBuscarcuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String nombre = etBuscarCuenta.getText().toString();
                // The length counts every character, spaces included, so "ab" shows the toast
                // while "abc" or "a b" start a search.
                if (nombre.length() >= 3){

                    // A new task is created on each click because an AsyncTask instance can be
                    // executed only once.
                    new GetTopClientesHijosByTextAndRol(nombre).execute();

                }else{
                    Toast.makeText(context, "Debe ingresar al menos tres letras", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        // If the action view is missing or is not a SearchView, the exception is printed and the
        // menu is still shown without a query listener.
        try {
            MenuItem searchItem = menu.findItem(R.id.buscar);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Nothing happens until a search has returned results. Then filtering runs
                    // only when the query has non-blank text and clienteList is non-null.
                    // Otherwise the adapter is rebuilt over allClienteList.
                    if (adapter == null) return true;
                    if (query.trim().length() > 0 && clienteList != null) {
                        adapter.resetData();
                        if (query.length() > 0) {
                            adapter.getFilter().filter(query);
                        } else {
                            clienteList = allClienteList;
                            adapter = new AdapterClientes(clienteList, context, ListaCuentaHijosActivity.this);
                            lvClientes.setAdapter(adapter);
                        }
                    } else {
                        clienteList = allClienteList;
                        adapter = new AdapterClientes(clienteList, context, ListaCuentaHijosActivity.this);
                        lvClientes.setAdapter(adapter);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // This guard keeps typing before any search from calling methods on a null
                    // adapter.
                    if (adapter == null) return true;
                    if (query.trim().length() > 0 && clienteList != null) {
                        adapter.resetData();
                        if(query.length() > 0) {
                            adapter.getFilter().filter(query);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // An empty or blank query rebuilds the adapter over allClienteList. For
                        // example, clearing "ana" back to "" shows every result of the last search
                        // again.
                        clienteList = allClienteList;
                        adapter = new AdapterClientes(clienteList, context, ListaCuentaHijosActivity.this);
                        lvClientes.setAdapter(adapter);
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar up arrow behaves exactly like the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The request runs off the UI thread in doInBackground, and onPostExecute applies the result
     * on the UI thread. The two steps share only the res field.
     */
    private class GetTopClientesHijosByTextAndRol extends AsyncTask<Void, Void, Void>{

        private String nameParcial;
        /**
         * This stays null if building or sending the request throws.
         */
        private JSONObject res;
        private ProgressDialog dialog;

        public GetTopClientesHijosByTextAndRol(String nombreParcial){
            this.nameParcial = nombreParcial;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // The request body carries the typed text, the session client id, a fixed account
                // type of 0 and the active profile.
                JSONObject obj = new JSONObject();
                obj.put("nombreparcial", nameParcial);
                obj.put("idcliente", session.getIdCliente());
                obj.put("idtipocuenta", 0);
                obj.put("idcurrentprofile", session.getRolProfile());
                // The session token and the session itself are passed so the call can be
                // authenticated.
                res = Connection.executeMethod(obj, "Cliente/GetTopClientesHijosByTextAndRol", "POST", session.getToken(), session);

            }catch (Exception ex){
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            // The dialog cannot be cancelled, so the user is blocked until the task finishes.
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The dialog is dismissed before parsing, so it closes whatever the reply holds and
            // even if parsing throws.
            dialog.dismiss();

            try {
                if(res != null) {
                    // A reply whose "respuesta" is neither "OK" nor "ERROR" is silently ignored. A
                    // missing key throws a JSONException, which the outer catch prints.
                    if (res.getString("respuesta").equals("OK")) {

                        JSONArray listaclientes = res.getJSONArray("listaclientes");

                        // An empty array only shows a toast, and the previously displayed list
                        // stays on screen.
                        if(listaclientes.length()>0){

                            ArrayList<Cliente> dataModels = new ArrayList<>();

                            for (int k=0; k < listaclientes.length(); k++){
                                JSONObject objetoCliente = listaclientes.getJSONObject(k);
                                String idCliente = objetoCliente.getString("idcliente");
                                String nombrecliente = objetoCliente.getString("nombrecliente");
                                // If any entry lacks idcliente, nombrecliente or saldo, a
                                // JSONException ends the loop, and the current list is not
                                // replaced.
                                double saldoCliente = objetoCliente.getDouble("saldo");

                                dataModels.add(new Cliente(idCliente, nombrecliente, saldoCliente, -1));

                            }

                            if(dataModels.size() > 0){
                                // The new results replace both the full list and the filtered list
                                // before a fresh adapter is attached.
                                allClienteList = dataModels;
                                clienteList = dataModels;
                                adapter = new AdapterClientes(dataModels, context, ListaCuentaHijosActivity.this);
                                lvClientes.setAdapter(adapter);
                            }

                        }else{
                            Toast.makeText(context, "No se encontraron cuentas", Toast.LENGTH_SHORT).show();
                        }

                    } else if (res.getString("respuesta").equals("ERROR")) {

                        // Tomamos el array de errores desde la respuesta del servidor, donde pueden haber uno o mas querys.
                        JSONArray errores = res.getJSONArray("errores");
                        // Util.getMsjError turns the server's error array into a single message,
                        // which is shown in an alert tied to this activity.
                        Util.showAlertDialog(context, context.getString(R.string.app_name),
                                Util.getMsjError(errores), false, ListaCuentaHijosActivity.this);
                    }
                }

            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
