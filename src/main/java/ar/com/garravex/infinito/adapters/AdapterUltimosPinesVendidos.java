package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.Pin;
import ar.com.garravex.infinito.classes.SolicitudReimpresion;

import java.util.ArrayList;
import java.util.List;

/**
 * Filterable list of the last pins sold. A row's "Reimprimir" asks for the reason and reprints the
 * pin through AdapterSolicitudImpresion's dialog (Operaciones/ReImprimirPin with its nrocomprobante).
 * pinList is what is shown; pinListFilter keeps the list given at construction.
 */
public class AdapterUltimosPinesVendidos extends BaseAdapter implements Filterable {
    private Context context;
    private List<Pin> pinList;
    private List<Pin> pinListFilter;
    private AdapterSolicitudImpresion reimpresion;

    public AdapterUltimosPinesVendidos(List<Pin> lista, Context context, Activity activity) {
        // UltimosPinesFragment's search box passes its full list, still null before the load ends.
        this.pinList = lista != null ? lista : new ArrayList<Pin>();
        this.pinListFilter = this.pinList;
        this.context = context;
        this.reimpresion = new AdapterSolicitudImpresion(new ArrayList<SolicitudReimpresion>(), context, activity);
    }

    @Override
    public int getCount() {
        return pinList.size();
    }

    @Override
    public Object getItem(int position) {
        return pinList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        final Pin pin = pinList.get(pos);

        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_ultimo_pin, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tvArticulo);
            holder.proveedorView = (TextView) view.findViewById(R.id.tvProveedor);
            holder.comprobanteView = (TextView) view.findViewById(R.id.tvComprobante);
            holder.reprintButton = (Button) view.findViewById(R.id.btnReimprimir);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.nameView.setText(pin.getName());
        holder.proveedorView.setText(pin.getProveedor());
        holder.comprobanteView.setText(pin.getNroComprobante());
        holder.reprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reimpresion.dialogMotivo(pin.getNroComprobante());
            }
        });
        return view;
    }

    private static class ViewHolder {
        TextView nameView;
        TextView proveedorView;
        TextView comprobanteView;
        Button reprintButton;
    }

    @Override
    public Filter getFilter() {
        return new ItemsFilter();
    }

    /**
     * Brings back the full list; the view changes on the next notify.
     */
    public void resetData() {
        pinList = pinListFilter;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults result = new FilterResults();
            if (charSequence == null || charSequence.length() == 0) {
                result.values = pinListFilter;
                result.count = pinListFilter.size();
            } else {
                String texto = charSequence.toString().toLowerCase();
                List<Pin> pinListView = new ArrayList<Pin>();
                for (Pin pin : pinList) {
                    if (pin.getName().toLowerCase().contains(texto)
                            || pin.getProveedor().toLowerCase().contains(texto)
                            || pin.getNroComprobante().toLowerCase().contains(texto)) {
                        pinListView.add(pin);
                    }
                }
                result.values = pinListView;
                result.count = pinListView.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            pinList = (List<Pin>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
