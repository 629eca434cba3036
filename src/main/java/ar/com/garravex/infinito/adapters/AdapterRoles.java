/*
 * Lists the user's roles as tappable rows and, when one is picked, saves it in the session and
 * loads that role's user data from the server before opening the main screen. getView binds each
 * Generic to a recycled row and picks an icon from substrings of its name. A tap saves the role id
 * and name, then starts GetDatosUsuarios, which posts session data to "Inicio/DatosUsuario" and
 * passes an OK reply to DataJSON.setDatosUsuarios. If no error is found it starts MainActivity,
 * finishes the hosting activity and posts any collected error logs through EnviarLogErrores. One
 * horizontal ProgressDialog is shared by the adapter, that task and a broadcast receiver that
 * updates it while data is stored.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.classes.LogError;
import ar.com.garravex.infinito.helpers.DataJSON;
import ar.com.garravex.infinito.helpers.FontManager;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterRoles extends BaseAdapter {

    /**
     * Must be an Activity: onPostExecute casts it to Activity to finish it, and it is also used to
     * register and unregister the receiver.
     */
    private Context context;
    private SessionManager session;
    /**
     * Passed to Util.showAlertDialog for the error dialogs shown after a failed load.
     */
    private Activity act;
    /**
     * Created once in the constructor and reused by every GetDatosUsuarios run and by the progress
     * receiver.
     */
    private ProgressDialog dialog;

    private Controlador controlador;

    private List<Generic> genericList;

    /**
     * Registered in the constructor and unregistered in onPostExecute just before the hosting
     * activity is finished.
     */
    private BroadcastReceiver br = (BroadcastReceiver) new BroadcastProgressBar();

    public class BroadcastProgressBar extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // A missing extra reads as 0, and 0 is taken as "no change", so a broadcast cannot
            // move the bar back to 0.
            int progres=intent.getIntExtra("progress",0);

            String action = intent.getStringExtra("action");
            // A null or empty action leaves the current message; action "X" shows "Cargando X...".
            if (action != null && !action.equals("")){
                dialog.setMessage("Cargando "+action+"...");
            }

            if(progres!=0){
                dialog.setProgress(progres);
            }

        }

    }

    /**
     * Keeps the list by reference, registers the receiver for DataJSON.ACTION_PROGRESS_BAR and
     * prepares the shared dialog before any row is tapped.
     */
    public AdapterRoles(List<Generic> lista, Context context, Activity activity) {
        this.genericList = lista;
        this.context = context;
        this.act = activity;
        this.session = new SessionManager(context);

        this.controlador = new Controlador(context);

        IntentFilter filter = new IntentFilter();
        filter.addAction(DataJSON.ACTION_PROGRESS_BAR);
        context.registerReceiver(br, filter);

        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // With a maximum of 100, the progress values sent in broadcasts act as percentages.
        dialog.setMax(100);
    }


    @Override
    public int getCount() {
        return genericList.size();
    }

    @Override
    public Object getItem(int position) {
        return genericList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Shown when the user-data request returns no response; "OK" just closes it.
     */
    public void dialogReintentar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK",

                new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog,

                                        int which) {

                    }

                });
        builder.setPositiveButton("Reintentar",

                new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog,

                                        int which) {
                        // A fresh task is needed because an AsyncTask instance can run only once;
                        // it reuses the role already stored in the session.
                        new GetDatosUsuarios().execute();

                    }

                });

        builder.show();

    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        final Generic generic = genericList.get(pos);

        ViewHolder holder;
        // Inflates only when there is no recycled row, and caches the child views in the tag so
        // later binds skip findViewById.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.item_list_generic, parent, false);
            holder = new ViewHolder();
            holder.itemLayout = (RelativeLayout) view.findViewById(R.id.rlItem);
            holder.iconView = (TextView) view.findViewById(R.id.ivIcon);
            holder.nameView = (TextView) view.findViewById(R.id.tvName);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.nameView.setText(" "+generic.getName());
        // The icon view shows a glyph from the FontAwesome font, so the resource strings set below
        // are characters of that font.
        holder.iconView.setTypeface(FontManager.getTypeface(context, "fonts/fontawesome-webfont.ttf"));

        // The checks run in order and the first substring match wins. A name containing none of
        // them shows no icon.
        if(generic.getName().contains("Punto de Venta")){
            holder.iconView.setText(R.string.unicode_icon_pdv);
            holder.iconView.setTextSize(36);
            holder.iconView.setTextColor(ContextCompat.getColor(context, R.color.orange_900));
        } else {
            if(generic.getName().contains("Vendedor")){
                holder.iconView.setText(R.string.unicode_icon_vendedor_zonal);
                holder.iconView.setTextSize(36);
                holder.iconView.setTextColor(ContextCompat.getColor(context, R.color.green_900));
            } else {
                if(generic.getName().contains("Distribuidor")){
                    holder.iconView.setText(R.string.unicod_distribuidor);
                    holder.iconView.setTextSize(36);
                    holder.iconView.setTextColor(ContextCompat.getColor(context, R.color.yellow_800));
                } else {
                    if(generic.getName().contains("Responsable de Region")){
                        holder.iconView.setText(R.string.unicode_icon_region);
                        holder.iconView.setTextSize(36);
                        holder.iconView.setTextColor(ContextCompat.getColor(context, R.color.light_blue_800));
                    } else {
                        // Clearing is needed because a recycled row would otherwise keep the
                        // previous row's icon.
                        holder.iconView.setText("");
                    }
                }
            }
        }



        // Set on every bind so a recycled row acts on the role it now shows.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                session.setIdRolActivo(generic.getId()); //guardamos el id rol al cual se logueo el usuario
                session.setRolActivo(generic.getName()); //guardamos el name rol al cual se logueo el usuario

                // Runs after the session writes because doInBackground sends getIdRolActivo as
                // idcurrentprofile.
                new GetDatosUsuarios().execute();

            }

        });

        return view;
    }

    private static class ViewHolder {
        TextView iconView;
        TextView nameView;
        RelativeLayout itemLayout;
    }

    /**
     * Loads the chosen role's user data and decides between opening the main screen, showing an
     * error and offering a retry.
     */
    private class GetDatosUsuarios extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null when the request fails or throws before a reply, and onPostExecute then
         * offers the retry dialog.
         */
        private JSONObject res = null;
        /**
         * Set only when the reply says OK; onPostExecute reads it only on that same branch.
         */
        private ArrayList<LogError> logErrorList;

        public GetDatosUsuarios(){}

        @Override
        protected Void doInBackground(Void... params) {
            try {

                JSONObject parametros = new JSONObject();
                parametros.put("idcliente", session.getIdCliente());
                parametros.put("codterminal", session.getCodigoTerminal());
                parametros.put("idusuario", session.getIdUsuario());
                // The last-update date is looked up for the current client id.
                parametros.put("fechaactualizacion", session.getFechaDifIdCliente(session.getIdCliente()));
                parametros.put("idcurrentprofile", session.getIdRolActivo());
                parametros.put("version", Util.getVersionName(context));

                String token = null;
                // Any failure getting the Firebase token becomes an empty string; if getToken
                // returns null, org.json's put removes the key instead.
                try{
                    token = FirebaseInstanceId.getInstance().getToken();
                }catch (Exception ex){
                    token = "";
                }

                parametros.put("tokenfirebase", token);

                res = Connection.executeMethod(parametros, "Inicio/DatosUsuario", "POST", session.getToken(), session);

                if (res != null) {
                    // Only an OK reply is stored; if the reply lacks "respuesta" the exception is
                    // only printed, res stays set, and onPostExecute then reaches "Error
                    // inesperado".
                    if (res.getString("respuesta").equals("OK")) {
                        logErrorList = DataJSON.setDatosUsuarios(res, context);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setTitle(context.getString(R.string.app_name));
            dialog.setMessage("Consultando datos...");
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            // Not cancelable, so the user cannot tap another role while this load is running; the
            // bar starts at 5.
            dialog.setCancelable(false);
            dialog.show();

            dialog.setProgress(5);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();

            try {

                if(res != null){
                    if (res.getString("respuesta").equals("OK")) {

                        // Errors in the list decide the outcome: without one the app moves on,
                        // with one it stays and reports.
                        boolean isExisteError = DataJSON.isExisteErrorGeneric(logErrorList);

                        if(isExisteError == false){
                            Intent intent = new Intent(context, MainActivity.class);

                            // Starts the main screen, drops the receiver, then finishes the role
                            // list, so no more progress broadcasts reach this dialog.
                            context.startActivity(intent);
                            context.unregisterReceiver(br);
                            ((Activity) context).finish();

                            // Errors that did not stop the load are still sent, after navigating.
                            if(logErrorList.size()>0){
                                new EnviarLogErrores(logErrorList).execute();
                            }
                        }else{
                            Util.showAlertDialog(context, "ERROR", "Error al recuperar los datos del usuario", false, act);
                            new EnviarLogErrores(logErrorList).execute();
                        }




                        //Se recibe res ERROR, advertir al usuario que hubo un error
                    } else if (res.getString("respuesta").equals("ERROR")) {

                        // An ERROR reply carries an "errores" array that Util.getMsjError turns
                        // into the message; any other value of "respuesta" shows nothing.
                        JSONArray erroresList = res.getJSONArray("errores");
                        Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(erroresList), false, act);
                    }
                }else{
                    dialogReintentar();
                }

            } catch (Exception e) {
                // Covers JSON lookups that fail on an unexpected reply.
                Util.showAlertDialog(context, "ERROR", "Error inesperado", false, act);
            }

            dialog.dismiss();
        }
    }

    /**
     * Posts collected LogError entries to "usuario/LogError" with the current role id; the outcome
     * is only written to the log.
     */
    private class EnviarLogErrores extends AsyncTask<Void, Void, Void> {
        private JSONObject res;
        private ArrayList<LogError> logErrorList;

        public EnviarLogErrores(ArrayList<LogError> logErrorList){
            this.logErrorList = logErrorList;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONArray erroresJSON = new JSONArray();

                // Each entry becomes an object with its message, operation, method and class; an
                // empty list sends an empty array.
                for (int i = 0; i < logErrorList.size(); i++) {
                    JSONObject errorJSON = new JSONObject();
                    errorJSON.put("mensaje", logErrorList.get(i).getMensaje());
                    errorJSON.put("operacion", logErrorList.get(i).getOperacion());
                    errorJSON.put("metodo", logErrorList.get(i).getMetodo());
                    errorJSON.put("clase", logErrorList.get(i).getClase());

                    erroresJSON.put(errorJSON);
                }

                //Llenamos la data de respuesta
                JSONObject dataLog = new JSONObject();
                dataLog.put("errores", erroresJSON);
                dataLog.put("idcurrentprofile", session.getIdRolActivo());

                //execute operacion
                res = Connection.executeMethod(dataLog,"usuario/LogError", "POST", session.getToken(), session);

                // A null reply and a non-OK reply are both only logged, and the entries are not
                // kept for another attempt.
                if(res != null){
                    if(res.getString("respuesta").equals("OK")){
                        Log.i("ENVIANDO ERRORES", logErrorList.toString()+"OK!!");
                    }
                }else{
                    Log.i("ENVIANDO ERRORES", logErrorList.toString()+"respuesta: null");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
