/*
 * Shows clients with their balance in a searchable list and opens the credit-assignment screen for
 * the one tapped. getView binds each ClienteAsigCredito to a recycled row, and a click starts
 * AsignacionCreditoActivity for a result with request code 1, passing the client as the extra
 * "ca". caList holds the rows on screen and is replaced by each filter result, while caListFilter
 * keeps the constructor's list for empty queries and resetData.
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
import ar.com.garravex.infinito.activities.clientes.AsignacionCreditoActivity;
import ar.com.garravex.infinito.classes.ClienteAsigCredito;
import ar.com.garravex.infinito.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class AdapterClienteAsigCredito extends BaseAdapter implements Filterable {

    private Context context;
    private List<ClienteAsigCredito> caList;
    private List<ClienteAsigCredito> caListFilter;
    private Activity act;
    private SessionManager session;

    private Filter filter;


    public AdapterClienteAsigCredito(List<ClienteAsigCredito> caList, Context ctx,Activity act) {
        this.caList = caList;
        // Both fields start as the same list reference; only caList is reassigned later.
        this.caListFilter = caList;
        this.context = ctx;
        this.session = new SessionManager(ctx);
        this.act=act;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows instead of throwing.
        if (caList != null) {
            return caList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return caList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {

        final ClienteAsigCredito cliente = caList.get(i);

        ViewHolder holder;
        // Inflates and caches child views only when no recycled row is given.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_cliente_asignacion, parent, false);
            holder = new ViewHolder();
            holder.tvName = (TextView) view.findViewById(R.id.tv_nombre);
            holder.tvSaldo = (TextView) view.findViewById(R.id.tvSaldo);
            holder.layout = (LinearLayout) view.findViewById(R.id.ll_content_item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.tvName.setText(cliente.getName());

        // The balance is prefixed with "$ ", so a saldo of 1500 shows as "$ 1500".
        holder.tvSaldo.setText("$ " + cliente.getSaldo());

        // Rebound on each call so every click carries its own client; the hosting activity gets
        // the outcome through onActivityResult with request code 1.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Intent para mandar a la siguiente ventana
                Intent intent = new Intent();
                intent.setClass(act, AsignacionCreditoActivity.class);
                //Pasando el objeto cliente
                intent.putExtra("ca", cliente);
                act.startActivityForResult(intent, 1);
            }
        });

        return view;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new ItemsFilter.
        return filter = new ItemsFilter();
    }

    public void resetData() {
        // Restores the original rows without notifying the ListView.
        caList = caListFilter;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // A null or empty query returns the original list. Otherwise name or id is matched
            // case-insensitively against the rows currently in caList; for example, query "12"
            // keeps a client whose id is "4123".
            if (constraint != null && constraint.length() != 0) {
                List<ClienteAsigCredito> filterList = new ArrayList<ClienteAsigCredito>();
                try {
                    for (int i = 0; i < caList.size(); i++) {
                        ClienteAsigCredito ca = caList.get(i);
                        if ((ca.getName().toLowerCase().contains(constraint.toString().toLowerCase())) ||
                                (ca.getId().toLowerCase().contains(constraint.toString().toLowerCase()))) {
                            filterList.add(ca);
                        }
                    }
                } catch (NumberFormatException e) {
                    result.values = caListFilter;
                    result.count = caListFilter.size();
                }
                result.values = filterList;
                result.count = filterList.size();
            } else {
                result.values = caListFilter;
                result.count = caListFilter.size();
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Runs on the UI thread: it replaces the shown rows and redraws.
            caList = (List<ClienteAsigCredito>) results.values;
            notifyDataSetChanged();
        }

    }

    private static class ViewHolder {
        TextView tvName;
        TextView tvSaldo;
        LinearLayout layout;
    }

}
