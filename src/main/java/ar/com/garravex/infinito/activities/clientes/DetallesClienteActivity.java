/*
 * Shows a surveyed client's details from the "cliente" intent extra and lets the user edit them
 * and send the change request to the server. onCreate pre-fills the text fields, four spinners,
 * the role label, the locality, an osmdroid map marker and a Base64 photo from that
 * ClienteRelevamiento. Spinner listeners, the role dialog and onActivityResult write each choice
 * back into cr, the selected-id fields or rolesSelected, and EditarCliente reads all three when it
 * builds the request. The save button and the retry dialog each start a new EditarCliente, which
 * builds and posts the JSON on a background thread and reports the result on the UI thread.
 */
package ar.com.garravex.infinito.activities.clientes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.listas.ListaLocalidadActivity;
import ar.com.garravex.infinito.classes.ClienteRelevamiento;
import ar.com.garravex.infinito.classes.Generic;
import ar.com.garravex.infinito.classes.Localidad;
import ar.com.garravex.infinito.classes.Rol;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

public class DetallesClienteActivity extends AppCompatActivity {
    private EditText etName, etCuit, etRazonSocial, etTelefono, etEmail, etCalle, etAltura;
    private TextView tvLocalidad, tvRol;
    private Spinner spNegocio, spIva, spFacturacion, spActividad;
    private MapView myOpenMapView;
    private RelativeLayout rlMapWrapper;
    private IMapController myMapController;
    private Context context;
    /**
     * The spinner listeners index these lists with the spinner position, so each adapter's entries
     * must keep the same order as its list.
     */
    private List<Generic> negocioList, ivaList, facturacionList, actividadList;
    /**
     * Set by the spinner listeners and onActivityResult. EditarCliente parses the IVA, billing and
     * activity ids with Integer.parseInt, so they must hold numeric ids by the time the user
     * saves. The business-type and locality ids are sent from cr instead.
     */
    private String idNegocioSelected, idIvaSelected, idLocalidadSelected, idFacturacionSelected, idActividadSelected;
    private Button btnGuardar;
    private ImageView ivFoto;
    private ClienteRelevamiento cr;
    private CardView cvUbicacion;
    private SessionManager session;
    private LinearLayout llTitle1, llTitle2;
    /**
     * Roles offered for the session's profile, loaded from the local database in onCreate;
     * rolesSelected is the chosen subset, replaced as a whole by cargarRoles and by the role
     * dialog and read by EditarCliente.
     */
    List<Rol> rolList;
    List<Rol> rolesSelected;
    private Controlador controlador;
    /**
     * Active role of the session, used only to pick the theme and the styles of the button and
     * title bars.
     */
    private String rol = "";
    /**
     * The long-press handler returns false, so long presses are not consumed; the single-tap
     * handler returns true, so a tap on the marker is consumed and does nothing else.
     */
    ItemizedIconOverlay.OnItemGestureListener<OverlayItem> itemGestureListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
        @Override
        public boolean onItemLongPress(int arg0, OverlayItem arg1) {
            return false;
        }

