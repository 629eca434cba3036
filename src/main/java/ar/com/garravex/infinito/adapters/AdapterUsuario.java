/*
 * Shows a list of Usuario rows with name and email, filters them by text, and lets the user act on
 * a tapped row through an options dialog. The options are: start NuevaClave, start
 * DesbloquearUsuario, or open NuevoUsuarioActivity in edit mode. Each AsyncTask shows a
 * non-cancelable progress dialog before it runs. It then posts a JSON body with the session's user
 * id, role profile and token, and afterwards branches on the response's "respuesta" field. A null
 * response opens dialogReintentar, which builds a fresh task from a task code. When the user picks
 * "Guardar", NuevaClave hands the returned clave to GuardarClave. usuarioList is the list
 * currently displayed and is replaced by the filter; usuarioListFilter keeps the list given to the
 * constructor.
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.clientes.NuevoUsuarioActivity;
import ar.com.garravex.infinito.classes.Usuario;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterUsuario extends BaseAdapter implements Filterable {

    /**
     * getCount, getItem and getView read usuarioList, and publishResults replaces it;
     * usuarioListFilter is never reassigned, so an empty constraint or resetData can bring back
     * the constructor's list.
     */
    private List<Usuario> usuarioList, usuarioListFilter;
    private Context context;
    private android.widget.Filter filter;
    private SessionManager session;

    /**
     * Task codes passed to dialogReintentar so the retry button knows which request to rebuild.
     */
    private static final int TASK_DESBLOQUEAR = 0;
    private static final int TASK_GUARDAR = 1;
    private static final int TASK_NUEVA = 2;

    private Activity act;

    /**
     * Passed on unchanged as the "idClienteSelected" extra when the edit screen is opened.
     */
    private String idClienteSelected;

    public AdapterUsuario(List<Usuario> usuarioList, Context context, Activity act, String idClienteSelected) {
        super();
        this.usuarioList = usuarioList;
        this.usuarioListFilter = usuarioList;
        this.context = context;
        this.session = new SessionManager(context);
        this.act = act;
        this.idClienteSelected = idClienteSelected;
    }

    /**
     * Shown by a task whose response came back null. "Reintentar" builds a new task instance
     * because an AsyncTask can be executed only once. clave is read only for TASK_GUARDAR, so the
     * other callers pass "".
     */
    public void dialogReintentar(final int task, final String idUsuario, final String clave) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // continuar sin hacer nada
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               if (task == TASK_DESBLOQUEAR) {
                   new DesbloquearUsuario(idUsuario).execute();
               } else if (task == TASK_GUARDAR) {
                   new GuardarClave(idUsuario, clave).execute();
               } else if (task == TASK_NUEVA) {
                   new NuevaClave(idUsuario).execute();
               }
            }
        });
        builder.show();

        return;

    }


    @Override
    public int getCount() {
        // A null list counts as empty instead of throwing.
        return (usuarioList != null) ? usuarioList.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new filter; the field only keeps the most recent one.
        filter = new AdapterUsuario.ItemsFilter();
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
    public View getView(final int position, View view, ViewGroup parent) {

        // position indexes the filtered list currently shown, not the full constructor list.
        final Usuario usuarioItem = usuarioList.get(position);
        AdapterUsuario.ViewHolder viewHolder;

        // A row is inflated and its views cached in a ViewHolder only when there is no recycled
        // view; a recycled row brings its holder back through getTag.
        if (view == null){
            LayoutInflater vi = LayoutInflater.from(context);
            view = vi.inflate(R.layout.item_usuario, parent, false);

            viewHolder = new AdapterUsuario.ViewHolder();

            viewHolder.nameView = (TextView) view.findViewById(R.id.tvNombre);
            viewHolder.emailView = (TextView) view.findViewById(R.id.tvEmail);
            viewHolder.itemLayout = (LinearLayout) view.findViewById(R.id.llItem);

            view.setTag(viewHolder);

        } else {
            viewHolder = (AdapterUsuario.ViewHolder) view.getTag();
        }

        viewHolder.nameView.setText(usuarioItem.getName());
        viewHolder.emailView.setText(usuarioItem.getEmail());

        // The listener is set again on every bind so that a recycled row opens the dialog for the
        // user now at this position, not for the user it showed before.
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDialgOptions(context, usuarioItem.getName(), usuarioItem.getId());

            }
        });

        return view;
    }

    /**
     * Restores the full list but does not call notifyDataSetChanged, so the caller must refresh
     * the list view itself.
     */
    public void resetData() {
        usuarioList = usuarioListFilter;
    }

    private static class ViewHolder {
        TextView nameView, emailView;
        LinearLayout itemLayout;
    }

    /**
     * performFiltering runs off the UI thread and publishResults runs on it, following the Filter
     * contract. A row matches when the lower-cased constraint is a substring of the lower-cased
     * name, email or id. For example, "ANA" matches the name "Mariana" because both become "ana".
     */
    private class ItemsFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<Usuario> listaFiltrada = new ArrayList<Usuario>();
                try {
                    // Candidates come from usuarioList, the list shown now, so each non-empty
                    // constraint narrows the current result; only a null or empty constraint
                    // returns the whole usuarioListFilter.
                    for (Usuario objetivo : usuarioList) {

                        // getName, getEmail and getId must not return null here, or toLowerCase
                        // throws.
                        if (objetivo.getName().toLowerCase().contains(constraint.toString().toLowerCase())
                                || objetivo.getEmail().toLowerCase().contains(constraint.toString().toLowerCase())
                                || objetivo.getId().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            listaFiltrada.add(objetivo);
                        }
                    }
                } catch(NumberFormatException e) {
                    filterResults.values = usuarioListFilter;
                    filterResults.count = usuarioListFilter.size();
                }
                filterResults.values = listaFiltrada;
                filterResults.count = listaFiltrada.size();
            }
            else {
                filterResults.values = usuarioListFilter;
                filterResults.count = usuarioListFilter.size();
            }

            return filterResults;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // The cast holds because performFiltering always stores a List<Usuario> in values.
            usuarioList = (List<Usuario>) results.values;
            notifyDataSetChanged();

        }

    }

    /**
     * The order in which the items are added sets the index checked in onClick: 0 generates a new
     * clave, 1 unlocks, and any other index opens editing. Reordering the items means changing the
     * branches too.
     */
    public void showDialgOptions(Context context, final String nombre, final String idUsuario) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(R.mipmap.ic_launcher_infinito);
        builder.setTitle("Seleccionar acción");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1);
        arrayAdapter.add("Generar nueva clave");
        arrayAdapter.add("Desbloquear usuario");
        arrayAdapter.add("Editar");

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {

                if (index == 0) {

                    new NuevaClave(idUsuario).execute();

                } else if (index == 1) {

                    new DesbloquearUsuario(idUsuario).execute();

                } else {

                    // Opens NuevoUsuarioActivity with "isEdicion" true plus the client id, the
                    // user id and the name of the tapped row.
                    Intent intent = new Intent(act, NuevoUsuarioActivity.class);
                    intent.putExtra("isEdicion", true);
                    intent.putExtra("idClienteSelected", idClienteSelected);
                    intent.putExtra("idUsuarioSelected", idUsuario);
                    intent.putExtra("nombre", nombre);
                    act.startActivity(intent);

                }

            }
        });

        builder.show();

    }

    /**
     * Asks the server to generate a clave for idUsuarioClave. On "OK" it shows the value and
     * offers "Guardar", which runs GuardarClave with the same id and that clave.
     */
    private class NuevaClave extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;

        private String idUsuarioClave;

        public NuevaClave(String idUsuarioClave) {
            this.idUsuarioClave = idUsuarioClave;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // The body names the session user as requester, the target user and the current
                // role profile. Connection.executeMethod posts it to "Autogestion/NuevaClave" with
                // the session token.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("idusuario", session.getIdUsuario());
                jsonObject.put("idusuarioclave", idUsuarioClave);
                jsonObject.put("idcurrentprofile", session.getRolProfile());

                // Conectamos al servidor
                res = Connection.executeMethod(jsonObject, "Autogestion/NuevaClave", "POST", session.getToken(), session);

            } catch (Exception e) {
                // Any failure leaves res null, which onPostExecute treats as a connection error
                // and answers with the retry dialog.
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            // dialog was created in onPreExecute, which runs on the UI thread before the
            // background work, so it is set by the time this runs.
            dialog.dismiss();

            try {

                if (res != null) {

                    // Only "OK" and "ERROR" are handled; any other value closes the progress
                    // dialog and shows nothing. A missing key makes getString throw, and that
                    // exception is only printed below.
                    if (res.getString("respuesta").equals("OK")) {

                        final String clave = res.getString("clave");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getString(R.string.app_name));
                        builder.setMessage("Clave: " +clave);
                        builder.setIcon(R.mipmap.ic_launcher_infinito);
                        builder.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                new GuardarClave(idUsuarioClave, clave).execute();

                            }
                        });

                        builder.setNegativeButton("Cancelar", null);
                        builder.show();

                    } else {

                        if (res.getString("respuesta").equals("ERROR")) {

                            // The "errores" array is turned into one message by Util.getMsjError
                            // before being shown.
                            JSONArray jsonArray = res.getJSONArray("errores");
                            Util.showAlertDialog(context, "ERROR", Util.getMsjError(jsonArray), false, act);

                        }

                    }

                } else {
                    // NuevaClave has no clave yet, so the retry passes "".
                    dialogReintentar(TASK_NUEVA, idUsuarioClave, "");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Non-cancelable, so the user cannot dismiss it while the request runs; onPostExecute
            // dismisses it.
            dialog = new ProgressDialog(context);
            dialog.setTitle(context.getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(context.getString(R.string.espere_dialog));
            dialog.show();

        }

    }

    /**
     * Sends the clave for idUsuarioClave as "nuevaclave" to "Autogestion/GuardarNuevaClave". On
     * "OK" it passes a success message and act to Util.showAlertDialogAndFinish.
     */
    private class GuardarClave extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;

        private String idUsuarioClave, clave;

        public GuardarClave(String idUsuarioClave, String clave) {
            this.idUsuarioClave = idUsuarioClave;
            this.clave = clave;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("idusuario", session.getIdUsuario());
                jsonObject.put("idusuarioclave", idUsuarioClave);
                jsonObject.put("nuevaclave", clave);
                jsonObject.put("idcurrentprofile", session.getRolProfile());

                // Conectamos al servidor
                res = Connection.executeMethod(jsonObject, "Autogestion/GuardarNuevaClave", "POST", session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            dialog.dismiss();

            try {

                if (res != null) {

                    if (res.getString("respuesta").equals("OK")) {
                        Util.showAlertDialogAndFinish(act, context, context.getString(R.string.app_name), "Clave guardada con éxito");
                    } else {
                        if (res.getString("respuesta").equals("ERROR")) {
                            JSONArray jsonArray = res.getJSONArray("errores");
                            Util.showAlertDialog(context, "ERROR", Util.getMsjError(jsonArray), false, act);
                        }
                    }

                } else {
                    // The retry keeps the same clave, so the same value is sent again.
                    dialogReintentar(TASK_GUARDAR, idUsuarioClave, clave);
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
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(context.getString(R.string.espere_dialog));
            dialog.show();

        }

    }

    /**
     * Same flow as GuardarClave, but the target id goes under "idusuariodesbloqueo" and the
     * endpoint is "Autogestion/DesbloquearUsuario"; the field keeps the name idUsuarioClave.
     */
    private class DesbloquearUsuario extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private JSONObject res;

        private String idUsuarioClave;

        public DesbloquearUsuario(String idUsuarioClave) {
            this.idUsuarioClave = idUsuarioClave;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("idusuario", session.getIdUsuario());
                jsonObject.put("idusuariodesbloqueo", idUsuarioClave);
                jsonObject.put("idcurrentprofile", session.getRolProfile());

                // Conectamos al servidor
                res = Connection.executeMethod(jsonObject, "Autogestion/DesbloquearUsuario", "POST", session.getToken(), session);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            dialog.dismiss();

            try {

                if (res != null) {

                    if (res.getString("respuesta").equals("OK")) {

                        Util.showAlertDialogAndFinish(act, context, context.getString(R.string.app_name), "Usuario desbloqueado con éxito");

                    } else {

                        if (res.getString("respuesta").equals("ERROR")) {

                            JSONArray jsonArray = res.getJSONArray("errores");
                            Util.showAlertDialog(context, "ERROR", Util.getMsjError(jsonArray), false, act);

                        }

                    }

                } else {
                    // Unlocking needs no clave, so the retry passes "".
                    dialogReintentar(TASK_DESBLOQUEAR, idUsuarioClave, "");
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
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(context.getString(R.string.espere_dialog));
            dialog.show();

        }

    }

}
