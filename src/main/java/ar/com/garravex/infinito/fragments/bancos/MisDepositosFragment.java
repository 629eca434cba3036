/*
 * Lets the user filter their deposits by bank, account, deposit state and date range, then fetches
 * the matching deposits from the server and opens them in a list screen. When the view is created,
 * it wires the views, sets a default range from DateCustom and starts the bank fetch. A successful
 * bank fetch fills the bank and state spinners, and each bank selection reloads the account
 * spinner from the local Controlador. The button validates the range before running the deposit
 * query, which reads the selected ids and dates from fields that the spinner and picker listeners
 * update. A missing server reply opens a retry dialog, and the reintentarDepositos flag decides
 * which of the two tasks the retry runs again.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.ListaDepositosActivity;
import ar.com.garravex.infinito.classes.Banco;
import ar.com.garravex.infinito.classes.Cuenta;
import ar.com.garravex.infinito.classes.Deposito;
import ar.com.garravex.infinito.classes.Generic;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MisDepositosFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";

    /**
     * These are assigned in onCreateView and used by every listener and task, so nothing here may
     * run before the view exists.
     */
    private SessionManager session;
    private Controlador controlador;
    /**
     * The active role from the session; it styles the button and is passed to the list screen.
     */
    private String rol;
    private Context context;

    private Button btnVerLista;
    private Spinner spBanco, spEstado, spCuenta;

    /**
     * The bank spinner listener indexes this list by spinner position, so the labels built from it
     * must stay in the same order.
     */
    private List<Banco> bancosList;
    /**
     * Replaced on every bank selection with accounts from the local database, not with the Cuenta
     * lists held inside each Banco.
     */
    private List<Cuenta> cuentasList;
    private ArrayList<Generic> estadoDepositosList;

    /**
     * These are the ids sent in the deposit query; each holds the last selection its spinner
     * reported and stays null until then.
     */
    private String idEstadoSelected;
    private String idCuentaSelected;
    private String idBancoSelected;

    private TextView tvFechaDesde;
    private TextView tvFechaHasta;

    /**
     * The picker listeners set these as year-month-dayThh:mm:ss; both are sent to the server and
     * compared before the query runs.
     */
    private String fechaDesdeFormat;
    private String fechaHastaFormat;

    private int posBancoSelected;

    /**
     * Set just before dialogReintentar: true after a failed deposit query, false after a failed
     * bank fetch.
     */
    private boolean reintentarDepositos;

    private LinearLayout llFechaDesde, llFechaHasta;

    /**
     * Fills the bank spinner, then wires the bank listener to rebuild the account spinner and the
     * account listener to record the chosen account id.
     */
    public void cargarBancosYCuentas() {
        ArrayList<String> generics = Util.getBancosSpinner(bancosList);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.spinner_customer, generics);
        spBanco.setAdapter(dataAdapter);

        spBanco.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idBancoSelected = bancosList.get(position).getId();
                // Accounts come from Controlador for the session's role profile and the chosen
                // bank; setting a new adapter below resets the account spinner, whose listener
                // then updates idCuentaSelected.
                cuentasList = controlador.getCuentasDeposito(session.getRolProfile(), idBancoSelected);

                ArrayList<String> generics = Util.getCuentasSpinner(cuentasList);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.spinner_customer, generics);

                //Spinner cuentas
                spCuenta.setAdapter(dataAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spCuenta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position must index the same cuentasList that built the current adapter,
                // which is why the bank listener reassigns the list just before setting that
                // adapter.
                idCuentaSelected = cuentasList.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void cargarEstadoDepositos() {
        // The states come from a fixed list in Util rather than the server; the cast matches the
        // field's ArrayList type.
        estadoDepositosList = (ArrayList<Generic>) Util.getEstadoDepositos();
        ArrayList<String> generics = Util.getGenericSpinner(estadoDepositosList);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.spinner_customer, generics);

        //Spinner estado depositos
        spEstado.setAdapter(dataAdapter);
        spEstado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idEstadoSelected = estadoDepositosList.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Shows a blocking progress dialog, posts the active role id off the UI thread, then parses
     * the reply on the UI thread into bancosList.
     */
    private class ObtenerBancosCuentasBancariasApi extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONObject res;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject js = new JSONObject();
                js.put("idcurrentprofile", session.getIdRolActivo());
                res = Connection.executeMethod(js, "Deposito/ObtenerBancosCuentasBancarias", "POST", session.getToken(), session);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed before parsing so that every outcome, including an
            // exception, closes it.
            dialog.dismiss();
            try {
                // A null reply means no usable response, so the user is offered a retry.
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {
                        JSONArray arrBancos = res.getJSONArray("bancos");

                        if (arrBancos.length() > 0) {
                            // A fresh list is built on each successful load, replacing any earlier
                            // banks.
                            bancosList = new ArrayList<>();
                            Log.i("bancos",bancosList.toString());
                            for (int i = 0; i < arrBancos.length(); i++) {
                                JSONObject jb = arrBancos.getJSONObject(i);
                                int habilitado = jb.getInt("habilitado");
                                String idbanco = jb.getString("id");
                                String name = jb.getString("name");
                                JSONArray arrCuentas = jb.getJSONArray("cuentas");
                                // A bank whose cuentas array is empty is skipped with a toast. For
                                // example, three banks where the second has no accounts yield one
                                // toast and a two-bank list. A missing cuentas key throws and ends
                                // parsing in the outer catch.
                                if (arrCuentas != null && arrCuentas.length() > 0) {
                                    ArrayList<Cuenta> cuentas = new ArrayList<Cuenta>();
                                    for (int j = 0; j < arrCuentas.length(); j++) {
                                        JSONObject jc = arrCuentas.getJSONObject(j);
                                        String cbu = jc.getString("cbu");
                                        String idcuenta = jc.getString("id");
                                        String namecuenta = jc.getString("name");
                                        cuentas.add(new Cuenta(cbu, idcuenta, namecuenta));
                                    }
                                    if(cuentas.size()>0) {
                                        bancosList.add(new Banco(habilitado, idbanco, name, cuentas));
                                    }
                                } else {
                                    Toast.makeText(context, "No se encontraron cuentas bancarias", Toast.LENGTH_SHORT).show();
                                }
                            }

                            // The spinners are filled only if at least one bank was kept;
                            // otherwise both bank and state spinners stay empty.
                            if(bancosList.size()>0) {
                                cargarBancosYCuentas();
                                cargarEstadoDepositos();
                            }
                        } else {
                            Toast.makeText(context, "No se encontraron bancos", Toast.LENGTH_SHORT).show();
                        }
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray arrError = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(arrError), false, getActivity());
                    }
                } else {
                    // False makes the retry rerun this bank fetch.
                    reintentarDepositos = false;
                    dialogReintentar();
                }
            } catch (Exception e) {
                // Missing keys or wrong types are only printed, and the banks parsed before the
                // failure are not shown.
                e.printStackTrace();
            }
        }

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
    }

    /**
     * Retry reruns the deposit query when reached from a failed deposit query, otherwise the bank
     * and account fetch.
     */
    public void dialogReintentar() {
        // Copying the flag into a final local fixes the retry target when the dialog is built,
        // even if the field changes before the user taps.
        final boolean depositos = reintentarDepositos;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            // OK just closes the dialog with no further action.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() { //REINTENTAR
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (depositos) {
                    new ObtenerDepositos().execute();
                } else {
                    new ObtenerBancosCuentasBancariasApi().execute();
                }
            }
        });
        builder.show();
    }

    /**
     * The picker passes year, zero-based month and day. The time part is the current clock at the
     * moment of selection, not midnight. For example, month index 2 and day 5 give mes "03" and
     * day "05", and a clock at 9:07:03 gives "09:07:03".
     */
    private DatePickerDialog.OnDateSetListener fechaDesdePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
            String day = i2 < 10 ? "0" + String.valueOf(i2) : String.valueOf(i2);
            int month = i1 + 1;
            String mes = month < 10 ? "0" + String.valueOf(month) : String.valueOf(month);

            Date date = new Date();  // Se crea un Date
            Calendar calendar = GregorianCalendar.getInstance(); // Se crea un Calendar
            calendar.setTime(date); // Se le asigna Date
            int hora = calendar.get(Calendar.HOUR_OF_DAY);  // Hora : 0 - 23
            String h = hora < 10 ? "0" + String.valueOf(hora) : String.valueOf(hora);
            int minutos = calendar.get(Calendar.MINUTE);    // Minutos : 0 - 59
            String m = minutos < 10 ? "0" + String.valueOf(minutos) : String.valueOf(minutos);
            int segundos = calendar.get(Calendar.SECOND);    // Segundos : 0 - 59
            String s = segundos < 10 ? "0" + String.valueOf(segundos) : String.valueOf(segundos);

            // The server value uses year-month-day with a T and a time, while the TextView shows
            // day/month/year.
            fechaDesdeFormat = i + "-" + mes + "-" + day + "T" + h + ":" + m + ":" + s;
            String fecha = day + "/" + mes + "/" + i;
            tvFechaDesde.setText(fecha);
        }
    };
    /**
     * Same as the Desde listener, so both ends share one format when getDifferentDates compares
     * them.
     */
    private DatePickerDialog.OnDateSetListener fechaHastaPickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
            String day = i2 < 10 ? "0" + String.valueOf(i2) : String.valueOf(i2);
            int month = i1 + 1;
            String mes = month < 10 ? "0" + String.valueOf(month) : String.valueOf(month);

            Date date = new Date();  // Se crea un Date
            Calendar calendar = GregorianCalendar.getInstance(); // Se crea un Calendar
            calendar.setTime(date); // Se le asigna Date
            int hora = calendar.get(Calendar.HOUR_OF_DAY);  // Hora : 0 - 23
            String h = hora < 10 ? "0" + String.valueOf(hora) : String.valueOf(hora);
            int minutos = calendar.get(Calendar.MINUTE);    // Minutos : 0 - 59
            String m = minutos < 10 ? "0" + String.valueOf(minutos) : String.valueOf(minutos);
            int segundos = calendar.get(Calendar.SECOND);    // Segundos : 0 - 59
            String s = segundos < 10 ? "0" + String.valueOf(segundos) : String.valueOf(segundos);

            fechaHastaFormat = i + "-" + mes + "-" + day + "T" + h + ":" + m + ":" + s;
            String fecha = day + "/" + mes + "/" + i;
            tvFechaHasta.setText(fecha);
        }
    };

    /**
     * Sends the current filters; on OK with results it builds Deposito objects and opens
     * ListaDepositosActivity with them.
     */
    private class ObtenerDepositos extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONObject res;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject js = new JSONObject();
                js.put("idusuario", session.getIdUsuario());
                js.put("idcliente", session.getIdCliente());
                // These ids may still be null if the matching spinner never reported a selection,
                // for example after a failed bank fetch.
                js.put("idestadodeposito", idEstadoSelected);
                js.put("idcuentabancaria", idCuentaSelected);
                js.put("idbanco", idBancoSelected);
                js.put("codterminal", session.getCodigoTerminal());
                js.put("fechadesde", fechaDesdeFormat);
                js.put("fechahasta", fechaHastaFormat);
                res = Connection.executeMethod(js, "Deposito/ObtenerDepositos", "POST", session.getToken(), session);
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
                    if (res.getString("respuesta").equals("OK")) {
                        JSONArray arrDepositos = res.getJSONArray("depositos");
                        if (arrDepositos.length() > 0) {
                            // For example, 1234.5 becomes "1234.50" and 0.456 becomes "0.46",
                            // using the default locale's decimal separator.
                            DecimalFormat decimalFormat = new DecimalFormat("#0.00");
                            ArrayList<Deposito> depositoList = new ArrayList<Deposito>();
                            for (int i = 0; i < arrDepositos.length(); i++) {
                                JSONObject jd = arrDepositos.getJSONObject(i);
                                // Each value is read with getString or getDouble, so one missing
                                // or non-numeric key throws and drops the whole list through the
                                // silent catch below.
                                String importe = decimalFormat.format(jd.getDouble("importe"));
                                String banco = jd.getString("banco");
                                String fecha = jd.getString("fecha");
                                String nombrecliente = jd.getString("nombrecliente");
                                String tipopago = jd.getString("tipopago");
                                String idestado = jd.getString("idestado");
                                String tarjeta = jd.getString("tarjeta");
                                String referencia = jd.getString("referencia");
                                String idtipopago = jd.getString("idtipoPago");
                                String estado = jd.getString("estado");
                                String importeanulado = decimalFormat.format(jd.getDouble("importeanulado"));
                                String iddeposito = jd.getString("iddeposito");
                                String trn = jd.getString("trn");
                                String nombrecuenta = jd.getString("nombrecuenta");
                                String idbanco = jd.getString("idbanco");
                                // The argument order must match the Deposito constructor.
                                Deposito dep = new Deposito(iddeposito, fecha, banco, nombrecuenta, tarjeta, nombrecliente, importe, importeanulado, estado, trn, referencia, tipopago);
                                depositoList.add(dep);
                            }
                            Intent i = new Intent();
                            i.setClass(getActivity(), ListaDepositosActivity.class);
                            // The list goes as a Serializable extra, so Deposito must itself be
                            // serializable for the intent to carry it.
                            i.putExtra("depositoList", depositoList);
                            i.putExtra("rol", rol);
                            startActivity(i);
                        } else {
                            // An empty result shows a toast and opens no screen.
                            Toast.makeText(context, "No se encontraron depositos", Toast.LENGTH_SHORT).show();
                        }
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray arrError = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(arrError), false, getActivity());
                    }
                } else {
                    // True makes the retry rerun the deposit query with the filters as they stand
                    // when it is tapped.
                    reintentarDepositos = true;
                    dialogReintentar();
                }
            } catch (Exception e) {

            }
        }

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
    }

    /**
     * This callback runs because onCreateView calls setHasOptionsMenu(true); it hides three items
     * from the host's menu while this screen is shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.actualizar).setVisible(false);
        menu.findItem(R.id.detalleSaldo).setVisible(false);
        menu.findItem(R.id.mensajes).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mis_depositos, container, false);

        tvFechaDesde = (TextView) v.findViewById(R.id.tvFechaDesde);
        tvFechaHasta = (TextView) v.findViewById(R.id.tvFechaHasta);
        btnVerLista = (Button) v.findViewById(R.id.btnVerLista);
        spBanco = (Spinner) v.findViewById(R.id.sp_banco);
        spEstado = (Spinner) v.findViewById(R.id.sp_estado);
        spCuenta = (Spinner) v.findViewById(R.id.sp_cuenta);
        llFechaDesde = (LinearLayout) v.findViewById(R.id.llFechaDesde);
        llFechaHasta = (LinearLayout) v.findViewById(R.id.llFechaHasta);

        // The host activity serves as context for adapters, dialogs and the session, and must be
        // set before either task starts.
        context = getActivity();
        session = new SessionManager(context);
        controlador = new Controlador(context);
        rol = session.getRolActivo();

        Util.setStyleButton(context, rol, btnVerLista);

        // The picker always opens at today's date, not at the date currently shown.
        llFechaDesde.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date = new Date();  // Se crea un Date
                Calendar calendar = GregorianCalendar.getInstance(); // Se crea un Calendar
                calendar.setTime(date); // Se le asigna Date
                int year = calendar.get(Calendar.YEAR);  // Año : ej. 2013
                int month = calendar.get(Calendar.MONTH);    // Mes : 0 - 11
                int day = calendar.get(Calendar.DATE);   // Dia : 1 - 31

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), fechaDesdePickerListener, year, month, day);
                datePickerDialog.show();
            }
        });

        llFechaHasta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date = new Date();  // Se crea un Date
                Calendar calendar = GregorianCalendar.getInstance(); // Se crea un Calendar
                calendar.setTime(date); // Se le asigna Date
                int year = calendar.get(Calendar.YEAR);  // Año : ej. 2013
                int month = calendar.get(Calendar.MONTH);    // Mes : 0 - 11
                int day = calendar.get(Calendar.DATE);   // Dia : 1 - 31

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), fechaHastaPickerListener, year, month, day);
                datePickerDialog.show();
            }
        });

        // The default range comes from DateCustom, and the TextViews show the matching display
        // strings.
        fechaDesdeFormat = DateCustom.getDateLastMonth();
        fechaHastaFormat = DateCustom.getDateToday();
        tvFechaDesde.setText(DateCustom.getDateLastMonthShow());
        tvFechaHasta.setText(DateCustom.getDateTodayShow());

        btnVerLista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch handles three codes: 0 runs the query, 1 means hasta is before desde,
                // and 2 means the range exceeds 30 days; any other value does nothing.
                int dias = DateCustom.getDifferentDates(fechaDesdeFormat, fechaHastaFormat);
                switch (dias) {
                    case 0: {
                        new ObtenerDepositos().execute();
                        break;
                    }
                    case 1: {
                        //fecha desde error>fechahasta
                        Toast.makeText(context, "ERROR: La fecha hasta es una fecha previa a la fecha desde", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 2: {
                        //dias>30
                        Toast.makeText(context, "ERROR: El rango de fechas debe ser hasta 30 dias", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        });

        setHasOptionsMenu(true);
        // Runs on every view creation, so returning to this screen refetches the banks and resets
        // the spinners.
        new ObtenerBancosCuentasBancariasApi().execute();
        return v;
    }

    /**
     * Loads banks from the local Controlador instead of the server, along with the accounts of the
     * first bank.
     */
    private class ObtenerDatosMisDepositos extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                bancosList = controlador.getBancosDeposito(session.getRolProfile());
                // With no local banks, get(0) throws, the catch prints it, and cuentasList keeps
                // its earlier value.
                cuentasList = controlador.getCuentasDeposito(session.getRolProfile(), bancosList.get(0).getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The bank spinner is filled only when banks exist.
            if (bancosList.size() > 0) {
                cargarBancosYCuentas();
            } else {
                Toast.makeText(context, "No encontraron bancos", Toast.LENGTH_SHORT).show();
            }
            // The state spinner is filled even when there are no banks.
            cargarEstadoDepositos();
        }
    }
}
