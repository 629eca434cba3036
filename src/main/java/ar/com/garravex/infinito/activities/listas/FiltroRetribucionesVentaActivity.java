/*
 * Filter screen for sales retributions. onCreate wires the date-range picker, the product-type
 * spinner and the grouped checkbox, and sets the defaults. The Filtrar button calls filtrar, which
 * starts a FiltrarAsyncTask. That task posts the chosen filters, plus the session's client and
 * profile, to the server. It then turns the reply's detalle array into RetribucionVenta objects
 * and opens ListaRetribucionVentaActivity with them. If the reply is missing, it offers a retry
 * instead. The fields rangoSelected and idTipoProductoSelected hold the current filter state: the
 * UI listeners write them and the task's background thread reads them.
 */
package ar.com.garravex.infinito.activities.listas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.classes.RetribucionVenta;
import ar.com.garravex.infinito.classes.Rol;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FiltroRetribucionesVentaActivity extends AppCompatActivity {

    private Button btnFiltrar;
    private LinearLayout llFecha;
    private TextView tvFecha;
    private Spinner spTipoProducto;
    private List<Generic> genericListTipoProducto;
    /**
     * Id of the chosen product type. onCreate sets it to "1", the clear-filter action sets it to
     * "0", and spinner selection sets it to the chosen item's id. It is sent as idtipoproducto.
     */
    private String idTipoProductoSelected;
    private Controlador controlador;
    private String rol;
    private ArrayList<Rol> rolList;
    private TextView tvCuentaHijo;
    private RelativeLayout rlCliente;
    private LinearLayout llLimpiarFiltro;
    private CheckBox cbAgrupadas;
    public static final int CLIENTE_SELECTED = 10;
    private SessionManager session;
    private Context context;

    /**
     * Date-range code sent as tipofecha: 1 Hoy, 2 Ayer, 3 Última semana, 4 Mes actual, 5 Mes
     * anterior. Each code is paired with the label shown in tvFecha.
     */
    private int rangoSelected;
    /**
     * Built fresh from each OK reply that has a non-empty detalle, then handed to the list screen.
     */
    private ArrayList<RetribucionVenta> retribucionVentaList;

    /**
     * Keeps the soft keyboard hidden when this screen opens.
     */
    public void closeKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Shown when the server call left no reply. Reintentar calls filtrar again with whatever
     * filters are set at that moment. Cancelar only closes the dialog.
     */
    public void dialogReintentar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);

        String errorAlert = "Error de conexión";
        builder.setMessage(errorAlert);

        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                filtrar();
            }
        });
        builder.show();
    }

    /**
     * The checkbox is read when the user clicks. A new task is built on each call because an
     * AsyncTask instance can be executed only once.
     */
    public void filtrar() {
        boolean isAgrupada = cbAgrupadas.isChecked();
        FiltrarAsyncTask task = new FiltrarAsyncTask(isAgrupada);
        task.execute();
    }

    @Override
    protected void onCreate(Bundle savInstanceState) {
        super.onCreate(savInstanceState);
        // Must be set first: the session, controller, theme helper, dialogs and toasts all use
        // this context.
        context = this;
        session = new SessionManager(context);
        rol = session.getRolActivo();
        controlador = new Controlador(context);
        // Runs before setContentView, so any theme it applies can reach the views inflated by that
        // call.
        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_filtro_retribuciones_ventas);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        //close keyboard
        closeKeyboard();

        btnFiltrar = (Button) findViewById(R.id.btnFiltrar);
        llFecha = (LinearLayout) findViewById(R.id.llFecha);
        tvFecha = (TextView) findViewById(R.id.tvDate);
        spTipoProducto = (Spinner) findViewById(R.id.sp_tipo_de_producto);
        llLimpiarFiltro = (LinearLayout) findViewById(R.id.llLimpiarFiltros);
        tvCuentaHijo = (TextView) findViewById(R.id.tvCuentaHijo);
        rlCliente = (RelativeLayout) findViewById(R.id.rlCliente);
        cbAgrupadas = (CheckBox) findViewById(R.id.cb_agrupadas);

        //set style button
        Util.setStyleButton(context, session.getRolActivo(), btnFiltrar);

        //btn filtrar
        btnFiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                filtrar();

            }
        });
        llLimpiarFiltro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the filters to product "0" and range 1 (Hoy). If the spinner was not
                // already at position 0, its selection listener may fire afterwards and replace
                // this "0" with the id of item 0.
                idTipoProductoSelected = "0";
                spTipoProducto.setSelection(0);
                rangoSelected = 1;
                tvFecha.setText("Hoy");
            }
        });
        //combo tipo de producto
        genericListTipoProducto = Util.getTiposProducto();
        // The spinner labels come from the same list, so a spinner position indexes
        // genericListTipoProducto directly.
        ArrayAdapter<String> adapterTipoProducto = new ArrayAdapter<String>(context, R.layout.spinner_customer, Util.getGenericSpinner(genericListTipoProducto));
        spTipoProducto.setAdapter(adapterTipoProducto);
        spTipoProducto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Generic g = genericListTipoProducto.get(position);
                idTipoProductoSelected = g.getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Initial defaults: product "1" and range 1 (Hoy). The spinner's first selection callback
        // may still replace the product id with the id of item 0.
        idTipoProductoSelected = "1";
        rangoSelected = 1;
        tvFecha.setText("Hoy");

        //fecha
        llFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogRangoFecha();
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Opens a radio dialog preset from rangoSelected. Only the OK button stores a new range, so
     * cancelling keeps the previous one. For example, with rangoSelected 3, rbUltimaSemana starts
     * checked.
     */
    public void showDialogRangoFecha() {
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = factory.inflate(R.layout.dialog_rango_fecha, null, false);

        final RadioButton rbHoy = (RadioButton) view.findViewById(R.id.rbHoy);
        final RadioButton rbAyer = (RadioButton) view.findViewById(R.id.rbAyer);
        final RadioButton rbUltimaSemana = (RadioButton) view.findViewById(R.id.rbUltimaSemana);
        final RadioButton rbMesActual = (RadioButton) view.findViewById(R.id.rbMesActual);
        final RadioButton rbMesAnterior = (RadioButton) view.findViewById(R.id.rbMesAnterior);
        rbHoy.setChecked(rangoSelected == 1);
        rbAyer.setChecked(rangoSelected == 2);
        rbUltimaSemana.setChecked(rangoSelected == 3);
        rbMesActual.setChecked(rangoSelected == 4);
        rbMesAnterior.setChecked(rangoSelected == 5);


        AlertDialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checks run in order, and the first checked radio decides both the
                        // code and the label.
                        if (rbHoy.isChecked()) {
                            rangoSelected = 1;
                            tvFecha.setText("Hoy");
                        } else if (rbAyer.isChecked()) {
                            rangoSelected = 2;
                            tvFecha.setText("Ayer");
                        } else if (rbUltimaSemana.isChecked()) {
                            rangoSelected = 3;
                            tvFecha.setText("Última semana");
                        } else if (rbMesActual.isChecked()) {
                            rangoSelected = 4;
                            tvFecha.setText("Mes actual");
                        } else if (rbMesAnterior.isChecked()) {
                            rangoSelected = 5;
                            tvFecha.setText("Mes anterior");
                        } else {
                            // No radio is checked, so the current range and label are left
                            // unchanged.
                            return;
                        }

                    }
                });

        dialog = builder.create();
        dialog.setTitle("Rango de fecha");
        // Back or an outside tap closes the dialog without running the OK handler.
        dialog.setCancelable(true);
        dialog.setView(view);
        dialog.show();

    }

    /**
     * Runs one filter request. isAgrupada is fixed when the task is built. res is written on the
     * background thread and read in onPostExecute on the UI thread, and it stays null when the
     * call throws.
     */
    private class FiltrarAsyncTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;
        private boolean isAgrupada;

        public FiltrarAsyncTask(boolean isAgrupada) {
            this.isAgrupada = isAgrupada;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The request body combines the session's client id and profile with the three
                // filter values as they stand when the background thread runs.
                JSONObject parametros = new JSONObject();

                parametros.put("idcliente", session.getIdCliente());
                parametros.put("tipofecha", rangoSelected);
                parametros.put("idtipoproducto", idTipoProductoSelected);
                parametros.put("agrupadas", isAgrupada);
                parametros.put("idcurrentprofile", session.getRolProfile());
                // Any exception here is only printed, which leaves res null, so onPostExecute
                // shows the retry dialog.
                res = Connection.executeMethod(parametros, "Cliente/ListadoRetribucionesPorVentas", "POST", session.getToken(), session);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before parsing so the progress dialog closes on every outcome, including a
            // parsing exception.
            dialog.dismiss();
            try {

                if (res != null) {

                    // Only "OK" and "ERROR" are handled. Any other respuesta value ends without a
                    // message.
                    if (res.getString("respuesta").equals("OK")) {
                        DecimalFormat decimalFormat = new DecimalFormat("#0.00");


                        JSONArray array = res.getJSONArray("detalle");
                        // An empty detalle array shows a toast and opens nothing.
                        if (array.length() > 0) {

                            retribucionVentaList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                // Each element must have rubro, articulo, cantidad, importe and
                                // fecha. If one is missing or not convertible, a JSONException is
                                // thrown and caught below, and no screen opens.
                                JSONObject jsonObject = array.getJSONObject(i);
                                String rubro = jsonObject.getString("rubro");
                                String articulo = jsonObject.getString("articulo");
                                int cantidad = jsonObject.getInt("cantidad");
                                double importe = jsonObject.getDouble("importe");
                                String fecha = jsonObject.getString("fecha");

                                retribucionVentaList.add(new RetribucionVenta(rubro, articulo, cantidad, importe, fecha));
                            }
                            if (retribucionVentaList.size() > 0) {
                                Intent i = new Intent(FiltroRetribucionesVentaActivity.this, ListaRetribucionVentaActivity.class);
                                // The list travels as a Serializable extra, so each
                                // RetribucionVenta must be serializable for the intent to carry
                                // it.
                                i.putExtra("retribuciones", retribucionVentaList);
                                startActivity(i);
                            } else {
                                Toast.makeText(context, "No se encontraron datos", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, "No se encontraron datos", Toast.LENGTH_SHORT).show();
                        }


                    } else if (res.getString("respuesta").equals("ERROR")) {
                        // The errores array is turned into one message by Util.getMsjError and
                        // shown in an alert.
                        JSONArray array = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(array), false, FiltroRetribucionesVentaActivity.this);
                    }
                } else {
                    // A null reply means the request produced no response, so the user is offered
                    // a retry.
                    dialogReintentar();
                }

            } catch (Exception e) {
                // Parsing failures are only logged. The progress dialog is already closed and the
                // screen stays as it was.
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user cannot dismiss it while the request is running.
            // onPostExecute closes it.
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();

        }
    }
}
