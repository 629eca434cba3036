/*
 * Backs a list of RetribucionVenta rows showing article, quantity, formatted amount and date, with
 * text filtering. The working list feeds getCount, getItem and getView, and a second reference
 * keeps the list given to the constructor. The filter builds a matching subset from the working
 * list, and publishResults swaps it in and refreshes the view. resetData points the working list
 * back at the full one without a refresh.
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
import ar.com.garravex.infinito.classes.RetribucionVenta;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;

import java.util.ArrayList;
import java.util.List;

public class AdapterListRetribucionVenta extends BaseAdapter implements Filterable{

    private List<RetribucionVenta> retribucionVentaList;
    /**
     * Same list object passed to the constructor; filtering never replaces it, so an empty
     * constraint or resetData brings back every row.
     */
    private List<RetribucionVenta> retribucionVentaListFilter;
    private Context context;
    private SessionManager session;
    private Activity act;
    private Filter filter;

    private static class ViewHolder {
        TextView articuloView;
        TextView cantidadView;
        TextView importeView;
        TextView fechaView;
    }

    public AdapterListRetribucionVenta(List<RetribucionVenta> retribucionVentaList, Context context, Activity act) {

        this.retribucionVentaList = retribucionVentaList;
        this.retribucionVentaListFilter = retribucionVentaList;

        this.context = context;
        this.session = new SessionManager(context);

        this.act = act;
    }

    @Override
    public int getCount() {
        return retribucionVentaList.size();
    }

    @Override
    public Filter getFilter() {
        filter = new ItemsFilter();
        return filter;
    }

    @Override
    public Object getItem(int i) {
        return retribucionVentaList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        ViewHolder holder;
        RetribucionVenta retribucionVenta = retribucionVentaList.get(pos);

        // New views are inflated and their TextViews cached in the tag; recycled views reuse that
        // holder.
        if(view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_retribucion_venta, parent, false);

            holder = new ViewHolder();
            holder.articuloView = (TextView) view.findViewById(R.id.tvArticulo);
            holder.cantidadView = (TextView) view.findViewById(R.id.tvCantidad);
            holder.importeView = (TextView) view.findViewById(R.id.tvImporte);
            holder.fechaView = (TextView) view.findViewById(R.id.tvFecha);

            view.setTag(holder);

        } else {

            holder = (ViewHolder) view.getTag();
        }

        // The literal text "null" in article or date shows as an empty field. getArticulo and
        // getFecha must not return a null reference, since equals is called on the result.
        if (retribucionVenta.getArticulo().equals("null")) {

            holder.articuloView.setText("");

        } else {

            holder.articuloView.setText(retribucionVenta.getArticulo());

        }

        holder.cantidadView.setText(String.valueOf(retribucionVenta.getCantidad()));
        // The amount goes through String.valueOf and then Util.formatImporte, with a "$ " prefix.
        holder.importeView.setText("$ " + Util.formatImporte(String.valueOf(retribucionVenta.getImporte())));

        if (retribucionVenta.getFecha().equals("null")) {

            holder.fechaView.setText("");

        } else {

            holder.fechaView.setText(retribucionVenta.getFecha());

        }

        return view;
    }

    public void resetData() {
        // No notifyDataSetChanged here, so the full list appears only at the next refresh.
        retribucionVentaList = retribucionVentaListFilter;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // A null or empty constraint yields the full list.
            if(constraint != null && constraint.length() != 0) {

                List<RetribucionVenta> filterList = new ArrayList<>();

                try {

                    // Scans the working list, so consecutive searches narrow the previous result
                    // unless the text was cleared or resetData ran in between.
                    for (int i = 0; i < retribucionVentaList.size(); i++) {
                        // A row matches if article, rubro, date or quantity contains the
                        // constraint, ignoring case; rubro is searched though not displayed. E.g.
                        // constraint "2" keeps a row with quantity 12 because "12" contains "2".
                        if ( (retribucionVentaList.get(i).getArticulo().toLowerCase().contains(constraint.toString().toLowerCase()))
                                || (retribucionVentaList.get(i).getRubro().toLowerCase().contains(constraint.toString().toLowerCase()))
                                || (retribucionVentaList.get(i).getFecha().toLowerCase().contains(constraint.toString().toLowerCase()))
                                || (String.valueOf(retribucionVentaList.get(i).getCantidad()).toLowerCase().contains(constraint.toString().toLowerCase())) ) {

                            filterList.add(retribucionVentaList.get(i));

                        }
                    }
                } catch (NumberFormatException e) {

                    results.values = retribucionVentaListFilter;
                    results.count = retribucionVentaListFilter.size();

                }

                results.values = filterList;
                results.count = filterList.size();

            } else {

                results.values = retribucionVentaListFilter;
                results.count = retribucionVentaListFilter.size();

            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Swapping the working list changes what getCount and getView return, and the refresh
            // below redraws the rows.
            retribucionVentaList = (List<RetribucionVenta>) results.values;

            notifyDataSetChanged();
        }

    }

}
