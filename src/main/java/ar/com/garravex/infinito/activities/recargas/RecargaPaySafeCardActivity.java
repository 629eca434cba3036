/*
 * Sells a fixed-amount recharge for the article passed in the launching intent, then lets the user
 * print the ticket the server returns. The user picks an amount from the article's comma-separated
 * fixed amounts and confirms it in a dialog. VenderRecarga then posts the sale with a fresh
 * external transaction number. If the sale gets no reply, VerificarEstadoRecargaCodigoExterno asks
 * the server about that same number, and if the check also gets no reply, a retry dialog repeats
 * the check rather than the sale. A successful sale or check shows the ticket with a print option
 * that hands the text to PrintAsyncTask, which writes it to MainActivity's Bluetooth or USB
 * printer.
 */
package ar.com.garravex.infinito.activities.recargas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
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

import org.json.JSONObject;

public class RecargaPaySafeCardActivity extends AppCompatActivity {

    private Context context;
    private Button btRecargar;

    private Spinner spImporte;
    /**
     * Amount string currently picked in the spinner. The selection listener sets it, and the
     * Recargar button reads it; it is sent to the server as the raw spinner text, not the
     * formatted one.
     */
    private String importeSelect;
    /**
     * Article read from the intent extra "articulo"; it supplies the title, the list of amounts
     * and the id sent with the sale.
     */
    private Articulo art;
    private ArrayList<Integer> prefijos;


    private SessionManager session;
    /**
     * Active role name from the session; it picks the theme, and the value "Punto de Venta" also
     * swaps the button background.
     */
    private String rol;
    /**
     * Transaction number of a sale whose outcome is still unknown. It is stored when a status
     * check gets no reply and is read by the retry button of dialogReintentar.
     */
    private String nroTransaccionPendiente;

