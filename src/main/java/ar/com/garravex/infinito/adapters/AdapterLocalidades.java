/*
 * Shows localities as "name - province" rows inside a picker activity. Tapping a row returns that
 * Localidad to the caller in the "localidad" extra with RESULT_OK and finishes the activity.
 * Filtering replaces localidadList with the matches, while localidadListFilter keeps the
 * constructor's list, which an empty constraint or resetData brings back.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.Localidad;
import ar.com.garravex.infinito.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class AdapterLocalidades extends BaseAdapter implements Filterable {

    /**
     * The displayed list: getCount, getItem and getView read it, and publishResults replaces it.
     */
    private List<Localidad> localidadList;
    /**
     * The constructor's list, kept so every locality can be restored.
     */
    private List<Localidad> localidadListFilter;
    private SessionManager session;
    private Context context;
    private Filter filter;
    /**
     * The activity whose result is set, and which is finished, when a row is tapped.
     */
    private Activity act;

    public AdapterLocalidades(List<Localidad> users, Context context, Activity act) {
        this.localidadList = users;
        this.localidadListFilter = users;
        this.context = context;
        this.session = new SessionManager(context);
        this.act = act;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        if (localidadList != null){
            return localidadList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return localidadList.get(position);
    }

    private static class ViewHolder {
        TextView tvName;
        RelativeLayout rlItem;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final Localidad localidad = localidadList.get(position);

        // Views are looked up only when a row is first inflated; reused rows read their ViewHolder
        // from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_generic2, parent, false);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.rlItem = (RelativeLayout) convertView.findViewById(R.id.rlItem);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Row text joins the locality and province names, for example "Rosario - Santa Fe".
        viewHolder.tvName.setText(localidad.getNombre() + " - " + localidad.getNombreProvincia());
        viewHolder.rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole Localidad goes into the Intent, so the caller reads it back from the
                // "localidad" extra. setResult runs before finish so the result is in place when
                // the activity closes.
                Intent data = new Intent();
                data.putExtra("localidad", localidad);
                act.setResult(Activity.RESULT_OK, data);
                act.finish();
            }
        });
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Each call creates and stores a new filter.
        return filter = new ItemsFilter();
    }

    /**
     * Restores the constructor's list without notifying, so the rows update only on a later
     * notifyDataSetChanged or filter.
     */
    public void resetData() {
        this.localidadList = this.localidadListFilter;
    }

    private class ItemsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty constraint restores the full original list.
            if (constraint == null || constraint.length() == 0) {
                results.values = localidadListFilter;
                results.count = localidadListFilter.size();
            } else {
                List<Localidad> mList = new ArrayList<>();

                try {
                    // Scans the displayed list, so later constraints narrow earlier results. A
                    // locality matches when its name, postal code, id or province name contains
                    // the constraint, ignoring case; for example "500" matches postal code "5000".
                    for (Localidad localidad : localidadList) {
                        if ((localidad.getNombre().toLowerCase().contains(constraint.toString().toLowerCase()))
                                || (localidad.getCodPostal().toLowerCase().contains(constraint.toString().toLowerCase()))
                                || (localidad.getId().toLowerCase().contains(constraint.toString().toLowerCase()))
                                || (localidad.getNombreProvincia().toLowerCase().contains(constraint.toString().toLowerCase()))) {
                            mList.add(localidad);
                        }
                    }
                } catch (NumberFormatException nfe) {
                    results.values = localidadListFilter;
                    results.count = localidadListFilter.size();
                }
                results.values = mList;
                results.count = mList.size();

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The filtered list replaces the displayed one, and the list redraws.
            localidadList = (List<Localidad>) results.values;
            notifyDataSetChanged();
        }
    }
}
