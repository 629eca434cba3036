/*
 * Binds Mensaje items to inbox rows and adds search filtering, a delete menu and a detail dialog.
 * Each row's read state is taken from the local Controlador store rather than from the item, and
 * it sets the row's style. Opening a message in the delivered state marks it read in that store
 * and sends the MensajesActivity.BROADCAST_LISTAR_MENSAJES broadcast. Texts that contain an "@img"
 * marker are first fetched in full by the leerMensajeBandeja task, which leads to the detail
 * dialog, an error alert or a retry dialog. ItemsFilter swaps the displayed list, while the list
 * given to the constructor is kept so it can be restored.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.menu.MensajesActivity;
import ar.com.garravex.infinito.classes.Mensaje;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adaptador para la grilla de mensajes
 */
public class AdapterMensajes extends BaseAdapter implements Filterable {

    /**
     * List currently shown by the adapter; getCount, getItem, getView and the filter all read this
     * one, and publishResults replaces it.
     */
    private List<Mensaje> mensajeList;
    /**
     * Despite its name, this holds the full list handed to the constructor, the same reference, so
     * an empty search or resetData can bring every message back.
     */
    private List<Mensaje> mensajeListFilter;
    private Context context;
    private Controlador controlador;
    /**
     * Non-greedy, so each tag is matched on its own and the text between tags survives: "<b>Hi</b>
     * there" becomes "Hi there".
     */
    private static final Pattern REMOVE_TAGS = Pattern.compile("<.+?>");
    private Filter filter;
    /**
     * Passed on to Util.showAlertDialog when the server answers with errors.
     */
    private Activity act;
    /**
     * Supplies the profile id and token sent with each server request in leerMensajeBandeja.
     */
    private SessionManager session;

    /**
     * Both list fields start out pointing at the same list object.
     */
    public AdapterMensajes(List<Mensaje> mensajeList, Context context, Controlador controlador, Activity act) {
        this.mensajeList = mensajeList;
        this.mensajeListFilter = mensajeList;
        this.context = context;
        this.controlador = controlador;
        session = new SessionManager(context);
        this.act = act;
    }

    /**
     * Strips markup for the short preview in each row, while the detail dialog renders the full
     * HTML.
     */
    public static String removeTags(String string) {
        // Null and empty input are returned unchanged.
        if (string == null || string.length() == 0) {
            return string;
        }
        Matcher m = REMOVE_TAGS.matcher(string);
        return m.replaceAll("");
    }

