/*
 * Sells a parking session in a Junín zone: the user picks a zone, enters a plate and minutes, the
 * server prices it, and after confirmation the session is bought. onCreateView binds the views and
 * starts GetZonasAsyncTask, whose result fills the zone spinner through cargarCombos. The accept
 * button validates input and runs CalcularImporteTask, whose price feeds the confirmation dialog
 * in showAlertDialogRecarga; confirming runs EstacionarAsyncTask, and success shows a receipt
 * dialog before returning to InicioFragment. The spinner listener writes idZonaSelected and
 * nameZonaSelected, which the tasks and dialogs read later. Any null server reply is routed to
 * dialogReintentar with a task code so the same step can be repeated.
 */
package ar.com.garravex.infinito.fragments.ventas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.classes.Zona;
import ar.com.garravex.infinito.classes.ZonaJunin;
import ar.com.garravex.infinito.fragments.InicioFragment;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.util.ArrayList;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.json.JSONArray;
import org.json.JSONObject;

public class EstacionarJuninFragment extends Fragment{

    /**
     * Task codes passed to dialogReintentar to choose which request its retry button repeats.
     */
    private static final int TASK_GET_ZONAS = 0;
    private static final int TASK_GET_IMPORTE = 1;
    private static final int TASK_VENDER = 2;
    private Articulo art;
    private RadioButton rbImporte, rbTiempo;
    private Button btnAceptar, btnCalcularImporte;
    private Context context;
    private String rol;
    private Zona z;
    private double importeSelected = 0;
    private SessionManager session;
    private LinearLayout llBoardTiempo;
    private DiscreteSeekBar dsBarraContadora;
    private EditText etImporte;
    private Integer intTiempo;
    private boolean isFirstLoadedData = true;
    private Button btnMorTime;
    private Spinner spZona;
    private TextView tvZona;
    /**
     * External zone id of the current spinner choice; 0 means no zone is chosen, and the accept
     * button refuses to request a price while it is 0.
     */
    private int idZonaSelected;
    /**
     * Index 0 always holds the "Seleccione zona" placeholder, so spinner positions map directly
     * onto list indexes.
     */
    private ArrayList<ZonaJunin> zonas;
    private TextView tvTiempo, tvHoraFin, tvImporte, tvTiempoPlano;
    private EditText etPatente, etMinutos;
    private String nameZonaSelected;
    private LinearLayout llImporte, llTiempo, llSlider;
    // The last sale confirmed, so a retry after a lost reply repeats that same sale
    private Runnable ventaConfirmada;

    public EstacionarJuninFragment() {

    }

