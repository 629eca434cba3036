/*
 * Lets the user filter the declared deposits of child accounts by date range, bank, deposit state,
 * payment type and account type, and then opens a list screen with the results. onCreateView binds
 * the views, sets default dates, fills the account-type spinner from local roles and starts
 * GetDatos, which reads banks and payment types from the local database. If either local list is
 * empty, the chain goes through ObtenerBancosCuentasBancariasApi, then cargarBancosApi, then
 * ObtenerTiposPagosApi. The user picks an account through GetClientes and the
 * ListaClienteRelevamiento screen, whose result lands in onActivityResult. Filtrar then runs
 * ObtenerDepositosHijos with the ids that the spinner listeners, pickers and picker result store
 * in shared fields.
 */
package ar.com.garravex.infinito.fragments.bancos;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.ListaClienteRelevamiento;
import ar.com.garravex.infinito.activities.listas.ListaDepositosDeclaradosActivity;
import ar.com.garravex.infinito.classes.Banco;
import ar.com.garravex.infinito.classes.ClienteRelevamiento;
import ar.com.garravex.infinito.classes.DepositoDeclarado;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.classes.Rol;
import ar.com.garravex.infinito.helpers.DataJSON;
import ar.com.garravex.infinito.helpers.DateCustom;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositosDeclaradosFragment extends Fragment{

    /**
     * Used as the request code when opening the account picker. onActivityResult compares the
     * result code, not the request code, with this value, so the picked account is read only when
     * the picker finishes with 200.
     */
    public static final int CLIENTE_SELECTED = 200;
    /**
     * Task ids handed to dialogReintentar, so that its Retry button reruns the same request that
     * came back without a response.
     */
    private final static int TASK_GETCLIENTES = 0;
    private final static int TASK_GET_DEPOSITOS_HIJOS = 1;
    private final static int TASK_GET_CUENTASBANCARIAS_API = 2;
    private final static int TASK_GET_TIPOSPAGO_API = 3;

    private Button btnFiltrar;
    private Spinner spBanco,spTipoDePago, spEstado, spTipoCuenta, spTarjeta;
    /**
     * Current filter values, all kept as strings. The id fields are parsed to int in
     * getDepositosHijos. The two date fields hold "yyyy-MM-ddTHH:mm:ss" text sent to the server,
     * and nombrecliente holds the name returned by the account picker.
     */
    private String idBancoSelected, idEstadoSelected, idTipoPagoSelect,
            fechaDesdeFormat, fechaHastaFormat, idClienteSelected, nombrecliente, idTipoCuentaSelected;
    private Context context;
    private LinearLayout llFechaDesde, llFechaHasta, llTarjeta, llBuscarcuenta;
    private EditText etBuscarCuenta;
    private TextView tvFechaDesde, tvFechaHasta;
    private String rol;
    private SessionManager session;
    /**
     * These lists back the spinners. Each listener maps a spinner position straight to the same
     * index in its list, so the label lists built by Util must keep the same order and length.
     */
    private ArrayList<Generic> estadoDepositosList, tiposPagosList;
    private ArrayList<DepositoDeclarado> depositoList;
    private ArrayList<ClienteRelevamiento> clienteList;
    private ArrayList<Banco> bancosList;
    private Controlador controlador;
    private ArrayList<Rol> tiposCuentaList;


    /**
     * Start-date picker callback. It keeps the chosen day but takes the time part from the clock
     * at the moment of picking, not midnight. It overwrites the default that onCreateView set.
     */
    private DatePickerDialog.OnDateSetListener fechaDesdePickerListener = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            String day, month;
            day = String.valueOf(selectedDay) ;
            // Zero-pads the day, so day 5 becomes "05" and day 12 stays "12".
            if(selectedDay < 10){
                day = "0" + selectedDay;
            }
            // DatePicker months are zero-based, so index 2 becomes "03" and index 11 becomes "12".
            month = String.valueOf(selectedMonth + 1) ;
            if((selectedMonth + 1) < 10){
                month = "0" + (selectedMonth + 1) ;
            }
            // The hour, minute and second come from now, each padded to two digits in the same way
            // as the day.
            Date date = new Date();
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(date);

            int hora = calendar.get(Calendar.HOUR_OF_DAY);
            String hour = String.valueOf(hora);
            if(hora < 10){
                hour = "0" + hora;
            }
            int min = calendar.get(Calendar.MINUTE);

            String minute = String.valueOf(min);
            if(min < 10){
                minute = "0" + min;
            }

            int sec = calendar.get(Calendar.SECOND);

            String second = String.valueOf(sec);
            if(sec < 10){
                second = "0" + sec;
            }

            // For example, picking day 5 of month index 2 in year Y at 9:07:03 gives
            // "Y-03-05T09:07:03". This is the value sent as fechadesde.
            fechaDesdeFormat = selectedYear + "-" + month + "-" + day + "T" + hour + ":" + minute + ":" + second ;
            // Display-only form of the same date, for example "05/03/Y". The text view shows it,
            // but the request uses fechaDesdeFormat.
            String fechaDesdeShow = day + "/" + month + "/" + selectedYear ;

            tvFechaDesde.setText(fechaDesdeShow);
        }
    };

    /**
     * End-date picker callback. It builds its date and time text the same way as the start-date
     * one, but writes fechaHastaFormat and tvFechaHasta.
     */
    private DatePickerDialog.OnDateSetListener fechaHastaPickerListener = new DatePickerDialog.OnDateSetListener() {

        // when dialog box is closed, below method will be called.
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            String day, month;
            day = String.valueOf(selectedDay) ;
            if(selectedDay < 10){
                day = "0" + selectedDay;
            }
            month = String.valueOf(selectedMonth + 1) ;
            if((selectedMonth + 1) < 10){
                month = "0" + (selectedMonth + 1) ;
            }
            Date date = new Date();
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(date);

            int hora = calendar.get(Calendar.HOUR_OF_DAY);
            String hour = String.valueOf(hora);
            if(hora < 10){
                hour = "0" + hora;
            }
            int min = calendar.get(Calendar.MINUTE);

            String minute = String.valueOf(min);
            if(min < 10){
                minute = "0" + min;
            }

            int sec = calendar.get(Calendar.SECOND);

            String second = String.valueOf(sec);
            if(sec < 10){
                second = "0" + sec;
            }

            // Sent as fechahasta. Its time part is the current clock time, so for a given day the
            // end bound depends on when the user picked it.
            fechaHastaFormat = selectedYear + "-" + month + "-" + day + "T" + hour + ":" + minute + ":" + second ;
            String fechaHastaShow = day + "/" + month + "/" + selectedYear ;

            tvFechaHasta.setText(fechaHastaShow);
        }
    };

    /**
     * Fills the bank spinner on the local-data path. If the label list is null or empty, the
     * adapter and idBancoSelected are left unchanged. On a first load that leaves the id null, and
     * getDepositosHijos then refuses to search.
     */
    public void cargarBancos(){
        ArrayList<String> bancos = Util.getBancosSpinner(bancosList);
        if(bancos != null && bancos.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                    R.layout.spinner_customer, bancos);
            spBanco.setAdapter(adapter);
            // Preselects the first bank so that a search works without touching the spinner. A
            // spinner shows its first item on setAdapter, so the id and the visible label agree.
            idBancoSelected = bancosList.get(0).getId();
            spBanco.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    idBancoSelected = bancosList.get(position).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
    }

    /**
     * Same bank fill as cargarBancos, used on the server path. It also carries the chain forward:
     * deposit states are filled and payment types are fetched from the server, even when no bank
     * labels were produced.
     */
    public void cargarBancosApi(){
        ArrayList<String> bancos = Util.getBancosSpinner(bancosList);
        if(bancos != null && bancos.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                    R.layout.spinner_customer, bancos);
            spBanco.setAdapter(adapter);
            idBancoSelected = bancosList.get(0).getId();
            spBanco.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    idBancoSelected = bancosList.get(position).getId();

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
        // States come from Util with no network call, so they are filled here because this path
        // skips the local cargarEstadoDepositos call in GetDatos.
        cargarEstadoDepositos();
        new ObtenerTiposPagosApi().execute();
    }

    /**
     * Opens the account picker with the search results. The ArrayList travels as a Serializable
     * extra, so ClienteRelevamiento must be serializable. The chosen account comes back through
     * onActivityResult.
     */
    public void cargarClientes(ArrayList<ClienteRelevamiento> list) {

        Intent toSearchPlanilla = new Intent();
        toSearchPlanilla.setClass(getActivity(),ListaClienteRelevamiento.class);
        toSearchPlanilla.putExtra("clienteList", list);
        startActivityForResult(toSearchPlanilla, CLIENTE_SELECTED);
    }

    /**
     * Opens the results screen with the parsed deposits. No result is expected back, so the
     * filters stay as they are when the user returns.
     */
    public void cargarDepositosDeclarados(ArrayList<DepositoDeclarado> list){
        Intent toListadoDepositos = new Intent();
        toListadoDepositos.setClass(getActivity(),ListaDepositosDeclaradosActivity.class);
        toListadoDepositos.putExtra("depositosdeclarados", list);
        startActivity(toListadoDepositos);
    }

    /**
     * Deposit states come from a fixed list in Util, not from the server or the database. The
     * first state is preselected so that idEstadoSelected is never null after this runs with a
     * non-empty list.
     */
    public void cargarEstadoDepositos(){
        estadoDepositosList = (ArrayList<Generic>) Util.getEstadoDepositos();
        ArrayList<String> estado = Util.getGenericSpinner(estadoDepositosList);
        if(estado != null && estado.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                    R.layout.spinner_customer, estado);
            spEstado.setAdapter(adapter);
            idEstadoSelected = estadoDepositosList.get(0).getId();
            spEstado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    idEstadoSelected = estadoDepositosList.get(position).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }

    }

    /**
     * Local-path fill of the payment-type spinner. Unlike the bank fill, it checks the source list
     * itself before building labels. The first type is preselected.
     */
    public void cargarTiposPagos(){
        if(tiposPagosList != null && tiposPagosList.size() >0) {
            ArrayList<String> tipopago = Util.getGenericSpinner(tiposPagosList);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                    R.layout.spinner_customer, tipopago);
            spTipoDePago.setAdapter(adapter);
            // A non-null idTipoPagoSelect is one of the conditions getDepositosHijos checks before
            // it sends a search.
            idTipoPagoSelect = tiposPagosList.get(0).getId();
            spTipoDePago.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    idTipoPagoSelect = tiposPagosList.get(position).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
    }

    /**
     * Server-path fill of the payment-type spinner, with the same body as cargarTiposPagos. It
     * runs after ObtenerTiposPagosApi has replaced tiposPagosList.
     */
    public void cargarTiposPagosApi(){

        if(tiposPagosList != null && tiposPagosList.size() >0) {
            ArrayList<String> tipopago = Util.getGenericSpinner(tiposPagosList);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                    R.layout.spinner_customer, tipopago);
            spTipoDePago.setAdapter(adapter);
            idTipoPagoSelect = tiposPagosList.get(0).getId();
            spTipoDePago.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    idTipoPagoSelect = tiposPagosList.get(position).getId();

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
    }

    /**
     * Shown when a request ends with no response object. OK only closes the dialog, and Reintentar
     * starts the task matching taskType. A taskType outside the four constants makes Retry do
     * nothing.
     */
    public void dialogReintentar(final int taskType){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexi\u00f3n");
        builder.setIcon(R.drawable.ic_error_black_24dp);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // getClientes and getDepositosHijos read the inputs again and rerun their checks,
                // so a retry uses the current field values, not those of the failed attempt.
                if(taskType == TASK_GETCLIENTES)
                    getClientes();
                else if(taskType == TASK_GET_DEPOSITOS_HIJOS)
                    getDepositosHijos();
                else if(taskType == TASK_GET_CUENTASBANCARIAS_API)
                    new ObtenerBancosCuentasBancariasApi().execute();
                else if(taskType == TASK_GET_TIPOSPAGO_API)
                    new ObtenerTiposPagosApi().execute();

            }
        });
        builder.show();
    }


    /**
     * A search needs at least three characters, so "ab" only shows a toast and "abc" starts
     * GetClientes. After a pick the box holds the chosen full name, so searching again uses that
     * name.
     */
    public void getClientes(){
        String txt = etBuscarCuenta.getText().toString();
        if(txt.length() >= 3){
            GetClientes getClientes = new GetClientes(txt);
            getClientes.execute();
        } else
            Toast.makeText(context, "Debe ingresar texto para realizar la busqueda", Toast.LENGTH_LONG).show();


    }

    /**
     * Searches accounts by partial name for the session's client, the selected account type and
     * the current profile. onPreExecute shows a modal progress dialog, and onPostExecute dismisses
     * it before it parses anything.
     */
    private class GetClientes extends AsyncTask<Void,Void,Void>
    {
        private JSONObject res;
        private ProgressDialog dialog;
        private String nameParcial;

        public GetClientes(String nameParcial) {
            this.nameParcial = nameParcial;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try
            {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("nombreparcial", this.nameParcial);
                jsonParam.put("idcliente",session.getIdCliente());
                jsonParam.put("idtipocuenta", idTipoCuentaSelected);
                jsonParam.put("idcurrentprofile", session.getRolProfile());
                res = Connection.executeMethod(jsonParam, "Cliente/GetTopClientesHijosByTextAndRol", "POST", session.getToken(),session);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            try {

                // Branches: a null response offers Retry. OK with items builds the list and opens
                // the picker. OK with no items shows a toast. ERROR shows the server's messages.
                // Any other value of respuesta is ignored. A missing key throws and ends in the
                // outer catch.
                if (res != null){
                    if(res.getString("respuesta").equals("OK")) {
                        JSONArray array = res.getJSONArray("listaclientes");
                        if (array.length() > 0) {
                            clienteList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);

                                String id = object.getString("idcliente");
                                String nombrecliente = object.getString("nombrecliente");
                                String direccion = object.getString("Direccion");
                                double saldo = object.getDouble("saldo");
                                // Two fixed decimals with a "$ " prefix, so 1234.5 becomes "$
                                // 1234.50". The decimal separator follows the default locale.
                                String saldoFinal = "$ " + new DecimalFormat("#0.00").format(saldo);
                                // If splitting on "/" gives exactly one part, every slash is
                                // removed. "X/" splits to one part, because String.split drops
                                // trailing empty strings, and becomes "X". "A/B" gives two parts
                                // and is kept as it is.
                                String rol = object.getString("Roles");
                                String[] rolSeparado = rol.split("/");
                                if(rolSeparado.length == 1)
                                    rol = rol.replaceAll("/","");

                                String direccion1, direccion2;
                                try {
                                    // The last space-separated word of the address is the second
                                    // part and the rest is the first. A one-word address gives an
                                    // empty second part. An empty address gives "" for both.
                                    direccion1 = Util.getCalle(direccion);
                                }catch (Exception e){
                                    // If the helper throws, the first address part falls back to
                                    // "" and the account is still added.
                                    direccion1 = "";
                                }

                                try {
                                    // Second address part. It also falls back to "" when the
                                    // helper throws, so a bad address never drops an account from
                                    // the list.
                                    direccion2 = Util.getNumero(direccion);
                                }catch (Exception e){
                                    direccion2 = "";
                                }

                                ClienteRelevamiento clienteRelevamiento = new ClienteRelevamiento(id, nombrecliente, rol, direccion1, direccion2, saldoFinal);
                                clienteList.add(clienteRelevamiento);
                            }
                            // Opens the picker only after the whole array is parsed. A bad entry
                            // throws into the outer catch, and the picker is not opened at all.
                            cargarClientes(clienteList);

                        } else
                            Toast.makeText(context, "No se encontraron cuentas", Toast.LENGTH_SHORT).show();

                    } else {
                        if(res.getString("respuesta").equals("ERROR")){
                            JSONArray errores = res.getJSONArray("errores");
                            Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(errores), false, getActivity());
                        }
                    }
                } else
                    dialogReintentar(TASK_GETCLIENTES);

            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        @Override
        protected void onPreExecute()
        {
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
     * Needs an account chosen through the picker, because idClienteSelected is set only in
     * onActivityResult and editing the search box does not clear it. Bank, state and payment-type
     * ids must have loaded. All ids are parsed to int here, before the task starts.
     */
    public void getDepositosHijos(){
        if(idClienteSelected != null && idClienteSelected.length() > 0){
            // These three ids stay null until the local or server data has filled their spinners,
            // so searching before loading finishes only shows a toast.
            if(idBancoSelected == null || idEstadoSelected == null || idTipoPagoSelect == null){
                Toast.makeText(context, "No se pudieron cargar bancos o tipos de pago", Toast.LENGTH_SHORT).show();
                return;
            }
            ObtenerDepositosHijos obtenerDepositosHijos =
                    new ObtenerDepositosHijos(fechaDesdeFormat, fechaHastaFormat, Integer.parseInt(idBancoSelected),
                            Integer.parseInt(idEstadoSelected), Integer.parseInt(idClienteSelected),
                            Integer.parseInt(idTipoPagoSelect), Integer.parseInt(idTipoCuentaSelected));
            obtenerDepositosHijos.execute();

        } else
            Toast.makeText(context, "Debe ingresar la cuenta", Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes every filter value through its constructor, so changing a spinner or a date while the
     * request runs does not change the request being sent.
     */
    private class ObtenerDepositosHijos extends AsyncTask<Void,Void,Void>
    {
        private JSONObject res;
        private ProgressDialog dialog;
        private String fechaDesde, fechaHasta;
        private int idBanco, idEstadoDeposito, idCuentaCliente, idTipoPago, idTipoCuenta;

        public ObtenerDepositosHijos(String fechaDesde, String fechaHasta, int idBanco,
                                     int idEstadoDeposito, int idCuentaCliente, int idTipoPago,
                                     int idTipoCuenta){
            this.fechaDesde = fechaDesde;
            this.fechaHasta = fechaHasta;
            this.idBanco = idBanco;
            this.idEstadoDeposito = idEstadoDeposito;
            this.idCuentaCliente = idCuentaCliente;
            this.idTipoPago = idTipoPago;
            this.idTipoCuenta = idTipoCuenta;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try
            {
                // The body mixes the session's client id and profile with the captured filter
                // values. Dates go as strings, and ids go as the ints parsed in getDepositosHijos.
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("idcliente", session.getIdCliente());

                jsonParam.put("fechadesde", this.fechaDesde);
                jsonParam.put("fechahasta", this.fechaHasta);
                jsonParam.put("idbanco", this.idBanco);
                jsonParam.put("idestadodeposito", this.idEstadoDeposito);
                jsonParam.put("idcuentacliente", this.idCuentaCliente);
                jsonParam.put("idtipopago", this.idTipoPago);
                jsonParam.put("idtipocuenta", this.idTipoCuenta);
                jsonParam.put("idcurrentprofile", session.getRolProfile());

                res = Connection.executeMethod(jsonParam, "Deposito/ObtenerDepositosHijos", "POST", session.getToken(),session);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Unlike the other tasks, the dismiss runs inside the try, but it is still the
                // first step, so the dialog closes before any parsing.
                dialog.dismiss();
                if (res != null){
                    // The same response contract as the account search applies: OK with a
                    // "depositos" array, or ERROR with an "errores" array.
                    if(res.getString("respuesta").equals("OK")) {

                        JSONArray array = res.getJSONArray("depositos");
                        if (array.length() > 0) {
                            depositoList = new ArrayList<>();

                            for (int i = 0; i < array.length(); i++) {

                                JSONObject object = array.getJSONObject(i);

                                int id = object.getInt("iddeposito");
                                String fecha = object.getString("fecha");
                                String referencia = object.getString("referencia");
                                int idTipoPagoDeposito = object.getInt("idtipoPago");
                                String trn = object.getString("trn");
                                double importe =object.getDouble("importe");
                                // The server's importeanulado value is passed in the constructor
                                // position that follows importe.
                                double importeDeposito = object.getDouble("importeanulado");
                                int idestado = object.getInt("idestado");
                                String estado = object.getString("estado");
                                int idbanco = object.getInt("idbanco");
                                String banco = object.getString("banco");
                                String nombrecuenta = object.getString("nombrecuenta");
                                String nombrecliente = object.getString("nombrecliente");
                                String tarjeta = object.getString("tarjeta");

                                DepositoDeclarado depositoDeclarado = new DepositoDeclarado(id, fecha, referencia,
                                        idTipoPagoDeposito, trn, importe, importeDeposito, idestado, estado,
                                        idbanco, banco, nombrecuenta, nombrecliente, tarjeta);

                                depositoList.add(depositoDeclarado);
                            }

                            if(depositoList.size() > 0){
                                cargarDepositosDeclarados(depositoList);
                            }

                        } else
                            Toast.makeText(context, "No se encontraron depositos", Toast.LENGTH_SHORT).show();

                    } else {
                        // Any respuesta other than OK or ERROR leaves the screen unchanged, with
                        // no message.
                        if(res.getString("respuesta").equals("ERROR")){
                            JSONArray errores = res.getJSONArray("errores");
                            Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(errores), false, getActivity());
                        }
                    }
                } else
                    dialogReintentar(TASK_GET_DEPOSITOS_HIJOS);

            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        @Override
        protected void onPreExecute()
        {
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
     * Fetches banks from the server when local data was missing, keyed by getIdRolActivo rather
     * than the getRolProfile used by the other requests. Only JSONException is caught in
     * doInBackground.
     */
    private class ObtenerBancosCuentasBancariasApi extends AsyncTask<Void,Void,Void>
    {
        private JSONObject res;
        private ProgressDialog dialog;

        public ObtenerBancosCuentasBancariasApi(){
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try
            {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("idcurrentprofile", session.getIdRolActivo());
                res = Connection.executeMethod(jsonParam, "Deposito/ObtenerBancosCuentasBancarias", "POST", session.getToken(),session);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();

            try {

                if (res != null){
                    if(res.getString("respuesta").equals("OK")) {
                        JSONArray array = res.getJSONArray("bancos");
                        if(array.length() > 0){

                            // Replaces the list read from the database, then continues the chain,
                            // which fills the states and starts the payment-type request.
                            bancosList = (ArrayList<Banco>) DataJSON.getBancos(array);
                            Log.i("bancos", bancosList.toString());

                            cargarBancosApi();

                        } else
                            Toast.makeText(context, "No se encontraron bancos", Toast.LENGTH_SHORT).show();

                    }
                    else {
                        if(res.getString("respuesta").equals("ERROR")){
                            JSONArray errores = res.getJSONArray("errores");
                            // This alert is titled "ERROR", while the account and deposit searches
                            // use the app name.
                            Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, getActivity());
                        }
                    }
                } else
                    dialogReintentar(TASK_GET_CUENTASBANCARIAS_API);

            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }


    /**
     * Fetches payment types from the server. Success is recognised by the presence of
     * "listatipospagos", not by respuesta. If that key is absent, getJSONArray throws and the
     * catch below logs it. The ERROR alert therefore runs only when the array is present but
     * empty.
     */
    private class ObtenerTiposPagosApi extends AsyncTask<Void,Void,Void>
    {
        private JSONObject res;
        private ProgressDialog dialog;

        public ObtenerTiposPagosApi(){
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try
            {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("idcurrentprofile", session.getIdRolActivo());
                res = Connection.executeMethod(jsonParam, "Deposito/ObtenerTiposPagos", "POST", session.getToken(),session);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();

            try {

                if (res != null){

                    JSONArray array = res.getJSONArray("listatipospagos");
                    if(array != null && array.length() > 0){
                        ArrayList<Generic> t = new ArrayList<>();
                        for(int i=0;i < array.length(); i++){
                            JSONObject object = array.getJSONObject(i);
                            // Each entry maps "id" and "name" to a Generic, in server order, which
                            // the spinner order then follows.
                            String id = object.getString("id");
                            String descripcion = object.getString("name");
                            Generic tipopago = new Generic(id, descripcion);
                            t.add(tipopago);
                        }

                        // The list is replaced only after every entry has parsed, so a bad entry
                        // leaves the previous tiposPagosList in place.
                        tiposPagosList = t;
                        cargarTiposPagosApi();

                    } else {
                        if(res.getString("respuesta").equals("ERROR")){
                            JSONArray errores = res.getJSONArray("errores");
                            Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, getActivity());
                        }
                    }
                } else
                    dialogReintentar(TASK_GET_TIPOSPAGO_API);

            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }


    /**
     * Reads banks for the current profile, and payment types, from the local database off the main
     * thread. Any exception is swallowed, leaving the list that failed to load as it was.
     */
    private class GetDatos extends AsyncTask<Void,Void,Void>
    {


        @Override
        protected Void doInBackground(Void... voids) {
            try {
                bancosList = (ArrayList<Banco>) controlador.getBancosDeposito(session.getRolProfile());
                tiposPagosList = controlador.getTiposPago();

            }catch (Exception e){

            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Only when both local lists have items are the spinners filled locally. Otherwise the
            // server chain starts with banks, and that chain also fetches payment types, replacing
            // both lists.
            if(bancosList.size() > 0){
                if(tiposPagosList != null && tiposPagosList.size() > 0){
                    cargarBancos();
                    cargarEstadoDepositos();
                    cargarTiposPagos();

                } else
                    new ObtenerBancosCuentasBancariasApi().execute();


            } else
                new ObtenerBancosCuentasBancariasApi().execute();


        }
    }



        /**
         * Builds the filter screen. context, session and controlador are created before any
         * listener, adapter or task can use them. GetDatos is started last, after every view it
         * fills has been bound.
         */
        @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            View view = inflater.inflate(R.layout.fragment_depositos_declarados, container, false);

            btnFiltrar = (Button) view.findViewById(R.id.btnFiltrar);
            tvFechaDesde = (TextView)view.findViewById(R.id.tvFechaDesde);
            tvFechaHasta = (TextView) view.findViewById(R.id.tvFechaHasta);
            llFechaDesde = (LinearLayout) view.findViewById(R.id.llFechaDesde);
            llFechaHasta = (LinearLayout) view.findViewById(R.id.llFechaHasta);
            spTipoCuenta = (Spinner)view.findViewById(R.id.sp_tipo_cuenta);
            llBuscarcuenta = (LinearLayout) view.findViewById(R.id.llBuscar);
            etBuscarCuenta = (EditText) view.findViewById(R.id.etBuscarCuenta);
            spBanco = (Spinner)view.findViewById(R.id.sp_banco);
            spEstado = (Spinner)view.findViewById(R.id.sp_estado);
            spTipoDePago = (Spinner)view.findViewById(R.id.sp_tipo_de_pago);


            // Shared by every adapter, dialog and async task in this fragment. Those run later, so
            // they rely on this assignment.
            context = getActivity();
            session = new SessionManager(context);
            controlador = new Controlador(context);
            rol = session.getRolActivo();
            // The filter button is styled according to the active role read just above.
            Util.setStyleButton(context, rol, btnFiltrar);

            setHasOptionsMenu(true);

            llFechaDesde.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date date = new Date();
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTime(date);

                    // Get current day by default
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), fechaDesdePickerListener, year, month, day);
                    datePickerDialog.show();
                }
            });

            llFechaHasta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date date = new Date();
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTime(date);

                    // Get current day by default
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), fechaHastaPickerListener, year, month, day);
                    datePickerDialog.show();
                }
            });

            // These defaults run from the date DateCustom gives for last month to today. They stay
            // in use until one of the pickers replaces them.
            fechaDesdeFormat = DateCustom.getDateLastMonth();
            fechaHastaFormat = DateCustom.getDateToday();
            tvFechaDesde.setText(DateCustom.getDateLastMonthShow());
            tvFechaHasta.setText(DateCustom.getDateTodayShow());

            // Account types are the roles stored for the profile's level. The get(0) below
            // requires at least one such role.
            tiposCuentaList = (ArrayList<Rol>) controlador.getRolesPorNivel(session.getRolProfile());
            ArrayList<String> roles = Util.getRolesSpinner(tiposCuentaList);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_customer, roles);
            spTipoCuenta.setAdapter(adapter);
            // Preselecting the first type ensures the account search and the deposit search always
            // send an idtipocuenta.
            idTipoCuentaSelected = tiposCuentaList.get(0).getId();
            spTipoCuenta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    idTipoCuentaSelected = tiposCuentaList.get(position).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Tapping the search area runs the account search with the current text.
            llBuscarcuenta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getClientes();
                }
            });

            // Filtrar runs the deposit search with the current shared filter values.
            btnFiltrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDepositosHijos();
                }
            });



            // Starts the data load, which fills the bank, state and payment-type spinners either
            // locally or through the server chain.
            GetDatos getDatos = new GetDatos();
            getDatos.execute();





            return view;
        }


    /**
     * Reads the picked account's id and name from the extras. data must be non-null when the
     * result code matches. The name is shown in the search box with the cursor at its end. An
     * empty name leaves the box unchanged, but the id is still stored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == CLIENTE_SELECTED) {
            Bundle b = data.getExtras();
            idClienteSelected = b.getString("idCliente");
            nombrecliente = b.getString("cliente");

            if(nombrecliente != null && nombrecliente.length() > 0){
                etBuscarCuenta.setText(nombrecliente);
                etBuscarCuenta.setSelection(etBuscarCuenta.getText().length());
            }
        }
    }

    /**
     * Hides three items of the menu the host activity inflated. findItem returns null for an id
     * that is absent, so each of these ids must be in that menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
            super.onCreateOptionsMenu(menu, inflater);
            menu.findItem(R.id.actualizar).setVisible(false);
            menu.findItem(R.id.detalleSaldo).setVisible(false);
            menu.findItem(R.id.mensajes).setVisible(false);
        }

}
