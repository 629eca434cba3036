package ar.com.garravex.infinito.activities.recargas;

import android.os.Bundle;
import android.view.View;

import ar.com.garravex.infinito.R;

/**
 * Cell phone top-up (form 1): the Córdoba parking form without the plate. Sends aux1 = prefijo,
 * aux2 = numero and the amount from montosFijos or the free field.
 */
public class RecargaCelularActivity extends RecargaEstacionamientoCordobaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.etPatente).setVisibility(View.GONE);
    }

    @Override
    protected boolean conPatente() {
        return false;
    }
}
