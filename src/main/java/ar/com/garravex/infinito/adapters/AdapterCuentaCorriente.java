/*
 * Lists CuentaCorriente entries with date, concept and amount, and opens a details dialog for the
 * tapped one. getView binds each entry into a recycled row and attaches a click that calls
 * showDialog, which fills a separate layout with the whole record. ItemsFilter replaces
 * cuentasList with the entries that match the query in any of nine fields. cuentasListFilter keeps
 * the constructor's list, so an empty query or resetData can restore it.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.CuentaCorriente;
import ar.com.garravex.infinito.helpers.DateCustom;
import ar.com.garravex.infinito.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class AdapterCuentaCorriente extends BaseAdapter implements Filterable {

    /**
     * Rows are read from this list, and publishResults replaces it with each filter result.
     */
    private List<CuentaCorriente> cuentasList;
    /**
     * Holds the constructor's list for an empty query or resetData; filtering never reassigns it.
     */
    private List<CuentaCorriente> cuentasListFilter;
    private Context context;
    private SessionManager session;
    private Activity act;
    private Filter filter;

    public AdapterCuentaCorriente(List<CuentaCorriente> cuentasList, Context context, Activity act) {
        this.cuentasList = cuentasList;
        this.cuentasListFilter = cuentasList;
        this.context = context;
        this.session = new SessionManager(context);
        this.act = act;
    }

    @Override
    public int getCount() {
        // Requires a non-null list, since the constructor stores it as given.
        return cuentasList.size();
    }

    @Override
    public Filter getFilter() {
        filter = new ItemsFilter();
        return filter;
    }

    @Override
    public Object getItem(int i) {
        return cuentasList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        final CuentaCorriente cuenta = cuentasList.get(i);

        // Inflation and lookups run only when no recycled view is passed in; otherwise the tagged
        // ViewHolder is reused.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_cuenta_corriente, viewGroup, false);
            holder = new ViewHolder();

            holder.date = (TextView) view.findViewById(R.id.tvFecha);
            holder.type = (TextView) view.findViewById(R.id.tvTipo);
            holder.amount = (TextView) view.findViewById(R.id.tvImporte);

            holder.contentLayout =  (RelativeLayout) view.findViewById(R.id.rlContent);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The row shows the date through DateCustom.getDateShow, but the filter matches the raw
        // getFecha value, so a date search must use the stored form.
        holder.date.setText(DateCustom.getDateShow(cuenta.getFecha()));
        holder.type.setText(cuenta.getConcepto());
        // The amount is prefixed as it is, with no number formatting, e.g. "150.00" shows as "$
        // 150.00".
        holder.amount.setText("$ "+cuenta.getImporte());

        // Rebound on every call, so a recycled row opens the entry it shows now.
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(cuenta);
            }
        });
        return view;
    }

    /**
     * Restores the full list without notifying; the caller must call notifyDataSetChanged.
     */
    public void resetData() {
        cuentasList = cuentasListFilter;
    }

    /**
     * Inflates a new layout on each call with no parent, because the AlertDialog attaches it
     * through setView; nothing carries over between dialogs.
     */
    public void showDialog(CuentaCorriente cc) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_cuenta_corriente, null, false);

        TextView tvFecha = (TextView) layout.findViewById(R.id.tvFecha);
        TextView tvComprobante = (TextView) layout.findViewById(R.id.tvComprobante);
        TextView tvTipo = (TextView) layout.findViewById(R.id.tvTipo);
        TextView tvConcepto = (TextView) layout.findViewById(R.id.tvConcepto);
        TextView tvReferencia = (TextView) layout.findViewById(R.id.tvReferencia);
        TextView tvImporte = (TextView) layout.findViewById(R.id.tvImporte);
        TextView tvSaldo = (TextView) layout.findViewById(R.id.tvSaldo);
        TextView tvNomcuenta = (TextView) layout.findViewById(R.id.tvCuenta);

        LinearLayout llIPNResimple = (LinearLayout) layout.findViewById(R.id.llIPNResimple);
        TextView tvResimpleCommerceCuil = (TextView) layout.findViewById(R.id.tvResimpleCommerceCuil);
        TextView tvResimpleCommerceName = (TextView) layout.findViewById(R.id.tvResimpleCommerceName);
        TextView tvResimpleCommerceId = (TextView) layout.findViewById(R.id.tvResimpleCommerceId);
        TextView tvAdditionalReference = (TextView) layout.findViewById(R.id.tvAdditionalReference);



        // The llIPNResimple block is made visible here only when getIPNResimple is true and is
        // never hidden. Because the layout is new each time, it otherwise keeps the visibility
        // defined in dialog_cuenta_corriente.
        if (cc.getIPNResimple()) {
            llIPNResimple.setVisibility(View.VISIBLE);
        }
        tvFecha.setText(DateCustom.getDateShow(cc.getFecha()));
        tvComprobante.setText(cc.getComprobante());
        tvTipo.setText(cc.getConcepto());
        tvConcepto.setText(cc.getConceptoDebito());
        tvReferencia.setText(cc.getAbreviaciones());
        tvImporte.setText("$ "+cc.getImporte());
        tvSaldo.setText("$ "+cc.getSaldo());
        tvNomcuenta.setText(cc.getNombreCuente());
        // These four fields are filled whether or not their block is visible.
        tvResimpleCommerceCuil.setText(cc.getResimpleCommerceCuil());
        tvResimpleCommerceName.setText(cc.getResimpleCommerceName());
        tvResimpleCommerceId.setText(cc.getResimpleCommerceId());
        tvAdditionalReference.setText(cc.getAdditionalReference());

        // create() returns the dialog itself, so title, icon, cancelability and view are set on
        // the AlertDialog before show. OK only dismisses it.
        AlertDialog builder = new AlertDialog.Builder(context)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        builder.setTitle("Detalles");
        builder.setCancelable(true);
        builder.setIcon(R.mipmap.ic_launcher_infinito);
        builder.setView(layout);
        builder.show();
    }

    private static class ViewHolder {
        TextView date;
        TextView type;
        TextView amount;
        RelativeLayout contentLayout;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<CuentaCorriente> tempList = new ArrayList<>();

                try {

                    // search content in account list
                    for (CuentaCorriente cc : cuentasList) {
                        if (cc.getNombreCuente().toLowerCase().contains(constraint.toString().toLowerCase())
                                || cc.getImporte().toLowerCase().contains(constraint.toString().toLowerCase())
                                || cc.getAbrevComprobante().toLowerCase().contains(constraint.toString().toLowerCase())
                                || cc.getConcepto().toLowerCase().contains(constraint.toString().toLowerCase())
                                || cc.getConceptoDebito().toLowerCase().contains(constraint.toString().toLowerCase())
                                || cc.getFecha().toLowerCase().contains(constraint.toString().toLowerCase())
                                || cc.getSaldo().toLowerCase().contains(constraint.toString().toLowerCase())
                                || cc.getAbreviaciones().toLowerCase().contains(constraint.toString().toLowerCase())
                                || String.valueOf(cc.getComprobante()).toLowerCase().contains(constraint.toString().toLowerCase())) {
                            tempList.add(cc);
                        }
                    }
                } catch (NumberFormatException nfe) {
                    result.values = cuentasListFilter;
                    result.count = cuentasListFilter.size();
                }

                result.values = tempList;
                result.count = tempList.size();
            } else {
                result.values = cuentasListFilter;
                result.count = cuentasListFilter.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. The cast holds because performFiltering only stores lists of
            // CuentaCorriente in values.
            cuentasList = (List<CuentaCorriente>) results.values;
            notifyDataSetChanged();
        }
    }
}
