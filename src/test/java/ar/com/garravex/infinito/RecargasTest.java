/*
 * Robolectric tests of the recharge menu and each recharge form, run after logIn puts the point of
 * sale on the main screen's Recargas section. A test opens a form through its tile, fills fields
 * by id, and either checks the form's refusal (toast or dialog) or calls sell, which confirms,
 * waits for the ticket and compares account 1004's balance and the last recorded operation before
 * and after. Lost replies are simulated in two ways: by pointing the session's environment URL at
 * an unreachable address, or by routing it through the local proxy from perdiendo, which lets the
 * backend complete a call but answers 500. Those tests restore the URL at set points so that each
 * retry the app makes reaches the backend.
 */
package ar.com.garravex.infinito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.activities.login.LoginActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaAntinaActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaCelularActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaDirecTVActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaEdenorActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaEstacionamientoCordobaActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaEstacionamientoJuninActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaGranDTActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaPaySafeCardActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaReSimpleActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaReSimpleExtraccionActivity;
import ar.com.garravex.infinito.activities.recargas.RecargaSubeActivity;
import ar.com.garravex.infinito.activities.recargas.VentaSaldoSoluParkingActivity;
import ar.com.garravex.infinito.classes.Articulo;
import ar.com.garravex.infinito.helpers.SessionManager;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The recharge menu and the recharge forms, from the main screen's "Recargas" section. */
@RunWith(RobolectricTestRunner.class)
public class RecargasTest {

    /**
     * Set by logIn and used by lista to find the recharge list on this screen.
     */
    private MainActivity main;

    /** The point of sale logs in with one more, disabled, recharge article and SUBE Interior without fixed amounts. */
    @Before
    public void logIn() throws Exception {
        LoginActivity login = App.registerTerminal("kiosco01", "1234");
        JSONArray articulos = Backend.data().articulos;
        // The toString round trip copies article 1 so the new entry does not share or change the
        // original; idestado "2" makes it the disabled article, and with orden 99 the menu test
        // expects it after the thirteen listed tiles.
        articulos.put(new JSONObject(articulo("1").toString()).put("id", "99").put("name", "Recarga Personal")
                .put("idestado", "2").put("orden", 99));
        // articulo returns the backend's live object, so this empties article 28's fixed amounts
        // in place, which is what lets subeCard sell a typed amount on the Interior form.
        articulo("28").put("montosfijos", new JSONArray());
        App.login(login, null, "kiosco", "kiosco1", false);
        main = App.follow(MainActivity.class);
        App.section(main, "Recargas");
    }

