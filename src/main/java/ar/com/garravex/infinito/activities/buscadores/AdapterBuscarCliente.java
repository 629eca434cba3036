/*
 * Shows a list of ClienteRelevamiento rows for the user to pick one, and narrows that list as the
 * user types. clienteList is what the rows display, while clienteListFilter keeps the list given
 * to the constructor. ItemsFilter builds a narrowed list off the UI thread, and publishResults
 * swaps it into clienteList before the list is redrawn. resetData puts the first list back.
 * Tapping a row ends the hosting activity with result code 10 and the chosen client's id and name.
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
import ar.com.garravex.infinito.classes.ClienteRelevamiento;
import ar.com.garravex.infinito.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Adapter buscar cliente.
 */
public class AdapterBuscarCliente extends BaseAdapter implements Filterable {

    private Activity act;
    private Context context;
    private Filter filter;
    private List<ClienteRelevamiento> clienteList;
    /**
     * Starts as the same object as clienteList. Filtering never modifies it; it only assigns new
     * lists to clienteList. So empty searches and resetData can always fall back to the full set.
     */
    private List<ClienteRelevamiento> clienteListFilter;
    private SessionManager session;

    /**
     * Instantiates a new Adapter buscar cliente.
     *
     * @param clienteList the cliente list
     * @param context     the context
     * @param act         the act
     */
    public AdapterBuscarCliente(List<ClienteRelevamiento> clienteList, Context context, Activity act) {
        this.clienteList = clienteList;
        this.clienteListFilter = clienteList;
        this.context = context;
        this.session = new SessionManager(context);
        this.act = act;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of throwing.
        if (clienteList != null) {
            return clienteList.size();
        }
        return 0;
    }

    @Override
    public Filter getFilter() {
        // A new ItemsFilter is made on each call, but every instance reads and writes the same
        // adapter fields.
        filter = new ItemsFilter();
        return filter;
    }


    @Override
    public Object getItem(int position) {
        return clienteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // position indexes clienteList, which after a search is the narrowed list, so positions
        // refer only to the visible rows.
        final ClienteRelevamiento cliente = clienteList.get(position);
        // Rows are recycled. A row is inflated and its child views looked up only once, then
        // stored in the tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_buscador_cliente,
                    parent, false);
            holder = new ViewHolder();
            holder.nombreView = (TextView) convertView.findViewById(R.id.tvNombre);
            holder.rolesView = (TextView) convertView.findViewById(R.id.tvRoles);
            holder.direccionView = (TextView) convertView.findViewById(R.id.tvDireccion);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.llItem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nombreView.setText(cliente.getNombre());
        holder.rolesView.setText(cliente.getRoles());
        holder.direccionView.setText(cliente.getCalle()+" "+cliente.getNumero());

        // The listener is set on every bind because a recycled row may now show a different
        // client. It captures the final cliente for this position.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("idCliente",cliente.getIdCliente());
                returnIntent.putExtra("nombreCliente",cliente.getNombre());
                // setResult followed by finish delivers code 10 with idCliente and nombreCliente
                // to the activity that started this one for a result.
                act.setResult(10,returnIntent);
                act.finish();
            }
        });

        // Returning true consumes the long press, so no further long-click handling happens for
        // the row.
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //Do nothing
                return true;
            }
        });


        return convertView;
    }

    /**
     * Reset data.
     */
    public void resetData() {
        // Calling this before filtering makes the next search scan the full list. Without it,
        // ItemsFilter scans only the rows left by the previous search.
        clienteList = clienteListFilter;
    }

    private static class ViewHolder {
        TextView nombreView;
        TextView rolesView;
        TextView direccionView;
        LinearLayout itemLayout;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Case-insensitive substring match over name, id, street, number and roles. For
            // example, constraint "SAN" keeps a client whose street is "Av. San Martin" even if
            // the name does not match. A null or empty constraint returns the whole original list.
            if (constraint != null && constraint.length() != 0) {
                List<ClienteRelevamiento> filterList = new ArrayList<>();

                try {
                    // This loop walks the currently shown list, not the original. Each getter must
                    // return non-null, because toLowerCase is called on every field.
                    for (ClienteRelevamiento cliente : clienteList) {
                        if (cliente.getNombre().toLowerCase().contains(constraint.toString()
                                .toLowerCase())
                                ||cliente.getIdCliente().toLowerCase().contains(constraint.toString()
                                .toLowerCase())
                                ||cliente.getCalle().toLowerCase().contains(constraint.toString()
                                .toLowerCase())
                                || cliente.getNumero().toLowerCase().contains(constraint.toString()
                                .toLowerCase())
                                || cliente.getRoles().toLowerCase().contains(constraint.toString()
                                .toLowerCase())
                                ) {

                            filterList.add(cliente);

                        }
                    }
                } catch (NumberFormatException e) {
                    results.values = clienteListFilter;
                    results.count = clienteListFilter.size();

                }
                results.values = filterList;
                results.count = filterList.size();
            } else {
                results.values = clienteListFilter;
                results.count = clienteListFilter.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Runs on the UI thread after performFiltering finishes in the background. The
            // assigned list becomes what getCount, getItem and getView read.
            clienteList = (List<ClienteRelevamiento>) results.values;
            notifyDataSetChanged();
        }

    }
}
