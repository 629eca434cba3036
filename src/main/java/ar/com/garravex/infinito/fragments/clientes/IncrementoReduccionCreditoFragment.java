/*
 * Lets the user find a client by part of its name, see its credit figures, and raise or lower its
 * credit by an amount. Typing at least three letters and tapping the search row runs GetClientes,
 * whose results go to a list screen through cargarClientes. The pick comes back in
 * onActivityResult, which stores the client id and runs GetCredito to fill the three amount views.
 * The confirm button then sends a signed amount for that stored id through
 * IncrementoReduccionCredito, which clears the form on success. Each task shows a modal progress
 * dialog while it runs, and all of them read the context and session set in onCreateView.
 */
package ar.com.garravex.infinito.fragments.clientes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.ListaClienteRelevamiento;
import ar.com.garravex.infinito.classes.ClienteRelevamiento;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncrementoReduccionCreditoFragment extends Fragment {

    /**
     * Used both as the request code for the list screen and as the result code that
     * onActivityResult expects back from it.
     */
    public static final int CLIENTE_SELECTED = 200;
    private Context context;
    private SessionManager session;
    private EditText etBuscarCuenta,etImporte;
    private LinearLayout llBuscarCuenta;
    /**
     * Written from the list screen's result and read by the confirm button: null until a client is
     * picked, and empty after resetValues.
     */
    private String idClienteSelected,nombrecliente;
    /**
     * Rebuilt on every search that returns clients, then handed to the list screen.
     */
    private List<ClienteRelevamiento> clienteList;
    private TextView tvSaldoDisponible,tvCreditoAsignado,tvSaldoCtaCte;
    private RadioButton rbIncremento,rbReduccion;
    private Button btnConfirmar;

    public IncrementoReduccionCreditoFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the found clients to the list screen as an extra; the chosen client arrives later in
     * onActivityResult.
     */
    public void cargarClientes(ArrayList<ClienteRelevamiento> clientelist) {

        Intent mostrarIntent=new Intent();
        mostrarIntent.setClass(getActivity(),ListaClienteRelevamiento.class);
        mostrarIntent.putExtra("clienteList", clientelist);
        startActivityForResult(mostrarIntent, CLIENTE_SELECTED);

    }

    /**
     * Changes the soft input mode of the whole activity window, so the keyboard stays hidden there
     * until something sets a different mode.
     */
    public void closeKeyboard(){
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the result code is checked, not requestCode, so the list screen must finish with
        // CLIENTE_SELECTED for the pick to count.
        if (resultCode == CLIENTE_SELECTED) {

            Bundle bundle = data.getExtras();
            idClienteSelected = bundle.getString("idCliente");
            nombrecliente = bundle.getString("cliente");

            // A missing or empty name leaves the field and the figures as they were, and no credit
            // is fetched.
            if(nombrecliente != null && nombrecliente.length() > 0){
                etBuscarCuenta.setText(nombrecliente);
                // Moves the cursor to the end of the name just placed in the field.
                etBuscarCuenta.setSelection(etBuscarCuenta.getText().length());
                GetCredito task = new GetCredito(idClienteSelected);
                task.execute();
            }


        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides three items of the host activity's menu; setHasOptionsMenu(true) below makes this
        // run each time that menu is built.
        MenuItem actualizarItem = menu.findItem(R.id.actualizar);
        actualizarItem.setVisible(false);
        MenuItem detalleSaldoItem = menu.findItem(R.id.detalleSaldo);
        detalleSaldoItem.setVisible(false);
        MenuItem mensajesItem = menu.findItem(R.id.mensajes);
        mensajesItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_incremento_reduccion, container, false);
        setHasOptionsMenu(true);

        // Both must be set before any task runs, because every task's dialogs, toasts and requests
        // use them.
        context = getActivity();
        session = new SessionManager(getActivity());

        btnConfirmar = (Button) rootView.findViewById(R.id.btnGuardar);
        etBuscarCuenta = (EditText) rootView.findViewById(R.id.etBuscarCuenta);
        llBuscarCuenta = (LinearLayout) rootView.findViewById(R.id.llBuscar);
        tvSaldoDisponible = (TextView) rootView.findViewById(R.id.tvSaldoDisponible);
        tvSaldoCtaCte = (TextView) rootView.findViewById(R.id.tvSaldoCtaCte);
        tvCreditoAsignado = (TextView) rootView.findViewById(R.id.tvCreditoAsignado);
        rbIncremento = (RadioButton) rootView.findViewById(R.id.rbIncremento);
        rbReduccion = (RadioButton) rootView.findViewById(R.id.rbReduccion);
        etImporte = (EditText) rootView.findViewById(R.id.etImporte);

        Util.setStyleButton(context,session.getRolActivo(),btnConfirmar);

        // Increment is the default direction, and resetValues selects it again.
        rbIncremento.setChecked(true);

        llBuscarCuenta.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String dato = etBuscarCuenta.getText().toString();
                // A search needs at least three characters: "San" runs the search and hides the
                // keyboard, while "Sa" only shows the toast.
                if(dato.length() >= 3) {
                    GetClientes task = new GetClientes(dato);
                    task.execute();
                    closeKeyboard();
                }else{
                    Toast.makeText(context,"Debe ingresar al menos tres letras",Toast.LENGTH_SHORT).show();
                }

            }
        });

        btnConfirmar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String importe = etImporte.getText().toString();
                boolean reduccion;
                double mImporte;

                // Empty input stops here; any other bad input is caught when it is parsed below.
                if(importe.length() == 0){
                    Toast.makeText(context,"Ingresar importe",Toast.LENGTH_SHORT).show();
                }else{

                    // Commas become dots, so either decimal mark works. Input that holds both
                    // marks, such as "1.000,5", fails to parse, and so does a reduction typed with
                    // its own minus, which turns into "--5"; both show the invalid-amount toast.
                    try {
                    if(rbReduccion.isChecked()){
                        // A reduction is sent as a negative amount, e.g. "150.5" or "150,5" becomes
                        // -150.5.
                        // The server gets only the signed amount; the flag only picks the success
                        // message.
                        mImporte = Double.parseDouble("-"+importe.replace(",", "."));
                        reduccion = true;
                    }else{
                        mImporte = Double.parseDouble(importe.replace(",", "."));
                        reduccion = false;
                    }
                    }catch (NumberFormatException e){
                        Toast.makeText(context,"Importe inválido",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Sends whatever client id is stored at this moment.
                    IncrementoReduccionCredito reduccionCredito = new IncrementoReduccionCredito(idClienteSelected, mImporte, reduccion);
                    reduccionCredito.execute();

                }

            }

        });


        return rootView;
    }

    /**
     * Called after a successful change so the next operation starts from a blank form with
     * increment selected. It also clears the stored client id, so a client must be picked again.
     */
    public void resetValues(){
        etImporte.setText("");
        etBuscarCuenta.setText("");
        nombrecliente = "";
        idClienteSelected = "";
        tvSaldoDisponible.setText("");
        tvCreditoAsignado.setText("");
        tvSaldoCtaCte.setText("");
        rbIncremento.setChecked(true);
    }

    /**
     * Sends the partial name together with the session's client, account type "0" and role
     * profile, then turns each returned entry into a ClienteRelevamiento row.
     */
    private class GetClientes extends AsyncTask<Void, Void, Void> {

        private JSONObject res;
        private ProgressDialog dialog;
        private String nameParcial;

        public GetClientes(String nameParcial){
            this.nameParcial = nameParcial;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("nombreparcial",nameParcial);
                jsonRequest.put("idcliente",session.getIdCliente());
                jsonRequest.put("idtipocuenta","0");
                jsonRequest.put("idcurrentprofile",session.getRolProfile());
                // If this throws, res stays null, and onPostExecute reports that as a connection
                // error.
                res = Connection.executeMethod(jsonRequest,"Cliente/GetTopClientesHijosByTextAndRol","POST",session.getToken(),session);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed first, so the dialog closes on every outcome, including parse errors
            // caught further down.
            dialog.dismiss();

            JSONArray _clientes;
            try {

                // A respuesta other than OK or ERROR shows nothing at all.
                if(res == null){

                    Toast toast = Toast.makeText(context, R.string.error_conexion, Toast.LENGTH_SHORT);
                    toast.show();

                }else if(res.getString("respuesta").equals("OK")){

                    _clientes = res.getJSONArray("listaclientes");

                    if(_clientes.length() > 0){
                        JSONObject temp;
                        String idcliente;
                        String nombrecliente;
                        double saldo;
                        String direccion;
                        String roles;

                        clienteList = new ArrayList<ClienteRelevamiento>();

                        for (int i = 0; i < _clientes.length(); i++) {

                            temp = _clientes.getJSONObject(i);

                            idcliente = temp.getString("idcliente");
                            nombrecliente = temp.getString("nombrecliente");
                            direccion = temp.getString("Direccion");
                            saldo = temp.getDouble("saldo");
                            // Keeps two decimals, e.g. a saldo of 1234.5 gives "$ 1234.50", using
                            // the default locale's decimal mark.
                            DecimalFormat df = new DecimalFormat("#0.00");
                            String sSaldo = "$ " + df.format(saldo);
                            roles = temp.getString("Roles");
                            // split drops trailing empty parts, so "Vendedor/" gives one part and
                            // becomes "Vendedor", while "A/B" has two parts and is kept unchanged.
                            String[] r = roles.split("/");
                            if(r.length == 1){
                                roles = roles.replaceAll("/","");
                            }

                            // Each part of the address is read in its own try, so a failure in one
                            // part leaves only that value empty.
                            String dir = "";
                            try {

                                // The last space-separated word is barrio and the rest is dir,
                                // e.g. "San Martin 450" gives dir "San Martin" and barrio "450".
                                dir = Util.getCalle(direccion);

                            }catch (Exception e){
                                // Sin primera palabra: queda vacío
                            }

                            String barrio = "";
                            try {

                                barrio = Util.getNumero(direccion);

                            }catch (Exception e){
                                // Sin segunda palabra: queda vacío
                            }

                            ClienteRelevamiento clienteRelevamiento = new ClienteRelevamiento(idcliente,nombrecliente,roles,dir,barrio,sSaldo);
                            clienteList.add(clienteRelevamiento);

                        } // For

                        // Reached only when at least one client came back, so the list screen
                        // never opens empty.
                        cargarClientes((ArrayList<ClienteRelevamiento>)clienteList);

                    }else{
                        Toast toast = Toast.makeText(context, "No se encontraron cuentas", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }else if(res.getString("respuesta").equals("ERROR")){

                    JSONArray errores = res.getJSONArray("errores");
                    // All entries of the server's errores array are shown together in a single
                    // dialog.
                    Util.showAlertDialog(context, context.getString(R.string.app_name),Util.getMsjError(errores),false,getActivity());

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog can't be cancelled, so the user waits until onPostExecute dismisses it.
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

    }

    /**
     * Fetches the assigned credit, the available balance and the current-account balance for one
     * client, and writes them to the three text views.
     */
    private class GetCredito extends AsyncTask<Void, Void, Void> {

        private JSONObject res;
        private ProgressDialog dialog;
        /**
         * Shadows the fragment field, so the task keeps the id it was created with even if the
         * field changes later.
         */
        private String idClienteSelected;

        public GetCredito(String idClienteSelected){
            this.idClienteSelected = idClienteSelected;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("idcliente",idClienteSelected);
                jsonRequest.put("idcurrentprofile",session.getRolProfile());
                res = Connection.executeMethod(jsonRequest,"Cliente/GetCredito","POST",session.getToken(),session);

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

                if(res != null){

                    if(res.getString("respuesta").equals("OK")){

                        DecimalFormat df = new DecimalFormat("#0.00");
                        double credito = res.getDouble("credito");
                        double saldodisponible = res.getDouble("saldodisponible");
                        Double saldoctacte = res.getDouble("saldoctaCte");

                        // Each figure gets the same "$ " prefix and two-decimal format as the
                        // search results, e.g. 500 shows as "$ 500.00".
                        tvCreditoAsignado.setText("$ " + df.format(credito));
                        tvSaldoDisponible.setText("$ " + df.format(saldodisponible));
                        tvSaldoCtaCte.setText("$ " + df.format(saldoctacte));

                    }else if(res.getString("respuesta").equals("ERROR")){
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, context.getString(R.string.app_name),Util.getMsjError(errores),false,getActivity());

                    }
                }else{
                    // res is null when the request threw or returned nothing.
                    Toast.makeText(context, R.string.error_conexion, Toast.LENGTH_SHORT).show();
                }


            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

    }

    /**
     * Posts the client id, the signed amount and the role profile. On OK it shows the matching
     * success dialog and clears the form.
     */
    private class IncrementoReduccionCredito extends AsyncTask<Void, Void, Void> {

        private JSONObject res;
        private ProgressDialog dialog;
        private String idClienteSelected;
        private double importe;
        boolean reduccion;

        public IncrementoReduccionCredito(String idClienteSelected, double importe, boolean reduccion){
            this.idClienteSelected = idClienteSelected;
            this.importe = importe;
            this.reduccion = reduccion;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("idcliente",idClienteSelected);
                jsonRequest.put("importe",importe);
                jsonRequest.put("idcurrentprofile",session.getRolProfile());

                res = Connection.executeMethod(jsonRequest,"Cliente/IncrementoReduccionCredito","POST",session.getToken(),session);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // As in the other tasks, the dialog is dismissed before any outcome is handled.
            dialog.dismiss();

            try {

                if(res != null){

                    if(res.getString("respuesta").equals("OK")){

                        if(reduccion){
                            Util.showAlertDialog(context, getString(R.string.app_name), getString(R.string.reduccion_ok), true, getActivity());
                        }else{
                            Util.showAlertDialog(context, getString(R.string.app_name), getString(R.string.incremento_ok) , true, getActivity() );
                        }

                        // Runs after the success dialog is shown, so the message stays on screen
                        // while the inputs, the figures and the stored id are cleared.
                        resetValues();

                    }else if(res.getString("respuesta").equals("ERROR")){
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, context.getString(R.string.app_name),Util.getMsjError(errores),false,getActivity());

                    }
                }else{
                    // Reached when the request threw or gave no response.
                    Toast.makeText(context, R.string.error_conexion, Toast.LENGTH_SHORT).show();
                }


            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The same blocking dialog as the other two tasks; it is dismissed in onPostExecute.
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

    }

}
