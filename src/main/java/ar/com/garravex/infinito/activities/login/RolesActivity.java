/*
 * Lists the logged-in user's roles and opens MainActivity when one is tapped. The roles come from
 * the "perfiles" intent extra or, when that is missing or empty, from a Usuario/Continue request
 * built from the client id, user id and terminal code held in SessionManager. Each onCreate clears
 * the active role first. A request with no reply offers a retry that reads the session values
 * again. The menu's log-off item clears the session and opens LoginActivity.
 */
package ar.com.garravex.infinito.activities.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.adapters.AdapterRoles;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.helpers.DataJSON;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RolesActivity extends AppCompatActivity {

    public static final String ROL_RESPONSABLE_DE_REGION = "Responsable de Region";
    public static final String ROL_VENDEDOR = "Vendedor de Zona";
    public static final String ROL_PUNTO_DE_VENTA = "Punto de Venta";
    public static final String ROL_DISTRIBUIDOR = "Distribuidor";

    private Context context;
    private SessionManager session;
    
    private ListView lvPerfiles;

    /**
     * Filled from the intent extra or by GetRoles; cargarPerfiles reads it, so it must be set
     * before that call.
     */
    private List<Generic> rolList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roles);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;
        session = new SessionManager(this);

        lvPerfiles = (ListView) findViewById(R.id.lvPerfiles);
        
        // Cleared every time the screen is created, so a role chosen earlier does not carry over.
        session.setRolActivo(null);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // A missing key yields null, which the next check handles the same way as an empty
            // list.
            rolList = (ArrayList) extras.getSerializable("perfiles");
        }

        if (rolList == null || rolList.size() == 0) {
            //realizar peticion asincrona para obtener roles
            new GetRoles(session.getIdCliente(), session.getIdUsuario(), session.getCodigoTerminal()).execute();
        } else {

            cargarPerfiles();
        }
    }

    /**
     * Replaces the adapter on each call. A tap opens MainActivity whatever row was chosen and does
     * not finish this activity.
     */
    public void cargarPerfiles(){
        AdapterRoles adapterRoles = new AdapterRoles(rolList, context, this);
        lvPerfiles.setAdapter(adapterRoles);

        lvPerfiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(RolesActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
    }
    
    /**
     * Posts the client id, user id and terminal code to Usuario/Continue and fills rolList from
     * the "profiles" array of the reply.
     */
    private class GetRoles extends AsyncTask<Void, Void, Void> {

        private JSONObject res;
        private String idCuenta, idUsuario, codTerminal;
        private ProgressDialog dialog;

        public GetRoles(String idCuenta, String idUsuario, String codTerminal) {
            this.idCuenta = idCuenta;
            this.idUsuario = idUsuario;
            this.codTerminal = codTerminal;

            this.dialog = new ProgressDialog(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            //obtener roles
            try {
                JSONObject params = new JSONObject();

                params.put("idcliente", idCuenta);
                params.put("idusuario", idUsuario);
                params.put("codterminal", codTerminal);

                res = Connection.executeMethod(params, "Usuario/Continue", "POST", session);

            }catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                if (res != null) {

                    if (res.getString("respuesta").equals("OK")) {
                        JSONArray json = res.getJSONArray("profiles");

                        // An empty "profiles" array leaves the list unchanged and shows no
                        // message.
                        if(json.length() > 0) {

                            rolList = DataJSON.getGenericList(json);

                            if (rolList.size() > 0) {

                                //cargar en lista de perfiles
                                cargarPerfiles();
                            }
                        }

                        Log.i("json",json.toString());

                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray json = res.getJSONArray("errores");
                        String errores = Util.getMsjError(json);

                        Util.showAlertDialog(context, "ERROR", errores, false, RolesActivity.this);
                    }

                } else {

                    // No reply at all is treated as a connection error.
                    dialogReintentar();
                }

                // The spinner is dismissed after the reply is handled, and the catch dismisses it
                // too, so it closes on both paths.
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                dialog.dismiss();
                // Parsing errors are handled like a connection failure and also offer a retry.
                dialogReintentar();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setTitle(R.string.app_name);
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();

        }
    }


    public void dialogReintentar() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("Error de conexión");
        dialog.setIcon(R.drawable.ic_error_black_24dp);
        dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //se cierra el dialogo y no hace nada
            }
        });

        dialog.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Reads the ids from the session at click time, so a retry uses the current
                // values.
                new GetRoles(session.getIdCliente(), session.getIdUsuario(), session.getCodigoTerminal()).execute();
            }
        });

        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.roles, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logging off clears the stored session before LoginActivity is opened and this activity
        // is finished.
        if(item.getItemId() == R.id.action_logoff){
            session.removeSesion();

            Intent loginIntent = new Intent(RolesActivity.this, LoginActivity.class);

            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(loginIntent);

            Toast.makeText(this, "Sesión cerrada", Toast.LENGTH_SHORT).show();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    
}
