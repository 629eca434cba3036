/*
 * Lets the user search articles of one product type and browse the matches. Typing at least three
 * characters and tapping the search row runs GetArticulos. That task loads matching articles from
 * the local Controlador, fills in each article's rubro and supplier names, and then binds them
 * through AdapterArticulos. Once results exist, the action-bar SearchView narrows them in place
 * through the adapter's filter. A blank query rebuilds the adapter over allArticuloList, the last
 * non-empty load.
 */
package ar.com.garravex.infinito.activities.buscadores;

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
import ar.com.garravex.infinito.adapters.AdapterArticulos;
import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.ArrayList;

/**
 * The type Buscar articulo activity.
 */
public class BuscarArticuloActivity extends AppCompatActivity {
    private Context context;
    private SessionManager session;
    private Controlador controlador;
    private EditText etBuscar;
    private LinearLayout llBuscar;
    private ArrayList<Articulo> articuloList;
    /**
     * Holds the last non-empty load result. Blank SearchView queries rebuild the adapter from it.
     */
    private ArrayList<Articulo> allArticuloList;
    private ListView lv;
    private String rol;
    /**
     * Stays null until a load returns at least one article. Until then the SearchView listeners do
     * nothing.
     */
    private AdapterArticulos adapter;
    private String tipoProducto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        this.session = new SessionManager(this);
        // The active role is read from the session and passed to Util.setThemeRol before the
        // layout is inflated.
        this.rol=session.getRolActivo();
        this.controlador=new Controlador(this.context);
        Util.setThemeRol(this.context,rol);
        setContentView(R.layout.activity_buscar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.etBuscar=(EditText)findViewById(R.id.etBuscar);
        this.llBuscar=(LinearLayout)findViewById(R.id.llBuscar);
        this.lv=(ListView)findViewById(R.id.listView);
        this.etBuscar.setHint("Buscar articulo");
        // The starting intent must carry extras; getExtras() is dereferenced directly, so an
        // intent without them fails here.
        this.tipoProducto=getIntent().getExtras().getString("tipoProducto");

        this.llBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads run only for three or more characters. For example, "ab" shows the toast
                // and queries nothing.
                if(etBuscar.getText().toString().length()>=3){
                    new GetArticulos(etBuscar.getText().toString(),tipoProducto).execute();
                }else{
                    Toast.makeText(context, "Debe ingresar al menos tres letras", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        try {
            MenuItem searchActions = menu.findItem(R.id.buscar);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActions);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Nothing has been loaded yet, so there is nothing to filter.
                    if (adapter == null) {
                        return true;
                    }
                    // A non-blank query resets the adapter to its full data and then filters it. A
                    // query of only spaces, such as "   ", instead replaces the adapter with one
                    // over allArticuloList and attaches it.
                    if(s.trim().length() > 0){
                        adapter.resetData();
                        if (s.length() > 0) {
                            adapter.getFilter().filter(s);
                            return true;
                        } else {
                            articuloList = allArticuloList;
                            adapter = new AdapterArticulos(articuloList, context, BuscarArticuloActivity.this);
                        }

                    }else{
                        articuloList = allArticuloList;
                        adapter = new AdapterArticulos(articuloList, context, BuscarArticuloActivity.this);
                    }
                    lv.setAdapter(adapter);
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String s) {
                    if (adapter == null) {
                        return true;
                    }

                    // Same rule as on submit, applied on every keystroke, so the list follows the
                    // text as it is typed.
                    if(s.trim().length() > 0){
                        adapter.resetData();
                        if (s.length() > 0) {
                            adapter.getFilter().filter(s);
                        } else {
                            adapter.notifyDataSetChanged();
                        }

                    }else{
                        articuloList = allArticuloList;
                        adapter = new AdapterArticulos(articuloList, context, BuscarArticuloActivity.this);
                        lv.setAdapter(adapter);
                    }
                    return true;
                }

            });
        } catch (Exception e) {
            // Any failure while wiring the SearchView is printed, and the menu is still shown.
            e.printStackTrace();
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }else
            return super.onOptionsItemSelected(item);
    }

    /**
     * The type Get articulos.
     */
    private class GetArticulos extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private String name;
        private String tipoProducto;

        public GetArticulos(String name,String tipoProducto){
            this.name=name;
            this.tipoProducto=tipoProducto;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The cast requires getArticulosByText to return an ArrayList. The result is written
            // to the activity field that onPostExecute reads.
            articuloList= (ArrayList<Articulo>) controlador.getArticulosByText(name,tipoProducto);
            // Each article needs two extra lookups, one for the rubro name and one for the
            // supplier name. For example, 50 matches cost 100 further queries.
            for (int i = 0; i <articuloList.size() ; i++) {
                articuloList.get(i).setNombreRubro(controlador.getNameRubroPorId(articuloList.get(i).getIdRubro()));
                articuloList.get(i).setNombreProveedor(controlador.getNameProveedorPorIdProveedor(articuloList.get(i).getIdProveedor()));
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog=new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            // The dialog cannot be dismissed by the user, so the screen stays blocked until
            // onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();

            // Only a non-empty result replaces allArticuloList and the adapter. An empty result
            // leaves the previous list on screen and shows a toast.
            if(articuloList.size()>0){
                allArticuloList=articuloList;
                adapter=new AdapterArticulos(articuloList,context,BuscarArticuloActivity.this);
                lv.setAdapter(adapter);
            }else{
                Toast.makeText(context, "No hay articulos", Toast.LENGTH_SHORT).show();
            }

        }
    }






}
