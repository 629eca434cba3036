/*
 * Shows one client, received as the serializable "cliente" extra, on an osmdroid map while a
 * LocationTracker listens for the phone's position. The tracker keeps only the most accurate fix
 * it has seen and redraws a single marker there. On confirmation, the AsyncTask EnviarPosicion
 * posts that fix to Cliente/GuardarGeoposicion. When the server answers ERROR or nothing comes
 * back, the position is stored locally as a DatoPendiente through Controlador. Every exit path
 * goes through closeActivity or onDestroy, so the tracker is stopped.
 */
package ar.com.garravex.infinito.activities.clientes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.classes.ClienteRelevamiento;
import ar.com.garravex.infinito.classes.DatoPendiente;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;
import ar.com.garravex.infinito.sqlite.Controlador;

import fr.quentinklein.slt.LocationTracker;
import fr.quentinklein.slt.TrackerSettings;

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

public class MapaActivity extends AppCompatActivity {

    private MapView myOpenMapView;
    private Controlador controlador;
    private Button btnConfimarUbicacion;
    private TextView tvNombre, tvLatLong, tvCargando,
            tvPrecision;
    private LocationTracker tracker;
    private double lat;
    private double lon;
    private ClienteRelevamiento cr;
    private ProgressBar pbCargando;
    private LinearLayout llLatLon, llPrecision, llDatosPosicion;
    private SessionManager session;
    private IMapController myMapController;
    private String rol;
    private Context context;
    /**
     * A value meaning "no fix yet"; the confirm button compares against this exact number. A real
     * fix replaces it only if its accuracy is lower. For example, fixes of 25 m then 40 m leave
     * lat/lon at the 25 m fix and show "25.0 mts.".
     */
    private float precisionActual = 1000000;
    /**
     * Long presses on the marker are not consumed, while single taps are consumed so they do not
     * fall through to the map.
     */
    ItemizedIconOverlay.OnItemGestureListener<OverlayItem> gestureListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
        @Override
        public boolean onItemLongPress(int index, OverlayItem item) {
            return false;
        }