    @Test
    public void menuListsTheRechargesAndOpensTheirForms() {
        // The expected tiles in list order with the form each opens; both SUBE tiles open the same
        // activity class.
        Object[][] tiles = {
            {"Recarga Claro", RecargaCelularActivity.class}, {"Gran DT", RecargaGranDTActivity.class},
            {"DirecTV Prepago", RecargaDirecTVActivity.class}, {"Carga SUBE", RecargaSubeActivity.class},
            {"Carga SUBE Interior", RecargaSubeActivity.class}, {"PaySafeCard", RecargaPaySafeCardActivity.class},
            {"Edenor Prepago", RecargaEdenorActivity.class}, {"SoluParking", VentaSaldoSoluParkingActivity.class},
            {"Antina", RecargaAntinaActivity.class}, {"ReSimple Carga", RecargaReSimpleActivity.class},
            {"ReSimple Extraccion", RecargaReSimpleExtraccionActivity.class},
            {"Estacionamiento Junin", RecargaEstacionamientoJuninActivity.class},
            {"Estacionamiento Cordoba", RecargaEstacionamientoCordobaActivity.class}};
        ListView lista = lista();
        // One more than the table for the disabled Recarga Personal article added in logIn.
        assertEquals(tiles.length + 1, lista.getAdapter().getCount());
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(tiles[i][0], ((Articulo) lista.getAdapter().getItem(i)).getNombre());
            // The table holds Object, so the class needs an unchecked cast to satisfy open's type
            // parameter.
            @SuppressWarnings("unchecked")
            Activity form = open((String) tiles[i][0], (Class<Activity>) tiles[i][1]);
            // Each form receives the tapped Articulo as the serializable extra "articulo"; sell
            // later compares its id with the recorded operation.
            assertEquals(tiles[i][0], ((Articulo) form.getIntent().getSerializableExtra("articulo")).getNombre());
        }
        tile("Recarga Personal").performClick();
        // The disabled article must give the disabled-item dialog instead of a form.
        App.dialog("El articulo se encuentra inhabilitado");
    }

    @Test
    public void cellPhone() throws Exception {
        Activity form = open("Recarga Claro", RecargaCelularActivity.class);
        // Prefix 351 plus a six-digit number is 9 digits and the form refuses it with a toast;
        // with seven digits (10 in all) the sale goes through.
        fill(form, R.id.etPrefijo, "351", R.id.etNumero, "456789");
        App.click(form, R.id.btnRecargar);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("verifique que el numero"));
        fill(form, R.id.etNumero, "4567890", R.id.etImporte, "100");
        JSONObject op = sell(form, 100);
        assertEquals("351", op.getString("aux1"));
        assertEquals("4567890", op.getString("aux2"));
    }

    @Test
    public void granDT() throws Exception {
        Activity form = open("Gran DT", RecargaGranDTActivity.class);
        fill(form, R.id.etNDoc, "30111999");
        // An unknown document gives the not-registered dialog; the known one fills tv_cliente
        // asynchronously, so the test waits for the holder's name before typing the amount.
        App.click(form, R.id.llVerificar);
        App.dialog("El documento no se encuentra registrado");
        fill(form, R.id.etNDoc, "30111222");
        App.click(form, R.id.llVerificar);
        TextView cliente = (TextView) form.findViewById(R.id.tv_cliente);
        App.waitFor("the holder", () -> cliente.getText().toString().equals("Cliente: Pablo Sosa"));
        fill(form, R.id.et_importe, "150");
        JSONObject op = sell(form, 150);
        assertEquals("1", op.getString("aux1"));
        assertEquals("30111222", op.getString("aux2"));
    }

    @Test
    public void direcTV() throws Exception {
        Activity form = open("DirecTV Prepago", RecargaDirecTVActivity.class);
        // 20000 is refused with the insufficient-balance dialog for this account, while 500 goes
        // through on the same form.
        fill(form, R.id.etNumeroTarjeta, "001234567890", R.id.etImporte, "20000");
        confirm(form);
        App.dialog("Saldo insuficiente");
        fill(form, R.id.etImporte, "500");
        assertEquals("001234567890", sell(form, 500).getString("aux1"));
    }

    @Test
    public void subeCard() throws Exception {
        Activity form = open("Carga SUBE", RecargaSubeActivity.class);
        // The two card numbers differ only in the last digit; the form refuses the first with a
        // toast before any confirmation dialog.
        fill(form, R.id.etNumeroTarjeta, "6061267800123456");
        App.click(form, R.id.btnRecargar);
        assertEquals("La tarjeta ingresada no es válida", ShadowToast.getTextOfLatestToast());
        fill(form, R.id.etNumeroTarjeta, "6061267800123455");
        assertEquals("6061267800123455", sell(form, 100).getString("aux1"));
        // Once the ticket is closed another card goes at the same first amount
        App.press(App.dialog("INFINITO"), DialogInterface.BUTTON_NEGATIVE);
        fill(form, R.id.etNumeroTarjeta, "6061267800123679");
        assertEquals("6061267800123679", sell(form, 100).getString("aux1"));
        // Without fixed amounts the typed amount is sold, with the local decimal comma
        form = open("Carga SUBE Interior", RecargaSubeActivity.class);
        // The amount is typed with a decimal comma and must be sold as 250.5.
        fill(form, R.id.etNumeroTarjeta, "6061267800123455", R.id.etImporte, "250,50");
        sell(form, 250.5);
    }

    @Test
    public void paySafeCard() throws Exception {
        Activity form = open("PaySafeCard", RecargaPaySafeCardActivity.class);
        ((Spinner) form.findViewById(R.id.sp_importe)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        sell(form, 2000);
    }

    @Test
    public void edenor() throws Exception {
        Activity form = open("Edenor Prepago", RecargaEdenorActivity.class);
        fill(form, R.id.etImporte, "300");
        // Comparing dialog identity shows that without a card number the click opens no new
        // dialog, not even the confirmation.
        Dialog before = ShadowDialog.getLatestDialog();
        App.click(form, R.id.btnRecargar);
        assertTrue(ShadowDialog.getLatestDialog() == before);
        fill(form, R.id.etNumeroTarjeta, "98765432101");
        sell(form, 300);
    }

    @Test
    public void soluParking() throws Exception {
        Activity form = open("SoluParking", VentaSaldoSoluParkingActivity.class);
        fill(form, R.id.etPrefijo, "11", R.id.etNumero, "23456789", R.id.etPatente, "AB123CD");
        App.click(form, R.id.btnRecargar);
        // With phone and plate filled but no amount the form refuses with a toast; the plate later
        // travels in the operation's aux3.
        assertEquals("ERROR: verifique el importe", ShadowToast.getTextOfLatestToast());
        fill(form, R.id.etImporte, "200");
        assertEquals("AB123CD", sell(form, 200).getString("aux3"));
    }

    @Test
    public void antina() throws Exception {
        Activity form = open("Antina", RecargaAntinaActivity.class);
        // A zero amount passes the form and is refused at the confirmation step with a dialog.
        fill(form, R.id.etNumeroTarjeta, "5551234", R.id.etImporte, "0");
        confirm(form);
        App.dialog("El importe debe ser mayor a cero");
        fill(form, R.id.etImporte, "350");
        sell(form, 350);
    }

    @Test
    public void reSimple() throws Exception {
        Activity form = open("ReSimple Carga", RecargaReSimpleActivity.class);
        fill(form, R.id.etDNI, "28999888", R.id.et_importe, "400,50");
        App.click(form, R.id.btnRecargar);
        // Without a verified document the sale is refused; after verification aux1 carries RS7781
        // for that document.
        assertEquals("Falta verificar documento", ShadowToast.getTextOfLatestToast());
        verificarReSimple(form);
        assertEquals("RS7781", sell(form, 400.5).getString("aux1"));
    }

    @Test
    public void reSimpleExtraccion() throws Exception {
        Activity form = open("ReSimple Extraccion", RecargaReSimpleExtraccionActivity.class);
        fill(form, R.id.etDNI, "11222333");
        App.click(form, R.id.llVerificar);
        App.dialog("El documento no se encuentra registrado");
        fill(form, R.id.etDNI, "28999888", R.id.et_importe, "600");
        verificarReSimple(form);
        // The extraction form sells article 44, which is checked directly since aux fields are not
        // asserted here.
        assertEquals("44", sell(form, 600).getString("idarticulo"));
    }

    @Test
    public void juninParking() throws Exception {
        Activity form = open("Estacionamiento Junin", RecargaEstacionamientoJuninActivity.class);
        Spinner zonas = (Spinner) form.findViewById(R.id.sp_zona);
        App.waitFor("the zones", () -> zonas.getAdapter() != null);
        // Item 0 is the placeholder, so index 1 is the first real zone; idling delivers the
        // selection before the minutes are typed.
        assertEquals("Seleccione zona", zonas.getAdapter().getItem(0));
        zonas.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        fill(form, R.id.etPatente, "AB123CD", R.id.etMinutos, "90");
        App.click(form, R.id.btn_vender_parking);
        // 90 minutes is refused by a toast, 120 is accepted, and the confirmation shows the 120.00
        // the balance then falls by.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Los minutos deben ser"));
        double saldo = saldo();
        fill(form, R.id.etMinutos, "120");
        App.click(form, R.id.btn_vender_parking);
        App.press(App.dialog("descontando 120.00 de su saldo"), DialogInterface.BUTTON_POSITIVE);
        App.dialog("ESTACIONAMIENTO REALIZADO");
        assertEquals(saldo - 120, saldo(), 0.001);
        // Junín records the plate under patente instead of an aux field.
        assertEquals("AB123CD", last().getString("patente"));
    }

    /** Junín retries: a lost price reply reruns the calculation, a lost sale reply reruns the sale. */
    @Test
    public void juninRetriesWhatFailed() throws Exception {
        Activity form = open("Estacionamiento Junin", RecargaEstacionamientoJuninActivity.class);
        Spinner zonas = (Spinner) form.findViewById(R.id.sp_zona);
        App.waitFor("the zones", () -> zonas.getAdapter() != null);
        // Zone 2 with 60 minutes is priced at 40.00 in the confirmation below.
        zonas.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        fill(form, R.id.etPatente, "XYZ987", R.id.etMinutos, "60");
        SessionManager session = new SessionManager(form);
        String url = session.getUrlAmbiente();
        // An unreachable URL makes the price request fail; it is set back before each retry press
        // so the retry reaches the backend, then broken again to make the sale request fail as
        // well.
        session.setUrlAmbiente("http://127.0.0.1:9/api/");
        App.click(form, R.id.btn_vender_parking);
        AlertDialog perdida = App.dialog("Error de conexión");
        session.setUrlAmbiente(url);
        // The retry after the lost price reply reruns the calculation and shows the confirmation;
        // the retry after the lost sale reply completes the sale.
        App.press(perdida, DialogInterface.BUTTON_POSITIVE);
        AlertDialog confirmacion = App.dialog("descontando 40.00 de su saldo");
        session.setUrlAmbiente("http://127.0.0.1:9/api/");
        App.press(confirmacion, DialogInterface.BUTTON_POSITIVE);
        perdida = App.dialog("Error de conexión");
        session.setUrlAmbiente(url);
        App.press(perdida, DialogInterface.BUTTON_POSITIVE);
        App.dialog("ESTACIONAMIENTO REALIZADO");
        assertEquals("XYZ987", last().getString("patente"));
    }

    @Test
    public void cordobaParking() throws Exception {
        Activity form = open("Estacionamiento Cordoba", RecargaEstacionamientoCordobaActivity.class);
        fill(form, R.id.etPrefijo, "351", R.id.etNumero, "4567890", R.id.etPatente, "AB12");
        App.click(form, R.id.btnRecargar);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("la patente"));
        fill(form, R.id.etPatente, "AB123CD");
        JSONObject op = sell(form, 50);
        assertFalse(op.getString("nrotransaccionexterno").isEmpty());
    }

    /** Córdoba: a sale whose reply is lost is found by its number in the status check, which shows its ticket. */
    @Test
    public void lostReplyIsFoundByItsNumber() throws Exception {
        Activity form = open("Estacionamiento Cordoba", RecargaEstacionamientoCordobaActivity.class);
        fill(form, R.id.etPrefijo, "351", R.id.etNumero, "4567890", R.id.etPatente, "AB123CD");
        SessionManager session = new SessionManager(form);
        // The backend really performs VenderRecarga but the app sees a 500, so it must find the
        // sale through its status check; Imprimir on the ticket and a single 50 drop in balance
        // show the sale was found, not repeated.
        HttpServer proxy = perdiendo(session.getUrlAmbiente(), "Operaciones/VenderRecarga");
        try {
            session.setUrlAmbiente("http://127.0.0.1:" + proxy.getAddress().getPort() + "/api/");
            double saldo = saldo();
            confirm(form);
            assertTrue(App.dialog("INFINITO").getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals("Imprimir"));
            assertEquals(saldo - 50, saldo(), 0.001);
        } finally {
            proxy.stop(0);
        }
    }

    /** Gran DT: when the sale's reply and then its status check's reply are lost, Reintentar checks that sale again and sells no second one. */
    @Test
    public void granDTRetryChecksThePendingSaleAgain() throws Exception {
        Activity form = open("Gran DT", RecargaGranDTActivity.class);
        fill(form, R.id.etNDoc, "30111222");
        App.click(form, R.id.llVerificar);
        TextView cliente = (TextView) form.findViewById(R.id.tv_cliente);
        App.waitFor("the holder", () -> cliente.getText().toString().equals("Cliente: Pablo Sosa"));
        fill(form, R.id.et_importe, "150");
        SessionManager session = new SessionManager(form);
        String url = session.getUrlAmbiente();
        // Both the sale's reply and the status check's reply are lost; the URL is restored before
        // Reintentar so the second check reaches the backend directly.
        HttpServer proxy = perdiendo(url, "Operaciones/VenderRecarga", "Operaciones/VerificarEstadoRecargaCodigoExterno");
        try {
            session.setUrlAmbiente("http://127.0.0.1:" + proxy.getAddress().getPort() + "/api/");
            double saldo = saldo();
            int ventas = Backend.data().operaciones.size();
            confirm(form);
            AlertDialog perdida = App.dialog("Error de conexión");
            session.setUrlAmbiente(url);
            App.press(perdida, DialogInterface.BUTTON_POSITIVE);
            assertEquals("Imprimir", App.dialog("INFINITO").getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals(saldo - 150, saldo(), 0.001);
            // Exactly one new operation shows the retry checked the pending sale again and did not
            // sell a second one.
            assertEquals(ventas + 1, Backend.data().operaciones.size());
        } finally {
            proxy.stop(0);
        }
    }

    /** A proxy to the backend that answers HTTP 500 to those methods after the backend has done them. */
    private static HttpServer perdiendo(String url, String... metodos) throws Exception {
        // Port 0 lets the system pick a free port, read back by the tests through
        // getAddress().getPort(); no executor is set, so requests are handled one at a time on the
        // server's own thread.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // url must end in /api/ like the app's base, for example base plus
            // Operaciones/VenderRecarga.
            String path = ex.getRequestURI().getPath().substring("/api/".length());
            HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
            // Writing a body makes HttpURLConnection send a POST; the Token header is copied so
            // the backend accepts the forwarded call.
            c.setDoOutput(true);
            c.setRequestProperty("Token", ex.getRequestHeaders().getFirst("Token"));
            c.getOutputStream().write(body);
            byte[] reply = c.getInputStream().readAllBytes();
            // The status is chosen only after the backend has replied, so listed methods still
            // take effect and even send their body, yet the app sees a failure.
            ex.sendResponseHeaders(Arrays.asList(metodos).contains(path) ? 500 : 200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        proxy.start();
        return proxy;
    }

    /**
     * The adapter is set once the articles load asynchronously, so callers wait for it before
     * reading items.
     */
    private ListView lista() {
        ListView lista = (ListView) main.findViewById(R.id.lvArticulosRecargas);
        App.waitFor("the recharge articles", () -> lista.getAdapter() != null);
        return lista;
    }

    private View tile(String nombre) {
        ListView lista = lista();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (((Articulo) lista.getAdapter().getItem(i)).getNombre().equals(nombre)) {
                // Builds a fresh row view for that position instead of finding one on screen;
                // callers click that view. A missing name fails with an AssertionError.
                return lista.getAdapter().getView(i, null, lista);
            }
        }
        throw new AssertionError("no tile " + nombre);
    }

    private <T extends Activity> T open(String nombre, Class<T> form) {
        tile(nombre).performClick();
        return App.follow(form);
    }

    /**
     * Takes alternating view id and text; an odd count or swapped order fails with an index or
     * cast exception.
     */
    private static void fill(Activity form, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            App.type(form, (Integer) idsAndTexts[i], (String) idsAndTexts[i + 1]);
        }
    }

    /**
     * Every recharge form here confirms through btnRecargar and a dialog whose text begins with
     * this question.
     */
    private static void confirm(Activity form) {
        App.click(form, R.id.btnRecargar);
        App.press(App.dialog("¿Desea confirmar la recarga"), DialogInterface.BUTTON_POSITIVE);
    }

    /** Confirms the sale: the ticket shows and the account's balance drops by the amount; returns the recorded operation. */
    private static JSONObject sell(Activity form, double importe) throws Exception {
        // Balances are compared within 0.001, so a typed 250,50 must drop the balance by 250.5 and
        // be recorded as importe 250.5.
        double saldo = saldo();
        confirm(form);
        assertTrue(App.dialog("INFINITO").isShowing());
        assertEquals(saldo - importe, saldo(), 0.001);
        JSONObject op = last();
        assertEquals(importe, op.getDouble("importe"), 0.001);
        assertEquals(((Articulo) form.getIntent().getSerializableExtra("articulo")).getId(), op.getString("idarticulo"));
        return op;
    }

    private static void verificarReSimple(Activity form) {
        App.click(form, R.id.llVerificar);
        TextView cliente = (TextView) form.findViewById(R.id.tv_cliente);
        App.waitFor("the ReSimple user", () -> cliente.getText().toString().equals("Usuario: Lucia Fernandez"));
    }

    private static double saldo() {
        return Backend.data().account("1004").saldo;
    }

    private static JSONObject last() {
        List<JSONObject> ops = Backend.data().operaciones;
        // Asserting on null when the list is empty makes a missing operation fail as an assertion
        // instead of an index error.
        assertNotNull(ops.isEmpty() ? null : ops);
        return ops.get(ops.size() - 1);
    }

    /**
     * Returns the backend's own JSONObject, so callers' puts change the catalogue the app will
     * load.
     */
    private static JSONObject articulo(String id) throws Exception {
        JSONArray articulos = Backend.data().articulos;
        for (int i = 0; i < articulos.length(); i++) {
            if (articulos.getJSONObject(i).getString("id").equals(id)) {
                return articulos.getJSONObject(i);
            }
        }
        throw new AssertionError("no article " + id);
    }
}
