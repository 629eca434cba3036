/*
 * Lets the user choose an account type and a client, set a date range, and fetch that client's
 * receipts from the server, then opens a list screen with them. The spinner stores the chosen type
 * id. A search of three or more letters runs GetClientes, which either fills the client fields at
 * once or opens a picker whose choice returns through onActivityResult. The filter button checks
 * the range and runs ObtenerRecibos. Each network task shows a blocking progress dialog, and when
 * no response arrives dialogReintentar starts a fresh task of the same kind.
 */
package ar.com.garravex.infinito.activities.clientes;

import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.ListaClientesActivity;
import ar.com.garravex.infinito.activities.listas.ListaRecibosActivity;
import ar.com.garravex.infinito.classes.Cliente;
import ar.com.garravex.infinito.classes.Recibo;
import ar.com.garravex.infinito.classes.Rol;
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
import org.json.JSONObject;

public class CancelarReciboActivity extends AppCompatActivity {
    /**
     * Task codes passed to dialogReintentar. Its retry handler compares against the literal values
     * 0, 1 and 2, so renumbering these constants breaks retries. TASK_RECIBO also serves as the
     * request code when the receipt list is opened.
     */
    private final static int TASK_GETSALDO=0;
    private final static int TASK_RECIBO=1;
    private final static int TASK_GETCLIENTES=2;
    /**
     * Used both as the request code when opening the client picker and as the result code that
     * onActivityResult expects back. The picker must finish with this value for its choice to be
     * applied.
     */
    public final static int CLIENTE_SELECTED=200;
    /**
     * Result code a child screen can return to make this screen reload the account balances from
     * the server.
     */
    public final static int SALDO_UPDATE=300;
    private Context context;
    private SessionManager session;
    private Controlador controlador;
    private Spinner spRol;
    /**
     * Holds the roles loaded from the local database. Spinner positions index straight into this
     * list, so its order must match the order of the adapter's labels.
     */
    private ArrayList<Rol> tiposCuentaList;
    /**
     * idcliente stays empty until a client is chosen, and it is sent unchanged in the receipt
     * request. saldo and credito hold formatted text, not numbers.
     */
    private String idTipoRolSelected,idcliente="",cliente="",rol,saldo="",credito="";
    private EditText etBuscarCuenta;
    private LinearLayout llBuscarCuenta;
    private LinearLayout llFechaDesde,llFechaHasta;
    /**
     * Dates sent to the server in the form yyyy-MM-ddTHH:mm:ss. The picker listeners rebuild them
     * using the current clock time.
     */
    private String fechaDesdeFormat,fechaHastaFormat;
    private TextView tvFechaDesde,tvFechaHasta;
    private TextView tvSaldoCuenta,tvSaldoDisponible,tvSaldoCliente,tvCreditoCliente;
    private Button btnFiltrar;
    private LinearLayout cvSaldo;