    /**
     * Builds spinner labels in the same order as zonas, so position n in the spinner is
     * zonas.get(n); must run only after zonas is filled.
     */
    public void cargarCombos(){
        ArrayList<String> sp_zonas = new ArrayList<>();
        for (ZonaJunin z : zonas) {
            sp_zonas.add(z.getName());
        }
        this.spZona.setAdapter(new ArrayAdapter<String>(context,
                R.layout.spinner_customer, sp_zonas));
        this.spZona.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 is the placeholder, so choosing it (or having no list) clears the
                // selection and the time fields instead of storing a zone.
                if (zonas != null && position != 0) {
                    // Stores the external zone id, not the local id, since this is the value sent
                    // as zonaid and zonaID to the server.
                    idZonaSelected = zonas.get(position).getId_zona_ext();
                    nameZonaSelected = zonas.get(position).getName();
                } else {
                    resetData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Shown when a task's reply was null; Cancelar only shows a toast, while Reintentar starts the
     * step named by tarea again.
     */
    public void dialogReintentar(final int tarea){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Toast.makeText(context, context.getString(R.string.operacion_cancelada), Toast.LENGTH_SHORT).show();
            }
        });

        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch(tarea){
                    case TASK_GET_ZONAS: new GetZonasAsyncTask().execute(); break;
                    // The price retry reads the minutes, plate and zone as they are now, not as
                    // they were when the first attempt was made.
                    case TASK_GET_IMPORTE: new CalcularImporteTask(idZonaSelected, Integer.parseInt(etMinutos.getText().toString()),
                            etPatente.getText().toString()).execute(); break;
                    // ventaConfirmada is set in showAlertDialogRecarga before any sale runs, so it
                    // holds the sale whose reply was lost.
                    case TASK_VENDER: ventaConfirmada.run(); break;
                }
            }
        });
        builder.show();
    }

    //dame la zona seleccionada por el usuario
    public Zona getZona(ArrayList<Zona> zonas){
        Zona resultado = null;
        for(Zona z : zonas){
            if(z.getId() == idZonaSelected){
                resultado = z;
                break;
            }
        }
        return resultado;
    }

    private class GetZonasAsyncTask extends AsyncTask<Void, Void,Void>{
        private JSONObject res;
        /**
         * Built when the task is created, so context must already be set; onCreateView assigns it
         * before starting any task.
         */
        private ProgressDialog dialog = new ProgressDialog(context);

        public GetZonasAsyncTask(){
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                JSONObject param = new JSONObject();
                // Any exception is printed and swallowed, leaving res null, which onPostExecute
                // treats as a connection failure.
                this.res = Connection.executeMethod(param, "EstacionamientoJunin/GetZonasJunin", "POST", session.getToken(), session);

            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress dialog is closed first so every outcome below, including a retry
            // prompt, is not hidden behind it.
            dialog.dismiss();
            try{
                if(this.res != null){
                    if(this.res.getString("respuesta").equals("OK")){
                        JSONArray jaZonas = this.res.getJSONArray("zonas");

                        // An empty zone array leaves zonas and the spinner as they were, so no
                        // placeholder-only list is ever loaded.
                        if (jaZonas.length() > 0) {
                            //llenar arraylist de zonas
                            zonas = new ArrayList<>();

                            // The placeholder goes in first so real zones start at position 1,
                            // matching the spinner check that treats position 0 as no selection.
                            zonas.add(0, new ZonaJunin(0, "Seleccione zona", 0));

                            for (int i = 0; i < jaZonas.length(); i++) {
                                JSONObject zona = jaZonas.getJSONObject(i);
                                String nombre = zona.getString("ZonaNombre");
                                int zonaIdExt = zona.getInt("ZonaIdExterno");
                                int id = zona.getInt("id");
                                ZonaJunin z = new ZonaJunin(id, nombre, zonaIdExt);
                                zonas.add(z);

                            }
                            cargarCombos();
                        }

                    } else if(this.res.getString("respuesta").equals("ERROR")){
                        JSONArray errores = this.res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, getActivity());
                    }
                } else{
                    // A null res means the request failed or threw, so the user is offered to
                    // repeat the zone fetch.
                    dialogReintentar(TASK_GET_ZONAS);
                }
            } catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }

    /**
     * Asks the server for the price of a given zone, minute count and plate; the price is never
     * computed on the device.
     */
    private class CalcularImporteTask extends AsyncTask<Void, Void,Void>{
        private JSONObject res;
        private ProgressDialog dialog = new ProgressDialog(context);
        private int zonaId;
        private int minutos;
        private double importe;
        private String patente;

        public CalcularImporteTask(int zona, int minutos, String patente){
            this.zonaId = zona;
            this.minutos = minutos;
            this.importe = importe;
            this.patente = patente;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                JSONObject params = new JSONObject();
                params.put("zonaid", zonaId);
                params.put("minutos", minutos);
                params.put("patente", patente);
                // Exceptions here leave res null, which later opens the retry prompt for
                // TASK_GET_IMPORTE.
                this.res = Connection.executeMethod(params, "EstacionamientoJunin/CalcularImporteJunin", "POST", session.getToken(), session);
            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            try{
                if(this.res != null){
                    if (this.res.getString("respuesta").equals("OK")) {
                        // The price is kept as the server's string and passed on unchanged, first
                        // to the confirmation text and then to the sale request.
                        String importeCalculado = this.res.getString("importe");
                        showAlertDialogRecarga(this.patente, nameZonaSelected, this.minutos, importeCalculado);
                    } else if(this.res.getString("respuesta").equals("ERROR")){
                        JSONArray errores = this.res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, getActivity());
                    }
                } else{
                    dialogReintentar(TASK_GET_IMPORTE);
                }
            } catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }

    /**
     * Sends the confirmed sale: plate, minutes, the price string from the server and the zone id
     * captured at confirmation.
     */
    private class EstacionarAsyncTask extends AsyncTask<Void, Void,Void>{
        private JSONObject res;
        private ProgressDialog dialog = new ProgressDialog(context);
        private String patente;
        private int minutos;
        private int zonaId;
        private String importe;

        public EstacionarAsyncTask(String patente, int minutos, int zonaId, String importe){
            this.patente = patente;
            this.minutos = minutos;
            this.zonaId = zonaId;
            this.importe = importe;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                JSONObject param = new JSONObject();
                param.put("patente", patente);
                param.put("minutos", minutos);
                param.put("importe", importe);
                param.put("zonaID", zonaId);
                // On failure res stays null and dialogReintentar(TASK_VENDER) reruns
                // ventaConfirmada, sending the same four values again.
                this.res = Connection.executeMethod(param, "EstacionamientoJunin/Estacionar", "POST", session.getToken(), session);

            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            try{
                if(res != null){
                    if (res.getString("respuesta").equals("OK")) {
                        // All five keys are read before resultado is tested, so a reply missing
                        // any of them throws into the catch below and no dialog is shown.
                        boolean resultado = res.getBoolean("resultado");
                        String fechaInicio = res.getString("fechaInicio");
                        String fechaFin = res.getString("fechaFin");
                        String importeGastado = res.getString("importeGastado");
                        String resultText = res.getString("ResultText");

                        // A true resultado shows the receipt; false shows the server's ResultText
                        // as an error.
                        if (resultado == true) {
                            //mostrar ventana para imprimir
                            showAlertDialogPrint(context, getResources().getString(R.string.app_name), true, getActivity(), fechaInicio, fechaFin,
                                    nameZonaSelected, patente, importeGastado);
                        } else {
                            Util.showAlertDialog(context, "ERROR", resultText, false, getActivity());
                        }
                    } else if(res.getString("respuesta").equals("ERROR")){
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, "ERROR", Util.getMsjError(errores), false, getActivity());
                    }
                } else{
                    dialogReintentar(TASK_VENDER);
                }
            } catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setTitle(getString(R.string.app_name));
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(getString(R.string.espere_dialog));
            dialog.show();
        }
    }

    /**
     * Clears the time labels, the minutes field and the chosen zone; with idZonaSelected back at 0
     * the accept button will ask for a zone again.
     */
    public void resetData(){
        tvTiempo.setText("Tiempo: ");
        tvHoraFin.setText("Fin: ");
        etMinutos.setText("");
        nameZonaSelected = "";
        idZonaSelected = 0;
    }

    /**
     * Receipt dialog after a successful sale; its OK button is what leaves this screen.
     */
    public void showAlertDialogPrint(final Context context, String title, Boolean icon, Activity act, String horaInicio,
                                     String horaFin, String zona, String patente, String importe) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // set title
        alertDialog.setTitle(title);

        //set icon
        if(icon != null){
            // A null icon flag sets no icon; true uses the app icon and false the error icon.
            alertDialog.setIcon((icon) ? R.mipmap.ic_launcher_infinito : R.drawable.ic_error_black_24dp);
        }

        //set message
        alertDialog.setMessage("----ESTACIONAMIENTO REALIZADO---" +"\nPATENTE: "
                + patente.toUpperCase() + "\nFECHA INICIO: " + horaInicio
                + "\nFECHA FIN: " + horaFin + "\nZONA: " + zona  + "\nIMPORTE: " + importe);

        alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                //setear en el fragment home
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment fragment = new InicioFragment();
                // Replaces whatever is in R.id.container with a new InicioFragment, so the sale
                // form is gone after OK.
                transaction.replace(R.id.container, fragment);
                transaction.commit();

            }
        });
        alertDialog.show();
    }

    /**
     * Confirmation step between pricing and buying; only "Si" triggers a sale, "No" closes without
     * changes.
     */
    public void showAlertDialogRecarga(final String patente,
                                       String zonaName, final int minutos, final String importe){

        String msg = "¿Desea iniciar el estacionamiento para " + patente.toUpperCase() + "  en "
                + zonaName + ", descontando " + importe + " de su saldo?";

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(getResources().getString(R.string.app_name));
        adb.setMessage(msg);
        adb.setIcon(context.getResources().getDrawable(R.mipmap.ic_launcher_infinito));

        adb.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //lanzar async task para vender parking
                final int idZona = idZonaSelected;
                // Storing the sale as a Runnable lets the retry dialog rerun exactly this request
                // with the same plate, minutes, zone and price.
                ventaConfirmada = new Runnable() {
                    public void run() {
                        new EstacionarAsyncTask(patente, minutos, idZona, importe).execute();
                    }
                };
                ventaConfirmada.run();
            }
        });

        adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //nada
            }
        });

        adb.show();

    }

    /**
     * Hides three activity menu items on this screen; each id must exist in the inflated menu,
     * since findItem returns null for an unknown id.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.actualizar).setVisible(false);
        menu.findItem(R.id.detalleSaldo).setVisible(false);
        menu.findItem(R.id.mensajes).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_estacionar_junin, container, false);

        // context and session must be set before any task is created, since each task builds its
        // ProgressDialog from context and reads the token from session.
        context = getActivity();
        session = new SessionManager(getActivity());
        this.btnAceptar = (Button) view.findViewById(R.id.btn_vender_parking);
        this.btnCalcularImporte = (Button) view.findViewById(R.id.btn_calcular_importe);

        this.spZona = (Spinner)view.findViewById(R.id.sp_zona);

        this.tvTiempo = (TextView)view.findViewById(R.id.tv_tiempo);
        this.tvHoraFin = (TextView)view.findViewById(R.id.tv_hora_fin);

        this.etPatente = (EditText)view.findViewById(R.id.etPatente);
        this.etMinutos = (EditText)view.findViewById(R.id.etMinutos);


        Util.setStyleButton(context, session.getRolActivo(), btnAceptar);

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*
                * Solo se piden la patente y los minutos, el importe lo calcula el servidor (JSON: zonaid + minutos + patente)
                * */

                String patente = etPatente.getText().toString();
                String minutosWarning = "Los minutos deben ser: ";
                String minutosString = etMinutos.getText().toString();
                int minutos = 0;

                //validamos minutos
                if(!minutosString.isEmpty()){
                    minutos = Integer.parseInt(minutosString);
                    // Only positive multiples of 60 pass: 120 gives remainder 0 and is accepted,
                    // 90 gives 30 and shows the warning, and 0 gives remainder 0 but fails minutos
                    // > 0.
                    int resto = minutos % 60;
                    if(resto == 0 && minutos > 0){
                        //minutos valido

                        if(patente.length() > 3 && patente.length() < 8){
                            /**
                             * La patente es valida, ver zona y hacer solicitud de importe
                             */

                            if(idZonaSelected != 0){
                                    // Pricing starts only after minutes, plate and zone all pass;
                                    // its reply opens the confirmation dialog.
                                    new CalcularImporteTask(idZonaSelected, minutos, patente).execute();
                            }else{
                                Toast.makeText(context, "Debe seleccionar una zona", Toast.LENGTH_SHORT).show();
                            }

                        }else{
                            //warning, patente inválida
                            Toast.makeText(context, "Por favor, verifique la pantente", Toast.LENGTH_SHORT).show();

                        }
                    }else{

                        // The warning lists 60 to 240, but the check above accepts any positive
                        // multiple of 60.
                        Toast.makeText(context, minutosWarning + " 60 " +  " 120 " + " 180 " + "o 240", Toast.LENGTH_SHORT).show();
                    }

                }else{
                    // This message appears only for an empty field. A typed 0 is rejected by the
                    // minutes check above.
                    Toast.makeText(context, "Los minutos deben ser mayor a 0", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Zones are requested on every view creation; until the reply arrives the spinner has no
        // adapter and idZonaSelected stays 0.
        new GetZonasAsyncTask().execute();

        return view;
    }

}
