/*
 * Lets the user pick one client account by text search and then fetch that account's
 * retribuciones, filtered by product type and a view option, into a list screen. Tapping llBuscar
 * with at least three characters runs GetClientes, whose results open ListaClienteRelevamiento.
 * The pick comes back through onActivityResult, which stores idClienteSelected and nombrecliente
 * and writes the name into etBuscarCuenta. btnFiltrar then runs ObtenerRetribuciones with the
 * spinner selections, and a non-empty answer opens ListaRetribucionesActivity. Both tasks share
 * one retry dialog, and the reintentarRetribuciones flag, set just before it opens, decides which
 * request a retry repeats.
 */
package ar.com.garravex.infinito.fragments.clientes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.ListaClienteRelevamiento;
import ar.com.garravex.infinito.activities.listas.ListaRetribucionesActivity;
import ar.com.garravex.infinito.classes.ClienteRelevamiento;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.classes.Retribucion;
import ar.com.garravex.infinito.classes.Rol;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetribucionesFragment extends Fragment {

    /**
     * onActivityResult compares resultCode, not requestCode, with this value, so the client list
     * screen must finish with 200 as its result code for a pick to be taken.
     */
    public static final int CLIENTE_SELECTED = 200;

    private Spinner spTipoCuenta, spTipoProducto, spVer;
    private Controlador controlador;
    private Button btnFiltrar;

    private EditText etBuscarCuenta;
    private ArrayList<Rol> tiposCuentaList;
    private ArrayList<Generic> genericListTipoProducto, genericListFiltroVer;
    private Context context;
    private SessionManager session;
    private String rol;

    /**
     * The three spinner ids stay null until their spinner reports a selection. idClienteSelected
     * and nombrecliente are written only in onActivityResult and are never cleared, so they keep
     * the last pick across searches.
     */
    private String idTipoCuentaSelected, idTipoProductoSelected, idFiltroVerSelected, idClienteSelected, nombrecliente;

    private ArrayList<Retribucion> retribucionList;
    private ArrayList<ClienteRelevamiento> clienteList;

    private LinearLayout llBuscar;

    /**
     * Set by whichever task failed last, just before dialogReintentar opens: true repeats
     * ObtenerRetribuciones and false repeats the client search.
     */
    private boolean reintentarRetribuciones;

    public RetribucionesFragment() {
        // Required empty public constructor
    }

    /**
     * findItem results are used without a null check, so the menu built by the host activity must
     * contain all three ids. This fragment only hides them.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem itemActualizar = menu.findItem(R.id.actualizar);
        itemActualizar.setVisible(false);

        MenuItem itemDetalle = menu.findItem(R.id.detalleSaldo);
        itemDetalle.setVisible(false);

        MenuItem mensajes = menu.findItem(R.id.mensajes);
        mensajes.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.setHasOptionsMenu(false);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_retribuciones, container, false);
        // Turning the options menu on is what makes onCreateOptionsMenu run for this fragment.
        this.setHasOptionsMenu(true);
        spTipoCuenta = (Spinner) view.findViewById(R.id.sp_tipo_cuenta);
        spTipoProducto = (Spinner) view.findViewById(R.id.sp_tipo_de_producto);
        spVer = (Spinner) view.findViewById(R.id.sp_ver);
        etBuscarCuenta = (EditText) view.findViewById(R.id.etBuscarCuenta);
        btnFiltrar = (Button) view.findViewById(R.id.btnFiltrar);
        llBuscar = (LinearLayout) view.findViewById(R.id.llBuscar);

        // The host activity serves as the context for every toast, progress dialog and alert in
        // the fragment, including those shown from the AsyncTasks.
        context = getActivity();

        session = new SessionManager(context);
        rol = session.getRolActivo();
        controlador = new Controlador(context);

        Util.setStyleButton(context, rol, btnFiltrar);
        //--------------------------------------------------------
        // SPINNER FIELD ROL DE LA CUENTA
        //--------------------------------------------------------

        tiposCuentaList = (ArrayList<Rol>) controlador.getRolesPorNivel(session.getRolProfile());

        // Position i of this adapter must be element i of tiposCuentaList, because the listener
        // below looks the id up by spinner position.
        ArrayAdapter adapterRolCuenta = new ArrayAdapter(
                context,
                R.layout.spinner_customer,
                Util.getRolesSpinner(tiposCuentaList)
        );

        spTipoCuenta.setAdapter(adapterRolCuenta);

        spTipoCuenta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen role id is sent as idtipocuenta by GetClientes, so it narrows the
                // client search, not the retribution query.
                idTipoCuentaSelected = tiposCuentaList.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Tapping the search row runs the search on the text as it is at that moment.
        llBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getClientes();
            }
        });

        //------------------------------------------------------------------------------

        genericListTipoProducto = Util.getTiposProducto();

        // Labels come from genericListTipoProducto in the same order, so the listener can map
        // position straight to that list's id.
        ArrayAdapter adapterTipoProducto = new ArrayAdapter(
                context,
                R.layout.spinner_customer,
                Util.getGenericSpinner(genericListTipoProducto)
        );

        spTipoProducto.setAdapter(adapterTipoProducto);

        spTipoProducto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idTipoProductoSelected = genericListTipoProducto.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //-----------------------------------------------------------------------------------------

        genericListFiltroVer = (ArrayList<Generic>) Util.getComboVer();
        // The view-filter options follow the same position-to-id rule, and their id is sent as
        // idfiltrover.
        ArrayAdapter adapter = new ArrayAdapter(
                context,
                R.layout.spinner_customer,
                Util.getGenericSpinner(genericListFiltroVer)
        );

        spVer.setAdapter(adapter);

        spVer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idFiltroVerSelected = genericListFiltroVer.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        btnFiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the user edits the text after picking a client, it no longer equals
                // nombrecliente, and filtering is refused until a client is picked again.
                String textBuscado = etBuscarCuenta.getText().toString();

                if (textBuscado.length()>= 3 && idClienteSelected != null && textBuscado.equals(nombrecliente)){
                    // idClienteSelected is set only in onActivityResult, so the query runs only
                    // when a client was picked and the text still shows that client's name.
                    new ObtenerRetribuciones().execute();
                }else{
                    Toast.makeText(context, "Debe ingreser una cuenta", Toast.LENGTH_SHORT).show();
                }


            }
        });

        return view;
    }

    /**
     * Posts the picked client and the two filter ids, turns each returned row into a Retribucion,
     * and opens the list screen with them. The network call runs off the UI thread, and the
     * parsing runs on it.
     */
    private class ObtenerRetribuciones extends AsyncTask<Void, Void, Void>{

        /**
         * Stays null when executeMethod throws or returns nothing, and onPostExecute takes null as
         * a connection failure.
         */
        private JSONObject res;
        private ProgressDialog dialog;

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // Android's JSONObject.put drops the key when the value is null, so a spinner that
                // has not reported a selection yet leaves its key out of the request.
                JSONObject parametros = new JSONObject();
                parametros.put("idcliente", idClienteSelected);
                parametros.put("idtipoproducto", idTipoProductoSelected);
                parametros.put("idfiltrover",idFiltroVerSelected);
                parametros.put("idcurrentprofile", session.getRolProfile());

                res = Connection.executeMethod(
                        parametros,
                        "Cliente/ObtenerRetribuciones",
                        "POST",
                        session.getToken(),
                        session);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The dialog is dismissed before any parsing, so it closes even if the JSON below
            // throws.
            dialog.dismiss();

            try {

                if (res != null ){
                    if (res.getString("respuesta").equals("OK")){

                        JSONArray retribucionArray = res.getJSONArray("retribuciones");

                        // An empty array only shows a toast, and no screen opens.
                        if (retribucionArray.length() > 0){

                            retribucionList = new ArrayList<>();

                            for (int i = 0 ; i < retribucionArray.length(); i++){

                                JSONObject obj = retribucionArray.getJSONObject(i);

                                int idarticulo = obj.getInt("idarticulo");
                                String articulo = obj.getString("articulo");

                                // For a JSON null, getString gives the text "null", and the amount
                                // then becomes -1. For example, "importe": null gives -1, and
                                // "importe": 12.5 gives 12.5. Any later reader has to take -1 to
                                // mean no value.
                                String stringImporte = obj.getString("importe");
                                double importe = (stringImporte != null && !stringImporte.equals("null"))
                                        ? obj.getDouble("importe") :  -1;


                                int idrubro = obj.getInt("idrubro");
                                int idtiporetribucion = obj.getInt("idtiporetribucion");
                                String tiporetribucion = obj.getString("tiporetribucion");
                                String rubro = obj.getString("rubro");


                                // valormaximo and valor use the same null-to-minus-one rule as
                                // importe.
                                String stringValorMaximo = obj.getString("valormaximo");
                                double valormaximo = (stringValorMaximo != null && !stringValorMaximo.equals("null"))
                                        ? obj.getDouble("valormaximo") :  -1;

                                String stringvalor = obj.getString("valor");
                                double valor = (stringvalor != null && !stringvalor.equals("null"))
                                        ? obj.getDouble("valor") :  -1;

                                int idTipoProducto = obj.getInt("idtipoproducto");

                                Retribucion retribucion =
                                        new Retribucion(idarticulo,
                                                articulo,
                                                importe,
                                                idrubro,
                                                idtiporetribucion,
                                                tiporetribucion,
                                                rubro,
                                                valormaximo,
                                                valor,
                                                idTipoProducto);

                                retribucionList.add(retribucion);

                            }

                            // A fresh list is built on each successful query, so the list screen
                            // gets only this query's rows.
                            cargarRetribuciones(retribucionList);


                        }else{
                            Toast.makeText(context, "No se encontraron cuentas", Toast.LENGTH_SHORT).show();
                        }


                    }else if(res.getString("respuesta").equals("ERROR")){

                        JSONArray arrayErrores = res.getJSONArray("errores");
                        String msjError = Util.getMsjError(arrayErrores);
                        // The server's error array is joined into one message and shown in a
                        // single alert.
                        Util.showAlertDialog(context, context.getString(R.string.app_name),msjError,false,getActivity());

                    }
                }else{
                    // A null res means the request threw or returned nothing. Reintentar reruns
                    // this query.
                    reintentarRetribuciones = true;
                    dialogReintentar();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user cannot tap again while a request is in
            // flight.
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The id is stored even when the name is empty. In that case the text is not filled in, so
        // the btnFiltrar check still fails until the text equals the name.
        if (resultCode == CLIENTE_SELECTED){

            Bundle b = data.getExtras();

            //llenar el id del cliente
            idClienteSelected = b.getString("idCliente");

            nombrecliente = b.getString("cliente");

            if (nombrecliente != null && nombrecliente.length() > 0){
                etBuscarCuenta.setText(nombrecliente);
                // Putting the cursor at the end lets the user keep typing after the inserted name.
                etBuscarCuenta.setSelection(etBuscarCuenta.getText().length());
            }

        }
    }

    /**
     * Sends the found clients to the picker as a Serializable extra, and the pick comes back
     * through onActivityResult.
     */
    public void cargarClientes(ArrayList<ClienteRelevamiento> clienteList){

        Intent intent = new Intent();
        intent.setClass(getActivity(), ListaClienteRelevamiento.class);
        Bundle bundle = new Bundle();
        //el arrayList con los clientes
        bundle.putSerializable("clienteList", clienteList);
        //objeto que pasaremos mapeado entre actividades
        intent.putExtras(bundle);//Añadir el paquete
        startActivityForResult(intent, RetribucionesFragment.CLIENTE_SELECTED);//Iniciar la actividad

    }

    /**
     * Besides the rows, the list screen receives the client and product-type ids used for this
     * query. It is started without expecting a result.
     */
    public void cargarRetribuciones(ArrayList<Retribucion> retribucionesList){
        Intent intent = new Intent();
        intent.setClass(getActivity(), ListaRetribucionesActivity.class);
        Bundle bundle = new Bundle();
        //el arrayList con las retribuciones
        bundle.putSerializable("retribucionList", retribucionesList);
        bundle.putString("idCliente", idClienteSelected);
        bundle.putString("idTipoProducto", idTipoProductoSelected);
        //objeto que pasaremos mapeado entre actividades
        intent.putExtras(bundle);//Añadir el paquete
        startActivity(intent);
    }

    /**
     * OK only closes the dialog. Reintentar starts a new request, so it does not reuse the
     * finished AsyncTask, which cannot be executed twice.
     */
    public void dialogReintentar(){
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
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both tasks use this dialog, so a retry repeats whichever request failed last.
                if (reintentarRetribuciones) {
                    new ObtenerRetribuciones().execute();
                } else {
                    getClientes();
                }
            }
        });

        builder.show();
    }

    /**
     * Searches the accounts whose name matches the typed text and the chosen account type, then
     * hands the matches to the picker.
     */
    private class GetClientes extends AsyncTask<Void, Void, Void>{

        private JSONObject res;
        private ProgressDialog dialog;

        /**
         * The search text is captured at construction, so typing during the request does not
         * change what is sent.
         */
        private String nameParcial;

        public GetClientes(String nameParcial) {
            this.nameParcial = nameParcial;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                JSONObject parametros = new JSONObject();
                parametros.put("nombreparcial", nameParcial);
                // The client id here is the session's own id, not idClienteSelected, so picking a
                // client does not change later searches.
                parametros.put("idcliente", session.getIdCliente());
                parametros.put("idtipocuenta", idTipoCuentaSelected);
                parametros.put("idcurrentprofile", session.getRolProfile());


                res = Connection.executeMethod(
                        parametros,
                        "Cliente/GetTopClientesHijosByTextAndRol",
                        "POST",
                        session.getToken(),
                        session);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            dialog.dismiss();

            try {

                if (res != null ){
                    if (res.getString("respuesta").equals("OK")){

                        // A result that has rows replaces clienteList before the picker opens.
                        JSONArray listaClientesArray = res.getJSONArray("listaclientes");

                        if (listaClientesArray.length() > 0){

                            clienteList = new ArrayList<>();

                            for (int i = 0 ; i < listaClientesArray.length(); i++){

                                JSONObject cliente = listaClientesArray.getJSONObject(i);

                                String id = cliente.getString("idcliente");
                                String nombreCliente = cliente.getString("nombrecliente");
                                String direccion = cliente.getString("Direccion");

                                // getDouble throws on a missing or non-numeric saldo, and the
                                // outer catch then drops the whole list, not just this row.
                                Double saldo = cliente.getDouble("saldo");
                                // The pattern keeps at least one integer digit and exactly two
                                // decimals: 1234.5 becomes "$ 1234.50" and 0.456 becomes "$ 0.46".
                                // The decimal separator follows the device's default locale.
                                DecimalFormat formatter = new DecimalFormat("#0.00");
                                String saldoStr = "$ " + formatter.format(saldo);

                                String tipoCuenta = cliente.getString("Roles");

                                // split drops trailing empty parts, so "Vendedor/" gives one part
                                // and becomes "Vendedor", while "A/B" has two parts and is kept as
                                // it is.
                                String[] partesRoles = tipoCuenta.split("/");
                                if (partesRoles.length == 1){
                                    tipoCuenta = tipoCuenta.replaceAll("/","");
                                }

                                // Each address part is parsed in its own try block, so an address
                                // that cannot be split leaves that part as "" and the client is
                                // still listed.
                                String calle = "";
                                try {
                                    // The last space-separated token is the number and the rest
                                    // is the street. "San Martin 123" gives calle "San Martin" and
                                    // numero "123". With a single token, numero stays "".
                                    calle = Util.getCalle(direccion);
                                }catch (Exception e){}

                                String numero = "";
                                try {
                                    numero = Util.getNumero(direccion);
                                }catch (Exception e){}

                                ClienteRelevamiento cli = new ClienteRelevamiento(id, nombreCliente, tipoCuenta, calle, numero, saldoStr);

                                clienteList.add(cli);

                            }

                            cargarClientes(clienteList);

                        }else{
                            Toast.makeText(context, "No se encontraron cuentas", Toast.LENGTH_SHORT).show();
                        }


                    }else if(res.getString("respuesta").equals("ERROR")){

                        JSONArray arrayErrores = res.getJSONArray("errores");
                        String msjError = Util.getMsjError(arrayErrores);

                        Util.showAlertDialog(context, context.getString(R.string.app_name),msjError,false,getActivity());
                    }
                }else{
                    // False sends a retry to getClientes, which reads the text field again, so the
                    // retry uses the current text, not the text that failed.
                    reintentarRetribuciones = false;
                    dialogReintentar();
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
     * Needs at least three characters before it starts a search, and otherwise shows a toast and
     * sends nothing. Both the search row and the retry dialog call it.
     */
    public void getClientes(){

        String textBuscado = etBuscarCuenta.getText().toString();

        if (textBuscado.length()>= 3){

            new GetClientes(textBuscado).execute();

        }else{
            Toast.makeText(context, "Debe ingresar texto para realizar la busqueda", Toast.LENGTH_LONG).show();
        }

    }

}
