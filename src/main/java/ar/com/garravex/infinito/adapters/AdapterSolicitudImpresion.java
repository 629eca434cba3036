/*
 * Lists reprint requests with their fields and status, lets the user search them, and requests and
 * prints a reprinted ticket. A reprint button appears only on rows whose status id is "1"; it asks
 * for a reason, and ReimprimirPin posts the receipt number and reason to
 * "Operaciones/ReImprimirPin". An OK reply carries ticket text that is shown in a dialog offering
 * to print it. The printer dialog then hands that text to PrintAsyncTask, which writes it through
 * MainActivity's Bluetooth or USB path. Filtering swaps solicitudList for a matching subset, while
 * solicitudListFilter keeps the full list given to the constructor.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.classes.SolicitudReimpresion;
import ar.com.garravex.infinito.helpers.DateCustom;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterSolicitudImpresion extends BaseAdapter implements Filterable {
    private Context context;
    private SessionManager session;
    private Activity act;
    private Filter filter;

    /**
     * The rows on screen, replaced by each filter result; getCount, getItem and getView read this
     * one.
     */
    private List<SolicitudReimpresion> solicitudList;
    /**
     * The full list from the constructor, used to restore the rows on an empty query or resetData;
     * both fields start as the same reference.
     */
    private List<SolicitudReimpresion> solicitudListFilter;

    public AdapterSolicitudImpresion(List<SolicitudReimpresion> lista, Context context, Activity activity) {
        this.solicitudList = lista;
        this.solicitudListFilter = lista;

        this.context = context;
        this.session = new SessionManager(context);
        this.act = activity;
    }

    @Override
    public int getCount() {
        return solicitudList.size();
    }

    @Override
    public Object getItem(int position) {
        return solicitudList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        final SolicitudReimpresion solicitud = solicitudList.get(pos);

        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.item_solicitud_impresion, parent, false);

            holder = new ViewHolder();
            holder.articleView = (TextView) view.findViewById(R.id.tvArticulo);
            holder.rubroView = (TextView) view.findViewById(R.id.tvRubro);
            holder.amountView = (TextView) view.findViewById(R.id.tvImporte);
            holder.dateView = (TextView) view.findViewById(R.id.tvFechaComprobante);
            holder.statusView = (TextView) view.findViewById(R.id.tvEstadoSolicitud);
            LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.llItem);
            holder.reprintButton = (Button) view.findViewById(R.id.btnReimprimir);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.articleView.setText(solicitud.getArticulo());
        holder.rubroView.setText(solicitud.getRubro());
        // Shows the amount string with a "$ " prefix, so "150" appears as "$ 150".
        holder.amountView.setText("$ "+solicitud.getImporte());
        holder.dateView.setText(DateCustom.getDateShow(solicitud.getFechaComprobante()));
        holder.statusView.setText(solicitud.getEstadosolicitud());

        // Only status id "1" offers a reprint; the status id must not be null or equals throws.
        if(solicitud.getEstadosolicitudid().equals("1")){

            holder.reprintButton.setVisibility(View.VISIBLE);
            // Set on every bind so the button of a recycled row reprints the receipt it now shows.
            holder.reprintButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogMotivo(solicitud.getComprobanteid());
                }
            });
        } else {
            // Hiding the button is needed because a recycled row could still show it from an
            // earlier request.
            holder.reprintButton.setVisibility(View.GONE);
        }

        return view;
    }

    private static class ViewHolder {
        TextView articleView;
        TextView rubroView;
        Button reprintButton;
        TextView amountView;
        TextView dateView;
        TextView statusView;
    }


    @Override
    public Filter getFilter()
    {
        // Each call builds a new filter instance.
        filter= new ItemsFilter();
        return filter;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            FilterResults result = new FilterResults();

            // An empty or null query restores the full list.
            if (charSequence == null || charSequence.length() == 0) {

                result.values = solicitudListFilter;
                result.count =solicitudListFilter.size();

            } else {

                // Any other query is matched case-insensitively as a substring of seven fields, so
                // "Ab" matches an article "cabo".
                List<SolicitudReimpresion> solicitudListView = new ArrayList<SolicitudReimpresion>();

                try {
                    // Searches the rows currently shown, so each new query narrows the last result
                    // until an empty query or resetData restores the full list.
                    for (SolicitudReimpresion solicitud : solicitudList) {
                        if (solicitud.getEstadosolicitud().toLowerCase().contains(charSequence.toString().toLowerCase())
                                || solicitud.getEstadosolicitudid().toLowerCase().contains(charSequence.toString().toLowerCase())
                                || solicitud.getImporte().toLowerCase().contains(charSequence.toString().toLowerCase())
                                || solicitud.getFechaComprobante().toLowerCase().contains(charSequence.toString().toLowerCase())
                                || solicitud.getComprobanteid().toLowerCase().contains(charSequence.toString().toLowerCase())
                                || solicitud.getRubro().toLowerCase().contains(charSequence.toString().toLowerCase())
                                || solicitud.getArticulo().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            solicitudListView.add(solicitud);
                        }
                    }
                }catch(NumberFormatException e){

                    result.values = solicitudListFilter;
                    result.count = solicitudListFilter.size();
                }

                result.values = solicitudListView;
                result.count = solicitudListView.size();
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Replaces the shown rows with the result and redraws the list.
            solicitudList = (List<SolicitudReimpresion>) filterResults.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Restores the full list without calling notifyDataSetChanged, so the caller must refresh the
     * list for it to show.
     */
    public void resetData() {
        solicitudList = solicitudListFilter;
    }

    /**
     * Asks for the reason for reprinting receipt comprobanteId and starts the request only if one
     * is given.
     */
    public void dialogMotivo(final String comprobanteId) {

        AlertDialog.Builder alert = new AlertDialog.Builder(act);

        //define el objeto para el texto a ingresar en el dialogo
        final EditText txtIngresado = new EditText(act);

        alert.setTitle(R.string.app_name);
        alert.setMessage("Ingrese el motivo de reimpresion");
        alert.setIcon(R.mipmap.ic_launcher_infinito);

        //Asigna el campo de texto al dialog
        alert.setView(txtIngresado);

        //define el boton Aceptar
        alert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String txtToSend = txtIngresado.getText().toString();
                // The reason must be longer than three characters: "abc" is rejected, "abcd" is
                // sent; the dialog closes either way.
                if(txtToSend.length() > 3){
                    new ReimprimirPin(comprobanteId, txtToSend).execute();

                }else{
                    Toast.makeText(context, "Ingrese un motivo", Toast.LENGTH_SHORT).show();
                }

            }
        });

        //Define el boton cancelar
        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();

    }

    /**
     * ok null shows no icon, true the app icon and false the error icon; "Imprimir" forwards
     * message itself as the text to print.
     */
    public void showAlertDialogPrint(Context context, String title, final String message, final Boolean ok) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if(ok!=null) {
            int icon =  ok ? R.mipmap.ic_launcher_infinito : R.drawable.ic_error_black_24dp;
            builder.setIcon(icon);
        }
        builder.setNegativeButton("OK",

                new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog,

                                        int which) {
                    }

                });
        builder.setPositiveButton("Imprimir",

                new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog,

                                        int which) {
                        dialog.dismiss();
                        // The ticket text arrives here as comprobanteId and is what gets printed.
                        showDialogOptionPrint(message, act);
                    }


                });

        builder.show();
    }

    /**
     * Lets the user pick the Bluetooth or PoS printer for the ticket text; Bluetooth is selected
     * at first.
     */
    public void showDialogOptionPrint(final String comprobanteId, Activity actTmp){
        LayoutInflater inflater = (LayoutInflater)actTmp.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.print_option, null, false);

        final RadioButton rbBluetooth = (RadioButton) v.findViewById(R.id.rbBluetooth);
        final RadioButton rbPoS = (RadioButton) v.findViewById(R.id.rbPoS);

        rbBluetooth.setChecked(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(rbBluetooth.isChecked()){
                            // The Bluetooth choice hands the ticket text to PrintAsyncTask, which
                            // picks the connected printer.
                            new PrintAsyncTask(comprobanteId).execute();
                        }else if(rbPoS.isChecked()){
                            // La impresion por PoS no realiza ninguna accion
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                }
                            };
                            thread.start();
                        }
                    }
                });


        AlertDialog dialog =  builder.create();
        dialog.setTitle("Seleccionar impresora: ");
        dialog.setIcon(R.mipmap.ic_launcher_infinito);
        dialog.setCancelable(true);
        dialog.setView(v);
        // This later call overrides the earlier setCancelable(true), so back and outside taps do
        // not close the dialog; only OK does.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Sends a reprint request for one receipt and, on OK, offers to print the returned ticket.
     */
    private class ReimprimirPin extends AsyncTask<Void, Void, Void> {
        private JSONObject res = null;
        private String nroComprobante;
        private String motivo;
        private ProgressDialog dialog;

        public ReimprimirPin(String nroComprobante, String motivo) {
            this.nroComprobante = nroComprobante;
            this.motivo = motivo;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                JSONObject parametros = new JSONObject();
                parametros.put("solicitudid", 0);
                parametros.put("nrocomprobante",nroComprobante);
                parametros.put("motivo",motivo);
                parametros.put("idusuario", session.getIdUsuario());
                parametros.put("codterminal", session.getCodigoTerminal());
                parametros.put("idcurrentprofile", session.getIdRolActivo());

                // Any exception before the reply leaves res null, which onPostExecute reports with
                // a toast.
                res = Connection.executeMethod(parametros, "Operaciones/ReImprimirPin", "POST", session.getToken(), session);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each run makes its own progress dialog, shown until the reply arrives.
            dialog = new ProgressDialog(context);
            dialog.setTitle(context.getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(context.getString(R.string.espere_dialog));
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();

            try {

                // A null response closes the progress dialog and shows an error toast.
                if(res != null){
                    //Se recibe res OK, se ofrece imprimir el ticket
                    if (res.getString("respuesta").equals("OK")) {

                        // An OK reply must carry "ticket"; if it is missing, the exception is only
                        // printed and the user sees no dialog.
                        String ticket = res.getString("ticket");

                        showAlertDialogPrint(context, act.getResources().getString(R.string.app_name), ticket, true);

                        //Se recibe res ERROR, advertir al usuario que hubo un error
                    } else if (res.getString("respuesta").equals("ERROR")) {

                        JSONArray erroresList = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(erroresList), false, act);
                    }
                } else {
                    Toast.makeText(context, "No se pudo completar la solicitud de reimpresion", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the ticket text to a connected printer off the UI thread.
     */
    private class PrintAsyncTask extends AsyncTask<Void, Void, Void> {
        private String msg;

        public PrintAsyncTask(String msg) {
            this.msg = msg;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{

                // Bluetooth is tried first; USB is used only when no Bluetooth printer is marked
                // as connected.
                if(MainActivity.estadoPrintBluetooth){
                    MainActivity.sendCommand(msg);

                }else if(MainActivity.estadoPrintUSB){
                    MainActivity.writeDataToSerial(msg);
                }else{
                    // Toasts must be posted to the UI thread because doInBackground runs on a
                    // worker thread.
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "No se encontraron impresoras conectadas", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }catch (Exception ex){
                ex.printStackTrace();
                act.runOnUiThread(new Runnable() {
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
