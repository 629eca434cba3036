/*
 * Sells a top-up for the article passed in the launching intent, tied to a customer identified by
 * document type and number. The user first verifies the document with the Validar task, which
 * shows the customer name in tvCliente on success. That text is the only flag the Recargar button
 * checks, and editing the document number clears it, so changing the number forces a new
 * verification. After confirmation, VenderRecarga posts the sale with a fresh transaction number.
 * When no response arrives, VerificarEstadoRecargaCodigoExterno looks up the outcome by that same
 * number, and dialogReintentar repeats the step that failed, using numeroTransaccionPendiente as
 * shared state. A successful sale ends in a ticket dialog that can send the text to a printer and
 * then finish the activity.
 */
package ar.com.garravex.infinito.activities.recargas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.helpers.DataJSON;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecargaGranDTActivity extends AppCompatActivity {

    /**
     * Codes passed to dialogReintentar to choose which request the Reintentar button repeats.
     */
    private static final int TASK_VALIDAR = 0;
    private static final int TASK_VERIFICAR = 2;
    /**
     * Set only when a status check gets no response; the Reintentar button reads it back so the
     * retry looks up the same sale.
     */
    private String numeroTransaccionPendiente;
    private Context context;
    private SessionManager session;
    private String rol;
    private Spinner spTipoDoc;
    private EditText etNdoc;
    private EditText etImporte;
    private Button btnRecargar;
    private LinearLayout llVerificar;
    /**
     * Read from the intent extras in onCreate; its id goes into the validation and sale requests,
     * and its name into the title and confirmation text.
     */
    private Articulo art;
    /**
     * Besides showing the customer, its text acts as the verification flag: btnRecargar proceeds
     * only while it is non-empty.
     */
    private TextView tvCliente;
    /**
     * One-based code of the spinner position as a string, written by the item-selected listener
     * and sent as the document type.
     */
    private String tipoDocSelected;

    /**
     * Shows a connection error dialog. The intento value selects what Reintentar repeats:
     * TASK_VALIDAR validates again, TASK_VERIFICAR repeats the status check of the pending sale.
     */
    public void dialogReintentar(final int intento) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling leaves the outcome of the failed request unknown, so the user is told
                // to check the previous operation before the inputs are cleared.
                Util.showAlertDialog(context, context.getString(R.string.app_name), "Verifique el estado de la operación anterior", true, RecargaGranDTActivity.this);
                resetValues();
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (intento == TASK_VALIDAR) {
                    String numDoc = etNdoc.getText().toString();
                    // Reads the document number from the field again, so a retry validates
                    // whatever the field holds now.
                    new Validar(tipoDocSelected, numDoc).execute();
                } else if (intento == TASK_VERIFICAR) {
                    new VerificarEstadoRecargaCodigoExterno(numeroTransaccionPendiente).execute();
                }
            }
        });
        builder.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Kept in a field so dialogs and the inner AsyncTask classes can build UI with the
        // activity context.
        context = this;
        session = new SessionManager(this);
        rol = session.getRolActivo();
        // Called before setContentView; any theme it applies can only affect views inflated after
        // this point.
        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_recarga_grandt);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        spTipoDoc = (Spinner) findViewById(R.id.spTipoDoc);
        etNdoc = (EditText) findViewById(R.id.etNDoc);
        tvCliente = (TextView) findViewById(R.id.tv_cliente);
        etImporte = (EditText) findViewById(R.id.et_importe);
        btnRecargar = (Button) findViewById(R.id.btnRecargar);
        llVerificar = (LinearLayout) findViewById(R.id.llVerificar);
        Util.setStyleButton(context, rol, btnRecargar);

        // The activity must be started with a Serializable Articulo under the key "articulo";
        // everything below depends on it.
        art = (Articulo) getIntent().getExtras().getSerializable("articulo");
        setTitle("Recarga " + art.getNombre());
        // The order of this array defines the codes sent to the server: position 0 (DNI) becomes
        // "1", LC becomes "2", LE becomes "3".
        String[] listDoc = {"DNI", "LC", "LE"};

        ArrayAdapter<String> adapterTipoDoc = new ArrayAdapter<>(context, R.layout.spinner_customer, listDoc);
        spTipoDoc.setAdapter(adapterTipoDoc);
        spTipoDoc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: choosing "LE" at position 2 stores "3"; the adapter's initial selection
                // normally fires this too, so the field starts as "1".
                tipoDocSelected = String.valueOf(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        llVerificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String numDoc = etNdoc.getText().toString();
                // Only emptiness is checked locally; the server decides whether the document is
                // valid.
                if (numDoc.length() > 0) {
                    new Validar(tipoDocSelected, numDoc).execute();
                } else {
                    Toast.makeText(context, "Ingrese documento", Toast.LENGTH_SHORT).show();
                }
            }
        });

        etNdoc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit, including the clear done by resetValues, hides the verified customer,
                // so btnRecargar blocks until the document is verified again.
                tvCliente.setText("");
                tvCliente.setVisibility(View.GONE);
            }
        });
        btnRecargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String importe = etImporte.getText().toString();
                String cliente = tvCliente.getText().toString();
                String numDoc = etNdoc.getText().toString();
                // The amount is not checked for format or range here; a non-empty string with a
                // verified customer is enough to reach the confirmation dialog.
                if (!importe.isEmpty() && !cliente.isEmpty()) {
                    String importeFormateado;
                    // Only the parsing and formatting are inside the try. For example, "50" is shown as 50.00
                    // (with the device locale's decimal separator) in the confirmation, while the
                    // raw string is what gets sent as importe.
                    NumberFormat formatter = new DecimalFormat("#0.00");
                    try {
                        double doubleExample = Double.parseDouble(importe);
                        importeFormateado = formatter.format(doubleExample);
                    } catch (Exception e) {
                        // A non-numeric amount is shown exactly as typed in the question instead
                        // of aborting.
                        importeFormateado = importe;
                    }
                    String sentenciaPregunta = "¿Desea confirmar la recarga de " + art.getNombre() + " por un importe de $" + importeFormateado + "?";
                    showAlertDialogRecarga(tipoDocSelected, numDoc, importe, sentenciaPregunta);
                } else {
                    // A missing customer takes precedence: with both fields empty the user is told
                    // to verify the document first.
                    Toast.makeText(context, cliente.length() == 0 ?
                            "Falta verificar documento" : "Faltan completar campos", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the inputs after a finished or abandoned sale; clearing etNdoc triggers the text
     * watcher, which also hides the customer line.
     */
    public void resetValues() {
        etImporte.setText("");
        etNdoc.setText("");
        // Returns the spinner to DNI, the first entry.
        spTipoDoc.setSelection(0);
    }

    public void showAlertDialogPrint(Context context, String title, final String msg, Boolean success, final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        // A null success leaves the dialog without an icon; true and false choose between the app
        // and error icons.
        if (success != null) {
            builder.setIcon(success ? R.mipmap.ic_launcher_infinito : R.drawable.ic_error_black_24dp);
        }

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK keeps the activity open and clears the form for another sale.
                resetValues();
            }
        });
        builder.setPositiveButton("Imprimir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The ticket dialog is dismissed before the printer choice is shown, so only one
                // dialog is on screen.
                dialog.dismiss();
                showDialogOptionPrint(msg, activity);
            }
        });
        builder.show();
    }

    public void showAlertDialogRecarga(final String tipoDoc, final String numDoc, final String importe, final String msg) {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(getResources().getString(R.string.app_name));
        alertDialog.setMessage(msg);
        alertDialog.setIcon(context.getResources().getDrawable(R.mipmap.ic_launcher_infinito));
        // Only this button sends the sale; the amount is the raw text, not the formatted string
        // shown in the question.
        alertDialog.setPositiveButton("Recargar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new VenderRecarga(tipoDoc, numDoc, importe).execute();

            }
        });
        // Cancelling keeps every input, so the user can edit the amount and confirm again.
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    public void showDialogOptionPrint(final String msg, final Activity activity) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the view is handed to the dialog through setView.
        View view = inflater.inflate(R.layout.print_option, null, false);

        final RadioButton rbBluetooth = (RadioButton) view.findViewById(R.id.rbBluetooth);
        final RadioButton rbPos = (RadioButton) view.findViewById(R.id.rbPoS);

        // Bluetooth is preselected so OK has an option checked unless the user changes it.
        rbBluetooth.setChecked(true);

        AlertDialog alertDialog = new AlertDialog.Builder(context).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (rbBluetooth.isChecked()) {
                            new PrintAsyncTask(msg).execute();
                        } else if (rbPos.isChecked()) {

                            new Thread() {
                                public void run() {

                                }
                            }.start();
                        } else {
                            // With neither option checked the dialog closes and the activity stays
                            // open.
                            return;
                        }
                        // The activity finishes right after printing starts; PrintAsyncTask keeps
                        // running on its own.
                        activity.finish();
                    }
                }).create();

        alertDialog.setTitle("Seleccionar impresora: ");
        alertDialog.setIcon(R.mipmap.ic_launcher_infinito);
        alertDialog.setCancelable(true);
        alertDialog.setView(view);

        // This later call overrides the setCancelable(true) above, so back and outside taps do not
        // close the dialog.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Checks a document against the server for the current article and, on success, shows the
     * customer name that unlocks the sale.
     */
    private class Validar extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;
        private String tipoDoc;
        private String numDoc;

        public Validar(String tipoDoc, String numDoc) {

            this.tipoDoc = tipoDoc;
            this.numDoc = numDoc;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            dialog = new ProgressDialog(context);
            // The non-cancelable progress dialog blocks the screen until onPostExecute dismisses
            // it.
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String urlPath = "Operaciones/ValidarOtrasRecargas";
                JSONObject json = new JSONObject();
                // The document number travels as text1 and the type code as Int1; text2 is sent
                // empty.
                json.put("text1", numDoc);
                json.put("text2", "");
                json.put("Int1", tipoDoc);
                json.put("idarticulo", art.getId());
                json.put("idcurrentprofile", session.getRolProfile());
                // Any exception, including a failed connection, leaves res null, which
                // onPostExecute treats as a connection error.
                res = Connection.executeMethod(json, urlPath, "POST", session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            dialog.dismiss();
            try {
                if (res != null) {
                    int responseid = res.getInt("responseid");
                    String msjOperador = res.getString("mensajeoperador");
                    // A non-negative responseid means success; mensajeoperador then holds the
                    // customer name, and otherwise the error text to show.
                    if (responseid >= 0) {
                        tvCliente.setVisibility(View.VISIBLE);
                        tvCliente.setText("Cliente: " + msjOperador);
                    } else {
                        Util.showAlertDialog(context, "ERROR", msjOperador, false, RecargaGranDTActivity.this);
                        // Hides a customer line left from an earlier verification so the sale
                        // cannot go on with a rejected document.
                        if (tvCliente.getVisibility() == View.VISIBLE) {
                            tvCliente.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // A missing response offers to validate again or cancel.
                    dialogReintentar(TASK_VALIDAR);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the sale request and, when no response comes back, switches to a status lookup instead
     * of sending the sale again.
     */
    private class VenderRecarga extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;
        private String tipoDoc;
        private String numDoc;
        private String importe;
        private String numeroTransaccion = "";


        public VenderRecarga(String tipoDoc, String numDoc, String importe) {

            this.tipoDoc = tipoDoc;
            this.numDoc = numDoc;
            this.importe = importe;
            // The number is generated once, in the constructor on the UI thread, so the later
            // status check uses the same value the server received.
            this.numeroTransaccion = Util.getNroTransaccion(session);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String urlPath = "Operaciones/VenderRecarga";
                JSONObject json = new JSONObject();
                json.put("idcliente", session.getIdCliente());
                json.put("codterminal", session.getCodigoTerminal());
                json.put("idusuario", session.getIdUsuario());
                // The document type and number go in aux1 and aux2 here, unlike the field names
                // Validar uses.
                json.put("aux1", tipoDoc);
                json.put("aux2", numDoc);
                json.put("aux3", "");
                json.put("aux4", "");
                json.put("importe", importe);
                json.put("idarticulo", art.getId());
                json.put("idcurrentprofile", session.getIdRolActivo());
                // This external transaction number is the key VerificarEstadoRecargaCodigoExterno
                // uses to find the sale if this call's response is lost.
                json.put("nrotransaccionexterno", numeroTransaccion);
                res = Connection.executeMethod(json, urlPath, "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            dialog.dismiss();
            try {
                if (res != null) {
                    String respuesta = res.getString("respuesta");
                    if (respuesta.equals("OK")) {
                        // Both balances returned by the server are stored in the session before
                        // the ticket is shown.
                        session.setSaldoReal(res.getString("saldoreal"));
                        session.setSaldo(res.getString("saldodisponible"));
                        String ticket = res.getString("ticket");
                        showAlertDialogPrint(context, getResources().getString(R.string.app_name), ticket, true, RecargaGranDTActivity.this);

                    } else if (respuesta.equals("ERROR")) {
                        // The server's error array goes straight to Util.getMsjError; a respuesta
                        // other than OK or ERROR shows nothing.
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, RecargaGranDTActivity.this);
                    }
                } else {
                    // Without a response the sale may or may not have been applied, so its status
                    // is queried by the same transaction number rather than selling again.
                    new VerificarEstadoRecargaCodigoExterno(numeroTransaccion).execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private class PrintAsyncTask extends AsyncTask<Void, Void, Void> {

        private String msg;

        public PrintAsyncTask(String msg) {

            this.msg = msg;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Bluetooth takes precedence when both printer flags are set; with neither set,
                // only a toast is shown.
                if (MainActivity.estadoPrintBluetooth) {

                    MainActivity.sendCommand(msg);

                } else if (MainActivity.estadoPrintUSB) {

                    MainActivity.writeDataToSerial(msg);

                } else {

                    // doInBackground runs on a worker thread, so the toast is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "No se encontraron impresoras conectadas", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from either printer path ends in this toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "No se pudo imprimir el ticket", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
        }
    }

    /**
     * Asks the server for the outcome of a sale identified by its external transaction number and
     * shows the ticket or the rejection reason.
     */
    private class VerificarEstadoRecargaCodigoExterno extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;
        private String numeroTransaccion;

        public VerificarEstadoRecargaCodigoExterno(String numeroTransaccion) {
            this.numeroTransaccion = numeroTransaccion;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String urlPath = "Operaciones/VerificarEstadoRecargaCodigoExterno";
                JSONObject json = new JSONObject();
                json.put("idcliente", session.getIdCliente());
                json.put("idcurrentprofile", session.getIdRolActivo());
                // Only the client, profile and transaction number are sent; the document and
                // amount are not needed for the lookup.
                json.put("nrotransaccionexterno", numeroTransaccion);
                res = Connection.executeMethod(json, urlPath, "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            try {
                if (res != null) {
                    String respuesta = res.getString("respuesta");
                    if (respuesta.equals("OK")) {
                        int idestadorecarga = res.getInt("idestadorecarga");
                        // Status values 3 and 5 lead to the ticket dialog; any other value shows
                        // motivorechazo instead.
                        if (idestadorecarga == 3 || idestadorecarga == 5){
                            String ticket = res.getString("ticket");
                            showAlertDialogPrint(context, getResources().getString(R.string.app_name), ticket, true, RecargaGranDTActivity.this);
                        }else{
                            String motivorechazo = res.getString("motivorechazo");
                            Util.showAlertDialog(context, context.getString(R.string.app_name),motivorechazo, false, RecargaGranDTActivity.this);
                        }
                        // The form is cleared whenever the server reports a status, whether the
                        // ticket or the rejection was shown.
                        resetValues();
                    } else if (respuesta.equals("ERROR")) {
                        // Unlike VenderRecarga, the error array is first converted to a list of
                        // Error objects before the message is built.
                        List<ar.com.garravex.infinito.classes.Error> errores = DataJSON.getErrorList(res.getJSONArray("errores"));
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError((ArrayList<ar.com.garravex.infinito.classes.Error>) errores), false, RecargaGranDTActivity.this);
                    }
                } else {
                    // Retry here repeats the status check with the same transaction number.
                    numeroTransaccionPendiente = numeroTransaccion;
                    // The number saved just above is what the Reintentar button passes to the next
                    // status check.
                    dialogReintentar(TASK_VERIFICAR);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
