/*
 * Searches client accounts on the server by partial name and shows the matches in a list, with a
 * toolbar search box that filters the loaded results locally. Tapping the search row with at least
 * three characters starts GetClientes, which posts the text and session data in the background,
 * then turns each returned client into a ClienteRelevamiento and hands the list to cargarClientes.
 * cargarClientes keeps that list as clienteAllList, the unfiltered source that the search
 * listeners filter and restore. The context, session and list view are set in onCreateView, so the
 * task and the listeners only work once the view exists.
 */
package ar.com.garravex.infinito.fragments.clientes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.adapters.AdapterClienteRelevamiento;
import ar.com.garravex.infinito.classes.ClienteRelevamiento;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientesFragment extends Fragment {

    private LinearLayout llBuscarCuenta;
    private EditText etBuscarCuenta;
    private Controlador controlador;
    private SessionManager session;
    private AdapterClienteRelevamiento adapter;
    private Context context;
    private List<ClienteRelevamiento> clienteList;
    private List<ClienteRelevamiento> clienteAllList;
    private ListView lvList;
    /**
     * Request code matched in onActivityResult to recognise the camera result.
     */
    public static final int CAMERA_PIC_REQUEST = 1111;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a matching request with RESULT_OK writes a log entry; any other code or result is
        // ignored.
        if (requestCode == CAMERA_PIC_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i("da","adsa");
            }
        }
    }


    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public ClientesFragment() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu is expected to contain all four of these ids; here only search is
        // shown and the other three are hidden.
        android.view.MenuItem itemBuscar = menu.findItem(R.id.buscar);
        android.view.MenuItem actualizar = menu.findItem(R.id.actualizar);
        android.view.MenuItem mensajes = menu.findItem(R.id.mensajes);

        itemBuscar.setVisible(true);

        actualizar.setVisible(false);

        mensajes.setVisible(false);

        MenuItem detalleSaldo = menu.findItem(R.id.detalleSaldo);
        detalleSaldo.setVisible(false);


        // Get the SearchView and set the query listener
        SearchView searchManager = (SearchView) MenuItemCompat
                .getActionView(itemBuscar);
        // An exception while registering the listener, for example when the action view is null,
        // is swallowed and the search box simply does nothing.
        try {

            searchManager.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Before any server search has loaded data there is nothing to filter, so the
                    // event is consumed and ignored.
                    if (clienteAllList == null) {
                        return true;
                    }
                    // Non-blank text resets the adapter to its full data and then filters it, so
                    // each new query starts from all loaded clients rather than the previous
                    // filter result.
                    if (newText.trim().length() > 0) {
                        adapter.resetData();
                        if (newText.length() > 0) {
                            adapter.getFilter().filter(
                                    newText);
                        } else {

                            adapter.notifyDataSetChanged();
                        }
                    } else {

                        // Blank or whitespace-only text, such as "  ", rebuilds the adapter on the
                        // full loaded list and shows every client again.
                        clienteList = clienteAllList;
                        adapter = new AdapterClienteRelevamiento(clienteList, context, getActivity());

                        lvList.setAdapter(adapter);
                    }
                    return true;


                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (clienteAllList == null) {
                        return true;
                    }
                    if (query.trim().length() > 0) {
                        adapter.resetData();

                        // The filter path returns early and keeps the current adapter; only the
                        // restore paths reach setAdapter below.
                        if (query.length() > 0) {
                            adapter.getFilter().filter(
                                    query);
                            return true;
                        } else {
                            clienteList = clienteAllList;
                            adapter = new AdapterClienteRelevamiento(clienteList, context, getActivity());
                        }
                    } else {
                        clienteList = clienteAllList;
                        adapter = new AdapterClienteRelevamiento(clienteList, context, getActivity());
                    }

                    lvList.setAdapter(adapter);
                    return true;
                }
            });
        }
        catch (Exception ex) {

        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_clientes, container, false);

        // Se cierra el teclado
        this.closeKeyboard();

        // The list view, context and session captured here are later used by the search listeners
        // and by GetClientes.
        llBuscarCuenta = (LinearLayout)view.findViewById(R.id.llBuscar);
        etBuscarCuenta = (EditText)view.findViewById(R.id.etBuscarCuenta);
        lvList = (ListView)view.findViewById(R.id.listView);
        context = getActivity();
        session = new SessionManager(getActivity());
        controlador = new Controlador(context);

        setHasOptionsMenu(true);

        llBuscarCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String numero = etBuscarCuenta.getText().toString();
                // Text such as "ab" only shows the toast, while "abc" starts a server search; the
                // keyboard is closed after the task is launched.
                if (numero.length() >= 3)
                {
                    new GetClientes(numero).execute();
                    closeKeyboard();
                }
                else
                {
                    Toast toast = Toast.makeText(context, "Debe ingresar al menos tres letras",Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
        return view;
    }

    /**
     * The received list becomes both the adapter data and clienteAllList, the full set the toolbar
     * search falls back to.
     */
    public void cargarClientes(ArrayList<ClienteRelevamiento> clienteList) {
        clienteAllList = clienteList;
        adapter = new AdapterClienteRelevamiento(clienteList, context, getActivity());
        lvList.setAdapter(adapter);
    }

    public void closeKeyboard()
    {
        // Changes the soft input mode of the whole activity window and needs the fragment
        // attached, since it goes through getActivity.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Runs one server search for the given text; res is written in the background and read back on
     * the UI thread in onPostExecute.
     */
    private class GetClientes extends AsyncTask<Void, Void, Void> {

        private JSONObject res;
        private ProgressDialog dialog;
        private String nameParcial;

        public GetClientes(String nameParcial) {
            this.nameParcial = nameParcial;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.dialog = new ProgressDialog(context);
            this.dialog.setTitle(getString(R.string.app_name));
            this.dialog.setIcon(R.mipmap.ic_launcher_infinito);
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            this.dialog.setCancelable(false);
            this.dialog.setMessage(getString(R.string.espere_dialog));
            this.dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // The request carries the typed text, the client id and profile from the session,
                // and a fixed account type of "0".
                JSONObject obj = new JSONObject();
                obj.put("nombreparcial", nameParcial);
                obj.put("idcliente", session.getIdCliente());
                obj.put("idtipocuenta", "0");
                obj.put("idcurrentprofile", session.getRolProfile());
                res = Connection.executeMethod(obj, "Cliente/GetTopClientesHijosByTextAndRol", "POST", session.getToken(), session);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissing first closes the dialog even if parsing below fails.
            dialog.dismiss();

            try {
                Toast toast;
                // Four outcomes: no response gives a connection-error toast, "OK" with entries
                // loads the list, "OK" with none gives a toast, and "ERROR" shows the server's
                // messages; any other value shows nothing.
                if (res == null) {
                    toast = Toast.makeText(context,
                            R.string.error_conexion, Toast.LENGTH_SHORT);
                    toast.show();
                } else if (res.getString("respuesta").equals(
                        "OK")) {

                    JSONArray jsonArray = res.getJSONArray("listaclientes");
                    if (jsonArray.length() > 0)
                    {
                        // A fresh list replaces the field on every successful search;
                        // cargarClientes then makes it the full list as well.
                        clienteList = new ArrayList<>();
                        // Un error en cualquier cliente corta la carga de la lista
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject jsonCliente = jsonArray.getJSONObject(i);
                            String idCliente = jsonCliente.getString("idcliente");
                            String nombreCliente = jsonCliente.getString("nombrecliente");
                            String direccion = jsonCliente.getString("Direccion");
                            double saldo = jsonCliente.getDouble("saldo");
                            // The balance gets two decimals with the default locale's separator,
                            // so 1234.5 becomes "$ 1234.50" where the separator is a dot.
                            String saldoFinal = "$ " + new DecimalFormat("#0.00").format(saldo);
                            String roles = jsonCliente.getString("Roles");
                            String[] roless = roles.split("/");
                            // A single piece after splitting means the slashes were only at the
                            // end, so "Admin/" becomes "Admin", while "A/B" is kept as is.
                            if (roless.length == 1) {
                                roles = roles.replaceAll("/", "");
                            }

                            String calle = "", numero = "";
                            // The last space-separated token becomes the number and the rest the
                            // street. With a single token the number stays empty.
                            calle = Util.getCalle(direccion);
                            numero = Util.getNumero(direccion);

                            ClienteRelevamiento clienteRelevamiento = new ClienteRelevamiento(idCliente, nombreCliente, roles, calle, numero , saldoFinal);
                            clienteList.add(clienteRelevamiento);
                        }
                        cargarClientes((ArrayList<ClienteRelevamiento>) clienteList);
                    }
                    else
                    {
                        toast = Toast.makeText(context, "No se encontraron cuentas",Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {

                    // An error response is shown in an alert built from the server's error array.
                    if (res.getString("respuesta").equals(
                            "ERROR")) {
                        JSONArray arrayErrores = res
                                .getJSONArray("errores");
                        Util.showAlertDialog(
                                context,
                                context.getString(R.string.app_name),
                                Util.getMsjError(arrayErrores), false,getActivity());
                    }
                }
            } catch (Exception ex) {
                // Any JSON error, such as a missing key, is only printed and the list stays as
                // before.
                ex.printStackTrace();
            }
        }

    }


    /**
     * Offers a retry after a connection error: OK just closes the dialog, and Reintentar runs the
     * search again.
     */
    public void dialogReintentar()
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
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
                // The retry reads the field again, so it searches with whatever text it holds at
                // that moment.
                String numero = etBuscarCuenta.getText().toString();
                new GetClientes(numero).execute();
                closeKeyboard();
            }
        });

        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }
}
