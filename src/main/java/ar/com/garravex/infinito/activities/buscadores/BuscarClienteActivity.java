/*
 * Searches the server for clients whose names match typed text, lists them, and narrows the list
 * locally through the action-bar SearchView. Tapping the search row starts a GetClientes task once
 * at least three characters are typed. The task posts the text with session ids in the background.
 * Back on the UI thread, it turns the JSON reply into ClienteRelevamiento rows and passes them to
 * cargarClientes, which installs a new adapter and keeps the full list in clienteAllList. The
 * SearchView listeners do nothing until that first load creates the adapter. After that they
 * filter it, or rebuild it from clienteAllList when the query is blank.
 */
package ar.com.garravex.infinito.activities.buscadores;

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
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.ClienteRelevamiento;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuscarClienteActivity extends AppCompatActivity {

    /**
     * Set to the activity itself in onCreate. Every dialog, toast and adapter here uses it,
     * including the task's UI-thread callbacks.
     */
    private Context context;
    private EditText etBuscar;
    private LinearLayout llBuscar;
    private SessionManager session;
    private String rol;
    /**
     * clienteList holds the list most recently parsed or restored. clienteAllList holds the
     * unfiltered list from the last successful load, and a blank SearchView query restores it.
     */
    private List<ClienteRelevamiento> clienteList;
    private List<ClienteRelevamiento> clienteAllList;
    private ListView lv;
    private AdapterBuscarCliente adapter;

    /**
     * Called from onPostExecute only after a non-empty reply. The list is kept as the full set
     * before the adapter is built, so later blank queries can bring it back. The adapter also
     * receives this activity.
     */
    public void cargarClientes(ArrayList<ClienteRelevamiento> clienteList){
        this.clienteAllList = clienteList;
        adapter = new AdapterBuscarCliente(clienteList, context, this);
        lv.setAdapter(adapter);
    }

    /**
     * Shown when the request produced no reply. Retry resends whatever the box holds now, without
     * the three-letter check that the search row applies. OK just closes the dialog.
     */
    public void dialogReintentar(){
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
                String parcial = etBuscar.getText().toString();
                new GetClientes(parcial).execute();
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the SessionManager is built and before any task runs, since every
        // dialog and toast uses it.
        context = BuscarClienteActivity.this;
        session = new SessionManager(BuscarClienteActivity.this);
        rol = session.getRolActivo();
        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_buscar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        etBuscar = (EditText) findViewById(R.id.etBuscar);
        llBuscar = (LinearLayout) findViewById(R.id.llBuscar);
        lv = (ListView) findViewById(R.id.listView);

        etBuscar.setHint("Buscar cliente");

        llBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length counts every character, so three spaces pass and an empty box does not. A
                // new GetClientes is created each time because an AsyncTask instance runs only
                // once.
                if(etBuscar.getText().toString().length() >= 3){
                    new GetClientes(etBuscar.getText().toString()).execute();
                }else{
                    Toast.makeText(context,"Debe ingresar al menos tres letras",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        try{
            MenuItem menuItem = menu.findItem(R.id.buscar);
            // The action view is cast to the support SearchView. Any exception while wiring it is
            // swallowed, and the menu is still shown.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Nothing has loaded yet, so there is nothing to filter. Returning true marks
                    // the query as handled.
                    if (adapter == null) {
                        return true;
                    }
                    if (query.trim().length() > 0) {
                        // The adapter is reset first and then filtered. android.widget.Filter
                        // works asynchronously, so the narrowed rows appear after this method
                        // returns.
                        adapter.resetData();
                        if (query.length() > 0) {
                            adapter.getFilter().filter(query);
                        } else {
                            clienteList = clienteAllList;
                            adapter = new AdapterBuscarCliente(clienteList, context, BuscarClienteActivity.this);
                            lv.setAdapter(adapter);
                        }
                    } else {
                        // A blank or all-space query such as "  " rebuilds the adapter from
                        // clienteAllList, showing the last loaded list in full.
                        clienteList = clienteAllList;
                        adapter = new AdapterBuscarCliente(clienteList, context, BuscarClienteActivity.this);
                        lv.setAdapter(adapter);
                    }
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String query) {
                    if (adapter == null) {
                        return true;
                    }
                    if (query.trim().length() > 0) {
                        adapter.resetData();
                        if (query.length() > 0) {
                            adapter.getFilter().filter(query);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        clienteList = clienteAllList;
                        adapter = new AdapterBuscarCliente(clienteList, context, BuscarClienteActivity.this);
                        lv.setAdapter(adapter);
                    }
                    return true;
                }
            });
        }catch (Exception e){}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts like Back and the event is reported as handled. Every other item goes
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }else{
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Each instance makes one search request. onPreExecute shows a blocking progress dialog,
     * doInBackground posts the query, and onPostExecute dismisses the dialog and then shows or
     * reports the reply. dialog and res are fields because they pass between these stages.
     */
    private class GetClientes extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private String nameParcial;
        private JSONObject res;

        public GetClientes(String nameParcial){
            this.nameParcial = nameParcial;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject json = new JSONObject();
                // The body carries the partial name, the session's client id, an account type sent
                // as the string "0", and the active profile.
                json.put("nombreparcial",this.nameParcial);
                json.put("idcliente",session.getIdCliente());
                json.put("idtipocuenta","0");
                json.put("idcurrentprofile",session.getRolProfile());
                // If building the body or the call throws, res stays null, and onPostExecute
                // treats that as a connection error.
                res = Connection.executeMethod(json,"Cliente/GetTopClientesHijosByTextAndRol","POST",session.getToken(),session);
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed before parsing so the dialog closes on every outcome, including a parse
            // failure.
            dialog.dismiss();
            try{
                // A missing key or a wrong type in the reply throws into the catch below, which
                // stops the loop and leaves the list on screen unchanged. A respuesta other than
                // OK or ERROR does nothing.
                if(res != null){
                    if(res.getString("respuesta").equals("OK")){
                        JSONArray listaClientes = res.getJSONArray("listaclientes");
                        if(listaClientes.length() > 0){
                            // Replaced only when the reply has clients. An empty reply shows a
                            // toast and keeps the previous results on screen.
                            clienteList = new ArrayList<>();
                            for(int i = 0; i < listaClientes.length(); i++){
                                JSONObject obj = listaClientes.getJSONObject(i);
                                String idCli = (obj.getString("idcliente"));
                                String name = obj.getString("nombrecliente");
                                String direccion = obj.getString("Direccion");
                                double saldo = obj.getDouble("saldo");

                                // Uses the default locale's symbols and rounds to two places. For
                                // example, saldo 1234.5 gives "$ 1234.50", or "$ 1234,50" where
                                // the locale uses a comma.
                                DecimalFormat df = new DecimalFormat("#0.00");
                                String saldoFormateado = "$ " + df.format(saldo);

                                String roles = obj.getString("Roles");
                                // split drops trailing empty strings. "Admin/" gives one part and
                                // becomes "Admin", while "Admin/Ventas" gives two parts and keeps
                                // its slash.
                                String[] rolSplit = roles.split("/");
                                if(rolSplit.length == 1){
                                    roles = roles.replaceAll("/","");
                                }

                                // The number is the last space-separated token and the street is
                                // the rest. "San Martin 123" gives "San Martin" and "123". A
                                // one-word address leaves numero empty.
                                String calle = "";
                                // A failure here is ignored and leaves calle empty, and the same
                                // holds for numero below. A bad address therefore never drops the
                                // client from the list.
                                try{
                                    calle = Util.getCalle(direccion);
                                }catch (Exception e){}

                                String numero = "";
                                try{
                                    numero = Util.getNumero(direccion);
                                }catch (Exception e){}

                                ClienteRelevamiento c = new ClienteRelevamiento(idCli, name, roles, calle, numero, saldoFormateado);
                                clienteList.add(c);
                            }
                            // The cast holds because clienteList was just assigned a new ArrayList
                            // above.
                            cargarClientes((ArrayList<ClienteRelevamiento>) clienteList);
                        }else{
                            Toast.makeText(context,"No se encontraron clientes",Toast.LENGTH_SHORT).show();
                        }
                    }else if(res.getString("respuesta").equals("ERROR")){
                        // The errors array is merged into one message by Util.getMsjError and
                        // shown under the app name.
                        JSONArray errArray = res.getJSONArray("errores");
                        String msjError = Util.getMsjError(errArray);
                        Util.showAlertDialog(context,context.getString(R.string.app_name),msjError,false,BuscarClienteActivity.this);
                    }
                }else{
                    dialogReintentar();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the UI thread before the background work starts, so onPostExecute can rely
            // on this field. It is not cancelable, so the user waits until the reply is handled.
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }

}
