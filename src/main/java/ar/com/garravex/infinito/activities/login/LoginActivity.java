/*
 * Runs the sign-in screen: it first gets the client accounts, either from the launching intent's
 * "cuentas" extra or from the "Terminal/Update" web call, and makes the first one the default.
 * Pressing login runs LoginAsyncTask, which posts the credentials to "Usuario/Login" and stores
 * the returned values through SessionManager.crearLogin. It then offers an app update, opens
 * RolesActivity when several profiles come back, or stores the single profile and runs
 * GetDatosUsuarios. That task loads the user data, opens MainActivity and passes any logged errors
 * to EnviarLogErrores. Every task shares the activity's session, context and selected-account
 * fields, and a missing response opens a retry dialog that starts the same task again.
 */
package ar.com.garravex.infinito.activities.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.classes.LogError;
import ar.com.garravex.infinito.helpers.DataJSON;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The selected account (idCliente, nombreCuenta) is shared state: the spinner listener, the login
 * button, the retry dialog and LoginAsyncTask's result handling all read or write it.
 */
public class LoginActivity extends AppCompatActivity {
    private SessionManager session;
    private Context context;

    /**
     * Task ids passed to dialogReintentar so its retry button knows which AsyncTask to start
     * again; the three values must stay distinct.
     */
    private static final int TASK_GET_CUENTAS = 0;
    private static final int TASK_LOGIN = 1;
    private static final int TASK_GETDATOS = 2;

    /**
     * The chosen account, or the first account by default. An id of "0" is always replaced by the
     * client id already stored in the session.
     */
    private String idCliente, nombreCuenta;

    private TextView tvTerminal;
    private Button btnLogin;
    private Spinner spCuentas;

    private LinearLayout llCuentas;
    private EditText edtUser, edtPasswd;
    private CheckBox isSesionGuardada;
    private ImageView ivShowPass;
    /**
     * cuentasList keeps the same order as the spinner entries, so a spinner position indexes it
     * directly; perfilesList is filled from the login response's profiles.
     */
    private ArrayList<Generic> cuentasList, perfilesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Keeps the soft keyboard hidden when the screen opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        btnLogin = findViewById(R.id.btnLogin);
        edtUser = findViewById(R.id.edtUser);
        edtPasswd = findViewById(R.id.edtPasswd);
        isSesionGuardada = findViewById(R.id.cb_is_sesion_guardada);
        ivShowPass = findViewById(R.id.iv_show_password);

        spCuentas = findViewById(R.id.sp_cuentas);

        llCuentas = findViewById(R.id.llCuentas);
        tvTerminal = findViewById(R.id.tvTerminal);

        context = LoginActivity.this;

        session = new SessionManager(this);

        tvTerminal.setText(session.getNombreTerminal());

        // An account list handed over by the launching screen skips the "Terminal/Update" request
        // entirely.
        if (getIntent().getExtras() != null) {
            cuentasList = (ArrayList<Generic>) getIntent().getExtras().getSerializable("cuentas");
        }

        // With no list passed in, the spinner is set up later, in
        // GetCuentasAsyncTask.onPostExecute, once the server answers.
        if (cuentasList == null) {
            new GetCuentasAsyncTask().execute();
        } else {
            // The first account is the default. For example, a list whose first entry has id "0"
            // and name "Central" gives nombreCuenta "Central" and idCliente equal to
            // session.getIdCliente().
            idCliente = cuentasList.get(0).getId();
            nombreCuenta = cuentasList.get(0).getName();

            if(idCliente.equals("0")){
                idCliente = session.getIdCliente();
            }

            // With a single account there is nothing to choose, so the spinner is hidden; with
            // more, cargarComboCuentas shows and fills it.
            if (cuentasList.size() == 1) {
                spCuentas.setVisibility(View.GONE);
            } else {
                cargarComboCuentas();
            }
        }

        // A one-element array lets the anonymous listener flip the flag, because a captured local
        // must be effectively final.
        final boolean[] isVerPass = {false};
        ivShowPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The first tap shows the password as plain text with a green icon; the next tap
                // sets input type 129 back and greys the icon.
                if (!isVerPass[0]) {
                    isVerPass[0] = true;
                    edtPasswd.setInputType(InputType.TYPE_CLASS_TEXT);
                    ivShowPass.setImageResource(R.drawable.ic_visibility_black_24dp);
                    ivShowPass.setColorFilter(ContextCompat.getColor(context, R.color.green_900));
                } else {
                    isVerPass[0] = false;
                    edtPasswd.setInputType(129);
                    ivShowPass.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    ivShowPass.setColorFilter(ContextCompat.getColor(context, R.color.grey_600));
                }
                // Puts the cursor back at the end of the text after the input type changes.
                edtPasswd.setSelection(edtPasswd.getText().toString().length());
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String usuario = edtUser.getText().toString();
                String password = edtPasswd.getText().toString();

