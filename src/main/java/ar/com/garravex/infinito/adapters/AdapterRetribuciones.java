/*
 * Lists articles that carry a retribution, showing each one's rent value and maximum, and lets the
 * user edit the rent in place. Tapping a row opens a breakdown computed from the amount and the
 * rent; tapping the rent opens a numeric input whose value is written back into the element of the
 * shown list. The static retribucionList is what the rows show and what edits change, while
 * retribucionFilter keeps the constructor's list for the filter to search. A rent of -1 marks a
 * missing value and shows as empty text, and -2 is also kept out of the breakdown.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.Retribucion;
import ar.com.garravex.infinito.helpers.SessionManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador usado para mostrar en una lista los articulos que son retribuibles
 */

public class AdapterRetribuciones extends BaseAdapter implements Filterable {

    /**
     * Public and static, so one list serves every instance and other classes; each constructor
     * call replaces it, and the filter swaps it for its matches, which are the same element
     * objects as in the full list.
     */
    public static List<Retribucion> retribucionList;
    /**
     * The constructor's list, only read afterwards, so each query searches the full set.
     */
    private List<Retribucion> retribucionFilter;
    private Context context;
    private SessionManager session;
    private Filter filter;
    private Activity act;

    public AdapterRetribuciones(List<Retribucion> retribucionList, Context contexto, Activity act) {
        this.retribucionList = retribucionList;
        this.retribucionFilter = retribucionList;
        this.context = contexto;
        this.session = new SessionManager(context);
        this.act = act;
    }

    @Override
    public int getCount() {
        // Counts the shown, possibly filtered, list.
        return retribucionList.size();
    }

    @Override
    public Object getItem(int position) {
        return retribucionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        final Retribucion retribucion = retribucionList.get(position);
        // "#0.00" prints at least one integer digit and exactly two decimals, so 5 gives "5.00"
        // and 0.5 gives "0.50"; the decimal separator follows the default locale.
        final NumberFormat number = new DecimalFormat("#0.00");

        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.item_retribucion, parent, false);
            holder = new ViewHolder();

            holder.article = convertView.findViewById(R.id.tvArticulo);
            holder.rent = convertView.findViewById(R.id.tvRent);
            holder.maxRent = convertView.findViewById(R.id.tvRentMax);
            holder.contentLayout = convertView.findViewById(R.id.rlContent);

            // The holder rides on the tag, so a recycled view skips the lookups in the else
            // branch.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.article.setText(retribucion.getNombreArticulo());
        // -1 stands for no rent entered and is shown as empty text rather than "-1.00".
        if (retribucion.getValor() == -1) {
            holder.rent.setText("");
        } else {
            holder.rent.setText(number.format(retribucion.getValor()));
        }

        // Set on every bind so the dialog describes this row's retribucion.
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                // -3 marks a figure as not computed; all three stay -3 when the guard below fails,
                // and the message then shows dashes.
                double netoT = -3;
                double importe = -3;
                double rentNetaT = -3;
                try {
                    // The figures are computed only when the value is not -2 or -1 and the amount
                    // is not -1. Example: amount 1000 and value 5 give neto 50, neto s/IVA 50 / 1.21 ≈
                    // 41.32, and rent 5 × 1.21 = 6.05.
                    if (retribucion.getValor() != -2 && retribucion.getValor() != -1
                            && retribucion.getImporte() != -1) {
                        netoT = (retribucion.getImporte() * retribucion.getValor()) / 100;
                        importe = netoT / 1.21;
                        rentNetaT = retribucion.getValor() * 1.21;
                    }
                } catch (NumberFormatException e) {
                    netoT = -3;
                    importe = -3;
                    rentNetaT = -3;
                }

                builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.mipmap.ic_launcher_infinito);
                // The figures appear only when all three were computed.
                if (rentNetaT != -3 && netoT != -3 && importe != -3) {
                    builder.setMessage("Rubro: " + retribucion.getRubro()
                            + "\n\nImporte: " + number.format(retribucion.getImporte())
                            + "\n\nTipo: " + retribucion.getTipoRetribucion()
                            + "\n\nRent. s/IVA: " + number.format(rentNetaT)
                            + "\n\nNeto: " + number.format(netoT)
                            + "\n\nNeto s/IVA: " + number.format(importe));
                } else {
                    builder.setMessage("Rubro: " + retribucion.getRubro()
                            + "\n\nImporte: --- "
                            + "\n\nTipo: " + retribucion.getTipoRetribucion()
                            + "\n\nRent. s/IVA: --- "
                            + "\n\nNeto: --- "
                            + "\n\nNeto s/IVA: ---");
                }
                builder.setPositiveButton("Aceptar", null);
                builder.show();
            }
        });

        // Opens a numeric input whose result is stored in this row's element of the shown list.
        holder.rent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final AppCompatEditText text = new AppCompatEditText(context);
                // The keyboard allows digits, a decimal point and a sign.
                text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

                builder.setTitle("Ingresar Rentabilidad");
                builder.setView(text);
                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        try {
                            // A comma becomes a dot because Double.parseDouble accepts only the
                            // dot, so "12,5" is stored as 12.5.
                            String rentNeta = text.getText().toString().replace(",", ".");
                            holder.rent.setText(rentNeta);
                            // Empty input resets the value to -1 unless it is -2, which empty
                            // input leaves as it is; any other input replaces the value with the
                            // parsed number.
                            if (retribucion.getValor() != -2 && rentNeta.equals("")) {
                                // position indexes the shown list, so the edit lands on the
                                // element this row displays.
                                retribucionList.get(position).setValor(-1);
                            } else if (!rentNeta.equals("")) {
                                retribucionList.get(position).setValor(Double.parseDouble(rentNeta));
                            }

                        } catch (NumberFormatException e) {
                            // On text that is not a number the stored value stays as it was and
                            // the user gets a toast.
                            Toast.makeText(context, "Error de formato: Debe ingresar un número decimal", Toast.LENGTH_SHORT).show();
                        }


                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                builder.show();

            }
        });

        // The maximum uses the same two-decimal format; the empty prefix turns the result into a
        // String for setText.
        holder.maxRent.setText("" + number.format(retribucion.getValorMaximo()));

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // A new filter on each call; each one reads and writes this adapter's two lists.
        filter = new ItemsFilter();
        return filter;
    }

    /**
     * Reestablece el listado
     */
    public void resetData() {
        // Only the reference is restored; the rows redraw after notifyDataSetChanged or the next
        // published filter.
        retribucionList = retribucionFilter;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults oReturn = new FilterResults();
            // A null or empty query returns the full list, which restores every row when the
            // search is cleared.
            if (constraint != null && constraint.length() != 0) {
                List<Retribucion> retribucionListT = new ArrayList<>();
                try {
                    for (Retribucion oItem : retribucionFilter) {
                        // An item is kept when its name, rubro or type contains the query,
                        // ignoring case; for example "acc" matches a rubro "Accesorios".
                        if (oItem.getNombreArticulo().toLowerCase().contains(constraint.toString().toLowerCase())
                                || oItem.getRubro().toLowerCase().contains(constraint.toString().toLowerCase())
                                || oItem.getTipoRetribucion().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            retribucionListT.add(oItem);
                        }
                    }
                } catch (NumberFormatException ex) {
                    oReturn.values = retribucionFilter;
                    oReturn.count = retribucionFilter.size();
                }
                oReturn.values = retribucionListT;
                oReturn.count = retribucionListT.size();
            } else {
                oReturn.values = retribucionFilter;
                oReturn.count = retribucionFilter.size();
            }
            return oReturn;
        }

        /**
         * Notificar los resultados del filtro
         *
         * @param charSequence
         * @param filterResults
         */
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The shown list becomes the matches, and notifyDataSetChanged makes the ListView
            // rebind its rows.
            retribucionList = (List<Retribucion>) filterResults.values;
            notifyDataSetChanged();
        }
    }

    /**
     * static ViewHolder class helps us to improve performance of ListView
     * Avoid using findViewById() in getView() is important because this method is called many times
     */
    private static class ViewHolder {
        /**
         * One field per child view that getView looks up once for each inflated row.
         */
        TextView article, rent, maxRent;
        RelativeLayout contentLayout;
    }
}