    /**
     * Cuado ocurre un error por la conexion de red
     * Sino llego a recibir el id transaccion
     * entonces le muestro un dialog
     * con el boton de reintentar la operacion
     */
    public void dialogReintentar() {
        // Only a status check's onPostExecute calls this, and it stores nroTransaccionPendiente
        // first, so the retry always has a number to ask about.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling leaves the sale's outcome unknown, so the user is told to check the
                // earlier operation, and the amount goes back to the first entry.
                Util.showAlertDialog(context, context.getString(R.string.app_name),
                        "Verifique el estado de la operación anterior", true, RecargaPaySafeCardActivity.this);
                spImporte.setSelection(0);
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The retry checks again the status of the pending sale by its transaction number,
                // instead of selling again.
                new VerificarEstadoRecargaCodigoExterno(nroTransaccionPendiente).execute();
            }
        });
        builder.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        session = new SessionManager(this);
        rol = session.getRolActivo();
        Util.setThemeRol(context, rol);

        setContentView(R.layout.activity_recarga_paysafecard);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        spImporte = (Spinner) findViewById(R.id.sp_importe);
        btRecargar = (Button) findViewById(R.id.btnRecargar);


        if (this.rol != null && this.rol.equals("Punto de Venta")) {
            // View.setBackground exists only from API 16, so older devices use
            // setBackgroundDrawable instead.
            if (Build.VERSION.SDK_INT < 16)
                btRecargar.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pdv));
            else
                btRecargar.setBackground(getResources().getDrawable(R.drawable.button_pdv));
        }

        // The launching intent must carry a serializable "articulo" extra; getExtras() returns
        // null when the intent has no extras.
        art = (Articulo) getIntent().getExtras().getSerializable("articulo");

        this.setTitle("Recarga " + art.getNombre());


        // The amounts arrive as comma-separated text, e.g. "10,25,50" gives the spinner entries
        // "10", "25" and "50"; entries are not trimmed, so a space after a comma stays in the
        // entry.
        String[] montos = art.getMontosFijos().split(",");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_customer, montos);

        spImporte.setAdapter(adapter);


        spImporte.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The montos array captured from onCreate is the same array the adapter shows,
                    // so position indexes it directly.
                    importeSelect = montos[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btRecargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The amount is formatted only for the confirmation text: "25" becomes 25.0 and
                // then "25.00". DecimalFormat follows the default locale, so the separator may
                // print as a comma.
                double vp = Double.parseDouble(importeSelect);
                NumberFormat nf = new DecimalFormat("#0.00");
                String input = null;
                try {
                    input = nf.format(vp);
                } catch (Exception ex) {
                    // If formatting fails, the raw spinner text is shown instead.
                    input = importeSelect;
                }

                String msg = "¿Desea confirmar la recarga de " + art.getNombre() + " por un importe de $" + input + "?";

                showAlertDialogRecarga(importeSelect, msg);
            }
        });


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /***
     * Reinicia los valores
     */
    public void resetValues() {
        // Moving the spinner to index 0 triggers the selection listener when the selection
        // actually changes, and the listener updates importeSelect.
        spImporte.setSelection(0);
    }


    /**
     * Muestra cuadro de diálogo con la opción de imprimir
     * @param context
     * @param title
     * @param message
     * @param success
     * @param activity
     */
    public void showAlertDialogPrint(Context context, String title, String message,
                                     Boolean success, Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);
        // A null success leaves the dialog without an icon; true shows the app icon and false
        // shows the error icon.
        if(success != null) {
            builder.setIcon(success ? R.mipmap.ic_launcher_infinito : R.drawable.ic_error_black_24dp);
        }

        builder.setNegativeButton("OK", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK keeps the activity open and resets the amount, ready for another sale.
                resetValues();
            }
        });

        builder.setPositiveButton("Imprimir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Printing moves to the printer-choice dialog, which is where the activity gets
                // finished.
                dialog.dismiss();
                showDialogOptionPrint(message, activity);
            }
        });

        builder.show();
    }      //showAlertDialogPrint


    public void showAlertDialogRecarga(final String importe, final String msg) {

        // Only the positive button starts a sale. Each press builds a new VenderRecarga, so each
        // confirmation gets its own transaction number.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(msg);
        builder.setIcon(context.getResources().getDrawable(R.mipmap.ic_launcher_infinito));

        // Botón POSITIVO (ENVIAR)
        builder.setPositiveButton("Recargar", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new VenderRecarga(importe).execute();
            }
        });

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();

    }



        /**
         * Imprime cuadro de diálogo con las opciones de impresión
         * @param finalSubmsg
         * @param activity
         */
    public void showDialogOptionPrint(final String finalSubmsg, final Activity activity){
        View view  = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.print_option, null, false);

        final RadioButton rbBluetooth = (RadioButton) view.findViewById(R.id.rbBluetooth);
        final RadioButton rbPoS       = (RadioButton) view.findViewById(R.id.rbPoS);
        // Bluetooth is pre-checked, so one of the two options is normally selected when OK is
        // pressed.
        rbBluetooth.setChecked(true);

        AlertDialog alertDialog = new AlertDialog.Builder(context).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (rbBluetooth.isChecked()){
                            // PrintAsyncTask chooses Bluetooth or USB from MainActivity's flags by
                            // itself, so this option does not limit which channel is used.
                            PrintAsyncTask task = new PrintAsyncTask(finalSubmsg);
                            task.execute();
                        } else if (rbPoS.isChecked()){
                            new Thread( new Runnable() {
                                @Override
                                public void run() {
                                }
                            }).start();
                        } else {
                            // If neither option is checked, the method returns without finishing
                            // the activity.
                            return;
                        }
                        // The activity finishes as soon as the print work starts, not after it
                        // completes.
                        activity.finish();
                    }
                }).create();

        alertDialog.setTitle("Seleccionar impresora: ");
        alertDialog.setIcon(R.mipmap.ic_launcher_infinito);
        alertDialog.setCancelable(true);
        alertDialog.setView(view);
        // This later call overrides the earlier setCancelable(true), so the dialog can only be
        // closed through OK.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }    //showDialogOptionPrint


    /**
     * Asks the server about the state of a sale identified by its external transaction number,
     * showing a non-cancelable progress dialog while the request runs.
     */
    private class VerificarEstadoRecargaCodigoExterno extends AsyncTask<Void, Void, Void> {
        private ProgressDialog d;
        private JSONObject res;
        private String numeroTransaccion;

        public VerificarEstadoRecargaCodigoExterno(String numeroTransaccion) {
            this.numeroTransaccion = numeroTransaccion;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject json = new JSONObject();
                json.put("idcliente", session.getIdCliente());
                json.put("idcurrentprofile", session.getIdRolActivo());
                // Only the client, the active profile and the transaction number are sent; the
                // amount and the article are not needed to find the sale.
                json.put("nrotransaccionexterno", numeroTransaccion);

                // If building or sending the request throws, res stays null, and onPostExecute
                // treats that as no reply.
                res = Connection.executeMethod(json, "Operaciones/VerificarEstadoRecargaCodigoExterno", "POST", session.getToken(),session);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // d is always set here because AsyncTask runs onPreExecute before doInBackground and
            // onPostExecute.
            d.dismiss();

            try {
                if (res != null) {
                    if(res.getString("respuesta").equals("OK")) {
                        int idestadorecarga = res.getInt("idestadorecarga");
                        // States 3 and 5 are treated as completed and show the ticket; any other
                        // state shows the server's rejection reason.
                        if(idestadorecarga == 3 || idestadorecarga == 5){
                            String ticket = res.getString("ticket");
                            showAlertDialogPrint(context, getResources().getString(R.string.app_name), ticket, true,
                                    RecargaPaySafeCardActivity.this);
                        } else {
                            String motivoRechazo = res.getString("motivorechazo");
                            Util.showAlertDialog(context, context.getString(R.string.app_name), motivoRechazo, false, RecargaPaySafeCardActivity.this);
                        }
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        // The server's error array becomes an Error list, which Util joins into
                        // one message.
                        ArrayList<ar.com.garravex.infinito.classes.Error> errores = (ArrayList<ar.com.garravex.infinito.classes.Error>) DataJSON.getErrorList(res.getJSONArray("errores"));
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, RecargaPaySafeCardActivity.this);
                    }
                } else {
                    // The status check itself got no reply, so the user may retry the check or
                    // cancel.
                    nroTransaccionPendiente = numeroTransaccion;
                    dialogReintentar();
                }
            } catch (Exception ex) { ex.printStackTrace(); }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            d = new ProgressDialog(context);
            d.setCancelable(false);
            d.setTitle(getString(R.string.app_name));
            d.setIcon(R.mipmap.ic_launcher_infinito);
            d.setMessage(getString(R.string.espere_dialog));
            d.show();
        }
    }


    /**
     * Task para venta de recarga
     */
    private class VenderRecarga extends AsyncTask<Void, Void, Void> {
        /**
         * Posts the sale and routes the result: the ticket on OK, the server's errors on ERROR, or
         * a status check when no reply arrives.
         */
        private ProgressDialog d;
        private JSONObject res;
        private String importe;
        private String numeroTransaccion = "";

        public VenderRecarga(String importe) {
            this.importe = importe;
            // The external transaction number is generated once per task, so a status check after
            // a lost reply asks about this exact sale. Each new VenderRecarga gets a fresh number.
            numeroTransaccion = Util.getNroTransaccion(session);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The four aux fields are always sent as empty strings.
            try {
                JSONObject json = new JSONObject();
                json.put("idcliente", session.getIdCliente());
                json.put("codterminal", session.getCodigoTerminal());
                json.put("idusuario", session.getIdUsuario());
                json.put("aux1", "");
                json.put("aux2", "");
                json.put("aux3", "");
                json.put("aux4", "");
                json.put("importe", importe);
                json.put("idarticulo", art.getId());
                json.put("idcurrentprofile", session.getIdRolActivo());
                json.put("nrotransaccionexterno", numeroTransaccion);

                // The token and the session are passed with each call; a failure here leaves res
                // null.
                res = Connection.executeMethod(json, "Operaciones/VenderRecarga", "POST", session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            d.dismiss();

            try {
                if (res != null) {
                    // The number is stored in the session on any reply, OK or ERROR, but not when
                    // there is no reply.
                    session.setNumTransaccion(numeroTransaccion);
                    if(res.getString("respuesta").equals("OK")) {
                        // The real and available balances held in the session are refreshed from a
                        // successful sale.
                        session.setSaldoReal(res.getString("saldoreal"));
                        session.setSaldo(res.getString("saldodisponible"));
                        String ticket = res.getString("ticket");
                        showAlertDialogPrint(context, getResources().getString(R.string.app_name), ticket, true,
                                RecargaPaySafeCardActivity.this);
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        ArrayList<ar.com.garravex.infinito.classes.Error> errores = (ArrayList<ar.com.garravex.infinito.classes.Error>) DataJSON.getErrorList(res.getJSONArray("errores"));
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, RecargaPaySafeCardActivity.this);
                    }
                } else {
                    // With no reply, the sale may or may not have gone through, so its state is
                    // checked using this same number instead of selling again.
                    new VerificarEstadoRecargaCodigoExterno(numeroTransaccion).execute();
                }
            } catch (Exception ex) { ex.printStackTrace(); }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            d = new ProgressDialog(context);
            d.setCancelable(false);
            d.setTitle(getString(R.string.app_name));
            d.setIcon(R.mipmap.ic_launcher_infinito);
            d.setMessage(getString(R.string.espere_dialog));
            d.show();
        }
    }


    /**
     * Writes the ticket text to the first printer that MainActivity flags as connected, trying
     * Bluetooth before USB.
     */
    private class PrintAsyncTask extends AsyncTask<Void, Void, Void> {
        private String msg = "";

        public PrintAsyncTask(String msg) {
            this.msg = msg;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{

                if (MainActivity.estadoPrintBluetooth){
                    MainActivity.sendCommand(msg);
                } else if (MainActivity.estadoPrintUSB){
                    MainActivity.writeDataToSerial(msg);
                }
                else {

                    // doInBackground runs off the UI thread and toasts need the UI thread, so the
                    // message is posted through runOnUiThread.
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "No se encontraron impresoras conectadas", Toast.LENGTH_SHORT).show();
                                }
                            }
                    );


                }

            } catch (Exception e){
                e.printStackTrace();
                // Any failure while sending to the printer becomes a short toast; the activity may
                // already be finishing by then.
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
        protected void onPostExecute(Void aVoid) {
            // Nothing runs after printing; the result of the print is reported only through the
            // toasts.
            super.onPostExecute(aVoid);
        }
    }

}