                // Both fields only need to be non-empty. Nothing is trimmed, so a single space
                // passes this check.
                if (usuario.length() > 0 && password.length() > 0) {
                    new LoginAsyncTask(isSesionGuardada.isChecked(), usuario , password, idCliente).execute();

                } else {
                    Toast.makeText(LoginActivity.this, getString(R.string.faltan_campos), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Builds one label per account as name plus quoted id. For example, name "Centro" and id "12"
     * becomes "Centro '12'". The order is kept so the selected position maps back to cuentasList.
     */
    public void cargarComboCuentas(){
       ArrayList<String> strCuentas = new ArrayList<>();

        for (Generic cuenta: cuentasList){
            strCuentas.add(cuenta.getName() + " '" + cuenta.getId() +"'");
        }

        llCuentas.setVisibility(View.VISIBLE);
        spCuentas.setAdapter(new ArrayAdapter(context, R.layout.spinner_customer, strCuentas));

        spCuentas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int pos, long id)
            {
                // Same rule as the default choice: a selected id of "0" falls back to the
                // session's client id.
                idCliente = cuentasList.get(pos).getId();
                nombreCuenta = cuentasList.get(pos).getName();
                if(idCliente.equals("0")){
                    idCliente = session.getIdCliente();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

    }

    /**
     * Offers a retry after a task got no response. "OK" only closes the dialog. "Reintentar"
     * builds a new task object, since an AsyncTask instance can only execute once.
     */
    public void dialogReintentar(final int taskId) {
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
            public void onClick(DialogInterface dialog, int which) {

                if (taskId == TASK_GET_CUENTAS) {
                    new GetCuentasAsyncTask().execute();
                } else if (taskId == TASK_LOGIN) {
                    // The fields are read again when the retry is pressed, so edits made after the
                    // failed attempt are sent.
                    String usuario = edtUser.getText().toString();
                    String password = edtPasswd.getText().toString();

                    new LoginAsyncTask(isSesionGuardada.isChecked(), usuario , password, idCliente).execute();
                } else if (taskId == TASK_GETDATOS){
                    new GetDatosUsuarios().execute();
                }

            }
        });

        builder.show();
    }

    /**
     * Asks the server for the accounts linked to this terminal and fills the account selector with
     * them.
     */
    private class GetCuentasAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created when the task is constructed, so it uses whatever context holds at that moment.
         */
        private ProgressDialog dialog = new ProgressDialog(context);
        private JSONObject res;

        public GetCuentasAsyncTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception leaves res null, and onPostExecute treats that the same as a
            // connection failure by offering a retry.
            try {
                JSONObject json = new JSONObject();
                //obtengo el codigo de terminal
                json.put("codterminal", session.getCodigoTerminal());
                // llamo al webservice
                res = Connection.executeMethod(json, "Terminal/Update", "POST", session);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));

