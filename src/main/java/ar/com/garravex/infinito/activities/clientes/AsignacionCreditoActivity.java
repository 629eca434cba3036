/*
 * Edits the credit assigned to the client account passed in the "ca" extra, showing its name,
 * current credit, balance and available balance. Guardar hands the typed value to
 * AsignacionCredito, which posts it to Cliente/AsingarCreditoCliente together with the user,
 * terminal, client and profile ids. An "OK" reply shows a receipt with balances rounded to two
 * decimals; confirming it sets result 1 and leaves. An "ERROR" reply shows the server's messages.
 * No reply opens dialogReintentar, which marks the session as retrying before sending again.
 */
package ar.com.garravex.infinito.activities.clientes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import ar.com.garravex.infinito.classes.ClienteAsigCredito;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsignacionCreditoActivity extends AppCompatActivity {
    private TextView tvCliente;
    private Context context;
    private ClienteAsigCredito ca;
    private EditText etCreditoAsignado;
    private Button btnGuardar;
    private Controlador controlador;
    private TextView tvSaldo;
    private TextView tvSaldoDisponible;
    private SessionManager session;
    private LinearLayout cvSaldo;
    private String rol = "";

    /**
     * Shown when the credit request got no reply. Cancelar warns that the previous operation may
     * still have gone through and puts the stored credit back in the field. Reintentar sets the
     * session's API retry flag to "true" and then resends whatever is currently typed.
     */
    public void dialogReintentar()    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                Toast.makeText(context, "Verifique el estado de la operación anterior", Toast.LENGTH_LONG).show();

                // Restores the stored credit value, with the same comma-to-dot replacement applied
                // in onCreate.
                etCreditoAsignado.setText(ca.getCreditoAsignado().replaceAll(",","."));
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                session.setIsApiRetry("true");
                new AsignacionCredito(etCreditoAsignado.getText().toString()).execute();


            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        session = new SessionManager(this);

        //Recuperar rol activo
        rol = session.getRolActivo();

        // Applied before setContentView so the layout inflates with the active role's theme.
        Util.setThemeRol(context, rol);

        setContentView(R.layout.activity_cliente_asig_credito);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Ocultar teclado
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        tvCliente = (TextView) findViewById(R.id.tvCliente);
        etCreditoAsignado = (EditText) findViewById(R.id.etCreditoAsignado);
        tvSaldoDisponible = (TextView) findViewById(R.id.tvSaldoDisponible);
        tvSaldo = (TextView) findViewById(R.id.tvSaldo);
        tvSaldoDisponible = (TextView) findViewById(R.id.tvSaldoDisponible);
        btnGuardar = (Button) findViewById(R.id.btnGuardar);

        cvSaldo = (LinearLayout) findViewById(R.id.cvSaldo);

        // Button and balance card are styled per role as well, after the views are bound.
        Util.setStyleButton(context, rol, btnGuardar);
        Util.setStyleCardViewSaldo(context, rol, cvSaldo);


        // Everything below reads from this object, so the screen depends on the caller always
        // passing "ca".
        ca = (ClienteAsigCredito) getIntent().getSerializableExtra("ca");


        tvCliente.setText(ca.getName());

        // Shown with commas turned into dots, e.g. "1500,50" appears as "1500.50", and the cursor
        // is moved to the end of it.
        etCreditoAsignado.setText(ca.getCreditoAsignado().replaceAll(",","."));
        etCreditoAsignado.setSelection(etCreditoAsignado.getText().toString().length());
        tvSaldo.setText("$ "+ca.getSaldo());
        tvSaldoDisponible.setText("$ "+ca.getSaldoDisponible());

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text goes out exactly as typed; this class does no local check, so an empty
                // field is sent as an empty string.
                new AsignacionCredito(etCreditoAsignado.getText().toString()).execute();


            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * Sends the credit change. onPreExecute shows a non-cancelable progress dialog, doInBackground
     * posts the request, and onPostExecute closes the dialog and handles the reply. res stays null
     * if the call throws, which leads to the retry dialog.
     */
    private class AsignacionCredito extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONObject res;
        private String asigCredito;


        public AsignacionCredito(String asigCredito) {
            this.asigCredito = asigCredito;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject jData = new JSONObject();
                jData.put("idusuario", session.getIdUsuario());
                jData.put("codterminal", session.getCodigoTerminal());
                // Identifies the client whose credit changes, taken from the object passed in the
                // intent.
                jData.put("idclientehijo", ca.getId());
                jData.put("creditoasignado", asigCredito);
                jData.put("idcurrentprofile", session.getRolProfile());
                res = Connection.executeMethod(jData, "Cliente/AsingarCreditoCliente", "POST",
                        session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed first so the progress dialog closes on every path, including a missing
            // reply.
            dialog.dismiss();

            try {
                if (res!=null) {
                    String respuesta=res.getString("respuesta");
                    if (respuesta.equals("OK")) {
                        String numeroComprobante = res.getString("numerocomprobante");
                        String nombreCuenta = res.getString("nombrecuenta");
                        double saldo = res.getDouble("saldo");
                        double disponible = res.getDouble("disponible");
                        double saldoLogueado = res.getDouble("saldologueado");

                        //Formateo nro con 2 decimales
                        NumberFormat formatter = new DecimalFormat("#0.00");
                        String strSaldo=formatter.format(saldo);
                        String strDisponible=formatter.format(disponible);
                        String strSaldoLogueado=formatter.format(saldoLogueado);

                        // Reports the receipt number, the account and its new balances, plus the
                        // logged-in user's own balance.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.app_name);
                        builder.setIcon(R.mipmap.ic_launcher_infinito);
                        builder.setMessage("Operación realizada con éxito"
                                + "\n\nComprobante: " + numeroComprobante + "\nCliente: " + nombreCuenta
                                + "\nSaldo: $ " + strSaldo + "\nDisponible: $ " + strDisponible
                                + "\nSu saldo es: $ " + strSaldoLogueado);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {

                                // Result 1 is set before leaving, so the calling screen can tell
                                // that the credit was changed.
                                setResult(1);
                                onBackPressed();

                            }
                        });
                        // Non-cancelable, so the only way out is OK, which is the path that sets
                        // the result.
                        builder.setCancelable(false);
                        builder.show();



                    } else if (respuesta.equals("ERROR")) {
                        // The server's error list is turned into one message and shown in an
                        // alert.
                        JSONArray errors = res.getJSONArray("errores");
                        String msgError = Util.getMsjError(errors);
                        Util.showAlertDialog(context, context.getString(R.string.app_name), msgError, false, AsignacionCreditoActivity.this);
                    }
                }  else {
                    // A missing reply leaves it unclear whether the change was applied, so the
                    // retry dialog is shown instead of an error.
                    dialogReintentar();
                }


            }  catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //loading
            dialog = new ProgressDialog(context );
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();

        }
    }



}