    /**
     * Builds a new task on retry instead of re-running the failed one, because an AsyncTask
     * instance can be executed only once. The OK button only closes the dialog.
     */
    public void dialogReintentar(final int task){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(task==0){
                    // A retried balance fetch always shows its progress dialog.
                    GetSaldo tarea = new GetSaldo(true);
                    tarea.execute();
                }
                else{
                    if(task==1){
                        ObtenerRecibos tarea = new ObtenerRecibos();
                        tarea.execute();
                    }
                    else{
                        if(task==2){
                            // The client retry rereads the search box, so it searches with the
                            // text currently there rather than the text of the failed search.
                            String nombreparcial=etBuscarCuenta.getText().toString();
                            GetClientes tarea = new GetClientes(nombreparcial);
                            tarea.execute();
                        }
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Branches on the result code only. For a picked client, the extras carry saldo and credito as
     * text. credito is parsed after swapping a comma for a dot, so a locale-formatted value such
     * as 12,50 becomes 12.50.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(resultCode==CLIENTE_SELECTED){
            Bundle extras = intent.getExtras();
            idcliente=extras.getString("idCliente");
            cliente=extras.getString("cliente");
            saldo=extras.getString("saldo");
            credito=extras.getString("credito");
            tvSaldoCliente.setVisibility(View.VISIBLE);
            tvSaldoCliente.setText("Saldo actual: $ "+saldo);
            double importeCredito=Double.parseDouble(credito.replace(",","."));
            // A credit of zero or less hides the credit label.
            if(importeCredito>0) {
                tvCreditoCliente.setVisibility(View.VISIBLE);
                tvCreditoCliente.setText("Crédito: $ " + credito);
            }
            else {
                tvCreditoCliente.setVisibility(View.GONE);
            }
            // Puts the chosen name into the search box and moves the cursor to its end, so a later
            // search starts from the full name.
            etBuscarCuenta.setText(cliente);
            etBuscarCuenta.setSelection(etBuscarCuenta.length());
        }
        else{
            // SALDO_UPDATE refreshes the account balance cards, not the selected client's balance
            // labels.
            if(resultCode==SALDO_UPDATE){
                GetSaldo tarea = new GetSaldo(true);
                tarea.execute();
            }
        }
    }

    /**
     * Wires the views and listeners. No server request is sent until the user searches or filters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        session=new SessionManager(this);
        rol=session.getRolActivo();
        controlador=new Controlador(context);
        // Called before setContentView, so role-dependent styling is in place when the layout is
        // inflated.
        Util.setThemeRol(context,rol);
        setContentView(R.layout.activity_cancelar_recibo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Keeps the keyboard hidden on entry even though the screen opens with a text box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        spRol=findViewById(R.id.spRol);
        etBuscarCuenta=findViewById(R.id.etBuscarCuenta);
        llBuscarCuenta=findViewById(R.id.llBuscar);
        llFechaDesde=findViewById(R.id.llFechaDesde);
        llFechaHasta=findViewById(R.id.llFechaHasta);
        tvFechaDesde=findViewById(R.id.tvFechaDesde);
        tvFechaHasta=findViewById(R.id.tvFechaHasta);
        btnFiltrar=findViewById(R.id.btnFiltrar);
        tvSaldoCuenta=findViewById(R.id.tvSaldoCuenta);
        tvSaldoDisponible=findViewById(R.id.tvSaldoDisponible);
        tvSaldoCliente=findViewById(R.id.tvSaldo);
        tvCreditoCliente=findViewById(R.id.tvCredito);
        cvSaldo=findViewById(R.id.cvSaldo);

        rol=session.getRolActivo();
        Util.setStyleButton(context,rol,btnFiltrar);
        Util.setStyleCardViewSaldo(context,rol,cvSaldo);

        // These balances come from the session cache. Only GetSaldo refreshes them from the
        // server.
        tvSaldoDisponible.setText("$ "+session.getSaldo());
        tvSaldoCuenta.setText("$ "+session.getSaldoReal());

        // The default range runs from a month back to today, kept in both the server format and
        // the display format. The filter button still validates this range through DateCustom.
        fechaDesdeFormat= DateCustom.getDateLastMonth();
        fechaHastaFormat=DateCustom.getDateToday();
        tvFechaDesde.setText(DateCustom.getDateLastMonthShow());
        tvFechaHasta.setText(DateCustom.getDateTodayShow());

        // Roles are read from the local database for the current profile, with no network call.
        tiposCuentaList = (ArrayList<Rol>) controlador.getRolesPorNivel(session.getRolProfile());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_customer, Util.getRolesSpinner(tiposCuentaList));
        spRol.setAdapter(adapter);
        spRol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {// Selection of the spinner
            // Stores only the id, which GetClientes and ObtenerRecibos read later. Until the
            // spinner reports a selection, this field is null.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Rol rol=tiposCuentaList.get(position);
                idTipoRolSelected=rol.getId();
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        llBuscarCuenta.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                String nombreparcial=etBuscarCuenta.getText().toString();
                // The three-letter minimum limits server searches. Shorter text only shows a
                // toast.
                if(nombreparcial.length()>=3) {
                    GetClientes tarea = new GetClientes(nombreparcial);
                    tarea.execute();
                }
                else{
                    Toast.makeText(context,"Debe ingresar al menos tres letras",Toast.LENGTH_SHORT).show();
                }
            }

        });

        llFechaDesde.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // The picker always opens on today's date, not on the currently chosen start date.
                Date date = new Date();
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTime(date);
                int anio = cal.get(Calendar.YEAR);
                int mes = cal.get(Calendar.MONTH);
                int dia = cal.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(CancelarReciboActivity.this, fechaDesdePickerListener, anio, mes, dia).show();
            }
        });

        llFechaHasta.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                Date date = new Date();
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTime(date);
                int anio = cal.get(Calendar.YEAR);
                int mes = cal.get(Calendar.MONTH);
                int dia = cal.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(CancelarReciboActivity.this, fechaHastaPickerListener, anio, mes, dia).show();
            }
        });

        btnFiltrar.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                // getDifferentDates returns a code. A value of 0 runs the query, and 1 and 2 show
                // the messages below. Any other value does nothing.
                int result=DateCustom.getDifferentDates(fechaDesdeFormat,fechaHastaFormat);
                switch(result){
                    case 0:
                        ObtenerRecibos tarea = new ObtenerRecibos();
                        tarea.execute();
                        break;
                    case 1:
                        Toast.makeText(context,"ERROR: La fecha hasta es una fecha previa a la fecha desde",Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(context,"ERROR: El rango de fechas debe ser hasta 30 dias",Toast.LENGTH_SHORT).show();
                        break;

                }
            }

        });
    }

    /**
     * Zero-pads the day and month, and adds one to the month because DatePicker months start at
     * zero. The date comes from the picker, but the time comes from the clock at the moment of
     * picking. Example: year Y, month index 2 and day 5, picked at 9:07:03, give Y-03-05T09:07:03
     * and display as 05/03/Y.
     */
    private DatePickerDialog.OnDateSetListener fechaDesdePickerListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String dia=String.valueOf(dayOfMonth);
            if(dayOfMonth<10)
                dia="0"+dayOfMonth;
            monthOfYear=monthOfYear+1;
            String mes=String.valueOf(monthOfYear);
            if(monthOfYear<10)
                mes="0"+monthOfYear;

            Date date = new Date();
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(date);
            int hora = cal.get(Calendar.HOUR_OF_DAY);
            String shora=String.valueOf(hora);
            if(hora<10)
                shora="0"+hora;

            int minuto = cal.get(Calendar.MINUTE);
            String sminuto=String.valueOf(minuto);
            if(minuto<10)
                sminuto="0"+minuto;

            int segundo = cal.get(Calendar.SECOND);
            String ssegundo=String.valueOf(segundo);
            if(segundo<10)
                ssegundo="0"+segundo;

            fechaDesdeFormat=year+"-"+mes+"-"+dia+"T"+shora+":"+sminuto+":"+ssegundo;//yyyy-MM-ddTHH:mm:ss
            String fechaDesde=dia+"/"+mes+"/"+year;
            tvFechaDesde.setText(fechaDesde);
            }
    };

