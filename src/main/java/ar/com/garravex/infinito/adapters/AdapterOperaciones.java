/*
 * Shows a list of operations as cards whose tint, icon and reprint button depend on the
 * operation's status, with extra details that open on tap. Two list references hold the state:
 * operacionList is what the rows show, and operacionListFilter keeps the constructor's list; the
 * filter searches the second and replaces the first, and resetData points the first back at the
 * second. A reprint starts from an approved row's button, where ReimprimirOperacion posts the
 * operation's ids with the session token. The returned ticket then passes through
 * showAlertDialogPrint and showDialogOptionPrint to PrintAsyncTask, which writes it to the printer
 * MainActivity reports as connected.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.classes.Operacion;
import ar.com.garravex.infinito.helpers.DateCustom;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterOperaciones extends BaseAdapter implements Filterable {

    /**
     * The list the rows currently show; getCount, getItem and getView all read it, so after a
     * filter they see only the matches.
     */
    private List<Operacion> operacionList;
    /**
     * Holds the list passed to the constructor and is only read afterwards, so each query is
     * matched against the full set rather than against the previous result.
     */
    private List<Operacion> operacionListFilter;
    private Context context;
    /**
     * Needed for runOnUiThread in the print task, for resource lookups, and as the host passed to
     * the printer choice and to the Util dialogs.
     */
    private Activity act;
    /**
     * Supplies the token sent with the reprint request and is handed to Connection along with it.
     */
    private SessionManager session;

    /**
     * Replaced by a new ItemsFilter on each getFilter call.
     */
    private Filter filter;

    public AdapterOperaciones(List<Operacion> operacionList, Context contexto, Activity act) {
        this.operacionList = operacionList;
        this.operacionListFilter = operacionList;
        this.context = contexto;
        this.session = new SessionManager(context);
        this.act = act;
    }

    @Override
    public int getCount() {
        // Counts the shown list, not the full one, so a filter changes the number of rows.
        return operacionList.size();
    }

    @Override
    public Object getItem(int position) {
        return operacionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Every field and listener is bound again on each call, because a recycled view still carries
     * the values of the row it showed before.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        final Operacion operacion = operacionList.get(position);

        if (convertView == null) {

            // Passing the parent with attachToRoot false lets the row take the parent's layout
            // params while the ListView itself adds the row.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_operacion, parent, false);
            holder = new ViewHolder();

            holder.date = convertView.findViewById(R.id.tvFecha);
            holder.article = convertView.findViewById(R.id.tvArticulo);
            holder.amount = convertView.findViewById(R.id.tvimporte);
            holder.status = convertView.findViewById(R.id.tvEstado);
            holder.detail = convertView.findViewById(R.id.tvDetalle);
            holder.receiptNumber = convertView.findViewById(R.id.tvNroComprobante);
            holder.operationNumber = convertView.findViewById(R.id.tvNoperacion);
            holder.requesterPosition = convertView.findViewById(R.id.tvPuestoSolicitante);
            holder.user = convertView.findViewById(R.id.tvUsuario);
            holder.cancelReason = convertView.findViewById(R.id.tvMotivoAnulacion);
            holder.cardLayout = convertView.findViewById(R.id.llTarjeta);
            holder.moreInfoLayout = convertView.findViewById(R.id.llMasInfo);
            holder.statusIcon = convertView.findViewById(R.id.ivIconoEstado);
            holder.cancelReasonLayout = convertView.findViewById(R.id.llMotivoAnulacion);
            holder.operationNumberLayout = convertView.findViewById(R.id.llNumOperacion);
            holder.receiptNumberLayout = convertView.findViewById(R.id.llNumeroComprobante);
            holder.reprintButton = convertView.findViewById(R.id.btnSolicitarReimpresion);

            // The holder rides on the view's tag, so the else branch reaches a recycled view's
            // children without any lookup.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //Cambiar el color y el icono de acuerdo al estado
        if (operacion.getEstado().equals("Aprobada")) { //color verde
            holder.cardLayout.setBackgroundColor(Color.parseColor("#F1F8E9"));
            holder.statusIcon.setImageResource(R.drawable.ic_thumb_up_black_18dp);
            holder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.green_800));
            // Only approved operations can be reprinted; the listener is set on every bind so the
            // click uses this row's operacion, not the one the recycled button served before.
            holder.reprintButton.setVisibility(View.VISIBLE);
            holder.reprintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap creates a new task, since an AsyncTask instance can be executed
                    // only once.
                    new ReimprimirOperacion(operacion.getQueueid(), operacion.getArticleId()).execute();
                }
            });

        } else if (operacion.getEstado().equals("Pendiente")) { //color celeste
            holder.cardLayout.setBackgroundColor(Color.parseColor("#E1F5FE"));
            holder.statusIcon.setImageResource(R.drawable.ic_list_black_18dp);
            holder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.light_blue_600));
            // Hidden in each of the other branches, so a card recycled from an approved row loses
            // its button.
            holder.reprintButton.setVisibility(View.GONE);

        } else if (operacion.getEstado().equals("Rechazada")) { //color rojo
            holder.cardLayout.setBackgroundColor(Color.parseColor("#f8e0e6"));
            holder.statusIcon.setImageResource(R.drawable.ic_thumb_down_black_18dp);
            holder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.red_800));
            holder.reprintButton.setVisibility(View.GONE);

        } else if (operacion.getEstado().equals("Consultar")) { //color gris
            holder.cardLayout.setBackgroundColor(Color.parseColor("#E0E0E0"));
            holder.statusIcon.setImageResource(R.drawable.ic_query_builder_black_18dp);
            holder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_500));
            holder.reprintButton.setVisibility(View.GONE);

        } else if (operacion.getEstado().equals("Auditar")) {
            holder.cardLayout.setBackgroundColor(Color.parseColor("#ffcaa4"));
            holder.statusIcon.setImageResource(R.drawable.ic_error_black_18dp);
            holder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.red_600));
            holder.reprintButton.setVisibility(View.GONE);

        } else if (operacion.getEstado().equals("Procesando")) { //color amarillo
            holder.cardLayout.setBackgroundColor(Color.parseColor("#f6f8e0"));
            holder.statusIcon.setImageResource(R.drawable.ic_settings_black_18dp);
            holder.statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.grey_500));
            holder.reprintButton.setVisibility(View.GONE);
        }

        // DateCustom.getDateShow turns the stored date text into the text shown on the card.
        holder.date.setText(DateCustom.getDateShow(operacion.getFecha()));
        holder.article.setText(operacion.getArticulo());
        // The amount text is shown as given, after a "$ " prefix; for example "150.5" appears as
        // "$ 150.5".
        holder.amount.setText("$ " + operacion.getImporte());
        holder.status.setText(operacion.getEstado());
        holder.detail.setText(operacion.getDetalle());

        //Validaciones para el numero de comprobante y el numero de operacion
        if (operacion.getComprobante() != null && !operacion.getComprobante().equals("null")) {
            holder.receiptNumber.setText(operacion.getComprobante());
            holder.receiptNumberLayout.setVisibility(View.VISIBLE);
        } else {
            holder.receiptNumberLayout.setVisibility(View.GONE);
        }
        // The operation number line is hidden when the number is null or empty.
        if (operacion.getnOperacion() != null && operacion.getnOperacion().length() != 0) {
            holder.operationNumber.setText(operacion.getnOperacion());
            holder.operationNumberLayout.setVisibility(View.VISIBLE);
        } else {
            holder.operationNumberLayout.setVisibility(View.GONE);
        }

        holder.requesterPosition.setText(operacion.getPuestoSolicitante());
        holder.user.setText(operacion.getUsuario());

        // Same rule as the receipt: null or the text "null" hides the cancellation reason line.
        if (operacion.getMotivoAnulacion() != null && !operacion.getMotivoAnulacion().equals("null")) {
            holder.cancelReason.setText(operacion.getMotivoAnulacion());
            holder.cancelReasonLayout.setVisibility(View.VISIBLE);
        } else {
            holder.cancelReasonLayout.setVisibility(View.GONE);
        }

        // Tapping the card toggles the extra details. Each bind starts collapsed, so a recycled
        // row does not keep the expanded state of the row it showed before.
        holder.moreInfoLayout.setVisibility(View.GONE);
        // The listener reads the holder of this view, so a tap opens or closes this card's own
        // details.
        holder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.moreInfoLayout.getVisibility() == View.GONE) {
                    holder.moreInfoLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.moreInfoLayout.setVisibility(View.GONE);
                }
            }
        });

        return convertView;
    }

    /**
     * Devulve el filtro
     *
     * @return
     */
    @Override
    public Filter getFilter() {
        // A new filter on each call; every filter reads and writes the same two list fields of
        // this adapter.
        filter = new ItemsFilter();
        return filter;
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread, so only publishResults touches the shown list and notifies the view.
     */
    private class ItemsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults oReturn = new FilterResults();
            // A null or empty query gives back the full list, which is how clearing the search
            // restores every row.
            if (constraint != null && constraint.length() != 0) {
                List<Operacion> operacionListT = new ArrayList<>();
                try {
                    // An operation is kept if any of its ten text fields contains the query,
                    // ignoring case, and the original order is kept; for example "apro" matches
                    // the status "Aprobada" and "0012" matches a receipt "A-0012".
                    for (Operacion oItem : operacionListFilter) {
                        if (oItem.getArticulo().toLowerCase().contains(constraint.toString().toLowerCase())
                                || oItem.getComprobante().toLowerCase().contains(constraint.toString().toLowerCase())
                                || oItem.getDetalle().toLowerCase().contains(constraint.toString().toLowerCase())
                                || oItem.getEstado().toLowerCase().contains(constraint.toString().toLowerCase())
                                || oItem.getFecha().toLowerCase().contains(constraint.toString().toLowerCase())
                                || oItem.getImporte().toLowerCase().contains(constraint.toString().toLowerCase())
                                || oItem.getMotivoAnulacion().toLowerCase().contains(constraint.toString().toLowerCase())
                                || oItem.getnOperacion().toLowerCase().contains(constraint.toString().toLowerCase())
                                || oItem.getPuestoSolicitante().toLowerCase().contains(constraint.toString().toLowerCase())
                                || oItem.getUsuario().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            operacionListT.add(oItem);
                        }
                    }
                } catch (NumberFormatException ex) {
                    oReturn.values = operacionListFilter;
                    oReturn.count = operacionListFilter.size();
                }

                // The matches, possibly none, become the result.
                oReturn.values = operacionListT;
                oReturn.count = operacionListT.size();
            } else {
                oReturn.values = operacionListFilter;
                oReturn.count = operacionListFilter.size();
            }
            return oReturn;
        }

        @Override
        protected void publishResults(CharSequence constraint, final FilterResults results) {
            // The shown list is replaced by the result, and notifyDataSetChanged makes the
            // ListView rebind its rows from it.
            operacionList = (List<Operacion>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Resetea la lista inicial de operaciones
     */
    public void resetData() {
        // Only the reference is restored; the rows redraw with the full list once
        // notifyDataSetChanged runs or the next filter publishes.
        operacionList = operacionListFilter;
    }

    /**
     * Shows the ticket text with an OK button that only closes the dialog and an Imprimir button
     * that opens the printer choice for the same text; a null icon leaves the dialog without one,
     * true uses the app icon and false the error icon.
     */
    public void showAlertDialogPrint(Context context, String title, final String message, Boolean icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);
        if (icon != null) {
            int iconT = icon ? R.mipmap.ic_launcher_infinito : R.drawable.ic_error_black_24dp;
            builder.setIcon(iconT);
        }

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setPositiveButton("Imprimir", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // This dialog closes before the printer choice opens, so only one of them is on
                // screen.
                dialog.dismiss();
                //Se abre el dialog para que seleccione el tipo de conexion para imprimir
                showDialogOptionPrint(message, act);
            }
        });

        builder.show();


    }

    /**
     * Dialog que muestra las diferentes opciones para imprimir
     */
    public void showDialogOptionPrint(String msg, Activity activity) {

        // Inflated without a parent because the view becomes the dialog's content.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.print_option, null, false);

        final RadioButton bluetooth_print = view.findViewById(R.id.rbBluetooth);
        final RadioButton usb_print = view.findViewById(R.id.rbPoS);

        // Bluetooth starts selected, so OK finds a choice even if the user changes nothing.
        bluetooth_print.setChecked(true);
        AlertDialog alertDialog = new AlertDialog.Builder(context)

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Bluetooth choice sends the text from a background task, and that
                        // task decides which connected printer receives it.
                        if (bluetooth_print.isChecked()) {
                            new PrintAsyncTask(msg).execute();

                        } else if (usb_print.isChecked()) {
                            new Thread() {
                                public void run() {

                                }
                            }
                                    .start();
                        }
                    }
                })
                .create();

        alertDialog.setTitle("Seleccionar impresora: ");
        alertDialog.setIcon(R.mipmap.ic_launcher_infinito);
        alertDialog.setCancelable(true);
        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        alertDialog.show();

    }

    /**
     * Writes the ticket text to a printer off the UI thread. MainActivity's static flags pick the
     * route: Bluetooth is checked first, so it wins when both are set, then USB, and with neither
     * the user gets a toast. Toasts go through runOnUiThread because doInBackground runs on a
     * worker thread.
     */
    private class PrintAsyncTask extends AsyncTask<Void, Void, Void> {

        private String msg;

        public PrintAsyncTask(String msg) {
            this.msg = msg;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (MainActivity.estadoPrintBluetooth) {
                    MainActivity.sendCommand(msg);
                } else if (MainActivity.estadoPrintUSB) {
                    MainActivity.writeDataToSerial(msg);
                } else {
                    act.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(context, "No se encontraron impresoras conectadas", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                // Print failures are logged, and the user is told through a toast.
                e.printStackTrace();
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

    /**
     * Solicita al servidor el ticket de una operacion para reimprimirlo
     */
    private class ReimprimirOperacion extends AsyncTask<Void, Void, Void> {
        /**
         * Created and shown in onPreExecute and dismissed in onPostExecute, both on the UI thread,
         * so it covers the whole request.
         */
        private ProgressDialog dialog;
        /**
         * Written by doInBackground and read by onPostExecute; AsyncTask makes the background
         * write visible to the UI thread.
         */
        private JSONObject res;
        private long queueid;
        private long articuloid;

        /**
         * The ids come from the operation whose reprint button was tapped.
         */
        public ReimprimirOperacion(long queueid, long articuloid) {
            this.queueid = queueid;
            this.articuloid = articuloid;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                JSONObject jsonobjetopost = new JSONObject();
                // The request body carries the two ids under the keys "queueid" and "articuloid".
                jsonobjetopost.put("queueid", queueid);
                jsonobjetopost.put("articuloid", articuloid);

                // If the call fails, res stays null and onPostExecute shows an error message.
                res = Connection.executeMethod(jsonobjetopost, "Operaciones/ReImprimirTicket", "POST", session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void object) {
            super.onPostExecute(object);
            // The progress dialog is closed before any outcome is shown.
            dialog.dismiss();

            try {
                if (res != null) {
                    // "OK" hands the ticket text to the print dialog with the app icon, "ERROR"
                    // turns the errores array into one message through Util.getMsjError, and any
                    // other respuesta shows nothing; a missing key throws a JSONException, which
                    // the catch below turns into the generic error.
                    if (res.getString("respuesta").equals("OK")) {
                        String ticket = res.getString("ticket");
                        showAlertDialogPrint(context, act.getResources().getString(R.string.app_name), ticket, true);

                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = null;
                        errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, act);
                    }

                } else {
                    Util.showAlertDialog(context, "ERROR", "No se pudo solicitar la reimpresión", false, act);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showAlertDialog(context, "ERROR", "No se pudo solicitar la reimpresión", false, act);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            dialog = new ProgressDialog(context);
            dialog.setTitle(context.getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(context.getString(R.string.espere_dialog));
            dialog.show();
        }
    }

    /**
     * static ViewHolder class helps us to improve performance of ListView
     * Avoid using findViewById() in getView() is important because this method is called many times
     */
    private static class ViewHolder {
        /**
         * One field per child view that getView looks up once for each inflated row.
         */
        TextView date, article, amount, status, detail, receiptNumber, operationNumber, requesterPosition, user, cancelReason;
        LinearLayout cardLayout, moreInfoLayout, cancelReasonLayout, operationNumberLayout, receiptNumberLayout;
        ImageView statusIcon;
        Button reprintButton;
    }

}
