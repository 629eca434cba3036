/*
 * Fetches and lists the active profile's balance breakdown. onCreate starts a background request,
 * and its reply becomes name and amount rows with amounts formatted to two decimals;
 * cargarDetalleSaldo then puts them in the list. An empty result shows a "no data" alert, a server
 * error shows its messages, and no reply offers a retry that starts a fresh request.
 */
package ar.com.garravex.infinito.activities.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterDetalleSaldo;
import ar.com.garravex.infinito.classes.DetalleSaldo;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetalleSaldoActivity extends AppCompatActivity{

    private Context context;
    private String rol;
    private SessionManager session;
    private ListView lvDetalleSaldo;
    /**
     * detalleSaldoList is replaced on each successful reply; once rows are loaded,
     * alldetalleSaldoList points at the same list object.
     */
    private List<DetalleSaldo> detalleSaldoList, alldetalleSaldoList;
    private AdapterDetalleSaldo adapterDetalleSaldo;

    /**
     * Called from onPostExecute on the UI thread after detalleSaldoList has been filled. With zero
     * rows no adapter is set, so the list stays blank behind the alert.
     */
    public void cargarDetalleSaldo() {
        if (detalleSaldoList.size() == 0) {
            Util.showAlertDialog(context, getString(R.string.app_name), "No hay datos", true, this);
        } else {
            alldetalleSaldoList  = detalleSaldoList;
            adapterDetalleSaldo = new AdapterDetalleSaldo(detalleSaldoList, context, this);
            lvDetalleSaldo.setAdapter(adapterDetalleSaldo);
        }
    }
    public void dialogReintentar(){
        AlertDialog.Builder dialogo = new AlertDialog.Builder(context);
        dialogo.setTitle(R.string.app_name);
        dialogo.setMessage("Error de conexión");
        dialogo.setIcon(R.drawable.ic_error_black_24dp);
        dialogo.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {}
        });
        dialogo.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                // A new task instance is made each time, since an AsyncTask can be executed only
                // once.
                new GetDetalleSaldo().execute();
            }
        });
        dialogo.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = new SessionManager(this);
        rol = session.getRolActivo();

        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_lista_detalle_saldo);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        lvDetalleSaldo = (ListView) findViewById(R.id.lvLista);
        // The request starts as soon as the layout is in place; the list view must already be
        // found because onPostExecute fills it.
        new GetDetalleSaldo().execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class GetDetalleSaldo extends AsyncTask<Void, Void, Void> {

        private JSONObject res;
        /**
         * Created in onPreExecute rather than at construction, so it exists only once the task has
         * started.
         */
        private ProgressDialog dialog;

        public GetDetalleSaldo() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                JSONObject reqdetallesaldo = new JSONObject();
                // Only the active profile id goes in the body; the token is passed as a separate
                // argument.
                reqdetallesaldo.put("idcurrentprofile", session.getIdRolActivo());

                res = Connection.executeMethod(reqdetallesaldo, "Cliente/DetalleSaldo", "POST", session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before parsing, so the dialog closes even if reading the reply throws.
            dialog.dismiss();
            try {
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {
                        // "#0.00" keeps at least one integer digit and exactly two decimals, so
                        // 1234.5 becomes "1234.50" and 0.456 becomes "0.46". The decimal separator
                        // follows the default locale.
                        DecimalFormat formateador = new DecimalFormat("#0.00");
                        // A row missing "nombre" or "monto" throws; the catch prints it and no
                        // rows are shown.
                        JSONArray detalleservicioarray = res.getJSONArray("detallesaldo");
                        detalleSaldoList = new ArrayList<>();
                        for(int i = 0; i<detalleservicioarray.length(); i++){
                            JSONObject detallesaldoobj = detalleservicioarray.getJSONObject(i);
                            String nombre = detallesaldoobj.getString("nombre");
                            double monto = detallesaldoobj.getDouble("monto");
                            DetalleSaldo objsaldo = new DetalleSaldo(nombre,  formateador.format(monto));
                            detalleSaldoList.add(objsaldo);
                        }
                        cargarDetalleSaldo();
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, DetalleSaldoActivity.this);
                    }
                } else {
                    // A null reply means the call failed or threw, so the user is offered a retry.
                    dialogReintentar();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle(context.getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(context.getString(R.string.espere_dialog));
            dialog.show();
        }
    }
}
