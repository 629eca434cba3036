/*
 * Shows a list of bills to collect and submits a chosen bill to the server as a payment. getView
 * fills each row and, when the adapter is built with pagoParcial "true", shows a button whose
 * dialog overwrites the bill's amount in place. Tapping a row asks for confirmation and runs
 * GrabarCobranzaCobroExpress, which shows a progress dialog, posts the bill with session data and
 * reports the returned status. A result dialog closes the hosting activity with result code 200,
 * printing the ticket first if asked. A missing response opens dialogReintentar, which can run the
 * same task again for the same bill.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.classes.Factura;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterFactura extends BaseAdapter {
    /**
     * Values of the server's idestadocobranza field that onPostExecute maps to fixed messages; any
     * other value shows the ticket text instead.
     */
    public static final int APROBADA = 3;
    public static final int RECHAZADA = 4;
    public static final int CONSULTAR = 5;

    Context context;
    Activity act;
    private List<Factura> facturaList;
    private SessionManager session;
    /**
     * Compared with "true" in getView, so it must not be null; any other value hides the amount
     * button on every row.
     */
    private String pagoParcial;

    private static class ViewHolder {
        LinearLayout itemLayout;
        TextView rubroView;
        TextView empresaView;
        TextView descripcionView;
        TextView importeView;
        Button importeButton;
    }

    public AdapterFactura(List<Factura> facturaList, Context context, Activity act, String pagoParcial) {

        this.facturaList = facturaList;
        this.context = context;
        this.session = new SessionManager(context);
        this.act = act;
        this.pagoParcial = pagoParcial;

    }

    /**
     * Shown when a submission got no response object. Reintentar sets the session's API retry flag
     * to "true" and starts a new task for the same bill, carrying whatever amount it holds now; OK
     * only closes the dialog.
     */
    public void dialogReintentar(Factura factura) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // No hacer nada
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                session.setIsApiRetry("true");
                new GrabarCobranzaCobroExpress(factura).execute();

            }
        });
        builder.show();

    }

    @Override
    public int getCount() {
        return facturaList.size();
    }

    @Override
    public Object getItem(int i) {
        return facturaList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        ViewHolder holder;
        // Final so the click listeners below capture this row's bill.
        final Factura factura = facturaList.get(pos);

        // A recycled view reuses the ViewHolder stored in its tag, so the lookups run only when a
        // row is first inflated.
        if(view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.item_factura, parent, false);

            holder = new ViewHolder();
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.llItemFactura);
            holder.rubroView = (TextView) view.findViewById(R.id.tvRubro);
            holder.empresaView = (TextView) view.findViewById(R.id.tvEmpresa);
            holder.descripcionView = (TextView) view.findViewById(R.id.tvDescripcion);
            holder.importeView = (TextView) view.findViewById(R.id.tvImporte);
            holder.importeButton = (Button) view.findViewById(R.id.btnIngresarImporte);

            view.setTag(holder);

        } else {

            holder = (ViewHolder) view.getTag();

        }

        holder.rubroView.setText(factura.getRubro());
        holder.empresaView.setText(factura.getEmpresa());
        holder.descripcionView.setText(factura.getDescripcion());
        holder.importeView.setText(factura.getImporte());

        if (pagoParcial.equals("true")) {

            String role = session.getRolActivo();

            if (role != null) {

                // Only the "Punto de Venta" role gets the button_pdv background; a null or other
                // role keeps the layout's own.
                if (role.equals("Punto de Venta")) {

                    // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices
                    // use the deprecated setBackgroundDrawable.
                    if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        holder.importeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_pdv));
                    } else {
                        holder.importeButton.setBackground(context.getResources().getDrawable(R.drawable.button_pdv));
                    }

                }

            }

            holder.importeButton.setVisibility(View.VISIBLE);

            // The dialog's accept handler writes the new amount through this holder, the one
            // attached to this row view when the listener is set.
            final ViewHolder finalHolder = holder;
            holder.importeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final AppCompatEditText text = new AppCompatEditText(context);
                    // Requests a numeric keyboard; the text is not parsed, so whatever is entered,
                    // an empty string included, is stored as is.
                    text.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                    builder.setTitle("Ingresar importe");
                    builder.setView(text);

                    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            String importe = text.getText().toString();
                            finalHolder.importeView.setText(importe);

                            // Changes the shared Factura object, so the amount typed here is what
                            // GrabarCobranzaCobroExpress later sends as "importe".
                            factura.setImporte(importe);

                        }
                    });

                    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // No hacer nada
                        }
                    });
                    builder.show();

                }
            });

        } else {

            holder.importeButton.setVisibility(View.GONE);

        }

        // Each tap opens a confirmation; Procesar starts a new submission task for this row's
        // bill.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(act.getString(R.string.app_name));
                builder.setMessage("¿Desea realizar la cobranza indicada?");
                builder.setIcon(R.mipmap.ic_launcher_infinito);
                builder.setPositiveButton("Procesar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        new GrabarCobranzaCobroExpress(factura).execute();

                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No hacer nada
                    }
                });
                builder.show();

            }
        });

        return view;
    }

    /**
     * Inner task that reads the adapter's session, context and activity. It runs in AsyncTask
     * order: onPreExecute shows the progress dialog, doInBackground sends the request, and
     * onPostExecute dismisses the dialog and reads res.
     */
    class GrabarCobranzaCobroExpress extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        /**
         * Stays null if the request throws, which onPostExecute treats as a connection error and
         * answers with the retry dialog.
         */
        private JSONObject res;
        private Factura factura;

        public GrabarCobranzaCobroExpress(Factura factura) {

            this.factura = factura;

        }

        @Override
        protected Void doInBackground(Void... args) {

            try {

                JSONObject jsonFactura = new JSONObject();

                // The body combines session values (user id, terminal code) with the bill's
                // barcode, article id, current amount and hash.
                jsonFactura.put("idusuario", session.getIdUsuario());
                jsonFactura.put("codigobarras", factura.getCodBarras());
                jsonFactura.put("articuloID", factura.getIdArticulo());
                jsonFactura.put("codterminal", session.getCodigoTerminal());
                jsonFactura.put("importe", factura.getImporte());
                jsonFactura.put("hash", factura.getHash());

                // Sent as a POST carrying the session token.
                res = Connection.executeMethod(jsonFactura, "Operaciones/GrabarCobranzaCobroExpress", "POST", session.getToken(), session);

            } catch (Exception e) {

                e.printStackTrace();

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // Dismissed before any parsing so the spinner closes whatever the outcome.
            dialog.dismiss();

            try {

                if (this.res != null) {

                    if (res.getString("respuesta").equals("OK")) {

                        String ticket = res.getString("ticket");
                        // The state arrives as a string. If it is not an integer, parseInt throws
                        // and the outer catch only logs it, so no result dialog appears. Example:
                        // "4" matches RECHAZADA and shows "Cobranza rechazada", while "7" shows
                        // the ticket text.
                        int idestado = Integer.parseInt(res.getString("idestadocobranza"));
                        String mensaje;

                        switch (idestado) {

                            case APROBADA:

                                mensaje = "Cobranza aprobada";

                                break;

                            case RECHAZADA:

                                mensaje = "Cobranza rechazada";

                                break;

                            case CONSULTAR:

                                mensaje = "Consultar cobranza";

                                break;

                            default:
                                mensaje = ticket;

                                break;

                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(act.getString(R.string.app_name));
                        builder.setMessage(mensaje);
                        builder.setIcon(R.mipmap.ic_launcher_infinito);
                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Intent intent = new Intent();
                                // Both buttons return result code 200 with an empty intent and
                                // close the activity.
                                act.setResult(200, intent);
                                act.finish();

                            }
                        });
                        builder.setPositiveButton("Imprimir", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The ticket is printed, whatever phrase the dialog shows.
                                MainActivity.sendCommand(ticket);

                                Intent intent = new Intent();
                                act.setResult(200, intent);
                                act.finish();

                            }
                        });
                        builder.show();

                    } else if (res.getString("respuesta").equals("ERROR")) {

                        JSONArray jErrores = res.getJSONArray("errores");
                        // The error list from the response is turned into one message by
                        // Util.getMsjError; a respuesta other than OK or ERROR shows nothing.
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(jErrores), false, act);

                    }

                } else {

                    dialogReintentar(factura);

                }

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            dialog = new ProgressDialog(context);
            // Not cancelable, so the user cannot dismiss it while the request runs.
            dialog.setCancelable(false);
            dialog.setTitle(act.getString(R.string.app_name));
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(act.getString(R.string.espere_dialog));
            dialog.show();

        }

    }

}
