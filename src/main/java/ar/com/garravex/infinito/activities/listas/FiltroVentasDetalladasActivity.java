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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.buscadores.BuscarArticuloActivity;
import ar.com.garravex.infinito.activities.buscadores.BuscarClienteActivity;
import ar.com.garravex.infinito.activities.buscadores.BuscarTerminalActivity;
import ar.com.garravex.infinito.activities.buscadores.BuscarUsuarioActivity;
import ar.com.garravex.infinito.adapters.AdapterListaVentaDetallada;
import ar.com.garravex.infinito.classes.DetalleVenta;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detailed sales: a date range, a product type and, optionally, an account, terminal, user and
 * article picked with the Buscar* screens (results 10, 20, 30 and 100). Filtrar lists the sales
 * below (Operaciones/ListadoVentasDetalladas), the server's TOTAL row last.
 */
public class FiltroVentasDetalladasActivity extends AppCompatActivity {

    public static final int CLIENTE_SELECTED = 10;
    public static final int TERMINAL_SELECTED = 20;
    public static final int USUARIO_SELECTED = 30;
    public static final int ARTICULO_SELECTED = 100;

    private static final int[] RANGOS = {R.id.rbHoy, R.id.rbAyer, R.id.rbUltimaSemana, R.id.rbMesActual, R.id.rbMesAnterior};
    private static final String[] NOMBRES_RANGOS = {"Hoy", "Ayer", "Última semana", "Mes actual", "Mes anterior"};

    private Context context;
    private SessionManager session;
    private TextView tvFecha, tvCuenta, tvTerminal, tvUsuario, tvArticulo;
    private Spinner spTipoProducto;
    private ListView lvLista;
    private List<Generic> genericListTipoProducto;

    private int rangoSelected;
    private String idTipoProductoSelected;
    // null while nothing is picked: the key is then left out of the request.
    private String idCuentaSelected, idUsuarioSelected, idArticuloSelected;
    private Integer idTerminalSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = new SessionManager(context);
        Util.setThemeRol(context, session.getRolActivo());
        setContentView(R.layout.activity_filtro_ventas_detalladas);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Button btnFiltrar = (Button) findViewById(R.id.btnFiltrar);
        tvFecha = (TextView) findViewById(R.id.tvDate);
        tvCuenta = (TextView) findViewById(R.id.tvCuenta);
        tvTerminal = (TextView) findViewById(R.id.tvTerminal);
        tvUsuario = (TextView) findViewById(R.id.tvUsuario);
        tvArticulo = (TextView) findViewById(R.id.tvArticulo);
        spTipoProducto = (Spinner) findViewById(R.id.sp_tipo_de_producto);
        lvLista = (ListView) findViewById(R.id.lvLista);
        Util.setStyleButton(context, session.getRolActivo(), btnFiltrar);

