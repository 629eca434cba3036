/*
 * Lists the users of one account, filters them from the search box, and opens NuevoUsuarioActivity
 * to add a user. GetUsuarios runs from onResume, not onCreate, so the list is fetched again each
 * time the screen comes back to the front. Every result goes through cargarListaUsuarios, which
 * records the full list and builds a new AdapterUsuario. The search listener either filters that
 * adapter or, for a blank query, reloads the recorded list the same way. The most recent task is
 * kept in getUsuariosTask so onDestroy can hand it and its dialog to Util.cancelarTarea.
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
import ar.com.garravex.infinito.activities.clientes.NuevoUsuarioActivity;
import ar.com.garravex.infinito.adapters.AdapterUsuario;
import ar.com.garravex.infinito.classes.Usuario;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the users of the account passed in the "idClienteSelected" extra (AdapterUsuario: new
 * key, unlock, edit), with search filtering and a menu action to add a new user.
 */
public class ListaUsuariosActivity extends AppCompatActivity {

    private Context context;
    private ListView lvUsuarios;
    private AdapterUsuario adapter;
    private SessionManager session;
    private TextView tvLvEmpty;
    /**
     * Read once in onCreate from the intent. It is sent in the request, given to each adapter, and
     * passed on to the new-user screen, so a missing extra travels everywhere as null.
     */
    private String idClienteSelected;
    /**
     * The last list received from the server. A blank search rebuilds the screen from it.
     */
    private ArrayList<Usuario> allUsuarioList;
    /**
     * Replaced on each resume and each retry, so onDestroy can reach only the latest task.
     */
    private GetUsuarios getUsuariosTask;

    /**
     * Builds a new adapter each time rather than updating the old one. Calling this with
     * allUsuarioList simply re-stores the same list.
     */
    public void cargarListaUsuarios(ArrayList<Usuario> usuarioList) {
        allUsuarioList = usuarioList;
        adapter = new AdapterUsuario(usuarioList, context, this, idClienteSelected);
        lvUsuarios.setAdapter(adapter);
    }

    public void dialogReintentar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK", null);
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored in the field, so onDestroy also covers a task started from the retry
                // button.
                getUsuariosTask = new GetUsuarios();
                getUsuariosTask.execute();
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = new SessionManager(this);
        Util.setThemeRol(context, session.getRolActivo());
        setContentView(R.layout.activity_lista);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lvUsuarios = findViewById(R.id.lvLista);
        // Shown only when a load returns no users. It is not changed while the user filters.
        tvLvEmpty = findViewById(R.id.tvLvEmpty);
        idClienteSelected = getIntent().getStringExtra("idClienteSelected");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_nuevo_usuario, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.buscar));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Before the first reply arrives there is no adapter, so typing does nothing.
                if (adapter == null) {
                    return true;
                }
                // Only the blankness check trims. A query that is not blank goes to the filter
                // with its spaces, and a blank one restores the full list.
                if (s.trim().length() > 0) {
                    adapter.resetData();
                    adapter.getFilter().filter(s);
                } else {
                    cargarListaUsuarios(allUsuarioList);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return onQueryTextChange(s);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.nuevoUsuario) {
            Intent intent = new Intent(this, NuevoUsuarioActivity.class);
            // The extras mark a creation rather than an edit, for the account this screen lists.
            intent.putExtra("isEdicion", false);
            intent.putExtra("idClienteSelected", idClienteSelected);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Reloads on every resume, so the list shows what NuevoUsuarioActivity saved. */
    @Override
    protected void onResume() {
        super.onResume();
        getUsuariosTask = new GetUsuarios();
        getUsuariosTask.execute();
    }

    @Override
    protected void onDestroy() {
        if (getUsuariosTask != null) {
            // The dialog is passed along with the task so both are handled before the activity
            // goes away.
            Util.cancelarTarea(getUsuariosTask, getUsuariosTask.dialog);
        }
        super.onDestroy();
    }

    private class GetUsuarios extends AsyncTask<Void, Void, Void> {

        /**
         * Package-private rather than private, because onDestroy reads it from the outer class.
         */
        ProgressDialog dialog;
        JSONObject res;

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
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("idcliente", idClienteSelected);
                // A fixed text is sent instead of the search box's contents, so the server query
                // does not depend on the box; the search view filters only on the device.
                jsonObject.put("texto", "%%%");
                jsonObject.put("idcurrentprofile", session.getRolProfile());
                res = Connection.executeMethod(jsonObject, "Usuario/BuscarUsuariosPorCuenta", "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed before parsing, so a bad reply still clears the wait dialog.
            dialog.dismiss();
            try {
                if (res == null) {
                    dialogReintentar();
                } else if (res.getString("respuesta").equals("OK")) {
                    JSONArray array = res.getJSONArray("listausuarios");
                    ArrayList<Usuario> usuarioList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // The id must be numeric and is read as an int before becoming a String.
                        // Any missing field throws, is only logged, and leaves the previous list
                        // on screen.
                        usuarioList.add(new Usuario(object.getString("email"), String.valueOf(object.getInt("id")), object.getString("name")));
                    }
                    // Set before the adapter is replaced, so an empty reply shows the empty text
                    // over an empty list.
                    tvLvEmpty.setVisibility(usuarioList.isEmpty() ? View.VISIBLE : View.GONE);
                    cargarListaUsuarios(usuarioList);
                } else if (res.getString("respuesta").equals("ERROR")) {
                    Util.showAlertDialog(context, "ERROR", Util.getMsjError(res.getJSONArray("errores")), false, ListaUsuariosActivity.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
