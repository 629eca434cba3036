/*
 * Lets the user pick an article (shown as the company), optionally narrowed by a category from the
 * spinner, then enter or scan a barcode and check it with the server to get invoices to pay, or
 * open manual entry for that article. onCreateView wires the views and starts loading categories
 * from the local database, and cargarRubros fills the spinner once they arrive. The fields rubro,
 * idRubroSelect, articulo, idArticulo and codigoDeBarras are set by the UI, the spinner and
 * activity results, and then read by the background tasks. Balances come from the session and are
 * reloaded by GetSaldo after a retry or a SALDO_UPDATE result; a broadcast receiver fills the
 * barcode while the fragment is started.
 */
package ar.com.garravex.infinito.fragments.ventas;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.ListaArticulosActivity;
import ar.com.garravex.infinito.activities.listas.ListaFacturasActivity;
import ar.com.garravex.infinito.activities.ventas.CobroFacturasManualActivity;
import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.classes.Factura;
import ar.com.garravex.infinito.classes.IngresoManual;
import ar.com.garravex.infinito.classes.Rubro;
import ar.com.garravex.infinito.helpers.DataJSON;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CobroDeFacturasFragment extends Fragment {

    /**
     * ARTICULO_SELECT is both the request code for the article list and the result code
     * onActivityResult checks for an article choice; SALDO_UPDATE is only checked as a result code
     * and triggers a balance reload.
     */
    public static final int ARTICULO_SELECT = 100;
    public static final int SALDO_UPDATE = 200;
    /**
     * Task ids passed to dialogReintentar so its Retry button reruns the task that failed.
     */
    private static final int TASK_GETSALDO = 0;
    private static final int TASK_VALIDARDATOS = 1;
    private static final String ARG_PARAM1 = "param1";

    /**
     * Static, so it is shared by every instance of this fragment; GetArticulos writes it on a
     * background thread and reads it in onPostExecute.
     */
    public static ArrayList<Articulo> articuloList;

    private Context context;
    private Controlador controlador;
    private EditText etCodigoDeBarras;
    private Button btnValidarCodigoBarras;
    private Button btnIngresoManual;
    private LinearLayout llScanBarCode;
    private TextView etEmpresa;
    private TextView tvSaldoDisponible;
    private TextView tvSaldo;
    private LinearLayout llBuscar;
    private Spinner spRubros;
    /**
     * Empty strings mean nothing chosen yet; the button handlers check idArticulo before starting
     * a task or screen.
     */
    private String codigoDeBarras = "";
    private String idArticulo = "";
    private String articulo = "";
    private String rubro = "";
    private String idRubroSelect = "";

    private String rol;

    private SessionManager session;
    private LinearLayout cvSaldo;

    private ArrayList<Rubro> rubroList;

    /**
     * Builds the spinner items from rubroList with a placeholder at position 0, and keeps rubro
     * and idRubroSelect in step with the selection; it must run after rubroList is loaded, which
     * GetRubrosCobroExpress ensures by calling it from onPostExecute.
     */
    public void cargarRubros() {
        if (rubroList.size() > 0) {
            ArrayList<String> rubros = new ArrayList<>();
            // The placeholder shifts every category down by one, so spinner position n maps to
            // rubroList index n - 1.
            rubros.add("Seleccionar rubro (opcional)");
            for (Rubro rubro : rubroList) {
                rubros.add(rubro.getName());
            }

            ArrayAdapter<String> list = new ArrayAdapter<String>(context, R.layout.spinner_customer, rubros);
            spRubros.setAdapter(list);
            spRubros.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                public void onItemSelected(android.widget.AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    // Example: with three categories, picking spinner position 2 reads
                    // rubroList.get(1); position 0 clears both fields so the article search runs
                    // without a category filter.
                    if (arg2 > 0) {
                        rubro = rubroList.get(arg2 - 1).getName();
                        idRubroSelect = rubroList.get(arg2 - 1).getId();
                    } else if (arg2 == 0) {
                        rubro = "";
                        idRubroSelect = "";
                    }
                }

                public void onNothingSelected(android.widget.AdapterView<?> arg0) {

                }
            });
        } else {
            // Shown when the local query returned no categories.
            Util.showAlertDialog(context, getString(R.string.app_name), "No hay articulos disponibles.", true, getActivity());
        }
    }

    /**
     * Shows a connection error with OK, which only closes the dialog, and Retry, which starts a
     * new instance of the task named by task.
     */
    public void dialogReintentar(final int task) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }

        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 0 is the value of TASK_GETSALDO; the rerun shows its progress dialog.
                if (task == 0) {
                    new GetSaldo(true).execute();
                } else if (task == TASK_VALIDARDATOS) {
                    new ValidarDatosFacturaCobroExpress().execute();
                }

            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 0 is the one used when starting the barcode scanner, whose result comes
        // back in the SCAN_RESULT extra.
        if (requestCode == 0) {

            if (getActivity().RESULT_OK == resultCode) {
                String contents = data.getStringExtra("SCAN_RESULT");
                data.getStringExtra("SCAN_RESULT_FORMAT");

                etCodigoDeBarras.setText(contents);
                // Puts the cursor after the scanned text.
                etCodigoDeBarras.setSelection(etCodigoDeBarras.length());
            }
        }

        // Checked on resultCode whatever the request code, so the article list must finish with
        // resultCode 100 and the extras articulo and idArticulo for the choice to be taken.
        if (resultCode == ARTICULO_SELECT) {
            Bundle b = data.getExtras();
            articulo = b.getString("articulo");
            idArticulo = b.getString("idArticulo");
            // The chosen name replaces the search text; the button handlers later reject this
            // field when it is empty or still reads "Empresa".
            etEmpresa.setText(articulo);
        } else if (resultCode == SALDO_UPDATE) {
            new GetSaldo(true).execute();
        }
    }

    /**
     * setHasOptionsMenu(true) in onCreateView makes this run; it hides three items that the
     * activity's menu must contain, since findItem results are used without a null check.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem action = menu.findItem(R.id.actualizar);
        action.setVisible(false);
        MenuItem action1 = menu.findItem(R.id.detalleSaldo);
        action1.setVisible(false);
        MenuItem action2 = menu.findItem(R.id.mensajes);
        action2.setVisible(false);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cobro_factura, container, false);
        context = getActivity();
        session = new SessionManager(context);
        controlador = new Controlador(context);

        etCodigoDeBarras = (EditText) view.findViewById(R.id.etCodigoDeBarras);
        spRubros = (Spinner) view.findViewById(R.id.sp_rubro);

        etEmpresa = (TextView) view.findViewById(R.id.etEmpresa);

        llBuscar = (LinearLayout) view.findViewById(R.id.llBuscar);


        tvSaldo = (TextView) view.findViewById(R.id.tvSaldo);
        tvSaldoDisponible = (TextView) view.findViewById(R.id.tvSaldoDisponible);
        btnValidarCodigoBarras = (Button) view.findViewById(R.id.btnValidarCodigoDeBarra);
        btnIngresoManual = (Button) view.findViewById(R.id.btnIngresoManual);
        llScanBarCode = (LinearLayout) view.findViewById(R.id.llScanBarCode);
        cvSaldo = (LinearLayout) view.findViewById(R.id.cvSaldo);

        // Only the "Punto de Venta" role restyles the two buttons; a null role keeps the layout's
        // defaults.
        rol = session.getRolActivo();

        if (rol != null) {
            if (rol.equals("Punto de Venta")) {
                // View.setBackground needs API 16, so older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < 16) {
                    btnIngresoManual.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pdv));
                    btnValidarCodigoBarras.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pdv));
                } else {
                    btnIngresoManual.setBackground(getResources().getDrawable(R.drawable.button_pdv));
                    btnValidarCodigoBarras.setBackground(getResources().getDrawable(R.drawable.button_pdv));
                }
            }
        }

        Util.setStyleCardViewSaldo(context, rol, cvSaldo);

        // Shows the balances cached in the session until GetSaldo reloads them.
        tvSaldoDisponible.setText("$ " + session.getSaldo());
        tvSaldo.setText("$ " + session.getSaldoReal());

        llScanBarCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = null;
                try {

                    // Asks an external scanner app through its SCAN action; when no app handles
                    // the intent, startActivityForResult throws and the catch offers to install
                    // one.
                    i = new Intent("com.google.zxing.client.android.SCAN");
                    i.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "PRODUCT_MODE"); // "PRODUCT_MODE for bar codes
                    startActivityForResult(i, 0);


                } catch (Exception e) {
                    showDialogInstalarBarCode();
                }

            }
        });

        llBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String articulo = etEmpresa.getText().toString();
                // Search needs at least three characters; "ab" only shows a toast, "abc" starts
                // GetArticulos.
                if (articulo.length() >= 3) {

                    new GetArticulos(articulo).execute();

                } else {
                    Toast.makeText(context, "Ingrese al menos tres letras", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnValidarCodigoBarras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copied into the field here because ValidarDatosFacturaCobroExpress reads
                // codigoDeBarras on its background thread.
                codigoDeBarras = etCodigoDeBarras.getText().toString();

                // All of these must hold: a non-empty barcode, a company text that is neither
                // empty nor the "Empresa" placeholder, and an article id from the list screen.
                if (etCodigoDeBarras.getText().toString().length() > 0 && !etEmpresa.getText().toString().equals("Empresa") && etEmpresa.getText().toString().length() > 0 && idArticulo != null && idArticulo.length() > 0) {
                    new ValidarDatosFacturaCobroExpress().execute();
                } else {
                    Toast.makeText(context, "Faltan completar campos", Toast.LENGTH_SHORT).show();
                }

            }
        });

        btnIngresoManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!etEmpresa.getText().toString().equals("Empresa") && etEmpresa.getText().toString().length() > 0 && idArticulo != null && idArticulo.length() > 0) {

                    // Loads the manual-entry definitions stored locally for the chosen article and
                    // passes them with the current category and article name; rubro may be empty
                    // if no category was picked.
                    ArrayList<IngresoManual> list = (ArrayList<IngresoManual>) controlador.getIngresoManualPorIdArticulo(idArticulo);
                    Intent intent = new Intent(getActivity(), CobroFacturasManualActivity.class);
                    intent.putExtra("listIm", list);
                    intent.putExtra("rubro", rubro);
                    intent.putExtra("articulo", articulo);
                    startActivity(intent);

                } else {
                    Toast.makeText(context, "Ingrese una empresa", Toast.LENGTH_SHORT).show();
                }

            }
        });

        setHasOptionsMenu(true);

        // Categories are reloaded each time the view is created.
        new GetRubrosCobroExpress().execute();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so broadcast barcodes reach the field only
        // while the fragment is started; the two calls must stay paired, since unregisterReceiver
        // throws for a receiver that is not registered.
        getActivity().registerReceiver(broadcastReceiverCodeBar, new IntentFilter("ar.com.garravex.infinito.codebar"));
    }

    @Override
    public void onStop() {
        super.onStop();

        getActivity().unregisterReceiver(broadcastReceiverCodeBar);
    }


    /**
     * Fills the barcode field from the "codeBar" extra of the
     * "ar.com.garravex.infinito.codebar" broadcast, the same way a scanner result does.
     */
    public BroadcastReceiver broadcastReceiverCodeBar = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String codeBar = intent.getExtras().getString("codeBar");
            etCodigoDeBarras.setText(codeBar);
            etCodigoDeBarras.setSelection(etCodigoDeBarras.length());
        }
    };


    /**
     * Offers to open the store page of the scanner app; the install action is on the negative
     * button and the dismiss-only Cancel on the positive one.
     */
    public void showDialogInstalarBarCode() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Para utilizar esta función debe instalar la aplicacion Barcode Scanner");
        builder.setIcon(R.mipmap.ic_launcher_infinito);
        builder.setNegativeButton("Instalar", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The market: scheme opens the store app's page for the given package id.
                Uri uri = Uri.parse("market://details?id=" + "com.google.zxing.client.android");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }

        });
        builder.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }


    /**
     * Reads categories from the local database off the UI thread; if the read throws, the stack
     * trace is printed and rubroList keeps its previous value.
     */
    private class GetRubrosCobroExpress extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                rubroList = controlador.getRubrosCobroFacturas();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(final Void success) {
            super.onPostExecute(success);

            // onPostExecute runs on the UI thread, so the spinner can be updated here.
            cargarRubros();

        }
    }

    /**
     * Sends the user id, barcode and article id to the server and, on success, opens the invoice
     * list with the returned invoices and the partial-payment flag.
     */
    private class ValidarDatosFacturaCobroExpress extends AsyncTask<Void, Void, Void> {
        private JSONObject res;
        private ProgressDialog dialog;

        @Override
        protected Void doInBackground(Void... voids) {
            try {


                JSONObject data = new JSONObject();
                data.put("idusuario", session.getIdUsuario());
                data.put("codigobarras", codigoDeBarras);
                data.put("articuloID", idArticulo);


                // A null result is treated as a connection failure in onPostExecute, which offers
                // a retry.
                res = Connection.executeMethod(data, "Operaciones/ValidarDatosFacturaCobroExpress", "POST", session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void voids) {
            super.onPostExecute(voids);
            dialog.dismiss();

            try {
                if (res != null) {
                    // The response field respuesta picks the branch; values other than OK or ERROR
                    // leave the screen as it is.
                    if (res.getString("respuesta").equals("OK")) {

                        String pagoParcial = res.getString("pagoparcial");
                        JSONArray listaBoletas = res.getJSONArray("listaboletas");

                        // An OK response with an empty listaboletas closes the progress dialog and
                        // opens nothing.
                        if (listaBoletas.length() > 0) {
                            // Each invoice is built from the JSON and tagged with the current
                            // category, article name and article id.
                            ArrayList<Factura> facturaList = (ArrayList<Factura>) DataJSON.getFacturas(listaBoletas, rubro, articulo, idArticulo);
                            Intent intent = new Intent(getActivity(), ListaFacturasActivity.class);
                            intent.putExtra("facturaslist", facturaList);
                            intent.putExtra("pagoParcial", pagoParcial);

                            // Request code 1; the invoice list can finish with SALDO_UPDATE so
                            // that onActivityResult reloads the balances.
                            startActivityForResult(intent, 1);
                        }

                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");
                        // Util.getMsjError turns the server's errores array into the alert text.
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, getActivity());
                    }
                } else {
                    dialogReintentar(TASK_VALIDARDATOS);
                }
            } catch (Exception e) {
                // Missing keys or bad JSON are only printed.
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable dialog blocks input until onPostExecute dismisses it, so the task
            // cannot be started twice by repeated taps.
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }

    /**
     * Searches local articles by name, filtered by the selected category, and opens the article
     * list for a choice.
     */
    private class GetArticulos extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private String name;

        public GetArticulos(String name) {
            this.name = name;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // idRubroSelect is empty when the placeholder is selected.
            articuloList = (ArrayList<Articulo>) controlador.getArticulosCobroExpress(idRubroSelect, name);
            return null;
        }

        @Override
        protected void onPostExecute(final Void voids) {
            super.onPostExecute(voids);
            // Once the fragment has left its activity (rotated or closed) there is no screen to
            // start the list from.
            if (getActivity() == null) return;
            dialog.dismiss();
            // Only counts from 1 to 1999 pass the list in the intent; from 2000 up the list screen
            // opens without it.
            if (articuloList.size() > 0 && articuloList.size() < 2000) {
                Intent i = new Intent();
                i.setClass(getActivity(), ListaArticulosActivity.class);
                i.putExtra("rol", rol);
                i.putExtra("articuloList", articuloList);
                startActivityForResult(i, ARTICULO_SELECT);
            } else if (articuloList.size() >= 2000) {
                Intent i = new Intent();
                i.setClass(getActivity(), ListaArticulosActivity.class);
                i.putExtra("rol", rol);
                startActivityForResult(i, ARTICULO_SELECT);
            }
            // Runs after the branches above, so zero results only show a toast.
            if (articuloList.size() == 0) {
                Toast.makeText(context, "No hay articulos", Toast.LENGTH_SHORT).show();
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
     * Fetches real balance, available balance and credit for the current user and profile, stores
     * them in the session and updates the two balance views.
     */
    private class GetSaldo extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONObject res;
        private boolean showdialog;

        /**
         * With showdialog false no progress dialog is created, which is why both onPreExecute and
         * onPostExecute check the flag before touching dialog.
         */
        public GetSaldo(boolean showdialog) {
            this.showdialog = showdialog;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                JSONObject data = new JSONObject();
                data.put("idusuario", session.getIdUsuario());
                // The active profile from the session decides which balance the server returns.
                data.put("idcurrentprofile", session.getRolProfile());

                res = Connection.executeMethod(data, "Usuario/GetSaldo", "POST", session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(final Void success) {
            super.onPostExecute(success);
            if (showdialog) {
                dialog.dismiss();
            }


            try {
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {

                        // Pattern "#0.00" always keeps two decimals and at least one integer
                        // digit, without grouping: 1234.5 becomes "1234.50" and 0.5 becomes
                        // "0.50", with the decimal separator of the default locale.
                        NumberFormat formatter = new DecimalFormat("#0.00");
                        String saldoReal = formatter.format(res.getDouble("saldoreal"));
                        String saldoDisponible = formatter.format(res.getDouble("saldodisponible"));
                        String credito = formatter.format(res.getDouble("credito"));

                        // Stored in the session so that onCreateView and other screens show the
                        // new values without another request.
                        session.setSaldoReal(saldoReal);
                        session.setCredito(credito);
                        session.setSaldo(saldoDisponible);

                        tvSaldoDisponible.setText("$ " + session.getSaldo());
                        tvSaldo.setText("$ " + session.getSaldoReal());

                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, getActivity());
                    }
                } else {
                    // No response counts as a connection error; Retry runs GetSaldo again with its
                    // dialog.
                    dialogReintentar(TASK_GETSALDO);
                }

            } catch (Exception e) {

            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the path that shows a dialog creates it, matching the guarded dismiss in
            // onPostExecute.
            if (showdialog) {
                dialog = new ProgressDialog(context);
                dialog.setTitle(getString(R.string.app_name));
                dialog.setIcon(R.mipmap.ic_launcher_infinito);
                dialog.setCancelable(false);
                dialog.setMessage("Obteniendo saldos");
                dialog.show();
            }

        }

    }
}
