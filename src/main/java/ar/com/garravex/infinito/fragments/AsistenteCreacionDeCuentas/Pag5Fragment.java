/*
 * The last wizard page. It shows the account name, legal name and CUIT held in the shared
 * CreacionDeCuentasFragment.cc, and on the finish button it sends the whole collected account to
 * the server. Asistente shows a blocking progress dialog, posts every cc value to
 * "cliente/asistente", then shows the generated terminal and user keys on OK, the server errors on
 * ERROR, or a retry dialog when no reply was parsed. While the page is started, a broadcast
 * receiver for the "cuit" action overwrites the three shown fields from intent extras. The request
 * is built from cc, not from these fields.
 */
package ar.com.garravex.infinito.fragments.AsistenteCreacionDeCuentas;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.CreacionCuenta;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pag5Fragment extends Fragment {
    /**
     * Same object as CreacionDeCuentasFragment.cc, assigned in onCreateView. Asistente reads it,
     * so the request can only run after the view is created.
     */
    private CreacionCuenta cc;
    private static final String KEY_CONTENT = "TestFragment:Content";
    private EditText etNombre;
    private EditText etRazonSocial;
    private EditText etCuit;
    private LinearLayout llTitle;
    /**
     * Used for the title-bar style. sessionManager below styles the button and carries the retry
     * flag, and Asistente makes its own instance.
     */
    private SessionManager session;
    private SessionManager sessionManager;
    private String rol;
    private Context context;
    private Button btnFinalizarProceso;

    private int mContent;

    /**
     * As on the other pages, mContent is set directly and survives recreation only through the
     * bundle.
     */
    public static Pag5Fragment newInstance(int content) {
        Pag5Fragment fragment = new Pag5Fragment();
        fragment.mContent = content;
        return fragment;
    }

    /**
     * On "Reintentar" the session's API retry flag is set to "true" before a new Asistente runs.
     * The new task re-reads cc, so changes made since the first attempt are sent.
     */
    public void dialogReintentar(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sessionManager.setIsApiRetry("true");
                new Asistente().execute();
            }
        });
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContent is restored only if the saved bundle carries the key.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            mContent = savedInstanceState.getInt(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_creacion_cuenta_pag5, container, false);
        etNombre = (EditText) view.findViewById(R.id.etNombre);
        etRazonSocial = (EditText) view.findViewById(R.id.etRazonSocial);
        etCuit = (EditText) view.findViewById(R.id.etCuit);
        btnFinalizarProceso = (Button) view.findViewById(R.id.btnFinalizarProceso);
        llTitle = (LinearLayout) view.findViewById(R.id.llTitle);

        // Must exist before setStyleButton below and before any retry uses it.
        sessionManager = new SessionManager(getActivity());

        // The fields are filled from cc each time the view is built. The receiver may replace
        // their text later.
        etNombre.setText(CreacionDeCuentasFragment.cc.getNombre());
        etRazonSocial.setText(CreacionDeCuentasFragment.cc.getRazonSocial());
        etCuit.setText(CreacionDeCuentasFragment.cc.getCuit());
        
        Util.setStyleButton(getActivity(), sessionManager.getRolActivo(), btnFinalizarProceso);
        cc = CreacionDeCuentasFragment.cc;

        context =getActivity();
        session = new SessionManager(context);
        rol = session.getRolActivo();
        Util.setStyleCardViewSaldo(context, rol, llTitle);

        // Every tap starts a new request. The non-cancelable progress dialog covers the screen
        // while one is running.
        btnFinalizarProceso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Asistente().execute();
            }
        });

        return view;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTENT, mContent);
    }

    /**
     * Each intent must carry extras. Without them getExtras() returns null and the first read
     * throws. Missing keys just give null text.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String cuit = intent.getExtras().getString("cuit");
            String nombre= intent.getExtras().getString("nombre");
            String razonSocial= intent.getExtras().getString("razonSocial");

            etCuit.setText(cuit);
            etNombre.setText(nombre);
            etRazonSocial.setText(razonSocial);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop. The calls are paired, so the receiver is
        // active only while the page is started and unregister never meets an unregistered
        // receiver.
        IntentFilter intentFilter = new IntentFilter("cuit") ;
        getActivity().registerReceiver(myReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(myReceiver);
    }

    /**
     * Reads the terminal name and key and the user name and key from cc, which the terminal page
     * filled. For DTE these are empty strings.
     */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setMessage("Se ha generado correctamente el nuevo punto de venta. \nLos datos son los siguientes: \n\n" +
                "Terminal: "+CreacionDeCuentasFragment.cc.getNombreTerminal()+"\n"+
                "Clave: "+CreacionDeCuentasFragment.cc.getClaveTerminal()+"\n\n" +
                "Usuario: "+CreacionDeCuentasFragment.cc.getNombreUsuario()+"\n"+
                "Clave: "+CreacionDeCuentasFragment.cc.getClaveUsuario()+"\n"
        );
        builder.setIcon(R.mipmap.ic_launcher_infinito);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    //asistente
    private class Asistente extends AsyncTask<Void, Void, Void>{
        /**
         * Stays null if the request throws, which leads to the retry dialog.
         */
        private JSONObject res;
        /**
         * Both are created in onPreExecute on the UI thread. doInBackground relies on session
         * already being set.
         */
        ProgressDialog progressDialog;
        SessionManager session;
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                JSONObject params = new JSONObject();
                // org.json's put drops the key when the value is null, so required fields that are
                // null are simply absent from the request.
                params.put("nombre", cc.getNombre());
                params.put("razonsocial", cc.getRazonSocial());
                params.put("idactividadcomercial", cc.getActividadComercial());
                params.put("idtiponegocio", cc.getIdTipoNegocio());
                params.put("email", cc.getEmail());
                params.put("telefono", cc.getTelefono());
                params.put("idlocalidad", cc.getIdLocalidad());
                // Optional address fields are sent as "" when null, so their keys are always
                // present.
                if(cc.getCodPostal() == null){
                    params.put("codigopostal", "");
                }else{
                    params.put("codigopostal", cc.getCodPostal());
                }
                if(cc.getCodPostalCpa() == null){
                    params.put("codigopostalcpa", "");
                }else{
                    params.put("codigopostalcpa", cc.getCodPostalCpa());
                }
                if(cc.getEsquina() == null){
                    params.put("esquina", "");
                }else{
                    params.put("esquina", cc.getEsquina());
                }
                if(cc.getBarrio()==null){
                    params.put("barrio", "");
                }else{
                    params.put("barrio", cc.getBarrio());
                }
                params.put("calle", cc.getCalle());
                params.put("numero", cc.getNumero());
                if(cc.getDepartamento() ==null){
                    params.put("departamento", "");
                }else{
                    params.put("departamento", cc.getDepartamento());
                }
                if(cc.getPiso() == null){
                    params.put("piso", "");
                }else{
                    params.put("piso", cc.getPiso());
                }
                if(cc.getCalleEntre() == null){
                    params.put("calleentre", "");
                }else{
                    params.put("calleentre", cc.getCalleEntre());
                }
                if(cc.getCalleY() == null){
                    params.put("calley", "");
                }else{
                    params.put("calley", cc.getCalleY());
                }
                params.put("idtipoiva", cc.getIdtipoIva());
                params.put("cuit", cc.getCuit());
                params.put("idtipofacturacion", cc.getIdTipoFacturacion());
                params.put("idtipoterminal", cc.getIdTipoTerminal());
                params.put("nombreterminal", cc.getNombreTerminal());
                params.put("claveterminal", cc.getClaveTerminal());
                params.put("nombreusuario", cc.getNombreUsuario());
                params.put("claveusuario", cc.getClaveUsuario());
                // The active profile is added from the session, not from cc.
                params.put("idcurrentprofile", session.getRolProfile());
                res= Connection.executeMethod(params, "cliente/asistente", "POST", session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Once the page has left its activity (rotated or closed), that activity's dialogs went
            // with it and there is nothing to show the reply on.
            if (getActivity() == null) return;
            // Dismissed before any result dialog is shown, so the result replaces the progress
            // dialog.
            progressDialog.dismiss();

            try {
                if(res!=null) {
                    // On OK the credentials dialog reads cc, not the reply.
                    if (res.getString("respuesta").equals("OK")) {
                        showDialog();
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray jsonArr = res.getJSONArray("errores");
                        Util.showAlertDialog(getActivity(), "ERROR", Util.getMsjError(jsonArr), false, getActivity());
                    }
                }else{
                    // No parsed reply means a connection failure, and the user is offered a retry.
                    dialogReintentar();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            session = new SessionManager(getActivity());
            progressDialog.setIcon(R.mipmap.ic_launcher_infinito);
            progressDialog.setTitle(getString(R.string.app_name));
            // Non-cancelable, so back presses cannot hide it while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.espere_dialog));
            progressDialog.show();
        }
    }
}
