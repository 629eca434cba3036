/*
 * Shows a searchable list of articles for picking one and hands the choice back to the calling
 * activity. articuloList holds the rows currently shown, while articuloListFilter keeps the full
 * list given to the constructor. ItemsFilter computes a subset off the main thread, and
 * publishResults swaps it in. Tapping a row sets result code 100 with the article's id and name
 * and finishes act.
 */
package ar.com.garravex.infinito.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class AdapterArticulos extends BaseAdapter implements Filterable {

    private Context context;
    private Activity act;
    private SessionManager session;
    /**
     * getCount, getItem and getView read articuloList; articuloListFilter is never reassigned here
     * and serves as the full list for resets and empty searches.
     */
    private List<Articulo> articuloList, articuloListFilter;
    private Filter filter;


    public AdapterArticulos(List<Articulo> articuloList, Context context, Activity act) {
        this.articuloList = articuloList;
        this.articuloListFilter = articuloList;
        this.context = context;
        session = new SessionManager(context);
        this.act = act;

    }

    @Override
    public int getCount() {
        return articuloList.size();
    }

    @Override
    public Filter getFilter() {
        // Builds a new ItemsFilter on every call; all of them work on the same two lists.
        filter = new ItemsFilter();
        return filter;
    }

    @Override
    public Object getItem(int i) {
        return articuloList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    private static class ViewHolder {
        TextView nameView, rubroView;
        LinearLayout itemLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        final Articulo a = articuloList.get(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_articulo, parent, false);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvNombre);
            viewHolder.rubroView = (TextView) convertView.findViewById(R.id.tvRubro);
            TextView proveedorView = (TextView) convertView.findViewById(R.id.tvProveedor);
            viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.llItem);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setText(a.getNombre());
        viewHolder.rubroView.setText(a.getNombreRubro());

        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("idArticulo", a.getId());
                i.putExtra("articulo", a.getNombre());
                // Result code 100 carries the article's id under "idArticulo" and its name under
                // "articulo".
                act.setResult(100, i);
                act.finish();
            }
        });
        return convertView;
    }

    /**
     * Restores the full list without calling notifyDataSetChanged, so the list view is not told
     * about the change here.
     */
    public void resetData() {
        articuloList = articuloListFilter;
    }

    /*
       * With the class ItemsFilter we filter the data that the adapter use to
       * populate the ListView based on a search criteria which is the value
       * the user to searching.
       * To implement this feature is necessary that the implement this feature
       * in this class also implement the Filterable Interface.
       */
    @SuppressLint("DefaultLocale")
    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults result = new FilterResults();

            // A null or empty query restores the full list.
            if (constraint != null && constraint.length() != 0) {

                List<Articulo> filterItems = new ArrayList<Articulo>();

                Articulo item = null;
                try {
                    // The scan runs over articuloList, the rows currently shown, so a query
                    // applied after an earlier one narrows that earlier result unless an empty
                    // query or resetData came in between.
                    for (int i = 0; i < articuloList.size(); i++) {
                        item = articuloList.get(i);
                        // Case-insensitive substring match on name, rubro name or provider name;
                        // for example, the query "car" keeps an article whose rubro is "Cargas".
                        if (item.getNombre().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                item.getNombreRubro().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                item.getNombreProveedor().toLowerCase().contains(constraint.toString().toLowerCase()))
                            filterItems.add(item);
                    }

                } catch (NumberFormatException e) {
                    result.values = articuloListFilter;
                    result.count = articuloListFilter.size();
                }

                result.values = filterItems;
                result.count = filterItems.size();

            } else {

                result.values = articuloListFilter;
                result.count = articuloListFilter.size();

            }

            return result;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list with the filter's result and redraws the rows.
            articuloList = (List<Articulo>) results.values;
            notifyDataSetChanged();
        }
    }
}