        @Override
        public boolean onItemSingleTapUp(int index, OverlayItem item) {
            return true;
        }
    };

    /**
     * cr.getRoles() holds a JSON array of role ids. Only roles from rolList whose id appears in it
     * are kept, in rolList order, and a repeated id in the JSON adds that role again. For ids
     * ["5","2"] with rolList holding roles A (id 2) and B (id 5), the label reads "A / B / ".
     * rolList must already be loaded. On a JSON parse error the exception is swallowed and the
     * label is not set.
     */
    public void cargarRoles() {
        try {
            JSONArray jsonArray = new JSONArray(cr.getRoles());
            List<String> rolesList = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i++) {
                rolesList.add(jsonArray.getString(i));
            }

            //cargo en "rolesSelected", solo los roles seleccionados
            rolesSelected = new ArrayList<Rol>();
            for (int i = 0; i < rolList.size(); i++) {
                for (int j = 0; j < rolesList.size(); j++) {
                    if (rolList.get(i).getId().equals(rolesList.get(j))) {
                        rolesSelected.add(rolList.get(i));
                    }
                }
            }

            String nameRol = "";
            for (int i = 0; i < rolesSelected.size(); i++) {
                nameRol += rolesSelected.get(i).getNombre() + " / ";
            }

            tvRol.setText(nameRol);
        } catch (JSONException e) {

        }
    }

    /**
     * Shown when the request produced no response. Reintentar re-reads the fields at that moment,
     * so edits made after the failed attempt are sent too; OK just closes the dialog.
     */
    public void dialogReintentar() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("Error de conexión");
        dialog.setIcon(R.drawable.ic_error_black_24dp);
        dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        dialog.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new EditarCliente(etName.getText().toString(), etCuit.getText().toString(), etRazonSocial.getText().toString(), etTelefono.getText().toString(), etEmail.getText().toString(), etCalle.getText().toString(), etAltura.getText().toString()).execute();
            }
        });

        dialog.show();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one used when the locality list is opened from tvLocalidad. Any
        // other code, or a cancelled pick, leaves the current locality unchanged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Localidad localidad = (Localidad) data.getSerializableExtra("localidad");
                tvLocalidad.setText(localidad.getNombre());
                idLocalidadSelected = localidad.getId();
                // The locality goes into cr as well as the label, because EditarCliente sends cr's
                // locality id and name, not the label text.
                cr.setLocalidad(tvLocalidad.getText().toString());
                cr.setIdLocalidad(idLocalidadSelected);

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for building dialogs and adapters from the listeners and from EditarCliente.
        context = this;
        session = new SessionManager(this);
        rol = session.getRolActivo();
        controlador = new Controlador(context);
        // Called before setContentView, so any theme it applies is already in place when the
        // layout is inflated.
        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_detalle_cliente);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        etName = (EditText) findViewById(R.id.etName);
        etCuit = (EditText) findViewById(R.id.etCuit);
        etRazonSocial = (EditText) findViewById(R.id.etRazonSocial);
        etTelefono = (EditText) findViewById(R.id.etTelefono);
        etEmail = (EditText) findViewById(R.id.etEmail);
        tvLocalidad = (TextView) findViewById(R.id.tvLocalidad);
        etCalle = (EditText) findViewById(R.id.etCalle);
        etAltura = (EditText) findViewById(R.id.etAltura);
        tvRol = (TextView) findViewById(R.id.tvRol);
        spNegocio = (Spinner) findViewById(R.id.spTipoNegocio);
        spIva = (Spinner) findViewById(R.id.spTipoIva);
        spFacturacion = (Spinner) findViewById(R.id.spTipoFacturacion);
        spActividad = (Spinner) findViewById(R.id.spTipoActividad);
        cvUbicacion = (CardView) findViewById(R.id.cvTarjetaUbicacion);
        btnGuardar = (Button) findViewById(R.id.btnGuardar);
        rlMapWrapper = (RelativeLayout) findViewById(R.id.rlMapWraper);
        ivFoto = (ImageView) findViewById(R.id.ivFoto);

        llTitle1 = (LinearLayout) findViewById(R.id.llTitle);
        llTitle2 = (LinearLayout) findViewById(R.id.llTitle2);

        Util.setStyleButton(context, rol, btnGuardar);
        Util.setStyleCardViewSaldo(context, rol, llTitle1);
        Util.setStyleCardViewSaldo(context, rol, llTitle2);


        // cr is the only source for pre-filling and stays shared with the listeners and
        // EditarCliente for the whole life of the activity; the extra must be present.
        cr = (ClienteRelevamiento) getIntent().getSerializableExtra("cliente");

        // Values may arrive as the literal text "null"; both that and a real null leave the field
        // empty. The cursor is then moved to the end of the name.
        if (cr.getNombre() != null && !cr.getNombre().equals("null")) {
            etName.setText(cr.getNombre());
            etName.setSelection(etName.getText().toString().length());
        }

        if (cr.getCuit() != null && !cr.getCuit().equals("null")) {
            etCuit.setText(cr.getCuit());
        }

        if (cr.getRazonSocial() != null && !cr.getRazonSocial().equals("null")) {
            etRazonSocial.setText(cr.getRazonSocial());
        }

        if (cr.getTelefono() != null && !cr.getTelefono().equals("null")) {
            etTelefono.setText(cr.getTelefono());
        }

        if (cr.getEmail() != null && !cr.getEmail().equals("null")) {
            etEmail.setText(cr.getEmail());
        }

        if (cr.getCalle() != null && !cr.getCalle().equals("null")) {
            etCalle.setText(cr.getCalle());
        }

        if (cr.getNumero() != null && !cr.getNumero().equals("null")) {
            etAltura.setText(cr.getNumero());
        }

        if (cr.getLocalidad() != null && !cr.getLocalidad().equals("null")) {
            tvLocalidad.setText(cr.getLocalidad());
        }

        //Negocios
        negocioList = Util.getTiposNegocios();
        // Adapter, listener, then setSelection: the spinner reports its selection through
        // onItemSelected after layout, even for index 0, so idNegocioSelected and cr are set
        // without any user tap.
        ArrayAdapter<String> adapterNegocio = new ArrayAdapter<>(context, R.layout.spinner_customer, Util.getGenericSpinner(negocioList));
        spNegocio.setAdapter(adapterNegocio);
        spNegocio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                idNegocioSelected = negocioList.get(position).getId();
                cr.setIdTipoNegocio(idNegocioSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Finds the spinner position of cr's stored id. If nothing matches, the first entry is
        // shown, and with repeated ids the last match wins. For list ids "1","3","7" and a stored
        // "3", indexNegocio becomes 1.
        int indexNegocio = 0;
        String idTipoNegocio = cr.getIdTipoNegocio();
        for (int i = 0; i < negocioList.size(); i++) {
            if (idTipoNegocio.equals(negocioList.get(i).getId())) {
                indexNegocio = i;
            }
        }
        spNegocio.setSelection(indexNegocio);

        //IVAs
        ivaList = Util.getTiposIva();
        ArrayAdapter<String> adapterIva = new ArrayAdapter<>(context, R.layout.spinner_customer, Util.getGenericSpinner(ivaList));
        spIva.setAdapter(adapterIva);
        spIva.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idIvaSelected = ivaList.get(position).getId();
                cr.setIdtipoiva(idIvaSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Same lookup as for business type: no match selects the first IVA type.
        int indexIva = 0;
        String idtipoiva = cr.getIdtipoiva();
        for (int i = 0; i < ivaList.size(); i++) {
            if (idtipoiva.equals(ivaList.get(i).getId())) {
                indexIva = i;
            }
        }
        spIva.setSelection(indexIva);

        //Facturacion
        facturacionList = Util.getTiposFacturacion();
        ArrayAdapter<String> adapterFacturacion = new ArrayAdapter<>(context, R.layout.spinner_customer, Util.getGenericSpinner(facturacionList));
        spFacturacion.setAdapter(adapterFacturacion);
        spFacturacion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idFacturacionSelected = facturacionList.get(position).getId();
                cr.setIdtipofacturacion(idFacturacionSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Same lookup for billing type, defaulting to the first entry.
        int indexFacturacion = 0;
        String idtipofacturacion = cr.getIdtipofacturacion();
        for (int i = 0; i < facturacionList.size(); i++) {
            if (idtipofacturacion.equals(facturacionList.get(i).getId())) {
                indexFacturacion = i;
            }
        }
        spFacturacion.setSelection(indexFacturacion);

        //Actividades
        actividadList = Util.getActividadesComerciales();
        ArrayAdapter<String> adapterActividad = new ArrayAdapter<>(context, R.layout.spinner_customer, Util.getGenericSpinner(actividadList));
        spActividad.setAdapter(adapterActividad);
        spActividad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idActividadSelected = actividadList.get(position).getId();
                cr.setIdtipoactividad(idActividadSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Same lookup for commercial activity, defaulting to the first entry.
        int indexActividad = 0;
        String idtipoactividad = cr.getIdtipoactividad();
        for (int i = 0; i < actividadList.size(); i++) {
            if (idtipoactividad.equals(actividadList.get(i).getId())) {
                indexActividad = i;
            }
        }
        spActividad.setSelection(indexActividad);

        //Roles
        rolList = controlador.getRolesPorNivel(session.getRolProfile());
        cargarRoles();
        // items and checked run parallel to rolList. checked is captured by the dialog and keeps the checked
        // state between openings of the dialog.
        final CharSequence[] items = new CharSequence[rolList.size()];
        final boolean[] checked = new boolean[rolList.size()];
        // checked[i] starts true only when role i of rolList appears in rolesSelected, matched by
        // id.
        for (int i = 0; i < rolList.size(); i++) {
            CharSequence s = rolList.get(i).getNombre();
            items[i] = s;
            checked[i] = false;
            for (int j = 0; j < rolesSelected.size(); j++) {
                if (rolesSelected.get(j).getId().equals(rolList.get(i).getId())) {
                    checked[i] = true;
                    break;
                }
            }
        }
        // A new dialog is built on each tap, but it reuses the same items and checked arrays, so
        // earlier choices show as ticked.
        tvRol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(DetallesClienteActivity.this)
                        .setTitle("Seleccionar rol")
                        .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Each tap updates checked and rolesSelected at once, so both OK and
                                // Cancel keep the choices already tapped.
                                if (isChecked) {
                                    checked[which] = true;
                                } else {
                                    checked[which] = false;
                                }

                                // Rebuilt from checked, so the order follows rolList, not the order of
                                // tapping.
                                rolesSelected = new ArrayList<Rol>();

                                for (int i = 0; i < checked.length; i++) {
                                    if (checked[i] == true) {
                                        rolesSelected.add(rolList.get(i));
                                    }
                                }

                                // Inside the loop the size is at least one, so every name is
                                // followed by "/", e.g. "A/B/"; cargarRoles separates names with "
                                // / " instead.
                                String nameRol = "";
                                for (int i = 0; i < rolesSelected.size(); i++) {
                                    if (rolesSelected.size() > 0) {
                                        nameRol += rolesSelected.get(i).getNombre() + "/";
                                    } else {
                                        nameRol += rolesSelected.get(i).getNombre();
                                    }
                                }

                                tvRol.setText(nameRol);
                            }
                        })
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create();

                alertDialog.show();
            }
        });

        //Localidades
        tvLocalidad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(DetallesClienteActivity.this,
                        ListaLocalidadActivity.class);
                // The code 1 here is the one onActivityResult checks.
                startActivityForResult(i, 1);
            }
        });

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the text fields are passed in; the spinner ids, locality and roles are read
                // from cr, the selected-id fields and rolesSelected when the task runs.
                new EditarCliente(etName.getText().toString(), etCuit.getText().toString(), etRazonSocial.getText().toString(), etTelefono.getText().toString(), etEmail.getText().toString(), etCalle.getText().toString(), etAltura.getText().toString()).execute();
            }
        });

        // Zoom is limited to 14–18 and starts at 17, with pinch zoom and without the on-screen
        // zoom buttons.
        myOpenMapView = (MapView) findViewById(R.id.openmapview);
        myMapController = myOpenMapView.getController();
        myOpenMapView.setTilesScaledToDpi(true);
        myOpenMapView.setBuiltInZoomControls(false);
        myOpenMapView.setMultiTouchControls(true);
        myOpenMapView.setMinZoomLevel(14);
        myOpenMapView.setMaxZoomLevel(18);

        myMapController.setZoom(17);
        // Coordinates are strings. Missing values or a failure to parse or place them hide the map
        // section instead of showing a blank map.
        if (cr.getLat() != null && !cr.getLat().equals("null") && cr.getLon() != null && !cr.getLon().equals("null")) {
            try {
                rlMapWrapper.setVisibility(View.VISIBLE);
                setPosition(Double.parseDouble(cr.getLat()), Double.parseDouble(cr.getLon()));
            } catch (Exception e) {
                rlMapWrapper.setVisibility(View.GONE);
            }
        } else {
            rlMapWrapper.setVisibility(View.GONE);
        }

        if (cr.getImageBase64() != null && !cr.getImageBase64().equals("null") && !cr.getImageBase64().equals("")) {
            // Only a GIF data-URI prefix is removed before decoding; the rest must be plain
            // Base64.
            String finalImage = cr.getImageBase64().replaceAll("data:image/gif;base64,", "");

            ivFoto.setVisibility(View.VISIBLE);
            byte[] byteCode = Base64.decode(finalImage, Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(byteCode, 0, byteCode.length);

            ivFoto.setImageBitmap(bmp);
        } else {
            ivFoto.setVisibility(View.GONE);
        }

        // The location card is hidden only when both the map and the photo are hidden.
        if (rlMapWrapper.getVisibility() == View.GONE && ivFoto.getVisibility() == View.GONE) {
            cvUbicacion.setVisibility(View.GONE);
        }
    }

    /**
     * The action bar's Up button behaves like the back button; other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * All overlays are removed first, so the map shows at most one marker; the map is then centred
     * on that point.
     */
    public void setPosition(double lat, double lng) {
        myOpenMapView.getOverlays().clear();
        GeoPoint geoPoint = new GeoPoint(lat, lng);
        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
        items.add(new OverlayItem("position", "", geoPoint));


        DefaultResourceProxyImpl defaultResourceProxyImpl = new DefaultResourceProxyImpl(context);
        MyItemizedIconOverlay myItemizedIconOverlay = new MyItemizedIconOverlay(items, itemGestureListener, defaultResourceProxyImpl);
        myOpenMapView.getController().setCenter(geoPoint);
        myOpenMapView.getOverlays().add(myItemizedIconOverlay);
    }

    /**
     * Overlay that draws its own marker bitmap at each item instead of calling the parent's
     * drawing.
     */
    class MyItemizedIconOverlay extends ItemizedOverlayWithFocus<OverlayItem> {
        public MyItemizedIconOverlay(final List<OverlayItem> pList,
                                     final org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemTapListener,
                                     final ResourceProxy pResourceProxy) {
            super(pList, pOnItemTapListener, pResourceProxy);

        }

        @Override
        public void draw(Canvas canvas, MapView osmv, boolean shadow) {
            if (size() > 0) {
                for (int i = 0; i < this.size(); i++) {
                    // Each item's geo point is projected to screen pixels for the current map
                    // view.
                    IGeoPoint point = this.getItem(i).getPoint();

                    Point po = new Point();

                    osmv.getProjection().toPixels(point, po);

                    // The bitmap is decoded from resources on each draw for each item.
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.marker_map);
                    // Anchored at the bottom centre so the marker's tip sits on the point: a 40x60
                    // bitmap at pixel (200,300) is drawn with its top-left at (180,240).
                    canvas.drawBitmap(bmp, po.x - bmp.getWidth() / 2, po.y - bmp.getHeight(), null);

                }
            }
        }

        /**
         * Returns true without calling the parent, so the parent's tap handling does not run for
         * this overlay.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
            return true;
        }
    }

    /**
     * Fields are captured on the UI thread when the task is created. onPreExecute shows a progress
     * dialog that cannot be cancelled, doInBackground builds and posts the request, and
     * onPostExecute dismisses it and reports. res stays null when there is no response or anything
     * throws.
     */
    private class EditarCliente extends AsyncTask<Void, Void, Void> {
        private JSONObject res;
        private String nombre, cuit, razonSocial, telefono, email, calle, numero;


        public EditarCliente(String nombre, String cuit, String razonSocial, String telefono, String email, String calle, String numero) {
            this.nombre = nombre;
            this.cuit = cuit;
            this.razonSocial = razonSocial;
            this.telefono = telefono;
            this.email = email;
            this.calle = calle;
            this.numero = numero;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception here, from a bad number, JSON or the connection, is printed and leaves
            // res null. onPostExecute then shows the connection-error dialog with retry.
            try {
                JSONObject json = new JSONObject();
                // The outer object carries the session's client id and profile; the edited client
                // goes in a nested "cliente" object.
                json.put("idcliente", session.getIdCliente());
                json.put("idcurrentprofile", session.getRolProfile());
                JSONObject cliente = new JSONObject();
                cliente.put("idcliente", cr.getIdCliente());
                cliente.put("cuit", cuit);
                cliente.put("nombre", nombre);
                cliente.put("razonsocial", razonSocial);

                JSONArray jsonRoles = new JSONArray();
                // Role ids are sent as integers, so a non-numeric role id makes the whole request
                // fail before it is sent.
                for (Rol rol : rolesSelected) {
                    jsonRoles.put(Integer.parseInt(rol.getId()));
                }
                cliente.put("idroles", jsonRoles);
                cliente.put("idtiponegocio", cr.getIdTipoNegocio());
                cliente.put("calle", calle);
                cliente.put("numero", numero);
                cliente.put("idlocalidad", cr.getIdLocalidad());
                cliente.put("localidadnombre", cr.getLocalidad());
                cliente.put("telefono", telefono);
                cliente.put("email", email);
                // These three are null until their spinner has reported a selection; parseInt then
                // throws, which also ends in the retry dialog.
                cliente.put("idtipoiva", Integer.parseInt(idIvaSelected));
                cliente.put("idtipofacturacion", Integer.parseInt(idFacturacionSelected));
                cliente.put("idtipoactividad", Integer.parseInt(idActividadSelected));

                json.put("cliente", cliente);

                // POSTs the body to the "Cliente/GuardarCliente" method with the session token.
                res = Connection.executeMethod(json, "Cliente/GuardarCliente", "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


        /**
         * Assigned in onPreExecute, which runs before onPostExecute, so it is set when it is
         * dismissed.
         */
        private ProgressDialog dialog;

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

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed first, so the progress dialog closes whatever the outcome.
            dialog.dismiss();

            try {
                if (res != null) {
                    // "OK" shows a confirmation and "ERROR" shows the messages from "errores". Any
                    // other value shows nothing, and a missing key throws and is only printed.
                    if (res.getString("respuesta").equals("OK")) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setTitle(R.string.app_name);
                        dialog.setMessage("La solicitud de cambio de datos fue registrada correctamente. La modificación de datos queda sujeta a aprobación.");
                        dialog.setIcon(R.mipmap.ic_launcher_infinito);
                        dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The activity closes only after the user acknowledges the
                                // confirmation.
                                finish();
                            }
                        });

                        dialog.show();
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray errores = res.getJSONArray("errores");
                        Util.showAlertDialog(context, context.getString(R.string.app_name),
                                Util.getMsjError(errores), false, DetallesClienteActivity.this);
                    }
                } else {
                    // No response at all is treated as a connection error, with the option to send
                    // again.
                    dialogReintentar();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
