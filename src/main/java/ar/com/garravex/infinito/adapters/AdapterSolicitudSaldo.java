/*
 * Binds a list of balance requests (SolicitudSaldo) to list rows, filters them by free text, and
 * lets the user approve or annul requests whose state is "Pendiente". A row's Aprobar or Anular
 * button opens a confirmation dialog, and its positive button starts an AsyncTask. That task shows
 * a progress dialog, posts JSON to the server through Connection with the session token, and
 * reports the outcome. A null server response leads to dialogReintentar, which sets the session's
 * retry flag and reopens the same dialog. Two list references are kept: the full list given to the
 * constructor, and the currently shown list that the filter replaces.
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
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.SolicitudSaldo;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterSolicitudSaldo extends BaseAdapter implements Filterable {
    /**
     * Used to inflate rows, build the progress dialogs and show toasts.
     */
    private Context context;
    /**
     * The list currently shown. getCount, getItem, getView and the filter's search all read it,
     * and publishResults replaces it.
     */
    private List<SolicitudSaldo> solicitudList;
    /**
     * The full list passed to the constructor. It is never reassigned, so empty queries and
     * resetData fall back to it.
     */
    private List<SolicitudSaldo> solicitudListFilter;
    private Filter filter;
    /**
     * Codes passed to dialogReintentar to choose which dialog to reopen after a failed connection.
     */
    private final int TASK_APROBAR = 1;
    private final int TASK_ANULAR = 2;
    /**
     * Supplies the auth token for both server calls and stores the retry flag set by
     * dialogReintentar.
     */
    private SessionManager session;
    /**
     * Hosts the confirmation dialogs and their inflater, and is handed to the Util alert helpers.
     */
    private Activity act;

    /**
     * Both list fields start as the same list object, so the shown and full lists are identical
     * until a filter publishes results.
     */
    public AdapterSolicitudSaldo(List<SolicitudSaldo> solicitudList, Context context, Activity act){
        this.solicitudList = solicitudList;
        this.solicitudListFilter = solicitudList;
        this.context = context;
        session = new SessionManager(context);
        this.act = act;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        // Captured as final so the click listeners set below act on this row's request.
        final SolicitudSaldo solicitud = solicitudList.get(position);
        ViewHolder holder;

        // Rows are inflated only when no recycled view is offered; the view lookups are cached in
        // a ViewHolder stored as the view's tag and read back on reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_solicitud_saldo, parent, false);
            holder = new ViewHolder();
            holder.solicitante = (TextView) convertView.findViewById(R.id.tvSolicitante);
            holder.montoSolicitado = (TextView) convertView.findViewById(R.id.tvMontoSolicitado);
            holder.motivo = (TextView) convertView.findViewById(R.id.tvMotivo);
            holder.estado = (TextView) convertView.findViewById(R.id.tvEstado);
            holder.clienteAprobo = (TextView) convertView.findViewById(R.id.tvClienteAprobo);
            holder.montoAprobado = (TextView) convertView.findViewById(R.id.tvMontoAprobado);
            holder.observaciones = (TextView) convertView.findViewById(R.id.tvObservaciones);
            holder.aprobarButton = (Button) convertView.findViewById(R.id.btnAprobar);
            holder.anularButton = (Button) convertView.findViewById(R.id.btnAnular);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // "#0.00" prints exactly two decimals and at least one integer digit: 1500.5 becomes
        // "1500.50" and 0.5 becomes "0.50". The decimal separator follows the default locale.
        NumberFormat format = new DecimalFormat("#0.00");

        holder.solicitante.setText(solicitud.getSolicitante());
        holder.montoSolicitado.setText("$ " +format.format(solicitud.getMontoSolicitado()));
        holder.motivo.setText(solicitud.getMotivo());
        holder.estado.setText(solicitud.getEstado());

        // Each optional field sets its visibility in both branches, because a recycled view may
        // still show the previous row's value. An empty string means no approving client.
        if(!solicitud.getClienteAprobo().equals("")) {
            holder.clienteAprobo.setVisibility(View.VISIBLE);
            holder.clienteAprobo.setText(solicitud.getClienteAprobo());
        }else{
            holder.clienteAprobo.setVisibility(View.GONE);
        }

        // -1.0 marks a request that has no approved amount, so the field is hidden.
        if(solicitud.getMontoAprobo() != -1.0) {
            holder.montoAprobado.setVisibility(View.VISIBLE);
            holder.montoAprobado.setText("$" +format.format(solicitud.getMontoAprobo()));
        }else{
            holder.montoAprobado.setVisibility(View.GONE);
        }

        if(!solicitud.getObservaciones().equals("")) {
            holder.observaciones.setVisibility(View.VISIBLE);
            holder.observaciones.setText(solicitud.getObservaciones());
        }else{
            holder.observaciones.setVisibility(View.GONE);
        }

        // Only pending requests get buttons, and listeners are assigned only here. Other rows hide
        // both buttons, so a listener left over from a recycled pending row cannot be tapped.
        if(solicitud.getEstado().equals("Pendiente")) {
            holder.anularButton.setVisibility(View.VISIBLE);
            holder.aprobarButton.setVisibility(View.VISIBLE);

            holder.aprobarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aprobarSolicitud(solicitud);
                }
            });

            holder.anularButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    anularSolicitud(solicitud);
                }
            });
        }else{
            holder.anularButton.setVisibility(View.GONE);
            holder.aprobarButton.setVisibility(View.GONE);

        }

        return convertView;

    }


    /**
     * Points the shown list back at the full list without notifying observers. The view redraws
     * only after a later notifyDataSetChanged or filter publish.
     */
    public void resetData() {
        solicitudList= solicitudListFilter;
    }

    @Override
    public Filter getFilter() {
        // A new ItemsFilter is built on each call. It keeps no state of its own and works on the
        // adapter's list fields.
        filter = new ItemsFilter();
        return filter;
    }

    /**
     * Asks for optional observations before annulling. Anular reads the text at click time and
     * starts AnularSolicitudSaldo with the request id. Cancelar only closes the dialog.
     */
    public void anularSolicitud(final SolicitudSaldo solicitud){
        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        LayoutInflater inflater = act.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_anular_solicitud_saldo, null);
        builder.setView(view);

        final EditText etObservaciones = (EditText) view.findViewById(R.id.etObservaciones);

        builder.setIcon(R.mipmap.ic_launcher_infinito);
        builder.setTitle("Anular solicitud");
        builder.setMessage("Esta seguro que desa anular la solicitud del cliente "+solicitud.getSolicitante()+"?");
        builder.setPositiveButton("Anular", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                String obs = etObservaciones.getText().toString();
                // The request object is passed along so that a connection failure can reopen this
                // dialog for the same request.
                new AnularSolicitudSaldo(solicitud, solicitud.getSolicitudId(), obs).execute();

            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //do nothing
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Collects the approved amount, the recibo/credito choice and observations, then starts
     * AprobarSolicitudSaldo when Aprobar is pressed.
     */
    public void aprobarSolicitud(final SolicitudSaldo solicitud){
        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        LayoutInflater inflater = act.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_aprobar_solicitud_saldo, null);
        builder.setView(view);

        final EditText etMonto = (EditText) view.findViewById(R.id.etMonto);
        final RadioButton rbRecibo = (RadioButton) view.findViewById(R.id.rbRecibo);
        final RadioButton rbCredito = (RadioButton) view.findViewById(R.id.rbCredito);
        final EditText etObservaciones = (EditText) view.findViewById(R.id.etObservaciones);
        NumberFormat format = new DecimalFormat("#0.00");

        // The dialog opens with recibo selected and the requested amount prefilled, with the
        // cursor at the end so the user can edit it directly.
        rbRecibo.setChecked(true);
        // The locale-dependent format can produce a comma separator, for example "1500,50", which
        // the parse below accepts.
        etMonto.setText(format.format(solicitud.getMontoSolicitado()));
        etMonto.setSelection(etMonto.getText().length());

        builder.setIcon(R.mipmap.ic_launcher_infinito);
        builder.setTitle("Aprobar solicitud");
        builder.setMessage("Esta seguro que desa aprobar la solicitud del cliente "+solicitud.getSolicitante()+"?");
        builder.setPositiveButton("Aprobar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // An empty amount and an unparsable amount both end in the same toast. The dialog
                // has already closed, so the user must tap Aprobar on the row again.
                if(!etMonto.getText().toString().equals("")) {
                    double monto;
                    try {
                        // Commas become dots before parsing: "1500,50" becomes "1500.50", which
                        // parses to 1500.5. Text holding both separators, such as "1.500,50",
                        // becomes "1.500.50" and throws, which leads to the toast.
                        monto = Double.parseDouble(etMonto.getText().toString().replace(",","."));
                    } catch (NumberFormatException e) {
                        Toast.makeText(context, "Debe ingresar un monto", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String obs = etObservaciones.getText().toString();
                    // Both radio states are read and sent as separate flags.
                    boolean esRecibo = rbRecibo.isChecked();
                    boolean esCredito = rbCredito.isChecked();
                    new AprobarSolicitudSaldo(solicitud, solicitud.getSolicitudId(), monto, obs, esRecibo, esCredito).execute();
                }else{
                    Toast.makeText(context, "Debe ingresar un monto", Toast.LENGTH_SHORT).show();
                }

            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //do nothing
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Caches a row's view lookups and is stored as the row view's tag, so getView does not search
     * the view tree again on reuse.
     */
    private static class ViewHolder {

        TextView solicitante;
        TextView montoSolicitado;
        TextView motivo;
        TextView estado;
        TextView clienteAprobo;
        TextView montoAprobado;
        TextView observaciones;

        Button aprobarButton;
        Button anularButton;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() != 0) {

                List<SolicitudSaldo> list = new ArrayList<>();

                try {
                    for (SolicitudSaldo solicitudA : solicitudList) {
                            if (solicitudA.getClienteAprobo().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                    solicitudA.getEstado().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                    String.valueOf(solicitudA.getMontoAprobo()).toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                    String.valueOf(solicitudA.getMontoSolicitado()).toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                    solicitudA.getMotivo().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                    solicitudA.getObservaciones().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                    solicitudA.getSolicitante().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                list.add(solicitudA);
                            }
                    }
                } catch (NumberFormatException ignored) {
                    results.values = solicitudListFilter;
                    results.count = solicitudListFilter.size();
                }
                results.values = list;
                results.count = list.size();
            } else {
                results.values = solicitudListFilter;
                results.count = solicitudListFilter.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. Swapping the shown list and notifying makes getCount and
            // getView use the new results.
            solicitudList = (List<SolicitudSaldo>) results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * Sends one approval. onPreExecute shows progress, doInBackground calls the server, and
     * onPostExecute reports the result. An AsyncTask instance runs only once, so each confirmation
     * creates a new task.
     */
    private class AprobarSolicitudSaldo extends AsyncTask<Void, Void, Void> {

        private SolicitudSaldo solicitud;
        private ProgressDialog dialog;
        /**
         * Stays null when the call throws or Connection returns nothing. onPostExecute treats null
         * as a connection failure.
         */
        private JSONObject res;
        private int solicitudId;
        private double monto;
        private String observaciones;
        private boolean esRecibo, esCredito;

        public AprobarSolicitudSaldo(SolicitudSaldo solicitud, int solicitudId, double monto, String observaciones, boolean esRecibo, boolean esCredito){
            this.solicitudId = solicitudId;
            this.monto = monto;
            this.observaciones=observaciones;
            this.esRecibo = esRecibo;
            this.esCredito = esCredito;
            this.solicitud = solicitud;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                JSONObject json = new JSONObject();
                json.put("solicitudid", solicitudId );
                json.put("monto", monto);
                json.put("observaciones", observaciones);
                json.put("esrecibo", esRecibo);
                json.put("escredito", esCredito);

                // Any exception while building the JSON or calling the server is caught here and
                // only printed, leaving res null.
                res = Connection.executeMethod(json, "Cliente/AprobarSolicitudSaldo", "POST", session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog was created in onPreExecute, which always runs before this
            // method. It is closed before any result dialog appears.
            dialog.dismiss();
            try {
                if(res != null ) {
                    // "OK" shows the success alert through the finishing helper. "ERROR" turns the
                    // "errores" array into one message. Any other respuesta value shows nothing.
                    // Errors reading the JSON, such as a missing key, are only printed.
                    if(res.getString("respuesta").equals("OK")) {

                        Util.showAlertDialogAndFinish(act, context, context.getString(R.string.app_name), "Solicitud aprobada correctamente");

                    }else if(res.getString("respuesta").equals("ERROR")){

                        JSONArray jsonErrores = res.getJSONArray("errores");
                        String msjError = Util.getMsjError(jsonErrores);
                        Util.showAlertDialog(context, context.getString(R.string.app_name), msjError, false, act);
                    }
                }else{
                    // A null response means no usable reply, so the user is offered a retry of the
                    // approval.
                    dialogReintentar(solicitud, TASK_APROBAR);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss it while the request is in flight. Only
            // onPostExecute closes it.
            dialog = new ProgressDialog(context);
            dialog.setTitle(context.getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(context.getString(R.string.espere_dialog));
            dialog.show();
        }

    }


    /**
     * Sends one annulment with the same lifecycle as the approval task, posting only the request
     * id and observations to the reject endpoint.
     */
    private class AnularSolicitudSaldo extends AsyncTask<Void, Void, Void> {

        private SolicitudSaldo solicitud;
        private ProgressDialog dialog;
        private JSONObject res;
        private int solicitudId;
        private double monto;
        private String observaciones;
        private boolean esRecibo, esCredito;

        public AnularSolicitudSaldo(SolicitudSaldo solicitud, int solicitudId, String observaciones){
            this.solicitudId = solicitudId;
            this.observaciones=observaciones;
            this.solicitud = solicitud;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                JSONObject json = new JSONObject();
                json.put("solicitudid", solicitudId );
                json.put("observaciones", observaciones);

                // Same error handling as the approval call: a thrown exception is printed and res
                // stays null.
                res = Connection.executeMethod(json, "Cliente/RechazarSolicitudSaldo", "POST", session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();
            try {
                // Handles the response the same way as the approval task. A null response offers a
                // retry tagged TASK_ANULAR.
                if(res != null ) {
                    if(res.getString("respuesta").equals("OK")) {

                        Util.showAlertDialogAndFinish(act, context, context.getString(R.string.app_name), "Solicitud anulada correctamente");

                    }else if(res.getString("respuesta").equals("ERROR")){

                        JSONArray jsonErrores = res.getJSONArray("errores");
                        String msjError = Util.getMsjError(jsonErrores);
                        Util.showAlertDialog(context, context.getString(R.string.app_name), msjError, false, act);
                    }
                }else{
                    dialogReintentar(solicitud, TASK_ANULAR);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle(context.getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(context.getString(R.string.espere_dialog));
            dialog.show();
        }

    }


    /**
     * Shown after a null server response. Reintentar sets the session's retry flag and reopens the
     * input dialog, so the user re-enters and confirms the values rather than having the old ones
     * resent. Any tarea other than TASK_APROBAR reopens the annul dialog. Cancelar only closes
     * this dialog. The builder uses context, unlike the input dialogs, which use act.
     */
    public void dialogReintentar(final SolicitudSaldo solicitudSaldo, final int tarea){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexi\u00f3n");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(tarea == TASK_APROBAR){
                    session.setIsApiRetry("true");
                    aprobarSolicitud(solicitudSaldo);
                }else{
                    session.setIsApiRetry("true");
                    anularSolicitud(solicitudSaldo);
                }

            }
        });
        builder.show();
    }



}