            dialog.show();
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            dialog.dismiss();
            try {
                JSONArray cuentasArray;
                // A null res opens the retry dialog. "OK" loads the accounts, and "ERROR" shows
                // the server's error messages. Any other value does nothing.
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {
                        // obtengo los datos en jsonarray
                        cuentasArray = res.getJSONArray("cuentas");

                        // An empty "cuentas" array leaves cuentasList and the selected account
                        // unchanged.
                        if (cuentasArray.length() > 0) {
                            cuentasList = (ArrayList<Generic>) DataJSON.getGenericList(cuentasArray);

                            idCliente = cuentasList.get(0).getId();
                            nombreCuenta = cuentasList.get(0).getName();

                            if(idCliente.equals("0")){
                                idCliente = session.getIdCliente();
                            }
                        }

                        if (cuentasList.size() == 1) {
                            spCuentas.setVisibility(View.GONE);
                        } else {
                            cargarComboCuentas();
                        }

                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, LoginActivity.this);
                    }
                } else {
                    dialogReintentar(TASK_GET_CUENTAS);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Captures the user, password, saved-session flag and account at creation time. Its own
     * idCliente field shadows the activity's field inside the task.
     */
    private class LoginAsyncTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog = new ProgressDialog(context);
        private JSONObject res;
        private boolean isSesionGuardada;
        private String userName, password, idCliente;

        public LoginAsyncTask(boolean isSesionGuardada, String userName, String password, String idCliente) {
            this.isSesionGuardada = isSesionGuardada;
            this.userName = userName;
            this.password = password;
            this.idCliente = idCliente;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject json = new JSONObject();

                //obtengo el codigo de terminal
                json.put("codterminal", session.getCodigoTerminal());
                // The username and password are sent in lower case.
                json.put("username", userName.toLowerCase());
                json.put("password", password.toLowerCase());
                // If no account has been chosen yet, the client id stored in the session is used
                // instead.
                if(idCliente == null) {
                    idCliente = session.getIdCliente();
                }
                json.put("idcliente", idCliente);
                json.put("version", Util.getVersionName(LoginActivity.this));

                // llamo al webservice
                res = Connection.executeMethod(json, "Usuario/Login", "POST", session);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));

            dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            dialog.dismiss();
            try {
                // A null res offers a retry through TASK_LOGIN; "OK" stores the session and routes
                // by profile; "ERROR" shows the server errors.
                if (res != null) {

                    if (res.getString("respuesta").equals("OK")) {
                        //VERIFICO QUE EXISTA UNA NUEVA VERSION DISPONIBLE Y LO NOTIFICO AL USUARIO
                        String codUsuario = res.getString("idusuario");
                        String razonSocial = res.getString("razonsocial");
                        String ultimoAcceso = res.getString("ultimoacceso");
                        String authToken = res.getString("authtoken");

                        // Each value given to crearLogin goes through Util.enc with the key from
                        // Util.getK, including the saved-session flag as "true" or "false".
                        // nombreCuenta here is the activity's field, not the task's.
                        String claveSecreta = Util.getK(context);

                        session.crearLogin(Util.enc(claveSecreta, String.valueOf(isSesionGuardada)),
                                Util.enc(claveSecreta, userName),
                                Util.enc(claveSecreta, idCliente),
                                Util.enc(claveSecreta, nombreCuenta),
                                Util.enc(claveSecreta, codUsuario),
                                Util.enc(claveSecreta, razonSocial),
                                Util.enc(claveSecreta, ultimoAcceso),
                                Util.enc(claveSecreta, authToken));

                        // Read after crearLogin has run. If "updatedisponible" or "profiles" is
                        // missing, the JSONException is caught below, the session is already
                        // stored and no screen change happens.
                        boolean isUpdateDisponible = res.getBoolean("updatedisponible");

                        JSONArray perfiles = res.getJSONArray("profiles");

                        // When an update is offered, profile routing is left to the dialog's "Mas
                        // tarde" button.
                        if (isUpdateDisponible) {
                            //muestro un alertdialog de confirmacion de nueva version
                            showAlertDialog(LoginActivity.this, context, getResources().getString(R.string.app_name), "Hay una nueva versión disponible. ¿Desea actualizar la app?", perfiles);
                        } else {
                            // With more than one profile the user picks one in RolesActivity and
                            // this screen closes. With exactly one, it becomes the active role and
                            // the user data is loaded. An empty list leaves the user on this
                            // screen.
                            if (perfiles.length() > 0) {
                                perfilesList = (ArrayList<Generic>) DataJSON.getGenericList(perfiles);
                                if (perfilesList.size() > 1) {
                                    Intent intent = new Intent(LoginActivity.this, RolesActivity.class);
                                    intent.putExtra("perfiles", perfilesList);

                                    startActivity(intent);
                                    finish();
                                } else if (perfilesList.size() == 1) {
                                    session.setIdRolActivo(perfilesList.get(0).getId());
                                    session.setRolActivo(perfilesList.get(0).getName());

                                    new GetDatosUsuarios().execute();
                                }
                            }

                            Log.i("json", perfiles.toString());

                        }

                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");

                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, LoginActivity.this);

                    }
                } else {
                    dialogReintentar(TASK_LOGIN);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * "OK" only opens the store page through Util.sendUrlAppPlayStore and does not continue the
     * login. "Mas tarde" runs the same profile routing that LoginAsyncTask uses when no update is
     * offered.
     */
    public void showAlertDialog(Activity activity, final Context ctx, String titulo, String mensaje, final JSONArray perfiles) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

        alert.setTitle(titulo);
        alert.setMessage(mensaje);
        alert.setIcon(R.mipmap.ic_launcher_infinito);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                Util.sendUrlAppPlayStore(ctx);

            }
        });

        alert.setNegativeButton("Mas tarde", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Mirrors the routing in LoginAsyncTask.onPostExecute, so a change to one branch
                // should be made in both.
                if (perfiles.length() > 0) {
                    perfilesList = (ArrayList<Generic>) DataJSON.getGenericList(perfiles);
                    if (perfilesList.size() > 1) {
                        Intent inte = new Intent(LoginActivity.this, RolesActivity.class);
                        inte.putExtra("perfiles", perfilesList);
                        startActivity(inte);
                        finish();
                    } else if (perfilesList.size() == 1) {

                        session.setIdRolActivo(perfilesList.get(0).getId());
                        session.setRolActivo(perfilesList.get(0).getName());

                        new GetDatosUsuarios().execute();
                    }

                }

            }
        });

        alert.show();
    }

    /**
     * Reads every request value from the session, so it must run only after crearLogin and, for
     * the profile, after setIdRolActivo.
     */
    private class GetDatosUsuarios extends AsyncTask<Void, Void, Void> {
        private ArrayList<LogError> logErrorList;
        private JSONObject res;
        private ProgressDialog dialog;

        public GetDatosUsuarios() {
            dialog = new ProgressDialog(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject json = new JSONObject();

                json.put("idcliente", session.getIdCliente());
                json.put("codterminal", session.getCodigoTerminal());
                json.put("idusuario", session.getIdUsuario());
                //envio la fecha de la ultima actualizacion
                json.put("fechaactualizacion", session.getFechaDifIdCliente(session.getIdCliente()));
                json.put("idcurrentprofile", session.getIdRolActivo());
                // llamo al webservice para obtener los datos del usuario
                res = Connection.executeMethod(json, "Inicio/DatosUsuario", "POST", session.getToken(), session);

                // The "OK" data is parsed here on the background thread; DataJSON.setDatosUsuarios
                // returns the LogError entries that onPostExecute checks.
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {
                        logErrorList = DataJSON.setDatosUsuarios(res, context);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setTitle(context.getString(R.string.app_name));
            if (session.getFechaDifIdCliente(session.getIdCliente()) == null) {
                dialog.setMessage(context.getString(R.string.espere_dialog2));
            } else {
                dialog.setMessage(context.getString(R.string.espere_dialog));
            }

            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setCancelable(false);

            dialog.show();
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            dialog.dismiss();


            try {
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {

                        // If DataJSON.isExisteErrorGeneric finds no blocking error, MainActivity
                        // opens, this screen closes and any remaining errors are still sent.
                        // Otherwise an alert is shown and every error is sent.
                        if (!DataJSON.isExisteErrorGeneric(logErrorList)) {
                            // The cast to Activity works only because context was set to this
                            // activity in onCreate.
                            context.startActivity(new Intent(context, MainActivity.class));
                            ((Activity) (context)).finish();

                            if (logErrorList.size() > 0) {
                                new EnviarLogErrores(logErrorList).execute();
                            }
                        } else {
                            Util.showAlertDialog(context, "ERROR", "Error al recuperar los datos del usuario", false, LoginActivity.this);
                            new EnviarLogErrores(logErrorList).execute();
                        }
                    } else {

                        if (res.getString("respuesta").equals("ERROR")) {
                            JSONArray errores = res.getJSONArray("errores");

                            Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(errores), false, LoginActivity.this);
                        }
                    }
                } else {
                    dialogReintentar(TASK_GETDATOS);
                }

            } catch (Exception e) {
                Util.showAlertDialog(context, "ERROR", "Error inesperado", false, LoginActivity.this);
            }


            dialog.dismiss();
        }
    }

    /**
     * Sends the LogError entries to the server for its records; the result is only written to the
     * log.
     */
    private class EnviarLogErrores extends AsyncTask<Void, Void, Void> {


        private ArrayList<LogError> logErrorList;

        private JSONObject res;

        public EnviarLogErrores(ArrayList<LogError> lista) {

            logErrorList = lista;

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                JSONArray errores = new JSONArray();
                // Each entry becomes one JSON object with its mensaje, operacion, metodo and
                // clase, in list order. An empty list still posts an empty "errores" array.
                for (int i = 0; i < logErrorList.size(); i++) {


                    JSONObject object = new JSONObject();
                    object.put("mensaje", logErrorList.get(i).getMensaje());
                    object.put("operacion", logErrorList.get(i).getOperacion());
                    object.put("metodo", logErrorList.get(i).getMetodo());
                    object.put("clase", logErrorList.get(i).getClase());
                    errores.put(object);

                }


                JSONObject json = new JSONObject();
                json.put("errores", errores);
                // The active profile and the session token go with the request, in the same way as
                // the user data request.
                json.put("idcurrentprofile", session.getIdRolActivo());

                res = Connection.executeMethod(json, "usuario/LogError", "POST", session.getToken(), session);

                // A non-null "OK" response logs the list followed by "OK!!". Any other non-null
                // answer returns without logging, and a null response logs the list with
                // "respuesta: null".
                if (res != null) {
                    String log = logErrorList.toString();
                    if (res.getString("respuesta").equals("OK")) {
                        log += "OK!!";
                    } else {
                        return null;
                    }
                    Log.i("ENVIANDO ERRORES", log);
                } else {
                    Log.i("ENVIANDO ERRORES", logErrorList.toString() + "" + "respuesta: null");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
