/*
 * Lets the signed-in user change their password. The button checks the three fields, then a
 * background task posts the old and new password to the server along with the user id and active
 * profile, and shows the result. The session supplies the user id, profile, role and token, and
 * the role picks the theme and button style. A toggle shows or hides the text of all three fields
 * together, and a connection failure offers a retry that re-runs the button's click path.
 */
package ar.com.garravex.infinito.activities.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import org.json.JSONArray;
import org.json.JSONObject;

public class CambioClaveActivity extends AppCompatActivity {
    /**
     * Set first in onCreate, before anything reads it. The dialogs and the task's ProgressDialog
     * are built from it, so none of them may be created before onCreate.
     */
    private Context context;
    private String rol;
    private SessionManager session;
    private Button btnDoChangePwd;
    private ImageView ivShowPass;
    private RelativeLayout rlMostrarClaves;
    private EditText edtPasswd;
    private EditText edtNewPasswd;
    private EditText edtNewPasswdRep;

    /**
     * Shown only when the request gave no response. "Reintentar" reads the fields as they are now,
     * so any edits made since the failed attempt are sent. This path goes through the checks in the
     * button handler.
     */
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
                btnDoChangePwd.performClick();
            }
        });
        dialogo.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        session = new SessionManager(this);
        // The active role is read once here. setThemeRol must run before setContentView so the
        // layout inflates under the role's theme.
        rol = session.getRolActivo();

        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_cambio_clave);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        edtPasswd = (EditText) findViewById(R.id.edtPasswd);
        edtNewPasswd = (EditText) findViewById(R.id.edtNewPasswd);
        edtNewPasswdRep = (EditText) findViewById(R.id.edtNewPasswdRep);

        btnDoChangePwd = (Button) findViewById(R.id.btnDoChangePwd);
        rlMostrarClaves = (RelativeLayout) findViewById(R.id.rlMostrarClaves);
        ivShowPass = (ImageView) findViewById(R.id.ivShowPassword);

        Util.setStyleButton(context, rol, btnDoChangePwd);

        btnDoChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order and stop at the first failure, focusing a field.
                // Emptiness and length use trimmed text, so a field holding only spaces counts as
                // empty.
                if (edtPasswd.getText().toString().trim().length() == 0){
                    Util.showAlertDialog(view.getContext(), "Atención", "Debe ingresar su clave", false, CambioClaveActivity.this);
                    edtPasswd.requestFocus();
                } else if (edtNewPasswd.getText().toString().trim().length() == 0){
                    Util.showAlertDialog(view.getContext(), "Atención", "Debe ingresar su nueva clave", false, CambioClaveActivity.this);
                    edtNewPasswd.requestFocus();
                } else if (edtNewPasswd.getText().toString().trim().length() <= 4){
                    Util.showAlertDialog(view.getContext(), "Atención", "Debe ingresar al menos 4 caracteres para su nueva clave", false, CambioClaveActivity.this);
                    edtNewPasswd.requestFocus();
                } else if (!edtNewPasswd.getText().toString().equals(edtNewPasswdRep.getText().toString())){
                    Util.showAlertDialog(view.getContext(), "Atención", "La nueva clave y su verificación no coinciden", false, CambioClaveActivity.this);
                    edtPasswd.requestFocus();
                } else {
                    // The untrimmed text is sent. Each submit builds a new task, because an
                    // AsyncTask instance can be executed only once.
                    new CambiarPassword(session.getIdUsuario(), edtPasswd.getText().toString(), edtNewPasswd.getText().toString()).execute();
                }
            }
        });

        // A one-element array lets the anonymous listener change the flag. False means the fields
        // currently mask their text.
        final boolean[] mostrarClaves = {false};

        rlMostrarClaves.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (!mostrarClaves[0]){
                    mostrarClaves[0] = true;
                    // Plain TYPE_CLASS_TEXT drops the password variation, so characters become
                    // visible; the icon switches to the open-eye drawable tinted green.
                    edtPasswd.setInputType(InputType.TYPE_CLASS_TEXT);
                    edtNewPasswd.setInputType(InputType.TYPE_CLASS_TEXT);
                    edtNewPasswdRep.setInputType(InputType.TYPE_CLASS_TEXT);
                    ivShowPass.setImageResource(R.drawable.ic_visibility_black_24dp);
                    ivShowPass.setColorFilter(ContextCompat.getColor(context, R.color.green_900));

                } else {
                    mostrarClaves[0] = false;
                    edtPasswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    edtNewPasswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    edtNewPasswdRep.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivShowPass.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    ivShowPass.setColorFilter(ContextCompat.getColor(context, R.color.grey_600));

                }
                // After the input type changes, the cursor is moved to the end of the current
                // password field only; the other two fields are left as they are.
                edtPasswd.setSelection(edtPasswd.getText().toString().length());

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs one password-change request. onPreExecute shows a non-cancelable progress dialog,
     * doInBackground sends the request off the UI thread, and onPostExecute reads the reply and
     * always dismisses the dialog.
     */
    private class CambiarPassword extends AsyncTask<Void, Void, Void> {
        /**
         * Built when the task is constructed on the UI thread from the button click, using the
         * activity context.
         */
        private ProgressDialog dialog = new ProgressDialog(context);
        private String idUsuario, oldPass, newPass;
        /**
         * Stays null if the call throws or returns nothing; onPostExecute treats null as a
         * connection failure.
         */
        private JSONObject res;

        public CambiarPassword(String idUsuario, String oldPass, String newPass) {
            this.idUsuario = idUsuario;
            this.oldPass = oldPass;
            this.newPass = newPass;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                JSONObject req = new JSONObject();
                req.put("idusuario", idUsuario);
                req.put("oldpassword", oldPass);
                req.put("newpassword", newPass);
                req.put("idcurrentprofile", session.getIdRolActivo());
                // Any exception while building or sending the request is printed and swallowed,
                // which leaves res null.
                res = Connection.executeMethod(req, "usuario/changepassword", "POST", session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // A reply of "OK" shows a dialog that finishes the activity. "ERROR" shows the
                // server's messages, or a default text when they join to an empty string. Any
                // other value shows nothing.
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {
                        Util.showAlertDialogAndFinish(CambioClaveActivity.this, context, getString(R.string.app_name), "Clave cambiada correctamente");
                    } else if (res.getString("respuesta").equals("ERROR")){
                        JSONArray errores = res.getJSONArray("errores");
                        String msjError = Util.getMsjError(errores);
                        if (msjError.equals("")){
                            msjError = "Error al cambiar clave";
                        }
                        Util.showAlertDialog(context, "ERROR", msjError, false, CambioClaveActivity.this);
                    }
                } else {
                    dialogReintentar();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // This is in finally so the non-cancelable dialog goes away even if reading the
                // reply throws.
                dialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setTitle(R.string.app_name);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.show();
        }
    }
}
