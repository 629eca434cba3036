/*
 * Lets an operator create a user for a selected customer account, or edit an existing one.
 * onCreate reads the intent extras, binds the views and starts ObtenerDatosGestionUsuario. That
 * task fetches the role and profile lists and, when editing, the user's current data, then fills
 * the form and the spinners. Choosing the terminal user type runs GetTerminales to fill the
 * terminal spinner. The create button validates the form and runs GuardarUsuario, which posts the
 * user and the selected profile ids. The selected-id fields are shared: spinner listeners and the
 * load task write them, and the save task reads them.
 */
package ar.com.garravex.infinito.activities.clientes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NuevoUsuarioActivity extends AppCompatActivity {
    //CONSTANTES
    private static final int TASK_GUARDARUSUARIO = 0;
    /**
     * Task codes passed to dialogReintentar so the "Reintentar" button knows which request to
     * start again: 0 saves the user, 1 reloads terminals, 2 reloads the form data.
     */
    private static final int TASK_GETTERMINALES = 1;
    /**
     * Set to this activity in onCreate before any dialog, adapter or task uses it, so every later
     * use refers to the running activity.
     */
    private Context context;
    private static final int TASK_OBTENERDATOS = 2;



    //Componentes
    private RadioButton rbTerminal, rbCliente;
    private android.widget.Button btnCrear;
    private CheckBox cbHabilitado, cbBloqueado, cbCambiarClave;
    private Spinner spPuntoVenta, spVendedorZona, spResponsableRegion, spDistribuidor, spTerminal;
    private EditText etUsuario, etClave, etEmail, etNombreCompleto;
    private SessionManager session;
    private LinearLayout llVendedor, llPdv, llResponsable,
            llDistribuidor, llTerminal, llPassword;

    //Variables
    private String idCliente,
            idPdvSelected, idVendedorSelected,
            idResponsableRegionSelected, idDistribuidorSelected, idTerminalSelected;
    /**
     * Active role from the session; used to pick the theme and the button style in onCreate.
     */
    private String rol = "";
    //Edicion o nuevo usuario
    private boolean isEdicion = false;
    /**
     * Id of the user being edited, taken from the "idUsuarioSelected" extra only when isEdicion is
     * true. It is parsed with Integer.parseInt when saving, so it must hold a number in edit mode.
     */
    private String idUsuario;

    /**
     * 0 means a client user and 1 means a terminal user. The radio buttons and the loaded user
     * data set it, and GuardarUsuario sends it as "tipousuario" and uses it to choose the
     * "idterminal" value.
     */
    private int tipoUsuario = 0;

    //Listas
    private List<Generic> pdvList;
    /**
     * Profile lists filled from the "roles" array of the load response, one list per role name.
     * Each one stays null when the server sends no role with that name, and cargarCombos then
     * hides that role's panel.
     */
    private List<Generic> vendedorList;
    private List<Generic> responsableRegionList;
    private List<Generic> distribuidorList;
    /**
     * Null until GetTerminales gets a non-empty list. The radio handlers use null to decide
     * whether to fetch terminals or only rebuild the spinner.
     */
    private List<Generic> terminalesList;

    //BBDD
    private Controlador controlador;


    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Shows a dialog whose OK button always finishes the given activity, so it is used only for
     * outcomes that end this screen, such as a successful save.
     */
    public static void showAlertDialog(Context context, String title, String message, Boolean status, final Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // A null status leaves the default icon. true uses the app icon and false uses the error
        // icon.
        if (status != null)
            alertDialog.setIcon((status) ? R.mipmap.ic_launcher_infinito : R.drawable.ic_error_black_24dp);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        alertDialog.show();
    }

    /**
     * Builds the terminal spinner from terminalesList. It does nothing when the list is null or
     * empty, so the spinner keeps its previous adapter.
     */
    public void cargarComboTerminal() {
        if (terminalesList != null && terminalesList.size() > 0) {
            ArrayAdapter dataAdapter = new ArrayAdapter(context, R.layout.spinner_customer, Util.getGenericSpinner(terminalesList));
            spTerminal.setAdapter(dataAdapter);
            spTerminal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position maps directly to the list index, because the adapter is
                    // built from the same list in the same order.
                    idTerminalSelected = terminalesList.get(position).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Restores a preselected terminal, for example one loaded in edit mode. With ids
            // ["3","7","9"] and "7" selected, the position becomes 1. When nothing matches, the
            // position stays 0 and the first terminal is shown. When several match, the last one
            // wins.
            if (idTerminalSelected != null) {
                int position = 0;
                for (int i = 0; i < terminalesList.size(); i++) {
                    if (idTerminalSelected.equals(terminalesList.get(i).getId()))
                        position = i;
                }
                spTerminal.setSelection(position);
            }
        }
    }

    /**
     * Fills the four profile spinners. Each one follows the same steps as the terminal spinner:
     * set the adapter, record the chosen id on selection, and restore any id already loaded. A
     * role with a null or empty list has its panel hidden instead.
     */
    public void cargarCombos() {
        //Vendedor de Zona
        if (vendedorList != null && vendedorList.size() > 0) {
            ArrayAdapter dataAdapter = new ArrayAdapter(context, R.layout.spinner_customer, Util.getGenericSpinner(vendedorList));
            spVendedorZona.setAdapter(dataAdapter);
            spVendedorZona.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    idVendedorSelected = vendedorList.get(position).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            if (idVendedorSelected != null) {
                int position = 0;
                for (int i = 0; i < vendedorList.size(); i++) {
                    if (idVendedorSelected.equals(vendedorList.get(i).getId()))
                        position = i;
                }
                spVendedorZona.setSelection(position);
            }
        } else {
            // A hidden panel leaves idVendedorSelected as it was, so a value loaded for an edited
            // user is still sent by getProfiles.
            llVendedor.setVisibility(View.GONE);
        }

        //Punto de Venta
        if (pdvList != null && pdvList.size() > 0) {
            ArrayAdapter dataAdapter = new ArrayAdapter(context, R.layout.spinner_customer, Util.getGenericSpinner(pdvList));
            spPuntoVenta.setAdapter(dataAdapter);
            spPuntoVenta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    idPdvSelected = pdvList.get(position).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            if (idPdvSelected != null) {
                int position = 0;
                for (int i = 0; i < pdvList.size(); i++) {
                    if (idPdvSelected.equals(pdvList.get(i).getId()))
                        position = i;
                }
                spPuntoVenta.setSelection(position);
            }
        } else {
            llPdv.setVisibility(View.GONE);
        }

        //Responsable de Region
        if (responsableRegionList != null && responsableRegionList.size() > 0) {
            ArrayAdapter dataAdapter = new ArrayAdapter(context, R.layout.spinner_customer, Util.getGenericSpinner(responsableRegionList));
            spResponsableRegion.setAdapter(dataAdapter);
            spResponsableRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    idResponsableRegionSelected = responsableRegionList.get(position).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            if (idResponsableRegionSelected != null) {
                int position = 0;
                for (int i = 0; i < responsableRegionList.size(); i++) {
                    if (idResponsableRegionSelected.equals(responsableRegionList.get(i).getId()))
                        position = i;
                }
                spResponsableRegion.setSelection(position);
            }

        } else {
            llResponsable.setVisibility(View.GONE);
        }

        //Distribuidor
        if (distribuidorList != null && distribuidorList.size() > 0) {
            ArrayAdapter dataAdapter = new ArrayAdapter(context, R.layout.spinner_customer, Util.getGenericSpinner(distribuidorList));
            spDistribuidor.setAdapter(dataAdapter);
            spDistribuidor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    idDistribuidorSelected = distribuidorList.get(position).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            if (idDistribuidorSelected != null) {
                int position = 0;
                for (int i = 0; i < distribuidorList.size(); i++) {
                    if (idDistribuidorSelected.equals(distribuidorList.get(i).getId()))
                        position = i;
                }
                spDistribuidor.setSelection(position);
            }
        } else {
            llDistribuidor.setVisibility(View.GONE);
        }
    }

    /**
     * Shown when a task ends with no response object, which happens both on a failed connection
     * and on any exception thrown in doInBackground.
     */
    public void dialogReintentar(final int task) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage("Error de conexión");
        alertDialog.setIcon(R.drawable.ic_error_black_24dp);
        // Cancel does not give up. It warns the user to check the last operation and then reloads
        // the form data, whichever task failed.
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(context, "Verifique el estado de la operación anterior", Toast.LENGTH_LONG).show();

                new ObtenerDatosGestionUsuario().execute();
            }
        });

        alertDialog.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // A save retry rebuilds the arguments from the current field values, so edits made
                // while the dialog was open are sent. It skips the validation the create button
                // runs.
                if (task == TASK_GUARDARUSUARIO) {

                    final String usuario = etUsuario.getText().toString();
                    final String clave = etClave.getText().toString();
                    final String nombreCompleto = etNombreCompleto.getText().toString();
                    final String email = etEmail.getText().toString();
                    boolean habilitado = cbHabilitado.isChecked();
                    boolean cambiarClave = cbCambiarClave.isChecked();
                    boolean bloqueado = cbBloqueado.isChecked();

                    // Marks the session as retrying before resending the save. What Connection
                    // does with the flag is up to SessionManager.
                    session.setIsApiRetry("true");

                    new GuardarUsuario(usuario, clave, nombreCompleto, email, habilitado, cambiarClave, bloqueado).execute();
                } else if (task == TASK_GETTERMINALES) {
                    new GetTerminales().execute();
                } else if (task == TASK_OBTENERDATOS){
                    new ObtenerDatosGestionUsuario().execute();

                }
            }
        });

        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // The session provides the role, the profile id, the user id and the token that every
        // request here sends.
        session = new SessionManager(this);
        rol = session.getRolActivo();

        Util.setThemeRol(context,rol);

        setContentView(R.layout.activity_crear_usuario);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keeps the soft keyboard closed when the screen opens, even though the form starts with
        // text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        rbCliente = (RadioButton) findViewById(R.id.rbCliente);
        rbTerminal = (RadioButton) findViewById(R.id.rbTerminal);

        etUsuario = (EditText) findViewById(R.id.etUsuario);
        etNombreCompleto = (EditText) findViewById(R.id.etNombreCompleto);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etClave = (EditText) findViewById(R.id.etClave);

        cbHabilitado = (CheckBox) findViewById(R.id.cb_habilitado);
        cbBloqueado = (CheckBox) findViewById(R.id.cb_bloqueado);
        cbCambiarClave = (CheckBox) findViewById(R.id.cb_cambiar_clave);

        spPuntoVenta = (Spinner) findViewById(R.id.spPuntoDeVenta);
        spVendedorZona = (Spinner) findViewById(R.id.spVendedorDeZona);
        spResponsableRegion = (Spinner) findViewById(R.id.spResponsableDeRegion);
        spDistribuidor = (Spinner) findViewById(R.id.spDistribuidor);

        btnCrear = (Button) findViewById(R.id.btnCrear);
        llVendedor = (LinearLayout) findViewById(R.id.llVendedor);
        llPdv = (LinearLayout) findViewById(R.id.llPdv);
        llResponsable = (LinearLayout) findViewById(R.id.llResponsable);
        llDistribuidor = (LinearLayout) findViewById(R.id.llDistribuidor);
        llTerminal = (LinearLayout) findViewById(R.id.llTerminal);
        llPassword = (LinearLayout) findViewById(R.id.llPass);
        spTerminal = (Spinner) findViewById(R.id.spTerminal);

        Util.setStyleButton(context,rol,btnCrear);

        // The intent must carry extras, because getExtras() is used without a null check. A
        // missing "isEdicion" key reads as false, which means create mode.
        isEdicion = getIntent().getExtras().getBoolean("isEdicion");
        if (isEdicion) {
            this.setTitle("Editar Usuario");
            btnCrear.setText("Editar usuario");

            idUsuario = getIntent().getExtras().getString("idUsuarioSelected");

            // In edit mode the password panel is hidden. The password field is still filled by the
            // load task and sent on save.
            llPassword.setVisibility(View.GONE);
        }

        // Account the user belongs to. Every request sends it, and GuardarUsuario parses it as an
        // integer.
        idCliente = getIntent().getExtras().getString("idClienteSelected");

        // The client type is checked first, so the block below starts with the terminal panel
        // hidden unless the layout checks the terminal option.
        rbCliente.setChecked(true);

        if (rbTerminal.isChecked()) {
            llTerminal.setVisibility(View.VISIBLE);
            if (terminalesList == null)
                new GetTerminales().execute();
            else
                cargarComboTerminal();
        } else {
            llTerminal.setVisibility(View.GONE);
        }


        // Choosing terminal sets type 1, shows the panel and loads terminals once. Later clicks
        // reuse the cached list and only rebuild the spinner.
        rbTerminal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (rbTerminal.isChecked()) {
                    tipoUsuario = 1;
                    llTerminal.setVisibility(View.VISIBLE);

                    if (terminalesList == null)
                        new GetTerminales().execute();
                    else
                        cargarComboTerminal();
                } else {
                    llTerminal.setVisibility(View.GONE);
                }
            }
        });

        // Choosing client sets type 0 and hides the terminal panel. idTerminalSelected is kept,
        // but it is not sent, because type 0 always sends terminal 0.
        rbCliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (rbTerminal.isChecked()) {
                    llTerminal.setVisibility(View.VISIBLE);

                    if (terminalesList == null)
                        new GetTerminales().execute();
                    else
                        cargarComboTerminal();

                } else {
                    tipoUsuario = 0;
                    llTerminal.setVisibility(View.GONE);
                }
            }
        });

        btnCrear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The values are read once here and passed to the task, so changes typed while the
                // save is running are not sent.
                final String usuario = etUsuario.getText().toString();
                final String clave = etClave.getText().toString();
                final String nombreCompleto = etNombreCompleto.getText().toString();
                final String email = etEmail.getText().toString();
                boolean habilitado = cbHabilitado.isChecked();
                boolean cambiarClave = cbCambiarClave.isChecked();
                boolean bloqueado = cbBloqueado.isChecked();

                //Valida los campos

                if (!usuario.equals("")) {
                    if (!clave.equals("")) {
                        // Validation order: user name, password, email present, full name, email
                        // format, then a terminal when the type is terminal. Only the first
                        // failing check shows a message.
                        if (etEmail.getText().toString().length() > 0) {
                            if (!nombreCompleto.equals("")) {
                                if (NuevoUsuarioActivity.isValidEmail(etEmail.getText().toString())) {
                                    // A terminal user needs a selected terminal id. Otherwise
                                    // GuardarUsuario would parse a null id.
                                    if (tipoUsuario == 1 && idTerminalSelected == null)
                                        Toast.makeText(context, "Debe seleccionar una terminal", Toast.LENGTH_SHORT).show();
                                    else
                                        new GuardarUsuario(usuario, clave, nombreCompleto, email, habilitado, cambiarClave, bloqueado).execute();
                                } else
                                    Toast.makeText(context, "Debe ingresar un email valido", Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(context, "Debe ingresar un nombre", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Debe ingresar un email", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "Debe ingresar un password", Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(context, "Debe ingresar un usuario", Toast.LENGTH_SHORT).show();
            }
        });

        // Started last, so all views and listeners exist before its onPostExecute fills them.
        new ObtenerDatosGestionUsuario().execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            // The action bar Up button behaves like the Back button and closes this screen.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the data the form needs from "Autogestion/ObtenerDatosGuardarUsuario". onPreExecute
     * shows a modal progress dialog, doInBackground makes the request on a worker thread, and
     * onPostExecute runs on the UI thread to fill the views and shared fields.
     */
    private class ObtenerDatosGestionUsuario extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;

        @Override
        protected Void doInBackground(Void... params) {
            try {

                JSONObject jsonData = new JSONObject();
                // When creating, an empty user id is sent, so the response carries the role lists
                // for the account.
                jsonData.put("idusuario", (isEdicion)?idUsuario:"");
                jsonData.put("idcurrentprofile", session.getRolProfile());
                jsonData.put("idcuentaseleccionada", idCliente);

                // Any exception leaves res null, and onPostExecute then offers the retry dialog.
                res = Connection.executeMethod(jsonData, "Autogestion/ObtenerDatosGuardarUsuario", "POST", session.getToken(), session);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is always set, because onPreExecute runs before this method.
            dialog.dismiss();

            try {
                if (res != null) {

                    String respuesta = res.getString("respuesta");
                    if (respuesta.equals("OK")) {

                        // getJSONObject throws when "usuario" is missing. The outer catch then
                        // only prints it, so the roles below are not loaded either.
                        JSONObject usuario = res.getJSONObject("usuario");
                        if (usuario != null) {
                            // In create mode the returned user is ignored and the fields stay
                            // empty.
                            if (isEdicion) {
                                String userName = usuario.getString("name");
                                String clave = usuario.getString("password");
                                String nombreCompleto = usuario.getString("nombrecompleto");
                                String email = usuario.getString("email");
                                boolean habilitado = usuario.getBoolean("habilitado");
                                boolean debeCambiarClave = usuario.getBoolean("debecambiarclave");

                                etUsuario.setText(userName);
                                etClave.setText(clave);
                                etNombreCompleto.setText(nombreCompleto);
                                etEmail.setText(email);
                                cbHabilitado.setChecked(habilitado);
                                cbCambiarClave.setChecked(debeCambiarClave);
                                cbBloqueado.setChecked(usuario.optBoolean("bloqueado"));

                                // The integer id is turned into text so it matches the string ids
                                // built by GetTerminales. For example, 7 becomes "7".
                                idTerminalSelected = String.valueOf(usuario.getInt("idterminal"));
                                tipoUsuario = usuario.getInt("tipousuario");
                                // Type 1 checks the terminal option and fetches terminals.
                                // cargarComboTerminal then selects the stored terminal id. Any
                                // other type changes neither radio button.
                                if (tipoUsuario == 0) {
                                    rbCliente.setChecked(true);
                                } else if (tipoUsuario == 1) {
                                    rbTerminal.setChecked(true);
                                    llTerminal.setVisibility(View.VISIBLE);
                                    new GetTerminales().execute();
                                }

                                // Each user profile is matched by its "name" to one role, and the
                                // nested profile id is stored as that role's selection. Unknown
                                // names are skipped, and a repeated name keeps the last id.
                                JSONArray perfiles = usuario.getJSONArray("perfiles");
                                if (perfiles.length() > 0) {
                                    for (int i = 0; i < perfiles.length(); i++) {
                                        JSONObject perfil = perfiles.getJSONObject(i);

                                        JSONObject profileObj = perfil.getJSONObject("profile");
                                        String idPerfil = profileObj.getString("id");
                                        String nombrePerfil = perfil.getString("name");

                                        if (nombrePerfil.equals("Punto de Venta")) {
                                            idPdvSelected = idPerfil;
                                        } else if (nombrePerfil.equals("Vendedor de Zona")) {
                                            idVendedorSelected = idPerfil;
                                        } else if (nombrePerfil.equals("Responsable de Region")) {
                                            idResponsableRegionSelected = idPerfil;
                                        } else if (nombrePerfil.equals("Distribuidor")) {
                                            idDistribuidorSelected = idPerfil;
                                        }
                                    }
                                }
                            }
                        }

                        // Builds one Generic list per role from its "profiles". The role name then
                        // decides which field receives it. A role with an unknown name is dropped.
                        JSONArray roles = res.getJSONArray("roles");
                        if (roles.length() > 0) {
                            for (int i = 0; i < roles.length(); i++) {
                                List<Generic> listPerfiles = new ArrayList<>();

                                JSONObject rol = roles.getJSONObject(i);
                                JSONArray perfiles = rol.getJSONArray("profiles");

                                for (int j = 0; j < perfiles.length(); j++) {
                                    JSONObject perfil = perfiles.getJSONObject(j);
                                    String idPerfil = perfil.getString("id");
                                    String nombrePerfil = perfil.getString("name");

                                    listPerfiles.add(new Generic(idPerfil, nombrePerfil));
                                }

                                String nombreRol = rol.getString("name");
                                if (nombreRol.equals("Punto de Venta")) {
                                    pdvList = new ArrayList<>();
                                    pdvList = listPerfiles;
                                } else if (nombreRol.equals("Vendedor de Zona")) {
                                    vendedorList = new ArrayList<>();
                                    vendedorList = listPerfiles;
                                } else if (nombreRol.equals("Responsable de Region")) {
                                    responsableRegionList = new ArrayList<>();
                                    responsableRegionList = listPerfiles;
                                } else if (nombreRol.equals("Distribuidor")) {
                                    distribuidorList = new ArrayList<>();
                                    distribuidorList = listPerfiles;
                                }
                            }

                            // Runs only when at least one role came back, so an empty "roles"
                            // array leaves every panel visible with empty spinners.
                            cargarCombos();
                        }

                    } else if (respuesta.equals("ERROR")) {
                        // Server errors are shown in a dialog from Util that also finishes this
                        // activity. Any other "respuesta" value does nothing.
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialogAndFinish(NuevoUsuarioActivity.this, context, "ERROR", Util.getMsjError(errores));
                    }
                } else {
                    // A null response means the request failed, so the user is offered a retry of
                    // this load.
                    dialogReintentar(TASK_OBTENERDATOS);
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
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }

    /**
     * Fetches the account's terminals from "Autogestion/ObtenerTerminales". It follows the same
     * pre, background and post steps as the other tasks and fills terminalesList and the terminal
     * spinner.
     */
    private class GetTerminales extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;

        @Override
        protected Void doInBackground(Void... params) {
            try {

                JSONObject jsonData = new JSONObject();
                // The logged-in user's id is sent here, not the edited user's id.
                jsonData.put("idusuario", session.getIdUsuario());
                jsonData.put("idcliente", idCliente);
                jsonData.put("idcurrentprofile", session.getRolProfile());

                res = Connection.executeMethod(jsonData, "Autogestion/ObtenerTerminales", "POST", session.getToken(), session);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();

            try {
                if (res != null) {
                    String respuesta = res.getString("respuesta");
                    if (respuesta.equals("OK")) {
                        JSONArray lista= res.getJSONArray("listaterminales");

                        // terminalesList is created only for a non-empty response, so the radio
                        // handlers fetch again after an empty or failed load.
                        if (lista.length() > 0) {
                            terminalesList = new ArrayList<>();

                            for (int i=0; i<lista.length(); i++) {
                                JSONObject obj=lista.getJSONObject(i);

                                int idTerminal = obj.getInt("id");
                                String nombreterminal = obj.getString("name");

                                // Ids are stored as text so they can be compared with
                                // idTerminalSelected.
                                terminalesList.add(new Generic(String.valueOf(idTerminal), nombreterminal));
                            }

                            cargarComboTerminal();
                        }
                        else{
                            // No terminals means a terminal user cannot be created here, so the
                            // dialog finishes the activity.
                            Util.showAlertDialogAndFinish(NuevoUsuarioActivity.this, context, getResources().getString(R.string.app_name), "No existen terminales");
                        }

                    } else if (respuesta.equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");
                        // This Util variant takes the activity and an error status. The screen
                        // only closes if that helper finishes it.
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, NuevoUsuarioActivity.this);
                    }
                } else {
                    // A null response offers a retry of the terminal fetch.
                    dialogReintentar(TASK_GETTERMINALES);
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
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }

    /**
     * Saves the user through "Autogestion/GuardarUsuario". The constructor takes a snapshot of the
     * form values, and doInBackground adds the shared ids, type and selected profiles to the
     * request.
     */
    private class GuardarUsuario extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;
        private String name, pass, nombreCompleto, email;
        private boolean habilitado, debeCambiarClave, bloqueado;

        public GuardarUsuario(String name, String pass, String nombreCompleto, String email, boolean habilitado, boolean debeCambiarClave, boolean bloqueado) {
            this.name = name;
            this.pass = pass;
            this.nombreCompleto = nombreCompleto;
            this.email = email;
            this.habilitado = habilitado;
            this.debeCambiarClave = debeCambiarClave;
            this.bloqueado = bloqueado;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject jsonData = new JSONObject();
                // Integer.parseInt throws on a non-numeric id. The catch below then leaves res
                // null, so the retry dialog appears.
                jsonData.put("idcuenta", Integer.parseInt(idCliente));
                jsonData.put("tipousuario", tipoUsuario);
                // Type 0 always sends terminal 0, and type 1 sends the selected terminal. Any
                // other type leaves "idterminal" out.
                if (tipoUsuario == 0)
                    jsonData.put("idterminal", 0);
                else if (tipoUsuario == 1)
                    jsonData.put("idterminal", Integer.parseInt(idTerminalSelected));

                jsonData.put("password", pass);
                jsonData.put("nombrecompleto", nombreCompleto);
                jsonData.put("email", email);
                jsonData.put("habilitado", habilitado);
                jsonData.put("bloqueado", bloqueado);
                jsonData.put("debecambiarclave", debeCambiarClave);
                // The selected profiles are collected when the request is built, so they reflect
                // the spinners at that moment.
                jsonData.put("perfiles", getProfiles());

                // An id of 0 creates a new user. A parsed id updates the user being edited.
                if (isEdicion)
                    jsonData.put("id", Integer.parseInt(idUsuario));
                else
                    jsonData.put("id", 0);

                jsonData.put("name", name);

                // The user fields are nested under "usuario", next to the caller's current profile
                // id.
                JSONObject data = new JSONObject();
                data.put("usuario", jsonData);
                data.put("idcurrentprofile", session.getRolProfile());

                res = Connection.executeMethod(data, "Autogestion/GuardarUsuario", "POST", session.getToken(), session);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();

            try {

                if (res != null) {
                    String respuesta = res.getString("respuesta");
                    if (respuesta.equals("OK")) {
                        // Both success messages use the dialog whose OK button finishes this
                        // activity.
                        if (!isEdicion) {
                            showAlertDialog(context, context.getString(R.string.app_name), "Usuario creado correctamente", true, NuevoUsuarioActivity.this);
                        } else {
                            showAlertDialog(context, context.getString(R.string.app_name), "Cambios de usuario guardados correctamente", true, NuevoUsuarioActivity.this);
                        }
                    } else if (respuesta.equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, NuevoUsuarioActivity.this);
                    }
                } else {
                    // A null response offers a retry, which re-reads the fields and marks the
                    // session as retrying.
                    dialogReintentar(TASK_GUARDARUSUARIO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Adds each role's selected profile id as an integer, in the order point of sale, zone
         * seller, region manager, distributor. Null ids are skipped, so with only "12" and "40"
         * selected the array is [12, 40]. A non-numeric id throws, and the exception reaches
         * doInBackground's catch.
         */
        public JSONArray getProfiles() {
            JSONArray perfiles = new JSONArray();

            if (idPdvSelected != null) {
                perfiles.put(Integer.parseInt(idPdvSelected));
            }
            if (idVendedorSelected != null) {
                perfiles.put(Integer.parseInt(idVendedorSelected));
            }
            if (idResponsableRegionSelected != null) {
                perfiles.put(Integer.parseInt(idResponsableRegionSelected));
            }
            if (idDistribuidorSelected != null) {
                perfiles.put(Integer.parseInt(idDistribuidorSelected));
            }

            return perfiles;
        }

        /**
         * Same modal, non-cancellable progress dialog as the other tasks, so a save cannot be
         * started twice from the form.
         */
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
