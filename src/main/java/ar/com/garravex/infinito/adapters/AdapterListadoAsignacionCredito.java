/*
 * Lists credit assignments with date, user and amount per row, reusing row views through a
 * ViewHolder stored in each view's tag. Tapping a row that has a non-empty date opens a dialog,
 * built by showDialog, that also shows the receipt. Filtering replaces asignacionList with the
 * matches, while asignacionFilter keeps the constructor's list, which an empty constraint or
 * resetData brings back.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.AsignacionCredito;
import ar.com.garravex.infinito.helpers.DateCustom;
import ar.com.garravex.infinito.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class AdapterListadoAsignacionCredito extends BaseAdapter implements Filterable {

    /**
     * The displayed list: getCount, getItem and getView read it, and publishResults replaces it.
     */
    private List<AsignacionCredito> asignacionList;
    /**
     * The constructor's list, kept so the unfiltered rows can be restored.
     */
    private List<AsignacionCredito> asignacionFilter;
    private Context context;
    private SessionManager session;
    private Filter filter;
    private Activity act;

    public AdapterListadoAsignacionCredito(List<AsignacionCredito> asignacionList, Context context, Activity act) {
        this.asignacionList = asignacionList;
        this.asignacionFilter = asignacionList;
        this.context = context;
        this.session = new SessionManager(context);
        this.act = act;
    }

    @Override
    public int getCount() {
        return asignacionList.size();
    }

    @Override
    public Object getItem(int position) {
        return asignacionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    private static class ViewHolder {
        RelativeLayout rlContent;
        TextView tvFecha, tvUsuario, tvImporte;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final AsignacionCredito asignacion = asignacionList.get(position);

        // Only a newly inflated row looks up its views; a reused view brings its ViewHolder in its
        // tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_listado_asignacion_credito, parent, false);

            viewHolder.tvFecha = (TextView) convertView.findViewById(R.id.tvFecha);
            viewHolder.tvUsuario = (TextView) convertView.findViewById(R.id.tvUsuario);
            viewHolder.tvImporte = (TextView) convertView.findViewById(R.id.tvImporte);
            viewHolder.rlContent = (RelativeLayout) convertView.findViewById(R.id.rlContent);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Handles three date cases. A non-empty date is formatted by DateCustom.getDateShow and an
        // empty one leaves the text blank. A null date throws from equals in the else-if, and the
        // catch blanks the text, as it does for any exception from the formatter.
        try {
            if (asignacion.getFecha() != null && !asignacion.getFecha().equals("")){
                viewHolder.tvFecha.setText(DateCustom.getDateShow(asignacion.getFecha()));
            } else if (asignacion.getFecha().equals("")){
                viewHolder.tvFecha.setText("");
            }
        } catch (Exception e){
            viewHolder.tvFecha.setText("");
        }
        viewHolder.tvUsuario.setText(asignacion.getUsuario());
        // The amount gets a "$ " prefix with a space, so 150 shows as "$ 150".
        viewHolder.tvImporte.setText("$ " + asignacion.getImporte());


        // The listener is set on every bind, and the same date check as above keeps rows without a
        // date from opening the dialog.
        viewHolder.rlContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (asignacion.getFecha() != null && !asignacion.getFecha().equals("")) showDialog(asignacion);
            }
        });

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // A new filter is built and stored on every call.
        return filter = new ItemsFilter();
    }

    /**
     * Puts back the constructor's list but does not notify, so the rows change on the next
     * notifyDataSetChanged or filter.
     */
    public void resetData() {
        asignacionList = asignacionFilter;
    }

    private class ItemsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty constraint brings back the full original list.
            if (constraint == null || constraint.length() == 0) {
                results.values = asignacionFilter;
                results.count = asignacionFilter.size();
            } else {
                List<AsignacionCredito> mList = new ArrayList<>();

                try {
                    // Scans the displayed list, so each constraint narrows the previous result. A
                    // row matches when its receipt, date, amount as text, or user contains the
                    // constraint, ignoring case; for example "25" matches an amount of 250.
                    for (AsignacionCredito item : asignacionList) {
                        if ((item.getComprobante().toLowerCase().contains(constraint.toString().toLowerCase())) ||
                                (item.getFecha().toLowerCase().contains(constraint.toString().toLowerCase())) ||
                                (String.valueOf(item.getImporte()).toLowerCase().contains(constraint.toString().toLowerCase())) ||
                                (item.getUsuario().toLowerCase().contains(constraint.toString().toLowerCase()))) {
                            mList.add(item);
                        }
                    }
                } catch (NumberFormatException nfe) {
                    results.values = asignacionFilter;
                    results.count = asignacionFilter.size();
                }
                results.values = mList;
                results.count = mList.size();

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The filtered list replaces the displayed one, and the list redraws from it.
            asignacionList = (List<AsignacionCredito>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Builds a details dialog for one assignment. The layout is inflated with no parent because
     * the dialog provides its own container. The date follows the same rules as the list row, and
     * the receipt, which rows leave out, is shown here.
     */
    public void showDialog(AsignacionCredito credito) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_listado_asignacion_credito, null, false);
        TextView tvFecha = (TextView) layout.findViewById(R.id.tvFecha);
        TextView tvUsuario = (TextView) layout.findViewById(R.id.tvUsuario);
        TextView tvImporte = (TextView) layout.findViewById(R.id.tvImporte);
        TextView tvComprobante = (TextView) layout.findViewById(R.id.tvComprobante);
        try {
            if (credito.getFecha() != null && !credito.getFecha().equals("")){
                tvFecha.setText(DateCustom.getDateShow(credito.getFecha()));
            } else if (credito.getFecha().equals("")){
                tvFecha.setText("");
            }
        } catch (Exception e){
            tvFecha.setText("");
        }
        tvUsuario.setText(credito.getUsuario());
        tvComprobante.setText(credito.getComprobante());
        tvImporte.setText("$ " + credito.getImporte());
        // The OK listener is empty; AlertDialog closes itself when one of its buttons is pressed,
        // so OK only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        dialog.setTitle("Detalles");
        // Cancelable, so the back button also closes the dialog.
        dialog.setCancelable(true);
        dialog.setIcon(R.drawable.ic_launcher);
        dialog.setView(layout);
        dialog.show();
    }
}
