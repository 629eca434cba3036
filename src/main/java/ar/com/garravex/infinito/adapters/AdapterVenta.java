/*
 * Shows a list of Venta rows with the article name, the amount prefixed by "$ ", and the quantity,
 * and filters them by text. ventaList is the list currently displayed, and publishResults replaces
 * it with each filter result. ventaListFilter keeps the constructor's list so that an empty
 * constraint or resetData can bring it back. ItemsFilter matches a case-insensitive substring
 * against the name, the amount, or the quantity written as text.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.Venta;
import ar.com.garravex.infinito.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class AdapterVenta extends BaseAdapter implements Filterable {

    private List<Venta> ventaList, ventaListFilter;
    private Context context;
    private Filter filter;
    private SessionManager session;

    private Activity act;

    public AdapterVenta(List<Venta> ventaList, Context context, Activity act) {
        super();
        this.ventaList = ventaList;
        this.ventaListFilter = ventaList;
        this.context = context;
        this.session = new SessionManager(context);
        this.act = act;
    }

    @Override
    public int getCount() {
        // ventaList must not be null here; the filter always publishes a list, so it stays
        // non-null if the constructor got one.
        return ventaList.size();
    }

    @Override
    public Filter getFilter() {
        filter = new ItemsFilter();
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return ventaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        Venta ventaItem = ventaList.get(position);
        AdapterVenta.ViewHolder viewHolder;

        // The row is inflated and its TextViews cached in a ViewHolder only when no recycled view
        // is passed in.
        if (view == null){
            LayoutInflater vi = LayoutInflater.from(context);
            view = vi.inflate(R.layout.item_venta, parent, false);

            viewHolder = new AdapterVenta.ViewHolder();

            viewHolder.nameView = (TextView) view.findViewById(R.id.tvNombre);
            viewHolder.amountView = (TextView) view.findViewById(R.id.tvMonto);
            viewHolder.quantityView = (TextView) view.findViewById(R.id.tvCantidad);

            view.setTag(viewHolder);

        } else {
            viewHolder = (AdapterVenta.ViewHolder) view.getTag();
        }

        viewHolder.nameView.setText(ventaItem.getNombreArticulo());
        // getMonto is a String shown after "$ ", so "150.50" appears as "$ 150.50".
        viewHolder.amountView.setText("$ " + ventaItem.getMonto());
        // Concatenating with "" turns the int into text; passing a bare int to setText would be
        // read as a string resource id.
        viewHolder.quantityView.setText("" + ventaItem.getCantidad());

        return view;
    }

    /**
     * Restores the full list without calling notifyDataSetChanged, so the caller must refresh the
     * list view.
     */
    public void resetData() {
        ventaList = ventaListFilter;
    }

    private static class ViewHolder {
        TextView nameView, amountView, quantityView;
    }

    private class ItemsFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<Venta> listaFiltrada = new ArrayList<Venta>();
                try {
                    // Candidates come from ventaList, the list shown now, so each non-empty
                    // constraint narrows the current result.
                    for (Venta objetivo : ventaList) {

                        // The quantity is matched as text, so a cantidad of 12 matches the
                        // constraint "2". getNombreArticulo and getMonto must not return null.
                        if (objetivo.getNombreArticulo().toLowerCase().contains(constraint.toString().toLowerCase())
                                || objetivo.getMonto().toLowerCase().contains(constraint.toString().toLowerCase())
                                || String.valueOf(objetivo.getCantidad()).toLowerCase().contains(constraint.toString().toLowerCase())) {
                            listaFiltrada.add(objetivo);
                        }
                    }
                } catch(NumberFormatException e) {
                    filterResults.values = ventaListFilter;
                    filterResults.count = ventaListFilter.size();
                }
                filterResults.values = listaFiltrada;
                filterResults.count = listaFiltrada.size();
            }
            else {
                filterResults.values = ventaListFilter;
                filterResults.count = ventaListFilter.size();
            }

            return filterResults;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // The cast holds because performFiltering always stores a List<Venta> in values.
            ventaList = (List<Venta>) results.values;
            notifyDataSetChanged();

        }

    }


}
