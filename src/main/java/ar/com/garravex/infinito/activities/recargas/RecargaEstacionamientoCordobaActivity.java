/*
 * Sells a parking-credit recharge for the article passed in the intent extras. The form collects a
 * prefix and a number that together must be ten characters, a plate, and an amount that is either
 * picked from the article's fixed amounts or typed freely. After confirmation, VenderRecarga posts
 * the sale on a background thread; when no response comes back it passes the same transaction
 * number to VerificarEstadoRecargaCodigoExterno, which asks for the sale's status, and if that
 * also fails the number is kept in nroTransaccionPendiente for the retry dialog. A successful sale
 * or status check shows the returned ticket, which PrintAsyncTask can send to a printer through
 * static MainActivity members. The session supplies client, terminal, user, role and token values
 * and receives the updated balances.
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
import android.text.Editable;
import android.text.InputFilter;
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
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.helpers.DataJSON;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Activity whose fields are shared with the inner async tasks, which read session, art and context
 * from it and call back into its dialogs and resetValues.
 */
public class RecargaEstacionamientoCordobaActivity extends AppCompatActivity{

    /**
     * Read from the "articulo" extra in onCreate. Its fixed amounts choose between spinner and
     * free amount, its state decides whether the warning dialog appears, and its id is sent with
     * the sale.
     */
    private Articulo art;

    // ---------------- Base view ----------------
    private EditText etPrefijo;
    private EditText etNumero;
    private EditText etImporte;
    private EditText etPatente;
    private Button btRecargar;
    private Spinner spImporte;
    private LinearLayout llImporte;

    // ---------------- General ----------------
    private Context context;
    private SessionManager session;
    private String rol;
    /**
     * Set by the spinner listener to the chosen entry of the fixed amounts and sent to the server
     * as is; it stays null until the spinner reports a selection.
     */
    private String importeSelect;
    /**
     * Loaded from Util.getPrefijos; when the whole prefix text equals one of these values, focus
     * jumps to the number field.
     */
    private ArrayList<Integer> prefijos;
    /**
     * Characters still free out of the ten shared by prefix and number, recomputed by both text
     * watchers; e.g. prefix "351" and number "1234" leave 3.
     */
    private int restoNumero;
    private int tiempoMuestra = 3;
    /**
     * Set only when a status check gets no response, so the retry button queries the same sale
     * again rather than creating a new one.
     */
    private String nroTransaccionPendiente;

