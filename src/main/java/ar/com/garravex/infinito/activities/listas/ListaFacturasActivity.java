/*
 * Shows the Factura list passed in the Intent under "facturaslist", with no search box.
 * AdapterFactura also receives the "pagoParcial" string from the same Intent. The up arrow acts as
 * back.
 */
package ar.com.garravex.infinito.activities.listas;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterFactura;
import ar.com.garravex.infinito.classes.Factura;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;

import java.util.List;

public class ListaFacturasActivity extends AppCompatActivity{


    private Context context;

    private AdapterFactura adapter;

    private ListView lvFacturas;

    private List<Factura> facturaList;

    private String rol;
    private SessionManager session;
    private String codBarra;

    /**
     * The empty-string default is overwritten in onCreate. getStringExtra returns null when the
     * Intent has no "pagoParcial" extra.
     */
    private String pagoParcial = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;

        session = new SessionManager(context);
        rol = session.getRolActivo();
        Util.setThemeRol(context, rol);

        setContentView(R.layout.activity_lista);

        lvFacturas = (ListView) findViewById(R.id.lvLista);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // This unchecked cast requires the sender to put a Serializable List of Factura under
        // "facturaslist".
        facturaList = (List<Factura>) getIntent().getSerializableExtra("facturaslist");

        pagoParcial = getIntent().getStringExtra("pagoParcial");

        // pagoParcial is handed to the adapter exactly as read from the Intent, which may be null.
        adapter = new AdapterFactura(facturaList, context, this, pagoParcial);
        lvFacturas.setAdapter(adapter);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Pressing up returns as the back button does.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
