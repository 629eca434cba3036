/*
 * Shows a list of Deposito objects handed over by the launching Intent and lets the action-bar
 * search box filter it. onCreate reads the list under the key "depositoList", keeps it in both
 * depositoList and allDepositoList, and attaches an AdapterDeposito. For a non-blank query the
 * search listeners ask the adapter to reset and filter. For a blank query they build a fresh
 * adapter over allDepositoList. The up arrow acts as back.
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
import ar.com.garravex.infinito.adapters.AdapterDeposito;
import ar.com.garravex.infinito.classes.Deposito;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;

import java.util.ArrayList;

public class ListaDepositosActivity extends AppCompatActivity{

    private Context context;
    private AdapterDeposito adapter;
    private ListView lvDeposito;
    private ArrayList<Deposito> depositoList;
    private ArrayList<Deposito> allDepositoList;
    private String rol;

    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;

        session = new SessionManager(context);
        rol = session.getRolActivo();
        // The theme for the active role is applied before setContentView inflates the layout.
        Util.setThemeRol(context, rol);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_lista);

        lvDeposito = (ListView) findViewById(R.id.lvLista);

        // This is an unchecked cast, so the caller must store an ArrayList of Deposito under this
        // key. Any other Serializable type causes a ClassCastException here.
        depositoList = (ArrayList<Deposito>) getIntent().getSerializableExtra("depositoList");
        // Both fields refer to the same list instance, which is what the blank-query branches fall
        // back to.
        allDepositoList = depositoList;
        adapter = new AdapterDeposito(depositoList, context, this);
        lvDeposito.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        try {
            MenuItem searchItem = menu.findItem(R.id.buscar);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            // The listeners need no null check on adapter because onCreate always creates it
            // before the framework builds the options menu.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A query made only of spaces, such as "   ", trims to length 0 and takes the
                    // rebuild branch instead of filtering.
                    if (query.trim().length() > 0) {
                        adapter.resetData();
                        if (query.length() > 0) {
                            adapter.getFilter().filter(query);
                        } else {
                            depositoList = allDepositoList;
                            adapter = new AdapterDeposito(depositoList, context, ListaDepositosActivity.this);
                            lvDeposito.setAdapter(adapter);
                        }
                    } else {
                        depositoList = allDepositoList;
                        adapter = new AdapterDeposito(depositoList, context, ListaDepositosActivity.this);
                        lvDeposito.setAdapter(adapter);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Each keystroke with non-blank text resets the adapter and then filters it by
                    // the whole query.
                    if (query.trim().length() > 0) {
                        adapter.resetData();
                        if(query.length() > 0) {
                            adapter.getFilter().filter(query);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Clearing the search box reattaches an adapter over the full list
                        // received in the Intent.
                        depositoList = allDepositoList;
                        adapter = new AdapterDeposito(depositoList, context, ListaDepositosActivity.this);
                        lvDeposito.setAdapter(adapter);
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            // If the search view cannot be obtained, the error is printed and the menu still
            // appears without filtering.
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow returns exactly as the back button does.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
