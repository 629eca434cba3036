/*
 * Loads the pins available for a reprint request for the session's client and active role, lists
 * them in a ListView and lets the toolbar search box filter them. onCreateView sets up the shared
 * context, session and list view, turns on the options menu, and starts GetUltimosPines. That task
 * posts the request in the background and then fills pinesList, allpinesList and adapter. It can
 * also show a toast or an error alert, or offer a retry through dialogReintentar. The search
 * listeners read and replace those same three fields, so searching does nothing until a load has
 * bound an adapter.
 */
package ar.com.garravex.infinito.fragments.ventas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterUltimosPinesVendidos;
import ar.com.garravex.infinito.classes.Pin;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UltimosPinesFragment extends Fragment {


    private AdapterUltimosPinesVendidos adapter;
    private Context context;
    private ListView lvLista;
    /**
     * After a successful load both fields refer to the same list object; a blank search query
     * rebuilds the adapter from allpinesList.
     */
    private ArrayList<Pin> pinesList, allpinesList;
    private Controlador controlador;
    private SessionManager session;
    private String rol;


    /**
     * Cuando hay problemas en la conexion, ofrece reintentar la carga
     */
    public void dialogReintentar() {
        // Uses the context field, so it only works after onCreateView has set it. Cancelar just
        // closes the dialog.
        final AlertDialog.Builder dialogReintentar = new AlertDialog.Builder(context);
        dialogReintentar.setTitle(R.string.app_name);
        dialogReintentar.setMessage("Error de conexión");
        dialogReintentar.setIcon(R.drawable.ic_error_black_24dp);
        dialogReintentar.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialogReintentar.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A new task instance is created because an AsyncTask can only be executed once.
                GetUltimosPines ultimosPines = new GetUltimosPines();
                ultimosPines.execute();
            }
        });
        dialogReintentar.show();
    }

    private class GetUltimosPines extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled by the user; onPostExecute dismisses it before
            // looking at the result, whatever the outcome.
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
                JSONObject p = new JSONObject();
                // The request body looks like {"idcliente": ..., "idcurrentprofile": ...}, and the
                // session token is passed separately to Connection.executeMethod.
                p.put("idcliente", session.getIdCliente());
                p.put("idcurrentprofile", session.getIdRolActivo());

                res = Connection.executeMethod(p, "Operaciones/PinesDisponiblesSolicitarReimpresion", "POST", session.getToken(), session);
            } catch (Exception e) {
                // Any exception leaves res null, which onPostExecute treats as a connection error
                // and answers with the retry dialog.
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            try {

                // A "respuesta" value other than "OK" or "ERROR" falls through with no message and
                // no list change.
                if (res != null) {
                    //PREGUNTO LA RESPUESTA
                    if (res.getString("respuesta").equals("OK")) {
                        //GET OBJETO
                        JSONArray jsonArray = res.getJSONArray("listapines");

                        // An empty array only shows a toast, so any list shown from an earlier
                        // load stays on screen.
                        if (jsonArray.length() > 0) {
                            pinesList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject pin = jsonArray.getJSONObject(i);
                                String nrocomprobante = pin.getString("nrocomprobante");
                                String proveedor = pin.getString("proveedor");
                                String id = pin.getString("id");
                                String name = pin.getString("name");
                                // Each element must carry all four keys. getString throws on a
                                // missing one, and the catch below then skips the adapter binding,
                                // so the earlier list stays visible.
                                pinesList.add(new Pin(nrocomprobante, proveedor, id, name));
                            }
                            allpinesList = pinesList;
                            adapter = new AdapterUltimosPinesVendidos(pinesList, context, getActivity());
                            lvLista.setAdapter(adapter);

                        } else {
                            //IMPRIMO MENSAJE
                            Toast.makeText(context, "No se encontraron resultados", Toast.LENGTH_SHORT).show();
                        }

                    } else if (res.getString("respuesta").equals("ERROR")) {
                        //Verificacion de errores con funcion getMsjError

                        JSONArray errores = res.getJSONArray("errores");

                        // The "errores" array is turned into one message by Util.getMsjError and
                        // shown in an alert titled ERROR.
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, getActivity());
                    }
                } else {
                    // A null response reaches here both when the call throws and when
                    // executeMethod returns null.
                    dialogReintentar();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //-- TOOLBAR
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // These items are looked up by id in the menu passed in. For this screen only buscar stays
        // visible; actualizar, detalleSaldo and mensajes end up hidden, because the second
        // mensajes lookup hides it again.
        MenuItem buscar = menu.findItem(R.id.buscar);
        MenuItem actualizar = menu.findItem(R.id.actualizar);
        MenuItem mensajes = menu.findItem(R.id.mensajes);
        actualizar.setVisible(false);
        buscar.setVisible(true);
        mensajes.setVisible(true);
        MenuItem detalleSaldo = menu.findItem(R.id.detalleSaldo);
        detalleSaldo.setVisible(false);

        MenuItem mensajesItem = menu.findItem(R.id.mensajes);
        mensajesItem.setVisible(false);

        // The search box is the action view of the buscar item. Any exception while attaching the
        // listener is swallowed and search is left without a listener.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(buscar);
        try {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Before the first load finishes, or when it returned no pins, there is no
                    // adapter. The query is then reported as handled and ignored.
                    if (adapter == null) {
                        return true;
                    }


                    // A query with visible characters calls resetData on the adapter and then
                    // filters it. An empty or all-space query, for example "  ", instead builds a
                    // fresh adapter over allpinesList.
                    if (query.trim().length() > 0) {
                        adapter.resetData();
                        if (query.length() > 0) {
                            adapter.getFilter().filter(query);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {

                        pinesList = allpinesList;
                        adapter = new AdapterUltimosPinesVendidos(pinesList, context, getActivity());
                        lvLista.setAdapter(adapter);
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    if (adapter == null) {
                        return true;
                    }

                    // Same handling as on submit, so the list is filtered again on every
                    // keystroke.
                    if (query.trim().length() > 0) {
                        adapter.resetData();
                        if (query.length() > 0) {
                            adapter.getFilter().filter(query);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {

                        pinesList = allpinesList;
                        adapter = new AdapterUltimosPinesVendidos(pinesList, context, getActivity());
                        lvLista.setAdapter(adapter);
                    }
                    return true;
                }

            });
        } catch (Exception e) {

        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The generic activity_lista layout supplies the lvLista ListView that the load task
        // fills.
        View rootView = inflater.inflate(R.layout.activity_lista, container, false);

        context = getActivity();
        session = new SessionManager(getActivity());
        controlador = new Controlador(context);
        //Se vincula lvLista al elemento del xml llamado lvLista
        lvLista = (ListView) rootView.findViewById(R.id.lvLista);

        // Without this call the fragment's onCreateOptionsMenu is not invoked, and the search
        // listener is never attached.
        setHasOptionsMenu(true);

        // A new server load starts every time the view is created, for example when the fragment's
        // view is built again.
        GetUltimosPines ultimosPines = new GetUltimosPines();
        ultimosPines.execute();
        return rootView;

    }
}
