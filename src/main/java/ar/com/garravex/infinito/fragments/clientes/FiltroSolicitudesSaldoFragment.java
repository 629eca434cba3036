/*
 * Builds a search form for balance requests: a dialog sets a date-range code, a spinner sets a
 * state id, and the search button posts both to the server in a background task. The parsed
 * results open a list activity. A second path runs a client lookup. Text of at least three
 * characters from the account field is posted to a client search endpoint, and the results go to a
 * picker activity. The picker's chosen id and name come back through onActivityResult. Both tasks
 * share dialogReintentar, and the reintentarSolicitudes flag, set by whichever task failed, picks
 * the request to re-run. onCreateView must run first, since it assigns context, session and every
 * view the listeners and tasks use.
 */
package ar.com.garravex.infinito.fragments.clientes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import ar.com.garravex.infinito.activities.listas.ListaClienteRelevamiento;
import ar.com.garravex.infinito.activities.listas.ListaSolcitudesSaldoActivity;
import ar.com.garravex.infinito.classes.ClienteRelevamiento;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.classes.SolicitudSaldo;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FiltroSolicitudesSaldoFragment extends Fragment {

    /**
     * Date-range code sent as "tipofecha": 1 Hoy, 2 Ayer, 3 Última semana, 4 Mes actual, 5 Mes
     * anterior, set by showDialogRangoFecha. It starts at 1 to match the "Hoy" label onCreateView
     * writes.
     */
    private int rangoSelected = 1;
    /**
     * Set from the "idCliente" extra the client picker returns; neither request shown here sends
     * it.
     */
    private String idClienteSelected;
    private String nombrecliente;
    /**
     * State id sent as "estadoid". It holds "1" until the spinner listener replaces it with the id
     * of the chosen gEstados entry.
     */
    private String idEstadoSelected = "1";
    /**
     * Picks which request the retry dialog re-runs: true after a failed balance-request search,
     * false after a failed client search.
     */
    private boolean reintentarSolicitudes;

    /**
     * Replaced with a new list only when the client search returns a non-empty array, then handed
     * to the picker activity.
     */
    private ArrayList<ClienteRelevamiento> clienteList;
    private ArrayList<SolicitudSaldo> solicitudSaldos;
    /**
     * Backing list for the state spinner; spinner positions index straight into it because the
     * spinner labels are built from this same list.
     */
    private ArrayList<Generic> gEstados;

    /**
     * The host activity, assigned in onCreateView; dialogs, toasts, adapters and the progress
     * dialogs all depend on it being set.
     */
    private Context context;
    private SessionManager session;

    private Button btnBuscar;

    private LinearLayout llFecha;
    private LinearLayout llBuscar;

    private TextView tvDate;

    private EditText etCuenta;
    private Spinner spEstado;

    public FiltroSolicitudesSaldoFragment() {
    }

    /**
     * Shows the range picker; only the OK button changes rangoSelected and the tvDate label, so
     * dismissing the dialog keeps the previous range.
     */
    public void showDialogRangoFecha() {
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dialog_rango_fecha,
                null, false);

        final RadioButton rbHoy = (RadioButton) view.findViewById(R.id.rbHoy);
        final RadioButton rbAyer = (RadioButton) view.findViewById(R.id.rbAyer);
        final RadioButton rbUltimaSemana = (RadioButton) view.findViewById(R.id.rbUltimaSemana);
        final RadioButton rbMesActual = (RadioButton) view.findViewById(R.id.rbMesActual);
        final RadioButton rbMesAnterior = (RadioButton) view.findViewById(R.id.rbMesAnterior);

        // Hoy is preselected on every opening, so the dialog does not show the range chosen
        // before.
        rbHoy.setChecked(true);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Buttons are tested in order and the first checked one wins, e.g.
                        // choosing Mes actual sets rangoSelected to 4 and the label to "Mes
                        // actual"; if none is checked nothing changes.
                        if (rbHoy.isChecked()) {
                            rangoSelected = 1;
                            tvDate.setText("Hoy");
                            return;
                        }
                        if (rbAyer.isChecked()) {
                            rangoSelected = 2;
                            tvDate.setText("Ayer");
                            return;
                        }
                        if (rbUltimaSemana.isChecked()) {
                            rangoSelected = 3;
                            tvDate.setText("Última semana");
                            return;
                        }
                        if (rbMesActual.isChecked()) {
                            rangoSelected = 4;
                            tvDate.setText("Mes actual");
                            return;
                        }
                        if (rbMesAnterior.isChecked()) {
                            rangoSelected = 5;
                            tvDate.setText("Mes anterior");
                            return;
                        }

                    }
                })
                .create();
        dialog.setTitle("Rango de fecha");
        // Back or an outside tap closes the dialog without running the OK handler.
        dialog.setCancelable(true);
        dialog.setView(view);
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(false);
        View inflaterView = inflater.inflate(R.layout.fragment_filtro_solicitudes_saldo, container, false);

        // Turned back on after the earlier false call so onCreateOptionsMenu runs and can hide the
        // host's menu items.
        setHasOptionsMenu(true);
        // Must be assigned before any listener, task or dialog below can use context.
        context = getActivity();

        session = new SessionManager(getActivity());

        llFecha = (LinearLayout) inflaterView.findViewById(R.id.llFecha);
        spEstado = (Spinner) inflaterView.findViewById(R.id.sp_estado);
        llBuscar = (LinearLayout) inflaterView.findViewById(R.id.llBuscar);

        etCuenta = (EditText) inflaterView.findViewById(R.id.etCuenta);
        btnBuscar = (Button) inflaterView.findViewById(R.id.btnBuscar);

        tvDate = (TextView) inflaterView.findViewById(R.id.tvDate);

        String roleActive = session.getRolActivo();

        Util.setStyleButton(context, roleActive, btnBuscar);

        ArrayList<String> spinnerArray;

        // Matches the initial rangoSelected of 1 so the label and the sent code agree before the
        // dialog is ever opened.
        tvDate.setText("Hoy");
        llFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogRangoFecha();
            }
        });

        //estados
        gEstados = (ArrayList<Generic>) Util.getEstadoSolicitudesSaldo();
        // Labels come from gEstados in the same order, which keeps spinner position i aligned with
        // gEstados.get(i).
        spinnerArray = Util.getGenericSpinner(gEstados);
        ArrayAdapter<String> estadosAdapter = new ArrayAdapter<String>(context, R.layout.spinner_customer, spinnerArray);

        spEstado.setAdapter(estadosAdapter);

        spEstado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Example: picking the third label stores gEstados.get(2).getId() as the state
                // sent with the next search.
                idEstadoSelected = gEstados.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        llBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getClientes();
            }
        });

        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh task per click, because an AsyncTask instance can be executed only once.
                new SolicitudesSaldo().execute();
            }
        });

        // The account field and its search row start hidden, so only the date and state filters
        // are shown after setup.
        llBuscar.setVisibility(View.GONE);
        etCuenta.setVisibility(View.GONE);

        return inflaterView;
    }

    /**
     * Starts a client search only when the field holds at least three characters: "ab" shows the
     * toast, "abc" runs GetClientes with that text.
     */
    public void getClientes(){

        String palabraClave = etCuenta.getText().toString();

        if (palabraClave.length() >= 3){
            new GetClientes(palabraClave).execute();
        }else{
            Toast.makeText(context, "Debe ingresar texto para realizar la busqueda", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The switch is on resultCode, not reqCode; result 200 carries the chosen client's "idCliente"
     * and "cliente" extras.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        switch (resultCode) {
            //Catch the intents we have used.
            case 200:
                Bundle extras = data.getExtras();

                idClienteSelected = extras.getString("idCliente");

                nombrecliente = extras.getString("cliente");

                // An empty or missing name leaves the field text as it was while the id is still
                // stored.
                if (nombrecliente != null && nombrecliente.length() > 0){
                    etCuenta.setText(nombrecliente);
                    // Moves the cursor to the end of the newly set name.
                    etCuenta.setSelection(etCuenta.getText().length());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides three items of the host's menu while this fragment is shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item;

        item = menu.findItem(R.id.actualizar);
        item.setVisible(false);

        item = menu.findItem(R.id.detalleSaldo);
        item.setVisible(false);

        item = menu.findItem(R.id.mensajes);
        item.setVisible(false);

    }

    /**
     * Started with request code 200 so the picker's result comes back to onActivityResult.
     */
    public void cargarClientes(ArrayList<ClienteRelevamiento> clienteList) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ListaClienteRelevamiento.class);
        intent.putExtra("clienteList", clienteList);
        startActivityForResult(intent, 200);
    }

    /**
     * Started without a result, since nothing is read back from the request list.
     */
    public void cargarSolicitudes(ArrayList<SolicitudSaldo> solicitudList) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ListaSolcitudesSaldoActivity.class);
        intent.putExtra("solicitudList", solicitudList);
        startActivity(intent);
    }

    /**
     * Posts the partial name and session data to the client search endpoint and turns the reply
     * into ClienteRelevamiento rows for the picker.
     */
    private class GetClientes extends AsyncTask<Void, Void, Void> {

        private  ProgressDialog dialog;
        /**
         * Stays null when the request throws, which onPostExecute treats as a connection error.
         */
        private JSONObject res = null;

        private String nameParcial;

        public GetClientes(String nameParcial) {
            this.nameParcial = nameParcial;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Non-cancelable, so input is blocked until onPostExecute dismisses it.
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                /*
                {nombreparcial, idcliente, idtipocuenta, idcurrentprofile }
                */

                JSONObject params = new JSONObject();

                params.put("nombreparcial", nameParcial);
                params.put("idcliente", session.getIdCliente());
                // The account type is always sent as the fixed string "0".
                params.put("idtipocuenta", "0");
                params.put("idcurrentprofile", session.getRolProfile());

                // Any exception is caught below and leaves res null.
                res = Connection.executeMethod(params, "Cliente/GetTopClientesHijosByTextAndRol", "POST", session.getToken(), session);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Dismissed before the reply is handled so any error dialog or toast is not covered.
            dialog.dismiss();

            if (res == null) {
                // False makes Reintentar run getClientes again instead of the balance-request
                // search.
                reintentarSolicitudes = false;
                dialogReintentar();
            } else {
                String idCliente;
                String nombreCliente;
                String roles;
                String direccion;
                double saldo;
                String saldoString = "";

                ClienteRelevamiento cliente;
                try {
                    // Only "OK" and "ERROR" are handled; any other value shows nothing.
                    if (res.getString("respuesta").equals("OK")) {
                        JSONArray clienteArray = res.getJSONArray("listaclientes");
                        // An empty array shows a toast and keeps the previous clienteList.
                        if (clienteArray.length() > 0) {

                            clienteList = new ArrayList<>();

                            for (int i = 0; i < clienteArray.length(); i++) {
                                JSONObject clienteObject = clienteArray.getJSONObject(i);

                                idCliente = clienteObject.getString("idcliente");
                                nombreCliente = clienteObject.getString("nombrecliente");
                                direccion = clienteObject.getString("Direccion");
                                saldo = clienteObject.getDouble("saldo");
                                // Two fixed decimals with no grouping, e.g. 1234.5 becomes "$
                                // 1234.50"; the decimal sign follows the device's default locale.
                                saldoString = "$ " + new DecimalFormat("#0.00").format(saldo);
                                roles = clienteObject.getString("Roles");

                                // A role string that splits into one piece loses its slashes:
                                // "Admin/" splits to ["Admin"] since trailing empty parts are
                                // dropped, giving "Admin"; "A/B" has two pieces and stays as is.
                                String[] roleArray = roles.split("/");

                                if (roleArray.length == 1){
                                    roles = roles.replaceAll("/", "");
                                }
                                // Street and number default to empty when the helpers throw, so
                                // one odd address does not drop the client.
                                String calle = "";
                                try{
                                    // The last space-separated token is the number and the rest
                                    // is the street: "San Martin 123" gives calle "San Martin" and
                                    // numero "123". A one-word address leaves numero as "".
                                    calle = Util.getCalle(direccion);
                                }catch (Exception e){

                                }
                                String numero = "";
                                try{
                                    numero = Util.getNumero(direccion);
                                }catch (Exception e){

                                }
                                //creo un objeto con un cliente
                                cliente = new ClienteRelevamiento(idCliente, nombreCliente, roles, calle, numero, saldoString);

                                // Every parsed client is added; a missing required key throws and
                                // the whole list is abandoned by the outer catch, so the picker
                                // opens only after a full parse.
                                clienteList.add(cliente);
                            }

                            cargarClientes(clienteList);

                        } else {
                            Toast.makeText(context, "No se encontraron cuentas", Toast.LENGTH_SHORT).show();
                        }

                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errorArray = res.getJSONArray("errores");
                        Util.showAlertDialog(context, context.getString(R.string.app_name),
                                Util.getMsjError(errorArray), false, getActivity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Posts the chosen range and state to the balance-request endpoint and opens the results list,
     * or shows a toast or error dialog.
     */
    private class SolicitudesSaldo extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                JSONObject param = new JSONObject();

                // Both values are read when the background work runs, so they reflect the filters
                // at that moment.
                param.put("tipofecha", rangoSelected);
                param.put("estadoid", idEstadoSelected);

                res = Connection.executeMethod(param,
                        "Cliente/SolicitudesSaldo",
                        "POST", session.getToken(), session);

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
                if (res == null) {
                    // True makes Reintentar re-run this search.
                    reintentarSolicitudes = true;
                    dialogReintentar();
                } else {
                    // Only "OK" and "ERROR" replies are handled; any other value shows nothing.
                    if (res.getString("respuesta").equals("OK")) {
                        int solicitudId;
                        String solicitante;
                        double montoSolicitado;
                        String motivo;
                        String estado;
                        String clienteAprobo;
                        double montoAprobado;
                        String observaciones;

                        JSONArray solicitudArray = res.getJSONArray("solicitudessaldo");

                        // An empty array shows a toast instead of opening an empty list.
                        if (solicitudArray.length() > 0) {

                            solicitudSaldos = new ArrayList<>();

                            for (int i = 0; i < solicitudArray.length(); i++) {

                                JSONObject clienteObject = solicitudArray.getJSONObject(i);
                                //{"solicitudid", "solicitante", "montosolicitado", "motivo", "estado",
                                // "clienteaprobo", "montoaprobo", "observaciones"}
                                solicitudId = clienteObject.getInt("solicitudid");
                                solicitante = clienteObject.getString("solicitante");
                                montoSolicitado = clienteObject.getDouble("montosolicitado");
                                motivo = clienteObject.getString("motivo");
                                estado = clienteObject.getString("estado");

                                // The three approval fields are optional: a missing key throws and
                                // falls back to "", and a JSON null read through getString arrives
                                // as the text "null", which is also turned into "".
                                try{
                                    clienteAprobo = clienteObject.getString("clienteaprobo");

                                    if (clienteAprobo.equals("null")){
                                        clienteAprobo = "";
                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                    clienteAprobo = "";
                                }

                                String monto;
                                try{
                                    monto = clienteObject.getString("montoaprobo");

                                    if (monto.equals("null")){
                                        monto ="";
                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                    monto = "";
                                }

                                // -1 marks that no amount was approved; e.g. "montoaprobo": null
                                // ends as "" and gives -1, while "250.5" gives 250.5. Non-numeric
                                // text throws and the outer catch abandons the whole list.
                                montoAprobado = -1;
                                if (!monto.equals("")){
                                    montoAprobado = Double.parseDouble(monto);
                                }

                                try{
                                    observaciones = clienteObject.getString("observaciones");

                                    if (observaciones.equals("null")){
                                        observaciones = "";
                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                    observaciones = "";
                                }

                                //creo un objeto con una solicitud
                                SolicitudSaldo solicitudSaldo = new SolicitudSaldo(solicitudId,
                                        solicitante, montoSolicitado, motivo, estado, clienteAprobo,
                                        montoAprobado, observaciones);

                                solicitudSaldos.add(solicitudSaldo);

                            }

                            if (solicitudSaldos.size() > 0) {
                                // Called on the outer fragment, so the list activity starts from
                                // it and not from the task.
                                FiltroSolicitudesSaldoFragment.this.cargarSolicitudes(solicitudSaldos);
                            }

                        } else {
                            Toast.makeText(context, "No se encontraron solicitudes", Toast.LENGTH_SHORT).show();
                        }

                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errorArray = res.getJSONArray("errores");
                        Util.showAlertDialog(context, context.getString(R.string.app_name),
                                Util.getMsjError(errorArray), false, getActivity());
                    }
                }

            } catch (Exception e) {
                // Any parse error ends handling silently, with no list, toast or dialog shown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared error dialog for both tasks; OK only closes it.
     */
    public void dialogReintentar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Reintentar re-runs the request that failed. A client search uses the current field
        // text, which is checked again for the 3-character minimum.
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is read on click, so it holds the value set by the task that failed
                // last.
                if (reintentarSolicitudes) {
                    new SolicitudesSaldo().execute();
                } else {
                    getClientes();
                }
            }
        });
        builder.show();
    }


}
