package ar.com.garravex.infinito.activities.recargas;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.fragments.ventas.EstacionarJuninFragment;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;

/**
 * Junín parking (form 12): hosts EstacionarJuninFragment, which does the whole job, in
 * R.id.container.
 */
public class RecargaEstacionamientoJuninActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.setThemeRol(this, new SessionManager(this).getRolActivo());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recarga_estacionamiento_junin);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Articulo art = (Articulo) getIntent().getExtras().getSerializable("articulo");
        setTitle(art.getNombre());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new EstacionarJuninFragment()).commit();
        }
    }

    // The fragment (and the home it shows after a sale) looks up the main screen's items, so the
    // same menu is inflated here; only actualizar, which the home handles, stays visible.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.actualizar);
        }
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
