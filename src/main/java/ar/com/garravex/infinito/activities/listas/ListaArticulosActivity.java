/*
 * Shows a searchable list of articles. onCreate takes the list from the intent's "articuloList"
 * extra, or else from the static list held by CobroDeFacturasFragment, and then starts
 * CargarListaArticulos. That task fills in each article's rubro and proveedor names from the local
 * Controlador while a progress dialog is shown. When it finishes, the list is bound to the
 * ListView through AdapterArticulos and also kept as allArticuloList. The search box then filters
 * that adapter, or rebuilds it from allArticuloList when the query is blank.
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
import android.widget.ListView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterArticulos;
import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.fragments.ventas.CobroDeFacturasFragment;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.ArrayList;

public class ListaArticulosActivity extends AppCompatActivity {
    private Context context;
    private Controlador controlador;
    private ListView lvArticulos;
    private ArrayList<Articulo> articuloList, allArticuloList;
    private AdapterArticulos adapter;
    private SessionManager session;
    private String rol;
    private CargarListaArticulos cargarTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        session = new SessionManager(context);
        rol = session.getRolActivo();
        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_lista);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Components
        lvArticulos = (ListView) findViewById(R.id.lvLista);
        //Create Controller
        controlador = new Controlador(context);
        // The extra must be an ArrayList of Articulo. Without it, the fragment's static list is
        // used, so the task below writes names into that shared list's items in place.
        ArrayList<Articulo> articulosExtra = (ArrayList<Articulo>) getIntent().getSerializableExtra("articuloList");
        if(articulosExtra != null) {
            this.articuloList = articulosExtra;
        } else {
            this.articuloList = CobroDeFacturasFragment.articuloList;
        }
        //Execute Async
        cargarTask = new CargarListaArticulos();
        // This must come after articuloList is chosen, because doInBackground iterates it. The
        // adapter stays null until onPostExecute runs.
        cargarTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it's present
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        try {
            // The SearchView is read from the inflated R.id.buscar item. Any exception while
            // wiring it is printed, and the menu is still shown.
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.buscar));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String texto) {
                    //if click
                    if (texto.trim().length() > 0) {
                        // On submit, any query with non-blank text resets the adapter and then
                        // hands the text to its filter.
                        adapter.resetData();
                        if (texto.length() > 0) {
                            adapter.getFilter().filter(texto);
                        } else {
                            articuloList = allArticuloList;
                            adapter = new AdapterArticulos(articuloList, context, ListaArticulosActivity.this);
                            lvArticulos.setAdapter(adapter);
                        }
                    } else {
                        // A blank or whitespace-only query, for example "  ", which trims to
                        // length 0, lands here. A new adapter is built over allArticuloList so the
                        // full list is shown again.
                        articuloList = allArticuloList;
                        adapter = new AdapterArticulos(articuloList, context, ListaArticulosActivity.this);
                        lvArticulos.setAdapter(adapter);
                    }
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String texto) {
                    //if writing
                    if (texto.trim().length() > 0) {
                        // While typing, the same reset-then-filter step runs on every keystroke
                        // that leaves non-blank text.
                        adapter.resetData();
                        if (texto.length() > 0) {
                            adapter.getFilter().filter(texto);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Clearing the box restores the full list in the same way as a blank
                        // submit.
                        articuloList = allArticuloList;
                        adapter = new AdapterArticulos(articuloList, context, ListaArticulosActivity.this);
                        lvArticulos.setAdapter(adapter);
                    }
                    return true;
                }
            });
        }catch(Exception e){e.printStackTrace();}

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
    protected void onDestroy() {
        // cargarTask.dialog is null until onPreExecute has run, so every link is checked.
        // Dismissing it here keeps the dialog's window from outliving the activity.
        if (cargarTask != null && cargarTask.dialog != null && cargarTask.dialog.isShowing()) {
            cargarTask.dialog.dismiss();
        }
        super.onDestroy();
    }

    //AsyncTask CargarListaArticulos
    private class CargarListaArticulos extends AsyncTask<Void, Void, Void> {
        /**
         * Read by onDestroy, which dismisses it if the activity goes away during loading.
         */
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Prepare Dialog
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            // The dialog is non-cancelable, so the list cannot be used until the names are filled
            // in.
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Two Controlador lookups are made per article, by rubro id and by proveedor id,
                // on the background thread. An exception stops the loop, leaving later articles
                // without names, but the list is still shown.
                for (int i = 0; i < articuloList.size(); i++) {
                    articuloList.get(i).setNombreRubro(controlador.getNameRubroPorId(articuloList.get(i).getIdRubro()));
                    articuloList.get(i).setNombreProveedor(controlador.getNameProveedorPorIdProveedor(articuloList.get(i).getIdProveedor()));

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            //Hide Dialog
            dialog.dismiss();
            //Asign Adapter
            allArticuloList = articuloList;
            adapter = new AdapterArticulos(articuloList, context, ListaArticulosActivity.this);
            lvArticulos.setAdapter(adapter);
        }
    }
}
