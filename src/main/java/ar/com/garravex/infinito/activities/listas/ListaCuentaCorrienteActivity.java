/*
 * Loads the logged account's current-account movements once, when the screen is created, and shows
 * them in a list. onCreate applies the active role's theme, finds the list and starts
 * ObtenerCuentaCorriente. That task shows a modal wait dialog and posts the client id and active
 * role id with the session token on a background thread. Back on the UI thread it turns each entry
 * of the reply into a CuentaCorriente row for AdapterCuentaCorriente. A null reply opens
 * dialogReintentar, an empty OK list shows an alert, and an ERROR reply shows the server's
 * messages.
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
import android.widget.ListView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterCuentaCorriente;
import ar.com.garravex.infinito.classes.CuentaCorriente;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current-account movements of the logged account, loaded from "Cliente/ObtenerCuentaCorriente".
 */
public class ListaCuentaCorrienteActivity extends AppCompatActivity {

    /**
     * Holds the activity itself, because inside the task and the click listeners "this" is the
     * inner object, and the dialogs need an activity context.
     */
    private Context context;
    private SessionManager session;
    private ListView lvLista;

    /**
     * Offered after a failed connection. Cancelar leaves the screen as it is, which is an empty
     * list if nothing loaded before. Reintentar builds a new task, because an AsyncTask instance
     * can be executed only once.
     */
    public void dialogReintentar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new ObtenerCuentaCorriente().execute();
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = new SessionManager(this);
        // Runs before setContentView, so any theme it applies reaches the inflated layout.
        Util.setThemeRol(context, session.getRolActivo());
        setContentView(R.layout.activity_lista);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lvLista = (ListView) findViewById(R.id.lvLista);
        // The list stays empty until the task's reply reaches onPostExecute.
        new ObtenerCuentaCorriente().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ObtenerCuentaCorriente extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        /**
         * Stays null when building the request or the call throws, and onPostExecute reads null as
         * a connection error.
         */
        private JSONObject res;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            // Back presses and outside taps don't close it, so only the dismiss in onPostExecute
            // removes it.
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject req = new JSONObject();
                req.put("idcliente", session.getIdCliente());
                req.put("idcurrentprofile", session.getIdRolActivo());
                res = Connection.executeMethod(req, "Cliente/ObtenerCuentaCorriente", "POST", session.getToken(), session);
            } catch (Exception e) {
                // Every failure here is only logged and leaves res null, so the user is offered a
                // retry instead of seeing a crash.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed before any parsing, so the wait dialog goes away even when the reply turns
            // out to be malformed.
            dialog.dismiss();
            try {
                if (res != null) {
                    // A respuesta that is neither OK nor ERROR falls through with no message. A
                    // missing respuesta throws and is only logged.
                    if (res.getString("respuesta").equals("OK")) {
                        JSONArray array = res.getJSONArray("cuentacorriente");
                        if (array.length() > 0) {
                            ArrayList<CuentaCorriente> cuentaList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject o = array.getJSONObject(i);
                                // fecha, concepto, importe and saldo are required, and getString
                                // throws if any is absent, which drops the whole list. The other
                                // fields use opt defaults: an empty string, or false for
                                // ipnresimple.
                                cuentaList.add(new CuentaCorriente(o.getString("fecha"), o.optString("comprobante"),
                                        o.optString("abrevcomprobante"), o.getString("concepto"), o.optString("conceptodebito"),
                                        o.optString("abreviaciones"), o.getString("importe"), o.getString("saldo"),
                                        o.optString("nombrecuenta"), o.optBoolean("ipnresimple", false),
                                        o.optString("resimplecommercecuil"), o.optString("resimplecommercename"),
                                        o.optString("resimplecommerceid"), o.optString("additionalreference")));
                            }
                            lvLista.setAdapter(new AdapterCuentaCorriente(cuentaList, context, ListaCuentaCorrienteActivity.this));
                        } else {
                            // Zero movements take this alert path instead of setting an empty
                            // adapter.
                            Util.showAlertDialogAndFinish(ListaCuentaCorrienteActivity.this, context,
                                    getString(R.string.app_name), "No hay movimientos");
                        }
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, ListaCuentaCorrienteActivity.this);
                    }
                } else {
                    dialogReintentar();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
