/*
 * Sells a top-up for one article in three server steps. The user checks a DNI, then enters an
 * amount, confirms and posts the sale, and can then print the ticket. Validar fills tvCliente and
 * mensajeoperador. The recharge button needs a shown customer, and the confirm dialog needs a
 * non-empty mensajeoperador, which VenderRecarga sends as aux1. If the sale gets no response,
 * VerificarEstadoRecargaCodigoExterno asks for the status of the same external transaction number.
 * When validation or the status check gets no response, dialogReintentar offers to rerun it. A
 * shown ticket can go through the printer-choice dialog to PrintAsyncTask.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class RecargaReSimpleActivity extends AppCompatActivity {
    private Button btnRecargar;
    private EditText etImporte;
    private EditText etDNI;
    private LinearLayout llVerificar;
    private TextView tvCliente;

    private SessionManager session;
    private String rol;
    private Context context;
    /**
     * Article passed in by the launching intent; its name is the screen title and its id goes into
     * the validation and sale requests.
     */
    private Articulo art;
    /**
     * First ";"-separated part of the last validation reply, sent as aux1 with the sale; null or
     * empty blocks the sale in showAlertDialogRecarga, and resetValues empties it.
     */
    private String mensajeoperador;

    /**
     * Codes handed to dialogReintentar to pick which task Reintentar reruns; any other value makes
     * Reintentar do nothing.
     */
    static final private int TASK_VALIDAR = 0;
    static final private int TASK_VERIFICAR = 2;
    /**
     * Set only when a status check gets no response, so the retry queries that same transaction
     * rather than a new one.
     */
    private String nroTransaccionPendiente;

    /**
     * Connection-error dialog. Cancelar tells the user to check the previous operation and clears
     * the form. Reintentar starts a fresh task of the kind given by code.
     */
    public void dialogReintentar(int code){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.showAlertDialog(context,
                        context.getString(R.string.app_name),
                        "Verifique el estado de la operación anterior",true, RecargaReSimpleActivity.this);
                resetValues();
            }
        });

        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retries use the current field values, not the ones from the failed attempt. A
                // status check is repeated for the pending sale's transaction number.
                String strDNI = etDNI.getText().toString();
                if(code == TASK_VALIDAR)
                    new Validar(strDNI).execute();
                else if(code == TASK_VERIFICAR)
                    new VerificarEstadoRecargaCodigoExterno(nroTransaccionPendiente).execute();
            }
        });

        builder.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before anything else because every dialog, toast and task in this class builds on
        // context.
        context = this;
        session = new SessionManager(this);
        // The active role is read once and reused for the theme and the button style below.
        rol = session.getRolActivo();
        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_recarga_resimple);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        etDNI = (EditText) findViewById(R.id.etDNI);
        tvCliente= (TextView)findViewById(R.id.tv_cliente);
        etImporte = (EditText) findViewById(R.id.et_importe);
        btnRecargar = (Button) findViewById(R.id.btnRecargar);
        llVerificar= (LinearLayout)findViewById(R.id.llVerificar);
        Util.setStyleButton(context,rol,btnRecargar);

        Bundle extras = getIntent().getExtras();
        // The intent must carry a serializable Articulo under "articulo"; it is read once here and
        // used by every request.
        art = (Articulo) extras.getSerializable("articulo");
        setTitle(art.getNombre());
        // Validation starts only with a non-empty DNI; an empty field just shows a toast.
        llVerificar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strDNI = etDNI.getText().toString();
                if(strDNI.length()>0){
                    new Validar(strDNI).execute();
                }else{
                    Toast.makeText(context,"Ingrese DNI",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // tvCliente holds text only after a successful validation, so a non-empty tvCliente serves
        // as proof that the DNI was checked.
        btnRecargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strIMPORTE = etImporte.getText().toString();
                String tvCli = tvCliente.getText().toString();
                String strDni= etDNI.getText().toString();
                if (strIMPORTE.length() > 0 && tvCli.length() > 0) {
                    // A comma is turned into a dot so "12,5" parses as 12.5.
                    double importe = Double.parseDouble(strIMPORTE.replace(",", "."));
                    // The pattern uses the device locale's decimal separator, so 12.5 is shown as
                    // 12.50 or 12,50.
                    NumberFormat formatter = new DecimalFormat("#0.00");
                    // The raw text is the fallback for the message if formatting throws. The raw
                    // text, not the formatted one, is what is sent as the amount.
                    String strImporteFormat = strIMPORTE;
                    try {
                        strImporteFormat = formatter.format(importe);
                    } catch (Exception e) {
                    }

                    String msg = "¿Desea confirmar la recarga de " + art.getNombre() + " por un importe de $" + strImporteFormat + "?";
                    showAlertDialogRecarga(strDni,"", strIMPORTE, msg);
                } else {
                    // A missing validation is reported ahead of a missing amount, even when both
                    // are missing.
                    if(tvCli.length()==0){
                        Toast.makeText(context, "Falta verificar documento", Toast.LENGTH_SHORT).show();
                    }else
                        Toast.makeText(context, "Faltan completar campos", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Clears both the customer line and mensajeoperador, so the next sale requires a new
     * validation.
     */
    public void resetValues(){
        etImporte.setText("");
        etDNI.setText("");
        tvCliente.setText("");
        tvCliente.setVisibility(View.GONE);
        mensajeoperador="";
    }

    /**
     * Shows the ticket text. OK clears the form. Imprimir closes this dialog and opens the printer
     * choice with the same text. The icon is set only when status is not null.
     */
    public void showAlertDialogPrint(Context context, String title, String message, Boolean status, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        if (status != null)
            builder.setIcon((status) ? R.mipmap.ic_launcher_infinito : R.drawable.ic_error_black_24dp);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetValues();
            }
        });
        //Print
        builder.setPositiveButton("Imprimir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDialogOptionPrint(message, activity);
            }
        });
        builder.show();
    }
    /**
     * Sends the DNI with the article and profile to ValidarOtrasRecargas. res stays null if
     * building or sending the request throws, and onPostExecute treats that as a connection error.
     */
    private class Validar extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONObject res;
        private String dni;

        public Validar(String dni){
            this.dni=dni;
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject param = new JSONObject();
                param.put("text1",dni);
                param.put("text2","");
                param.put("Int1", 0);
                param.put("idarticulo", art.getId());
                param.put("idcurrentprofile", session.getRolProfile());

                res = Connection.executeMethod(param, "Operaciones/ValidarOtrasRecargas", "POST", session.getToken(),session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog cannot be cancelled, which keeps the screen blocked until the
            // reply is handled.
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();

           try{
                if(res!=null){
                    int id=res.getInt("responseid");
                    // The reply text is expected as "A;B". A is stored even when the id is
                    // negative, and the error dialog then shows it. B becomes "Usuario: B".
                    mensajeoperador=res.getString("mensajeoperador").split(";")[0];
                    if(id>=0){
                        // With no ";" in the text, index 1 throws. The catch below swallows it,
                        // and tvCliente keeps its previous state.
                        String nameCliente=res.getString("mensajeoperador").split(";")[1];
                        tvCliente.setVisibility(View.VISIBLE);
                        tvCliente.setText("Usuario: "+nameCliente);
                    }else{
                        Util.showAlertDialog(context,
                                "ERROR",
                                mensajeoperador,false, RecargaReSimpleActivity.this);

                        // Hiding and emptying the customer line makes the recharge button reject
                        // the sale until a later validation succeeds.
                        if(tvCliente.getVisibility()==View.VISIBLE){
                            tvCliente.setVisibility(View.GONE);
                            tvCliente.setText("");
                        }
                    }
                }else{
                    // A null reply offers a retry, which validates whatever DNI is in the field at
                    // that moment.
                    dialogReintentar(TASK_VALIDAR);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * number carries the DNI. Recargar starts the sale only if a validation has stored
     * mensajeoperador. Cancelar just closes the dialog.
     */
    public void showAlertDialogRecarga(final String number, String name, final String importe, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(msg);
        builder.setIcon(context.getResources().getDrawable(R.mipmap.ic_launcher_infinito));
        builder.setPositiveButton("Recargar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(mensajeoperador!=null && mensajeoperador.length()>0) {
                    new VenderRecarga(number, importe).execute();
                }else{
                    Toast.makeText(context,"Error inesperado al realizar la recarga.",Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
    /**
     * Posts the sale. The external transaction number is made in the constructor, on the UI
     * thread, so the same number can be handed to the status check if the reply is lost.
     */
    private class VenderRecarga extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private String numeroTransaccion="";
        private String importe, dni;
        private JSONObject res;

        public VenderRecarga(String dni,String importe) {
            this.dni=dni;
            this.importe = importe;
            numeroTransaccion=Util.getNroTransaccion(session);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject param = new JSONObject();
                param.put("idcliente", session.getIdCliente());
                param.put("codterminal", session.getCodigoTerminal());
                param.put("idusuario", session.getIdUsuario());
                param.put("aux1", mensajeoperador);
                param.put("aux2", "");
                param.put("aux3", "");
                param.put("aux4", "");
                // The amount goes out as the text the user typed, commas included.
                param.put("importe",importe);
                param.put("idarticulo", art.getId());
                param.put("idcurrentprofile", session.getIdRolActivo());
                param.put("nrotransaccionexterno",numeroTransaccion);

                res = Connection.executeMethod(param, "Operaciones/VenderRecarga", "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();

            try {
                if(res!=null) {
                    // OK stores both balances in the session before showing the ticket. ERROR
                    // shows the joined error messages. Any other respuesta value shows nothing.
                    if (res.getString("respuesta").equals("OK")) {
                        session.setSaldoReal(res.getString("saldoreal"));
                        session.setSaldo(res.getString("saldodisponible"));

                        String ticket = res.getString("ticket");
                        showAlertDialogPrint(context, getResources().getString(R.string.app_name), ticket, true, RecargaReSimpleActivity.this);
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray jerrores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(jerrores), false, RecargaReSimpleActivity.this);
                    }
                }else {
                    // With no reply the sale's outcome is unknown, so the status is queried by the
                    // same external number instead of posting the sale again.
                    new VerificarEstadoRecargaCodigoExterno(numeroTransaccion).execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Asks the server for the state of one sale by its external transaction number. It runs after
     * a lost sale reply and again on each retry.
     */
    private class VerificarEstadoRecargaCodigoExterno extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONObject res;
        private String numeroTransaccion="";
        public VerificarEstadoRecargaCodigoExterno(String numeroTransaccion) {
            this.numeroTransaccion=numeroTransaccion;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject param = new JSONObject();
                param.put("idcliente", session.getIdCliente());
                param.put("idcurrentprofile", session.getIdRolActivo());
                param.put("nrotransaccionexterno",numeroTransaccion);

                res = Connection.executeMethod(param, "Operaciones/VerificarEstadoRecargaCodigoExterno", "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();

            try {
                if(res!=null) {
                    if (res.getString("respuesta").equals("OK")) {
                        int idestado=res.getInt("idestadorecarga");
                        // States 3 and 5 lead to the ticket. Any other state shows motivorechazo.
                        if(idestado==3 || idestado==5){
                            String ticket = res.getString("ticket");
                            showAlertDialogPrint(context, getResources().getString(R.string.app_name), ticket, true, RecargaReSimpleActivity.this);
                        }else{
                            String error=res.getString("motivorechazo");
                            Util.showAlertDialog(context,context.getString(R.string.app_name),error,false, RecargaReSimpleActivity.this);
                        }
                        // The form is cleared right after either dialog is shown, whatever the
                        // user picks in it.
                        resetValues();
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray jerrores = res.getJSONArray("errores");
                        // Here the error array is first turned into a list of Error objects before
                        // the message is built, while VenderRecarga passes the JSONArray to
                        // Util.getMsjError directly.
                        ArrayList<ar.com.garravex.infinito.classes.Error> list = (ArrayList<ar.com.garravex.infinito.classes.Error>) DataJSON.getErrorList(jerrores);
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(list), false, RecargaReSimpleActivity.this);
                    }
                }else {
                    // The status check itself failed. Reintentar repeats the check for the same
                    // transaction number.
                    nroTransaccionPendiente = numeroTransaccion;
                    dialogReintentar(TASK_VERIFICAR);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Printer choice for a ticket, with Bluetooth preselected. OK sends the text to PrintAsyncTask
     * for Bluetooth or starts a thread for PoS, then finishes the activity.
     */
    public void showDialogOptionPrint(String msg, Activity activity) {
        LayoutInflater layoutInflaterAndroid = (LayoutInflater)this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflaterAndroid.inflate(R.layout.print_option, null, false);
        final RadioButton rbBluetooth = (RadioButton) mView.findViewById(R.id.rbBluetooth);
        final RadioButton rbPoS = (RadioButton) mView.findViewById(R.id.rbPoS);
        rbBluetooth.setChecked(true);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (rbBluetooth.isChecked()) {
                            new PrintAsyncTask(msg).execute();
                        } else if (rbPoS.isChecked()) {
                            Thread t=new Thread(){
                                public void run(){
                                }
                            };
                            t.start();

                        } else {
                            // If neither option is checked, the dialog closes and the activity
                            // stays open.
                            return;
                        }
                        // Finishing the activity does not cancel a print task that has already
                        // started.
                        activity.finish();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setTitle("Seleccionar impresora: ");
        dialog.setIcon(R.mipmap.ic_launcher_infinito);
        dialog.setCancelable(true);
        dialog.setView(mView);

        // This later call overrides the earlier setCancelable(true), so back or an outside tap
        // does not close the dialog.
        dialog.setCancelable(false);
        dialog.show();
    }
    /**
     * Sends the ticket text to the connected printer. It checks the Bluetooth flag before the USB
     * flag, so Bluetooth wins when both are set.
     */
    private class PrintAsyncTask extends AsyncTask<Void, Void, Void> {

        private String msg;

        public PrintAsyncTask(String msg) {
            this.msg = msg;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if(MainActivity.estadoPrintBluetooth){
                    MainActivity.sendCommand(msg);
                }else if(MainActivity.estadoPrintUSB){
                    MainActivity.writeDataToSerial(msg);
                }else {
                    // doInBackground runs off the main thread, so the toasts are posted through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
