/*
 * Shows messages stored in the local database, newest first, with a search box that filters the
 * list as text is typed or submitted. While the activity is started it listens for the
 * BROADCAST_LISTAR_MENSAJES action; on each broadcast it reloads the messages from the database
 * and rebuilds the adapter. allMensajeList keeps the full list so that clearing the search can
 * restore it, and an empty list shows a "no messages" label instead.
 */
package ar.com.garravex.infinito.activities.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterMensajes;
import ar.com.garravex.infinito.classes.Mensaje;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.ArrayList;

public class MensajesActivity extends AppCompatActivity {

    /**
     * The receiver for this action is registered in onStart and unregistered in onStop, so
     * broadcasts sent while the activity is stopped are not received.
     */
    public static final String BROADCAST_LISTAR_MENSAJES = "ar.com.garravex.infinito.listarmensajes";
    private Context context;
    private SessionManager session;
    private String rol;
    private ListView lvMensajes;
    private AdapterMensajes adapterMensajes;
    private Controlador controlador;
    private ArrayList<Mensaje> mensajeList, allMensajeList;
    private TextView tvSinMensajes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent().getExtras();
        context = this;
        controlador = new Controlador(this);
        session = new SessionManager(context);
        rol = session.getRolActivo();

        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_bandeja_de_entrada);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        lvMensajes = (ListView) findViewById(R.id.lv_mensajes);
        tvSinMensajes = (TextView) findViewById(R.id.tvSinMensajes);

        // The database result goes through a raw cast. The loop below walks from the last index
        // down to 0, so items [a, b, c] become [c, b, a].
        mensajeList = (ArrayList) controlador.getMensajes();
        ArrayList<Mensaje> temp = new ArrayList<>();

        // Newest messages first
        for (int i = mensajeList.size() - 1; i >= 0;) {
            temp.add(mensajeList.get(i));
            i--;
        }
        mensajeList = temp;
        // Both fields refer to the same list object here.
        allMensajeList = mensajeList;

        // With no messages no adapter is set, so adapterMensajes stays null until a broadcast or a
        // cleared search creates one.
        if(mensajeList.size() > 0) {
            adapterMensajes = new AdapterMensajes(mensajeList, context, controlador, this);
            lvMensajes.setAdapter(adapterMensajes);
        } else {
            tvSinMensajes.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);

        try {
            // The whole search setup sits in a try block, so a missing action view or a failed
            // cast only prints a trace and the menu still shows.
            SearchView sv = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.buscar));
            sv.setOnQueryTextListener( new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A non-blank query resets the adapter's data and then filters it; a blank one
                    // builds a fresh adapter from allMensajeList, which drops any filter.
                    if (query.trim().length() > 0) {
                        adapterMensajes.resetData();
                        if (query.length() > 0) {
                            adapterMensajes.getFilter().filter(query);
                        } else {
                            mensajeList = allMensajeList;
                            adapterMensajes = new AdapterMensajes(mensajeList, context, controlador, MensajesActivity.this);
                            lvMensajes.setAdapter(adapterMensajes);
                        }
                    } else {
                        mensajeList = allMensajeList;
                        adapterMensajes = new AdapterMensajes(mensajeList, context, controlador, MensajesActivity.this);
                        lvMensajes.setAdapter(adapterMensajes);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // The null check covers an empty inbox, where onCreate set no adapter. Typing
                    // then takes the else branch, which creates an adapter from the empty list.
                    if (newText.trim().length() > 0 && adapterMensajes != null) {
                        adapterMensajes.resetData();
                        if (newText.length() > 0) {
                            adapterMensajes.getFilter().filter(newText);
                        } else {
                            adapterMensajes.notifyDataSetChanged();
                        }
                    } else {
                        mensajeList = allMensajeList;
                        adapterMensajes = new AdapterMensajes(mensajeList, context, controlador, MensajesActivity.this);
                        lvMensajes.setAdapter(adapterMensajes);
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * This runs on the main thread. It reloads from the database instead of adjusting the current
     * list, so any active search filter is lost.
     */
    public BroadcastReceiver broadcastListarMensajes = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mensajeList = (ArrayList) controlador.getMensajes();
            ArrayList<Mensaje> temp = new ArrayList<>();

            for (int i = mensajeList.size() - 1; i >= 0;) {
                temp.add(mensajeList.get(i));
                i--;
            }
            mensajeList = temp;
            allMensajeList = mensajeList;

            // The list is shown even when empty, so a deleted last message disappears.
            adapterMensajes = new AdapterMensajes(mensajeList, context, controlador, MensajesActivity.this);
            lvMensajes.setAdapter(adapterMensajes);
            // The label is toggled both ways here, while onCreate only ever makes it visible.
            if(mensajeList.size() == 0) {
                tvSinMensajes.setVisibility(View.VISIBLE);
            } else {
                tvSinMensajes.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // This pairs with the registration in onStart. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay balanced.
        unregisterReceiver(broadcastListarMensajes);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like the back button instead of calling finish directly.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(broadcastListarMensajes, new IntentFilter(BROADCAST_LISTAR_MENSAJES));
    }
}
