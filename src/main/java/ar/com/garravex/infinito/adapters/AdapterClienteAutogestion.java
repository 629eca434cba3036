/*
 * Turns a list of ClienteRelevamiento records into list rows and filters them by a text
 * constraint. The constructor stores the given list twice. clienteList holds the rows currently
 * shown, and clienteListFilter holds the full list that an empty constraint or resetData brings
 * back. getView binds each row and wires a tap on its content area to showDialg, which offers two
 * actions and starts the matching list activity with that row's client id. ItemsFilter computes
 * matches off the UI thread, and publishResults swaps clienteList and asks the list to redraw.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.ListaTerminalesActivity;
import ar.com.garravex.infinito.activities.listas.ListaUsuariosActivity;
import ar.com.garravex.infinito.classes.ClienteRelevamiento;
import ar.com.garravex.infinito.helpers.SessionManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterClienteAutogestion extends BaseAdapter implements Filterable {

    // Declare Variables

    private Context context;
    /**
     * Rows currently shown; getCount, getItem and getView all read this list, and publishResults
     * replaces it.
     */
    private List<ClienteRelevamiento> clienteList;
    /**
     * Set only in the constructor, so it keeps the full list that an empty constraint and
     * resetData restore.
     */
    private List<ClienteRelevamiento> clienteListFilter;
    private Filter filter;
    private SessionManager session;
    private Activity act;

    public AdapterClienteAutogestion(List<ClienteRelevamiento> clientesList, Context context, Activity activity) {
        this.clienteList = clientesList;
        this.clienteListFilter = clientesList;
        this.context = context;
        this.session = new SessionManager(context);
        this.act = activity;
    }

    /**
     * Item order matters: the click index which is 0 for the first item added and 1 for the
     * second, so reordering the add calls would send each choice to the other activity. The client
     * id becomes a String through +"" before it goes into the extras, and the two activities are
     * given different extra keys.
     */
    public static void showDialg(final Activity act,final ClienteRelevamiento cli) {

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("Seleccionar acción");

        //list of items
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1);
        arrayAdapter.add("Gestionar terminal");
        arrayAdapter.add("Gestionar usuario");

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which){
                    case 0:
                        Intent terminales = new Intent(act, ListaTerminalesActivity.class);
                        terminales.putExtra("idUserSelected",cli.getIdCliente()+"");
                        act.startActivity(terminales);
                        break;
                    case 1:
                        Intent usuarios = new Intent(act, ListaUsuariosActivity.class);
                        usuarios.putExtra("idClienteSelected",cli.getIdCliente()+"");
                        act.startActivity(usuarios);
                        break;
                }

            }
        });
        builder.show();
    }
    @Override
    public int getCount() { if (clienteList!= null) return clienteList.size(); else return 0; }

    @Override
    public Filter getFilter() { return filter = new ItemsFilter();}

    @Override
    public Object getItem(int position) {
        return clienteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // declare ViewHolde
        final ViewHolder viewHolder;
        // check if the view already exists
        // if so. no need to inflate and findViewById again!
        final ClienteRelevamiento cliente = clienteList.get(position);

        // Only a brand new row view is inflated and searched for its children; a recycled view
        // already carries its ViewHolder in its tag, set just below.
        if (view == null) {

            view = LayoutInflater.from(context).inflate(R.layout.item_cliente_autogestion, viewGroup, false);

            viewHolder = new ViewHolder();

            viewHolder.nombreText  =(TextView)view.findViewById(R.id.tv_nombre);
            viewHolder.rolesText =(TextView)view.findViewById(R.id.tvRoles);
            viewHolder.direccionText=(TextView)view.findViewById(R.id.tv_direccion);
            viewHolder.contentLayout  =(LinearLayout)view.findViewById(R.id.ll_content_item);
            viewHolder.saldoText  =(TextView)view.findViewById(R.id.tvSaldo);
            viewHolder.codigoText  =(TextView)view.findViewById(R.id.tvCodigo);


            view.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Set the results into TextViews
        viewHolder.nombreText.setText(cliente.getNombre());
        viewHolder.rolesText.setText(cliente.getRoles());
        viewHolder.direccionText.setText(cliente.getCalle() + " " + cliente.getNumero());
        viewHolder.saldoText.setText(cliente.getSaldo());
        // The pattern pads to at least seven integer digits, so an id of "42" parses to 42.0 and
        // shows as 0000042, while an eight-digit id shows in full. A non-numeric id makes
        // Double.parseDouble throw NumberFormatException here.
        NumberFormat formatter = new DecimalFormat("#0000000");
        viewHolder.codigoText.setText(formatter.format(Double.parseDouble(cliente.getIdCliente())));

        // Set on every bind, not only on inflate, so a recycled row captures the client at its
        // current position and not the one it first showed.
        viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showDialg(act,cliente);

            }
        });

        // Returning true consumes the long press, so it does nothing and no click follows it.
        viewHolder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });

        return view;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // filterList is for storing values after filter operation
            ArrayList<ClienteRelevamiento> filterList;
            // A null or empty constraint returns the full original list.
            if (constraint == null || constraint.length() == 0) {

                // set the Original result to return
                results.count = clienteListFilter.size();
                results.values = clienteListFilter;

            } else {
                filterList = new ArrayList<ClienteRelevamiento>();
                try {
                    // Searches clienteList, the rows currently shown, so a constraint applied
                    // after another works on the already narrowed rows until an empty constraint
                    // or resetData restores the full list.
                    for (int i = 0; i < clienteList.size(); i++) {

                        String data = clienteList.get(i).getNombre();
                        String idCliente = clienteList.get(i).getIdCliente();
                        String calle = clienteList.get(i).getCalle();
                        String numero = clienteList.get(i).getNumero();
                        String roles = clienteList.get(i).getRoles();

                        // Case-insensitive substring match on name, id, street, number and roles.
                        // The else-if chain stops at the first field that matches, so each client
                        // is added at most once. For example, constraint "ab" matches a client
                        // named "Abel" on the name alone.
                        if (data.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterList.add(clienteList.get(i));
                        } else
                        if (idCliente.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterList.add(clienteList.get(i));
                        }else
                        if (calle.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterList.add(clienteList.get(i));
                        }else
                        if (numero.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterList.add(clienteList.get(i));
                        }else
                        if (roles.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterList.add(clienteList.get(i));
                        }
                    }
                } catch (NumberFormatException e) {
                    results.values = clienteListFilter;
                    results.count = clienteListFilter.size();
                }
                results.count = filterList.size();
                results.values = filterList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The Filter framework runs this on the UI thread after performFiltering; the cast
            // holds because values is always set to a list of clients.
            clienteList= (List<ClienteRelevamiento>) results.values;

            notifyDataSetChanged();
        }

    }

    private static class ViewHolder{

        TextView nombreText;
        TextView rolesText;
        TextView direccionText;
        TextView codigoText;
        TextView saldoText;
        LinearLayout contentLayout;
    }

    public void resetData() {
        // Restores the full list without calling notifyDataSetChanged, so the caller must refresh
        // the view itself.
        clienteList = clienteListFilter;
    }

}
