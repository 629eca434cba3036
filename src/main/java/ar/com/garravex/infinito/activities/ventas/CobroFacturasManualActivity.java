/*
 * Builds one tappable field per manual-entry item received in the "listIm" extra, collects a value
 * for each through a dialog, and sends them to the server for validation before listing the
 * invoices found. onCreate fills valoresManualesList with one null slot per field, and each
 * dialog's Aceptar replaces its own slot. The Validar button starts
 * ValidarDatosFacturaCobroExpress only once no slot is null. That task posts the values with the
 * user, article and active-profile ids. Its onPostExecute then opens ListaFacturasActivity on
 * success, shows the server's errors, or offers a retry through dialogReintentar when no response
 * arrived.
 */
package ar.com.garravex.infinito.activities.ventas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.ListaFacturasActivity;
import ar.com.garravex.infinito.classes.Factura;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.classes.IngresoManual;
import ar.com.garravex.infinito.helpers.DataJSON;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CobroFacturasManualActivity extends AppCompatActivity {

    Context context;
    private LinearLayout llIm;
    /**
     * Manual-entry definitions from the launching intent; their order fixes the index of each
     * value in valoresManualesList.
     */
    private List<IngresoManual> imList;
    /**
     * One slot per field, at the same index as in imList; null means the field has not been
     * entered yet, and Validar refuses to send while any slot is null.
     */
    List<Generic> valoresManualesList;
    private String rol;
    private SessionManager session;
    /**
     * idArticulo comes from the manual-entry items, rubro and articulo from the intent extras; all
     * three are handed to DataJSON.getFacturas when the invoice list is built.
     */
    private String idArticulo, rubro, articulo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        session = new SessionManager(this);
        rol = session.getRolActivo();
        // The point-of-sale role gets its own theme, set before setContentView so the inflated
        // layout picks it up.
        if (rol != null)
            if (rol.equals("Punto de Venta"))
                setTheme(R.style.AppThemePuntoDeVentaConActionBar);

        setContentView(R.layout.activity_ingreso_manual);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        llIm = (LinearLayout) findViewById(R.id.llIm);

        // The intent must carry extras with a "listIm" list; without them the reads below throw
        // and the screen does not open.
        Bundle extras = getIntent().getExtras();
        rubro = extras.getString("rubro");
        articulo = extras.getString("articulo");
        imList = (ArrayList<IngresoManual>) extras.getSerializable("listIm");

        valoresManualesList = new ArrayList<>();
        // With an empty list no fields are built, valoresManualesList stays empty and idArticulo
        // stays null, so Validar sends a request at once because contains(null) is false.
        for (int i = 0; i < imList.size(); i++) {
            // Captured as final so each field's listeners write back to their own index.
            final int position = i;
            final String tipoDato = imList.get(i).getTipoDato();
            final String name = imList.get(i).getName();
            final String id = imList.get(i).getId();
            final String codigo = imList.get(i).getCodigo();
            // Overwritten on every pass, so the article id that gets sent is the one from the last
            // item.
            idArticulo = imList.get(i).getIdArticulo();

            // Reserve the slot as null; adding at the current end keeps the indexes aligned with
            // imList.
            valoresManualesList.add(i, null);


            final TextView view = new TextView(context);
            // The item id must parse as an int, otherwise parseInt throws and onCreate fails.
            view.setId(Integer.parseInt(id));
            view.setHint(name);
            view.setPadding(15, 15, 15, 15);
            view.setTextSize(16);

            // Each field sits in its own vertical row, full width with a fixed height of 100
            // pixels.
            ActionBar.LayoutParams parms = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(view);
            row.setLayoutParams(parms);
            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_style));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final AppCompatEditText text = new AppCompatEditText(context);
                    // Data types "1" and "2" get the numeric keyboard; any other value keeps the
                    // default text input.
                    if (tipoDato.equals("1") || tipoDato.equals("2"))
                        text.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                    builder.setTitle("Ingresar " + name);
                    builder.setView(text);
                    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty entry still stores a non-null Generic, so it counts as
                            // filled for Validar.
                            String valor = text.getText().toString();
                            view.setText(valor);
                            // Example: with three fields, filling the first and third leaves
                            // [value, null, value], and Validar shows the missing-fields toast
                            // instead of sending.
                            valoresManualesList.set(position, new Generic(valor, codigo));
                        }
                    });
                    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            });

            llIm.addView(row);
        }

        Button button = new Button(context);
        button.setText("Validar", TextView.BufferType.NORMAL);
        button.setTextColor(Color.WHITE);
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pdv));
        button.setHeight(40);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (valoresManualesList.contains(null)) {
                    Toast.makeText(context, "Faltan completar campos", Toast.LENGTH_SHORT).show();
                    return;
                }
                new ValidarDatosFacturaCobroExpress().execute();
            }
        });

        llIm.addView(button);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the entered values off the main thread and reacts to the response; a fresh instance is
     * created for each attempt because an AsyncTask can run only once.
     */
    private class ValidarDatosFacturaCobroExpress extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONObject res;

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            // Not cancelable, so the back key cannot dismiss it while the request runs;
            // onPostExecute closes it.
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setTitle(R.string.app_name);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            String method = "POST";
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject();
                jsonObject.put("idusuario", session.getIdUsuario());

                // Each value goes out as a two-element array built from its Generic's getId and
                // getName, in field order.
                JSONArray jsonArrayVM = new JSONArray();
                for (int i = 0; i < valoresManualesList.size(); i++) {
                    JSONArray dato = new JSONArray();
                    dato.put(valoresManualesList.get(i).getId());
                    dato.put(valoresManualesList.get(i).getName());
                    jsonArrayVM.put(dato);
                }

                jsonObject.put("valoresManuales", jsonArrayVM);
                jsonObject.put("articuloID", idArticulo);
                jsonObject.put("idcurrentprofile", session.getIdRolActivo());

                // res stays null if any step here throws or the call returns null, and
                // onPostExecute then offers a retry.
                res = Connection.executeMethod(jsonObject, "Operaciones/ValidarDatosFacturaCobroExpress", method, session.getToken(), session);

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
                if (res != null) {
                    // A response that lacks the expected keys throws here and is swallowed by the
                    // empty catch, so nothing is shown; any "respuesta" other than OK or ERROR is
                    // also ignored.
                    if (res.getString("respuesta").equals("OK")) {
                        String pagoParcial = res.getString("pagoparcial");
                        JSONArray resFacturas = res.getJSONArray("listaboletas");
                        // An OK response with an empty "listaboletas" array leaves the user on
                        // this screen with no message.
                        if (resFacturas.length() > 0) {
                            List<Factura> facturas = DataJSON.getFacturas(resFacturas, rubro, articulo, idArticulo);
                            Intent i = new Intent(CobroFacturasManualActivity.this, ListaFacturasActivity.class);
                            // The list is cast to ArrayList so it can travel as a Serializable
                            // extra.
                            i.putExtra("facturaslist", (ArrayList<Factura>) facturas);
                            i.putExtra("pagoParcial", pagoParcial);
                            startActivity(i);
                        }

                    } else if (res.getString("respuesta").equals("ERROR")) {
                        // ERROR carries an "errores" array, which Util.getMsjError turns into the
                        // message shown.
                        JSONArray jsonArray = res.getJSONArray("errores");
                        String mensaje = Util.getMsjError(jsonArray);
                        Util.showAlertDialog(context, "ERROR", mensaje, false, CobroFacturasManualActivity.this);
                    }
                } else {
                    // No response at all, whether from a failed call or an exception in
                    // doInBackground.
                    dialogReintentar();
                }
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * Connection-error dialog: Reintentar repeats the request with the values currently stored in
     * valoresManualesList, and OK only closes it.
     */
    public void dialogReintentar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new ValidarDatosFacturaCobroExpress().execute();
            }
        });

        builder.show();
    }
}