    /**
     * Dialog para reintentar recuperar el texto del mensaje
     *
     * @param idMsj: Id del mensaje
     */
    public void dialogReintentar(final int idMsj, final String emisor, final String asunto, final String fecha, final int estadoMensaje) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.app_name);
        alert.setMessage("Error de conexi\u00f3n");
        alert.setIcon(R.drawable.ic_error_black_24dp);
        // OK only closes the alert and leaves the message unopened.
        alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A new task instance is needed on each retry, because an AsyncTask can be
                // executed only once.
                new leerMensajeBandeja(idMsj, emisor, asunto, fecha, estadoMensaje).execute();
            }
        });
        alert.show();
    }

    @Override
    public int getCount() {
        return mensajeList.size();
    }

    @Override
    public Filter getFilter() {
        // A fresh ItemsFilter is made on every call, and it reads the adapter's current fields.
        filter = new ItemsFilter();
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return mensajeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder mViewHolder;
        final Mensaje mensaje = mensajeList.get(position);
        CardView carView;

        // Inflates and caches the child views only for a new row; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_mensaje, parent, false);
            mViewHolder = new ViewHolder();
            mViewHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rlItemMensaje);
            mViewHolder.senderView = (TextView) convertView.findViewById(R.id.tvDe);
            mViewHolder.subjectView = (TextView) convertView.findViewById(R.id.tvAsunto);
            mViewHolder.messageView = (TextView) convertView.findViewById(R.id.tvMensaje);
            mViewHolder.dateView = (TextView) convertView.findViewById(R.id.tvFecha);
            mViewHolder.contextMenuIcon = (ImageView) convertView.findViewById(R.id.ivContextMenu);
            carView = (CardView) convertView.findViewById(R.id.carviewMensaje);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // State is read from the local store on each bind, so changes saved by showDialogMensaje
        // or by other code show up once the list is redrawn.
        final int estado = controlador.getEstadoMensaje(mensaje.getId());

        mViewHolder.senderView.setText(mensaje.getEmisor());
        mViewHolder.subjectView.setText(mensaje.getAsunto());
        // The "@IMG" marker is removed from the preview so that only plain text is shown.
        String msj = removeTags(mensaje.getTexto()).replace("@IMG", "");
        String temp = msj;
        // A preview longer than 30 characters is cut to its first 30 and gets "...", so a
        // 45-character text is shown as 33 characters.
        if (msj.length() > 30) temp = msj.substring(0, 30) + "...";
        mViewHolder.messageView.setText(temp);
        // Keeps only the part before the first "T", so a timestamp in the "dateTtime" form shows
        // just its date.
        String fechaFinal = mensaje.getFechaEnvio().split("T")[0];
        mViewHolder.dateView.setText(fechaFinal);

        mViewHolder.senderView.setTextColor(context.getResources().getColor(R.color.grey_600));
        mViewHolder.senderView.setTypeface(null, Typeface.BOLD);
        mViewHolder.subjectView.setTextColor(context.getResources().getColor(R.color.grey_600));
        mViewHolder.subjectView.setTypeface(null, Typeface.BOLD);
        mViewHolder.dateView.setTextColor(context.getResources().getColor(R.color.grey_600));
        mViewHolder.dateView.setTypeface(null, Typeface.BOLD);
        mViewHolder.messageView.setTextColor(context.getResources().getColor(R.color.grey_600));

        // Unread states (not delivered, delivered) get a bold preview and a tinted background, and
        // read states get a normal preview on white.
        switch (estado) {
            case Mensaje.MENSAJE_NO_ENTREGADO:
            case Mensaje.MENSAJE_ENTREGADO:
                mViewHolder.messageView.setTypeface(null, Typeface.BOLD);
                mViewHolder.itemLayout.setBackgroundColor(Color.parseColor("#FFF9C4"));
                break;

            case Mensaje.MENSAJE_LEIDO:
            case Mensaje.MENSAJE_LEIDO_ENTREGADO:
                mViewHolder.messageView.setTypeface(null, Typeface.NORMAL);
                mViewHolder.itemLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                break;
        }

        // estado is captured at bind time and is handed to the detail dialog, which uses it to
        // decide whether to mark the message read.
        mViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fechaFinal = mensaje.getFechaEnvio().split("T")[0];
                // The check ignores case; texts with the marker are loaded in full from the server
                // before they are shown, and any other text is shown as stored.
                if (mensaje.getTexto().toLowerCase().contains("@img")) {
                    new leerMensajeBandeja(mensaje.getId(), mensaje.getEmisor(), mensaje.getAsunto(), fechaFinal, estado).execute();
                } else {
                    showDialogMensaje(mensaje.getId(), mensaje.getEmisor(), mensaje.getTexto(), mensaje.getAsunto(), fechaFinal, estado);
                }
            }
        });

        mViewHolder.contextMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inflateContextMenu(v, mensaje.getId());
            }
        });

        // Long press opens the same delete menu as the icon; returning true consumes the event, so
        // the click listener does not also fire.
        mViewHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                inflateContextMenu(v, mensaje.getId());
                return true;
            }
        });

        return convertView;
    }

    public void inflateContextMenu(View v, final int idMensaje) {
        // Built from the clicked view's context, unlike the other dialogs, which use the adapter's
        // context.
        final AlertDialog dialog = new AlertDialog.Builder(v.getContext()).create();
        View dialogview = ((LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_contextmenu_mensajes, null, false);

        LinearLayout llDeleteMsjContextMenu = (LinearLayout) dialogview.findViewById(R.id.llEliminarMensaje);

        llDeleteMsjContextMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the message only from the local store; the list on screen is refreshed
                // through the broadcast below, not by this adapter.
                controlador.deleteMensaje(idMensaje);
                context.sendBroadcast(new Intent(MensajesActivity.BROADCAST_LISTAR_MENSAJES));
                dialog.dismiss();
            }
        });
        dialog.setView(dialogview);
        dialog.show();
    }

    public void resetData() {
        // Brings back the full list after filtering; notifyDataSetChanged is not called here, so
        // the caller must refresh the view.
        this.mensajeList = mensajeListFilter;
    }

    /**
     * Renders the message HTML in a WebView inside a dialog that only the OK button closes, then
     * updates the read state if needed.
     */
    public void showDialogMensaje(int idMensaje, String emisor, String texto, String asunto, String fecha, int estado) {
        AlertDialog dialog = new AlertDialog.Builder(context).setPositiveButton("OK", null).create();
        View dialogview = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_mensaje, null, false);

        TextView tvDe = (TextView) dialogview.findViewById(R.id.tvDe);
        TextView tvAsunto = (TextView) dialogview.findViewById(R.id.tvAsunto);
        TextView tvFecha = (TextView) dialogview.findViewById(R.id.tvFecha);
        WebView wvMensaje = (WebView) dialogview.findViewById(R.id.wvMensaje);

        tvDe.setText(emisor);
        tvAsunto.setText(asunto);
        tvFecha.setText(fecha);
        // Every "<img" tag gets an inline max-width style, so wide images shrink to fit the
        // dialog.
        texto = texto.replace("<img", "<img style='max-width: 100%'"); //Ajusta el ancho de las imagenes

        // A null base URL is passed, so the markup is loaded as given; the body margins are zeroed
        // so the content fills the WebView.
        wvMensaje.loadDataWithBaseURL(null, "<html><body style='margin:0;padding:0;'>" + texto + "</body></html>", "text/html", "UTF-8", null);
        dialog.setCancelable(false);
        dialog.setView(dialogview);
        dialog.show();

        // Only the delivered state moves to read; not delivered and already read messages keep
        // their state.
        if (estado == Mensaje.MENSAJE_ENTREGADO) {
            controlador.updateEstadoMensajeById(idMensaje, Mensaje.MENSAJE_LEIDO);
            context.sendBroadcast(new Intent(MensajesActivity.BROADCAST_LISTAR_MENSAJES));
        }
    }

    private class ItemsFilter extends Filter {

        /**
         * A case-insensitive substring match on subject, sender, send date and text. It scans
         * mensajeList, the list currently shown, so a new search narrows the previous result
         * unless the constraint is emptied or resetData runs first.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint returns the full list from mensajeListFilter.
            if (constraint != null && constraint.length() != 0) {
                List<Mensaje> itemsFilter = new ArrayList<>();
                try {
                    for (Mensaje item : mensajeList) {
                        if (item.getAsunto().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                item.getEmisor().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                item.getFechaEnvio().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                item.getTexto().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            itemsFilter.add(item);
                        }
                    }
                } catch (NumberFormatException e) {
                    results.values = mensajeListFilter;
                    results.count = mensajeListFilter.size();
                }

                results.values = itemsFilter;
                results.count = itemsFilter.size();

            } else {
                results.values = mensajeListFilter;
                results.count = mensajeListFilter.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and replaces the shown list with the filtered one before the
            // list is redrawn.
            mensajeList = (List<Mensaje>) results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * Holds the row's child views so that findViewById runs only once for each inflated row.
     */
    private static class ViewHolder {
        RelativeLayout itemLayout;
        TextView senderView;
        TextView subjectView;
        TextView messageView;
        TextView dateView;
        ImageView contextMenuIcon;
    }

    /**
     * AsyncTask para leer el mensaje al ingresar al detalle del mismo
     */
    private class leerMensajeBandeja extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        /**
         * Server reply; it stays null when the request throws, and onPostExecute reads that as a
         * connection failure.
         */
        private JSONObject res;
        private int idMsj;
        private String emisor;
        private String asunto;
        private String fecha;
        private int estadoMensaje;

        public leerMensajeBandeja(int idMsj, String emisor, String asunto, String fecha, int estadoMensaje) {
            this.idMsj = idMsj;
            this.emisor = emisor;
            this.asunto = asunto;
            this.fecha = fecha;
            this.estadoMensaje = estadoMensaje;
        }

        /**
         * Posts the account message id and current profile to Mensaje/LeerMensajeBandeja with the
         * session token, off the UI thread.
         */
        @Override
        protected Void doInBackground(Void... params) {

            try {
                JSONObject jsonParamEnviar = new JSONObject();
                jsonParamEnviar.put("idmensajecuenta", idMsj);
                jsonParamEnviar.put("idcurrentprofile", session.getRolProfile());
                res = Connection.executeMethod(jsonParamEnviar, "Mensaje/LeerMensajeBandeja", "POST", session.getToken(), session);
            } catch (Exception e) {
                // Exceptions are only logged, which leaves res null so the retry dialog is
                // offered.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog from onPreExecute is closed before any other dialog is shown.
            dialog.dismiss();

            try {
                if (res != null) {
                    // On "OK", the full HTML comes from mail.texto and opens the detail dialog
                    // with the state captured when the row was clicked.
                    if (res.getString("respuesta").equals("OK")) {
                        JSONObject jsonMsj = res.getJSONObject("mail");
                        String text = jsonMsj.getString("texto");
                        showDialogMensaje(idMsj, emisor, text, asunto, fecha, estadoMensaje);
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray array = res.getJSONArray("errores");
                        Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(array), false, act);
                    }
                } else {
                    // A null reply means the request failed, so the user is offered a retry with
                    // the same arguments.
                    dialogReintentar(idMsj, emisor, asunto, fecha, estadoMensaje);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle(context.getString(R.string.app_name));
            // Not cancelable, so the user cannot dismiss the wait dialog while the request is
            // running.
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(context.getString(R.string.espere_dialog));
            dialog.show();

        }
    }

}
