/*
 * Lists receipts in a searchable ListView and lets the user cancel one on the server. getView
 * binds each Recibo to a recycled row and wires its cancel button to a confirmation dialog.
 * Confirming runs CancelarComprobante, which shows a progress dialog, posts the receipt id with
 * session data to Comprobante/CancelarComprobante, and then reports success, a server error or a
 * connection failure. The two list fields share state: reciboList is what the rows show and what
 * the filter reads and replaces, while reciboListFilter keeps the list passed in so an empty query
 * or resetData can restore it.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.Recibo;
import ar.com.garravex.infinito.helpers.DateCustom;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterCancelarRecibos extends BaseAdapter implements Filterable {

    Context context;
    /**
     * Rows currently shown; it starts as the constructor's list and is replaced by each filter
     * result.
     */
    private List<Recibo> reciboList;
    /**
     * Reference to the list given to the constructor, assigned only there; used to bring back the
     * unfiltered rows.
     */
    private List<Recibo> reciboListFilter;
    private Activity act;
    private SessionManager session;
    /**
     * Holds the last filter built by getFilter.
     */
    private Filter filter;

    public AdapterCancelarRecibos(List<Recibo> reciboList, Context ctx, Activity act) {
        this.reciboList = reciboList;
        // Both fields start out pointing at the same list object, so restoring later reassigns a
        // reference rather than copying rows.
        this.reciboListFilter = reciboList;
        this.context = ctx;
        // Read by CancelarComprobante for the user id, terminal code, profile and token of each
        // request.
        this.session = new SessionManager(ctx);
        this.act = act;
    }

    /**
     * Shown when a cancel request got no response. Reintentar starts a fresh CancelarComprobante
     * for the same receipt, so the progress dialog and request run again, while OK only closes the
     * dialog.
     */
    public void dialogReintentar(final Recibo recibo) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage("Error de conexión");
        alertDialog.setIcon(R.drawable.ic_error_black_24dp);
        alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new CancelarComprobante(recibo).execute();
            }
        });
        alertDialog.show();
    }

    @Override
    public int getCount() {
        // Counts the filtered list, so the positions passed to getItem and getView index into
        // reciboList, not the original list.
        return reciboList.size();
    }

    @Override
    public Object getItem(int position) {
        return reciboList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {

        final Recibo recibo = reciboList.get(i);

        ViewHolder holder;
        // A row is inflated only when no recycled view is given; its child views are looked up
        // once and cached in a ViewHolder tag, so recycled rows skip findViewById.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_recibo, parent, false);
            holder = new ViewHolder();
            holder.tvFecha = (TextView) view.findViewById(R.id.tvFecha);
            holder.tvNComprobante = (TextView) view.findViewById(R.id.tvNComprobante);
            holder.tvImporte = (TextView) view.findViewById(R.id.tvImporte);
            holder.tvReferencia = (TextView) view.findViewById(R.id.tvReferencia);
            holder.btnCancelarRecibo = (Button) view.findViewById(R.id.btnCancelarRecibo);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Every field is set on each call because a recycled view still shows the previous
        // receipt's text; only fecha is passed through DateCustom.getDateShow, the rest are shown
        // as stored.
        holder.tvFecha.setText(DateCustom.getDateShow(recibo.getFecha()));
        holder.tvNComprobante.setText(recibo.getNroComprobante());
        holder.tvImporte.setText(recibo.getImporte());
        holder.tvReferencia.setText(recibo.getReferencia());

        // The listener is replaced on each bind so that it captures this row's recibo; the request
        // is sent only after the user answers SI.
        holder.btnCancelarRecibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setTitle(context.getString(R.string.app_name)); //Titulo
                builder.setMessage("¿Desea cancelar el recibo?"); //Mensaje
                builder.setIcon(R.mipmap.ic_launcher_infinito); //Icono.
                builder.setPositiveButton("SI", new DialogInterface.OnClickListener() { //Botón positivo
                    public void onClick(DialogInterface dialog, int which) {
                        new CancelarComprobante(recibo).execute();
                    }
                });
                builder.setNegativeButton("NO", null);
                builder.show();

            }
        });
        return view;
    }

    @Override
    public Filter getFilter() {
        // Each call creates a new ItemsFilter and keeps it in filter.
        return filter = new ItemsFilter();
    }

    /**
     * Does not call notifyDataSetChanged, so the ListView shows the restored rows only once
     * something else triggers a refresh.
     */
    public void resetData() {
        reciboList = reciboListFilter;
    }

    /**
     * Case-insensitive substring search; as with any Android Filter, performFiltering runs on a
     * worker thread and publishResults on the UI thread.
     */
    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // A null or empty query yields the original list. Otherwise the query is matched
            // against fecha, importe, referencia and nroComprobante of the rows now in reciboList,
            // so a longer query narrows what an earlier one left. Example: query "ABC" becomes
            // "abc" and keeps a receipt whose referencia is "Pago abc-12".
            if (constraint != null && constraint.length() != 0) {
                List<Recibo> filterList = new ArrayList<Recibo>();
                try {
                    for (int i = 0; i < reciboList.size(); i++) {
                        Recibo r = reciboList.get(i);
                        if ((r.getFecha().toLowerCase().contains(constraint.toString().toLowerCase())) ||
                                (r.getImporte().toLowerCase().contains(constraint.toString().toLowerCase())) ||
                                (r.getReferencia().toLowerCase().contains(constraint.toString().toLowerCase())) ||
                                (r.getNroComprobante().toLowerCase().contains(constraint.toString().toLowerCase()))) {
                            filterList.add(r);
                        }
                    }
                } catch (NumberFormatException e) {
                    result.values = reciboListFilter;
                    result.count = reciboListFilter.size();
                }

                result.values = filterList;
                result.count = filterList.size();
            } else {
                result.values = reciboListFilter;
                result.count = reciboListFilter.size();
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Swaps the shown rows for the result and redraws the list.
            reciboList = (List<Recibo>) results.values;
            notifyDataSetChanged();
        }

    }

    private static class ViewHolder {
        TextView tvFecha, tvNComprobante, tvImporte, tvReferencia;
        Button btnCancelarRecibo;
    }

    /**
     * Cancels one receipt on the server; started with execute(), which runs onPreExecute,
     * doInBackground and onPostExecute in that order.
     */
    class CancelarComprobante extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private String nameParcial;
        private JSONObject res;
        private Recibo recibo;

        public CancelarComprobante(Recibo recibo) {
            this.recibo = recibo;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("idusuario", session.getIdUsuario());
                jsonRequest.put("codterminal", session.getCodigoTerminal());
                jsonRequest.put("idrecibo", recibo.getIdRecibo());
                jsonRequest.put("idcurrentprofile", session.getRolProfile());

                res = Connection.executeMethod(jsonRequest, "Comprobante/CancelarComprobante",
                        "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Closes the progress dialog created in onPreExecute first, whatever the outcome.
            dialog.dismiss();
            try {
                if (res != null) {
                    // respuesta OK shows a confirmation whose button sets result code 300 on the
                    // activity and finishes it; ERROR shows the message Util builds from errores;
                    // any other value shows nothing.
                    if (res.getString("respuesta").equals("OK")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getString(R.string.app_name)); //Titulo
                        builder.setMessage("El recibo se canceló correctamente"); //Mensaje
                        builder.setIcon(R.mipmap.ic_launcher_infinito); //Icono.
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { //Botón positivo
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                act.setResult(300, intent);
                                act.finish();
                            }
                        });
                        builder.show();

                    } else {
                        if (res.getString("respuesta").equals("ERROR")) {
                            JSONArray errores = res.getJSONArray("errores");
                            String msgError = Util.getMsjError(errores);
                            Util.showAlertDialog(context, context.getString(R.string.app_name),
                                    msgError, false, act);
                        }
                    }

                } else {
                    // No response came back, so the user is offered a retry for the same receipt.
                    dialogReintentar(recibo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable progress dialog keeps the screen blocked until onPostExecute
            // dismisses it.
            dialog = new ProgressDialog(context);
            dialog.setTitle(context.getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(context.getString(R.string.espere_dialog));
            dialog.show();
        }
    }

}