    /**
     * Mirrors the start-date listener for the end date, with the same padding and clock time, so
     * both strings reach getDifferentDates in the same format.
     */
    private DatePickerDialog.OnDateSetListener fechaHastaPickerListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String dia=String.valueOf(dayOfMonth);
            if(dayOfMonth<10)
                dia="0"+dayOfMonth;

            monthOfYear=monthOfYear+1;
            String mes=String.valueOf(monthOfYear);
            if(monthOfYear<10)
                mes="0"+monthOfYear;

            Date date = new Date();
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(date);
            int hora = cal.get(Calendar.HOUR_OF_DAY);
            String shora=String.valueOf(hora);
            if(hora<10)
                shora="0"+hora;

            int minuto = cal.get(Calendar.MINUTE);
            String sminuto=String.valueOf(minuto);
            if(minuto<10)
                sminuto="0"+minuto;

            int segundo = cal.get(Calendar.SECOND);
            String ssegundo=String.valueOf(segundo);
            if(segundo<10)
                ssegundo="0"+segundo;

            fechaHastaFormat=year+"-"+mes+"-"+dia+"T"+shora+":"+sminuto+":"+ssegundo;//yyyy-MM-ddTHH:mm:ss
            String fechaHasta=dia+"/"+mes+"/"+year;
            tvFechaHasta.setText(fechaHasta);
        }
    };

    /**
     * Looks up clients whose name matches the partial text, limited to the selected account type
     * and the current profile.
     */
    private class GetClientes extends AsyncTask<Void,Void,Void> {
        private String nameParcial;
        private ProgressDialog dialog;
        private JSONObject res;

        public GetClientes(String nameparcial){
            super();
            this.nameParcial=nameparcial;
        }

        /**
         * Any exception here, including a failed connection, leaves res null. onPostExecute then
         * turns that into a retry dialog.
         */
        protected Void doInBackground(Void... arg0) {
            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put("idcliente",session.getIdCliente());
                jsonData.put("idtipocuenta",idTipoRolSelected);
                jsonData.put("idcurrentprofile",session.getRolProfile());
                jsonData.put("nombreparcial",nameParcial);
                String method="Cliente/ObtenerClientesAplicablesARecibo";
                res = Connection.executeMethod(jsonData,method,"POST",session.getToken(),session);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // The dialog was created in onPreExecute, which runs before this method, so it is set
            // here.
            dialog.dismiss();
            try {
                Toast toast;
                if (res != null) {
                    String respuesta = res.getString("respuesta");
                    if (respuesta.equals("OK")) {
                        // Each entry must carry idcliente, nombrecliente, saldo and credito. A
                        // missing key throws, and the outer catch drops the whole result with no
                        // message to the user.
                        JSONArray arrayClientes = res.getJSONArray("listaclientes");
                        if (arrayClientes.length() > 0) {
                            ArrayList<Cliente>clienteList=new ArrayList<>();
                            DecimalFormat df = new DecimalFormat("#0.00");
                            for (int i = 0; i < arrayClientes.length(); i++) {
                                JSONObject object = arrayClientes.getJSONObject(i);
                                String idCliente = object.getString("idcliente");
                                String nombreCliente = object.getString("nombrecliente");
                                double saldo = object.getDouble("saldo");
                                double credito = object.getDouble("credito");
                                Cliente cliente=new Cliente(idCliente,nombreCliente,saldo,credito);
                                clienteList.add(cliente);
                            }
                            // More than one match opens ListaClientesActivity with the list, and
                            // the pick comes back through onActivityResult. Exactly one match is
                            // applied here directly, with the same display rules.
                            if(clienteList.size()>1){
                                Intent i=new Intent();
                                i.setClass(CancelarReciboActivity.this,ListaClientesActivity.class);
                                i.putExtra("clienteList",clienteList);
                                startActivityForResult(i,CLIENTE_SELECTED);
                            }
                            else{
                                if(clienteList.size()==1){
                                    idcliente=clienteList.get(0).getIdCliente();
                                    cliente=clienteList.get(0).getNombreCliente();
                                    // Formats with two decimals using the device locale, so the
                                    // text may contain a comma; the replace below makes it
                                    // parseable. Example: a credit of 0.5 may format as 0,50,
                                    // parse as 0.50, and show the credit label.
                                    saldo=df.format(clienteList.get(0).getSaldo())+"";
                                    credito=df.format(clienteList.get(0).getCredito())+"";
                                    tvSaldoCliente.setVisibility(View.VISIBLE);
                                    tvSaldoCliente.setText("Saldo actual: $ "+saldo);
                                    double importeCredito=Double.parseDouble(credito.replace(",","."));
                                    if(importeCredito>0) {
                                        tvCreditoCliente.setVisibility(View.VISIBLE);
                                        tvCreditoCliente.setText("Crédito: $ " + credito);
                                    }
                                    else {
                                        tvCreditoCliente.setVisibility(View.GONE);
                                    }
                                    etBuscarCuenta.setText(cliente);
                                    etBuscarCuenta.setSelection(etBuscarCuenta.length());
                                }
                                else {
                                    toast=Toast.makeText(context,"No se encontraron cuentas",Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        } else {
                            toast=Toast.makeText(context,"No se encontraron cuentas",Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } else if (respuesta.equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(errores),false,CancelarReciboActivity.this);
                    }
                }
                else {
                    dialogReintentar(TASK_GETCLIENTES);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog=new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }

    /**
     * Fetches the user's real balance, available balance and credit, stores them in the session,
     * and updates the two balance cards. The dialog is created only when showdialog is true, which
     * is why its dismiss is guarded by the same flag.
     */
    private class GetSaldo extends AsyncTask<Void,Void,Void> {
        private ProgressDialog dialog;
        private JSONObject res;
        private boolean showdialog;

        public GetSaldo(boolean showdialog){
            super();
            this.showdialog=showdialog;
        }

        protected Void doInBackground(Void... arg0) {
            try {
                JSONObject jsonData = new JSONObject();
                // Sends only the user id and the profile; the selected client plays no part in
                // this request.
                jsonData.put("idusuario",session.getIdUsuario());
                jsonData.put("idcurrentprofile",session.getRolProfile());
                String method="Usuario/GetSaldo";
                res = Connection.executeMethod(jsonData,method,"POST",session.getToken(),session);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if(showdialog){
                dialog.dismiss();
            }
            try {
                if (res != null) {
                    String respuesta = res.getString("respuesta");
                    if (respuesta.equals("OK")) {
                        DecimalFormat df = new DecimalFormat("#0.00");
                        String saldoreal=df.format(res.getDouble("saldoreal"));
                        String saldodisponible=df.format(res.getDouble("saldodisponible"));
                        String credito=df.format(res.getDouble("credito"));
                        // The session is written first and the views read back from it, so the
                        // cards show exactly what other screens will later read.
                        session.setSaldoReal(saldoreal);
                        session.setCredito(credito);
                        session.setSaldo(saldodisponible);

                        tvSaldoDisponible.setText("$ "+session.getSaldo());
                        tvSaldoCuenta.setText("$ "+session.getSaldoReal());
                    }
                    else{
                        if(respuesta.equals("ERROR")){
                            JSONArray errores = res.getJSONArray("errores");
                            Util.showAlertDialog(context, "ERROR",Util.getMsjError(errores),false,CancelarReciboActivity.this);
                        }
                    }
                }
                else {
                    dialogReintentar(TASK_GETSALDO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(showdialog){
                dialog=new ProgressDialog(context);
                dialog.setTitle(getString(R.string.app_name));
                dialog.setIcon(R.mipmap.ic_launcher_infinito);
                dialog.setCancelable(false);
                dialog.setMessage("Obteniendo saldos");
                dialog.show();
            }
        }
    }

    /**
     * Requests receipts for the chosen client, account type and date range, and passes them to
     * ListaRecibosActivity together with the active role.
     */
    private class ObtenerRecibos extends AsyncTask<Void,Void,Void> {
        private ProgressDialog dialog;
        private JSONObject res;

        protected Void doInBackground(Void... arg0) {
            try {
                JSONObject jsonData = new JSONObject();
                // idcliente is empty if no client has been picked yet; it is sent as it is.
                jsonData.put("idcuenta",idcliente);
                jsonData.put("idtipocuenta",idTipoRolSelected);
                jsonData.put("idcurrentprofile",session.getRolProfile());
                jsonData.put("fechadesde",fechaDesdeFormat);
                jsonData.put("fechahasta",fechaHastaFormat);
                String method="Comprobante/ObtenerRecibos";
                res = Connection.executeMethod(jsonData,method,"POST",session.getToken(),session);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            dialog.dismiss();
            try {
                if (res != null) {
                    String respuesta = res.getString("respuesta");
                    if (respuesta.equals("OK")) {
                        JSONArray arrayRecibos= res.getJSONArray("recibos");
                        if(arrayRecibos.length()>0) {
                            ArrayList<Recibo> recibosList = new ArrayList<>();
                            DecimalFormat df = new DecimalFormat("#0.00");
                            for (int i = 0; i < arrayRecibos.length(); i++) {
                                JSONObject object = arrayRecibos.getJSONObject(i);
                                String fecha = object.getString("fecha");
                                String nrocomprobante = object.getString("nrocomprobante");
                                double importeDouble = object.getDouble("importe");
                                // The amount becomes display text here, so Recibo receives a
                                // string such as "$ 150,00" or "$ 150.00", depending on locale,
                                // rather than a number.
                                String importe = "$ " + df.format(importeDouble);

                                String referencia = object.getString("referencia");
                                String idrecibo = object.getString("idrecibo");
                                Recibo recibo = new Recibo(fecha, nrocomprobante, importe, referencia, idrecibo);
                                recibosList.add(recibo);
                            }
                            Intent i = new Intent();
                            i.setClass(CancelarReciboActivity.this, ListaRecibosActivity.class);
                            i.putExtra("recibosList", recibosList);
                            i.putExtra("rol", rol);
                            // TASK_RECIBO is the request code here, but onActivityResult ignores
                            // request codes and reacts only to the CLIENTE_SELECTED or
                            // SALDO_UPDATE result codes.
                            startActivityForResult(i, TASK_RECIBO);
                        }
                        else{
                            Toast.makeText(context,"No hay recibos para filtrar",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        if(respuesta.equals("ERROR")){
                            JSONArray errores = res.getJSONArray("errores");
                            Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(errores),false,CancelarReciboActivity.this);
                        }
                    }
                }
                else {
                    dialogReintentar(TASK_RECIBO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog=new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }

    /**
     * The action bar's up arrow behaves like the back button and closes this screen. Other items
     * go to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
