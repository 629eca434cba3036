/*
 * Backs a selectable list of Terminal rows with type-to-filter support. terminalList holds the
 * rows currently shown, and terminalListFilter keeps the list handed to the constructor. The
 * filter computes a narrowed list in the background, and publishResults assigns it to terminalList
 * and refreshes the view. resetData restores the original list. A tap on a row closes the hosting
 * activity with result code 20, the terminal's id and its name.
 */
package ar.com.garravex.infinito.activities.buscadores;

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
import ar.com.garravex.infinito.classes.Terminal;
import ar.com.garravex.infinito.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Adapter buscar terminal.
 */
public class AdapterBuscarTerminal extends BaseAdapter implements Filterable {

    private Activity act;
    private Context context;
    private Filter filter;
    private List<Terminal> terminalList;
    /**
     * Same object as terminalList at construction. Filtering only reassigns terminalList, so this
     * reference keeps the full set for empty queries and resetData.
     */
    private List<Terminal> terminalListFilter;
    private SessionManager session;

    /**
     * Instantiates a new Adapter buscar terminal.
     *
     * @param terminalList the terminal list
     * @param context      the context
     * @param act          the act
     */
    public AdapterBuscarTerminal(List<Terminal> terminalList, Context context, Activity act) {
        this.terminalList = terminalList;
        this.terminalListFilter = terminalList;
        this.context = context;
        this.session = new SessionManager(context);
        this.act = act;
    }

    @Override
    public int getCount() {
        // A null list is shown as no rows.
        if (terminalList != null) {
            return terminalList.size();
        }
        return 0;
    }

    @Override
    public Filter getFilter() {
        // A new filter object is made on each call, but all instances act on the same adapter
        // fields.
        filter = new ItemsFilter();
        return filter;
    }


    @Override
    public Object getItem(int position) {
        return terminalList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Reads from terminalList, so after a search the position counts only matching rows.
        final Terminal terminal = terminalList.get(position);
        // First use inflates the row and caches its TextViews and layout in a ViewHolder tag.
        // Reused rows fetch that holder instead of searching the view tree again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_buscador_terminal,
                    parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tvNombre);
            holder.tipoTerminalView = (TextView) convertView.findViewById(R.id.tipoTerminal);
            holder.tipoConexionView = (TextView) convertView.findViewById(R.id.tipoConexion);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.llItem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameView.setText(terminal.getName());
        holder.tipoTerminalView.setText(terminal.getTipoTerminal());
        holder.tipoConexionView.setText(terminal.getTipoConexion());
        // Re-attached on each bind so that a recycled row returns the terminal it currently shows,
        // not one from an earlier position.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("idTerminal",terminal.getId());
                returnIntent.putExtra("nombreTerminal",terminal.getName());
                // Result code 20 and the extras idTerminal and nombreTerminal reach the starting
                // activity's result callback once finish runs.
                act.setResult(20,returnIntent);
                act.finish();
            }
        });
        return convertView;
    }

    /**
     * Reset data.
     */
    public void resetData() {
        // Without this call before a new search, ItemsFilter matches against the previous search's
        // results rather than the full list.
        terminalList = terminalListFilter;
    }

    private static class ViewHolder {
        TextView nameView;
        TextView tipoTerminalView;
        TextView tipoConexionView;
        LinearLayout itemLayout;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Keeps terminals whose name, terminal type or connection type contains the query,
            // ignoring case. For example, "wi" keeps a terminal whose connection type is "WiFi". A
            // null or empty query yields the whole original list.
            if (constraint != null && constraint.length() != 0) {
                List<Terminal> filterList = new ArrayList<>();

                try {
                    // Walks whatever is currently displayed. Each of the three getters must return
                    // non-null, because their results are lower-cased directly.
                    for (Terminal terminal : terminalList) {
                        if (terminal.getName().toLowerCase().contains(constraint.toString()
                                .toLowerCase())
                                ||terminal.getTipoTerminal().toLowerCase().contains(constraint.toString()
                                .toLowerCase())

                                ||terminal.getTipoConexion().toLowerCase().contains(constraint.toString()
                                .toLowerCase())

                                ) {

                            filterList.add(terminal);

                        }
                    }
                } catch (NumberFormatException e) {
                    results.values = terminalListFilter;
                    results.count = terminalListFilter.size();

                }
                results.values = filterList;
                results.count = filterList.size();
            } else {
                results.values = terminalListFilter;
                results.count = terminalListFilter.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Called on the UI thread with the list built by performFiltering.
            // notifyDataSetChanged then makes the ListView call getCount and getView again.
            terminalList = (List<Terminal>) results.values;
            notifyDataSetChanged();
        }

    }
}
