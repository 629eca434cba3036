/*
 * Searches the server's localities by typed text and lists the matches. Tapping the search row
 * checks that the text has at least three characters, then starts a GetLocalidades task with that
 * text. The task posts the text and the role profile id, then fills the list through
 * AdapterLocalidades from the reply's localidades array. A null reply opens dialogReintentar,
 * which repeats the search with whatever the box holds at that moment. An ERROR reply shows the
 * server's messages in an alert.
 */
package ar.com.garravex.infinito.activities.listas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterLocalidades;
import ar.com.garravex.infinito.classes.Localidad;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Locality picker (DetallesClienteActivity, NuevaTerminalActivity, the account wizard): searches
 * the server's localities by text; a row tap returns RESULT_OK with the Serializable "localidad"
 * (AdapterLocalidades).
 */
public class ListaLocalidadActivity extends AppCompatActivity {

    /**
     * Kept so the click listeners and the inner task can reach an activity context.
     */
    private Context context;
    private SessionManager session;
    private EditText etBuscar;
    private ListView lvLocalidades;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = new SessionManager(this);
        // Runs before setContentView, so any theme it applies reaches the inflated layout.
        Util.setThemeRol(context, session.getRolActivo());
        setContentView(R.layout.activity_buscar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        etBuscar = (EditText) findViewById(R.id.etBuscar);
        lvLocalidades = (ListView) findViewById(R.id.listView);
        LinearLayout llBuscar = (LinearLayout) findViewById(R.id.llBuscar);
        // Searches start only from a tap on the llBuscar row, not from the keyboard's action key.
        llBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is raw characters, spaces included: "ab " has three and passes, while
                // "ab" shows the toast. Each valid tap starts its own task, so repeated taps run
                // repeated searches.
                if (etBuscar.getText().toString().length() >= 3) {
                    new GetLocalidades(etBuscar.getText().toString()).execute();
                } else {
                    Toast.makeText(context, "Debe ingresar al menos tres letras", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void dialogReintentar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        // A null listener means OK only closes the dialog.
        builder.setNegativeButton("OK", null);
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the box again at tap time, so if the user edited the text, the retry
                // searches the new text rather than the one that failed.
                new GetLocalidades(etBuscar.getText().toString()).execute();
            }
        });
        builder.show();
    }

    private class GetLocalidades extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;
        /**
         * Fixed when the task is built, so the background thread reads a plain String and never
         * touches the EditText.
         */
        private String texto;

        GetLocalidades(String texto) {
            this.texto = texto;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("texto", texto);
                obj.put("idcurrentprofile", session.getRolProfile());
                res = Connection.executeMethod(obj, "Cliente/BuscarLocalidades", "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed before parsing, so a malformed reply still removes the wait dialog.
            dialog.dismiss();
            try {
                if (res == null) {
                    dialogReintentar();
                } else if (res.getString("respuesta").equals("OK")) {
                    JSONArray array = res.getJSONArray("localidades");
                    // An empty result shows the toast and still falls through to set an empty
                    // adapter, which clears the rows of an earlier search.
                    if (array.length() == 0) {
                        Toast.makeText(context, "No se encontraron localidades", Toast.LENGTH_SHORT).show();
                    }
                    ArrayList<Localidad> localidades = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject l = array.getJSONObject(i);
                        // The id must be numeric and is read as an int before becoming a String. A
                        // missing field or a non-numeric id throws, and the list then keeps the
                        // previous search's rows.
                        localidades.add(new Localidad(l.getString("codpostal"), l.getString("provincia"),
                                String.valueOf(l.getInt("id")), l.getString("name")));
                    }
                    lvLocalidades.setAdapter(new AdapterLocalidades(localidades, context, ListaLocalidadActivity.this));
                } else if (res.getString("respuesta").equals("ERROR")) {
                    Util.showAlertDialog(context, getString(R.string.app_name), Util.getMsjError(res.getJSONArray("errores")), false, ListaLocalidadActivity.this);
                }
            } catch (Exception e) {
                // Parsing failures are only logged, so the user sees no message.
                e.printStackTrace();
            }
        }
    }
}
