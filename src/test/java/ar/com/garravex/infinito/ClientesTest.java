package ar.com.garravex.infinito;

import static ar.com.garravex.infinito.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ZoomButtonsController;

import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.activities.clientes.DetallesClienteActivity;
import ar.com.garravex.infinito.activities.clientes.MapaActivity;
import ar.com.garravex.infinito.activities.clientes.NuevaTerminalActivity;
import ar.com.garravex.infinito.activities.clientes.NuevoUsuarioActivity;
import ar.com.garravex.infinito.activities.listas.ListaCuentaHijosActivity;
import ar.com.garravex.infinito.activities.listas.ListaLocalidadActivity;
import ar.com.garravex.infinito.activities.listas.ListaTerminalesActivity;
import ar.com.garravex.infinito.activities.listas.ListaUsuariosActivity;
import ar.com.garravex.infinito.activities.login.LoginActivity;
import ar.com.garravex.infinito.activities.login.LoginTerminalActivity;
import ar.com.garravex.infinito.classes.CreacionCuenta;
import ar.com.garravex.infinito.fragments.AsistenteCreacionDeCuentas.CreacionDeCuentasFragment;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.server.Connection;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Data;

/** The clients area: survey, self-management, account wizard, child accounts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClientesTest.NoOpZoomButtonsController.class)
public class ClientesTest {

    /** osmdroid's MapView zoom controls: Robolectric's own shadow skips the real constructor. */
    @Implements(ZoomButtonsController.class)
    public static class NoOpZoomButtonsController {
        @Implementation protected void __constructor__(View ownerView) {}
        @Implementation protected void setZoomInEnabled(boolean enabled) {}
        @Implementation protected void setZoomOutEnabled(boolean enabled) {}
        @Implementation protected void setVisible(boolean visible) {}
    }

    @Test
    public void clientSurvey() throws IOException {
        MainActivity main = vendedor();
        ListView clientes = buscarCuentas(main, "Clientes", "kiosco");
        assertEquals(2, clientes.getAdapter().getCount());

        // edit and save with a locality: a change request waiting for approval
        row(clientes, 0).findViewById(R.id.llEdit).performClick();
        DetallesClienteActivity detalle = App.follow(DetallesClienteActivity.class);
        App.type(detalle, R.id.etTelefono, "4321-0000");
        localidad(detalle, "rosa");
        App.click(detalle, R.id.btnGuardar);
        App.dialog("La solicitud de cambio de datos fue registrada correctamente");
        org.json.JSONObject cambio = Backend.data().cambiosCliente.get(0);
        assertEquals("1004", cambio.optString("idcliente"));
        assertEquals("4", cambio.optString("idlocalidad"));
        assertEquals("Rosario", cambio.optString("localidadnombre"));
        assertEquals("4321-0000", cambio.optString("telefono"));

        // photo: the camera's result reaches MainActivity, which sends it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        row(clientes, 0).findViewById(R.id.llTakePicture).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult camara = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1111, camara.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the camera, a device app
        byte[] foto = android.util.Base64.decode(Backend.data().logo, android.util.Base64.DEFAULT);
        try (FileOutputStream out = new FileOutputStream(MainActivity.pathImagenCliente)) {
            out.write(foto);
        }
        shadowOf(main).receiveResult(camara.intent, Activity.RESULT_OK, null);
        Data.Account kiosco = Backend.data().account("1004");
        App.waitFor("photo sent", () -> kiosco.imagen != null);
        assertEquals(Backend.data().logo, kiosco.imagen);
        row(clientes, 0).findViewById(R.id.llEdit).performClick();
        assertEquals(View.VISIBLE, App.follow(DetallesClienteActivity.class).findViewById(R.id.ivFoto).getVisibility());

        // position sent
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        posicion(main, clientes, 0, -34.6, -58.4);
        App.waitFor("position sent", () -> "Posición enviada correctamente".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("-34.6", kiosco.latitud);

        // with the server away the position is queued, and sent when the main screen starts again
        SessionManager session = new SessionManager(main);
        String url = session.getUrlAmbiente();
        session.setUrlAmbiente("http://127.0.0.1:1/api/");
        posicion(main, clientes, 1, -31.4, -64.2);
        App.waitFor("queued", () -> "ERROR DE CONEXIÓN: Posición cargada correctamente".equals(ShadowToast.getTextOfLatestToast()));
        Data.Account belgrano = Backend.data().account("1005");
        assertEquals(null, belgrano.latitud);
        session.setUrlAmbiente(url);
        Robolectric.buildActivity(MainActivity.class).setup();
        App.waitFor("queued position resent", () -> "-31.4".equals(belgrano.latitud));
    }

    /** Opens the map of a listed client, lets the device report a fix and confirms it. */
    static void posicion(MainActivity main, ListView clientes, int fila, double lat, double lon) {
        row(clientes, fila).findViewById(R.id.llTakeLocation).performClick();
        MapaActivity mapa = App.follow(MapaActivity.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        App.waitFor("fix shown", () -> text(mapa, R.id.tv_lat_long).equals(lat + " , " + lon));
        App.click(mapa, R.id.btn_confirmarUbicacion);
    }

    @Test
    public void terminalsOfAChildAccount() throws Exception {
        MainActivity main = vendedor();
        // kiosco01 logs in from its own device
        Connection.executeMethod(new JSONObject().put("name", "kiosco01").put("clave", "1234"), "Terminal/Login", "POST",
                new SessionManager(main));
        ListView cuentas = buscarCuentas(main, "Autogestión", "kiosco");
        row(cuentas, 0).performClick();
        choose("Gestionar terminal");
        ListaTerminalesActivity lista = App.follow(ListaTerminalesActivity.class);
        ListView terminales = (ListView) lista.findViewById(R.id.lvLista);
        App.waitFor("terminal list", () -> terminales.getAdapter() != null);
        assertEquals(1, terminales.getAdapter().getCount());
        assertEquals(Backend.data().terminalByName("kiosco01").ultimoAcceso,
                text(row(terminales, 0), R.id.tvUltimoAcceso));

        row(terminales, 0).performClick();
        choose("Ver clave");
        App.dialog("Clave: 1234");

        // create, after a name the screen refuses
        shadowOf(lista).clickMenuItem(R.id.nuevaTerminal);
        NuevaTerminalActivity nueva = App.follow(NuevaTerminalActivity.class);
        App.waitFor("terminal types", () -> nueva.findViewById(R.id.spTipoTerminal) != null
                && ((android.widget.Spinner) nueva.findViewById(R.id.spTipoTerminal)).getAdapter() != null);
        App.type(nueva, R.id.etNombre, "k1");
        App.type(nueva, R.id.etClave, "9999");
        App.type(nueva, R.id.etCalle, "Mitre");
        App.type(nueva, R.id.etNumero, "100");
        App.type(nueva, R.id.etCodPostal, "1650");
        App.click(nueva, R.id.btnCrear);
        assertEquals("Revise el nombre de la terminal", ShadowToast.getTextOfLatestToast());
        App.type(nueva, R.id.etNombre, "kiosco02");
        localidad(nueva, "mart");
        App.click(nueva, R.id.btnCrear);
        App.dialog("Terminal creada correctamente");
        Data.Terminal creada = Backend.data().terminalByName("kiosco02");
        assertEquals("[1004]", creada.cuentas.toString());
        assertEquals("San Martin", creada.domicilio.optString("nombrelocalidad"));

        // edit kiosco01: the server wants a locality for its address
        row(terminales, 0).performClick();
        choose("Habilitar terminal");
        NuevaTerminalActivity edicion = App.follow(NuevaTerminalActivity.class);
        App.waitFor("terminal loaded", () -> "kiosco01".equals(text(edicion, R.id.etNombre)));
        ((CheckBox) edicion.findViewById(R.id.cbCorteAutomatico)).setChecked(true);
        App.type(edicion, R.id.etCalle, "Belgrano");
        App.type(edicion, R.id.etNumero, "55");
        App.type(edicion, R.id.etCodPostal, "6000");
        App.click(edicion, R.id.btnCrear);
        App.press(App.dialog("Debe seleccionar la localidad"), DialogInterface.BUTTON_POSITIVE);
        localidad(edicion, "juni");
        App.click(edicion, R.id.btnCrear);
        App.dialog("Terminal creada correctamente");
        Data.Terminal kiosco01 = Backend.data().terminalByName("kiosco01");
        assertTrue(kiosco01.corteAutomatico);
        assertEquals("Junin", kiosco01.domicilio.optString("nombrelocalidad"));

        // new installation: a new key
        row(terminales, 0).performClick();
        choose("Nueva instalación");
        App.press(App.dialog("¿Desea realizar una nueva instalacion?"), DialogInterface.BUTTON_POSITIVE);
        App.dialog("Terminal instalada correctamente");
        assertNotEquals("1234", kiosco01.clave);
    }

    @Test
    public void usersOfAChildAccount() {
        ListView cuentas = buscarCuentas(vendedor(), "Autogestión", "kiosco");
        row(cuentas, 0).performClick();
        choose("Gestionar usuario");
        ListaUsuariosActivity lista = App.follow(ListaUsuariosActivity.class);
        ListView usuarios = (ListView) lista.findViewById(R.id.lvLista);
        App.waitFor("user list", () -> usuarios.getAdapter() != null);
        assertEquals(1, usuarios.getAdapter().getCount());

        // create, after an email the screen refuses
        shadowOf(lista).clickMenuItem(R.id.nuevoUsuario);
        NuevoUsuarioActivity nuevo = App.follow(NuevoUsuarioActivity.class);
        App.waitFor("profiles", () -> ((android.widget.Spinner) nuevo.findViewById(R.id.spPuntoDeVenta)).getAdapter() != null);
        App.type(nuevo, R.id.etUsuario, "cajero");
        App.type(nuevo, R.id.etClave, "cajero1");
        App.type(nuevo, R.id.etNombreCompleto, "Pedro Paz");
        App.type(nuevo, R.id.etEmail, "pedro");
        App.click(nuevo, R.id.btnCrear);
        assertEquals("Debe ingresar un email valido", ShadowToast.getTextOfLatestToast());
        App.type(nuevo, R.id.etEmail, "pedro@kiosco.com");
        App.click(nuevo, R.id.btnCrear);
        App.dialog("Usuario creado correctamente");
        Data.User cajero = Backend.data().user("cajero", "1004");
        assertEquals("[3]", cajero.profiles.toString());

        // edit the seeded user
        row(usuarios, 0).performClick();
        choose("Editar");
        NuevoUsuarioActivity edicion = App.follow(NuevoUsuarioActivity.class);
        App.waitFor("user loaded", () -> "Ana Lopez".equals(text(edicion, R.id.etNombreCompleto)));
        App.type(edicion, R.id.etNombreCompleto, "Ana Maria Lopez");
        App.type(edicion, R.id.etEmail, "ana@kiosco.com");
        App.click(edicion, R.id.btnCrear);
        App.dialog("Cambios de usuario guardados correctamente");
        Data.User ana = Backend.data().users.get("4");
        assertEquals("Ana Maria Lopez", ana.fullName);

        // new key, shown and then saved
        row(usuarios, 0).performClick();
        choose("Generar nueva clave");
        AlertDialog clave = App.dialog("Clave: ");
        String nueva = ((android.widget.TextView) clave.findViewById(android.R.id.message)).getText().toString().substring(7);
        App.press(clave, DialogInterface.BUTTON_POSITIVE);
        App.dialog("Clave guardada con éxito");
        assertEquals(nueva.toLowerCase(), ana.password);

        // unlock a blocked user
        ana.bloqueado = true;
        row(usuarios, 0).performClick();
        choose("Desbloquear usuario");
        App.dialog("Usuario desbloqueado con éxito");
        assertTrue(!ana.bloqueado);
    }

    /** Nothing in the app starts the picker: it is started as a caller would, for result. */
    @Test
    public void childAccountsPicker() {
        vendedor();
        ListaCuentaHijosActivity picker = Robolectric.buildActivity(ListaCuentaHijosActivity.class).setup().get();
        App.type(picker, R.id.etBuscarCuenta, "ki");
        App.click(picker, R.id.llBuscar);
        assertEquals("Debe ingresar al menos tres letras", ShadowToast.getTextOfLatestToast());
        App.type(picker, R.id.etBuscarCuenta, "kiosco");
        App.click(picker, R.id.llBuscar);
        ListView list = (ListView) picker.findViewById(R.id.lvCuentasHijos);
        App.waitFor("child accounts", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        row(list, 1).performClick();
        assertEquals(200, shadowOf(picker).getResultCode());
        assertEquals("1005", shadowOf(picker).getResultIntent().getStringExtra("idCliente"));
        assertEquals("Kiosco Belgrano", shadowOf(picker).getResultIntent().getStringExtra("cliente"));
    }

    @Test
    public void accountWizardCreatesAPointOfSaleThatLogsIn() {
        MainActivity main = vendedor();
        android.support.v4.view.ViewPager pager = hastaElResumen(main);
        String claveTerminal = text(page(pager, 3), R.id.etClave);
        String claveUsuario = text(page(pager, 3), R.id.etContrasenia);
        page(pager, 4).findViewById(R.id.btnFinalizarProceso).performClick();
        App.press(App.dialog("Se ha generado correctamente el nuevo punto de venta"), DialogInterface.BUTTON_POSITIVE);
        CreacionCuenta cc = CreacionDeCuentasFragment.cc;
        Data.Account cuenta = Backend.data().account(Backend.data().terminalByName("almacensur01").cuentas.get(0));
        assertEquals("Almacen Sur", cuenta.name);
        assertEquals("1003", cuenta.parent);
        assertEquals(1, cuenta.idLocalidad);

        // the new point of sale's terminal and user log in
        LoginTerminalActivity terminal = Robolectric.buildActivity(LoginTerminalActivity.class).setup().get();
        App.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        App.type(terminal, R.id.edtTerminal, cc.getNombreTerminal());
        App.type(terminal, R.id.edtPasswd, claveTerminal);
        App.click(terminal, R.id.btnLogin);
        App.login(App.follow(LoginActivity.class), null, "admin", claveUsuario, false);
        App.follow(MainActivity.class);
    }

    /** A reply that comes once the rotated or closed screen is gone shows nothing on the page left behind. */
    @Test
    public void aWizardReplyAfterItsScreenIsGoneIsDropped() throws Exception {
        MainActivity main = vendedor();
        page(hastaElResumen(main), 4).findViewById(R.id.btnFinalizarProceso).performClick();
        main.recreate();
        java.util.concurrent.CountDownLatch hecho = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(hecho::countDown);
        hecho.await();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Backend.data().terminalByName("almacensur01") != null);
    }

    /** Fills the wizard's first four pages for "Almacen Sur" and waits for the summary page; returns the pager. */
    static android.support.v4.view.ViewPager hastaElResumen(MainActivity main) {
        App.section(main, "Creación de cuentas");
        App.press(App.dialog("Complete los datos de la nueva cuenta"), DialogInterface.BUTTON_POSITIVE);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.pager);

        View pag1 = page(pager, 0);
        type(pag1, R.id.etNombre, "Almacen Sur");
        type(pag1, R.id.etRazonSocial, "Almacen Sur SRL");
        type(pag1, R.id.etTelefono, "4444-5555");
        type(pag1, R.id.etEmail, "almacen");
        App.click(main, R.id.ll_siguiente);
        assertEquals("Email invalido, verifique", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager.getCurrentItem());
        type(pag1, R.id.etEmail, "almacen@sur.com");
        App.click(main, R.id.ll_siguiente);
        assertEquals(1, pager.getCurrentItem());

        View pag2 = page(pager, 1);
        localidad(main, pag2.findViewById(R.id.tvLocalidad), "plata");
        type(pag2, R.id.etCalle, "Sarmiento");
        type(pag2, R.id.etNumero, "200");
        App.click(main, R.id.ll_siguiente);
        type(page(pager, 2), R.id.etCuit, "20123456789");
        App.click(main, R.id.ll_siguiente);
        assertEquals(3, pager.getCurrentItem());

        View pag4 = page(pager, 3);
        App.waitFor("terminal name", () -> "almacensur01".equals(text(pag4, R.id.etNombre)));
        // the generated keys are shown fixed, as the user is; the new point of sale logs in with what the page shows
        assertFalse(pag4.findViewById(R.id.etClave).isEnabled() || pag4.findViewById(R.id.etContrasenia).isEnabled());
        App.click(main, R.id.ll_siguiente);
        View pag5 = page(pager, 4);
        App.waitFor("summary", () -> "20123456789".equals(text(pag5, R.id.etCuit)));
        return pager;
    }

    /** The view of a wizard page (the pager keeps the current page and its neighbours). */
    static View page(android.support.v4.view.ViewPager pager, int position) {
        return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    static void type(View page, int id, String text) {
        ((android.widget.EditText) page.findViewById(id)).setText(text);
    }

    // ---- helpers

    /** The main screen of the zone seller (account 1003, above kioscos 1004 and 1005). */
    static MainActivity vendedor() {
        App.login(App.registerTerminal("central01", "5678"), "1003", "vendedor", "vendedor1", false);
        return App.follow(MainActivity.class);
    }

    /** Opens a section with an account search, tries a too short text, then searches. */
    static ListView buscarCuentas(MainActivity main, String seccion, String texto) {
        App.section(main, seccion);
        App.type(main, R.id.etBuscarCuenta, texto.substring(0, 2));
        App.click(main, R.id.llBuscar);
        assertEquals("Debe ingresar al menos tres letras", ShadowToast.getTextOfLatestToast());
        App.type(main, R.id.etBuscarCuenta, texto);
        App.click(main, R.id.llBuscar);
        ListView list = (ListView) main.findViewById(R.id.listView);
        App.waitFor("accounts", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Picks an item of the latest list dialog. */
    static void choose(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Taps the locality label, searches in the picker and returns its first row to the screen. */
    static void localidad(Activity screen, String texto) {
        localidad(screen, screen.findViewById(R.id.tvLocalidad), texto);
    }

    static void localidad(Activity screen, View label, String texto) {
        label.performClick();
        ListaLocalidadActivity picker = App.follow(ListaLocalidadActivity.class);
        App.type(picker, R.id.etBuscar, texto);
        App.click(picker, R.id.llBuscar);
        ListView list = (ListView) picker.findViewById(R.id.listView);
        App.waitFor("localities", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        row(list, 0).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
