/*
 * Builds the screen that creates a terminal for a client, or enables an existing one when launched
 * in edit mode. onCreate binds the form, reads the intent extras and starts
 * ObtenerDatosGestionTerminal. That task posts to the server for the terminal and printer type
 * lists, plus the stored terminal when editing, fills the form and then calls cargarCombos to
 * build both spinners. The locality is picked in ListaLocalidadActivity and comes back through
 * onActivityResult. The button runs crearTerminal, which validates the form and starts
 * CrearTerminal to post it. A null server response opens dialogReintentar, which reruns the
 * request that failed. Selected ids live as strings in activity fields shared by the listeners and
 * both tasks.
 */
package ar.com.garravex.infinito.activities.clientes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.ListaLocalidadActivity;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.classes.Localidad;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NuevaTerminalActivity extends AppCompatActivity {

    private Spinner spTipoTerminal;
    private Spinner spTipoImpresora;
    private EditText etNombre;
    private EditText etClave;
    private EditText etCodigoPostal;
    private EditText etBarrio;
    private EditText etCalle;
    private EditText etCalleY;
    private EditText etNumero;
    private EditText etPiso;
    private EditText etDepartamento;
    private EditText etEsquina;
    private EditText etCalleEntre;
    /**
     * Filled by ObtenerDatosGestionTerminal from the "tiposterminales" array. It stays null when
     * the server sends an empty array on the first load, and cargarCombos then leaves the spinner
     * without an adapter.
     */
    private ArrayList<Generic> tiposTerminales;
    private ArrayList<Generic> tiposImpresoras;
    private TextView tvLocalidad;
    private Button btnCrear;

    /**
     * Read from the "codTerminal" extra only in edit mode. It is sent as "idterminal" when loading
     * and as "id" when saving.
     */
    private int idTerminal;
    /**
     * Chosen terminal type id as text. The spinner listener sets it, or the loaded terminal sets
     * it in edit mode before cargarCombos runs, so it also serves as the preselection.
     * crearTerminal parses it to an int and uses 0 when it is null or empty.
     */
    private String idTipoTerminalSelected;
    /**
     * Set together with the tvLocalidad text in onActivityResult, or from the server's
     * "idlocalidad" in edit mode. crearTerminal parses it only when tvLocalidad shows text.
     */
    private String idLocalidadSelected;
    private String idTiposImpresorasSelected;
    private CheckBox cbHabilitada;
    private CheckBox cbCorteAutomatico;
    private CheckBox cbUsarDomicilioCuenta;
    
    private Context context;
    /**
     * Action codes passed to dialogReintentar so its retry button knows which request to repeat.
     */
    private final static int TASK_CREARTERMINAL         = 0;
    private final static int TASK_OBTENERDATOS          = 1;

    /**
     * Active role from the session, used to theme the activity and style its title blocks and
     * button.
     */
    private String rol = "";

    private LinearLayout llContentUbicacion;
    private LinearLayout llTitle1;
    private LinearLayout llTitle2;
    /**
     * Comes from the "idUserSelected" extra and is replaced in edit mode by the server's
     * "idclienteterminal". It must hold a decimal integer by the time crearTerminal parses it.
     */
    private String idCliente;
    /**
     * Read from the "isEdicion" extra. It switches the title and button text, hides the
     * account-address checkbox, locks the type and name, and makes both tasks send idTerminal
     * instead of an empty id.
     */
    boolean editing= false;
    
    private Controlador controlador;
    private SessionManager session;

    /**
     * The only button closes act, so the activity finishes only after the user acknowledges the
     * message. CrearTerminal uses this after a successful save.
     */
    public static void showAlertDialogAndFinish(final Activity act, final Context cont, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cont);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(R.mipmap.ic_launcher_infinito);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                act.finish();
            }
        });
        builder.show();
    }

    /**
     * Builds each spinner only when its list is non-empty. Labels come from Util.getGenericSpinner
     * in list order, so spinner position i maps to list index i in the listeners. This must run
     * after the ids to preselect are set, which is why the data task calls it last.
     */
    public void cargarCombos() {
        if(this.tiposTerminales != null && this.tiposTerminales.size() > 0) {

            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_customer,Util.getGenericSpinner(this.tiposTerminales));
            spTipoTerminal.setAdapter(adapter);
            spTipoTerminal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Keeps the selected id in step with the spinner position, so crearTerminal
                    // reads the current choice without querying the spinner.
                    NuevaTerminalActivity.this.idTipoTerminalSelected = NuevaTerminalActivity.this.tiposTerminales.get(position).getId();

                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            //preseleccion
            if(this.idTipoTerminalSelected != null){
                // Scans the whole list without breaking, so with repeated ids the last match wins.
                // When nothing matches, currPos stays 0 and the first item is selected. Example:
                // ids "1","3","7" with "3" selected give currPos 1.
                int currPos = 0;
                for(int i=0; i< this.tiposTerminales.size();i++){
                    if(this.idTipoTerminalSelected.equals(this.tiposTerminales.get(i).getId())){
                        currPos=i;
                    }
                }
                spTipoTerminal.setSelection(currPos);
            }
        }
        if(this.tiposImpresoras != null && this.tiposImpresoras.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_customer, Util.getGenericSpinner(this.tiposImpresoras));
            spTipoImpresora.setAdapter(adapter);
            spTipoImpresora.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    NuevaTerminalActivity.this.idTiposImpresorasSelected = NuevaTerminalActivity.this.tiposImpresoras.get(position).getId();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            //preseleccion
            if(this.idTiposImpresorasSelected != null){
                // Same preselection as for terminal types. An id that is not in the printer list
                // falls back to position 0.
                int currPos = 0;
                for(int i=0; i< this.tiposImpresoras.size();i++){
                    if(this.idTiposImpresorasSelected.equals(this.tiposImpresoras.get(i).getId())){
                        currPos = i;
                    }
                }
                spTipoImpresora.setSelection(currPos);
            }
        }
    }
    /**
     * Reads every field into locals, converts ids to ints, validates, and on success starts
     * CrearTerminal and returns. Every failed check ends in one toast and no request. The retry
     * dialog calls this again, so a retry re-reads and re-validates the current form rather than
     * resending the old values.
     */
    public void crearTerminal(){
        String name = null;
        if(etNombre.getText()!=null){
            name = etNombre.getText().toString();
        }
        // 0 stands for no terminal type chosen. It happens only before the spinner has reported a
        // selection.
        int idTipoTerminal = 0;
        if(this.idTipoTerminalSelected != null && !this.idTipoTerminalSelected.equals("")){
            idTipoTerminal = Integer.parseInt(this.idTipoTerminalSelected);
        }

        String clave = null;
        if(etClave.getText()!=null){
            clave = etClave.getText().toString();
        }

        int idTiposImpresoras = 0;
        if(this.idTiposImpresorasSelected != null && !this.idTiposImpresorasSelected.equals("")){
            idTiposImpresoras = Integer.parseInt(this.idTiposImpresorasSelected);
        }

        // Integer.parseInt throws NumberFormatException on null or non-numeric text, so idCliente
        // must already be a decimal string here.
        int idClienteTerminal = Integer.parseInt(this.idCliente);

        boolean habilitada = cbHabilitada.isChecked();
        boolean corteautomatico = cbCorteAutomatico.isChecked();
        boolean domiciliocuenta = cbUsarDomicilioCuenta.isChecked();

        // -1 is sent when no locality has been chosen. Any text in tvLocalidad counts as chosen,
        // and idLocalidadSelected is always assigned alongside that text.
        int idlocalidad = -1;
        if(tvLocalidad.getText() != null && tvLocalidad.getText().toString().length() > 0){
            idlocalidad = Integer.parseInt(this.idLocalidadSelected);
        }

        String calle = null;
        if(etCalle.getText()!=null){
            calle = etCalle.getText().toString();
        }
        String direccionNumero = null;
        if(etNumero.getText()!=null){
            direccionNumero = etNumero.getText().toString();
        }
        String codPostal = null;
        if(etCodigoPostal.getText()!=null){
            codPostal = etCodigoPostal.getText().toString();
        }
        String barrio = null;
        if(etBarrio.getText()!=null){
            barrio = etBarrio.getText().toString();
        }
        String piso = null;
        if(etPiso.getText()!=null){
            piso = etPiso.getText().toString();
        }

        String departamento = null;
        if(etDepartamento.getText()!=null){
            departamento = etDepartamento.getText().toString();
        }
        String esquina = null;
        if(etEsquina.getText()!=null){
            esquina = etEsquina.getText().toString();
        }
        String calleEntre = null;
        if(etCalle.getText()!=null){
            calleEntre = etCalleEntre.getText().toString();
        }
        String calleY = null;
        if(etCalleY.getText()!=null){
            calleY = etCalleY.getText().toString();
        }

        // Assigned on every path that reaches toast.show. Both branches that start the task return
        // before it.
        Toast toast;

        // Two rule sets. With its own address, clave, calle, número and código postal must be
        // non-empty. With the account address, only clave is required. In both, the name needs at
        // least 4 characters that pass validarNombre. Example: "ab-1" passes, "abc" fails on
        // length and "ab 1" fails on the space.
        if(!cbUsarDomicilioCuenta.isChecked()){
            if(clave != null && clave.length() > 0 && calle != null && calle.length() > 0 && direccionNumero.length() > 0 && codPostal != null && codPostal.length()> 0){
                if(name.length() < 4 || !validarNombre(name)) {
                    toast = Toast.makeText(context, "Revise el nombre de la terminal", Toast.LENGTH_SHORT);
                }else {
                    // The 0 before name fills CrearTerminal's id parameter. The request takes its
                    // "id" from editing and idTerminal instead.
                    new CrearTerminal( idTipoTerminal, clave, idTiposImpresoras, idClienteTerminal , habilitada,  corteautomatico,  domiciliocuenta,  idlocalidad, calle ,  direccionNumero,  codPostal, 0, name, barrio, piso, departamento, esquina, calleEntre, calleY).execute();
                    return;
                }
            }else{
                toast = Toast.makeText(context, "Faltan completar campos", Toast.LENGTH_SHORT);
            }
        }else{
            if(clave != null && clave.length() > 0){
                if(name.length() < 4 || !validarNombre(name)) {
                    toast = Toast.makeText(context, "Revise el nombre de la terminal", Toast.LENGTH_SHORT);
                }else {
                    // Same call as the own-address branch. The address values are still sent as
                    // typed even though the account address is selected.
                    new CrearTerminal( idTipoTerminal, clave, idTiposImpresoras, idClienteTerminal , habilitada,  corteautomatico,  domiciliocuenta,  idlocalidad, calle ,  direccionNumero,  codPostal, 0, name, barrio, piso, departamento, esquina, calleEntre, calleY).execute();
                    return;
                }

            }else{
                toast = Toast.makeText(context, "Faltan completar campos", Toast.LENGTH_SHORT);
            }

        }
        toast.show();
    }
    /**
     * Shown when a task got no response. Reintentar repeats the failed action: a save goes back
     * through crearTerminal, a load reruns ObtenerDatosGestionTerminal. Cancelar warns the user to
     * check the earlier operation and reloads the screen data in both cases.
     */
    public void dialogReintentar(final int action){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder( context);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage("Error de conexión");
        alertDialog.setIcon(R.drawable.ic_error_black_24dp);
        
        alertDialog.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(context,"Verifique el estado de la operación anterior",Toast.LENGTH_LONG).show();
                        new ObtenerDatosGestionTerminal().execute();

                    }
                });
        alertDialog.setPositiveButton("Reintentar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(action == TASK_CREARTERMINAL){
                            // The session retry flag is set before crearTerminal runs. It stays
                            // set even if validation stops the new request.
                            session.setIsApiRetry("true");
                            crearTerminal();
                        }else if (action == TASK_OBTENERDATOS){
                            new ObtenerDatosGestionTerminal().execute();
                        }
                    }
                });
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Makes the action-bar up arrow, enabled in onCreate, behave like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the one used when tvLocalidad opens ListaLocalidadActivity. The
        // result carries a Serializable Localidad under "localidad". Its name is shown and its id
        // is kept for crearTerminal.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Localidad localidad = (Localidad)data.getSerializableExtra("localidad");
            tvLocalidad.setText(localidad.getNombre());
            this.idLocalidadSelected = localidad.getId();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first because the dialogs, toasts and both tasks build their UI with this context.
        context=this;
        this.session  = new SessionManager(NuevaTerminalActivity.this);
        this.rol = session.getRolActivo();

        // Runs before setContentView so whatever it applies to the activity is in place when the
        // layout inflates.
        Util.setThemeRol(context,rol);

        this.setContentView(R.layout.activity_nueva_terminal);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Keeps the keyboard closed when the screen opens, even though the form starts with text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.spTipoTerminal     =  (Spinner)    findViewById(R.id.spTipoTerminal);
        this.spTipoImpresora    =  (Spinner)    findViewById(R.id.spTipoImpresora);
        this.etNombre           =  (EditText)   findViewById(R.id.etNombre);
        this.etClave            =  (EditText)   findViewById(R.id.etClave);
        this.etCodigoPostal     =  (EditText)   findViewById(R.id.etCodPostal);
        this.etBarrio           =  (EditText)   findViewById(R.id.etBarrio);
        this.etCalle            =  (EditText)   findViewById(R.id.etCalle);
        this.etCalleY           =  (EditText)   findViewById(R.id.etCalleY);
        this.etNumero           =  (EditText)   findViewById(R.id.etNumero);
        this.etPiso             =  (EditText)   findViewById(R.id.etPiso);
        this.etDepartamento     =  (EditText)   findViewById(R.id.etDpartamento);
        this.etEsquina          =  (EditText)   findViewById(R.id.etEsquina);
        this.etCalleEntre       =  (EditText)   findViewById(R.id.etCalleEntre);
        this.llTitle1           =  (LinearLayout) findViewById(R.id.llTitle);
        this.llTitle2           =  (LinearLayout) findViewById(R.id.llTitle2);

        Util.setStyleCardViewSaldo(context,rol,llTitle1);
        Util.setStyleCardViewSaldo(context,rol,llTitle2);

        this.cbHabilitada           =  (CheckBox)      findViewById(R.id.cbHabilitada);
        this.cbCorteAutomatico      =  (CheckBox)      findViewById(R.id.cbCorteAutomatico);
        this.cbUsarDomicilioCuenta  =  (CheckBox)      findViewById(R.id.cbUsarDomicilioCuenta);
        this.llContentUbicacion     =  (LinearLayout)  findViewById(R.id.llContentUbicacion);
        this.tvLocalidad            =  (TextView)      findViewById(R.id.tvLocalidad);
        this.btnCrear               =  (Button)        findViewById(R.id.btnCrear);
        Util.setStyleButton(context,rol,btnCrear);


        // The launching intent must carry extras: getExtras() is dereferenced directly. A missing
        // "isEdicion" key reads as false, which means create mode.
        this.editing = this.getIntent().getExtras().getBoolean("isEdicion");
        if(this.editing){
            setTitle("Habilitar terminal");
            this.idTerminal = this.getIntent().getExtras().getInt("codTerminal");
            btnCrear.setText("Habilitar terminal");
            this.cbUsarDomicilioCuenta.setVisibility(View.GONE);
        }else{
            // Only in create mode: ticking the checkbox hides the address block because the
            // account's address is used, and unticking shows it again.
            this.cbUsarDomicilioCuenta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(cbUsarDomicilioCuenta.isChecked()){
                        llContentUbicacion.setVisibility(View.GONE);
                    }else{
                        llContentUbicacion.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        
       
        // The load starts before idCliente is read below. Its onPostExecute runs on the main
        // thread only after onCreate returns, so in edit mode the server's client id replaces this
        // extra.
        new ObtenerDatosGestionTerminal().execute();
        this.tvLocalidad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NuevaTerminalActivity.this.startActivityForResult(new Intent(NuevaTerminalActivity.this, ListaLocalidadActivity.class), 1);
            }
        });
        this.idCliente = this.getIntent().getExtras().getString("idUserSelected");
        // operación principal
        this.btnCrear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               crearTerminal();

            }
        });
        // Type and name stay fixed while editing, so only the remaining fields and flags can
        // change.
        if(this.editing){
            this.spTipoTerminal.setEnabled(false);
            this.etNombre.setEnabled(false);
        }
        // New terminals default to enabled. In edit mode the loaded "habilitada" value overwrites
        // this when the data task finishes.
        this.cbHabilitada.setChecked(true);
    }

    public void resetValues(){
    }
    /**
     * Accepts only ASCII letters, digits, '_' and '-', and returns false at the first other
     * character, such as a space or 'ñ'. An empty string returns true, so the length check in
     * crearTerminal is what rejects it.
     */
    public boolean validarNombre(String texto){
        int largo = texto.length();
        for(int i = 0; i < largo ; i++){
            char letra = texto.charAt(i);
            if(!((letra >= '0') && (letra <= '9')) &&  !((letra >= 'a') && (letra <= 'z')) &&  !((letra >= 'A') && (letra <= 'Z'))  && !(letra == '_') && !(letra == '-')){
                return false;
            }
        }
        return true;
    }
    /**
     * Carries a snapshot of the form values taken in crearTerminal. onPreExecute shows a
     * non-cancelable progress dialog, doInBackground posts the JSON, and onPostExecute dismisses
     * the dialog and routes the result.
     */
    private class CrearTerminal extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONObject res;
        private int idtipoterminal;
        private String clave;
        private int idTipoConexion;
        private int idTipoImpresora;
        private int idClienteTerminal;
        private boolean habilitada;
        private boolean corteautomatico;


        private boolean domiciliocuenta;
        private int idlocalidad;
        private String calle;
        private String direccionNumero;
        private String codPostal;
        private int id;
        private String name;
        private String barrio;
        private String piso;
        private String departamento;
        private String esquina;
        private String calleEntre;
        private String calleY;
        
        public CrearTerminal(int idtipoterminal, String clave, int idTipoImpresora, int idClienteTerminal, boolean habilitada, boolean corteautomatico, boolean domiciliocuenta, int idlocalidad, String calle, String direccionNumero, String codPostal, int id, String name, String barrio, String piso, String departamento, String esquina, String calleEntre, String calleY){
            this.idtipoterminal = idtipoterminal;
            this.clave = clave;
            this.idTipoImpresora = idTipoImpresora;
            this.idClienteTerminal = idClienteTerminal;
            this.habilitada = habilitada;
            this.corteautomatico = corteautomatico;
            this.domiciliocuenta = domiciliocuenta;
            this.idlocalidad = idlocalidad;
            this.calle = calle;
            this.direccionNumero = direccionNumero;
            this.codPostal = codPostal;
            this.id = id;
            this.name = name;
            this.barrio = barrio;
            this.piso = piso;
            this.departamento = departamento;
            this.esquina = esquina;
            this.calleEntre = calleEntre;
            this.calleY = calleY;
        }

        /**
         * Builds {"Terminal": {...}, "idcurrentprofile": profile} and posts it to
         * "Autogestion/GuardarTerminal" with the session token. Any exception is printed and
         * leaves res null, which onPostExecute treats as a connection error.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject parentObject = new JSONObject();
                parentObject.put("idtipoterminal", this.idtipoterminal);
                parentObject.put("clave", this.clave);

                parentObject.put("idtipoconexion", this.idTipoConexion);
                parentObject.put("idtipoimpresora", this.idTipoImpresora);
                parentObject.put("idclienteterminal", this.idClienteTerminal);
                parentObject.put("habilitada", this.habilitada);
                parentObject.put("corteautomatico", this.corteautomatico);
                parentObject.put("domiciliocuenta", this.domiciliocuenta);
                parentObject.put("idlocalidad",     this.idlocalidad);
                parentObject.put("calle", this.calle);
                parentObject.put("direccionnumero", this.direccionNumero);
                parentObject.put("codpostal", this.codPostal);
                parentObject.put("barrio", this.barrio);
                parentObject.put("piso", this.piso);
                parentObject.put("departamento", this.departamento);
                parentObject.put("esquina", this.esquina);
                parentObject.put("calleEntre", this.calleEntre);
                parentObject.put("calleY", this.calleY);
                // An existing terminal is identified by its numeric id. A new one is sent with an
                // empty string rather than 0.
                if(NuevaTerminalActivity.this.editing){
                    parentObject.put("id", NuevaTerminalActivity.this.idTerminal);
                }else{
                    parentObject.put("id", "");
                }
                parentObject.put("name",  name);
                JSONObject paramObject = new JSONObject();
                paramObject.put("Terminal", parentObject);
                paramObject.put("idcurrentprofile", NuevaTerminalActivity.this.session.getRolProfile());
                //Conexión al servicio local
                this.res = Connection.executeMethod(paramObject, "Autogestion/GuardarTerminal", "POST", session.getToken(), session);
            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Dismisses the progress dialog first. "OK" shows the success dialog that closes the
         * screen. "ERROR" shows the messages from "errores" and keeps the form open for
         * correction. Any other "respuesta" does nothing. A null res opens the retry dialog.
         */
        protected void onPostExecute(Void file_url) {
            super.onPostExecute(file_url);
            this.dialog.dismiss();
            try {
                if(res != null){
                    if(res.getString("respuesta").equals("OK")){
                        showAlertDialogAndFinish(NuevaTerminalActivity.this, context, context.getResources().getString(R.string.app_name),"Terminal creada correctamente");
                    }else if(res.getString("respuesta").equals("ERROR")){
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context,"ERROR", Util.getMsjError(errores), false,  NuevaTerminalActivity.this);
                    }
                }else{
                    dialogReintentar(TASK_CREARTERMINAL);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        /**
         * AsyncTask runs this on the main thread before doInBackground, so the dialog always
         * exists when onPostExecute dismisses it.
         */
        protected void onPreExecute(){
            super.onPreExecute();
            this.dialog = new ProgressDialog(context);
            this.dialog.setTitle(getString(R.string.app_name));
            this.dialog.setCancelable(false);
            this.dialog.setIcon(R.mipmap.ic_launcher_infinito);
            this.dialog.setMessage(getString(R.string.espere_dialog));
            this.dialog.show();
        }
    }
    /**
     * Loads the spinner lists and, in edit mode, the stored terminal, then fills the form. It runs
     * from onCreate and from both buttons of dialogReintentar.
     */
    private class ObtenerDatosGestionTerminal  extends AsyncTask<Void, Void, Void> {

        private JSONObject res;
        private ProgressDialog dialog;
        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject paramObject = new JSONObject();
               
                // Create mode sends an empty terminal id. The server still returns both type
                // lists.
                if(NuevaTerminalActivity.this.editing){
                    paramObject.put("idterminal",  NuevaTerminalActivity.this.idTerminal);
                }else{
                    paramObject.put("idterminal", "");
                }
                paramObject.put("idcurrentprofile", NuevaTerminalActivity.this.session.getRolProfile());
                //Conexión al servicio local
               
                this.res = Connection.executeMethod(paramObject,"Autogestion/ObtenerDatosGestionTerminal" , "POST", session.getToken(),session);

            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }
        /**
         * On "OK" it rebuilds the lists, fills the form in edit mode, then calls cargarCombos, so
         * the loaded ids act as preselection. On "ERROR", or on any exception while reading the
         * response, it shows an error and closes the screen. A null response opens the retry
         * dialog.
         */
        protected void onPostExecute(Void file_url) {
            super.onPostExecute(file_url);
            this.dialog.dismiss();
            try {
                if (this.res != null) {
                    if(res.getString("respuesta").equals("OK")){
                        // crear combos tipos terminales
                        JSONArray tiposterminales = res.getJSONArray("tiposterminales");
                        // Each list is replaced only when the array is non-empty. An empty array
                        // keeps the previous list, which is null on the first load.
                        if(tiposterminales.length() > 0){
                            tiposTerminales = new ArrayList<>();
                            for (int i=0;i<tiposterminales.length();i++){
                                JSONObject tipoterminal = tiposterminales.getJSONObject(i);
                                String id = tipoterminal.getString("id");
                                String name = tipoterminal.getString("name");
                                tiposTerminales.add(new Generic(id, name));
                            }
                        }
                        // crear combos tipos impresoras
                        JSONArray tiposimpresoras = res.getJSONArray("tiposimpresoras");
                        if(tiposimpresoras.length() > 0){
                            tiposImpresoras = new ArrayList<>();
                            for (int i=0;i<tiposimpresoras.length();i++){
                                JSONObject tipoimpresora = tiposimpresoras.getJSONObject(i);
                                String  id = tipoimpresora.getString("id");
                                String name = tipoimpresora.getString("name");
                                tiposImpresoras.add(new Generic(id, name));
                            }
                        }
                        // obtengo el detalle del cliente si la terminal existe
                        if(NuevaTerminalActivity.this.editing){
                            // org.json throws when "terminal" is missing. The exception is caught
                            // below, which shows an error and closes this screen.
                            JSONObject terminal = res.getJSONObject("terminal");
                            if(terminal!=null ){
                                etNombre.setText(terminal.getString("name"));
                                etClave.setText(terminal.getString("clave"));
                                // The ints become strings because cargarCombos compares them with
                                // Generic ids using equals. Example: 3 becomes "3".
                                String idtipoterminal =  String.valueOf(terminal.getInt("idtipoterminal"));
                                NuevaTerminalActivity.this.idTipoTerminalSelected = idtipoterminal;
                                String idtipoimpresora = String.valueOf(terminal.getInt("idtipoimpresora"));
                                NuevaTerminalActivity.this.idTiposImpresorasSelected = idtipoimpresora ;
                                NuevaTerminalActivity.this.idCliente = String.valueOf(terminal.getInt("idclienteterminal"))  ;

                                int id =  terminal.getInt("id");
                                cbHabilitada.setChecked(terminal.getBoolean("habilitada"));
                                cbCorteAutomatico.setChecked(terminal.getBoolean("corteautomatico"));
                                // The address block is shown while editing because the
                                // account-address checkbox is hidden in that mode.
                                llContentUbicacion.setVisibility(View.VISIBLE);

                                String nombreLocalidad = terminal.getString("nombrelocalidad");
                                // A JSON null comes back from getString as the text "null". That
                                // text is treated as no value, and the view keeps its current
                                // text.
                                if(nombreLocalidad != null && !nombreLocalidad.equals("null")){
                                    tvLocalidad.setText(terminal.getString("nombrelocalidad"));
                                }
                                // Read with getInt regardless of whether a locality name was
                                // shown, so a value that is not a number throws and closes the
                                // screen through the catch below.
                                NuevaTerminalActivity.this.idLocalidadSelected = String.valueOf(terminal.getInt("idlocalidad"))  ;

                                String calle = terminal.getString("calle");
                                if(calle != null && !calle.equals("null")){
                                    etCalle.setText(terminal.getString("calle"));
                                }
                                String direccionnumero = terminal.getString("direccionnumero");
                                if(direccionnumero != null && !direccionnumero.equals("null")){
                                    etNumero.setText(terminal.getString("direccionnumero"));
                                }
                                String codpostal= terminal.getString("codpostal");
                                if(codpostal != null && !codpostal.equals("null")){
                                    etCodigoPostal.setText(codpostal);
                                }
                                String barrio = terminal.getString("barrio");
                                if(barrio != null && !barrio.equals("null")){
                                    etBarrio.setText(terminal.getString("barrio"));
                                }
                                String piso = terminal.getString("piso");
                                if(piso != null && !piso.equals("null")){
                                    etPiso.setText(terminal.getString("piso"));
                                }
                                String departamento = terminal.getString("departamento");
                                if(departamento != null && !departamento.equals("null")){
                                    etDepartamento.setText(terminal.getString("departamento"));
                                }
                                String esquina = terminal.getString("esquina");
                                if(esquina != null && !esquina.equals("null")){
                                    etEsquina.setText(terminal.getString("esquina"));
                                }
                                String calleEntre = terminal.getString("calleEntre");
                                if(calleEntre != null && !calleEntre.equals("null")){
                                    etCalleEntre.setText(terminal.getString("calleEntre"));
                                }
                                String calleY = terminal.getString("calleY");
                                if(calleY != null && !calleY.equals("null")){
                                    etCalleY.setText(terminal.getString("calleY"));
                                }

                            }
                        }
                        // Runs after the preselection ids are set above, so each spinner opens on
                        // the stored type.
                        NuevaTerminalActivity.this.cargarCombos();
                    }else if(res.getString("respuesta").equals("ERROR")){
                        JSONArray errores = res.getJSONArray("errores");
                        // A server-reported error while loading closes the screen once the user
                        // dismisses the dialog, since the form cannot be built without the lists.
                        Util.showAlertDialogAndFinish(NuevaTerminalActivity.this,context,"ERROR", Util.getMsjError(errores));
                    }
                }else{
                    dialogReintentar(TASK_OBTENERDATOS);
                }
            }catch (Exception e){
                e.printStackTrace();
                Util.showAlertDialogAndFinish(NuevaTerminalActivity.this,context,"ERROR", "No se pudieron obtener los datos de la terminal");
            }
        }
        /**
         * Same non-cancelable progress dialog as CrearTerminal. It blocks input until
         * onPostExecute dismisses it.
         */
        protected void onPreExecute(){
            super.onPreExecute();
            this.dialog = new ProgressDialog(context);
            this.dialog.setTitle(getString(R.string.app_name));
            this.dialog.setCancelable(false);
            this.dialog.setIcon(R.mipmap.ic_launcher_infinito);
            this.dialog.setMessage(getString(R.string.espere_dialog));
            this.dialog.show();
        }
    }
}
