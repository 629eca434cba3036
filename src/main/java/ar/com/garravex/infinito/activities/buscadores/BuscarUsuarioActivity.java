/*
 * Searches the users of a client account on the server and lists them, with a local filter in the
 * action bar. onCreate applies the session role's theme, binds the views and reads
 * idClienteSelected from the intent extras. Tapping llBuscar with at least three characters starts
 * GetUsuarios, which posts the query to Usuario/BuscarUsuariosPorCuenta and turns the answer into
 * usuarioList. cargarListaUsuario then binds that list. The search view only filters the adapter
 * built from the last result, and it restores allUsuarioList when its text is cleared.
 */
package ar.com.garravex.infinito.activities.buscadores;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.Usuario;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuscarUsuarioActivity extends AppCompatActivity {

    private EditText etBuscar;
    private ListView lv;
    private AdapterBuscarUsuario adapter;
    private Context context;
    private SessionManager session;
    private String rol;
    private LinearLayout llBuscar;
    /**
     * usuarioList holds the latest server result; allUsuarioList is set to the same list in
     * cargarListaUsuario and is what blank search queries go back to.
     */
    private ArrayList<Usuario> usuarioList,allUsuarioList;
    /**
     * Zero, which is also what a missing extra gives, makes GetUsuarios send the session's own
     * client id instead.
     */
    private int idClienteSelected;



    /**
     * Must run after usuarioList is filled; it records the list as the unfiltered copy and
     * installs a fresh adapter, replacing any earlier results, so the search listeners have
     * something to filter.
     */
    public void cargarListaUsuario(){

        allUsuarioList = usuarioList;
        adapter = new AdapterBuscarUsuario(usuarioList, context, this);
        lv.setAdapter(adapter);



    }


    /**
     * Shown when the search got no response at all; Reintentar repeats the search with the current
     * text under the same three-character minimum, Cancelar only closes the dialog.
     */
    public void dialogReintentar()    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {


            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                if (etBuscar.getText().toString().length()>=3) {
                    new GetUsuarios(etBuscar.getText().toString()).execute();
                } else {
                    Toast.makeText(context, "Debe ingresar al menos tres letras",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the inner task and the listeners can build dialogs and toasts against this
        // activity.
        context = this;
        session = new SessionManager(this);

        //Recuperar rol activo
        rol = session.getRolActivo();
        // Applied before setContentView so the layout inflates with the role's theme.
        Util.setThemeRol(context, rol);

        setContentView(R.layout.activity_buscar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        //ET
        etBuscar = (EditText) findViewById(R.id.etBuscar);
        llBuscar = (LinearLayout) findViewById(R.id.llBuscar);

        //Lista
        lv = (ListView) findViewById(R.id.listView);

        etBuscar.setHint("Buscar usuario");


        llBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Raw length, spaces included, so "ab " passes while "ab" shows the toast.
                if (etBuscar.getText().toString().length()>=3){

                    new GetUsuarios(etBuscar.getText().toString()).execute();

                } else {
                    Toast.makeText(context, "Debe ingresar al menos tres letras",
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        //Obtener el idCliente seleccionado enviado en el intent
        Bundle bundle = getIntent().getExtras();
        // The bundle's getInt yields 0 when the key is absent, which selects the session client in
        // the request.
        idClienteSelected = bundle.getInt("idClienteSelected");


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_buscar, menu);
        // Any failure setting up the search view is only printed; the menu is still shown.
        try {
            MenuItem item = menu.findItem(R.id.buscar);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // adapter stays null until the first successful search, so queries typed
                    // before that are ignored.
                    if (adapter == null) {
                        return true;
                    }
                    // A non-blank query resets the adapter to its full data before filtering, so
                    // each filter starts from the whole result rather than from the previous
                    // filter.
                    if (query.trim().length() > 0) {
                        adapter.resetData();
                        if (query.length() > 0) {
                            adapter.getFilter().filter(query);
                        } else {
                            usuarioList = allUsuarioList;
                            adapter = new AdapterBuscarUsuario(usuarioList, context, BuscarUsuarioActivity.this);
                            lv.setAdapter(adapter);
                        }

                    } else {
                        // A blank query drops any filter by rebuilding the adapter over
                        // allUsuarioList.
                        usuarioList = allUsuarioList;
                        adapter = new AdapterBuscarUsuario(usuarioList, context, BuscarUsuarioActivity.this);
                        lv.setAdapter(adapter);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Same rules as on submit, applied on every keystroke so the list narrows
                    // while typing.
                    if (adapter == null) {
                        return true;
                    }
                    if (newText.trim().length() > 0) {
                        adapter.resetData();
                        if (newText.length() > 0) {
                            adapter.getFilter().filter(newText);
                        } else {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        usuarioList = allUsuarioList;
                        adapter = new AdapterBuscarUsuario(usuarioList, context, BuscarUsuarioActivity.this);
                        lv.setAdapter(adapter);
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }




    /**
     * onPreExecute shows a non-cancelable progress dialog, doInBackground calls the server, and
     * onPostExecute dismisses the dialog and reads the reply. res stays null when the call throws,
     * which leads to the retry dialog.
     */
    private class GetUsuarios extends AsyncTask<Void,Void,Void>
    {
        private ProgressDialog dialog;
        private String text;
        private JSONObject res;

        public GetUsuarios(String text) {
            this.text = text;
        }


        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject jData=new JSONObject();
                // Uses the client chosen by the caller when one was passed, otherwise the
                // logged-in session's client.
                if (idClienteSelected!=0) {
                    jData.put("idcliente",idClienteSelected);
                } else {
                    jData.put("idcliente", session.getIdCliente());
                }
                jData.put("texto",text);

                jData.put("idcurrentprofile", session.getRolProfile());

                res = Connection.executeMethod(jData, "Usuario/BuscarUsuariosPorCuenta", "POST",
                        session.getToken(), session);

            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();

            try {
                // The reply's "respuesta" decides the path: "OK" loads the list, "ERROR" shows the
                // server's messages, and any other value only closes the progress dialog.
                if (res!=null) {
                    String respuesta=res.getString("respuesta");
                    if (respuesta.equals("OK")) {
                        JSONArray jUsuarios=res.getJSONArray("listausuarios");

                        // An empty array shows a toast and leaves the previously displayed list
                        // untouched.
                        if (jUsuarios.length()>0){
                            usuarioList = new ArrayList<Usuario>();
                            for (int i = 0; i <jUsuarios.length(); i++) {
                                JSONObject jo=jUsuarios.getJSONObject(i);
                                String email=jo.getString("email");
                                String name=jo.getString("name");
                                int id=jo.getInt("id");
                                // The numeric id is stored as text, e.g. 42 becomes "42".
                                Usuario usuario=new Usuario(email,String.valueOf(id),name);
                                usuarioList.add(usuario);
                            }

                            if (usuarioList.size()>0) {
                                cargarListaUsuario();
                            }
                        } else {
                            Toast.makeText(context, "No se encontraron usuarios",
                                    Toast.LENGTH_SHORT).show();
                        }


                    } else if (respuesta.equals("ERROR")) {
                        JSONArray errors = res.getJSONArray("errores");
                        String msgError = Util.getMsjError(errors);
                        Util.showAlertDialog(context, "ERROR", msgError, false, BuscarUsuarioActivity.this);
                    }
                }  else {
                    // No reply means the request failed before a response arrived, so the user is
                    // offered a retry.
                    dialogReintentar();
                }
            }  catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //loading
            dialog = new ProgressDialog(context );
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();

        }
    }

}
