package ar.com.garravex.infinito.activities.recargas;

import android.os.Bundle;
import android.widget.EditText;

import ar.com.garravex.infinito.R;

/**
 * DirecTV top-up (form 3): the SUBE form with a customer number instead of a card, so without the
 * 16 digits and the check digit. Sends aux1 = the number and the amount.
 */
public class RecargaDirecTVActivity extends RecargaSubeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EditText) findViewById(R.id.etNumeroTarjeta)).setHint("Número de cliente");
    }

    @Override
    protected boolean esTarjetaSube() {
        return false;
    }
}
