/*
 * Lets the user look up accounts by partial name, runs the lookup on the server in a background
 * task and lists the results. A toolbar search box then filters the loaded list locally. A tap on
 * the search row checks for at least three characters and starts GetClientes, whose onPostExecute
 * turns the JSON reply into ClienteRelevamiento records and hands them to cargarClientes, which
 * sets the adapter. The adapter, clienteList and clienteAllList are shared state: until a search
 * succeeds the adapter is null and toolbar queries are ignored. A null reply shows a dialog that
 * can repeat the search with the current text.
 */
package ar.com.garravex.infinito.fragments.clientes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterClienteAutogestion;
import ar.com.garravex.infinito.classes.ClienteRelevamiento;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutogestionFragment extends Fragment {

    private EditText etBuscarCuenta;
    private LinearLayout llBuscarCuenta;
    private ListView lvList;
    private Context context;
    private CheckBox cbDescendientes;
    private SessionManager session;
    private Controlador controlador;

    /**
     * After a load both names point to the same list object, because onPostExecute passes
     * clienteList to cargarClientes, which stores it as clienteAllList; clearing the toolbar query
     * rebuilds the adapter from it.
     */
    private List<ClienteRelevamiento> clienteList, clienteAllList;
    private AdapterClienteAutogestion adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_autogestion, container, false);

        //Cerramos el teclado
        closeKeyboard();

        etBuscarCuenta = (EditText) view.findViewById(R.id.etBuscarCuenta);
        llBuscarCuenta = (LinearLayout) view.findViewById(R.id.llBuscar);
        lvList = (ListView) view.findViewById(R.id.listView);
        cbDescendientes = (CheckBox) view.findViewById(R.id.cbDescendientes);
        // The host activity serves as context for the session, the database controller, toasts and
        // dialogs, so GetClientes must not run before this assignment.
        context = getActivity();
        session = new SessionManager(context);

        controlador = new Controlador(context);

        setHasOptionsMenu(true);

        llBuscarCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = etBuscarCuenta.getText().toString();
                // Length is counted on the raw text, so spaces count: "ab" shows the toast, while
                // "ab " or "abc" start a search.
                if (name.length() >= 3){

                    new GetClientes(name, cbDescendientes.isChecked()).execute();
                    closeKeyboard();

                }else{
                    Toast.makeText(context, "Debe ingresar al menos tres letras", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The host menu must contain these ids; findItem returns null for a missing one, and
        // setVisible would then throw before the try block is reached.
        MenuItem item = menu.findItem(R.id.buscar); //searchview
        MenuItem refresh = menu.findItem(R.id.actualizar);
        refresh.setVisible(false);

        MenuItem menuItemMensajes = menu.findItem(R.id.mensajes);
        item.setVisible(true);
        menuItemMensajes.setVisible(false);

        MenuItem menuItem = menu.findItem(R.id.detalleSaldo);
        menuItem.setVisible(false);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

        // If getActionView returned null, this call throws inside the try and the exception is
        // swallowed, leaving the list without toolbar filtering.
        try {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    // Returning true marks the submit as handled, so a query typed before the
                    // first load does nothing.
                    if (adapter == null) {
                        return true;
                    }

                    // The blank check trims, so "   " restores the full list, while " ab" is
                    // passed to the adapter's filter untrimmed.
                    if (query.trim().length() > 0) {

                        adapter.resetData();
                        if (query.length()>0){

                            adapter.getFilter().filter(query);
                        }
                        else {

                            clienteList = clienteAllList;
                            adapter = new AdapterClienteAutogestion(clienteList, context, getActivity());
                            lvList.setAdapter(adapter);
                        }
                    }
                    else {

                        clienteList = clienteAllList;
                        adapter = new AdapterClienteAutogestion(clienteList, context, getActivity());
                        lvList.setAdapter(adapter);
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    if (adapter == null) {
                        return true;
                    }

                    // Runs on every keystroke with the same rule as submit: text that is blank
                    // after trimming puts a fresh adapter over clienteAllList, and anything else
                    // goes to the adapter's filter.
                    if (newText.trim().length() > 0) {

                        adapter.resetData();
                        if (newText.length()>0){

                            adapter.getFilter().filter(newText);
                        }
                        else {

                            adapter.notifyDataSetChanged();
                        }
                    }

                    else {
                        clienteList = clienteAllList;
                        adapter = new AdapterClienteAutogestion(clienteList, context, getActivity());
                        lvList.setAdapter(adapter);
                    }

                    return true;
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Always installs a new adapter instead of updating the old one, so any toolbar filter in
     * effect is dropped and the full new result shows.
     */
    public void cargarClientes (ArrayList<ClienteRelevamiento> clientes){

        clienteAllList = clientes;
        adapter = new AdapterClienteAutogestion(clientes, context, getActivity());
        lvList.setAdapter(adapter);
    }

    public void closeKeyboard(){

        // Only sets the window's soft input mode; it needs the fragment to be attached, since
        // getActivity is used directly.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Busca las cuentas hijas del cliente por nombre parcial
     * Parametros: nombre parcial, idcliente, descendientes, perfil actual, token
     */
    private class GetClientes extends AsyncTask<Void, Void, Void> {

        private String nameParcial;
        /**
         * Stays null when the request throws, which onPostExecute reads as a connection error.
         */
        private JSONObject res;
        private ProgressDialog dialog ;
        private boolean descendientes;

        public GetClientes(String nameParcial, boolean descendientes) {

            this.nameParcial = nameParcial;
            this.descendientes = descendientes;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                // The request body fixes idtipocuenta to "0" and autogestion to true; the name,
                // the descendant flag, the client id and the current profile vary per call, and
                // the session token goes along.
                JSONObject jsonNumbers = new JSONObject();
                jsonNumbers.put("nombreparcial", nameParcial);
                jsonNumbers.put("idcliente", session.getIdCliente());
                jsonNumbers.put("idtipocuenta", "0");
                jsonNumbers.put("autogestion",true);
                jsonNumbers.put("incluirdescendientes", descendientes);
                jsonNumbers.put("idcurrentprofile",session.getRolProfile());

                res = Connection.executeMethod(jsonNumbers, "Cliente/GetTopClientesHijosByTextAndRol", "POST", session.getToken(), session);

            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void avoid) {

            super.onPostExecute(avoid);
            // Dismissed before parsing so the dialog closes on every outcome, including a parse
            // exception.
            dialog.dismiss();

            try {

                // Four outcomes: a null reply opens the retry dialog, "OK" with entries rebuilds
                // the list, "OK" with none shows a toast and keeps the previous list, and "ERROR"
                // shows the server's messages; any other respuesta value shows nothing.
                if (res != null){

                    if (res.getString("respuesta").equals("OK")){

                        JSONArray listacli = res.getJSONArray("listaclientes");

                        if (listacli.length() > 0){

                            clienteList = new ArrayList<>();

                            for (int i = 0; i < listacli.length(); i++){

                                JSONObject obj = listacli.getJSONObject(i);
                                String idcliente = obj.getString("idcliente");
                                String nombre = obj.getString("nombrecliente");
                                String direccion = obj.getString("Direccion");

                                double saldo = obj.getDouble("saldo");

                                // For saldo 1234.5 this gives "$ 1234.50" and for 0.5 "$ 0.50": no
                                // grouping, always two decimals, and the decimal mark follows the
                                // device's default locale.
                                NumberFormat formatter = new DecimalFormat("#0.00");
                                String saldoCuenta = "$ " + formatter.format(saldo);

                                String roles = obj.getString("Roles");

                                // String.split drops trailing empty pieces, so "Admin/" yields one
                                // piece and becomes "Admin", while "Admin/Ventas" and "/Admin"
                                // give two pieces and are kept unchanged.
                                String[] sRol = roles.split("/");

                                if (sRol.length == 1){

                                    roles = roles.replaceAll("/", "");
                                }

                                String calle = "";
                                String altura = "";
                                // The last space-separated token becomes altura and the rest
                                // calle. For example "San Martin 450" gives "San Martin" and
                                // "450". With a single token altura stays "".
                                try {

                                    // Each part is parsed in its own try, so a failure leaves only
                                    // that part empty and the record is still added.
                                    calle = Util.getCalle(direccion);
                                }catch (Exception e){}

                                try {

                                    altura = Util.getNumero(direccion);
                                }catch (Exception e){}

                                ClienteRelevamiento cli = new ClienteRelevamiento(idcliente, nombre, roles, calle,  altura, saldoCuenta);
                                clienteList.add(cli);
                            }

                            // The cast holds because clienteList was created as an ArrayList just
                            // above.
                            cargarClientes((ArrayList<ClienteRelevamiento>)clienteList);

                        }else {

                            Toast.makeText(context, "No se encontraron cuentas", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {

                        // An "ERROR" reply must carry an errores array; without it the exception
                        // is only printed and no message is shown.
                        if (res.getString("respuesta").equals("ERROR")){

                            JSONArray jsonArray = res.getJSONArray("errores");

                            Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(jsonArray), false, getActivity());
                        }
                    }
                }
                else {

                    dialogReintentar();
                }

            } catch (Exception e) {

                // A missing or mistyped key in any entry, such as saldo, aborts the whole loop;
                // entries already read are discarded because cargarClientes is never reached.
                e.printStackTrace();
            }
        }
    }

    /**
     * Shown only when the request produced no reply. OK just closes it, while Reintentar rereads
     * the search field, so text edited meanwhile is used, and applies the same three-character
     * rule.
     */
    public void dialogReintentar(){

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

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

                String name = etBuscarCuenta.getText().toString();
                if (name.length() >= 3){

                    new GetClientes(name, cbDescendientes.isChecked()).execute();
                    closeKeyboard();

                }else{
                    Toast.makeText(context, "Debe ingresar al menos tres letras", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.show();
    }
}
