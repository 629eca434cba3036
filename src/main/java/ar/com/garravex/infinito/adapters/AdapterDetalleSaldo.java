/*
 * Backs a list view of balance detail rows, each showing a name and an amount prefixed with "$ ",
 * and lets the list be narrowed by text. Two references share the rows. The working list is what
 * getCount, getItem and getView read, and the second keeps the list given to the constructor. The
 * filter builds a new list, and publishResults swaps it into the working list and refreshes the
 * view. resetData points the working list back at the full one.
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
import ar.com.garravex.infinito.classes.DetalleSaldo;
import ar.com.garravex.infinito.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class AdapterDetalleSaldo extends BaseAdapter implements Filterable {
    private List<DetalleSaldo> detalleSaldoList;
    /**
     * Same list object passed to the constructor and never replaced by filtering, so an empty
     * constraint or resetData brings back every row.
     */
    private List<DetalleSaldo> detalleSaldoFilter;
    private Context context;
    private SessionManager session;
    private Activity act;
    private Filter filter;


    private static class ViewHolder {
        TextView nameView;
        TextView amountView;
    }

    public AdapterDetalleSaldo(List<DetalleSaldo> detalleSaldoList, Context context, Activity act) {

        this.detalleSaldoList = detalleSaldoList;
        this.detalleSaldoFilter = detalleSaldoList;

        this.context = context;
        this.session = new SessionManager(context);

        this.act = act;
    }

    @Override
    public int getCount() {
        return detalleSaldoList.size();
    }

    @Override
    public Filter getFilter() {
        // A new ItemsFilter is created on every call.
        filter = new ItemsFilter();
        return filter;
    }

    @Override
    public Object getItem(int i) {
        return detalleSaldoList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        ViewHolder holder;
        DetalleSaldo detalleSaldo = detalleSaldoList.get(pos);

        // Rows are recycled: the layout is inflated and its TextViews looked up only for a new
        // view, then cached in the tag so later binds skip findViewById.
        if(view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_detalle_saldo, parent, false);

            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tvNombre);
            holder.amountView = (TextView) view.findViewById(R.id.tvMonto);

            view.setTag(holder);

        } else {

            holder = (ViewHolder) view.getTag();
        }

        holder.nameView.setText(detalleSaldo.getNombre());
        holder.amountView.setText("$ " + detalleSaldo.getMonto());

        return view;
    }

    public void resetData() {
        // Does not call notifyDataSetChanged, so the view shows the full list only at its next
        // refresh.
        detalleSaldoList = detalleSaldoFilter;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // A null or empty constraint yields the full list.
            if (constraint != null && constraint.length() != 0) {

                List<DetalleSaldo> filterList = new ArrayList<>();

                try {

                    // Scans the working list, not the full one, so a second search runs only over
                    // rows kept by the previous one unless the text was cleared or resetData was
                    // called first.
                    for (int i = 0; i < detalleSaldoList.size(); i++) {
                        // Case-insensitive substring match on amount or name, e.g. constraint "JU"
                        // keeps a row named "Juan" because "juan" contains "ju".
                        if ( (detalleSaldoList.get(i).getMonto().toLowerCase().contains(constraint.toString().toLowerCase()))
                                || (detalleSaldoList.get(i).getNombre().toLowerCase().contains(constraint.toString().toLowerCase())))  {

                            filterList.add(detalleSaldoList.get(i));

                        }
                    }
                } catch (NumberFormatException e) {

                    results.values = detalleSaldoFilter;
                    results.count = detalleSaldoFilter.size();

                }

                results.values = filterList;
                results.count = filterList.size();

            } else {

                results.values = detalleSaldoFilter;
                results.count = detalleSaldoFilter.size();

            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Replacing the working list changes what getCount and getView return, and the refresh
            // below redraws the rows.
            detalleSaldoList = (List<DetalleSaldo>) results.values;

            notifyDataSetChanged();
        }

    }

}
