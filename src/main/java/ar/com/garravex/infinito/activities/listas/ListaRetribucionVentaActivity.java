/*
 * Shows the RetribucionVenta list passed in the retribuciones extra through
 * AdapterListRetribucionVenta and filters it from the action bar. The theme follows the session's
 * active role. Each change or submit of the search text calls resetData on the adapter, then
 * filters with the trimmed query.
 */
package ar.com.garravex.infinito.activities.listas;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterListRetribucionVenta;
import ar.com.garravex.infinito.classes.RetribucionVenta;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;

import java.util.ArrayList;

/**
 * Shows the commissions by sales passed under "retribuciones" by FiltroRetribucionesVentaActivity,
 * searchable from the action bar.
 */
public class ListaRetribucionVentaActivity extends AppCompatActivity {

    /**
     * A field because the search listener built in onCreateOptionsMenu needs it. onCreate runs
     * first, so the field is set by the time the menu exists.
     */
    private AdapterListRetribucionVenta adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A short-lived SessionManager is created only to read the active role. It runs before
        // setContentView so any theme it applies reaches the layout.
        Util.setThemeRol(this, new SessionManager(this).getRolActivo());
        setContentView(R.layout.activity_lista);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The cast is unchecked: the extra must be an ArrayList of RetribucionVenta, otherwise the
        // failure appears only when an element is read.
        ArrayList<RetribucionVenta> retribucionVentaList =
                (ArrayList<RetribucionVenta>) getIntent().getSerializableExtra("retribuciones");
        adapter = new AdapterListRetribucionVenta(retribucionVentaList, this, this);
        ((ListView) findViewById(R.id.lvLista)).setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.buscar));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting reuses the change handler, so both paths filter the same way.
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // A blank query gives the whole list back.
                adapter.resetData();
                adapter.getFilter().filter(query.trim());
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
