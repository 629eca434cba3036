/*
 * Shows a filterable list of terminals and runs server actions on them: getting a terminal's key,
 * starting a new installation, and migrating. getView binds each Terminal into a recycled row.
 * When listaDte is false, a row click opens an options menu; when it is true, a migrate button
 * opens a confirmation instead. Each action is an AsyncTask that posts JSON through Connection
 * with the session token, shows a blocking progress dialog and reports the server's "respuesta".
 * When no response comes back, dialogReintentar offers to re-run the same task, chosen by a
 * numeric code. ItemsFilter replaces the displayed list with substring matches and redraws.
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
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.clientes.NuevaTerminalActivity;
import ar.com.garravex.infinito.classes.Terminal;
import ar.com.garravex.infinito.helpers.DateCustom;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterTerminal extends BaseAdapter implements Filterable {
    /**
     * List currently shown in the rows. ItemsFilter results and resetData replace it, so getCount,
     * getItem and getView all index into it.
     */
    private List<Terminal> terminalList;
    /**
     * List given to the constructor. An empty query restores it, and so does resetData.
     */
    private List<Terminal> terminalListFilter;
    private Context context;
    /**
     * A fresh ItemsFilter is assigned on every getFilter call.
     */
    private Filter filter;
    private SessionManager session;
    private Activity act;
    /**
     * Sent as "idusuario" by the install and key requests. Migration does not send it.
     */
    private String idUsuarioSelected;
    /**
     * Picks the row mode: true shows the migrate button and turns off the row click menu, false
     * hides the button.
     */
    private boolean listaDte;

    /**
     * Both list fields start as the same list object, so the full list stays reachable after
     * filtering narrows terminalList. The SessionManager built here supplies the token, terminal
     * code and profile for every request.
     */
    public AdapterTerminal(List<Terminal> terms, Context context, Activity act, String idUsuarioSelected, boolean listaDte) {
        this.terminalList = terms;
        this.terminalListFilter = terms;
        this.context = context;
        this.session = new SessionManager(this.context);
        this.act = act;
        this.idUsuarioSelected = idUsuarioSelected;
        this.listaDte = listaDte;
    }

    /**
     * Holds the row views, which are looked up once per inflated row and kept in the row's tag so
     * recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView nombre, terminalType, connectionType, registrationDate, lastAccess, enabled;
        Button migrateButton;
        LinearLayout itemLayout;
    }

    /**
     * Task codes map to requests as follows: 0 re-runs VerClave with terminalSelected, 1 re-runs
     * NuevaInstalacion with codTerminalReset, and 2 re-runs MigrarTerminal with idTerminal. Each
     * caller fills the arguments its task does not use with "" or 0. For example, VerClave calls
     * it as (0, code, "", 0). Any other code closes the dialog without doing anything. Cancel only
     * shows a toast.
     */
    public void dialogReintentar(final int task, final String terminalSelected, final String codTerminalReset, final int idTerminal) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexi\u00f3n");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(context, "Verifique el estado de la operaci\u00f3n anterior", Toast.LENGTH_LONG).show();
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (task == 0) {
                    new VerClave(terminalSelected).execute();
                } else if (task == 1) {
                    // Of the three retries, only the install retry sets the session's
                    // setIsApiRetry flag before running again.
                    session.setIsApiRetry("true");
                    new NuevaInstalacion(codTerminalReset).execute();
                } else if (task == 2) {
                    new MigrarTerminal(idTerminal).execute();
                }
            }
        });

        builder.show();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the view draws nothing rather than throwing.
        return terminalList != null ? terminalList.size() : 0;
    }

    @Override
    public Filter getFilter() {
        filter = new ItemsFilter();
        return filter;
    }

    @Override
    public Object getItem(int position) {
        // Position refers to the filtered list, so the same position can return a different
        // terminal after a filter runs.
        return terminalList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads from terminalList, which holds the current filter results, not the full list.
        final Terminal terminal = terminalList.get(position);
        final ViewHolder holder;
        // Inflates and caches the views only when no recycled row is offered. Otherwise the holder
        // comes from the tag set below.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_terminal, parent, false);
            holder = new ViewHolder();
            holder.nombre = (TextView) convertView.findViewById(R.id.tvNombre);
            holder.terminalType = (TextView) convertView.findViewById(R.id.tipoTerminal);
            holder.connectionType = (TextView) convertView.findViewById(R.id.tipoConexion);
            holder.registrationDate = (TextView) convertView.findViewById(R.id.tvFechaAlta);
            holder.lastAccess = (TextView) convertView.findViewById(R.id.tvUltimoAcceso);
            holder.enabled = (TextView) convertView.findViewById(R.id.tvHabilitado);
            holder.migrateButton = (Button) convertView.findViewById(R.id.btnMigrarTerminal);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.llItem);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Visibility is set in both branches because a recycled row keeps whatever state its last
        // bind left.
        if (!this.listaDte) {
            holder.migrateButton.setVisibility(View.GONE);
        } else {
            holder.migrateButton.setVisibility(View.VISIBLE);
            // Attached again on each bind so the captured terminal is the one now in this row, not
            // the one that last used the recycled view.
            holder.migrateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialogMigrar(context, terminal.getName(), terminal.getId());
                }
            });
        }

        holder.nombre.setText(terminal.getName());
        holder.terminalType.setText(terminal.getTipoTerminal());
        holder.connectionType.setText(terminal.getTipoConexion());
        holder.registrationDate.setText(DateCustom.getDateShow(terminal.getFechaAlta()));
        // A missing last access arrives as the text "null" and is compared as a string.
        // getUltAcceso must not return null here, or equals throws.
        if (!terminal.getUltAcceso().equals("null")) {
            holder.lastAccess.setText(terminal.getUltAcceso());
        } else {
            // Recycled rows must not keep the previous terminal's last access
            holder.lastAccess.setText("");
        }
        // "SI"/"NO" is both the shown label and the key that showDialgOptions compares against
        // "SI" to build its menu.
        final String enabled = terminal.isHabilitado() ? "SI" : "NO";
        holder.enabled.setText(enabled);

        // Set again on every bind for the same recycling reason as the migrate button. In listaDte
        // mode the click is accepted but does nothing.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!listaDte)
                    showDialgOptions(context, terminal.getCodTerminal(), terminal.getId(), enabled, terminal.getTipoTerminal());
            }
        });

        // Returning true consumes the long press, so it does not fall through to the click
        // listener.
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        return convertView;
    }

    /**
     * Points the displayed list back at the full list but does not redraw. Callers need
     * notifyDataSetChanged for the rows to update.
     */
    public void resetData() {
        this.terminalList = this.terminalListFilter;
    }

    /**
     * The menu items depend on enabled and terminalType, and the click handler maps `which` back
     * through the same two conditions. Enabled non-DTE gives [Nueva instalación, Ver clave,
     * Habilitar terminal], so 0, 1 and 2. Enabled DTE gives indices 0 and 1. Disabled non-DTE
     * gives [Ver clave, Habilitar terminal], so 0 and 1. Disabled DTE gives only [Ver clave], so
     * 0. Adding or reordering an item means changing the matching switch too.
     */
    public void showDialgOptions(final Context context, final String codTerminal, final int idTerminal, final String enabled, final String terminalType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("Seleccionar acci\u00f3n");

        // Built on act rather than the context argument. Plain one-line list items.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1);
        if (enabled.equals("SI")) arrayAdapter.add("Nueva instalaci\u00f3n");
        arrayAdapter.add("Ver clave");
        if (!terminalType.equals("DTE")) arrayAdapter.add("Habilitar terminal");

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (enabled.equals("SI")) {
                    if (terminalType.equals("DTE")) {
                        switch (which) {
                            case 0:
                                showDialog(context, codTerminal);
                                break;
                            case 1:
                                new VerClave(codTerminal).execute();
                                break;
                        }
                    } else {
                        switch (which) {
                            case 0:
                                showDialog(context, codTerminal);
                                break;
                            case 1:
                                new VerClave(codTerminal).execute();
                                break;
                            case 2:
                                // The edit screen receives the numeric idTerminal under the key
                                // "codTerminal", with isEdicion set to true.
                                Intent i = new Intent(act, NuevaTerminalActivity.class);
                                i.putExtra("isEdicion", true);
                                i.putExtra("codTerminal", idTerminal);
                                act.startActivity(i);
                                break;
                        }
                    }
                } else if (!enabled.equals("SI")) {
                    Intent i;

                    if (terminalType.equals("DTE")) {
                        switch (which) {
                            case 0:
                                new VerClave(codTerminal).execute();
                                break;
                        }
                    } else {
                        switch (which) {
                            case 0:
                                new VerClave(codTerminal).execute();
                                break;
                            case 1:
                                i = new Intent(act, NuevaTerminalActivity.class);
                                i.putExtra("isEdicion", true);
                                i.putExtra("codTerminal", idTerminal);
                                act.startActivity(i);
                                break;
                        }
                    }
                }
            }
        });

        builder.show();
    }

    /**
     * Asks for confirmation before a new installation. Only "SI" starts the request; "NO" just
     * closes the dialog.
     */
    public void showDialog(final Context context, final String codTerminalReset) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage("\u00bfDesea realizar una nueva instalacion?");
        builder.setIcon(R.mipmap.ic_launcher_infinito);
        builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new NuevaInstalacion(codTerminalReset).execute();
            }
        });
        builder.setNegativeButton("NO", null);

        builder.show();
    }

    /**
     * Asks for confirmation before migration. Only "Migrar" starts MigrarTerminal with this row's
     * id.
     */
    public void showDialogMigrar(final Context context, final String terminalName, final int idTerminal) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage("Recuerde que debe preparar el equipo para el proceso migraci\u00f3n. Consulte los pasos si no esta seguro a Mesa de ayuda ");
        builder.setIcon(R.mipmap.ic_launcher_infinito);
        builder.setPositiveButton("Migrar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new MigrarTerminal(idTerminal).execute();
            }
        });
        builder.setNegativeButton("Cancelar", null);

        builder.show();
    }

    /**
     * performFiltering runs on the Filter's worker thread, and publishResults then applies the
     * result on the UI thread.
     */
    private class ItemsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence queryText) {
            FilterResults results = new FilterResults();

            // A null or empty query returns the full list. Otherwise the match is a
            // case-insensitive substring test on name, code, registration date, last access and
            // connection type. For example, "wi" matches a terminal whose connection type is
            // "WiFi".
            if (queryText != null && queryText.length() != 0) {
                List<Terminal> filterList = new ArrayList<>();

                try {
                    // Iterates terminalList, which holds the current results, so each new query
                    // searches only the rows the previous query left. An empty query is the only
                    // way back to terminalListFilter.
                    for (Terminal terminal : terminalList) {
                        if (terminal.getName().toLowerCase().contains(queryText.toString().toLowerCase())
                                || terminal.getCodTerminal().toLowerCase().contains(queryText.toString().toLowerCase())
                                || terminal.getFechaAlta().toLowerCase().contains(queryText.toString().toLowerCase())
                                || terminal.getUltAcceso().toLowerCase().contains(queryText.toString().toLowerCase())
                                || terminal.getTipoConexion().toLowerCase().contains(queryText.toString().toLowerCase())) {
                            filterList.add(terminal);
                        }
                    }
                } catch (NumberFormatException ex) {
                    results.values = terminalListFilter;
                    results.count = terminalListFilter.size();
                }

                results.values = filterList;
                results.count = filterList.size();
            } else {
                results.values = terminalListFilter;
                results.count = terminalListFilter.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Replaces the displayed list with the result and redraws the rows.
            terminalList = (List<Terminal>) filterResults.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Requests a new installation for another terminal. onPreExecute shows the progress dialog on
     * the UI thread, doInBackground posts the request off that thread, and onPostExecute closes
     * the dialog and reports the result back on the UI thread.
     */
    private class NuevaInstalacion extends AsyncTask<Void, Void, Void> {
        private JSONObject res;
        private String codTerminalReset;
        private ProgressDialog dialog;

        public NuevaInstalacion(String codTerminalReset) {
            this.codTerminalReset = codTerminalReset;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject parameters = new JSONObject();

                // idusuario is the selected user, codterminal is this device's own terminal from
                // the session, and codterminalreset is the terminal being reinstalled.
                parameters.put("idusuario", idUsuarioSelected);
                parameters.put("codterminal", session.getCodigoTerminal());
                parameters.put("codterminalreset", this.codTerminalReset);
                parameters.put("idcurrentprofile", session.getRolProfile());

                // Any exception is only printed and leaves res null, which onPostExecute treats as
                // a connection error.
                this.res = Connection.executeMethod(parameters, "Autogestion/NuevaInstalacion", "POST", session.getToken(), session);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user cannot start a second action while the request runs.
            this.dialog = new ProgressDialog(context);
            this.dialog.setTitle(context.getString(R.string.app_name));
            this.dialog.setCancelable(false);
            this.dialog.setIcon(R.mipmap.ic_launcher_infinito);
            this.dialog.setMessage(context.getString(R.string.espere_dialog));
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Closed first so the result dialog does not sit under the progress dialog.
            this.dialog.dismiss();

            try {
                if (this.res != null) {
                    // "OK" reports success through Util.showAlertDialogAndFinish, and "ERROR"
                    // joins the "errores" array into one message. Any other value shows nothing,
                    // and a missing key throws a JSONException that is caught and printed below.
                    if (this.res.getString("respuesta").equals("OK")) {
                        String mensaje = "Terminal instalada correctamente";
                        Util.showAlertDialogAndFinish(act, context, context.getString(R.string.app_name), mensaje);
                    } else if (this.res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = this.res.getJSONArray("errores");
                        String msj = Util.getMsjError(errores);
                        Util.showAlertDialog(context, "ERROR", msj, false, act);
                    }
                } else {
                    // No response offers a retry with code 1, carrying the same target terminal.
                    dialogReintentar(1, "", this.codTerminalReset, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server for a terminal's key. It follows the same progress, request and report steps
     * as NuevaInstalacion.
     */
    private class VerClave extends AsyncTask<Void, Void, Void> {
        private JSONObject res;
        private String terminalSelected;
        private ProgressDialog dialog;

        public VerClave(String terminalSelected) {
            this.terminalSelected = terminalSelected;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject parameters = new JSONObject();

                parameters.put("idusuario", idUsuarioSelected);
                parameters.put("codterminal", session.getCodigoTerminal());
                // codterminalseleccionada is the terminal whose key is wanted, and codterminal is
                // this device's own terminal.
                parameters.put("codterminalseleccionada", this.terminalSelected);
                parameters.put("idcurrentprofile", session.getRolProfile());

                this.res = Connection.executeMethod(parameters, "Autogestion/VerClave", "POST", session.getToken(), session);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this.dialog = new ProgressDialog(context);
            this.dialog.setTitle(context.getString(R.string.app_name));
            this.dialog.setCancelable(false);
            this.dialog.setIcon(R.mipmap.ic_launcher_infinito);
            this.dialog.setMessage(context.getString(R.string.espere_dialog));
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            this.dialog.dismiss();

            try {
                if (this.res != null) {
                    // On "OK", the "clave" field is shown, for example as "Clave: 1234".
                    if (this.res.getString("respuesta").equals("OK")) {
                        String clave = this.res.getString("clave");
                        String mensaje = "Clave: " + clave;
                        Util.showAlertDialog(context, context.getString(R.string.app_name), mensaje, true, act);
                    } else if (this.res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = this.res.getJSONArray("errores");
                        String msj = Util.getMsjError(errores);
                        Util.showAlertDialog(context, "ERROR", msj, false, act);
                    }
                } else {
                    // No response offers a retry with code 0 and the same terminal code.
                    dialogReintentar(0, this.terminalSelected, "", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Migrates a terminal by numeric id. It follows the same progress, request and report steps as
     * the other two tasks.
     */
    private class MigrarTerminal extends AsyncTask<Void, Void, Void> {
        private JSONObject res;
        private int idTerminal;
        private ProgressDialog dialog;

        public MigrarTerminal(int idTerminal) {
            this.idTerminal = idTerminal;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject parameters = new JSONObject();

                // The request carries only the terminal id and the current profile, with no user
                // or device terminal code.
                parameters.put("idterminal", this.idTerminal);
                parameters.put("idcurrentprofile", session.getRolProfile());

                this.res = Connection.executeMethod(parameters, "Autogestion/migrarterminal", "POST", session.getToken(), session);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this.dialog = new ProgressDialog(context);
            this.dialog.setTitle(context.getString(R.string.app_name));
            this.dialog.setCancelable(false);
            this.dialog.setIcon(R.mipmap.ic_launcher_infinito);
            this.dialog.setMessage(context.getString(R.string.espere_dialog));
            this.dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            this.dialog.dismiss();

            try {
                if (this.res != null) {
                    if (this.res.getString("respuesta").equals("OK")) {
                        String mensaje = "Terminal migrada correctamente";
                        Util.showAlertDialog(context, context.getString(R.string.app_name), mensaje, true, act);
                    } else if (this.res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = this.res.getJSONArray("errores");
                        String msj = Util.getMsjError(errores);
                        Util.showAlertDialog(context, "ERROR", msj, false, act);
                    }
                } else {
                    // No response offers a retry with code 2, passing the same id.
                    dialogReintentar(2, "", "", this.idTerminal);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