        genericListTipoProducto = Util.getTiposProducto();
        spTipoProducto.setAdapter(new ArrayAdapter<String>(context, R.layout.spinner_customer, Util.getGenericSpinner(genericListTipoProducto)));
        spTipoProducto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idTipoProductoSelected = genericListTipoProducto.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.llFecha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogRangoFecha();
            }
        });
        findViewById(R.id.rlCuenta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(context, BuscarClienteActivity.class), CLIENTE_SELECTED);
            }
        });
        findViewById(R.id.rlTerminal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(context, BuscarTerminalActivity.class)
                        .putExtra("idClienteSelected", idClienteBuscado()), TERMINAL_SELECTED);
            }
        });
        findViewById(R.id.rlUsuario).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(context, BuscarUsuarioActivity.class)
                        .putExtra("idClienteSelected", idClienteBuscado()), USUARIO_SELECTED);
            }
        });
        findViewById(R.id.rlArticulo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(context, BuscarArticuloActivity.class)
                        .putExtra("tipoProducto", idTipoProductoSelected), ARTICULO_SELECTED);
            }
        });
        findViewById(R.id.llLimpiarFiltros).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                limpiar();
            }
        });
        btnFiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FiltrarAsyncTask().execute();
            }
        });
        limpiar();
    }

    /**
     * The picked account for the terminal and user searches; 0 (the session's account) when none.
     */
    private int idClienteBuscado() {
        return idCuentaSelected != null ? Integer.parseInt(idCuentaSelected) : 0;
    }

    private void limpiar() {
        rangoSelected = 1;
        tvFecha.setText(NOMBRES_RANGOS[0]);
        spTipoProducto.setSelection(0);
        idTipoProductoSelected = genericListTipoProducto.get(0).getId();
        idCuentaSelected = idUsuarioSelected = idArticuloSelected = null;
        idTerminalSelected = null;
        tvCuenta.setText("Todas");
        tvTerminal.setText("Todas");
        tvUsuario.setText("Todos");
        tvArticulo.setText("Todos");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == CLIENTE_SELECTED) {
            idCuentaSelected = data.getStringExtra("idCliente");
            tvCuenta.setText(data.getStringExtra("nombreCliente"));
        } else if (resultCode == TERMINAL_SELECTED) {
            idTerminalSelected = data.getIntExtra("idTerminal", 0);
            tvTerminal.setText(data.getStringExtra("nombreTerminal"));
        } else if (resultCode == USUARIO_SELECTED) {
            idUsuarioSelected = data.getStringExtra("idUsuario");
            tvUsuario.setText(data.getStringExtra("nombreUsuario"));
        } else if (resultCode == ARTICULO_SELECTED) {
            idArticuloSelected = data.getStringExtra("idArticulo");
            tvArticulo.setText(data.getStringExtra("articulo"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The five date ranges of dialog_rango_fecha, sent as tipofecha 1 to 5.
     */
    public void showDialogRangoFecha() {
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_rango_fecha, null, false);
        ((RadioButton) view.findViewById(RANGOS[rangoSelected - 1])).setChecked(true);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < RANGOS.length; i++) {
                            if (((RadioButton) view.findViewById(RANGOS[i])).isChecked()) {
                                rangoSelected = i + 1;
                                tvFecha.setText(NOMBRES_RANGOS[i]);
                            }
                        }
                    }
                }).create();
        dialog.setTitle("Rango de fecha");
        dialog.setView(view);
        dialog.show();
    }

    public void dialogReintentar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", null);
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new FiltrarAsyncTask().execute();
            }
        });
        builder.show();
    }

    private class FiltrarAsyncTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;
        private JSONObject parametros = new JSONObject();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The filters are read here on the UI thread.
            try {
                parametros.put("idcliente", session.getIdCliente());
                parametros.put("tipofecha", rangoSelected);
                parametros.put("idtipoproducto", idTipoProductoSelected);
                parametros.put("idcuenta", idCuentaSelected);
                parametros.put("idterminal", idTerminalSelected);
                parametros.put("idusuario", idUsuarioSelected);
                parametros.put("idarticulo", idArticuloSelected);
                parametros.put("idcurrentprofile", session.getRolProfile());
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            res = Connection.executeMethod(parametros, "Operaciones/ListadoVentasDetalladas", "POST", session.getToken(), session);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            try {
                if (res == null) {
                    dialogReintentar();
                } else if (res.getString("respuesta").equals("OK")) {
                    DecimalFormat decimalFormat = new DecimalFormat("#0.00");
                    JSONArray array = res.getJSONArray("detalle");
                    ArrayList<DetalleVenta> detalleList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jd = array.getJSONObject(i);
                        detalleList.add(new DetalleVenta(jd.getString("fecha"), jd.getString("proveedor"), jd.getString("articulo"),
                                decimalFormat.format(jd.getDouble("importe")), jd.getString("detalle"), jd.getString("comprobante"),
                                jd.getString("terminal"), jd.getString("usuario")));
                    }
                    lvLista.setAdapter(new AdapterListaVentaDetallada(detalleList, context, FiltroVentasDetalladasActivity.this,
                            "Punto de Venta".equals(session.getRolActivo())));
                    if (detalleList.isEmpty()) {
                        Toast.makeText(context, "No se encontraron datos", Toast.LENGTH_SHORT).show();
                    }
                } else if (res.getString("respuesta").equals("ERROR")) {
                    Util.showAlertDialog(context, "ERROR", Util.getMsjError(res.getJSONArray("errores")), false, FiltroVentasDetalladasActivity.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