    //---------------------------------------------------------------------------
    public void dialogReintentar() {

        // Shown after a status check gets no answer, so the outcome of the earlier sale is still
        // unknown at this point.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage("Error de conexión");
        alertDialog.setIcon(R.drawable.ic_error_black_24dp);
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel does not query again: it tells the user to check the previous operation
                // themselves and clears the amount and number fields.
                Util.showAlertDialog(context, context.getString(R.string.app_name),"Verifique el estado de la operación anterior", true, RecargaEstacionamientoCordobaActivity.this);
                resetValues();
            }
        });

        alertDialog.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The retry checks again the status of the pending sale by its transaction number,
                // instead of selling again.
                new VerificarEstadoRecargaCodigoExterno(nroTransaccionPendiente).execute();
            }
        });

        alertDialog.show();
    }
    //---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        session = new SessionManager(this);
        rol = session.getRolActivo();
        if(rol != null){
            if(rol.equals("Punto de Venta")){
                // The theme is applied before setContentView so that the inflated layout uses the
                // Punto de Venta style.
                setTheme(R.style.AppThemePuntoDeVentaConActionBar);
            }
        }

        setContentView(R.layout.activity_recarga_estacionamiento_cordoba);

        //  Inicializar componentes
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        etPrefijo = (EditText) findViewById(R.id.etPrefijo);
        etNumero = (EditText) findViewById(R.id.etNumero);
        spImporte = (Spinner) findViewById(R.id.sp_importe);
        btRecargar = (Button) findViewById(R.id.btnRecargar);
        llImporte = (LinearLayout) findViewById(R.id.llimporte);
        etImporte = (EditText) findViewById(R.id.etImporte);
        etPatente = (EditText) findViewById(R.id.etPatente);

        // Si el usuario es un "Punto de Venta" carga el nuevo estilo
        if(rol != null){
            if(rol.equals("Punto de Venta")) {
                // setBackground exists only from API 16, so older devices use the deprecated
                // setBackgroundDrawable instead.
                if(Build.VERSION.SDK_INT < 16)
                    btRecargar.setBackgroundDrawable( getResources().getDrawable(R.drawable.button_pdv));
                else
                    btRecargar.setBackground( getResources().getDrawable(R.drawable.button_pdv));
            }
        }

        //  Articulo recibido en los extras
        Bundle b = getIntent().getExtras();
        // Precondition: the launching intent must carry extras with a serializable Articulo under
        // "articulo", because both b and art are used without null checks.
        art = (Articulo)b.getSerializable("articulo");
        this.setTitle("Recarga " + art.getNombre());

        // A non-empty, comma-separated montosFijos string switches the form to a spinner; e.g.
        // "100,200,500" gives three choices, and the chosen string becomes importeSelect.
        if(art.getMontosFijos() != null && art.getMontosFijos().length() > 0){
            final String[] montos = art.getMontosFijos().split(",");
            ArrayAdapter<String> adapter1 = new ArrayAdapter<>(context,  R.layout.spinner_customer, montos);
            spImporte.setAdapter(adapter1);

            spImporte.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    importeSelect = montos[position];
                }
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        } else {
            // Without fixed amounts the spinner row is hidden and the free-text amount field is
            // used instead.
            llImporte.setVisibility(View.GONE);
            etImporte.setVisibility(View.VISIBLE);
        }

        btRecargar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int longPrefijo, longNumber;
                final String prefijo = etPrefijo.getText().toString();
                final String numero = etNumero.getText().toString();
                final String patente = etPatente.getText().toString();
                String msg;
                // Example: prefix "351" (3) plus number "1234567" (7) gives 10 and passes; with
                // conPatente true, plate "AB123CD" (7) passes and "ABC12" (5) fails.
                longPrefijo = prefijo.length();
                longNumber = numero.length();

                // A sale needs exactly 10 characters across prefix and number, and (on the forms
                // with a plate) a patente of 6 to 8 characters.
                if((longPrefijo + longNumber == 10) && (!conPatente() || patente.length() >= 6 && patente.length() <= 8)) {

                    // Articles in the NOTIFICADO state skip the amount confirmation and ask
                    // instead whether to go on despite reported problems; SI sells straight away.
                    if (art.getIdEstado() == Articulo.NOTIFICADO) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                        alertDialog.setTitle(R.string.app_name);
                        alertDialog.setMessage("El producto esta presentando inconvenientes. ¿Desea continuar con la operación?");
                        alertDialog.setIcon(R.drawable.ic_error_black_24dp);


                        alertDialog.setPositiveButton("SI", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Same amount choice as in the normal path: the spinner value, or
                                // the typed amount, with an empty typed amount stopped by a toast.
                                if(art.getMontosFijos() != null && art.getMontosFijos().length() > 0) {

                                    new VenderRecarga(prefijo, numero, importeSelect, patente).execute();

                                } else {
                                    final String importe = etImporte.getText().toString();
                                    if(importe.length() > 0){
                                        new VenderRecarga(prefijo, numero, importe, patente).execute();
                                    } else {
                                        Toast.makeText(context, "ERROR: verifique el importe", Toast.LENGTH_LONG).show();
                                    }

                                }
                            }
                        });

                        // NO only closes the dialog; nothing is sent and the form keeps its
                        // values.
                        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alertDialog.show();

                    } else {

                        String msgConfirm, importeLabel;

                        if(art.getMontosFijos() != null && art.getMontosFijos().length() > 0) {

                            // Only the label is reformatted to two decimals; the raw importeSelect
                            // string is what goes to the sale. E.g. "50" is shown with two
                            // decimals in the confirmation message.
                            importeLabel = importeSelect;
                            double amount = Double.parseDouble(importeSelect);
                            DecimalFormat df;
                            df = new DecimalFormat("#0.00");
                            try{
                                importeLabel = df.format(amount);
                            } catch(Exception e) {
                            }

                            msgConfirm = "¿Desea confirmar la recarga de " + art.getNombre() + " por un importe de $" + importeLabel + "?";
                            showAlertDialogRecarga(prefijo, numero, importeSelect, msgConfirm, patente);


                        } else {

                            final String importe = etImporte.getText().toString();
                            if(importe.length() > 0){
                                importeLabel = importe;
                                // The comma becomes a point only for parsing, so "12,5" parses to
                                // 12.5 and is shown with two decimals, while the raw "12,5" is
                                // what is sent to the sale.
                                double amount = Double.parseDouble(importe.replace(",", "."));
                                DecimalFormat df;
                                df = new DecimalFormat("#0.00");
                                try {
                                    importeLabel = df.format(amount);
                                } catch (Exception e){
                                }

                                msgConfirm = "¿Desea confirmar la recarga de " + art.getNombre() + " por un importe de $" + importeLabel + "?";
                                showAlertDialogRecarga(prefijo, numero, importe, msgConfirm, patente);
                            } else {
                                msg = "ERROR: verifique el importe";
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // The same message covers both a prefix-plus-number length other than ten and
                    // a plate outside six to eight characters.
                    msg = "ERROR: verifique que el numero y la patente sean correctos";
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            }
        });

        prefijos = Util.getPrefijos();
        etPrefijo.addTextChangedListener(
                new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Each edit recomputes the room left and caps this field at its current length
                // plus that room, so the two fields together cannot pass ten; e.g. prefix 3 and
                // number 5 give restoNumero 2 and cap the prefix at 5.
                int longAux =  etNumero.length() + etPrefijo.length();
                restoNumero = 10 - longAux;
                etPrefijo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(etPrefijo.length() + restoNumero)});

                for(Integer pre: prefijos){

                    // Compares the whole prefix text with each known prefix, so typing "351" moves
                    // focus only if 351 is in the list, and a longer text such as "3512" does not
                    // match it.
                    if((String.valueOf(pre)).equals(charSequence.toString())){

                        etNumero.requestFocus();
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        etNumero.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                int longAux =  etNumero.length() + etPrefijo.length();
                restoNumero = 10 - longAux;
                // Same cap as in the prefix watcher, applied to the number field.
                etNumero.setFilters(new InputFilter[]{new InputFilter.LengthFilter(etNumero.length() + restoNumero)});

                // Clearing the number returns focus to the prefix field so the user can go back
                // and edit it.
                if(charSequence.length() == 0){
                    etPrefijo.requestFocus();
                }


            }
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    //---------------------------------------------------------------------------
    // The plate is asked for here; the forms that extend this one without a plate return false.
    protected boolean conPatente() {
        return true;
    }
    //---------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            // Respond to the action bar's Up/Home button
            case android.R.id.home:

                // The Up button in the action bar behaves exactly like the back button.
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //---------------------------------------------------------------------------
    public void resetValues() {
        // Clears the amount and number and moves the spinner to its first entry; prefix and plate
        // keep what was typed.
        this.etImporte.setText("");
        this.etNumero.setText("");
        this.spImporte.setSelection(0);
    }
    //---------------------------------------------------------------------------
    public void showAlertDialogPrint(final Context context, String title, final String message, Boolean status, final Activity activity) {
        // Shows a sale result with its ticket text; OK resets the form, while Imprimir closes this
        // dialog and opens the printer choice with the same text.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        builder.setMessage(message);

        // A null status leaves the dialog without an icon; true shows the app icon and false shows
        // the error icon.
        if (status != null) {
            builder.setIcon((status) ? R.mipmap.ic_launcher_infinito : R.drawable.ic_error_black_24dp);
        }

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                resetValues();
            }
        });

        builder.setPositiveButton("Imprimir", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                showDialogOptionPrint(message, activity);
            }
        });

        builder.show();
    }
    //---------------------------------------------------------------------------
    public void showAlertDialogRecarga(final String prefijo, final String numero, final String importe, String msg, final String patente) {
        // Final confirmation before selling. Only Recargar starts VenderRecarga, and each task
        // built takes a new transaction number.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(msg);
        builder.setIcon(context.getResources().getDrawable(R.mipmap.ic_launcher_infinito));
        builder.setPositiveButton("Recargar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                new VenderRecarga(prefijo, numero, importe, patente).execute();
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
    //---------------------------------------------------------------------------
    public void showDialogOptionPrint(final String msg, final Activity activity) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View form = inflater.inflate(R.layout.print_option, null, false);
        // Bluetooth is checked by default, so OK with no change starts PrintAsyncTask.
        final RadioButton rbBLE = (RadioButton) form.findViewById(R.id.rbBluetooth);
        final RadioButton rbSerie = (RadioButton) form.findViewById(R.id.rbPoS);
        // Por defecto seteo el estado del botón BT en checked
        rbBLE.setChecked(true);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //  Bluetooth
                        if(rbBLE.isChecked()){
                            new PrintAsyncTask(msg).execute();
                        } else {
                            if(rbSerie.isChecked()){
                                //  Impresora PoS: no realiza ninguna impresión
                                new Thread(){
                                    @Override
                                    public void run() {
                                    }
                                }.start();
                            }
                            else {
                                // Returning here skips activity.finish(), so the screen stays open
                                // when neither option is checked.
                                return;
                            }
                        }
                        // The activity finishes right after the print task is started, not after
                        // it ends.
                        activity.finish();
                    }
                }).create();
        dialog.setTitle("Seleccionar impresora: ");
        dialog.setIcon(R.mipmap.ic_launcher_infinito);
        dialog.setCancelable(true);
        dialog.setView(form);
        // This later call overrides the earlier setCancelable(true), so the dialog can be closed
        // only through OK.
        dialog.setCancelable(false);
        dialog.show();
    }
    //---------------------------------------------------------------------------
    //  AsyncTask Vender Recarga
    private class VenderRecarga extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        /**
         * Stays null when the request throws or Connection returns null; onPostExecute reads null
         * as an unknown outcome.
         */
        private JSONObject res;
        private String prefijo;
        private String numero;
        private String importe;
        private String numeroTransaccion = "";
        private String patente = "";
        public VenderRecarga(String prefijo, String numero, String importe, String patente) {
            this.prefijo = prefijo;
            this.numero = numero;
            this.importe = importe;
            // The transaction number is taken when the task is built, on the UI thread. Each new
            // VenderRecarga therefore carries a fresh number.
            this.numeroTransaccion = Util.getNroTransaccion(session);
            this.patente = patente;
        }

        /**
         * Runs off the UI thread and builds the request from session values, the form values
         * passed to the constructor, and the article id.
         */
        protected Void doInBackground(Void... arg0) {

            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put("idcliente", session.getIdCliente());
                jsonData.put("codterminal", session.getCodigoTerminal());
                jsonData.put("idusuario", session.getIdUsuario());
                // aux1 to aux3 carry prefix, number and plate in that order; aux4 is sent empty.
                jsonData.put("aux1", prefijo);
                jsonData.put("aux2", numero);
                jsonData.put("aux3", patente);
                jsonData.put("aux4", "");
                jsonData.put("importe", importe);
                jsonData.put("idarticulo", art.getId());
                jsonData.put("idcurrentprofile", session.getIdRolActivo());
                // The external transaction number is what a later status query uses to find this
                // same sale.
                jsonData.put("nrotransaccionexterno", numeroTransaccion);
                String token = session.getToken();
                res = Connection.executeMethod(jsonData, "Operaciones/VenderRecarga", "POST", token, session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is created in onPreExecute, which runs before doInBackground, so
            // it exists by the time this is reached.
            dialog.dismiss();
            try {
                if (res != null) {
                    // Stored in the session whenever any response arrives, whether it is OK or
                    // ERROR.
                    session.setNumTransaccion(numeroTransaccion);
                    if (res.getString("respuesta").equals("OK")) {

                        // The balances come straight from the response fields "saldoreal" and
                        // "saldodisponible".
                        session.setSaldoReal(res.getString("saldoreal"));
                        session.setSaldo(res.getString("saldodisponible"));

                        //  Imprimir Ticket
                        String mensaje = res.getString("ticket");

                        showAlertDialogPrint(context, RecargaEstacionamientoCordobaActivity.this.getResources().getString(R.string.app_name), mensaje, true, RecargaEstacionamientoCordobaActivity.this);

                    } else if (res.getString("respuesta").equals("ERROR")) {
                        // Server errors come in the "errores" array and are shown together in one
                        // dialog; the form is not reset, so the user can correct it and try again.
                        ArrayList<ar.com.garravex.infinito.classes.Error> errorList = (ArrayList) DataJSON.getErrorList(res.getJSONArray("errores"));
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errorList), false, RecargaEstacionamientoCordobaActivity.this);
                    }

                } else {

                    // No response means the sale may or may not have gone through, so the status
                    // is queried with the same number instead of selling again.
                    new VerificarEstadoRecargaCodigoExterno(numeroTransaccion).execute();
                }
            } catch (Exception e) {
                // A missing key or bad response lands here and is only printed; after the progress
                // dialog closes, no message is shown.
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            // Not cancelable, so the user cannot dismiss the wait dialog while the request is
            // running.
            dialog.setCancelable(false);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }
    //---------------------------------------------------------------------------
    //  AsyncTask VerificarEstadoRecargaCodigoExterno
    private class VerificarEstadoRecargaCodigoExterno extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;
        private String numeroTransaccion;
        /**
         * Takes the transaction number of the sale to look up, either from VenderRecarga or from
         * the retry dialog.
         */
        public VerificarEstadoRecargaCodigoExterno(String numeroTransaccion) {
            this.numeroTransaccion = numeroTransaccion;
        }

        /**
         * Sends only the client, the active profile and the transaction number; no form values are
         * needed to find the sale.
         */
        protected Void doInBackground(Void... arg0) {

            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put("idcliente", session.getIdCliente());
                jsonData.put("idcurrentprofile", session.getIdRolActivo());
                jsonData.put("nrotransaccionexterno", numeroTransaccion);

                String token = session.getToken();
                res = Connection.executeMethod(jsonData, "Operaciones/VerificarEstadoRecargaCodigoExterno", "POST", token, session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            String msg = "";

            try {
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {

                        // idestadorecarga 5 or 3 shows the ticket just as a successful sale does;
                        // any other value shows the server's "motivorechazo" text instead.
                        int status_ = res.getInt("idestadorecarga");
                        if(status_ == 5 || status_ == 3) {

                            //  Imprimir Ticket
                            String mensaje = res.getString("ticket");

                            showAlertDialogPrint(context, getResources().getString(R.string.app_name), mensaje, true, RecargaEstacionamientoCordobaActivity.this);

                            // The form is already cleared here, and it is cleared again if OK is
                            // pressed in the print dialog.
                            resetValues();

                        }
                        else {

                            msg = res.getString("motivorechazo");
                            Util.showAlertDialog(context, context.getString(R.string.app_name), msg, false, RecargaEstacionamientoCordobaActivity.this);
                            resetValues();
                        }

                    } else if (res.getString("respuesta").equals("ERROR")) {

                        // An ERROR answer shows the listed errors but keeps the form values,
                        // unlike the OK branches above.
                        ArrayList<ar.com.garravex.infinito.classes.Error> errorList = (ArrayList) DataJSON.getErrorList(res.getJSONArray("errores"));
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errorList), false, RecargaEstacionamientoCordobaActivity.this);

                    }

                } else {
                    // No answer from the status check either: the user can repeat the check or
                    // cancel.
                    nroTransaccionPendiente = numeroTransaccion;
                    dialogReintentar();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }
    //---------------------------------------------------------------------------
    // AsynkTask Imprimir Ticket
    private class PrintAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Ticket text as received from the server, passed unchanged to the printer call.
         */
        private String msg;
        public PrintAsyncTask(String msg) {
            this.msg = msg;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // The static MainActivity flags choose the printer, not the radio button:
                // Bluetooth wins when both flags are set, so choosing Bluetooth can still print
                // over USB.
                if(MainActivity.estadoPrintBluetooth){
                    MainActivity.sendCommand(msg);
                }
                else {
                    if(MainActivity.estadoPrintUSB){
                        MainActivity.writeDataToSerial(msg);
                    }
                    else {
                        // Toasts have to be shown on the UI thread, so both messages from this
                        // background method go through runOnUiThread.
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "No se encontraron impresoras conectadas", Toast.LENGTH_SHORT).show();
                                    }
                                }
                        );
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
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
}
