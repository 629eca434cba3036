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

import java.util.ArrayList;
import java.util.List;

/**
 * The rows and the search shared by AdapterDeposito and AdapterDepositoDeclarado: each deposit is
 * shown in item_deposito from the texts its subclass gives, and the search matches those texts.
 */
public abstract class AdapterDepositoBase<T> extends BaseAdapter implements Filterable {

    private static final int[] VISTAS = {R.id.tvFecha, R.id.tvCliente, R.id.tvImporte, R.id.tvEstado,
            R.id.tvBanco, R.id.tvReferencia, R.id.tvImporteAnulado};

    /**
     * depositoList is what is shown and is replaced by a search. depositoListFilter keeps the list
     * given to the constructor, which may be null (then nothing is shown).
     */
    private List<T> depositoList;
    private List<T> depositoListFilter;
    protected Context context;

    public AdapterDepositoBase(List<T> depositoList, Context context, Activity act) {
        this.depositoList = depositoList;
        this.depositoListFilter = depositoList;
        this.context = context;
    }

    /**
     * The row's texts in the order of VISTAS: fecha, cliente, importe, estado, banco, referencia,
     * importe anulado.
     */
    protected abstract String[] textos(T deposito);

    @Override
    public int getCount() {
        return depositoList != null ? depositoList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return depositoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_deposito, parent, false);
        }
        String[] textos = textos(depositoList.get(position));
        for (int i = 0; i < VISTAS.length; i++) {
            ((TextView) view.findViewById(VISTAS[i])).setText(textos[i]);
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return new ItemsFilter();
    }

    /**
     * Restores the full list; the caller filters or notifies afterwards.
     */
    public void resetData() {
        depositoList = depositoListFilter;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint == null || constraint.length() == 0 || depositoList == null) {
                results.values = depositoListFilter;
                return results;
            }
            String buscado = constraint.toString().toLowerCase();
            List<T> filterList = new ArrayList<>();
            for (T deposito : depositoList) {
                for (String texto : textos(deposito)) {
                    if (texto != null && texto.toLowerCase().contains(buscado)) {
                        filterList.add(deposito);
                        break;
                    }
                }
            }
            results.values = filterList;
            results.count = filterList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            depositoList = (List<T>) results.values;
            notifyDataSetChanged();
        }
    }
}
