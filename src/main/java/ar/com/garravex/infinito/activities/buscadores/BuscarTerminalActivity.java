/*
 * Lists one client account's terminals from the server and narrows the list locally through the
 * action-bar SearchView. onCreate reads the client id from the launching intent and starts a
 * GetTerminales task at once with the fixed text "%%%". Later searches come from the search row or
 * the retry dialog, once three characters are typed. The task posts the query in the background,
 * then parses the terminals into terminalList on the UI thread and calls cargarListaTerminal. That
 * method keeps the list as allTerminalList and installs a new adapter, which the SearchView
 * filters, or rebuilds from allTerminalList when the query is blank.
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
import ar.com.garravex.infinito.classes.Terminal;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuscarTerminalActivity extends AppCompatActivity {

    private Context context;
    private EditText etBuscar;
    private LinearLayout llBuscar;
    private SessionManager session;
    private ListView lv;
    private AdapterBuscarTerminal adapter;
    /**
     * terminalList is the last parsed or restored list, and cargarListaTerminal reads it.
     * allTerminalList is the full list from the last successful load.
     */
    private ArrayList<Terminal> terminalList;
    private ArrayList<Terminal> allTerminalList;
    /**
     * The client whose terminals are searched. A value of 0 makes the request use the session's
     * own client.
     */
    private int idClienteSelected;
    private String rol;

    /**
     * Takes no argument and reads terminalList instead, so the caller must fill that field first.
     * Passing this activity lets the adapter call back into it.
     */
    public void cargarListaTerminal(){
        allTerminalList = terminalList;
        adapter = new AdapterBuscarTerminal(terminalList,context,this);
        lv.setAdapter(adapter);
    }

    /**
     * Retry repeats the three-letter check. If the initial "%%%" load fails while the box is
     * empty, pressing Retry only shows a toast and does not reload.
     */
    public void dialogReintentar(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(etBuscar.getText().toString().length() >= 3){
                    new GetTerminales(etBuscar.getText().toString()).execute();
                }else{
                    Toast.makeText(context,"Debe ingresar al menos tres letras",Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = BuscarTerminalActivity.this;
        session = new SessionManager(BuscarTerminalActivity.this);
        rol = session.getRolActivo();
        Util.setThemeRol(context,rol);
        setContentView(R.layout.activity_buscar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        etBuscar = (EditText) findViewById(R.id.etBuscar);
        llBuscar = (LinearLayout) findViewById(R.id.llBuscar);
        lv = (ListView) findViewById(R.id.listView);

        etBuscar.setHint("Buscar terminal");

        llBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Length counts every character, spaces included. A new task is needed for each
                // search because an AsyncTask runs only once.
                if(etBuscar.getText().toString().length() >= 3){
                    new GetTerminales(etBuscar.getText().toString()).execute();
                }else{
                    Toast.makeText(context,"Debe ingresar al menos tres letras",Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        // Must be read before the task below starts, because doInBackground reads it. The intent
        // must carry extras; a missing key gives 0.
        idClienteSelected = getIntent().getExtras().getInt("idClienteSelected");

        // Loads a first list without any typing, sending "%%%" as is in the texto field.
        new GetTerminales("%%%").execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar,menu);
        try{
            final MenuItem menuItem = menu.findItem(R.id.buscar);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // No adapter exists before the first successful load, so queries are ignored
                    // but still marked as handled.
                    if (adapter == null) {
                        return true;
                    }
                    // A non-blank query resets the adapter and then filters it asynchronously. A
                    // blank one rebuilds the adapter from allTerminalList.
                    if (query.trim().length() > 0) {
                        adapter.resetData();
                        if (query.length() > 0) {
                            adapter.getFilter().filter(query);
                        } else {
                            terminalList = allTerminalList;
                            adapter = new AdapterBuscarTerminal(terminalList,context,BuscarTerminalActivity.this);
                            lv.setAdapter(adapter);
                        }
                    } else {
                        terminalList = allTerminalList;
                        adapter = new AdapterBuscarTerminal(terminalList,context,BuscarTerminalActivity.this);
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
                        terminalList = allTerminalList;
                        adapter = new AdapterBuscarTerminal(terminalList,context,BuscarTerminalActivity.this);
                        lv.setAdapter(adapter);
                    }
                    return true;
                }
            });
        }catch (Exception e){
            // If wiring the SearchView fails, the error is logged and the menu still shows, only
            // without filtering.
            e.printStackTrace();
        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts like Back and the event is reported as handled. Other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }else{
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Each instance runs one search: a progress dialog, a background POST, then parsing on the UI
     * thread. dialog and res are fields so the stages can share them.
     */
    private class GetTerminales extends AsyncTask<Void,Void,Void>{

        private ProgressDialog dialog;
        private JSONObject res;
        private String text;

        public GetTerminales(String text){
            this.text = text;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                JSONObject json = new JSONObject();
                // An id of 0 from the intent, for example when the key was missing, falls back to
                // session.getIdCliente().
                if(idClienteSelected != 0){
                    json.put("idcliente", idClienteSelected);
                }else{
                    json.put("idcliente",session.getIdCliente());
                }
                // Both type fields are sent as the number 0, unlike the string "0" that
                // BuscarClienteActivity sends.
                json.put("idtipoterminal",0);
                json.put("idtipoconexion",0);
                json.put("texto",this.text);
                json.put("idcurrentprofile",session.getRolProfile());
                // If anything here throws, res stays null, and onPostExecute then opens the retry
                // dialog.
                res = Connection.executeMethod(json,"Terminal/BuscarTerminalesPorCuenta","POST",session.getToken(),session);
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed first so it closes whatever happens during parsing.
            dialog.dismiss();
            try{
                if(res != null){
                    // A missing key or a wrong type throws into the catch below and leaves the
                    // list on screen unchanged. Any respuesta other than OK or ERROR is ignored.
                    if(res.getString("respuesta").equals("OK")){
                        JSONArray terminales = res.getJSONArray("terminales");
                        if(terminales.length() > 0){
                            // Replaced only when the reply has terminals. An empty reply shows a
                            // toast and the previous list stays on screen.
                            terminalList = new ArrayList<>();
                            for(int i = 0; i < terminales.length(); i++){
                                JSONObject obj = terminales.getJSONObject(i);
                                String tipoConexion = obj.getString("tipoconexion");
                                String tipoTerminal = obj.getString("tipoterminal");
                                int id = obj.getInt("id");
                                String name = obj.getString("name");
                                // Terminal takes tipoTerminal before tipoConexion, the reverse of
                                // the order in which they are read above.
                                Terminal term = new Terminal(tipoTerminal, tipoConexion, id, name);
                                terminalList.add(term);
                            }
                            if(terminalList.size() > 0){
                                cargarListaTerminal();
                            }
                        }else {
                            Toast.makeText(context,"No se encontraron terminales",Toast.LENGTH_SHORT).show();
                        }
                    }else if(res.getString("respuesta").equals("ERROR")){
                        JSONArray errArray = res.getJSONArray("errores");
                        // Server errors are merged by Util.getMsjError and shown under the title
                        // "ERROR" rather than the app name.
                        Util.showAlertDialog(context,"ERROR",Util.getMsjError(errArray),false,BuscarTerminalActivity.this);
                    }
                }else {
                    dialogReintentar();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread so onPostExecute can dismiss it. It is not cancelable, so
            // the screen stays blocked until the reply is handled.
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }

}
