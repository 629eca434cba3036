/*
 * Lists top-up articles with their base64 images and routes a tap to the screen that handles that
 * article's form type. getView reuses row views through ViewHolder, decodes each image or falls
 * back to a placeholder, and greys out disabled articles. The click listener proceeds only for
 * enabled or notified articles. It picks the target activity from the numeric form type, narrowed
 * for some types by the article's abbreviation or id, and starts it with the Articulo as the
 * "articulo" extra. Unmatched articles return without feedback, while articles in other states get
 * an "inhabilitado" alert shown on act.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.recargas.RecargaAntinaActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaCelularActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaDirecTVActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaEdenorActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaEstacionamientoCordobaActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaEstacionamientoJuninActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaGranDTActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaPaySafeCardActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaReSimpleActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaReSimpleExtraccionActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaSubeActivity;
import ar.com.garravex.infinito.activities.recargas.VentaSaldoSoluParkingActivity;
import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;

import java.util.List;

public class AdapterArticuloRecarga extends BaseAdapter {

    private Context context;
    /**
     * Activity passed to the disabled-article alert; context is used for inflation, colors and
     * starting activities.
     */
    private Activity act;
    private SessionManager session;
    private List<Articulo> articuloList;

    public AdapterArticuloRecarga(List<Articulo> articuloList, Context context, Activity act) {
        this.articuloList = articuloList;
        this.context = context;
        session = new SessionManager(context);
        this.act = act;
    }

    @Override
    public int getCount() {
        return articuloList.size();
    }

    @Override
    public Object getItem(int i) {
        return articuloList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Caches a row's views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        RelativeLayout rootLayout;
        ImageView icon, rowIcon;
        TextView nameView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        final Articulo a = articuloList.get(position);

        // Inflate and bind a holder only for new rows; recycled rows bring their holder back
        // through getTag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_recarga, parent, false);
            viewHolder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rlItem);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.rowIcon = (ImageView) convertView.findViewById(R.id.ivRow);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setText(a.getNombre());

        // Null or empty image data goes straight to the grey placeholder.
        if (a.getImagenB64() != null && a.getImagenB64().length() > 0) {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, and the catch
                // turns that into the grey placeholder.
                byte[] decodedString = Base64.decode(a.getImagenB64(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                viewHolder.icon.setImageBitmap(decodedByte);

                // The filter is set in both branches, so a recycled row that was greyed for a
                // disabled article shows the next image untinted.
                if (a.getIdEstado() == Articulo.ESTADO_INHABILITADO)
                    viewHolder.icon.setColorFilter(ContextCompat.getColor(context, R.color.grey_300));
                else
                    viewHolder.icon.setColorFilter(ContextCompat.getColor(context, android.R.color.transparent));

            } catch (Exception e) {
                e.printStackTrace();
                viewHolder.icon.setImageResource(R.drawable.ic_insert_photo_black_36dp);
                viewHolder.icon.setColorFilter(ContextCompat.getColor(context, R.color.grey_300));
            }
        } else {
            viewHolder.icon.setImageResource(R.drawable.ic_insert_photo_black_36dp);
            viewHolder.icon.setColorFilter(ContextCompat.getColor(context, R.color.grey_300));
        }


        // Disabled articles also hide the row icon.
        if (a.getIdEstado() == Articulo.ESTADO_INHABILITADO)
            viewHolder.rowIcon.setVisibility(View.GONE);

        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only enabled or notified articles open a form; every other state falls through
                // to the alert at the end.
                if (a.getIdEstado() == Articulo.ESTADO_HABILITADO || a.getIdEstado() == Articulo.NOTIFICADO) {
                    Intent i = null;
                    // Each branch calls parseInt on the form type, so it must be a numeric string.
                    // Types 1, 2, 3, 6, 7, 10, 12 and 13 always open their own Recarga activity,
                    // while types 5, 8 and 11 check the article further.
                    if (Integer.parseInt(a.getIdTipoFormulario()) == 1) {
                        i = new Intent();
                        i.setClass(context, RecargaCelularActivity.class);
                    } else if (Integer.parseInt(a.getIdTipoFormulario()) == 2) {
                        i = new Intent();
                        i.setClass(context, RecargaGranDTActivity.class);
                    } else if (Integer.parseInt(a.getIdTipoFormulario()) == 3) {
                        i = new Intent();
                        i.setClass(context, RecargaDirecTVActivity.class);
                    } else if (Integer.parseInt(a.getIdTipoFormulario()) == 6) {
                        i = new Intent();
                        i.setClass(context, RecargaPaySafeCardActivity.class);
                    } else if (Integer.parseInt(a.getIdTipoFormulario()) == 5) {
                        // For form type 5, the "Pim Cobro" and "Pim Ext" abbreviations get an
                        // unavailable toast, ids "86" and "28" open RecargaSubeActivity, and any
                        // other article does nothing.
                        if (a.getAbrev().equals("Pim Cobro") || a.getAbrev().equals("Pim Ext")) {
                            Toast.makeText(context, "Articulo no disponible por el momento", Toast.LENGTH_SHORT).show();
                            return;
                        }else if(a.getId().equals("86") || a.getId().equals("28")){
                            i = new Intent();
                            i.setClass(context, RecargaSubeActivity.class);
                        }else {
                            return;
                        }
                    } else if (Integer.parseInt(a.getIdTipoFormulario()) == 7) {
                        i = new Intent();
                        i.setClass(context, RecargaEdenorActivity.class);
                    } else if (Integer.parseInt(a.getIdTipoFormulario()) == 10) {
                        i = new Intent();
                        i.setClass(context, RecargaAntinaActivity.class);
                    }else if (Integer.parseInt(a.getIdTipoFormulario()) == 8) {
                        // For form type 8, only article id "115" opens
                        // VentaSaldoSoluParkingActivity.
                        if(a.getId().equals("115")){
                            i = new Intent();
                            i.setClass(context, VentaSaldoSoluParkingActivity.class);
                        }else
                            return;
                    }else if (Integer.parseInt(a.getIdTipoFormulario()) == 11) {
                        // Form type 11 splits by abbreviation: "MONSI" opens
                        // RecargaReSimpleActivity, "RS Extra" opens
                        // RecargaReSimpleExtraccionActivity, and any other does nothing.
                        if(a.getAbrev().equals("MONSI")){
                            i = new Intent();
                            i.setClass(context, RecargaReSimpleActivity.class);
                        }else if(a.getAbrev().equals("RS Extra")){
                            i = new Intent();
                            i.setClass(context, RecargaReSimpleExtraccionActivity.class);
                        }else{
                            return;
                        }
                    }else if (Integer.parseInt(a.getIdTipoFormulario()) == 12) {
                        i = new Intent();
                        i.setClass(context, RecargaEstacionamientoJuninActivity.class);
                    }else if (Integer.parseInt(a.getIdTipoFormulario()) == 13) {
                        i = new Intent();
                        i.setClass(context, RecargaEstacionamientoCordobaActivity.class);
                    }else {
                        return;
                    }
                    i.putExtra("articulo", a);
                    context.startActivity(i);
                } else {
                    Util.showAlertDialog(context, context.getString(R.string.app_name), "El articulo se encuentra inhabilitado", false, act);
                }


            }
        });

        return convertView;
    }
}
