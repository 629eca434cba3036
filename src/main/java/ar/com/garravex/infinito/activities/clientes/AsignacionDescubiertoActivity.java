/*
 * Screen for changing two limits on one client, received through the intent, and sending them to
 * the server. onCreate fills the two editable fields and the balance labels from the
 * ClienteAsigDescubierto. The save button starts the inner AsyncTask, which builds a JSON body
 * from the session and the field texts and posts it from a background thread. Back on the UI
 * thread it shows a success summary, the server's error list, or a retry dialog when no response
 * object came back. The static context field holds the activity and is used by the task and every
 * dialog.
 */
package ar.com.garravex.infinito.activities.clientes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.ClienteAsigDescubierto;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsignacionDescubiertoActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; the task and the dialogs build their ProgressDialog and
     * AlertDialogs from it, so it must be assigned before any of them run.
     */
    private static Context context;
    private TextView tvCliente;
    private EditText etDescubiertoAsignado;
    private TextView tvSaldo;
    private TextView tvSaldoDisponible;
    private EditText etMaximoAsignado;
    private Button btnGuardar;

    private LinearLayout cvSaldo;

    private String rol = "";
    private SessionManager session;
    private Controlador controlador;
    /**
     * Client read from the intent; its id goes into the request body and its balances refill the
     * labels when a retry is cancelled.
     */
    ClienteAsigDescubierto clienteDescubierto;

    /**
     * Sends both new values in one request; res stays null when the call throws or returns null,
     * and onPostExecute treats that as a connection error.
     */
    private class AsignacionDeDescubierto extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private String nuevoDescubierto;
        private String nuevomaxdesc;
        private JSONObject res;

        /**
         * Both values are kept as raw field text and sent as strings, with no parsing or range
         * check here.
         */
        public AsignacionDeDescubierto(String nuevoDescubierto, String nuevomaxdesc) {
            this.nuevoDescubierto = nuevoDescubierto;
            this.nuevomaxdesc = nuevomaxdesc;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject json = new JSONObject();
                json.put("idusuario", session.getIdUsuario());
                json.put("codterminal", session.getCodigoTerminal());
                json.put("idclientehijo", clienteDescubierto.getIdCliente());
                json.put("nuevodescubierto", nuevoDescubierto);
                json.put("nuevomaxdescdep", nuevomaxdesc);

                // Blocking network call, made here because doInBackground runs off the UI thread;
                // an exception is only printed, leaving res null.
                res = Connection.executeMethod(
                        json,
                        "Cliente/AsignacionDeDescubierto",
                        "POST",
                        session.getToken(),
                        session);
            } catch (Exception err) {
                err.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            // Not cancelable, so the user cannot start a second request while this one is running.
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed before the response is read, so the spinner closes on every outcome,
            // including the exceptions caught below.
            dialog.dismiss();
            try {
                if (res != null) {
                    // Only "OK" and "ERROR" are handled; any other value shows nothing after the
                    // spinner closes, and a missing key throws a JSONException that is only
                    // printed.
                    if (res.getString("respuesta").equals("OK")) {
                        String numerocomprobante = res.getString("numerocomprobante");
                        String nombrecuenta = res.getString("nombrecuenta");
                        double saldo = res.getDouble("saldo");
                        double disponible = res.getDouble("disponible");
                        double saldologueado = res.getDouble("saldologueado");

                        // The pattern keeps two decimals and at least one integer digit, so 1234.5
                        // becomes "1234.50" and 0.456 becomes "0.46"; the decimal separator
                        // follows the default locale.
                        NumberFormat df = new DecimalFormat("#0.00");
                        String newSaldo = df.format(saldo);
                        String newDisponible = df.format(disponible);
                        String newSaldoLogueado = df.format(saldologueado);

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle(R.string.app_name);
                        alertDialogBuilder.setIcon(R.mipmap.ic_launcher_infinito);
                        alertDialogBuilder.setMessage(
                                "Operación realizada con éxito\n\n" +
                                        "Comprobante: " + numerocomprobante + "\n" +
                                        "Cliente: " + nombrecuenta + "\n" +
                                        "Saldo: $ " + newSaldo + "\n" +
                                        "Disponible: $ " + newDisponible + "\n" +
                                        "Su saldo es: $ " + newSaldoLogueado);
                        // Confirming leaves the screen through the back action, with result 1 so
                        // the list refreshes the balance.
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setResult(1);
                                onBackPressed();
                            }
                        });

                        // Not cancelable, so the OK button, which sets the result, is the only way
                        // to close it.
                        alertDialogBuilder.setCancelable(false);
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    } else if (res.getString("respuesta").equals("ERROR")) {
                        // The server's error array is turned into one message by Util.getMsjError.
                        JSONArray jsonArray = res.getJSONArray("errores");
                        Util.showAlertDialog(
                                context,
                                context.getString(R.string.app_name),
                                Util.getMsjError(jsonArray),
                                false,
                                AsignacionDescubiertoActivity.this);
                    }
                } else {
                    // A null response means no answer was parsed, so the user chooses between
                    // retrying and giving up.
                    dialogReintentar();
                }
            } catch (Exception err) {
                err.printStackTrace();
            }

        }

    }

    /**
     * Cancel leaves the screen open, warns that the earlier operation may have gone through, and
     * rewrites the balance labels with the values received in the intent. Retry sends the current
     * text of both fields, so edits made after the failure are what gets sent.
     */
    public void dialogReintentar() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle(R.string.app_name);
        builder1.setMessage("Error de conexión");
        builder1.setIcon(R.drawable.ic_error_black_24dp);
        builder1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Toast.makeText(context, "Verifique el estado de la operación anterior", Toast.LENGTH_LONG).show();
                tvSaldo.setText("$ " + clienteDescubierto.getSaldo());
                tvSaldoDisponible.setText("$ " + clienteDescubierto.getSaldoDisponible());
            }
        });

        builder1.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Stores the string "true" as the retry flag in the session before sending again.
                session.setIsApiRetry("true");
                new AsignacionDeDescubierto(etDescubiertoAsignado.getText().toString(), etMaximoAsignado.getText().toString()).execute();
            }
        });
        builder1.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned first because the theme helper and the style helpers below all take this
        // context.
        context = this;

        session = new SessionManager(this);

        rol = session.getRolActivo();

        // Runs before setContentView inflates the layout, so any theme it applies to the context
        // can take effect on the views.
        Util.setThemeRol(context, rol);

        setContentView(R.layout.activity_cliente_asig_descubierto);

        // The up arrow is handled in onOptionsItemSelected as a normal back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keeps the keyboard closed on entry even though the two edit fields can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        tvCliente = findViewById(R.id.tvCliente);
        etDescubiertoAsignado = findViewById(R.id.etDescubiertoAsignado);
        tvSaldo = findViewById(R.id.tvSaldo);
        tvSaldoDisponible = findViewById(R.id.tvSaldoDisponible);
        etMaximoAsignado = findViewById(R.id.etMaximo);
        btnGuardar = findViewById(R.id.btnGuardar);

        cvSaldo = findViewById(R.id.cvSaldo);

        Util.setStyleButton(context, rol, btnGuardar);
        Util.setStyleCardViewSaldo(context, rol, cvSaldo);

        Intent intent = getIntent();
        // The launching screen must put a ClienteAsigDescubierto under "ca"; without it the calls
        // below fail on null.
        clienteDescubierto = (ClienteAsigDescubierto) intent.getSerializableExtra("ca");

        tvCliente.setText(clienteDescubierto.getNombre());

        // Commas become dots, so "1500,00" is shown as "1500.00"; setSelection then puts the
        // cursor at the end of the text.
        etDescubiertoAsignado.setText(clienteDescubierto.getDescubierto().replaceAll(",", "."));
        etDescubiertoAsignado.setSelection(etDescubiertoAsignado.getText().toString().length());

        etMaximoAsignado.setText(clienteDescubierto.getDescubiertoDepo().replaceAll(",", "."));
        etMaximoAsignado.setSelection(etMaximoAsignado.getText().toString().length());

        tvSaldo.setText("$ " + clienteDescubierto.getSaldo());
        tvSaldoDisponible.setText("$ " + clienteDescubierto.getSaldoDisponible());

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new task; the non-cancelable progress dialog covers the screen
                // while it runs.
                new AsignacionDeDescubierto(etDescubiertoAsignado.getText().toString(), etMaximoAsignado.getText().toString()).execute();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow behaves like the back button and is reported as handled by
            // returning true.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
