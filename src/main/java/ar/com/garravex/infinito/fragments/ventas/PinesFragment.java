/*
 * Sells a PIN article chosen through three chained spinners (provider, category, article) and
 * shows the ticket the server returns. When the view is created, a background task loads the
 * providers from Controlador, plus the categories and articles of the first provider and category.
 * Each spinner's selection listener then reloads the next list and rebuilds that spinner's
 * adapter, and the article spinner ends by setting idArticuloSelected. The sell button runs
 * VenderPin, which posts that id with session data. On the main thread it then stores the new
 * balance and offers printing, or sends errors to a confirm dialog, a plain alert or a retry
 * dialog. The three lists and idArticuloSelected are shared by the loading task, the listeners and
 * the sale task.
 */
package ar.com.garravex.infinito.fragments.ventas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.activities.listas.ListaSolicitudesReimpresionActivity;
import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.classes.Proveedor;
import ar.com.garravex.infinito.classes.Rubro;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PinesFragment extends Fragment {
    private Spinner spProveedores, spRubros, spArticulos;
    private Button btnVender, btnSolicitudesReimpresion;
    private List<Proveedor> proveedorlist;
    private List<Rubro> rubroList;
    private List<Articulo> articuloList;
    private SessionManager session;
    private Controlador controlador;
    private Context context;
    /**
     * rol only decides the sell button's background. idArticuloSelected stays null until the
     * article spinner reports a selection.
     */
    private String rol, idArticuloSelected;
    /**
     * Shown, with llConPines hidden, only when no provider is loaded. Otherwise both keep their
     * layout visibility.
     */
    private RelativeLayout rlSinPines;
    private LinearLayout llConPines;

    private static final String ARG_PARAM1 = "param1";

    public PinesFragment() {
        // Required empty public constructor
    }

    /**
     * Hides three items of the menu the activity already built. It runs only because onCreateView
     * calls setHasOptionsMenu(true). The menu must contain all three ids, since findItem returns
     * null for a missing one.
     */
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem actualizarMenu = menu.findItem(R.id.actualizar);
        MenuItem detalleSaldoMenu = menu.findItem(R.id.detalleSaldo);
        MenuItem chatMenu = menu.findItem(R.id.mensajes);
        chatMenu.setVisible(false);
        detalleSaldoMenu.setVisible(false);
        actualizarMenu.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pines, container, false);
        spProveedores = (Spinner) v.findViewById(R.id.sp_proveeores);
        spRubros = (Spinner) v.findViewById(R.id.sp_rubros);
        spArticulos = (Spinner) v.findViewById(R.id.spArticulo);
        btnVender = (Button) v.findViewById(R.id.btnVender);
        rlSinPines = (RelativeLayout) v.findViewById(R.id.rlSinPines);
        llConPines = (LinearLayout) v.findViewById(R.id.llConPines);
        btnSolicitudesReimpresion = (Button) v.findViewById(R.id.btnSolicitudesDeReimpresion);

        // Kept in a field because the adapters and dialogs built later in callbacks need it.
        context = getActivity();
        session = new SessionManager(context);
        controlador = new Controlador(context);

        rol = session.getRolActivo();

        // Only the "Punto de Venta" role gets the button_pdv background. setBackground exists only
        // from API 16, so older devices take the deprecated setBackgroundDrawable path.
        if(rol!=null){
            if(rol.equals("Punto de Venta")){
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    btnVender.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pdv));
                } else {
                    btnVender.setBackground(getResources().getDrawable(R.drawable.button_pdv));
                }
            }
        }

        btnVender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press starts a sale with validaExistente false. Only the Aceptar button of
                // the existing-sale dialog sends true.
                new VenderPin(false).execute();
            }
        });

        btnSolicitudesReimpresion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ListaSolicitudesReimpresionActivity.class);
                startActivity(i);
            }
        });

        setHasOptionsMenu(true);

        // Started after the views and listeners are set up, so onPostExecute can fill the spinners
        // as soon as the lists are ready.
        new ArticulosDisponiblesPines().execute();

        return v;
    }

    /**
     * Reads the lists in doInBackground and binds them in onPostExecute, which runs on the main
     * thread where views may be touched.
     */
    private class ArticulosDisponiblesPines extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                proveedorlist = controlador.getProveedoresPines();
                // Only the first provider's categories and the first category's articles are
                // preloaded. When a list is empty, the next one is not fetched and keeps its
                // previous value.
                if(proveedorlist.size()>0){
                    rubroList = controlador.getRubrosPorIdProveedor(proveedorlist.get(0).getId());
                    if(rubroList.size()>0){
                        articuloList = controlador.getArticulosPinesPorIdRubro(rubroList.get(0).getId());
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With at least one provider the spinners are filled and wired. With none, the "no
            // pins" layout replaces the form.
            if(proveedorlist.size()>0){
                final ArrayAdapter<String> adapter;
                adapter = new ArrayAdapter<String>(context, R.layout.spinner_customer, Util.getProveedoresSpinner(proveedorlist));
                spProveedores.setAdapter(adapter);

                // The selected position is used as an index into proveedorlist, so the labels must
                // follow the list's order. Here rubroList is reloaded on the main thread and the
                // category spinner gets a new adapter. For example, choosing the third provider
                // loads the categories of proveedorlist.get(2).
                spProveedores.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        rubroList = controlador.getRubrosPorIdProveedor(proveedorlist.get(position).getId());
                        final ArrayAdapter<String> adapter;
                        adapter = new ArrayAdapter<String>(context, R.layout.spinner_customer, Util.getRubrosSpinner(rubroList));
                        spRubros.setAdapter(adapter);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                spRubros.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Replaces articuloList with the chosen category's articles, indexed by
                        // position like the provider spinner.
                        articuloList = controlador.getArticulosPinesPorIdRubro(rubroList.get(position).getId());
                        final ArrayAdapter<String> adapter;
                        adapter = new ArrayAdapter<String>(context, R.layout.spinner_customer, Util.getArticulosSpinner(articuloList));
                        spArticulos.setAdapter(adapter);
                        // An empty category leaves the article spinner with nothing to select. The
                        // id is cleared so it does not keep pointing at an article from the
                        // previous category.
                        if (articuloList.isEmpty()) {
                            idArticuloSelected = null;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                spArticulos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Holds the only article id the sale sends. It is set by this callback
                        // and cleared when no article is shown, so it tracks the article shown.
                        idArticuloSelected = articuloList.get(position).getId();
                        Log.i("ARTICULO ID", idArticuloSelected);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }else{
                rlSinPines.setVisibility(View.VISIBLE);
                llConPines.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends one sale request. Only the values present when doInBackground runs are sent, including
     * idArticuloSelected.
     */
    private class VenderPin extends AsyncTask<Void, Void, Void>{
        private ProgressDialog dialog;
        private JSONObject res;
        /**
         * Sent unchanged as the validaExistente field. It is true only when the user accepts after
         * a -41 error.
         */
        private boolean validaExistente;

        public VenderPin(boolean validaExistente) {
            this.validaExistente = validaExistente;
        }

        @Override
        protected Void doInBackground(Void... p1) {
            try {
                JSONObject parametros = new JSONObject();
                parametros.put("codterminal", session.getCodigoTerminal());
                parametros.put("idcliente", session.getIdCliente());
                parametros.put("idarticulo", idArticuloSelected);
                parametros.put("idusuario", session.getIdUsuario());
                parametros.put("idcurrentprofile", session.getIdRolActivo());
                // Each VenderPin run asks Util for its own transaction number, retries included.
                parametros.put("nrotransaccionexterno", Util.getNroTransaccion(session));
                parametros.put("validaExistente",validaExistente);

                // If anything in this block throws, res stays null. onPostExecute treats that as a
                // connection error and offers a retry.
                res = Connection.executeMethod(parametros, "Operaciones/VenderPin", "POST", session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPreExecute always runs before this, so the progress dialog exists here.
            dialog.dismiss();
            try {
                if (res != null) {
                    // On "OK" the balances from the response are stored in the session before the
                    // ticket text is shown with a print option.
                    if (res.getString("respuesta").equals("OK")) {
                        session.setSaldo(res.getString("saldo"));
                        session.setSaldoReal(res.getString("saldoreal"));
                        String mensaje = res.getString("Ticket");
                        showAlertDialogPrint(context,getActivity().getResources().getString(R.string.app_name), mensaje, true);
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");

                        List<ar.com.garravex.infinito.classes.Error> errorList = new ArrayList<>();

                        if (errores.length() > 0) {
                            for (int i = 0; i < errores.length(); i++) {
                                JSONObject object = errores.getJSONObject(i);
                                // Each array entry must have both codigo and mensaje. A missing
                                // key throws, and the outer catch then skips every dialog.
                                ar.com.garravex.infinito.classes.Error error = new ar.com.garravex.infinito.classes.Error(
                                        object.getString("codigo"),
                                        object.getString("mensaje")
                                );
                                errorList.add(error);
                            }

                            // Code -41 means the sale already exists; the user may confirm it again
                            boolean isMessageError = false;
                            // The flag is set if any error carries -41, even when other errors
                            // come with it. In that case all the messages go to the confirm
                            // dialog.
                            for (ar.com.garravex.infinito.classes.Error error: errorList) {
                                if (error.getCodigo().equals("-41")) {
                                    isMessageError = true;
                                }
                            }

                            String mensaje = "";

                            // Joins the messages one per line. For example, errors "A" and "B"
                            // give "A\nB\n".
                            if(errorList.size()>0){
                                StringBuilder sb = new StringBuilder();

                                for(ar.com.garravex.infinito.classes.Error error:errorList){

                                    sb.append(error.getMensaje() + "\n");
                                }
                                mensaje = sb.toString();
                            }

                            if (isMessageError) {
                                dialogErrorVentaExistente(mensaje);
                            }  else {
                                // Resets the spinners before showing the plain error alert.
                                clearData();
                                Util.showAlertDialog(context, context.getString(R.string.app_name), mensaje, false, getActivity());
                            }
                        }
                    }
                } else {
                    // A null response means no usable reply. The user chooses between retrying and
                    // cancelling.
                    dialogReintentar();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so it stays until onPostExecute dismisses it.
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }

    /**
     * Moves the article, provider and category spinners back to their first entries, in that
     * order. It is used after a failed or cancelled sale.
     */
    public void clearData(){
        spArticulos.setSelection(0);
        spProveedores.setSelection(0);
        spRubros.setSelection(0);
    }

    /**
     * Shows the -41 messages. Aceptar resends the current idArticuloSelected with validaExistente
     * true. Cancelar only resets the spinners.
     */
    public void dialogErrorVentaExistente(String mensaje) {
        AlertDialog.Builder dialogoAlerta = new AlertDialog.Builder(context);

        dialogoAlerta.setTitle(R.string.app_name);
        dialogoAlerta.setMessage(mensaje);
        dialogoAlerta.setIcon(R.drawable.ic_error_black_24dp);

        dialogoAlerta.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearData();
            }
        });

        dialogoAlerta.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new VenderPin(true).execute();
            }
        });

        dialogoAlerta.show();
    }


    /**
     * Offered when a sale returns no response. Reintentar marks the session's API retry flag as
     * "true" and resends with validaExistente false. Cancelar resets the spinners and asks the
     * user to check the previous operation, since a null response does not show whether the sale
     * went through.
     */
    public void dialogReintentar(){
        AlertDialog.Builder dialogoAlerta = new AlertDialog.Builder(context);

        dialogoAlerta.setTitle(R.string.app_name);
        dialogoAlerta.setMessage("Error de conexión");
        dialogoAlerta.setIcon(R.drawable.ic_error_black_24dp);

        dialogoAlerta.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(context, "Verifique el estado de la operación anterior", Toast.LENGTH_LONG).show();
                clearData();
            }
        });

        dialogoAlerta.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                session.setIsApiRetry("true");
                new VenderPin(false).execute();
            }
        });

        dialogoAlerta.show();
    }

    /**
     * The icon depends on esOK: null shows none, true the app icon, false the error icon. OK just
     * closes the dialog. Imprimir passes the same ticket text on to the printer choice.
     */
    public void showAlertDialogPrint(Context context, String title, final String message, Boolean esOK) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        if (esOK != null) {
            builder.setIcon(esOK?
                    R.mipmap.ic_launcher_infinito:
                    R.drawable.ic_error_black_24dp);
        }

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton("Imprimir", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDialogOptionPrint(message, getActivity());
            }
        });

        builder.show();
    }

    /**
     * Bluetooth is checked first, so pressing OK without changing anything prints through
     * PrintAsyncTask.
     */
    public void showDialogOptionPrint(final String msg, Activity activity) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.print_option, null, false);
        final RadioButton rbBluetooth = (RadioButton) v.findViewById(R.id.rbBluetooth);
        final RadioButton rbPoS = (RadioButton) v.findViewById(R.id.rbPoS);

        rbBluetooth.setChecked(true);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        if (rbBluetooth.isChecked()) {
                            new PrintAsyncTask(msg).execute();
                        } else if (rbPoS.isChecked()) {
                            new Thread() {
                                public void run() {
                                }
                            }.start();
                        }
                    }
                })
                .create();

        dialog.setTitle("Seleccionar impresora: ");
        dialog.setIcon(R.mipmap.ic_launcher_infinito);
        dialog.setCancelable(true);
        dialog.setView(v);
        // This later call replaces the earlier setCancelable(true), so the dialog can only be
        // closed with its button.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sends the ticket text to whichever printer MainActivity's static flags mark as connected.
     */
    private class PrintAsyncTask extends AsyncTask<Void, Void, Void> {
        private String msg;

        public PrintAsyncTask(String msg) {
            this.msg = msg;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // Bluetooth is checked before USB, so when both flags are true only Bluetooth gets
                // the ticket.
                if (MainActivity.estadoPrintBluetooth) {
                    MainActivity.sendCommand(msg);
                } else if (MainActivity.estadoPrintUSB) {
                    MainActivity.writeDataToSerial(msg);
                } else {
                    // doInBackground runs off the main thread, so each toast is posted to the
                    // activity's UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "No se encontraron impresoras conectadas", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "No se pudo imprimir el ticket", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
