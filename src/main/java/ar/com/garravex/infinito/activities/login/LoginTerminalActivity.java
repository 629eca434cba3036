/*
 * Drives a terminal's sign-in. On start it empties the local database folder and asks the user to
 * pick a server environment, whose URL is stored in SessionManager. It then posts the device IMEI
 * to the autoinstallation endpoint; when the server returns a terminal name and key, it logs in
 * with them automatically. Manual login from the two text fields runs the same
 * LoginTerminalAsyncTask. A successful login stores the terminal code and name in the session and
 * opens LoginActivity with the returned account list. A login call that yields no response leads
 * to dialogReintentar, which can rerun it.
 */
package ar.com.garravex.infinito.activities.login;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.helpers.DataJSON;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Sqlite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginTerminalActivity extends AppCompatActivity {

    /**
     * The activity itself, kept so anonymous listeners and the inner tasks can build dialogs and
     * toasts; it is assigned in onCreate before any dialog or task is created.
     */
    private Context context;
    /**
     * Holds the chosen environment URL and the terminal data written after login, and is handed to
     * every Connection call.
     */
    private SessionManager session;

    /**
     * Read again by dialogReintentar, so a retry sends whatever text the fields hold at that
     * moment rather than what was first submitted.
     */
    private EditText edtTerminal, edtPasswd;

    /**
     * operacion picks what the Reintentar button reruns: 0 repeats autoinstallation, 1 repeats the
     * terminal login, and any other value makes it do nothing.
     */
    public void dialogReintentar(final int operacion) {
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
                if (operacion == 0) {
                    new AutoinstalacionAsyncTask().execute();
                } else if (operacion == 1) {
                    ///login terminal
                    String terminal = edtTerminal.getText().toString();
                    String password = edtPasswd.getText().toString();

                    // A retry with an empty field silently does nothing, while the login button
                    // shows a toast in the same case.
                    if (terminal.length() > 0 && password.length() > 0) {
                        new LoginTerminalAsyncTask(terminal, password).execute();
                    }
                }
            }
        });

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_terminal);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must be set before showDialogAmbientesSinPrueba and the tasks run, since all of them
        // build dialogs with this context.
        context = this;
        session = new SessionManager(this);


        final Button btnLogin = (Button) findViewById(R.id.btnLogin);

        edtTerminal = (EditText) findViewById(R.id.edtTerminal);
        edtPasswd = (EditText) findViewById(R.id.edtPasswd);

        //mostar y ocultar password
        final ImageView ivShowPassword = (ImageView) findViewById(R.id.ivShowPassword);
        // A one-element array lets the anonymous listener change the flag, which a captured local
        // boolean could not.
        final boolean[] passwordVisible = {false};

        ivShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag starts false to match the masked field, so the first tap shows the text
                // and swaps the icon to the green visible one.
                if (!passwordVisible[0]) {
                    passwordVisible[0] = true;

                    //mostrar
                    edtPasswd.setInputType(InputType.TYPE_CLASS_TEXT);

                    ivShowPassword.setImageResource(R.drawable.ic_visibility_black_24dp);
                    ivShowPassword.setColorFilter(ContextCompat.getColor(context, R.color.green_900));
                } else {
                    passwordVisible[0] = false;
                    //ocultar
                    edtPasswd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                    ivShowPassword.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    ivShowPassword.setColorFilter(ContextCompat.getColor(context, R.color.grey_600));
                }

                // Puts the cursor after the last character, for example at position 6 for a
                // six-character password, after the input type change.
                edtPasswd.setSelection(edtPasswd.getText().toString().length());
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String terminal = edtTerminal.getText().toString();
                String password = edtPasswd.getText().toString();

                // Both fields must be non-empty to contact the server; otherwise only a toast is
                // shown.
                if (terminal.length() > 0 && password.length() > 0) {
                    //comunicarse con el server
                    new LoginTerminalAsyncTask(terminal, password).execute();
                } else {
                    Toast.makeText(context, getString(R.string.faltan_campos), Toast.LENGTH_SHORT).show();
                }
            }
        });



        //borrar db
        File db = new File(Sqlite.DB_PATH);
        // Deletes every file directly inside the database directory but keeps the directory.
        // listFiles returns null when the path is not a readable directory, hence the check.
        if (db.exists()) {
            File[] imagesFolderFiles = db.listFiles();
            if (imagesFolderFiles != null) {
                for (File f : imagesFolderFiles) {
                    f.delete();
                }
            }
        }

        // Recreates the directory if it was missing, so later database code has a folder to write
        // into.
        if (!db.exists())
            db.mkdirs();

        //dialogo con ambientes para elegir
        showDialogAmbientesSinPrueba();


    }//onCreate

    /*
     incluye los ambientes de prueba
     */
    public void showDialogAmbientesConPrueba(){

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_ambientes,null,false);

        // Each radio button maps to a fixed index of this list, 0 to 5 in button order, so the
        // list must hold at least six entries in that order.
        final List<Generic> ambientes = Util.getAmbientesHttps();

        final RadioButton rbInterior = (RadioButton) layout.findViewById(R.id.rbInterior);
        final RadioButton rbTesting = (RadioButton) layout.findViewById(R.id.rbTesting);
        final RadioButton rbLocal = (RadioButton) layout.findViewById(R.id.rbLocal);
        final RadioButton rbAmba = (RadioButton) layout.findViewById(R.id.rbAmba);
        final RadioButton rbRea = (RadioButton) layout.findViewById(R.id.rbRea);
        final RadioButton rbCarrga = (RadioButton) layout.findViewById(R.id.rbCarrga);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // If no button is checked, no URL is stored and autoinstallation runs with
                        // whatever environment the session already holds.
                        if(rbInterior.isChecked()) {
                            session.setUrlAmbiente(ambientes.get(0).getId());
                        }else if(rbTesting.isChecked()){
                            session.setUrlAmbiente(ambientes.get(1).getId());
                        }else if(rbLocal.isChecked()){
                            session.setUrlAmbiente(ambientes.get(2).getId());
                        }else if(rbAmba.isChecked()){
                            session.setUrlAmbiente(ambientes.get(3).getId());
                        }else if(rbRea.isChecked()){
                            session.setUrlAmbiente(ambientes.get(4).getId());
                        }else if(rbCarrga.isChecked()){
                            session.setUrlAmbiente(ambientes.get(5).getId());
                        }

                        // Autoinstallation starts only after the chosen URL has been written to
                        // the session that the request receives.
                        new AutoinstalacionAsyncTask().execute();
                    }
                }).create();

        dialog.setTitle("Seleccione ambiente");
        dialog.setIcon(R.mipmap.ic_launcher_infinito);
        // Not cancelable, so the user cannot leave without pressing OK and choosing an
        // environment.
        dialog.setCancelable(false);
        dialog.setView(layout);
        dialog.show();
    }

    /*
    sin los ambientes de prueba
     */
    public void showDialogAmbientesSinPrueba(){
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_ambientes_sin_prueba,null,false);

        // Offers four of the environments but uses the same list; the buttons keep indices 0, 3, 4
        // and 5, and indices 1 and 2 are never offered.
        final List<Generic> ambientes = Util.getAmbientesHttps();

        final RadioButton rbInterior = (RadioButton) layout.findViewById(R.id.rbInterior);
        final RadioButton rbAmba = (RadioButton) layout.findViewById(R.id.rbAmba);
        final RadioButton rbRea = (RadioButton) layout.findViewById(R.id.rbRea);
        final RadioButton rbCarrga = (RadioButton) layout.findViewById(R.id.rbCarrga);

        // Preselecting rbInterior means OK stores index 0 unless the user picks another button.
        rbInterior.setChecked(true);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(rbInterior.isChecked()) {
                            session.setUrlAmbiente(ambientes.get(0).getId());
                        }else if(rbAmba.isChecked()){
                            session.setUrlAmbiente(ambientes.get(3).getId());
                        }else if(rbRea.isChecked()){
                            session.setUrlAmbiente(ambientes.get(4).getId());
                        }else if(rbCarrga.isChecked()){
                            session.setUrlAmbiente(ambientes.get(5).getId());
                        }

                        new AutoinstalacionAsyncTask().execute();
                    }
                }).create();

        dialog.setTitle("Seleccione ambiente");
        dialog.setIcon(R.mipmap.ic_launcher_infinito);
        dialog.setCancelable(true);
        dialog.setView(layout);
        // The later call leaves the dialog not cancelable, so it can only be closed with OK.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Posts the terminal name, key and app version to Terminal/Login in the background and handles
     * the reply on the UI thread.
     */
    private class LoginTerminalAsyncTask extends AsyncTask<Void, Void, Void> {
        private JSONObject res;
        private String terminal, password;
        private ProgressDialog dialog;

        public LoginTerminalAsyncTask(String terminal, String password) {
            // The progress dialog is built here, on the thread that creates the task, which is the
            // UI thread for every caller in this file.
            this.dialog = new ProgressDialog(context);
            this.terminal = terminal;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                JSONObject params = new JSONObject();
                params.put("name", terminal);
                params.put("clave", password);
                params.put("version", Util.getVersionName(context));

                res = Connection.executeMethod(params, "Terminal/Login", "POST", session);

            } catch (Exception e) {
                // The exception is only logged, which leaves res null; onPostExecute then treats
                // the call as a connection error and offers a retry.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Dismissed before any parsing, so the spinner closes even if reading the JSON throws
            // below.
            dialog.dismiss();
            try {
                    if (res != null) {
                        // "respuesta" decides the branch; any value other than OK or ERROR shows
                        // nothing and leaves the user on this screen.
                        if (res.getString("respuesta").equals("OK")) {

                            session.setCodigoTerminal(res.getString("codterminal"));
                            session.setNombreTerminal(terminal);

                            JSONArray json = res.getJSONArray("cuentas");

                            // An empty account array counts as a failure and shows an error dialog
                            // instead of moving on.
                            if (json.length() > 0) {
                                List<Generic> cuentas = DataJSON.getGenericList(json);

                                Intent intent = new Intent(LoginTerminalActivity.this, LoginActivity.class);

                                // The account list travels as a Serializable extra under the key
                                // "cuentas".
                                if (cuentas.size() > 0)
                                    intent.putExtra("cuentas", (ArrayList) cuentas);

                                startActivity(intent);
                                // Finishing this activity keeps the back button in LoginActivity
                                // from returning to terminal login.
                                finish();
                            } else {
                                Util.showAlertDialog(context, "ERROR", "Ocurrio un error al obtener datos", false, LoginTerminalActivity.this);
                            }

                        } else if (res.getString("respuesta").equals("ERROR")) {
                            JSONArray json = res.getJSONArray("errores");
                            String errores = Util.getMsjError(json);

                            Util.showAlertDialog(context, "ERROR", errores, false, LoginTerminalActivity.this);
                        }
                    } else {

                        // Operation 1 retries the login with the current field contents.
                        dialogReintentar(1);
                    }

            } catch (Exception e) {
                // A missing or badly typed key in the reply is only logged, with no message to the
                // user.
                e.printStackTrace();
            }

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
    }

    /**
     * Sends the device IMEI to terminal/autoinstalacion and, on success, chains into a terminal
     * login with the credentials the server returns.
     */
    private class AutoinstalacionAsyncTask extends AsyncTask<Void, Void, Void> {
        private JSONObject res;
        private ProgressDialog dialog;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject params = new JSONObject();
                params.put("imei", Util.getImei(context));

                res = Connection.executeMethod(params, "terminal/autoinstalacion", "POST", session);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The dialog is created in onPreExecute, which runs before this method, so it is not
            // null here.
            dialog.dismiss();

            try {

                // A null or non-OK reply ends silently and leaves the user to type the terminal
                // and key by hand.
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {

                        String nombreTerminal = res.getString("nombreterminal");
                        String clave = res.getString("clave");

                        // getString turns a JSON null into the text "null", so the literal is
                        // compared; the login runs only when both values are present.
                        if (!nombreTerminal.equals("null") && !clave.equals("null")) {

                            // The login task shows its own progress dialog after this one has been
                            // dismissed.
                            new LoginTerminalAsyncTask(nombreTerminal, clave).execute();
                        }
                    }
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
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }
}
