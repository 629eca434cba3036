/*
 * Shows the operations handed over in the operacionList extra through AdapterOperaciones and
 * filters them from the action bar. The theme comes from the rol extra rather than from the
 * session. Every change or submit of the search text calls resetData on the adapter before
 * applying its filter with the trimmed query.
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
import ar.com.garravex.infinito.adapters.AdapterOperaciones;
import ar.com.garravex.infinito.classes.Operacion;
import ar.com.garravex.infinito.helpers.Util;

import java.util.ArrayList;

/**
 * Shows the operations found by OperacionesFragment ("operacionList", themed by "rol"), filtered
 * through the search box in the action bar.
 */
public class ListaOperacionesActivity extends AppCompatActivity {

    private Context context;
    private ListView lvLista;
    private AdapterOperaciones adapter;
    private ArrayList<Operacion> operacionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Runs before setContentView, using the role named by the caller, so any theme it applies
        // reaches the layout.
        Util.setThemeRol(context, getIntent().getStringExtra("rol"));
        setContentView(R.layout.activity_lista);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lvLista = (ListView) findViewById(R.id.lvLista);

        // The cast is unchecked: the extra must hold an ArrayList of Operacion, otherwise the
        // error only appears when the adapter reads an element.
        operacionList = (ArrayList<Operacion>) getIntent().getSerializableExtra("operacionList");
        adapter = new AdapterOperaciones(operacionList, context, this);
        lvLista.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.buscar));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting runs the same code as typing, so pressing search gives the same list
                // as the last keystroke.
                return onQueryTextChange(s);
            }

            @Override
            public boolean onQueryTextChange(String s) {
                adapter.resetData();
                // Trimmed, so spaces typed around the query don't change the result, and a blank
                // query reaches the filter as an empty string.
                adapter.getFilter().filter(s.trim());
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
