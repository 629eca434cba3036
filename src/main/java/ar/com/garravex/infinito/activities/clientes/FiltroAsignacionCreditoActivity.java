/*
 * Lets the user choose the filters for the client credit assignment list and then opens
 * ListaClienteAsigCreditoActivity with them. The three checkbox states and the id of the role
 * picked in the spinner are passed as intent extras. The spinner is filled from
 * Controlador.getRolesPorNivel with the session's profile role. Spinner positions match rolList
 * indices, so the selection listener can map a position straight to a Rol id.
 */
package ar.com.garravex.infinito.activities.clientes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.ListaClienteAsigCreditoActivity;
import ar.com.garravex.infinito.classes.Rol;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.ArrayList;

public class FiltroAsignacionCreditoActivity extends AppCompatActivity {
    private CheckBox cbIncluyeInactivos, cbOcultar, cbRolUnico;
    private Spinner spTipoCuenta;
    private Context context;
    private String rol = "";
    private SessionManager session;
    private Button btnFiltrar;
    /**
     * These fields are overwritten from the checkboxes on every click, so they only ever hold the
     * values of the last press.
     */
    private boolean isIncluyeInactivos, isOcultar, isRolUnico;
    /**
     * Stays null until the spinner reports a selection; with an empty role list that never
     * happens, and the extra is sent as null.
     */
    private String idRolSelected;
    /**
     * Kept as a field so the selection listener can turn a spinner position back into a Rol.
     */
    private ArrayList<Rol> rolList;
    private Controlador controlador;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = new SessionManager(this);
        // The active role is read first because both the theme and the button styling below take
        // it.
        rol = session.getRolActivo();
        controlador = new Controlador(context);
        Util.setThemeRol(context,rol);
        setContentView(R.layout.activity_filtro_asignacion_credito);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Keeps the soft keyboard hidden when the screen opens, since the screen has no text
        // input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        cbIncluyeInactivos = (CheckBox) findViewById(R.id.cbIncluyeInactivos);
        cbOcultar = (CheckBox) findViewById(R.id.cbOcultar);
        cbRolUnico = (CheckBox) findViewById(R.id.cbRolUnico);
        spTipoCuenta = (Spinner) findViewById(R.id.spTipoCuenta);
        btnFiltrar = (Button) findViewById(R.id.btnFiltrar);
        Util.setStyleButton(context,rol,btnFiltrar);

        btnFiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checkbox states are read at click time, not on change, so toggling without
                // pressing Filtrar has no effect.
                if(cbIncluyeInactivos.isChecked()){
                    isIncluyeInactivos = true;
                }
                else isIncluyeInactivos = false;
                if(cbOcultar.isChecked()){
                    isOcultar = true;
                }
                else isOcultar = false;
                if(cbRolUnico.isChecked()){
                    isRolUnico = true;
                }
                else isRolUnico = false;

                Intent intent = new Intent(FiltroAsignacionCreditoActivity.this, ListaClienteAsigCreditoActivity.class);
                intent.putExtra("isIncluyeInactivos",isIncluyeInactivos);
                intent.putExtra("isOcultar",isOcultar);
                intent.putExtra("isRolUnico",isRolUnico);
                // Sent as a String extra, so the list screen must read it with getStringExtra and
                // cope with null.
                intent.putExtra("idRolSelected",idRolSelected);
                startActivity(intent);
            }
        });
        // The profile role, not the active role read earlier, decides which roles are offered.
        String rolCurrent = session.getRolProfile();
        rolList = (ArrayList<Rol>)controlador.getRolesPorNivel(rolCurrent);
        ArrayList<String>rolStr = new ArrayList<String>();
        // Names are added in list order, so spinner position i is also index i in rolList.
        for (int i=0;i<rolList.size();i++){
            rolStr.add(rolList.get(i).getNombre());
        }
        ArrayAdapter customer = new ArrayAdapter<String>(context, R.layout.spinner_customer, rolStr);
        spTipoCuenta.setAdapter(customer);
        spTipoCuenta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Relies on the same-order mapping: position i selects rolList.get(i).
                idRolSelected = rolList.get(i).getId();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        switch(id){
            // The action bar up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
