/*
 * Backs a list of sale detail rows, inflating one layout per row and reusing row views through a
 * ViewHolder kept in each view's tag. A row whose proveedor equals "TOTAL" is drawn as a summary
 * line showing only the label and the amount. Other rows show date, provider, article, amount,
 * receipt, terminal and user, and show the detail text only when isPdv is true. Filtering swaps
 * detalleList for a subset of matches, while detalleListFilter keeps the list given to the
 * constructor so that resetData or an empty constraint can bring it back.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.DetalleVenta;
import ar.com.garravex.infinito.helpers.DateCustom;
import ar.com.garravex.infinito.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class AdapterListaVentaDetallada extends BaseAdapter implements Filterable {

    /**
     * The list currently displayed: getCount, getItem and getView read it, and publishResults
     * replaces it with each filter result.
     */
    private List<DetalleVenta> detalleList;
    /**
     * Holds the list passed to the constructor and is never reassigned, so the full set of rows
     * can be restored; both fields start as the same list object.
     */
    private List<DetalleVenta> detalleListFilter;
    private Context context;
    private SessionManager session;
    private Filter filter;
    private Activity act;
    /**
     * Set by the caller. When true, ordinary rows show and fill the detail section; when false,
     * that section is hidden.
     */
    private boolean isPdv;

    public AdapterListaVentaDetallada(List<DetalleVenta> detalleList, Context context, Activity act, boolean isPdv) {
        this.detalleList = detalleList;
        this.detalleListFilter = detalleList;
        this.context = context;
        this.session = new SessionManager(context);
        this.act = act;
        this.isPdv = isPdv;
    }

    @Override
    public int getCount() {
        // A null list, such as one passed to the constructor, counts as zero rows instead of
        // failing.
        if (detalleList != null){
            return detalleList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return detalleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    /**
     * Caches the views of one inflated row, so a reused row does not repeat its findViewById
     * lookups.
     */
    private static class ViewHolder {
        TextView tvFecha, tvProveedor, tvArticulo, tvImporte, tvDetalles, tvComprobante, tvTerminal, tvUsuario, tvImporteTotal;
        LinearLayout llItem, llFecha, llArticulo, llDetalle, llComprobante, llTerminal, llUsuario, llProveedor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final DetalleVenta o = detalleList.get(position);


        // Only a newly inflated row looks up its views; a reused convertView already carries its
        // ViewHolder as its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lista_venta_detallada, parent, false);

            viewHolder.tvFecha = (TextView) convertView.findViewById(R.id.tvFecha);
            viewHolder.tvProveedor = (TextView) convertView.findViewById(R.id.tvProveedor);
            viewHolder.tvArticulo = (TextView) convertView.findViewById(R.id.tvArticulo);
            viewHolder.tvImporte = (TextView) convertView.findViewById(R.id.tvImporte);
            viewHolder.tvDetalles = (TextView) convertView.findViewById(R.id.tvDetalles);
            viewHolder.tvComprobante = (TextView) convertView.findViewById(R.id.tvComprobante);
            viewHolder.tvTerminal = (TextView) convertView.findViewById(R.id.tvTerminal);
            viewHolder.tvUsuario = (TextView) convertView.findViewById(R.id.tvUsuario);
            viewHolder.tvImporteTotal = (TextView) convertView.findViewById(R.id.tvImporteTotal);
            viewHolder.llItem = (LinearLayout) convertView.findViewById(R.id.llItem);
            viewHolder.llDetalle = (LinearLayout) convertView.findViewById(R.id.llDetalle);
            viewHolder.llFecha = (LinearLayout) convertView.findViewById(R.id.llFecha);
            viewHolder.llArticulo = (LinearLayout) convertView.findViewById(R.id.llArticulo);
            viewHolder.llComprobante = (LinearLayout) convertView.findViewById(R.id.llComprobante);
            viewHolder.llTerminal = (LinearLayout) convertView.findViewById(R.id.llTerminal);
            viewHolder.llUsuario = (LinearLayout) convertView.findViewById(R.id.llUsuario);
            viewHolder.llProveedor = (LinearLayout) convertView.findViewById(R.id.llProveedor);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A provider of exactly "TOTAL" (case-sensitive) marks the summary row: every labelled
        // section is hidden, and only a blue "TOTAL:" label and the "$"-prefixed amount remain.
        if (o.getProveedor().equals("TOTAL")){
            viewHolder.llFecha.setVisibility(View.GONE);
            viewHolder.llArticulo.setVisibility(View.GONE);
            viewHolder.llProveedor.setVisibility(View.GONE);
            viewHolder.llDetalle.setVisibility(View.GONE);
            viewHolder.llComprobante.setVisibility(View.GONE);
            viewHolder.llTerminal.setVisibility(View.GONE);
            viewHolder.llUsuario.setVisibility(View.GONE);
            viewHolder.tvImporteTotal.setText("TOTAL:");
            viewHolder.tvImporteTotal.setTextColor(ContextCompat.getColor(context, R.color.blue_800));
            viewHolder.tvImporte.setText("$"+o.getImporte());
        } else {
            viewHolder.tvFecha.setText(DateCustom.getDateShow(o.getFecha()));
            viewHolder.tvProveedor.setText(o.getProveedor());
            viewHolder.tvArticulo.setText(o.getArticulo());
            viewHolder.tvImporte.setText("$"+o.getImporte());
            // What the TOTAL branch hides is shown again and its label cleared, because recycled
            // views keep whatever state their previous row left.
            viewHolder.llFecha.setVisibility(View.VISIBLE);
            viewHolder.llArticulo.setVisibility(View.VISIBLE);
            viewHolder.llProveedor.setVisibility(View.VISIBLE);
            viewHolder.llComprobante.setVisibility(View.VISIBLE);
            viewHolder.llTerminal.setVisibility(View.VISIBLE);
            viewHolder.llUsuario.setVisibility(View.VISIBLE);
            viewHolder.tvImporteTotal.setText("");
            // llDetalle is not part of the reset above because this branch sets its visibility in
            // both cases.
            if (!isPdv){
                viewHolder.llDetalle.setVisibility(View.GONE);
            } else {
                viewHolder.llDetalle.setVisibility(View.VISIBLE);
                viewHolder.tvDetalles.setText(o.getDetalle());
            }
            viewHolder.tvComprobante.setText(o.getComprobante());
            viewHolder.tvTerminal.setText(o.getTerminal());
            viewHolder.tvUsuario.setText(o.getUsuario());
        }

        // Both listeners are set again on every bind. The click listener does nothing, and the
        // long-click listener returns true, which marks the long press as handled.
        viewHolder.llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        viewHolder.llItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new ItemsFilter and stores it in filter, replacing the one stored
        // before.
        return filter = new ItemsFilter();
    }

    /**
     * Restores the constructor's list without calling notifyDataSetChanged, so the screen changes
     * only when the adapter is next notified or filtered.
     */
    public void resetData() {
        this.detalleList = this.detalleListFilter;
    }

    private class ItemsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty constraint returns the original full list, not the currently
            // filtered one.
            if (constraint == null || constraint.length() == 0) {
                results.values = detalleListFilter;
                results.count = detalleListFilter.size();
            } else {
                List<DetalleVenta> mList = new ArrayList<>();

                try {
                    // Scans detalleList, the list now on screen, so a second constraint narrows
                    // the result of the first unless resetData ran in between. A row is kept when
                    // its date, provider, receipt, detail, user, terminal or amount contains the
                    // constraint, ignoring case; for example "ab" keeps a row whose provider is
                    // "Laboratorio".
                    for (DetalleVenta detalles : detalleList) {
                        if ((detalles.getFecha().toLowerCase().contains(constraint.toString().toLowerCase()))
                                || ( detalles.getProveedor().toLowerCase().contains(constraint.toString().toLowerCase()))
                                || (detalles.getComprobante().toLowerCase().contains(constraint.toString().toLowerCase()))
                                || (detalles.getDetalle().toLowerCase().contains(constraint.toString().toLowerCase()))
                                || (detalles.getUsuario().toLowerCase().contains(constraint.toString().toLowerCase()))
                                || (detalles.getTerminal().toLowerCase().contains(constraint.toString().toLowerCase()))
                                || (detalles.getImporte().toLowerCase().contains(constraint.toString().toLowerCase()))) {
                            mList.add(detalles);
                        }
                    }
                } catch (NumberFormatException nfe) {
                    results.values = detalleListFilter;
                    results.count = detalleListFilter.size();
                }
                // The collected matches become the result even when none were found, which leaves
                // an empty list on screen.
                results.values = mList;
                results.count = mList.size();

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the UI thread: the filtered list replaces the displayed one,
            // and notifyDataSetChanged makes the list redraw from it.
            detalleList = (List<DetalleVenta>) results.values;
            notifyDataSetChanged();
        }
    }
}
