/*
 * Lists Usuario entries for picking one, with a filter on name and email. usuarioList is the
 * displayed list, and usuarioListFilter keeps the list passed in at construction. The filter
 * produces a new narrowed list in the background, and publishResults makes it the displayed list.
 * resetData reverts to the original. Choosing a row finishes the hosting activity with result code
 * 30 plus the user's id and name.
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
import ar.com.garravex.infinito.classes.Usuario;
import ar.com.garravex.infinito.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Adapter buscar usuario.
 */
public class AdapterBuscarUsuario extends BaseAdapter implements Filterable {

    private Activity act;
    private Context context;
    private Filter filter;
    private List<Usuario> usuarioList;
    /**
     * Refers to the constructor's list, which filtering never alters. Blank queries and resetData
     * return to it.
     */
    private List<Usuario> usuarioListFilter;
    private SessionManager session;

    /**
     * Instantiates a new Adapter buscar usuario.
     *
     * @param usuarioList the usuario list
     * @param context     the context
     * @param act         the act
     */
    public AdapterBuscarUsuario(List<Usuario> usuarioList, Context context, Activity act) {
        this.usuarioList = usuarioList;
        this.usuarioListFilter = usuarioList;
        this.context = context;
        this.session = new SessionManager(context);
        this.act = act;
    }

    @Override
    public int getCount() {
        // No list means zero rows.
        if (usuarioList != null) {
            return usuarioList.size();
        }
        return 0;
    }

    @Override
    public Filter getFilter() {
        // A fresh filter is made per call; every instance works on the shared adapter fields.
        filter = new ItemsFilter();
        return filter;
    }


    @Override
    public Object getItem(int position) {
        return usuarioList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // After a search this indexes the narrowed list, so row positions map to matching users
        // only.
        final Usuario usuario = usuarioList.get(position);
        // New rows are inflated and their views cached in a ViewHolder tag. Recycled rows reuse
        // the cached views.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_buscador_usuario,
                    parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tvNombre);
            holder.emailView = (TextView) convertView.findViewById(R.id.tvEmail);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.llItem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameView.setText(usuario.getName());
        holder.emailView.setText(usuario.getEmail());
        // Bound again on every getView call because a recycled row may now represent a different
        // user.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("idUsuario",usuario.getId());
                returnIntent.putExtra("nombreUsuario",usuario.getName());
                // Code 30 with idUsuario and nombreUsuario goes back to whichever activity started
                // this one for a result.
                act.setResult(30,returnIntent);
                act.finish();
            }
        });
        return convertView;
    }

    /**
     * Reset data.
     */
    public void resetData() {
        // Restores the full list so the next filter pass is not limited to the current matches.
        usuarioList = usuarioListFilter;
    }

    private static class ViewHolder {
        TextView nameView;
        TextView emailView;
        LinearLayout itemLayout;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Keeps users whose name or email contains the query, ignoring case. For example,
            // "gmail" matches every address at that domain. A null or empty query gives back the
            // original list.
            if (constraint != null && constraint.length() != 0) {
                List<Usuario> filterList = new ArrayList<>();

                try {
                    // Scans the currently shown list. Name and email must both be non-null for the
                    // comparison.
                    for (Usuario usuario : usuarioList) {
                        if (usuario.getName().toLowerCase().contains(constraint.toString()
                                .toLowerCase())
                                ||usuario.getEmail().toLowerCase().contains(constraint.toString()
                                .toLowerCase())
                                ) {

                            filterList.add(usuario);

                        }
                    }
                } catch (NumberFormatException e) {
                    results.values = usuarioListFilter;
                    results.count = usuarioListFilter.size();

                }
                results.values = filterList;
                results.count = filterList.size();
            } else {
                results.values = usuarioListFilter;
                results.count = usuarioListFilter.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Runs on the UI thread. The new list replaces the displayed one and the ListView is
            // told to redraw.
            usuarioList = (List<Usuario>) results.values;
            notifyDataSetChanged();
        }

    }
}
