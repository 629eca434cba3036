/*
 * Shows the account home screen. It fills the balance, credit, user, terminal and account labels
 * from the session, picks a logo and shows the printer connection state from static flags on
 * MainActivity. View creation starts a chain of background tasks: RecibirMensajes reports locally
 * undelivered message ids to the server, then EnviarMensajesLeidos reports read ids, then GetSaldo
 * fetches balances, saves them in the session and shows them. The three tasks share one progress
 * dialog field: the first creates and shows it, and the last dismisses and clears it. The refresh
 * menu item and the retry dialog run GetSaldo on its own.
 */
package ar.com.garravex.infinito.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.activities.listas.ListaCuentaCorrienteActivity;
import ar.com.garravex.infinito.classes.Mensaje;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InicioFragment extends Fragment {
    private TextView tvSaldo;
    private TextView tvCredito;
    private TextView tvSaldoReal;
    private Controlador controlador;
    private TextView tvVentasDiaras;
    private SessionManager session;
    private TextView tvUsuario;
    private TextView tvTerminal;
    private ProgressDialog dialog;
    private Context context;
    private ImageView ivImagenLogo;
    private RelativeLayout rlSaldo;
    private RelativeLayout rlSaldoReal;
    private RelativeLayout rlCredito;
    private View separator;
    private ImageView ivImpresora;
    private TextView tvEstadoImpresora;
    private RelativeLayout rlNombreTerminal;
    private RelativeLayout rlNombreUsuario;
    private TextView tvNombrecuenta;


    /**
     * Renders the counter menu-item layout to a bitmap and wraps it as a drawable, so a badge
     * count can be used where only a Drawable is accepted. A count of zero hides the whole counter
     * panel rather than showing "0".
     */
    private Drawable buildCounterDrawable(int count, int backgroundImageId) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.counter_menuitem_layout, null);
        view.setBackgroundResource(backgroundImageId);


        if (count == 0) {
            View counterTextPanel = view.findViewById(R.id.counterValuePanel);
            counterTextPanel.setVisibility(View.GONE);
        } else {
            TextView textView = (TextView) view.findViewById(R.id.count);
            textView.setText("" + count);
        }


        // The inflated view is never attached to a window, so it must be measured and laid out by
        // hand. Unspecified specs let it take its natural content size; without this step it would
        // have no size to draw into its cache.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The cache bitmap is copied before the cache is turned off, because turning it off
        // destroys the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        return new BitmapDrawable(getResources(), bitmap);
    }



    /**
     * Offers a retry after a failed balance request. OK only closes the dialog, and Reintentar
     * runs GetSaldo again on its own, without repeating the message tasks. It builds on the
     * context field set in onCreateView, so it needs that field to be set first.
     */
    public void dialogReintentar() {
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
                new GetSaldo().execute();
            }
        });
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the inicio Layout
        View rootView = inflater.inflate(R.layout.fragment_inicio, container, false);
        tvSaldo = (TextView) rootView.findViewById(R.id.tvSaldo);
        tvVentasDiaras = (TextView) rootView.findViewById(R.id.tvVentasDiarias);
        tvUsuario = (TextView) rootView.findViewById(R.id.tvUsuario);
        tvTerminal = (TextView) rootView.findViewById(R.id.tvTerminal);
        tvCredito = (TextView) rootView.findViewById(R.id.tvCredito);
        tvSaldoReal = (TextView) rootView.findViewById(R.id.tvSaldoReal);
        ivImagenLogo = (ImageView) rootView.findViewById(R.id.ivImagenLogo);
        rlSaldo = (RelativeLayout) rootView.findViewById(R.id.rl);
        rlSaldoReal = (RelativeLayout) rootView.findViewById(R.id.rl2);
        rlCredito = (RelativeLayout) rootView.findViewById(R.id.rl3);
        separator = rootView.findViewById(R.id.vSeparator);
        rlNombreTerminal = (RelativeLayout) rootView.findViewById(R.id.rlNombreTerminal);
        rlNombreUsuario = (RelativeLayout) rootView.findViewById(R.id.rlNombreUsuario);
        tvNombrecuenta = (TextView) rootView.findViewById(R.id.tvNombreCuenta);
        ivImpresora = (ImageView) rootView.findViewById(R.id.ivImpresora);
        tvEstadoImpresora = (TextView) rootView.findViewById(R.id.tvEstadoImpresora);

        // The context is kept in a field because the async tasks and the retry dialog use it after
        // this method returns.
        context = getActivity();
        session = new SessionManager(getActivity());


        // These labels show values already cached in the session, not values fetched from the
        // server.
        tvVentasDiaras.setText(session.getVentasDiarias());
        tvUsuario.setText(session.getUserName());
        tvTerminal.setText(session.getNombreTerminal());


        // Shows the account name followed by the client id in single quotes; for example, name
        // Shop and id 42 give Shop '42'.
        tvNombrecuenta.setText(session.getNombreCuenta() + " \'" + session.getIdCliente() + "'");


        controlador = new Controlador(context);




        // Asks the activity to rebuild its options menu for this screen.
        getActivity().supportInvalidateOptionsMenu();
        // Starts the message-and-balance chain once per view creation; GetSaldo at the end of the
        // chain closes the progress dialog it opens.
        new RecibirMensajes().execute();
        setHasOptionsMenu(true);

        // All three balance panels open the same current-account list.
        rlSaldo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ListaCuentaCorrienteActivity.class);
                startActivity(intent);
            }
        });

        rlSaldoReal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ListaCuentaCorrienteActivity.class);
                startActivity(intent);
            }
        });

        rlCredito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ListaCuentaCorrienteActivity.class);
                startActivity(intent);
            }
        });




        // Decodes the Base64 logo stored in the session into a bitmap. The ImageView background
        // set below comes from bundled drawables chosen by environment URL.
        byte[] decodedString = Base64.decode(session.getLogoBase64(), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        // el logo depende del ambiente configurado en la sesión
        if (session.getUrlAmbiente().equals("https://api.first-tenant.example/api/")) {
            // The URL match is an exact string comparison, so a URL that differs only in case or
            // in a trailing slash gets the default logo.
            ivImagenLogo.setBackgroundResource(R.drawable.rea);
        } else if(session.getUrlAmbiente().equals("https://api.second-tenant.example/api/")) {
            ivImagenLogo.setBackgroundResource(R.drawable.carrga);
        }else{
                ivImagenLogo.setBackgroundResource(R.drawable.revirtual_400);
        }

        long fecha = new Date().getTime();


        // The four branches cover Bluetooth only, USB only, both, and neither. Any connection
        // tints the icon green and none tints it red. The receiver at the end of the class repeats
        // this mapping on later broadcasts.
        if (MainActivity.estadoPrintBluetooth && !MainActivity.estadoPrintUSB) {
            tvEstadoImpresora.setText("Impresora " + session.getNamePrint() + ": conectada (Bluetooth)");
            ivImpresora.setColorFilter(ContextCompat.getColor(context, R.color.green_700));
        } else if (MainActivity.estadoPrintUSB && !MainActivity.estadoPrintBluetooth) {
            tvEstadoImpresora.setText("Impresora: conectada (USB)");
            ivImpresora.setColorFilter(ContextCompat.getColor(context, R.color.green_700));
        } else if (MainActivity.estadoPrintUSB && MainActivity.estadoPrintBluetooth) {
            tvEstadoImpresora.setText("Impresora: conectada (USB y bluetooth)");
            ivImpresora.setColorFilter(ContextCompat.getColor(context, R.color.green_700));
        } else {
            tvEstadoImpresora.setText("Impresora: sin conexión");
            ivImpresora.setColorFilter(ContextCompat.getColor(context, R.color.red_700));
        }

        return rootView;
    }


    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered; the
     * catch keeps onStop from failing in that case.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            getActivity().unregisterReceiver(broadcastImpresoraConectada);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The refresh item fetches balances only and does not resend message states. True is returned
     * for every item id, including ids this switch does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actualizar:
                new GetSaldo().execute();
                break;
        }
        return true;
    }

    // clase AsyncTask para marcar como recibidos los mensajes no entregados
    private class RecibirMensajes extends AsyncTask<Void, Void, Void> {

        /**
         * Reads the ids of undelivered messages from the local database. If there is at least one,
         * it posts them with the terminal, client and active profile to mensaje/MarcarRecibido.
         * Only an OK answer marks them MENSAJE_ENTREGADO locally; a null or other answer leaves
         * them for the next run. An empty list sends no request.
         */
        @Override
        protected Void doInBackground(Void... params) {
            List<Integer> listaIdsmensajesNoEntregados = controlador.getMensajesNoEntregados();
            if (listaIdsmensajesNoEntregados.size() > 0) {
                JSONObject parametros = new JSONObject();
                try {


                    parametros.put("codterminal", session.getCodigoTerminal());
                    parametros.put("idcliente", session.getIdCliente());
                    parametros.put("idcurrentprofile", session.getIdRolActivo());

                    JSONArray idmails = new JSONArray();
                    for (Integer id : listaIdsmensajesNoEntregados) {
                        idmails.put(id);
                    }
                    parametros.put("idmails", idmails);


                    JSONObject respuesta = Connection.executeMethod(parametros, "mensaje/MarcarRecibido", "POST", session.getToken(), session);
                    if (respuesta != null && respuesta.getString("respuesta").equals("OK")) {
                        for (Integer id : listaIdsmensajesNoEntregados) {
                            controlador.updateEstadoMensajeById(id, Mensaje.MENSAJE_ENTREGADO);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Runs whether or not the server call succeeded, so the read report and the balance fetch
         * always follow.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            new EnviarMensajesLeidos().execute();
        }

        /**
         * Creates and shows the non-cancelable progress dialog in the shared field; GetSaldo, the
         * last task in the chain, reuses it and dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }

    // clase AsyncTask par enviar mensaje que ya fueron leí­dos
    private class EnviarMensajesLeidos extends AsyncTask<Void, Void, Void> {

        /**
         * Follows the same pattern as the delivered report, but adds the user id and posts the
         * read ids to mensaje/LeerMensajes. Only on OK are they set to MENSAJE_LEIDO_ENTREGADO,
         * and an empty list sends nothing.
         */
        @Override
        protected Void doInBackground(Void... params) {
            List<Integer> listaIdsmensajesLeidos = controlador.getMensajesLeidos();
            if (listaIdsmensajesLeidos.size() > 0) {
                JSONObject parametros = new JSONObject();
                try {
                    parametros.put("codterminal", session.getCodigoTerminal());
                    parametros.put("idcliente", session.getIdCliente());
                    parametros.put("idcurrentprofile", session.getIdRolActivo());
                    parametros.put("idusuario", session.getIdUsuario());

                    JSONArray idmails = new JSONArray();
                    for (Integer id : listaIdsmensajesLeidos) {
                        idmails.put(id);
                    }


                    parametros.put("idmails", idmails);

                    JSONObject respuesta = Connection.executeMethod(parametros, "mensaje/LeerMensajes", "POST", session.getToken(), session);
                    if (respuesta != null && respuesta.getString("respuesta").equals("OK")) {
                        for (Integer id : listaIdsmensajesLeidos) {
                            controlador.updateEstadoMensajeById(id, Mensaje.MENSAJE_LEIDO_ENTREGADO);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Continues into the balance fetch, which closes the progress dialog opened by
            // RecibirMensajes.
            new GetSaldo().execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // invalidateOptionsMenu exists on the framework Activity only from API 11, so older
        // devices skip this rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().invalidateOptionsMenu();
        }

        // Registered on every start and removed on every stop. The receiver updates the
        // printer text while this screen is shown.
        getActivity().registerReceiver(broadcastImpresoraConectada, new IntentFilter("ar.com.garravex.infinito.estadoImpresora"));
    }

    /**
     * Fetches the balances for the current user and profile from Usuario/GetSaldo and shows them.
     * It runs at the end of the startup chain or on its own from the menu or the retry dialog.
     */
    private class GetSaldo extends AsyncTask<Void, Void, Void> {

        private JSONObject res;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Inside the chain, the dialog from RecibirMensajes is still showing, so a new one is
            // made only when the field is null, as on a standalone refresh.
            if (dialog == null) {
                dialog = new ProgressDialog(context);
                dialog.setIcon(R.mipmap.ic_launcher_infinito);
                dialog.setTitle(getString(R.string.app_name));
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.espere_dialog));
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject parametros = new JSONObject();
                parametros.put("idusuario", session.getIdUsuario());
                parametros.put("idcurrentprofile", session.getRolProfile());
                // Any exception leaves res null, and onPostExecute treats that as a connection
                // failure and offers the retry dialog.
                res = Connection.executeMethod(parametros, "Usuario/GetSaldo", "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Clearing the field after dismissing the dialog lets the next GetSaldo or
            // RecibirMensajes create a fresh one.
            dialog.dismiss();
            dialog = null;
            try {
                if (res != null) {
                    if (res.getString("respuesta").equals("OK")) {
                        // The pattern gives two fixed decimals and at least one integer digit,
                        // with HALF_EVEN rounding: 1234.5 becomes 1234.50 and 0.257 becomes 0.26.
                        // The decimal separator follows the default locale.
                        NumberFormat formatter = new DecimalFormat("#0.00");
                        double saldoReal = res.getDouble("saldoreal");
                        double saldo = res.getDouble("saldodisponible");
                        Double credito = res.getDouble("credito");
                        // The formatted strings are saved in the session first and the labels are
                        // then read back from it, so stored and displayed values match.
                        session.setSaldoReal("" + formatter.format(saldoReal));
                        session.setCredito("" + formatter.format(credito));
                        session.setSaldo("" + formatter.format(saldo));
                        tvSaldoReal.setText("$ " + session.getSaldoReal());
                        tvCredito.setText("$ " + session.getCredito());
                        tvSaldo.setText("$ " + session.getSaldo());

                        // With zero credit the credit panel and its separator are hidden, and
                        // shown again otherwise.
                        if (credito == 0) {
                            rlCredito.setVisibility(View.GONE);
                            separator.setVisibility(View.GONE);
                        } else {
                            rlCredito.setVisibility(View.VISIBLE);
                            separator.setVisibility(View.VISIBLE);
                        }

                    } else if (res.getString("respuesta").equals("ERROR")) {
                        // On ERROR, the server's error array is turned into one message for an
                        // alert. Any other respuesta value changes nothing on screen.
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, getActivity());
                    }
                } else {
                    // A null result, from a failed request or an exception in the background step,
                    // leads to the retry dialog.
                    dialogReintentar();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Repeats the printer mapping from onCreateView on each broadcast of the printer-state action,
     * while the receiver is registered between onStart and onStop. It reads the MainActivity
     * flags, not the intent's extras.
     */
    public BroadcastReceiver broadcastImpresoraConectada = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (MainActivity.estadoPrintBluetooth && !MainActivity.estadoPrintUSB) {
                tvEstadoImpresora.setText("Impresora " + session.getNamePrint() + ": conectada (Bluetooth)");
                ivImpresora.setColorFilter(ContextCompat.getColor(context, R.color.green_700));
            } else if (MainActivity.estadoPrintUSB && !MainActivity.estadoPrintBluetooth) {
                tvEstadoImpresora.setText("impresora: conectada (USB)");
                ivImpresora.setColorFilter(ContextCompat.getColor(context, R.color.green_700));
            } else if (MainActivity.estadoPrintUSB && MainActivity.estadoPrintBluetooth) {
                tvEstadoImpresora.setText("Impresora: conectada (USB y bluetooth)");
                ivImpresora.setColorFilter(ContextCompat.getColor(context, R.color.green_700));
            } else {
                tvEstadoImpresora.setText("Impresora: sin conexión");
                ivImpresora.setColorFilter(ContextCompat.getColor(context, R.color.red_700));
            }

        }
    };
}
