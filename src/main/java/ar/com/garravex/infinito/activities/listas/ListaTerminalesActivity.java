/*
 * Lists the terminals of a client chosen elsewhere, whose id arrives as the "idUserSelected"
 * intent extra, and opens NuevaTerminalActivity to add one. The load is started in onResume, so
 * the list is fetched again whenever the screen returns to the foreground, for example after
 * adding a terminal. GetTerminales posts the user, client and role profile ids, builds Terminal
 * objects from the reply and passes them to cargarListaTerminal, which binds an AdapterTerminal.
 * An empty result shows the tvLvEmpty label instead, and a null reply offers a retry. Search
 * filters through the adapter and rebuilds it from the full list when the query is blank.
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
import android.widget.ListView;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.clientes.NuevaTerminalActivity;
import ar.com.garravex.infinito.adapters.AdapterTerminal;
import ar.com.garravex.infinito.classes.Terminal;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListaTerminalesActivity extends AppCompatActivity {

    private String rol;
    private Context context;
    private ListView lvTerminal;
    private AdapterTerminal adapter;
    private SessionManager session;
    private TextView tvLvEmpty;
    /**
     * Read from the intent extra in onCreate, and null if the extra is absent. It is sent as
     * "idcliente", passed to every AdapterTerminal, and forwarded to NuevaTerminalActivity.
     */
    private String idUserSelected;
    private Controlador controlador;
    private GetTerminales getTerminalesTask;
    private ArrayList<Terminal> allTerminalList;
    private ArrayList<Terminal> terminalList;

    /**
     * Binds terminalList and records it as the full list. allTerminalList becomes the same
     * reference, so a later blank search rebinds exactly the list that was loaded. Each call
     * replaces the adapter, which discards any active filter.
     */
    public void cargarListaTerminal(){
        allTerminalList = terminalList;
        adapter = new AdapterTerminal(terminalList, context, this, idUserSelected, false);
        lvTerminal.setAdapter(adapter);
    }

    /**
     * Shown when the reply is null. OK only closes the dialog. Reintentar runs a new
     * GetTerminales, because a finished AsyncTask cannot be executed again.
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
                getTerminalesTask = new GetTerminales();
                getTerminalesTask.execute();
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = new SessionManager(this);
        rol = session.getRolActivo();
        // Applied before setContentView so the theme is in place when the layout inflates.
        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_lista);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lvTerminal = findViewById(R.id.lvLista);
        tvLvEmpty = findViewById(R.id.tvLvEmpty);
        controlador = new Controlador(context);
        // No load starts here, because onResume, which always follows onCreate, starts it.
        idUserSelected = getIntent().getStringExtra("idUserSelected");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_nueva_terminal, menu);
        try {
            SearchView searchView = (SearchView)  MenuItemCompat.getActionView(menu.findItem(R.id.buscar));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String s) {
                    // adapter is null until a non-empty load succeeds, so queries typed earlier
                    // are ignored.
                    if (adapter == null) return true;
                    if (s.trim().length() > 0) {
                        // The adapter is reset before each non-blank filter. For example, going
                        // from "12" to "123" resets and then filters with "123".
                        adapter.resetData();
                        if(s.length()>0) {
                            adapter.getFilter().filter(s);
                        } else{
                            adapter.notifyDataSetChanged();
                        }
                    }else {
                        // A blank query such as "" or " " builds a new adapter over
                        // allTerminalList to show every loaded terminal again.
                        terminalList = allTerminalList;
                        adapter = new AdapterTerminal(terminalList, context, ListaTerminalesActivity.this, idUserSelected, false);
                        lvTerminal.setAdapter(adapter);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Submitting applies the same blank and non-blank rules as typing.
                    if (adapter == null) return true;
                    if (s.trim().length() > 0) {
                        adapter.resetData();
                        if(s.length()>0) {
                            adapter.getFilter().filter(s);
                        }else {
                            terminalList = allTerminalList;
                            adapter = new AdapterTerminal(terminalList, context, ListaTerminalesActivity.this, idUserSelected, false);
                            lvTerminal.setAdapter(adapter);
                        }
                    }else {
                        terminalList = allTerminalList;
                        adapter = new AdapterTerminal(terminalList, context, ListaTerminalesActivity.this, idUserSelected, false);
                        lvTerminal.setAdapter(adapter);
                    }
                    return true;
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }else if (id == R.id.nuevaTerminal) {
            Intent intent = new Intent(this, NuevaTerminalActivity.class);
            // The selected client id is passed on. When that screen closes, onResume reloads this
            // list.
            intent.putExtra("idUserSelected", idUserSelected);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, and the field is overwritten each time, so it holds only the most
        // recent task, which is the one onDestroy cancels.
        getTerminalesTask = new GetTerminales();
        getTerminalesTask.execute();
    }

    @Override
    protected void onDestroy() {
        if (getTerminalesTask != null) {
            Util.cancelarTarea(getTerminalesTask, getTerminalesTask.dialog);
        }
        super.onDestroy();
    }

    private class GetTerminales extends AsyncTask<Void, Void, Void> {

        ProgressDialog dialog;
        /**
         * Null when the request throws, and onPostExecute treats that as a connection error.
         */
        JSONObject res;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            // Non-cancelable, so the list cannot be used until the request finishes.
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                // Request body: the logged-in user's id, the selected client id and the current
                // role profile.
                jsonObject.put("idusuario", session.getIdUsuario());
                jsonObject.put("idcliente", idUserSelected);
                jsonObject.put("idcurrentprofile", session.getRolProfile());
                res = Connection.executeMethod(jsonObject, "Autogestion/ObtenerTerminales", "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed first so the dialog closes on every outcome, including parse exceptions.
            dialog.dismiss();
            try{
                if(res != null) {
                    // A missing "respuesta" key throws and is only logged. Replies other than OK
                    // or ERROR change nothing on screen.
                    if (res.getString("respuesta").equals("OK")) {
                        JSONArray array = res.getJSONArray("listaterminales");
                        if(array.length() > 0){
                            terminalList = new ArrayList<>();
                            for(int i=0; i<array.length(); i++){
                                JSONObject object = array.getJSONObject(i);
                                String codTerminal = object.getString("codterminal");
                                // Keys are read with the exact case the server sends:
                                // "codterminal", "id" and "name" in lower case, the others
                                // capitalised. Any missing key, or a "Habilitado" or "id" value of
                                // the wrong type, aborts the whole list.
                                String tipoTerminal = object.getString("TipoTerminal");
                                String tipoConexion = object.getString("TipoConexion");
                                String fechaAlta = object.getString("FechaAlta");
                                String ultimoAcceso = object.getString("UltimoAcceso");
                                boolean habilitado = object.getBoolean("Habilitado");
                                int id = object.getInt("id");
                                String name = object.getString("name");

                                Terminal terminal = new Terminal(codTerminal, tipoTerminal, tipoConexion, fechaAlta, ultimoAcceso, habilitado, id, name);
                                terminalList.add(terminal);
                            }
                            // The empty label is hidden before the new list is bound.
                            tvLvEmpty.setVisibility(View.GONE);
                            cargarListaTerminal();
                        }else{
                            // An empty array only shows the label. Any adapter bound by an earlier
                            // load stays attached.
                            tvLvEmpty.setVisibility(View.VISIBLE);
                        }
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray array = res.getJSONArray("errores");
                        // The server's "errores" array is combined into one message by
                        // Util.getMsjError.
                        String msj = Util.getMsjError(array);
                        Util.showAlertDialog(context, "ERROR", msj, false, ListaTerminalesActivity.this);
                    }
                }else{
                    // A null reply offers a retry instead of ending the screen.
                    dialogReintentar();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
