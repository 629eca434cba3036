/*
 * Screen for recording a receipt against a customer account found by name search. A search of
 * three or more letters runs GetClientes: several matches open ListaClientesActivity, whose pick
 * comes back through onActivityResult, and a single match is filled in directly. Either way the
 * chosen account lands in the shared fields idcliente, cliente, saldo and credito. The collapsible
 * panel shows the account's last receipt, fetched by ObtenerUltimoRecibo and cached in fecha,
 * nroComprobante and importe until limpiarUltimoComprobante clears it. Saving runs CrearRecibo,
 * which on success refreshes the user's balances through GetSaldo; any task that gets no response
 * is relaunched through dialogReintentar using a TASK_ code.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.ListaClientesActivity;
import ar.com.garravex.infinito.classes.Cliente;
import ar.com.garravex.infinito.classes.Error;
import ar.com.garravex.infinito.classes.Rol;
import ar.com.garravex.infinito.helpers.DateCustom;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NuevoReciboActivity extends AppCompatActivity {

    /**
     * Passed as the request code to startActivityForResult and also the only result code
     * onActivityResult acts on, so the list screen must return this value as its result code.
     */
    public static final int CLIENTE_SELECTED = 200;

    private Context context;
    private TextView tvSaldo;
    private Spinner spTipoCuenta;
    private EditText etCuenta, etImporte, etObservaciones;
    private CheckBox reciboParaCancelar, cbVerDescendientes;
    private Button btnGuardar;
    private LinearLayout llBuscarcuenta, llContainCollapse, llCollapse;
    private ImageView ivArrowCollapse;
    private TextView tvFecha, tvNroComprobante, tvImporte, tvSaldoCuenta, tvSaldoDisponible, tvCredito;
    private LinearLayout cvSaldo;
    /**
     * Empty means no account has been picked yet; the save button refuses to send while it is
     * empty.
     */
    private String idcliente = "";
    /**
     * Set only by the spinner listener and sent as "idtipocuenta" in GetClientes; it stays null
     * until the spinner reports a selection.
     */
    private String idTipoCuentaSelected;
    private String cliente = "";
    /**
     * saldo and credito hold text already formatted as money, which may use a comma as the decimal
     * separator depending on the default locale.
     */
    private String saldo = "";
    private String credito = "";
    /**
     * Cache of the last receipt shown in the collapsible panel; an empty fecha, nroComprobante or
     * importe means the panel must ask the server again.
     */
    private String fecha = "";
    private String nroComprobante = "";
    private String importe = "";
    /**
     * Shared by the save paths and ObtenerUltimoRecibo; every save path reads it again from
     * etObservaciones just before creating a receipt.
     */
    private String referencia = "";
    private SessionManager session;
    private ArrayList<Rol> tiposCuentaList;
    private Controlador controlador;
    private String rol;

    /**
     * Codes passed to dialogReintentar so its retry button knows which task to start again.
     */
    private static final int TASK_GETSALDO = 0;
    private static final int TASK_OBTENERULTREC = 1;
    private static final int TASK_CREAR = 2;
    private static final int TASK_GETCLIENTES = 3;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is ignored; any result carrying CLIENTE_SELECTED is treated as an account
        // pick and its extras are read without a null check.
        if (resultCode == CLIENTE_SELECTED) {
            Bundle bundle = data.getExtras();
            idcliente = bundle.getString("idCliente");
            cliente = bundle.getString("cliente");
            saldo = bundle.getString("saldo");
            credito = bundle.getString("credito");
            etCuenta.setText(cliente);
            etCuenta.setSelection(etCuenta.length());
            tvSaldo.setVisibility(View.VISIBLE);
            tvSaldo.setText("Saldo actual: $ " + saldo);
            // The comma is swapped for a dot so Double.parseDouble accepts locale-formatted text,
            // e.g. "15,50" becomes 15.5 and shows the credit line, while "0,00" becomes 0.0 and
            // hides it.
            Double creditoDouble = Double.parseDouble(credito.replace(",", "."));
            if (creditoDouble > 0){
                tvCredito.setVisibility(View.VISIBLE);
                tvCredito.setText("Crédito: $ " + credito);
            } else {
                tvCredito.setText("");
                tvCredito.setVisibility(View.GONE);
            }
            // A newly chosen account makes any cached last receipt stale, so it is cleared and the
            // panel will fetch again for this account.
            limpiarUltimoComprobante();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = new SessionManager(this);
        // The active role drives the theme and the button and card styling, and the theme call
        // comes before setContentView, which is when the layout is inflated.
        rol = session.getRolActivo();
        controlador = new Controlador(context);
        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_nuevo_recibo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Keeps the soft keyboard closed when the screen opens, even though the first field is
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        tvSaldo = findViewById(R.id.tvSaldo);
        spTipoCuenta = findViewById(R.id.sp_tipo_cuenta);
        etCuenta = findViewById(R.id.etBuscarCuenta);
        llBuscarcuenta = findViewById(R.id.llBuscar);
        reciboParaCancelar = findViewById(R.id.cbReciboParaCancelar);
        llContainCollapse = findViewById(R.id.llContainCollapse);
        llCollapse = findViewById(R.id.llCollapse);
        etImporte = findViewById(R.id.etImporte);
        etObservaciones = findViewById(R.id.etObeservaciones);
        btnGuardar = findViewById(R.id.btnGuardar);
        ivArrowCollapse = findViewById(R.id.ivArrowCollapse);
        tvFecha = findViewById(R.id.tvFecha);
        tvNroComprobante = findViewById(R.id.tvNumeroComprobante);
        tvImporte = findViewById(R.id.tvImporte);
        tvSaldoCuenta = findViewById(R.id.tvSaldoCuenta);
        tvSaldoDisponible = findViewById(R.id.tvSaldoDisponible);
        tvCredito = findViewById(R.id.tvCredito);
        cvSaldo = findViewById(R.id.cvSaldo);
        cbVerDescendientes = findViewById(R.id.cbVerDescendientes);



        // Balances come from values cached in the session; GetSaldo later rewrites both the
        // session values and these two views.
        tvSaldoDisponible.setText("$ "+session.getSaldo());
        tvSaldoCuenta.setText("$ " + session.getSaldoReal());
        Util.setStyleButton(context, session.getRolActivo(), btnGuardar);
        Util.setStyleCardViewSaldo(context,rol,cvSaldo);

        // Account types come from the local SQLite controller filtered by the profile role, and
        // the spinner labels are built from this same list, so a spinner position indexes the same
        // entry in tiposCuentaList.
        tiposCuentaList = (ArrayList<Rol>) controlador.getRolesPorNivel(session.getRolProfile());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_customer, Util.getRolesSpinner(tiposCuentaList));
        spTipoCuenta.setAdapter(adapter);
        spTipoCuenta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Relies on the adapter order matching tiposCuentaList; filtering or sorting the
                // labels separately would send the wrong type id.
                idTipoCuentaSelected = tiposCuentaList.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        llBuscarcuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nameParcial = etCuenta.getText().toString();
                // Example: "ab" only shows a toast, while "abc" starts a search that also carries
                // the current state of the descendants checkbox.
                if (nameParcial.length() >= 3) {
                    boolean verDescendientes = cbVerDescendientes.isChecked();
                    new GetClientes(nameParcial, verDescendientes).execute();
                } else {
                    Toast.makeText(context, "Debe ingresar al menos tres letras", Toast.LENGTH_SHORT).show();
                }
            }
        });

        llCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The check looks only at text in the account field, not at idcliente, before the
                // panel is toggled or a fetch is started.
                if (etCuenta.getText().toString().length() > 0) {
                    if (llContainCollapse.getVisibility() == View.VISIBLE){
                        llContainCollapse.setVisibility(View.GONE);
                        ivArrowCollapse.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
                    }
                    else{
                        // All three cached values must be present to show the panel from cache;
                        // otherwise ObtenerUltimoRecibo runs and opens the panel itself when it
                        // succeeds.
                        if (!fecha.equals("") && !nroComprobante.equals("") && !importe.equals("")){
                            llContainCollapse.setVisibility(View.VISIBLE);
                            ivArrowCollapse.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
                            // fecha holds the raw server value stored by ObtenerUltimoRecibo. It is
                            // formatted with DateCustom here, as on the fetch path.
                            tvFecha.setText(DateCustom.getDateShow(fecha));
                            tvNroComprobante.setText(nroComprobante);
                            tvImporte.setText("$ " + importe);
                        }
                        else{
                            new ObtenerUltimoRecibo().execute();
                        }
                    }
                } else {
                    Toast.makeText(context, "Debe seleccionar una cuenta", Toast.LENGTH_SHORT).show();
                }

            }
        });

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This local importe is the typed amount and hides the field of the same name,
                // which caches the last receipt's amount.
                String importe = etImporte.getText().toString();
                boolean cancelarCredito = reciboParaCancelar.isChecked();
                boolean verDescendiente = cbVerDescendientes.isChecked();

                referencia = etObservaciones.getText().toString();

                // An empty amount, a blank account field or no selected account blocks the request here.
                if (!importe.equals("") && !idcliente.equals("") && !etCuenta.getText().toString().equals("")) {
                    // The first attempt asks the server to validate duplicates; a "-230" error
                    // then lets the user resend through dialogErrorComprobante with that
                    // validation off.
                    new CrearRecibo(importe, referencia, cancelarCredito, true).execute();
                } else {
                    Toast.makeText(context, "Faltan completar campos", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action-bar up arrow behaves exactly like the back button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Posts the partial name to the server and decides from the number of matches whether to open
     * the picker list, fill in the account directly or report no results.
     */
    private class GetClientes extends AsyncTask<Void, Void, Void> {

        private String nameParcial;
        private boolean verDescendiente;
        private ProgressDialog dialog;
        private JSONObject res;

        public GetClientes(String nameParcial, boolean verDescendiente){
            this.nameParcial = nameParcial;
            this.verDescendiente = verDescendiente;
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                JSONObject json = new JSONObject();

                // This idcliente is the logged-in session's client id, not the account picked on
                // this screen.
                json.put("idcliente", session.getIdCliente());
                json.put("idtipocuenta", idTipoCuentaSelected);
                json.put("idcurrentprofile", session.getRolProfile());
                json.put("nombreparcial", nameParcial);
                json.put("vedescendientes", verDescendiente);

                res = Connection.executeMethod(json, "Cliente/ObtenerClientesAplicablesARecibo","POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is created in onPreExecute, which runs before this method on the UI
            // thread, so it exists here.
            dialog.dismiss();

            try {
                if(res != null) {
                    // Only "OK" and "ERROR" are handled; any other value of "respuesta" leaves the
                    // screen unchanged with no message.
                    String codRespuesta = res.getString("respuesta");
                    if (codRespuesta.equals("OK")) {
                        JSONArray listaClientes = res.getJSONArray("listaclientes");
                        if (listaClientes.length() > 0){
                            ArrayList<Cliente> clientes = new ArrayList<>();
                            // No grouping separator is used; 1234.5 prints as "1234,50" or
                            // "1234.50" depending on the default locale, which is why credit text
                            // is parsed again after swapping commas.
                            DecimalFormat nf = new DecimalFormat("#0.00");
                            for (int i = 0; i < listaClientes.length(); i++) {
                                // Inside this loop cliente and idcliente are locals hiding the
                                // activity fields; the fields are only written in the single-match
                                // branch.
                                JSONObject cliente = listaClientes.getJSONObject(i);
                                String idcliente = cliente.getString("idcliente");
                                String nombrecliente = cliente.getString("nombrecliente");
                                double saldo = cliente.getDouble("saldo");
                                double credito = cliente.getDouble("credito");
                                clientes.add(new Cliente(idcliente, nombrecliente, saldo, credito));
                            }
                            //enviamos a la lista de clientes
                            if(clientes.size() > 1){
                                Intent intent = new Intent();
                                intent.setClass(NuevoReciboActivity.this, ListaClientesActivity.class);
                                intent.putExtra("clienteList", clientes);
                                // The pick returns through onActivityResult, which fills the same
                                // fields and views as the single-match branch below.
                                startActivityForResult(intent, CLIENTE_SELECTED);

                            }
                            else if(clientes.size() == 1){
                                // Same result as an account picked from the list, except the
                                // last-receipt cache is cleared before the views are updated
                                // instead of after.
                                idcliente = clientes.get(0).getIdCliente();
                                cliente = clientes.get(0).getNombreCliente();
                                saldo  = "" + nf.format(clientes.get(0).getSaldo());
                                credito = ""+ nf.format(clientes.get(0).getCredito());
                                limpiarUltimoComprobante();
                                etCuenta.setText(cliente);
                                etCuenta.setSelection(etCuenta.length());
                                tvSaldo.setVisibility(View.VISIBLE);
                                tvSaldo.setText("Saldo actual: $ " + saldo);
                                Double creditoDouble = Double.parseDouble(credito.replace(",", "."));
                                if (creditoDouble > 0){
                                    tvCredito.setVisibility(View.VISIBLE);
                                    tvCredito.setText("Crédito: $ " + credito);
                                } else {
                                    tvCredito.setText("");
                                    tvCredito.setVisibility(View.GONE);
                                }
                            }
                            else{
                                Toast.makeText(context, "No se encontraron cuentas", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else{
                            Toast.makeText(context, "No se encontraron cuentas", Toast.LENGTH_SHORT).show();
                        }
                    }else if (codRespuesta.equals("ERROR")){
                        JSONArray errores = res.getJSONArray("errores");
                        // Server error messages are joined by Util.getMsjError and shown in a
                        // single alert.
                        Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(errores), false, NuevoReciboActivity.this);
                    }
                }else{
                    // On retry the search is rebuilt from the account field and checkbox as they
                    // are at that moment, not from this task's values.
                    dialogReintentar(TASK_GETCLIENTES);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(dialog == null){
                dialog = new ProgressDialog(context);
                dialog.setTitle(getString(R.string.app_name));
                dialog.setIcon(R.mipmap.ic_launcher_infinito);
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.espere_dialog));
            }
            dialog.show();
        }
    }

    /**
     * Sends a new receipt to the server and, depending on the reply, shows a summary, offers to
     * resend, shows errors or offers a retry.
     */
    private class CrearRecibo extends AsyncTask<Void, Void, Void> {

        /**
         * These fields hide the activity's importe and referencia; they hold the values captured
         * when the task was built.
         */
        private String importe, referencia;
        private boolean cancelarcredito, validaDuplicado;
        private ProgressDialog dialog;
        private JSONObject res;

        public CrearRecibo(String importe_, String referencia_, boolean cancelarcredito_, boolean validaDuplicado_){
            importe = importe_;
            referencia = referencia_;
            cancelarcredito = cancelarcredito_;
            validaDuplicado = validaDuplicado_;
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                JSONObject json = new JSONObject();

                json.put("idusuario", session.getIdUsuario());
                json.put("codterminal", session.getCodigoTerminal());
                // The destination account is read from the activity field when the background work
                // runs, not when the task is created.
                json.put("idcuentadestino", idcliente);
                json.put("importe", importe);
                json.put("referencia", referencia);
                json.put("cancelarcredito", cancelarcredito);
                json.put("idcurrentprofile", session.getRolProfile());
                json.put("validaduplicado", validaDuplicado);

                res = Connection.executeMethod(json, "Comprobante/CrearRecibo", "POST", session.getToken(), session);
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
                if(res != null) {
                    String codRespuesta = res.getString("respuesta");
                    if (codRespuesta.equals("OK")) {
                        String numeroComprobante = res.getString("numerocomprobante");
                        String nombreCuenta = res.getString("nombrecuenta");
                        // saldo and disponible belong to the receiving account, while
                        // saldologueado is the logged-in user's own balance after the operation.
                        double saldo = res.getDouble("saldo");
                        double disponible = res.getDouble("disponible");
                        double saldoogueado = res.getDouble("saldologueado");
                        DecimalFormat nf = new DecimalFormat("#0.00");
                        String saldoString = nf.format(saldo);
                        String disponibleString = nf.format(disponible);
                        String saldologueadoString = nf.format(saldoogueado);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.app_name);
                        builder.setIcon(R.mipmap.ic_launcher_infinito);
                        String messagge = "";
                        // The "no credit to cancel" text is used only when the server reports
                        // creditocero and the user also ticked the cancel-credit box.
                        if (res.getBoolean("creditocero") && cancelarcredito){
                            messagge = "Se creó el recibo correctamente pero no hay crédito para cancelar\n\nComprobante: " + numeroComprobante + "\nCliente: " + nombreCuenta + "\nSaldo: $ " + saldoString + "\nDisponible: $ " + disponibleString + "\nSu saldo es: $ " + saldologueadoString;
                        }
                        else{
                            messagge = "Se creó el recibo correctamente\n\nComprobante: " + numeroComprobante + "\nCliente: " + nombreCuenta + "\nSaldo: $ " + saldoString + "\nDisponible: $ " + disponibleString + "\nSu saldo es: $ " + saldologueadoString;
                        }
                        builder.setMessage(messagge);
                        // The dialog cannot be dismissed, so the screen closes only through this
                        // button, returning result code 1 to the caller.
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                setResult(1, intent);
                                finish();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();

                        // While the summary dialog is up, the user's balances are refreshed
                        // without a progress dialog and the form is emptied.
                        new GetSaldo(false).execute();
                        clearData();
                    }else if (codRespuesta.equals("ERROR")){
                        JSONArray errores = res.getJSONArray("errores");
                        ArrayList<Error> listErrores = new ArrayList<>();
                        // An ERROR reply with an empty error list shows nothing at all.
                        if (errores.length()>0){

                            for (int i = 0; i < errores.length(); i++){
                                JSONObject error = errores.getJSONObject(i);
                                listErrores.add(new Error(error.getString("codigo"), error.getString("mensaje")));
                            }

                            boolean existeError = false;
                            for (Error error : listErrores){
                                // Any error with code "-230" anywhere in the list switches to the
                                // continue-or-cancel dialog instead of a plain alert.
                                if (error.getCodigo().equals("-230")){
                                    existeError = true;
                                }
                            }

                            String mensaje = "";
                            if(listErrores.size() > 0){
                                // Each message gets its own trailing newline, e.g. "A" and "B"
                                // become "A\nB\n", so the question added by dialogErrorComprobante
                                // starts on a new line.
                                StringBuilder sb = new StringBuilder();
                                for (Error error : listErrores){
                                    sb.append(error.getMensaje() + "\n");
                                }
                                mensaje = sb.toString();
                            }

                            if (existeError){
                                dialogErrorComprobante(mensaje);
                            }
                            else{
                                Util.showAlertDialog(context, context.getString(R.string.app_name), mensaje, false, NuevoReciboActivity.this);
                            }
                        }

                    }
                }else{
                    // Retrying this task also sets the session's API retry flag before sending
                    // again.
                    dialogReintentar(TASK_CREAR);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(dialog == null){
                dialog = new ProgressDialog(context);
                dialog.setTitle(getString(R.string.app_name));
                dialog.setIcon(R.mipmap.ic_launcher_infinito);
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.espere_dialog));
            }
            dialog.show();
        }
    }

    /**
     * Fetches the selected account's most recent receipt, caches it in the activity fields and
     * opens the panel to show it.
     */
    private class ObtenerUltimoRecibo extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;

        public ObtenerUltimoRecibo(){

        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                JSONObject json = new JSONObject();
                // Uses the idcliente field as it is when the task runs; the panel toggle starts
                // this task whenever the account field has text.
                json.put("idcliente", idcliente);
                json.put("idcurrentprofile", session.getRolProfile());
                res = Connection.executeMethod(json, "Cliente/ObtenerUltimoRecibo", "POST", session.getToken(), session);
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
                if(res != null) {
                    String codRespuesta = res.getString("respuesta");
                    if (codRespuesta.equals("OK")) {
                        JSONObject comprobante = res.getJSONObject("comprobante");
                        // fecha is stored raw and formatted with DateCustom only for display, both
                        // here and when the panel is reopened from cache.
                        fecha = comprobante.getString("fecha");
                        nroComprobante = comprobante.getString("nrocomprobante");
                        DecimalFormat nf = new DecimalFormat("#0.00");
                        importe = "" + nf.format(comprobante.getDouble("importe"));
                        // Overwrites the shared referencia; every save path reads the observations
                        // field again before sending, so this value never reaches a new receipt.
                        referencia = comprobante.getString("referencia");

                        llContainCollapse.setVisibility(View.VISIBLE);
                        ivArrowCollapse.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
                        tvFecha.setText(DateCustom.getDateShow(fecha));
                        tvNroComprobante.setText(nroComprobante);
                        tvImporte.setText("$ " + importe);
                    }else if (codRespuesta.equals("ERROR")){
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(errores), false, NuevoReciboActivity.this);
                    }
                }else{
                    dialogReintentar(TASK_OBTENERULTREC);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(dialog == null){
                dialog = new ProgressDialog(context);
                dialog.setTitle(getString(R.string.app_name));
                dialog.setCancelable(false);
                dialog.setIcon(R.mipmap.ic_launcher_infinito);
                dialog.setMessage(getString(R.string.espere_dialog));
            }
            dialog.show();
        }
    }

    /**
     * Fetches the logged-in user's real balance, available balance and credit, stores them in the
     * session and updates the two balance views.
     */
    private class GetSaldo extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONObject res;
        private boolean showdialog;

        public GetSaldo(boolean showdialog){
            this.showdialog = showdialog;
        }


        @Override
        protected Void doInBackground(Void... args) {
            try {
                JSONObject json = new JSONObject();
                json.put("idusuario", session.getIdUsuario());
                json.put("idcurrentprofile", session.getRolProfile());
                res = Connection.executeMethod(json, "Usuario/GetSaldo","POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is only created when showdialog is true, so dismissing it is guarded by
            // the same flag; both callers here pass false.
            if(showdialog){
                dialog.dismiss();
            }
            try {
                if(res != null) {
                    String codRespuesta = res.getString("respuesta");
                    if (codRespuesta.equals("OK")) {
                        DecimalFormat nf = new DecimalFormat("#0.00");
                        double saldoReal = res.getDouble("saldoreal");
                        double saldoDisponible = res.getDouble("saldodisponible");
                        double credito = res.getDouble("credito");

                        // The session is updated first and the views are filled from it, so the
                        // screen shows the same formatted text the session now holds.
                        session.setSaldoReal("" + nf.format(saldoReal));
                        session.setCredito("" + nf.format(credito));
                        session.setSaldo(""+nf.format(saldoDisponible));
                        tvSaldoDisponible.setText("$ " + session.getSaldo());
                        tvSaldoCuenta.setText("$ " + session.getSaldoReal());

                    }else if (codRespuesta.equals("ERROR")){
                        JSONArray errores = res.getJSONArray("errores");
                        // Unlike the other tasks, the error alert here is titled "ERROR" instead
                        // of the app name.
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, NuevoReciboActivity.this);
                    }
                }else{
                    dialogReintentar(TASK_GETSALDO);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(showdialog){
                if(dialog == null){
                    dialog = new ProgressDialog(context);
                    dialog.setTitle(getString(R.string.app_name));
                    dialog.setIcon(R.mipmap.ic_launcher_infinito);
                    dialog.setCancelable(false);
                    dialog.setMessage("Obteniendo saldos");
                }
                dialog.show();
            }

        }
    }

    /**
     * Collapses the panel and empties the cache, so the next toggle fetches the last receipt from
     * the server again.
     */
    private void limpiarUltimoComprobante(){
        if (llContainCollapse.getVisibility() == View.VISIBLE){
            llContainCollapse.setVisibility(View.GONE);
            ivArrowCollapse.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
        }
        fecha = "";
        nroComprobante = "";
        importe = "";
        tvFecha.setText("");
        tvNroComprobante.setText("");
        tvImporte.setText("");
    }

    /**
     * Resets the inputs, hides the balance and credit lines and moves the spinner to its first
     * entry. The fields idcliente, saldo and credito and the last-receipt cache keep their values,
     * but a new save still needs text in the account field.
     */
    public void clearData() {
        etCuenta.setText("");
        etImporte.setText("");
        etObservaciones.setText("");
        tvSaldo.setText("");
        tvSaldo.setVisibility(View.GONE);
        tvCredito.setText("");
        tvCredito.setVisibility(View.GONE);
        spTipoCuenta.setSelection(0);
    }

    public void dialogErrorComprobante(String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        // mensaje already ends with a newline from CrearRecibo, so the question appears on its own
        // line.
        builder.setMessage(mensaje + "¿Desea continuar con la operación?");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling drops the operation and empties the form without sending anything.
                clearData();
            }
        });
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The resend reads the current inputs again rather than reusing the failed task's
                // values, so edits made while the dialog was open are sent.
                String importe = etImporte.getText().toString();
                boolean cancelarCredito = reciboParaCancelar.isChecked();
                boolean verDescendiente = cbVerDescendientes.isChecked();
                referencia = etObservaciones.getText().toString();

                // Passing false turns off the server's duplicate validation for this second
                // attempt.
                new CrearRecibo(importe, referencia,cancelarCredito, false).execute();

            }
        });
        builder.show();
    }

    /**
     * Offers to retry after a task got no response; cancelling warns the user to check whether the
     * previous operation went through, then clears the form.
     */
    public void dialogReintentar(final int task ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(context,"Verifique el estado de la operación anterior",Toast.LENGTH_LONG).show();
                clearData();
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each branch starts a fresh task built from the current screen and session state,
                // since a task that has already run cannot be executed again.
                if(task == TASK_GETSALDO){
                    new GetSaldo(false).execute();
                }else if(task == TASK_OBTENERULTREC){
                    new ObtenerUltimoRecibo().execute();
                }else if(task == TASK_CREAR){
                    String importe = etImporte.getText().toString();
                    boolean cancelarCredito = reciboParaCancelar.isChecked();
                    referencia = etObservaciones.getText().toString();
                    // Only a retried receipt marks the session as an API retry, and the flag is
                    // set before the new request is started.
                    session.setIsApiRetry("true");
                    // The retry keeps duplicate validation on, so a receipt the server already
                    // recorded can come back as a "-230" error and reach the continue-or-cancel
                    // dialog.
                    new CrearRecibo(importe, referencia,cancelarCredito, true).execute();
                }else if(task == TASK_GETCLIENTES){
                    String nameParcial = etCuenta.getText().toString();
                    boolean verDescendiente = cbVerDescendientes.isChecked();
                    new GetClientes(nameParcial, verDescendiente).execute();
                }
            }
        });
        builder.show();
    }

}
