package ar.com.garravex.infinito.activities.listas;

import android.support.v7.app.AppCompatActivity;

/**
 * Locality picker started for result (request 1) by DetallesClienteActivity; answers RESULT_OK
 * with the Serializable "localidad".
 */
public class ListaLocalidadActivity extends AppCompatActivity {
}
