/*
 * Lists the receipts passed in the recibosList extra through AdapterCancelarRecibos and filters
 * them from the action bar's search box. The search listener swaps three pieces of shared state:
 * recibosList, allRecibosList and the adapter. A query that is not blank resets and filters the
 * current adapter. A blank query builds a new adapter over allRecibosList and sets it on the list.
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
import ar.com.garravex.infinito.adapters.AdapterCancelarRecibos;
import ar.com.garravex.infinito.classes.Recibo;
import ar.com.garravex.infinito.helpers.Util;

import java.util.ArrayList;

/**
 * Shows the receipts passed in the "recibosList" extra, with a search box that filters them.
 * Cancelling one (inside the adapter) answers result 300 so that CancelarReciboActivity reloads
 * the balances.
 */
public class ListaRecibosActivity extends AppCompatActivity {
    private Context context;
    /**
     * Taken from the rol extra and used only to pick the theme.
     */
    private String rol = "";
    private ArrayList<Recibo> recibosList = null;
    private AdapterCancelarRecibos adapter;
    private ListView lvLista;
    private ArrayList<Recibo> allRecibosList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        rol = getIntent().getStringExtra("rol");
        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_lista);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lvLista = (ListView) findViewById(R.id.lvLista);
        recibosList = (ArrayList<Recibo>) getIntent().getSerializableExtra("recibosList");
        // Both fields point to the same list object that came from the intent; the blank-query
        // branch rebuilds from it.
        allRecibosList = recibosList;
        adapter = new AdapterCancelarRecibos(recibosList, context, this);
        lvLista.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        try {
            // Any failure while wiring the search view is only logged; the menu is still shown and
            // simply has no working search.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.buscar));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return onQueryTextChange(query);
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Only the blankness check trims. A query that is not blank goes to the filter
                    // untrimmed, so "  abc" keeps its leading spaces.
                    if (newText.trim().length() > 0) {
                        adapter.resetData();
                        adapter.getFilter().filter(newText);
                    } else {
                        recibosList = allRecibosList;
                        // A new adapter drops whatever filter state the old one held. The
                        // listener's later calls use this new instance through the field.
                        adapter = new AdapterCancelarRecibos(recibosList, context, ListaRecibosActivity.this);
                        lvLista.setAdapter(adapter);
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