        @Override
        public boolean onItemSingleTapUp(int index, OverlayItem item) {
            return true;
        }
    };


    /**
     * Stops location updates before finishing, so callbacks stop touching this activity's views.
     */
    public void closeActivity() {
        stopTracker();
        finish();
    }

    /* Pide y captura la ubicacion del telefono, una vez obtenida lo muestra en el mapa*/
    public void getPosition() {
        // The check passes when any one of the four permissions is granted. When it fails, nothing
        // is tracked, tracker stays null and the screen keeps showing its loading state.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {

            // Uses GPS, network and passive providers with the smallest time and distance
            // intervals so every new reading arrives. The timeout value controls when onTimeout
            // fires if nothing is found.
            TrackerSettings settings =
                    new TrackerSettings()
                            .setUseGPS(true)
                            .setUseNetwork(true)
                            .setUsePassive(true)
                            .setTimeBetweenUpdates(1)
                            .setMetersBetweenUpdates(1)
                            .setTimeout(60 * 1000);

            (tracker = new LocationTracker(this, settings) {
                @Override
                public void onLocationFound(Location location) {
                    float precision = location.getAccuracy();
                    // Only a strictly more accurate reading replaces the stored coordinates. The
                    // UI below is still refreshed on every callback, always with the best fix so
                    // far.
                    if (precision < precisionActual) {
                        precisionActual = precision;
                        lat = location.getLatitude();
                        lon = location.getLongitude();
                    }
                    // Redraws the marker at the best coordinates, which may be unchanged from the
                    // previous callback.
                    setPosition(lat, lon);
                    pbCargando.setVisibility(View.GONE);
                    tvCargando.setVisibility(View.GONE);
                    llLatLon.setVisibility(View.VISIBLE);
                    tvLatLong.setText(lat + " , " + lon);
                    llPrecision.setVisibility(View.VISIBLE);
                    // Shows the best accuracy kept so far, not the accuracy of the reading just
                    // received.
                    tvPrecision.setText(precisionActual + " mts.");
                }

                @Override
                public void onProviderDisabled(String s) {
                    super.onProviderDisabled(s);
                    // The dialog cannot be dismissed; its only button closes the activity, which
                    // also stops the tracker.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setTitle(R.string.app_name);
                    builder.setIcon(R.mipmap.ic_launcher_infinito);
                    builder.setMessage("Active GPS para enviar posición y vuelva a intentarlo")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    closeActivity();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                @Override
                public void onTimeout() {
                    // Same forced-close dialog as for a disabled provider, shown when the tracker
                    // gives up without a location.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(false);
                    builder.setMessage("Ubicación no encontrada, asegurese de tener el GPS activado y vuelva a intentarlo")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    closeActivity();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }).startListening();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; closeActivity is still needed to stop
        // the tracker.
        super.onBackPressed();
        closeActivity();
    }

    @Override
    protected void onDestroy() {
        // Stops the tracker before teardown so no late location callback reaches a destroyed
        // activity.
        stopTracker();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        controlador = new Controlador(this);
        session = new SessionManager(context);
        rol = session.getRolActivo();
        Util.setThemeRol(context, rol);
        setContentView(R.layout.activity_mapa);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Keeps the screen awake while waiting for a fix, which can take a while.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tvNombre = (TextView) findViewById(R.id.tv_nombre);
        tvLatLong = (TextView) findViewById(R.id.tv_lat_long);
        btnConfimarUbicacion = (Button) findViewById(R.id.btn_confirmarUbicacion);
        pbCargando = (ProgressBar) findViewById(R.id.pb_cargando);
        llLatLon = (LinearLayout) findViewById(R.id.ll_lat_lon);
        tvCargando = (TextView) findViewById(R.id.tvCargando);
        llPrecision = (LinearLayout) findViewById(R.id.ll_precision);
        tvPrecision = (TextView) findViewById(R.id.tvprecision);

        llDatosPosicion = (LinearLayout) findViewById(R.id.ll_datos_posicion);
        // Exact string match on the role name; any other role keeps the layout's default
        // background.
        if (rol.equals("Vendedor de Zona")) {
            llDatosPosicion.setBackgroundColor(getResources().getColor(R.color.green_900));
        }

        // The "cliente" extra is required: if it is missing, cr is null and the next line throws.
        cr = (ClienteRelevamiento) getIntent().getSerializableExtra("cliente");
        tvNombre.setText(cr.getNombre());

        myOpenMapView = (MapView) findViewById(R.id.openmapview);
        myMapController = myOpenMapView.getController();
        myOpenMapView.setTilesScaledToDpi(true);
        myOpenMapView.setBuiltInZoomControls(true);
        myOpenMapView.setMultiTouchControls(true);
        // Zoom is limited to levels 14–18 and starts at 16.
        myOpenMapView.setMinZoomLevel(14);
        myOpenMapView.setMaxZoomLevel(18);
        myMapController.setZoom(16);

        // Starts listening before the button is wired; pressing it before the first fix sends
        // nothing.
        getPosition();

        //Configuracion de los botones para poder definir el color y el efecto del botón
        Util.setStyleButton(context, rol, btnConfimarUbicacion);

        btnConfimarUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refuses to send while precisionActual still holds the initial marker value,
                // meaning no fix has been accepted.
                if (precisionActual == 1000000) {
                    Toast.makeText(context, "Esperando ubicación, intente nuevamente", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A new task is created on each press because an AsyncTask instance can only be
                // executed once.
                EnviarPosicion enviarPosicion = new EnviarPosicion();
                enviarPosicion.execute();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                closeActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing all overlays first keeps exactly one marker on the map, and the view is re-centred
     * on it.
     */
    public void setPosition(double lat, double lon) {
        myOpenMapView.getOverlays().clear();
        GeoPoint gPt = new GeoPoint(lat, lon);
        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
        items.add(new OverlayItem("position", "", gPt));
        DefaultResourceProxyImpl defaultResourceProxyImpl = new DefaultResourceProxyImpl(context);
        MyItemizedIconOverlay myItemizedIconOverlay = new MyItemizedIconOverlay(items, gestureListener, defaultResourceProxyImpl);
        myOpenMapView.getController().setCenter(gPt);
        myOpenMapView.getOverlays().add(myItemizedIconOverlay);


    }

    public void stopTracker() {
        // tracker is null when the permission check in getPosition failed, and closeActivity can
        // run in that state.
        if (tracker != null && tracker.isListening()) {
            tracker.stopListening();
        }
    }

    /**
     * Shows a blocking progress dialog, posts the position off the UI thread, then reads the
     * server reply back on the UI thread. The fields res and pp carry data from doInBackground to
     * onPostExecute.
     */
    private class EnviarPosicion extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONObject res;
        private DatoPendiente pp;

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
        protected Void doInBackground(Void... voids) {

            try {
                // Payload: {idusuario, listaclientes: [{idcliente, latitud, longitud}],
                // idcurrentprofile}. The coordinates are sent as strings, and the list always
                // holds one client.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("idusuario", session.getIdUsuario());

                JSONObject elemento;
                JSONArray a = new JSONArray();

                elemento = new JSONObject();
                elemento.put("idcliente", cr.getIdCliente());
                elemento.put("latitud", String.valueOf(lat));
                elemento.put("longitud", String.valueOf(lon));
                a.put(elemento);

                jsonObject.put("listaclientes", a);

                jsonObject.put("idcurrentprofile", session.getRolProfile());
                // A null res is handled in onPostExecute as a connection failure. pp is built
                // after the call regardless of the answer, so it is ready for either failure
                // branch.
                res = Connection.executeMethod(jsonObject, "Cliente/GuardarGeoposicion", "POST", session.getToken(), session);
                //Capturo posicion pendiente, si ocurre algún error de conexión
                pp = new DatoPendiente(session.getIdUsuario(), cr.getIdCliente(), String.valueOf(lat), String.valueOf(lon), 0, session.getRolProfile());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The dialog is dismissed before the reply is inspected, so it closes even if parsing
            // fails below.
            dialog.dismiss();

            try {
                if (res != null) {
                    // "OK" closes the screen, and "ERROR" shows the server's errors and queues the
                    // position. Any other value does nothing and leaves the screen open.
                    if (res.getString("respuesta").equals("OK")) {
                        Toast.makeText(context, "Posición enviada correctamente", Toast.LENGTH_SHORT).show();
                        closeActivity();
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray array = res.getJSONArray("errores");
                        Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(array), false, MapaActivity.this);
                        controlador.insertarPosicionPendiente(pp);
                    }
                } else {
                    // No response at all: the position is saved locally for a later send, so the
                    // toast reports a connection error while still confirming the position was
                    // stored.
                    Toast.makeText(context, "ERROR DE CONEXIÓN: Posición cargada correctamente", Toast.LENGTH_SHORT).show();
                    controlador.insertarPosicionPendiente(pp);
                }
            } catch (Exception e) {
                // A reply without "respuesta" or "errores" ends up here and is only logged; in
                // that case nothing is queued.
                e.printStackTrace();
            }

        }
    }

    /**
     * Replaces the default marker drawing with the app's own bitmap, and all taps on the overlay
     * are consumed.
     */
    class MyItemizedIconOverlay extends ItemizedOverlayWithFocus<OverlayItem> {

        public MyItemizedIconOverlay(List<OverlayItem> overlayItemList, OnItemGestureListener<OverlayItem> pOnItemGestureListener, ResourceProxy pResourceProxy) {
            super(overlayItemList, pOnItemGestureListener, pResourceProxy);
        }

        @Override
        public void draw(Canvas canvas, MapView mapview, boolean shadow) {
            // Each bitmap is anchored bottom-centre so its tip sits on the point. For example, a
            // 64×64 bitmap at pixel (300, 500) is drawn from (268, 436).
            if (size() > 0) {
                for (int i = 0; i < this.size(); i++) {
                    final IGeoPoint point = (IGeoPoint) this.getItem(i).getPoint();
                    Point position = new Point();
                    mapview.getProjection().toPixels(point, position);
                    // The bitmap is decoded again on every draw for every item.
                    Bitmap bubble = BitmapFactory.decodeResource(getResources(), R.drawable.marker_map);
                    canvas.drawBitmap(bubble, position.x - bubble.getWidth() / 2, position.y - bubble.getHeight(), null);
                }
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
            return true;
        }
    }

}
