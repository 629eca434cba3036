/*
 * Provides a form for filtering sales operations by date range, receipt number, a
 * prefix-plus-number pair, an article, and whether to include only this terminal. onCreateView
 * binds the views, creates the session and local database helper, presets both range bounds from
 * DateCustom, and wires every listener. All other members rely on the context, session and
 * controlador it assigns. The filter button sends the form through consultarOperacionesTask, which
 * validates it and runs ConsultaOperaciones; that task posts the filter to the server and opens
 * ListaOperacionesActivity with the parsed rows. Article search runs GetArticulos against the
 * local database, and the chosen article comes back through onActivityResult, which stores its id
 * in idArticulo for the next query.
 */
package ar.com.garravex.infinito.fragments.ventas;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.ListaArticulosActivity;
import ar.com.garravex.infinito.activities.listas.ListaOperacionesActivity;
import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.classes.Operacion;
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

public class OperacionesFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private TextView tvFechaDesde,tvFechaHasta;
    private SessionManager session;
    private CheckBox soloEstePuesto;
    /**
     * Range bounds as sent to the server and compared by DateCustom.getDifferentDates. They are
     * preset in onCreateView and overwritten by the picker listeners in
     * year-month-dayThour:minute:second form.
     */
    private String fechaDesdeFormat,fechaHastaFormat;
    private Context context;
    private EditText etComprobante;
    private Controlador controlador;
    private EditText etPrefijo,etNumero;
    private String rol;
    private Button btnFiltrar;
    /**
     * Characters still free out of the 10 that prefix and number share, recomputed on every edit
     * of either field.
     */
    private int restoNumero;
    /**
     * Known prefixes from Util.getPrefijos; typing one of them exactly into the prefix field moves
     * focus to the number field.
     */
    private ArrayList<Integer> prefijos;
    private EditText etArticulo;
    /**
     * Request code for the article list; onActivityResult acts only when this code arrives with
     * result code 100.
     */
    private static final int ARTICULO_SELECT = 1;
    /**
     * Id of the chosen article, sent as articuloid. It stays 0 until an article is picked and is
     * reset to 0 when the article text is empty at query time.
     */
    private int idArticulo = 0;
    private LinearLayout llFechaDesde,llFechaHasta,llBuscar;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs because onCreateView calls setHasOptionsMenu(true); it hides these three items
        // while the fragment is shown. findItem returns null for an absent id, so each id must
        // exist in the inflated menu.
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.actualizar).setVisible(false);
        menu.findItem(R.id.detalleSaldo).setVisible(false);
        menu.findItem(R.id.mensajes).setVisible(false);

    }

    /**
     * Searches the local database for articles matching the typed text behind a non-cancelable
     * progress dialog. It then opens the article list for a result, or shows a toast when nothing
     * matched.
     */
    private class GetArticulos extends AsyncTask<Void, Void, Void>{

        private ArrayList<Articulo>articuloList;
        private ProgressDialog dialog;
        private String name;

        public GetArticulos(String name){
            this.name = name;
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

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a worker thread; articuloList is read only in onPostExecute, after this
            // returns.
            articuloList = (ArrayList<Articulo>)controlador.getArticulosOperaciones(name);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            dialog.dismiss();
            if(articuloList.size() > 0){
                Intent intent = new Intent();
                intent.setClass(getActivity(), ListaArticulosActivity.class);
                intent.putExtra("articuloList", articuloList);
                intent.putExtra("rol", rol);
                // Started from the fragment rather than its activity, so the result is delivered
                // to this fragment's onActivityResult.
                startActivityForResult(intent, ARTICULO_SELECT);
            }else{
                Toast.makeText(context, "No hay articulos", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 100 marks a chosen article. Its id arrives as a string and is parsed, so a
        // non-numeric value throws NumberFormatException.
        if(requestCode == ARTICULO_SELECT && resultCode == 100){
            String articulo = data.getExtras().getString("articulo");
            idArticulo = Integer.parseInt(data.getExtras().getString("idArticulo"));
            etArticulo.setText(articulo);
            // Moves the cursor to the end of the inserted name.
            etArticulo.setSelection(etArticulo.length());
        }
    }

    private DatePickerDialog.OnDateSetListener fechaDesdePickerListener
            = new DatePickerDialog.OnDateSetListener() {
        // The date part comes from the picker, but the time part comes from the device clock at
        // the moment of picking, so the bound carries the current hour rather than the start of
        // that day. For example, dayOfMonth 5 and monthOfYear 2 at 9:07:03 give the bound
        // year-03-05T09:07:03.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            //Componiendo el dia
            String day = String.valueOf(dayOfMonth);
            if(dayOfMonth < 10){
                day = "0" + dayOfMonth ;
            }
            // DatePicker months are zero-based, hence the +1 before padding to two digits.
            String month = String.valueOf(monthOfYear+1);
            if(monthOfYear+1 < 10){
                month = "0" + (monthOfYear+1);
            }
            Date date = new Date();
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(date);
            int hora = cal.get(Calendar.HOUR_OF_DAY);
            String horaReservada = String.valueOf(hora);
            if(hora < 10){
                horaReservada = "0" + hora;
            }
            int minutos = cal.get(Calendar.MINUTE);
            String minutosReservado = String.valueOf(minutos);
            if(minutos < 10){
                minutosReservado = "0" + minutos;
            }

            int segundos = cal.get(Calendar.SECOND);
            String segundosReservado = String.valueOf(segundos);
            if(segundos < 10){
                segundosReservado = "0" + segundos;
            }
            //Componiendo la fecha para mostrar en pantalla
            String dateShow = "" + day + "/" + (monthOfYear + 1) + "/" + year;
            // The display text pads the day but not the month: day 5 with monthOfYear 2 shows
            // 05/3/ followed by the year, while the stored bound uses 03.
            fechaDesdeFormat = year + "-" + month + "-" + day + "T" + horaReservada + ":" + minutosReservado + ":" + segundosReservado;

            tvFechaDesde.setText(dateShow);
        }
    };

    private DatePickerDialog.OnDateSetListener fechaHastaPickerListener
            = new DatePickerDialog.OnDateSetListener() {
        // Same composition as fechaDesdePickerListener, but it writes the upper bound. Its time is
        // also the current clock time, not the end of the picked day.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String day = String.valueOf(dayOfMonth);
            if(dayOfMonth < 10){
                day = "0" + dayOfMonth ;
            }
            String month = String.valueOf(monthOfYear+1);
            if(monthOfYear+1 < 10){
                month = "0" + (monthOfYear+1);
            }
            Date date = new Date();
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(date);
            int hora = cal.get(Calendar.HOUR_OF_DAY);
            String horaReservada = String.valueOf(hora);
            if(hora < 10){
                horaReservada = "0" + hora;
            }
            int minutos = cal.get(Calendar.MINUTE);
            String minutosReservado = String.valueOf(minutos);
            if(minutos < 10){
                minutosReservado = "0" + minutos;
            }

            int segundos = cal.get(Calendar.SECOND);
            String segundosReservado = String.valueOf(segundos);
            if(segundos < 10){
                segundosReservado = "0" + segundos;
            }
            //Componiendo la fecha para mostrar en pantalla
            String dateShow = "" + day + "/" + (monthOfYear + 1) + "/" + year;
            fechaHastaFormat = year + "-" + month + "-" + day + "T" + horaReservada + ":" + minutosReservado + ":" + segundosReservado;

            tvFechaHasta.setText(dateShow);
        }
    };

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public OperacionesFragment() {
    }

    //Task ConsultaOperaciones
    private class ConsultaOperaciones extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private String fechaDesde, fechaHasta, nrComprobante,soloEstePuesto,prefijo,numero;
        /**
         * Server reply; it stays null when the request throws, and onPostExecute treats that as a
         * connection failure.
         */
        private JSONObject res;
        private int articuloId;

        /**
         * Snapshots the validated form values so the background work never touches the views. As
         * consultarOperacionesTask ensures, prefijo and numero are either both empty or together
         * 10 characters long.
         */
        public ConsultaOperaciones(String nrComprobante,String fechaDesde, String fechaHasta, String soloEstePuesto,int articuloId,String prefijo,String numero) {
            this.nrComprobante = nrComprobante;
            this.fechaDesde = fechaDesde;
            this.fechaHasta = fechaHasta;
            this.soloEstePuesto = soloEstePuesto;
            this.articuloId = articuloId;
            this.prefijo = prefijo;
            this.numero = numero;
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

        @Override
        protected Void doInBackground(Void... params) {

            try{
                // Request body: session identity plus the filter. The prefix and number go out as
                // auxiliar1 and auxiliar2, and soloestepuesto is the text true or false.
                JSONObject jo = new JSONObject();
                jo.put("idusuario", session.getIdUsuario());
                jo.put("idcliente", session.getIdCliente());
                jo.put("codterminal", session.getCodigoTerminal());
                jo.put("nrocomprobante", nrComprobante);
                jo.put("fechadesde",fechaDesde);
                jo.put("fechahasta",fechaHasta);
                jo.put("soloestepuesto",soloEstePuesto);
                jo.put("articuloid",articuloId);
                jo.put("auxiliar1",prefijo);
                jo.put("auxiliar2",numero);

                // Any exception here is only logged, which leaves res null.
                res = Connection.executeMethod(jo, "Operaciones/ConsultaOperaciones", "POST", session.getToken(), session);
            }catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            try {
                if(res != null){
                    String jsonResult = res.getString("respuesta");

                    // Only the reply OK lists results. ERROR shows the server's error messages in
                    // an alert, and any other value does nothing.
                    if(jsonResult.equals("OK")){

                        // Every key read below must be present in each row. A missing key throws
                        // JSONException, the outer catch only logs it, and no list opens.
                        JSONArray operaciones = res.getJSONArray("Listaoperaciones");
                        if(operaciones.length() > 0){
                            ArrayList<Operacion> operacionList = new ArrayList<>();
                            // Amounts get at least one integer digit and exactly two decimals in
                            // the default locale, e.g. 1234.5 becomes 1234.50 and 0.5 becomes
                            // 0.50.
                            DecimalFormat formato = new DecimalFormat("#0.00");
                            for (int i = 0; i < operaciones.length(); i++) {
                                JSONObject d = operaciones.getJSONObject(i);

                                double importe = d.getDouble("importe");
                                String importeFormat = "" + formato.format(importe);
                                String puestoSolicitante = d.getString("puestosolicitante");
                                String nroOperacion = d.getString("nrooperacion");
                                String fecha = d.getString("Fecha");
                                String usuarioNombre = d.getString("usuarionombre");
                                String nrocomprobante = d.getString("nrocomprobante");
                                String motivoAnulacion = d.getString("motivoanulacion");
                                String estadoNombre = d.getString("estadonombre");
                                String articuloNombre = d.getString("articulonombre");
                                long articuloId = d.getLong("articuloid");
                                String detalle = d.getString("detalle");
                                // el campo estadoid debe venir en la respuesta aunque no se use
                                d.getString("estadoid");
                                long queueId = d.getLong("queueid");

                                operacionList.add(new Operacion(fecha,articuloNombre,importeFormat,estadoNombre,detalle,nrocomprobante,nroOperacion,puestoSolicitante,usuarioNombre,motivoAnulacion,queueId,articuloId));
                            }

                            // Reached only when at least one row was returned; an empty array
                            // shows a toast instead.
                            Intent listadoOperacionesActivity = new Intent();
                            listadoOperacionesActivity.setClass(getActivity(), ListaOperacionesActivity.class);
                            listadoOperacionesActivity.putExtra("operacionList",operacionList);
                            listadoOperacionesActivity.putExtra("rol", rol);
                            startActivity(listadoOperacionesActivity);
                        }else{
                            Toast.makeText(context, "No se filtraron elementos", Toast.LENGTH_SHORT).show();
                        }

                    }else{
                        String err = res.getString("respuesta");
                        if(err.equals("ERROR")){
                            JSONArray errores = res.getJSONArray("errores");
                            String msjError = Util.getMsjError(errores);

                            Util.showAlertDialog(context, "ERROR", msjError, false, getActivity());
                        }
                    }
                }else{
                    // A null reply means the request threw or returned nothing, so the user is
                    // offered a retry.
                    dialogReintentar();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Offers to repeat a failed query. OK just closes the dialog, while Reintentar re-reads the
     * current form and validates it again before sending.
     */
    public void dialogReintentar(){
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
                consultarOperacionesTask();
            }
        });
        builder.show();
    }

    /**
     * Nothing is sent unless getDifferentDates returns 0. Results 1 and 2 are reported as an
     * inverted range and a range over 30 days, and any other value falls through the switch
     * without a message.
     */
    public void consultarOperacionesTask(){

        String nrComprobante = etComprobante.getText().toString();
        // Sent as the string true or false.
        String soloEstepuesto = String.valueOf(soloEstePuesto.isChecked());
        int result = DateCustom.getDifferentDates(fechaDesdeFormat,fechaHastaFormat);

        // An empty article field drops the article filter, even if an id was chosen earlier.
        if(etArticulo.getText().toString().equals("")){
            idArticulo = 0;
        }

        switch(result){
            case 0:
                String prefijo = etPrefijo.getText().toString();
                String numero = etNumero.getText().toString();

                // The prefix/number filter applies only when both parts are filled; if either is
                // empty, both go out as empty strings.
                if(prefijo.equals("") || numero.equals("")){
                    new ConsultaOperaciones(nrComprobante,fechaDesdeFormat,fechaHastaFormat,soloEstepuesto,idArticulo,"","").execute();
                }else{
                    // Together they must make exactly 10 characters. For example, 0004 with 123456
                    // is sent, while 0004 with 12345 stops with a toast.
                    int tamano = prefijo.length() + numero.length();

                    if(tamano == 10){
                        new ConsultaOperaciones(nrComprobante,fechaDesdeFormat,fechaHastaFormat,soloEstepuesto,idArticulo, prefijo,numero).execute();
                    }else{
                        Toast.makeText(context, "ERROR: verifique el numero ingresado", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case 1:
                Toast.makeText(context, "ERROR: La fecha hasta es una fecha previa a la fecha desde", Toast.LENGTH_SHORT).show();
                break;

            case 2:
                Toast.makeText(context, "ERROR: El rango de fechas debe ser hasta 30 dias", Toast.LENGTH_SHORT).show();
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listado_operaciones, container, false);

        btnFiltrar = (Button)view.findViewById(R.id.btnFiltrar);
        tvFechaDesde = (TextView)view.findViewById(R.id.tvFechaDesde);
        tvFechaHasta = (TextView)view.findViewById(R.id.tvFechaHasta);
        etComprobante = (EditText)view.findViewById(R.id.etComprobante);
        soloEstePuesto = (CheckBox)view.findViewById(R.id.cb_solo_este_puesto);
        etArticulo = (EditText)view.findViewById(R.id.etarticulo);
        llFechaDesde = (LinearLayout)view.findViewById(R.id.llFechaDesde);
        llFechaHasta = (LinearLayout)view.findViewById(R.id.llFechaHasta);
        llBuscar = (LinearLayout)view.findViewById(R.id.llBuscar);
        etPrefijo = (EditText)view.findViewById(R.id.etPrefijo);
        etNumero = (EditText)view.findViewById(R.id.etNumero);
        // Every task, toast and dialog in the fragment reaches the activity through this field, so
        // nothing may run before onCreateView.
        context = getActivity();
        session = new SessionManager(context);
        controlador = new Controlador(context);
        rol = session.getRolActivo();

        // The point-of-sale role gets a different button background. setBackground exists only
        // from API 16, so older devices use setBackgroundDrawable.
        if(rol != null && rol.equals("Punto de Venta")) {
            if (Build.VERSION.SDK_INT < 16) {
                btnFiltrar.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pdv));
            } else {
                btnFiltrar.setBackground(getResources().getDrawable(R.drawable.button_pdv));
            }
        }
        llFechaDesde.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each opening starts the picker on today's date, not on the bound already chosen.
                Date date = new Date();
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTime(date);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                new DatePickerDialog(getActivity(), fechaDesdePickerListener, year, month, day).show();
            }
        });

        llFechaHasta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Date date = new Date();
                Calendar cal = GregorianCalendar.getInstance();
                cal.setTime(date);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                new DatePickerDialog(getActivity(), fechaHastaPickerListener, year, month, day).show();
            }
        });

        llBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searches with whatever text is typed, empty text included; the pick returns
                // through onActivityResult.
                String name = etArticulo.getText().toString();
                new GetArticulos(name).execute();
            }
        });


        btnFiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consultarOperacionesTask();
            }
        });

        prefijos = Util.getPrefijos();

        etPrefijo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The prefix cap becomes 10 minus the number's length. With the number empty, the
                // prefix may grow to 10 characters; with a 6-character number, it may hold only 4.
                int tamanoTotal = etNumero.length() + etPrefijo.length();
                int resto = 10 - tamanoTotal;
                restoNumero = resto;
                etPrefijo.setFilters(new InputFilter[] {new InputFilter.LengthFilter(etPrefijo.length() + restoNumero)});

                // Compares the whole text with each prefix's decimal form, so a prefix typed with
                // leading zeros does not match.
                for(Integer prefijo:prefijos){
                    if(String.valueOf(prefijo).equals(s.toString())){
                        etNumero.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etNumero.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int tamanoTotal = etNumero.length() + etPrefijo.length();
                int resto = 10 - tamanoTotal;
                restoNumero = resto;
                // Same rule for the number: its cap becomes 10 minus the prefix length, e.g. 6
                // after a 4-character prefix.
                etNumero.setFilters(new InputFilter[] {new InputFilter.LengthFilter(etNumero.length() + restoNumero)});

                // Emptying the number sends focus back to the prefix, so backspacing continues
                // from one field into the other.
                if(s.length() == 0) {
                    etPrefijo.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Presets both bounds before any picker is used, so a query without picking dates still
        // has a range to send.
        fechaDesdeFormat = DateCustom.getDateLastMonth();
        tvFechaDesde.setText(DateCustom.getDateLastMonthShow());
        fechaHastaFormat = DateCustom.getDateToday();
        tvFechaHasta.setText(DateCustom.getDateTodayShow());

        // Turns on the onCreateOptionsMenu callback above, which hides the three menu items.
        setHasOptionsMenu(true);

        return view;
    }
}
