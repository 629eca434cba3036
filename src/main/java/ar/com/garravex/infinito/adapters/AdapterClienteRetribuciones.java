/*
 * Lists ClienteRelevamiento records and lets the user pick one: a tap on a row puts the client's
 * id and name into a result Intent and finishes the hosting activity with code 200. ItemsFilter
 * replaces clienteList with case-insensitive matches over name, id, street, number and roles.
 * clienteListFilter keeps the list given to the constructor, so an empty query or resetData can
 * bring it back. GetDetalleCliente posts the session's client and profile plus one row's id to
 * Cliente/GetDetalleCliente and opens DetallesClienteActivity with the parsed client. When no
 * response arrives, dialogReintentar offers to start that task again for the same client.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.clientes.DetallesClienteActivity;
import ar.com.garravex.infinito.classes.ClienteRelevamiento;
import ar.com.garravex.infinito.helpers.MarshMallowPermission;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterClienteRetribuciones extends BaseAdapter implements Filterable {

    /**
     * Rows are drawn from this list, and publishResults swaps it for each filter result, so
     * getCount, getItem and getView all read whichever list was published last.
     */
    private List<ClienteRelevamiento> clienteList;
    /**
     * Holds the constructor's list so an empty query or resetData can return to the full set;
     * filtering never reassigns it.
     */
    private List<ClienteRelevamiento> clienteListFilter;
    private Context context;
    private SessionManager session;
    private Activity act;
    private Filter filter;
    private MarshMallowPermission marshMallowPermission;

    /**
     * Both list fields get the same reference with no copy, so they point at the caller's list
     * until a filter publishes a new one.
     */
    public AdapterClienteRetribuciones(List<ClienteRelevamiento> clienteList, Context context, Activity act) {
        this.clienteList = clienteList;
        this.clienteListFilter = clienteList;
        this.context = context;
        this.session = new SessionManager(context);
        this.act = act;
        marshMallowPermission = new MarshMallowPermission(act);
    }

    /**
     * Shown from onPostExecute when the request gave no response. Reintentar launches a fresh
     * GetDetalleCliente for the same client, which shows its own progress dialog. OK only closes
     * the dialog.
     */
    public void dialogReintentar(final ClienteRelevamiento cliente) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new GetDetalleCliente(cliente).execute();
            }
        });
        builder.show();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the ListView asks for no views instead of
        // dereferencing null.
        if (clienteList != null) {
            return clienteList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new ItemsFilter, but every instance writes to the same clienteList,
        // so the result published last is the one shown.
        filter = new ItemsFilter();
        return filter;
    }

    @Override
    public Object getItem(int i) {
        return clienteList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        final ClienteRelevamiento cliente = clienteList.get(i);

        // Inflation and the findViewById lookups run only for a fresh row; a recycled row reuses
        // the ViewHolder stored in its tag.
        if (view == null) {

            view = LayoutInflater.from(context).inflate(R.layout.item_cliente_retribuciones, viewGroup, false);
            holder = new ViewHolder();

            holder.name = (TextView) view.findViewById(R.id.tv_nombre);
            holder.roles = (TextView) view.findViewById(R.id.tvRoles);
            holder.address = (TextView) view.findViewById(R.id.tv_direccion);
            holder.balance = (TextView) view.findViewById(R.id.tvSaldo);
            holder.content = (LinearLayout) view.findViewById(R.id.ll_content_item);

            ImageView contextMenu = (ImageView) view.findViewById(R.id.iv_context_menu);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.name.setText(cliente.getNombre());
        holder.roles.setText(cliente.getRoles());
        // Street and number are joined with one space, e.g. "Mitre" and "450" give "Mitre 450".
        holder.address.setText(cliente.getCalle() + " " + cliente.getNumero());
        holder.balance.setText(cliente.getSaldo());

        // The listener is set on every bind, not only on inflation, so a recycled row returns the
        // client it shows now and not the one it was first built for.
        holder.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("idCliente", cliente.getIdCliente());
                returnIntent.putExtra("cliente", cliente.getNombre());

                // Result code 200 is a custom value, not RESULT_OK, so the calling activity must
                // test for 200 before reading idCliente and cliente.
                act.setResult(200, returnIntent);
                act.finish();
            }
        });

        return view;
    }

    /**
     * Only swaps the field back; the caller must call notifyDataSetChanged for the ListView to
     * redraw.
     */
    public void resetData() {
        clienteList = clienteListFilter;
    }

    private static class ViewHolder {
        TextView name;
        TextView roles;
        TextView address;
        TextView balance;
        LinearLayout content;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<ClienteRelevamiento> tempList = new ArrayList<>();

                try {
                    // search content in client list
                    for (ClienteRelevamiento cliente : clienteList) {
                        if (cliente.getNombre().toLowerCase().contains(constraint.toString().toLowerCase())
                                || cliente.getIdCliente().toLowerCase().contains(constraint.toString().toLowerCase())
                                || cliente.getCalle().toLowerCase().contains(constraint.toString().toLowerCase())
                                || cliente.getNumero().toLowerCase().contains(constraint.toString().toLowerCase())
                                || cliente.getRoles().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            tempList.add(cliente);
                        }
                    }
                } catch (NumberFormatException nfe) {
                    result.values = clienteListFilter;
                    result.count = clienteListFilter.size();
                }

                result.values = tempList;
                result.count = tempList.size();
            } else {
                result.values = clienteListFilter;
                result.count = clienteListFilter.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. The unchecked cast holds because performFiltering only stores
            // lists of ClienteRelevamiento in values.
            clienteList = (List<ClienteRelevamiento>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Fetches one client's full record. onPreExecute, doInBackground and onPostExecute run in that
     * order, so the dialog created in onPreExecute exists when onPostExecute dismisses it.
     */
    private class GetDetalleCliente extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        /**
         * Stays null when the request throws, and onPostExecute treats null as a connection
         * failure.
         */
        private JSONObject res;
        private ClienteRelevamiento cr;

        public GetDetalleCliente(ClienteRelevamiento cr) {
            this.cr = cr;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // The body carries the logged-in client's id, the chosen row's id as idclientehijo
                // and the active profile; the session token travels with the call.
                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("idcliente", session.getIdCliente());
                jsonObjectData.put("idclientehijo", cr.getIdCliente());
                jsonObjectData.put("idcurrentprofile", session.getRolProfile());

                res = Connection.executeMethod(jsonObjectData, "Cliente/GetDetalleCliente", "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed before parsing, so the spinner closes on every outcome, including
            // exceptions thrown below.
            dialog.dismiss();
            try {
                if (res != null) {

                    // Any respuesta other than OK or ERROR falls through with no message and no
                    // navigation.
                    if (res.getString("respuesta").equals("OK")) {

                        JSONObject jsonObject = res.getJSONObject("cliente");

                        // Each getString throws JSONException when its key is missing. The outer
                        // catch only prints the exception, so an incomplete record opens no
                        // screen.
                        String idCliente = jsonObject.getString("idcliente");
                        String cuit = jsonObject.getString("cuit");
                        String nombreCliente = jsonObject.getString("nombre");
                        String razonSocial = jsonObject.getString("razonsocial");
                        String idRoles = jsonObject.getString("idroles");
                        // fails here if the roles are not a valid JSON array
                        new JSONArray(idRoles);
                        String idTipoNegocio = jsonObject.getString("idtiponegocio");
                        String calle = jsonObject.getString("calle");
                        String numero = jsonObject.getString("numero");
                        String idLocalidad = jsonObject.getString("idlocalidad");
                        String localidadNombre = jsonObject.getString("localidadnombre");
                        String telefono = jsonObject.getString("telefono");
                        String email = jsonObject.getString("email");
                        String idTipoIva = jsonObject.getString("idtipoiva");
                        String idTipoFacturacion = jsonObject.getString("idtipofacturacion");
                        String idTipoActividad = jsonObject.getString("idtipoactividad");
                        String imagenCliente = jsonObject.getString("imagencliente");
                        String latitud = jsonObject.getString("latitud");
                        String longitud = jsonObject.getString("longitud");

                        // Arguments follow the constructor's parameter order, which puts latitud
                        // and longitud before imagenCliente, unlike the parse order above.
                        ClienteRelevamiento cliente = new ClienteRelevamiento(
                                idCliente,
                                cuit,
                                nombreCliente,
                                razonSocial,
                                idRoles,
                                idTipoNegocio,
                                calle,
                                numero,
                                idLocalidad,
                                localidadNombre,
                                telefono,
                                email,
                                idTipoIva,
                                idTipoFacturacion,
                                idTipoActividad,
                                latitud,
                                longitud,
                                imagenCliente
                        );

                        Intent detalles = new Intent(context, DetallesClienteActivity.class);
                        detalles.putExtra("cliente", cliente);
                        // Unlike a row tap, this leaves the hosting activity open underneath the
                        // details screen.
                        context.startActivity(detalles);

                    } else if (res.getString("respuesta").equals("ERROR")) {

                        JSONArray jsonArray = res.getJSONArray("errores");

                        // Util.getMsjError turns the errores array into the text shown in the
                        // alert.
                        String msj = Util.getMsjError(jsonArray);
                        Util.showAlertDialog(context, context.getString(R.string.app_name), msj, false, act);
                    }
                } else {
                    // A null response means the call failed or threw, so the user is offered a
                    // retry for the same client.
                    dialogReintentar(cr);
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
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(context.getString(R.string.espere_dialog));
            dialog.show();
        }
    }
}
