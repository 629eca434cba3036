/*
 * Sends an amount and a reason entered by the user to the server's Cliente/SolicitudSaldo
 * endpoint. The save button calls solicitudSaldo, which checks that both fields are filled, parses
 * the amount and starts a SolicitudSaldo task. The task shows a progress dialog and posts the data
 * with the session token on a background thread. It then shows the server's answer or, if no
 * answer came back, a dialog offering a retry. Retrying calls solicitudSaldo again, so it reads
 * the fields as they are at that moment.
 */
package ar.com.garravex.infinito.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolicitudSaldoFragment extends Fragment {

    private SessionManager session;
    private EditText etMonto,etMotivo;
    private Button btnGuardar;
    private Context context;

    public SolicitudSaldoFragment() {
        // Required empty public constructor
    }

    /**
     * Clears both inputs after an OK or ERROR answer and when the retry dialog is closed with OK.
     */
    public void cleanScreen() {
        etMonto.setText("");
        etMotivo.setText("");
    }

    /**
     * Shown when the request produced no JSON answer. Reintentar builds a new task through
     * solicitudSaldo, since an AsyncTask instance can run only once.
     */
    public void dialogReintentar() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("Error de conexión");
        dialog.setIcon(R.drawable.ic_error_black_24dp);
        dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cleanScreen();
            }
        });
        dialog.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                solicitudSaldo();
            }
        });
        dialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.actualizar).setVisible(false);
        menu.findItem(R.id.detalleSaldo).setVisible(false);
        menu.findItem(R.id.mensajes).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(false);
        View view = inflater.inflate(R.layout.fragment_solicitud_saldo, container, false);
        // With the options menu enabled, onCreateOptionsMenu runs and hides the three host items.
        setHasOptionsMenu(true);
        etMonto = (EditText)view.findViewById(R.id.et_monto);
        etMotivo = (EditText)view.findViewById(R.id.et_motivo);
        btnGuardar = (Button)view.findViewById(R.id.btnGuardar);
        context = getActivity();
        session = new SessionManager(context);

        Util.setStyleButton(context,session.getRolActivo(),btnGuardar);

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solicitudSaldo();
            }
        });
        return view;
    }

    public void solicitudSaldo() {
        String monto = etMonto.getText().toString();
        String motivo = etMotivo.getText().toString();
        // Only the empty string is rejected here. A reason holding only spaces passes and is sent
        // as is.
        if ((!monto.equals("")) && (!motivo.equals(""))) {
            // "150.5" and "150,5" become 150.5. Text that is not a number is rejected with a toast
            // here, before any task is created.
            double montoEnviar;
            try {
                montoEnviar = Double.parseDouble(monto.replace(",", "."));
            } catch (NumberFormatException e) {
                Toast.makeText(context,"Monto inválido",Toast.LENGTH_SHORT).show();
                return;
            }
            SolicitudSaldo sSaldo = new SolicitudSaldo(montoEnviar,motivo);
            sSaldo.execute();

        } else {
            Toast.makeText(context,"Faltan completar campos",Toast.LENGTH_SHORT).show();
        }
    }

    private class SolicitudSaldo extends AsyncTask<Void,Void,Void> {

        private double monto;
        private String motivo;
        /**
         * Filled by doInBackground and read in onPostExecute. It stays null when the request
         * throws or Connection returns null, which leads to the retry dialog.
         */
        private JSONObject res;
        private ProgressDialog dialog;

        public SolicitudSaldo(double monto, String motivo) {
            this.monto = monto;
            this.motivo = motivo;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject send = new JSONObject();
                // The amount goes out as a JSON number, for example
                // {"monto":150.5,"motivo":"..."}.
                send.put("monto",monto);
                send.put("motivo",motivo);
                res = Connection.executeMethod(send,"Cliente/SolicitudSaldo","POST",session.getToken(),session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog was created in onPreExecute, which runs on the UI thread before
            // doInBackground, so it is set here.
            dialog.dismiss();
            try {
                if (res != null) {
                    // An answer with any other respuesta value shows nothing and leaves the fields
                    // as they are. A response without a respuesta or errores key throws
                    // JSONException, which the catch below prints.
                    if (res.getString("respuesta").equals("OK")) {
                        Util.showAlertDialog(context,getString(R.string.app_name),"Solicitud realizada correctamente",true,getActivity());
                        cleanScreen();
                    } else if (res.getString("respuesta").equals("ERROR")){
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context,"ERROR",Util.getMsjError(errores),false,getActivity());
                        cleanScreen();
                    }
                } else {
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
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            // Not cancelable, so the user cannot dismiss it while the request runs; only
            // onPostExecute closes it.
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }
}
