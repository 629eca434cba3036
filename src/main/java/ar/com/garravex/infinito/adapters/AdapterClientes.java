/*
 * Shows Cliente records with their name and formatted balance, and returns the tapped one to the
 * calling activity. A tap puts id, name, balance and credit into a result Intent and finishes the
 * activity with code 200. ItemsFilter replaces clienteList with the clients whose name or id match
 * the query. clienteFilter keeps the constructor's list, so an empty query or resetData can
 * restore it.
 */
package ar.com.garravex.infinito.adapters;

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
import ar.com.garravex.infinito.classes.Cliente;
import ar.com.garravex.infinito.helpers.SessionManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterClientes extends BaseAdapter implements Filterable {

    /**
     * Rows are read from this list, and publishResults replaces it, so it holds the latest filter
     * result.
     */
    private List<Cliente> clienteList;
    private List<Cliente> clienteFilter;
    private Context context;
    private SessionManager session;
    private Activity act;
    private Filter filter;

    public AdapterClientes(List<Cliente> clienteList, Context context, Activity act) {
        this.clienteList = clienteList;
        this.clienteFilter = clienteList;
        this.context = context;
        this.session = new SessionManager(context);
        this.act = act;
    }

    @Override
    public int getCount() {
        // Requires a non-null list, since the constructor stores whatever it is given.
        return clienteList.size();
    }

    @Override
    public Filter getFilter() {
        filter = new ItemsFilter();
        return filter;
    }

    @Override
    public Object getItem(int i) {
        return clienteList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        final Cliente cliente = clienteList.get(i);

        if (view == null) {

            view = LayoutInflater.from(context).inflate(R.layout.item_cliente, viewGroup, false);
            holder = new ViewHolder();

            holder.name = (TextView) view.findViewById(R.id.tvNombre);
            holder.balance = (TextView) view.findViewById(R.id.tvSaldo);
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.llItemCliente);
            LinearLayout linearBalance = (LinearLayout) view.findViewById(R.id.llSaldo);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.name.setText(cliente.getNombreCliente());
        // The pattern "#0.00" always writes two decimals and at least one integer digit, e.g.
        // 1234.5 gives "1234.50" and 0.5 gives "0.50". The decimal separator follows the default
        // locale.
        NumberFormat formatter = new DecimalFormat("#0.00");
        // A saldo of -1 is shown as empty text. The field is set explicitly rather than left
        // alone, because a recycled row still holds its old balance.
        if (cliente.getSaldo() != -1) {
            holder.balance.setText("$ " + formatter.format(cliente.getSaldo()));
        } else {
            holder.balance.setText("");
        }
        // Rebound on every call, so a recycled row returns the client it shows now.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("idCliente", cliente.getIdCliente());
                returnIntent.putExtra("cliente", cliente.getNombreCliente());
                // saldo and credito are passed on as formatted strings, so a saldo of -1 reaches
                // the caller as "-1.00" even though the row shows nothing.
                returnIntent.putExtra("saldo", "" + formatter.format(cliente.getSaldo()));
                returnIntent.putExtra("credito", "" + formatter.format(cliente.getCredito()));

                // Code 200 is custom, so the caller must check for it rather than RESULT_OK.
                act.setResult(200, returnIntent);
                act.finish();
            }
        });

        return view;
    }

    /**
     * Restores the full list without notifying; call notifyDataSetChanged afterwards.
     */
    public void resetData() {
        clienteList = clienteFilter;
    }

    private static class ViewHolder {
        TextView name;
        TextView balance;
        LinearLayout itemLayout;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<Cliente> tempList = new ArrayList<>();

                try {
                    // search content in client list
                    for (Cliente cliente : clienteList) {
                        if (cliente.getNombreCliente().toLowerCase().contains(constraint.toString().toLowerCase())
                                || cliente.getIdCliente().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            tempList.add(cliente);
                        }
                    }
                } catch (NumberFormatException nfe) {
                    result.values = clienteFilter;
                    result.count = clienteFilter.size();
                }

                result.values = tempList;
                result.count = tempList.size();
            } else {
                result.values = clienteFilter;
                result.count = clienteFilter.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The cast holds because performFiltering only stores lists of Cliente in values.
            clienteList = (List<Cliente>) results.values;
            notifyDataSetChanged();
        }

    }
}
