/*
 * Fetches the active client's reprint requests from the server and shows them in a searchable
 * list. onCreate applies the role theme and starts a SolicitudesReimpresion task. The task shows a
 * blocking progress dialog, posts the client and active role ids in the background, and on the
 * main thread turns the reply into SolicitudReimpresion objects bound through
 * AdapterSolicitudImpresion. The search view filters through that adapter while the query is
 * non-blank, and rebinds the full list when it is blank. A null reply offers a retry that runs a
 * fresh task, and onDestroy cancels whichever task was started last.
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

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterSolicitudImpresion;
import ar.com.garravex.infinito.classes.SolicitudReimpresion;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListaSolicitudesReimpresionActivity extends AppCompatActivity {

    /**
     * Role name read once in onCreate. It decides the theme, so it is read before any view is
     * inflated.
     */
    private String rol;
    private Context context;
    private ListView lvLista;
    private AdapterSolicitudImpresion adapter;
    private SessionManager session;
    /**
     * Full unfiltered list kept for restoring after a blank query. After a load it holds the same
     * ArrayList reference as solicitudList, not a copy.
     */
    private ArrayList<SolicitudReimpresion> allSolicitudList;
    private ArrayList<SolicitudReimpresion> solicitudList;
    /**
     * Holds the most recently started task, so retries replace it and onDestroy cancels the one
     * currently in use.
     */
    private SolicitudesReimpresion solicitudesTask;

    /**
     * Shown by onPostExecute when the reply is null, meaning the request threw or returned
     * nothing. Cancelar closes the dialog and leaves the list as it was.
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
                // An AsyncTask instance can be executed only once, so each retry needs a new
                // object.
                solicitudesTask = new SolicitudesReimpresion();
                solicitudesTask.execute();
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
        // Called before setContentView, so whatever theme it applies is in place when the layout
        // inflates.
        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_lista);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lvLista = findViewById(R.id.lvLista);
        // The load starts only here, so the list is fetched once per activity instance and is not
        // refreshed when the screen is resumed.
        solicitudesTask = new SolicitudesReimpresion();
        solicitudesTask.execute();
    }

    @Override
    protected void onDestroy() {
        if (solicitudesTask != null) {
            // The task's progress dialog is handed over together with the task, so both can be
            // dealt with while the activity goes away.
            Util.cancelarTarea(solicitudesTask, solicitudesTask.dialog);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        try {
            // If the item is missing or its action view is not a SearchView, this throws. The
            // catch then leaves the menu inflated without a search listener.
            SearchView searchView = (SearchView)  MenuItemCompat.getActionView(menu.findItem(R.id.buscar));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String s) {
                    // Nothing to filter until a list has been loaded.
                    if (adapter == null) {
                        // adapter stays null until the first successful non-empty load, so typing
                        // before then does nothing.
                        return true;
                    }
                    if (s.trim().length() > 0) {
                        // For a non-blank query the adapter is reset before the filter runs. For
                        // example, typing "ab" after "a" resets and then filters with "ab".
                        adapter.resetData();
                        if(s.length()>0) {
                            adapter.getFilter().filter(s);
                        } else{
                            adapter.notifyDataSetChanged();
                        }
                    }else {
                        // A blank or all-space query, such as "   ", rebinds a new adapter over
                        // allSolicitudList, restoring every loaded request.
                        solicitudList = allSolicitudList;
                        adapter = new AdapterSolicitudImpresion(solicitudList, context, ListaSolicitudesReimpresionActivity.this);
                        lvLista.setAdapter(adapter);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    if (adapter == null) {
                        return true;
                    }
                    // Submitting follows the same rules as typing: filter on non-blank text,
                    // rebuild from the full list on blank text.
                    if (s.trim().length() > 0) {
                        adapter.resetData();
                        if(s.length()>0) {
                            adapter.getFilter().filter(s);
                        }else {
                            solicitudList = allSolicitudList;
                            adapter = new AdapterSolicitudImpresion(solicitudList, context, ListaSolicitudesReimpresionActivity.this);
                            lvLista.setAdapter(adapter);
                        }
                    }else {
                        solicitudList = allSolicitudList;
                        adapter = new AdapterSolicitudImpresion(solicitudList, context, ListaSolicitudesReimpresionActivity.this);
                        lvLista.setAdapter(adapter);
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
        }
        return super.onOptionsItemSelected(item);
    }

    private class SolicitudesReimpresion extends AsyncTask<Void, Void, Void> {

        ProgressDialog dialog;
        /**
         * Stays null when the request throws, and onPostExecute treats that as a connection error.
         */
        JSONObject res;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            // Not cancelable, so the user cannot dismiss it and use the list while the request is
            // running.
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                // Request body: the session's client id and active role id under the keys the
                // endpoint reads.
                jsonObject.put("idcliente", session.getIdCliente());
                jsonObject.put("idcurrentprofile", session.getIdRolActivo());
                res = Connection.executeMethod(jsonObject, "Operaciones/SolicitudesReimpresion", "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed before the reply is inspected, so it closes on every outcome, including a
            // parse failure.
            dialog.dismiss();

            try{
                if(res != null) {
                    // A missing "respuesta" key throws JSONException, which the outer catch logs,
                    // leaving the screen unchanged with no message. A value other than OK or ERROR
                    // also shows nothing.
                    if (res.getString("respuesta").equals("OK")) {
                        JSONArray array = res.getJSONArray("listasolicitudes");
                        if(array.length() > 0){
                            solicitudList = new ArrayList<>();
                            for(int i=0; i<array.length(); i++){
                                JSONObject object = array.getJSONObject(i);
                                // Every key is read with getString, so one missing field aborts
                                // the whole loop. The adapter is bound only after the loop, so a
                                // partial list is never shown.
                                String fechaComprobante = object.getString("fechacomprobante");
                                String comprobanteId = object.getString("comprobanteid");
                                String rubro = object.getString("rubro");
                                String articulo = object.getString("articulo");
                                String importe = object.getString("importe");
                                String estadoSolicitud = object.getString("estadosolicitud");
                                String estadoSolicitudId = object.getString("estadosolicitudid");

                                SolicitudReimpresion comprobante = new SolicitudReimpresion(fechaComprobante, comprobanteId, rubro, articulo,
                                        importe, estadoSolicitud, estadoSolicitudId);
                                solicitudList.add(comprobante);
                            }
                            // Assigned by reference, so allSolicitudList and solicitudList are the
                            // same list object.
                            allSolicitudList = solicitudList;
                            adapter = new AdapterSolicitudImpresion(solicitudList, context, ListaSolicitudesReimpresionActivity.this);
                            lvLista.setAdapter(adapter);
                        }else{
                            // An empty array shows an alert through the helper instead of an empty
                            // list.
                            Util.showAlertDialogAndFinish(ListaSolicitudesReimpresionActivity.this, context,
                                    getResources().getString(R.string.app_name), "No existen terminales");
                        }
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray array = res.getJSONArray("errores");
                        // The "errores" array is turned into one message text by Util.getMsjError.
                        String msj = Util.getMsjError(array);
                        Util.showAlertDialog(context, "ERROR", msj, false, ListaSolicitudesReimpresionActivity.this);
                    }
                }else{
                    dialogReintentar();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
