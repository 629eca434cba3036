/*
 * Shows a splash screen and, after a one-second timer, decides where the user goes. With no
 * terminal code it opens LoginTerminalActivity, and with no saved session it opens LoginActivity.
 * With a saved session it either loads the user's profiles (GetRoles) or, when a role is already
 * active, loads the user's data (GetDatosUsuarios) and then opens MainActivity. The network tasks
 * share the activity's session, context and progress bar. A missing response opens a retry dialog
 * that reruns the failed step, and progress broadcasts move the bar and label while the activity
 * is resumed.
 */
package ar.com.garravex.infinito.activities.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.classes.LogError;
import ar.com.garravex.infinito.helpers.DataJSON;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Sends the collected load errors to usuario/LogError in the background, one JSON object per
     * LogError in list order, under "errores" together with the active profile id and the session
     * token. The outcome is only written to the log: a null response, a non-OK answer or an
     * exception never reaches the UI.
     */
    private class EnviarLogErrores extends AsyncTask<Void, Void, Void> {

        private JSONObject res;
        private ArrayList<LogError> logErrorList;

        public EnviarLogErrores(ArrayList<LogError> logErrorList) {
            this.logErrorList = logErrorList;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONArray arr = new JSONArray();

                for (int i = 0; i < logErrorList.size(); i++) {
                    JSONObject obj = new JSONObject();
                    obj.put("mensaje", logErrorList.get(i).getMensaje());
                    obj.put("operacion", logErrorList.get(i).getOperacion());
                    obj.put("metodo", logErrorList.get(i).getMetodo());
                    obj.put("clase", logErrorList.get(i).getClase());
                    arr.put(obj);
                }

                JSONObject json = new JSONObject();
                json.put("errores", arr);
                json.put("idcurrentprofile", session.getIdRolActivo());

                // A null result means no usable response, which is only logged below; a non-OK
                // answer returns without logging.
                res = Connection.executeMethod(json, "usuario/LogError", "POST", session.getToken(), session);
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {
                        Log.i("ENVIANDO ERRORES", logErrorList.toString() + "OK!!");
                    } else {
                        return null;
                    }
                } else {
                    Log.i("ENVIANDO ERRORES", logErrorList.toString() + "respuesta: null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Requests the user's data from Inicio/DatosUsuario. On an OK answer DataJSON.setDatosUsuarios
     * stores it and returns the list of errors it met, and onPostExecute chooses between
     * MainActivity, an error alert or the retry dialog.
     */
    private class GetDatosUsuarios extends AsyncTask<Void, Void, Void> {

        private JSONObject res;
        private ArrayList<LogError> logErrorList;


        public GetDatosUsuarios() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject json = new JSONObject();
                json.put("idcliente", session.getIdCliente());
                json.put("codterminal", session.getCodigoTerminal());
                json.put("idusuario", session.getIdUsuario());
                // The last-update date is looked up in the session by the current client id.
                json.put("fechaactualizacion", session.getFechaDifIdCliente(session.getIdCliente()));
                json.put("idcurrentprofile", session.getIdRolActivo());
                json.put("version", Util.getVersionName(context));

                // If the Firebase lookup throws, the empty string is sent instead so the request
                // still goes out.
                String tokenFirebase = "";
                try {
                    tokenFirebase = FirebaseInstanceId.getInstance().getToken();
                } catch (Exception e) {
                }
                json.put("tokenfirebase", tokenFirebase);

                res = Connection.executeMethod(json, "Inicio/DatosUsuario", "POST", session.getToken(), session);
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {
                        // logErrorList is assigned only on an OK answer, and onPostExecute reads
                        // it only on that same branch.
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
            // The bar starts at 10 of 100; broadcasts handled by BroadcastProgressBar can move it
            // while the data loads.
            pb.setVisibility(View.VISIBLE);
            pb.setMax(100);
            pb.setProgress(10);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pb.setProgress(100);

            try {
                // There are three outcomes: null opens the retry dialog with option 1, OK checks
                // the error list, and ERROR shows the server's message.
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {
                        if (!DataJSON.isExisteErrorGeneric(logErrorList)) {
                            // The splash finishes before the non-generic errors are sent; the send
                            // task keeps its own reference to the list, so it still runs after the
                            // activity closes.
                            context.startActivity(new Intent(context, MainActivity.class));
                            ((Activity) context).finish();
                            if (logErrorList.size() > 0) {
                                new EnviarLogErrores(logErrorList).execute();
                            }
                        } else {
                            // On a generic error the user sees an alert and every collected error
                            // is still sent.
                            Util.showAlertDialog(context, "ERROR", "Error al recuperar los datos del usuario", false, SplashActivity.this);
                            new EnviarLogErrores(logErrorList).execute();
                        }

                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");
                        String msj = Util.getMsjError(errores);
                        Util.showAlertDialog(context, context.getString(R.string.app_name), msj, true, SplashActivity.this);
                    }
                } else {
                    dialogReintentar(1);
                }
            } catch (Exception e) {
                // Any exception here, such as a JSON key that is missing from the response, shows
                // an alert through showAlertDialogAndFinish.
                Util.showAlertDialogAndFinish(SplashActivity.this, context, "ERROR", "Error inesperado");
            }
        }
    }

    /**
     * Fetches the user's profiles from Usuario/Continue, using the executeMethod overload that
     * takes no token. onPostExecute turns each profile into Generic(id, name) and routes on how
     * many there are.
     */
    private class GetRoles extends AsyncTask<Void, Void, Void> {

        private JSONObject res;
        private String idCuenta, idUsuario, codTerminal;
        private ArrayList<Generic> perfilesList;

        public GetRoles(String idCuenta, String idUsuario, String codTerminal) {
            this.idCuenta = idCuenta;
            this.idUsuario = idUsuario;
            this.codTerminal = codTerminal;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject json = new JSONObject();
                json.put("idcliente", idCuenta);
                json.put("idusuario", idUsuario);
                json.put("codterminal", codTerminal);
                res = Connection.executeMethod(json, "Usuario/Continue", "POST", session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // The bar is hidden before the result is inspected, so it stays hidden on every
                // branch.
                pb.setVisibility(View.GONE);
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {
                        JSONArray roles = res.getJSONArray("profiles");
                        // With an empty array no list is built and only the log line below runs.
                        if (roles.length() > 0) {
                            perfilesList = new ArrayList<>();
                            for (int i = 0; i < roles.length(); i++) {
                                JSONObject perfil = roles.getJSONObject(i);
                                String id = perfil.getString("id");
                                String nombre = perfil.getString("name");
                                perfilesList.add(new Generic(id, nombre));
                            }
                            // Several profiles go to RolesActivity so the user can choose one.
                            // Exactly one profile becomes the active role and the user's data
                            // loads before MainActivity, as in LoginActivity.
                            if (perfilesList.size() > 1) {
                                Intent i = new Intent(SplashActivity.this, RolesActivity.class);
                                i.putExtra("perfiles", perfilesList);
                                startActivity(i);
                                SplashActivity.this.finish();
                            } else if (perfilesList.size() == 1) {
                                session.setIdRolActivo(perfilesList.get(0).getId());
                                session.setRolActivo(perfilesList.get(0).getName());
                                new GetDatosUsuarios().execute();
                            }
                        }
                        Log.i("json", roles.toString());
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");
                        String msj = Util.getMsjError(errores);
                        Util.showAlertDialog(context, "ERROR", msj, false, SplashActivity.this);
                    }
                } else {
                    // A null response offers a retry with option 0, which reruns this task.
                    dialogReintentar(0);
                }

            } catch (Exception e) {
                // Exceptions here are only printed; no dialog is shown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a connection-error dialog that cannot be cancelled, so the user must pick a button.
     * "OK" finishes the activity. "Reintentar" reruns GetRoles with the session's ids when option
     * is 0, or GetDatosUsuarios when it is 1; any other value reruns nothing.
     */
    public void dialogReintentar(final int option) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface contactDialog, int id) {
                finish();
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface contactDialog, int id) {
                if (option == 0) {
                    new GetRoles(session.getIdCliente(), session.getIdUsuario(),
                            session.getCodigoTerminal()).execute();
                } else if (option == 1) {
                    new GetDatosUsuarios().execute();
                }
            }
        });
        builder.show();
    }

    /**
     * Delay in milliseconds before the routing task runs.
     */
    private static final long SPLASH_SCREEN_DELAY = 1000;
    private ProgressBar pb;
    private TextView tvAction;
    private SessionManager session;
    private Context context;
    /**
     * Created with the activity, registered in onResume and unregistered in onDestroy.
     */
    private BroadcastReceiver br = new BroadcastProgressBar();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Kept so that the inner tasks and dialogs can use the activity as their Context.
        context = this;
        session = new SessionManager(SplashActivity.this);
        pb = (ProgressBar) findViewById(R.id.progressBar);
        tvAction = (TextView) findViewById(R.id.tvAction);

        pb.setProgress(5);
        tvAction.setText("Consultando datos...");

        // The task runs on the Timer's background thread, which is why the AsyncTasks are started
        // through runOnUiThread, since AsyncTask.execute must be called from the main thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Intent mainActivity = null;
                // No stored terminal code sends the user to LoginTerminalActivity in the else
                // branch.
                if (session.getCodigoTerminal() != null) {
                    // Boolean.parseBoolean gives false for null and for any text other than "true"
                    // (case ignored), so either case leads to LoginActivity.
                    if (Boolean.parseBoolean(session.getisSesionGuardada()) == false) {
                        pb.setProgress(100);
                        mainActivity = new Intent().setClass(SplashActivity.this,
                                LoginActivity.class);
                        startActivity(mainActivity);
                        finish();
                    } else {
                        // Without an active role the profiles are fetched first; GetRoles then
                        // sets the role or lets the user choose one.
                        if (session.getRolActivo() == null) {
                            pb.setProgress(100);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new GetRoles(session.getIdCliente(), session.getIdUsuario(),
                                            session.getCodigoTerminal()).execute();
                                }
                            });
                        } else {
                            // With a role already active, the role step is skipped and the user
                            // data loads directly.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new GetDatosUsuarios().execute();
                                }
                            });
                        }
                    }
                } else {
                    pb.setProgress(100);
                    mainActivity = new Intent().setClass(SplashActivity.this,
                            LoginTerminalActivity.class);
                    startActivity(mainActivity);
                    finish();
                }
            }
        };

        Timer timer = new Timer();
        // Scheduled once; the Timer fires a single time after SPLASH_SCREEN_DELAY.
        timer.schedule(task, SPLASH_SCREEN_DELAY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(br);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only broadcasts sent with DataJSON.ACTION_PROGRESS_BAR reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DataJSON.ACTION_PROGRESS_BAR);
        registerReceiver(br, filter);
    }

    /**
     * Updates the splash UI from progress broadcasts: a non-empty "action" extra sets the label to
     * "Cargando <action>...", and a "progress" extra sets the bar. A progress of 0, or a missing
     * extra, which also reads as 0, leaves the bar unchanged, as in this example: progress 40 with
     * action "clientes" shows "Cargando clientes..." and moves the bar to 40.
     */
    public class BroadcastProgressBar extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("progress", 0);
            String action = intent.getStringExtra("action");
            if (action != null && !action.equals("")) {
                tvAction.setText("Cargando " + action + "...");
            }

            if (progress != 0) {
                pb.setProgress(progress);
            }
        }
    }

}
