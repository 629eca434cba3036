/*
 * Sells a card top-up from one screen. The user enters a card number and an amount, either picked
 * from the article's fixed amounts or typed, and the click handler checks the number's length and
 * check digit. A confirmation dialog then starts VenderRecarga, which posts the sale with a
 * freshly drawn external transaction number. When the sale gets no answer,
 * VerificarEstadoRecargaCodigoExterno asks for the status of that same number; when that gets none
 * either, dialogReintentar lets the user repeat the query. A confirmed sale shows its ticket with
 * an option to print it through PrintAsyncTask, and the tasks share the session, the article and
 * the pending transaction number held in the activity's fields.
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
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class RecargaSubeActivity extends AppCompatActivity {

    private Context context;
    /**
     * The article being topped up, read from the launching intent; it supplies the title, the
     * fixed amounts and the idarticulo sent with the sale.
     */
    private Articulo art;
    private EditText etNtarjeta, etImporte;
    private Button btRecargar;
    private LinearLayout llImporte;
    private Spinner spImporte;
    /**
     * Amount to send, as picked or typed; an empty string means no amount is chosen, and the click
     * handler then does nothing.
     */
    private String importeSelect = "";
    /**
     * Source of the client, terminal, user and profile ids and of the token for every request, and
     * where the transaction number and balances are stored.
     */
    private SessionManager session;
    private String rol;
    /**
     * Set only when a status query comes back without an answer, and read by the Reintentar button
     * of dialogReintentar to query that same transaction again.
     */
    private String nroTransaccionPendiente;

    /**
     * Shown only after two missing answers in a row, first for the sale and then for its status
     * query.
     */
    public void dialogReintentar(){

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Util.showAlertDialog(context,
                        context.getString(R.string.app_name),
                        "Verifique el estado de la operación anterior",
                        true,
                        RecargaSubeActivity.this);

            }
        }) ;
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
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
        // Runs before setContentView, so whatever it applies to the context is already in place
        // when the layout is inflated.
        Util.setThemeRol(context,rol);
        setContentView(R.layout.activity_recarga_sube);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        btRecargar = (Button) findViewById(R.id.btnRecargar);
        etNtarjeta = (EditText)findViewById(R.id.etNumeroTarjeta);
        spImporte = (Spinner) findViewById(R.id.sp_importe);
        llImporte = (LinearLayout) findViewById(R.id.llimporte);
        etImporte = (EditText)findViewById(R.id.etImporte);

        // Only the point-of-sale role gets the button_pdv background; other roles and a null role
        // keep the layout's button.
        if(rol!=null) {
        if (rol.equals("Punto de Venta")) {
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                btRecargar.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pdv));
            } else {
                btRecargar.setBackground(getResources().getDrawable(R.drawable.button_pdv));
            }
        }
        }
        // The launching intent must carry a serializable Articulo under "articulo"; with no
        // extras, getExtras() returns null and this line throws.
        art = (Articulo) getIntent().getExtras().getSerializable("articulo");

        setTitle("Recarga "+art.getNombre());

        // Fixed amounts arrive as one comma-separated string, e.g. "50,100,200" becomes three
        // spinner entries; a null or empty string hides the spinner row and shows the free amount
        // field instead.
        if(art.getMontosFijos() != null && art.getMontosFijos().length()>0){
            final String[] montos = art.getMontosFijos().split(",");
            ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.spinner_customer, montos);
            spImporte.setAdapter(adapter);
            // Android fires onItemSelected for the first entry when the spinner is laid out, which
            // is how importeSelect gets its initial value without a tap.
            spImporte.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    importeSelect = montos[position];
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        }else{
            llImporte.setVisibility(View.GONE);
            etImporte.setVisibility(View.VISIBLE);

        }



        btRecargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nroTarjeta=etNtarjeta.getText().toString();
                // Without fixed amounts the amount is the one typed in etImporte.
                if(etImporte.getVisibility() == View.VISIBLE) importeSelect = etImporte.getText().toString();
                // An empty card number or an empty amount falls through with no message at all.
                if(!nroTarjeta.equals("")){
                    if(!importeSelect.equals("")){
                        // The 16-digit rule applies only when esTarjetaSube() is true; otherwise
                        // any non-empty number passes.
                        if(nroTarjeta.length()==16 || !esTarjetaSube()){
                            // The length check above runs first, so the check digit is computed
                            // only on a 16-character number; non-SUBE numbers skip it.
                            if(!esTarjetaSube() || validarDigitoVerificador(nroTarjeta)){

                                // importeSelect comes from the spinner (or etImporte), so it is parsed as a
                                // number (a decimal comma read as a point) only to format the confirmation text, for example "50"
                                // becomes "50.00"; the raw string is what gets sent.
                                double imp = Double.parseDouble(RecargaSubeActivity.this.importeSelect.replace(",", "."));
                                // The pattern forces at least one integer digit and exactly two
                                // decimals, e.g. 0.5 becomes "0.50"; the decimal separator follows
                                // the device's default locale.
                                NumberFormat formatter = new DecimalFormat("#0.00");
                                String s;
                                try {
                                    s = formatter.format(imp);
                                } catch (Exception e) {
                                    s = importeSelect;
                                }
                                String mensaje = "¿Desea confirmar la recarga de "+ RecargaSubeActivity.this.art.getNombre()+" por un importe de $"+ s +"?";
                                showAlertDialogRecarga(nroTarjeta,importeSelect,mensaje);
                            }else{
                                Toast.makeText(context,"La tarjeta ingresada no es válida",Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(context,"El N° de tarjeta debe ser de 16 digitos",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

    }

    // A SUBE card: 16 digits with a check digit. The forms that extend this one for a customer
    // number return false.
    protected boolean esTarjetaSube() {
        // As written, every number is treated as a SUBE card, so the click handler enforces both
        // the length and the check digit.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from the OK button of the ticket dialog, so the screen is ready for another top-up
     * without leaving it.
     */
    public void resetValues(){
        etNtarjeta.setText("");
        etImporte.setText("");
        spImporte.setSelection(0);
        // The stored amount is the one the spinner shows again (none without fixed amounts): a spinner
        // already on its first entry sends no selection event.
        importeSelect = spImporte.getSelectedItem() != null ? spImporte.getSelectedItem().toString() : "";
    }

    /**
     * A null status shows no icon, true shows the app icon and false the error icon. OK keeps the
     * activity open and clears the form, while Imprimir moves on to choosing a printer, which ends
     * the activity.
     */
    public void showAlertDialogPrint(Context context, String title, final String message, Boolean status, final Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        if (status != null) {
            alertDialog.setIcon((status) ? R.mipmap.ic_launcher_infinito : R.drawable.ic_error_black_24dp);
        }
        alertDialog.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetValues();
                    }
                });
        alertDialog.setPositiveButton("Imprimir",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showDialogOptionPrint(message,activity);
                    }
                });

        alertDialog.show();
    }

    /**
     * Only the Recargar button starts a sale, and each press builds a new VenderRecarga with its
     * own transaction number.
     */
    public void showAlertDialogRecarga(final String nroTarjeta, final String importe, String mensaje){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(getResources().getString(R.string.app_name));
        alertDialog.setMessage(mensaje);
        alertDialog.setIcon(context.getResources().getDrawable(R.mipmap.ic_launcher_infinito));
        alertDialog.setPositiveButton("Recargar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new VenderRecarga(nroTarjeta,importe).execute();
                    }
                });
        // Cancel only closes the dialog; the entered values stay for editing.
        alertDialog.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                    }
                });
        alertDialog.show();
    }

    public void showDialogOptionPrint(final String msg, final Activity activity) {
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View prompt = li.inflate(R.layout.print_option, null, false);
        final RadioButton rbBluetooth = (RadioButton) prompt.findViewById(R.id.rbBluetooth);
        final RadioButton rbPoS = (RadioButton) prompt.findViewById(R.id.rbPoS);
        // Bluetooth is checked up front, so OK has a choice even if the user picks nothing.
        rbBluetooth.setChecked(true);
        AlertDialog dialog = new AlertDialog.Builder(context)

            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (rbBluetooth.isChecked()) {
                        new PrintAsyncTask(msg).execute();
                    } else if (rbPoS.isChecked()) {
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                            }
                        };
                        thread.start();
                    } else return;
                    // Any handled option closes the calling activity right away, and a Bluetooth
                    // print keeps running in its AsyncTask after the screen finishes; when neither
                    // button is checked, the handler returns before this line and the activity
                    // stays open.
                    activity.finish();

                }
            }).create();

        dialog.setTitle("Seleccionar impresora: ");
        dialog.setIcon(R.mipmap.ic_launcher_infinito);
        dialog.setCancelable(true);
        dialog.setView(prompt);
        // This second call overrides setCancelable(true), so back and outside taps do not close
        // the dialog, and OK is its only way out.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Posts one sale and reports its outcome. A missing response, for any reason, is handed to the
     * status query with the same transaction number instead of being shown as a failure.
     */
    private class VenderRecarga extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;
        private String numeroTransaccion = "";
        private String nroTarjeta = "";
        private String importe = "";

        public VenderRecarga(String nroTarjeta, String importe) {
            // The external transaction number is drawn once per task, so a status query for this
            // sale uses the same number, while each new VenderRecarga gets a fresh one.
            this.numeroTransaccion = Util.getNroTransaccion(session);
            this.nroTarjeta = nroTarjeta;
            this.importe = importe;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Non-cancelable, so the form can't be used again until the request ends.
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception here, whether building the body or inside Connection.executeMethod,
            // leaves res null, which onPostExecute treats as no answer.
            try {

                JSONObject rec = new JSONObject();
                rec.put("idcliente", session.getIdCliente());
                rec.put("codterminal", session.getCodigoTerminal());
                rec.put("idusuario", session.getIdUsuario());

                // The card number travels in aux1; aux2 to aux4 are sent empty.
                rec.put("aux1", nroTarjeta);
                rec.put("aux2", "");
                rec.put("aux3", "");
                rec.put("aux4", "");
                rec.put("idarticulo", art.getId());
                rec.put("importe", importe);
                rec.put("idcurrentprofile", session.getIdRolActivo());
                rec.put("nrotransaccionexterno", numeroTransaccion);

                res = Connection.executeMethod(rec, "Operaciones/VenderRecarga", "POST", session.getToken(), session);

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
                    // The transaction number is stored for every answered sale, OK or ERROR,
                    // before the answer is read.
                    session.setNumTransaccion(numeroTransaccion);

                    // A respuesta other than OK or ERROR shows nothing.
                    if (res.getString("respuesta").equals("OK")) {

                        session.setSaldoReal(res.getString("saldoreal"));
                        session.setSaldo(res.getString("saldodisponible"));
                        String ticket = res.getString("ticket");

                        showAlertDialogPrint(context,
                                getResources().getString(R.string.app_name),
                                ticket, true, RecargaSubeActivity.this);

                    } else if (res.getString("respuesta").equals("ERROR")) {

                        // The server's errores array becomes Error objects, and Util.getMsjError
                        // turns them into the text of one dialog.
                        ArrayList<ar.com.garravex.infinito.classes.Error> listaErrores = (ArrayList<ar.com.garravex.infinito.classes.Error>) DataJSON.getErrorList(res.getJSONArray("errores"));

                        Util.showAlertDialog(context,
                                "ERROR", Util.getMsjError(listaErrores),
                                false, RecargaSubeActivity.this);

                    }

                }else{
                    // Sin respuesta: se consulta el estado de la transacción enviada
                    new VerificarEstadoRecargaCodigoExterno(numeroTransaccion).execute();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up a sale by its external transaction number alone, without card or amount. When this
     * too gets no answer, the number is stored for dialogReintentar, so the retries can go on
     * until an answer arrives or the user picks Cancelar.
     */
    private class VerificarEstadoRecargaCodigoExterno extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;
        private String numeroTransaccion = "";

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
        protected Void doInBackground(Void... params) {
            // Exceptions leave res null, which leads to dialogReintentar rather than to an error
            // message.
            try {

                JSONObject rec = new JSONObject();
                rec.put("idcliente", session.getIdCliente());
                rec.put("idcurrentprofile", session.getIdRolActivo());
                rec.put("nrotransaccionexterno", numeroTransaccion);

                res = Connection.executeMethod(rec, "Operaciones/VerificarEstadoRecargaCodigoExterno", "POST", session.getToken(), session);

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

                    if (res.getString("respuesta").equals("OK")) {

                        // An OK respuesta only means the query worked; idestadorecarga tells
                        // whether the top-up itself went through.
                        int idestadorecarga=res.getInt("idestadorecarga");

                        /**idestado 3 o 5: la recarga está procesada, cualquier otro estado se informa como rechazo*/
                        if(idestadorecarga != 3 && idestadorecarga != 5){

                            String motivoRechazo=res.getString("motivorechazo");

                            Util.showAlertDialog(context,
                                    context.getString(R.string.app_name),
                                    motivoRechazo,
                                    false,
                                    RecargaSubeActivity.this);

                        } else {

                            String ticket=res.getString("ticket");
                            // Same ticket dialog as a direct sale, so the user can print or start
                            // again.
                            showAlertDialogPrint(context, getResources().getString(R.string.app_name), ticket, true, RecargaSubeActivity.this);

                        }

                    } else if (res.getString("respuesta").equals("ERROR")) {

                        ArrayList<ar.com.garravex.infinito.classes.Error> listaErrores = (ArrayList<ar.com.garravex.infinito.classes.Error>) DataJSON.getErrorList(res.getJSONArray("errores"));

                        Util.showAlertDialog(context,
                                "ERROR",
                                Util.getMsjError(listaErrores),
                                false,
                                RecargaSubeActivity.this);

                    }

                }else{

                    // A second missing answer falls back to asking the user; Reintentar there
                    // repeats this query.
                    nroTransaccionPendiente = numeroTransaccion;
                    dialogReintentar();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the ticket text to a printer off the UI thread through MainActivity's static printer
     * state; the Bluetooth flag is checked before USB, so with both set only Bluetooth prints.
     */
    private class PrintAsyncTask extends AsyncTask<Void, Void, Void> {

        private String msg;

        public PrintAsyncTask(String msg){

            this.msg = msg;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                if (MainActivity.estadoPrintBluetooth) {
                    MainActivity.sendCommand(msg);
                }else if (MainActivity.estadoPrintUSB) {
                        MainActivity.writeDataToSerial(msg);
                }else{
                        // Toasts must be shown from the UI thread, so both messages in this
                        // background method go through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "No se encontraron impresoras conectadas", Toast.LENGTH_SHORT).show();
                            }
                        });
                }
            } catch (Exception e) {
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

    /*
     * Verifica el dígito verificador (último dígito) de la tarjeta:
     * recorriendo de derecha a izquierda los dígitos anteriores, se duplica uno de cada dos
     * (empezando por el inmediato al verificador) y, si el resultado es mayor a nueve,
     * se suman sus dígitos. El verificador esperado es (10 - suma % 10) % 10.
     */

    public  boolean validarDigitoVerificador(String numeroTarjeta) {

        // Needs a non-empty string of decimal digits; Integer.parseInt throws
        // NumberFormatException on any other character. The flag starts true and is cleared only
        // on a mismatch.
        boolean flag = true;

        // The last character is the check digit; the loop below reads only the characters before
        // it.
        int uDigito = Integer.parseInt(numeroTarjeta.substring(numeroTarjeta.length()-1));

        Double sumaPares = 0.0;

        Integer i = numeroTarjeta.length() - 1;

        Boolean impar = false;
        Integer digito = 0;

        // i starts at the index of the check digit and each pass reads the character at i-1, so
        // for 16 digits the loop covers indexes 14 down to 0, fifteen digits.
        while (i > 0) {
            // Toggled before use, so the first digit read, next to the check digit, is doubled,
            // the second is not, and so on.
            impar = ! impar;
            digito = Integer.parseInt(numeroTarjeta.substring(i-1,i));

            if (impar) {
                digito = digito *2;
                // A doubled digit is at most 18, so its string has two characters; e.g. 7 doubled
                // is 14, counted as 1 + 4 = 5.
                if (digito > 9){
                    String d = digito.toString();

                    digito = Integer.parseInt(d.substring(0,1)) + Integer.parseInt(d.substring(1));
                }
            }

            sumaPares = sumaPares + digito;
            i--;

        }

//      Como la recarga es con Factor de importe 10: Multiplo de 10 - resultado % 10
        Double division = (sumaPares/10);

        // The sum is a whole number, so sum/10 prints with one decimal whose last character equals
        // sum % 10; e.g. 47 gives "4.7" and 40 gives "4.0".
        String s = division.toString();

        Integer dec = Integer.parseInt(s.substring(s.length()-1));

        // 10 - dec turns the remainder into the expected check digit, with 10 mapped to 0; e.g.
        // remainder 7 expects 3, and remainder 0 expects 0.
        Integer result = ((10 - dec) == 10) ? 0 :  (10 - dec);

        if (result != uDigito) {
            flag = false;
        }

        return flag;

    }

}
