/*
 * Shows a list of ClienteRelevamiento items that the caller hands over in the clienteList extra,
 * with a search field that filters it. onCreate binds the full list. The search listener then
 * either filters through the adapter or, for a blank query, rebinds a new adapter over
 * allClienteList. No data is loaded from a server or the database here.
 */
package ar.com.garravex.infinito.activities.listas;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterClienteRetribuciones;
import ar.com.garravex.infinito.classes.ClienteRelevamiento;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.ArrayList;

public class ListaClienteRelevamiento extends AppCompatActivity {

    private Context context;
    private SessionManager session;
    private String rol;
    private Controlador controlador;
    private ListView lvClientes;
    private AdapterClienteRetribuciones adapter;
    /**
     * allClienteList is set only in onCreate and is the source every search reset rebinds from;
     * clienteList is the list currently handed to the adapter.
     */
    private ArrayList<ClienteRelevamiento> allClienteList, clienteList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = new SessionManager(this);
        rol = session.getRolActivo();
        controlador = new Controlador(context);
        // The theme is set before setContentView so the layout inflates with it.
        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_lista);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lvClientes = (ListView) findViewById(R.id.lvLista);
        // The cast is unchecked, so element types are not verified here. A missing extra yields
        // null.
        allClienteList = (ArrayList<ClienteRelevamiento>) getIntent().getSerializableExtra("clienteList");
        clienteList = allClienteList;
        adapter = new AdapterClienteRetribuciones(clienteList, context, ListaClienteRelevamiento.this);
        lvClientes.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        try{
            final MenuItem searchItem = menu.findItem(
                    R.id.buscar);
            // The action view must come from the menu resource; if it is absent, the cast yields
            // null and setting the listener throws, which the catch absorbs, leaving the menu
            // shown but search inert.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Non-blank queries go to the adapter's asynchronous Filter after resetData;
                    // blank or whitespace-only ones rebuild the adapter from allClienteList.
                    if (query.trim().length() > 0) {
                        adapter.resetData();
                        if (query.length() > 0) adapter.getFilter().filter(query);
                        else {
                            clienteList = allClienteList;
                            adapter = new AdapterClienteRetribuciones(clienteList, context, ListaClienteRelevamiento.this);
                            lvClientes.setAdapter(adapter);
                        }
                    }else {
                        clienteList = allClienteList;
                        adapter = new AdapterClienteRetribuciones(clienteList, context, ListaClienteRelevamiento.this);
                        lvClientes.setAdapter(adapter);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Same rule on every keystroke, so erasing the query restores the full list at
                    // once.
                    if (newText.trim().length() > 0) {
                        adapter.resetData();
                        if (newText.length() > 0) adapter.getFilter().filter(newText);
                        else adapter.notifyDataSetChanged();
                    }else {
                        clienteList = allClienteList;
                        adapter = new AdapterClienteRetribuciones(clienteList, context, ListaClienteRelevamiento.this);
                        lvClientes.setAdapter(adapter);
                    }
                    return true;
                }
            });
        }catch (Exception ex){ ex.printStackTrace(); }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves as the back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
