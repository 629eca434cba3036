/*
 * Drives the point of sale's main screen and its menu screens under Robolectric, checking what
 * they show against the Backend's data and what they write back to it. Most tests start from
 * home(), which logs in as point of sale 1004 and waits for the balances. menu() clicks an options
 * item and takes the screen it starts, and row() builds one row of a list. One test logs in as the
 * zone vendor instead, to walk every drawer section. Figures trace from 1004's saldo of 15000,
 * made of 12000 real balance and 3000 credit.
 */
package ar.com.garravex.infinito;

import static ar.com.garravex.infinito.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.activities.listas.ListaCuentaCorrienteActivity;
import ar.com.garravex.infinito.activities.login.LoginActivity;
import ar.com.garravex.infinito.activities.menu.AcercaDeActivity;
import ar.com.garravex.infinito.activities.menu.CambioClaveActivity;
import ar.com.garravex.infinito.activities.menu.DetalleSaldoActivity;
import ar.com.garravex.infinito.activities.menu.MensajesActivity;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Data;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /** The point of sale's main screen once the home screen has its balances. */
    private static MainActivity home() {
        MainActivity main = App.puntoDeVenta();
        // The balance text stays empty until the home load has finished, so tests wait for it
        // before reading figures.
        App.waitFor("the balances", () -> text(main, R.id.tvSaldo).length() > 0);
        return main;
    }

    private static <T extends Activity> T menu(MainActivity main, int item, Class<T> screen) {
        // Clicks the options item on the main screen and returns the activity it starts, typed as
        // the expected screen.
        shadowOf(main).clickMenuItem(item);
        return App.follow(screen);
    }

    /** A row of a screen's list as the list's adapter draws it. */
    private static View row(ListView list, int position) {
        // Waits only for the adapter to exist; the caller must ask for a position that the list
        // has.
        App.waitFor("the list", () -> list.getAdapter() != null);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void mainScreenOpensEachSectionItsMenuScreensAndLogsOff() {
        // a zone vendor: every section has accounts below it to work on
        MainActivity main = App.vendedor();
        // Each drawer entry in SECCIONES must show its fragment class in the container and set the
        // screen title to its key.
        for (Map.Entry<String, Class<? extends Fragment>> seccion : MainActivity.SECCIONES.entrySet()) {
            App.section(main, seccion.getKey());
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(seccion.getValue(), shown.getClass());
            assertEquals(seccion.getKey(), main.getTitle());
            // The loop moves on only once no progress dialog is showing, so each section's first
            // load has finished before the next section is opened.
            App.waitFor("the section's first load", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                    || !ShadowDialog.getLatestDialog().isShowing());
        }
        int[] items = {R.id.detalleSaldo, R.id.mensajes, R.id.cambioClave, R.id.acercaDe};
        Class<?>[] screens = {DetalleSaldoActivity.class, MensajesActivity.class, CambioClaveActivity.class, AcercaDeActivity.class};
        for (int i = 0; i < items.length; i++) {
            // getNextStartedActivity also removes the started activity from the queue, so each
            // item is checked against the screen it started.
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Logging off starts the login screen and finishes the main screen.
        menu(main, R.id.cerrarSesion, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeShowsTheAccountAndRefreshesItsBalance() throws Exception {
        MainActivity main = home();
        // The balance of 15000 is the real 12000 plus the 3000 of credit.
        assertEquals("$ 15000.00", text(main, R.id.tvSaldo));
        assertEquals("$ 12000.00", text(main, R.id.tvSaldoReal));
        assertEquals("$ 3000.00", text(main, R.id.tvCredito));
        assertEquals("Kiosco San Martin '1004'", text(main, R.id.tvNombreCuenta));
        assertEquals("kiosco01", text(main, R.id.tvTerminal));
        // no accounts below a point of sale: the drawer leaves out the sections that work on them
        ListView secciones = (ListView) main.findViewById(R.id.lvSecciones);
        StringBuilder ofrecidas = new StringBuilder();
        for (int i = 0; i < secciones.getAdapter().getCount(); i++) {
            ofrecidas.append(secciones.getAdapter().getItem(i)).append("; ");
        }
        assertEquals("Inicio; Solicitud de saldo; Pines; Últimos pines; Cobro de facturas; Operaciones; Listados; "
                + "Mis depósitos; Recargas; Estacionar Junín; ", ofrecidas.toString());
        // Once home has loaded, every message of 1004 has idestado 2.
        for (JSONObject m : Backend.data().mensajes("1004")) {
            assertEquals(2, m.getInt("idestado"));
        }

        Data d = Backend.data();
        // After a 500 sale and an overdraft of 250.5, refreshing must show 15000 − 500 + 250.5 =
        // 14750.50.
        d.mover(d.account("1004"), -500, "Venta", "");
        d.descubiertos.put("1004", new double[] {250.5, 0});
        shadowOf(main).clickMenuItem(R.id.actualizar);
        App.waitFor("the new balance with the overdraft", () -> text(main, R.id.tvSaldo).equals("$ 14750.50"));
    }

    @Test
    public void homeHidesTheCreditOfAnAccountWithoutCredit() {
        MainActivity main = App.mainScreen("belgrano01", "4321", "belgrano", "belgrano1");
        // Belgrano's balance is 8000 and, with no credit, the rl3 row is hidden.
        App.waitFor("the balances", () -> text(main, R.id.tvSaldo).equals("$ 8000.00"));
        assertEquals(View.GONE, main.findViewById(R.id.rl3).getVisibility());
    }

    @Test
    public void changedKeyIsCheckedAndThenLogsIn() {
        MainActivity main = home();
        CambioClaveActivity screen = menu(main, R.id.cambioClave, CambioClaveActivity.class);
        // A wrong current key is refused with a dialog before the new key is looked at.
        App.type(screen, R.id.edtPasswd, "otra1");
        App.type(screen, R.id.edtNewPasswd, "Nueva1");
        App.type(screen, R.id.edtNewPasswdRep, "Nueva1");
        App.click(screen, R.id.btnDoChangePwd);
        App.press(App.dialog("La clave actual es incorrecta"), DialogInterface.BUTTON_POSITIVE);

        App.type(screen, R.id.edtPasswd, "kiosco1");
        // The four-letter key abcd is refused; the repeat field still holds Nueva1 from the first
        // attempt.
        App.type(screen, R.id.edtNewPasswd, "abcd");
        App.click(screen, R.id.btnDoChangePwd);
        App.press(App.dialog("al menos 4 caracteres"), DialogInterface.BUTTON_POSITIVE);

        // Only the new-key field is typed again, so it matches the repeat field still holding
        // Nueva1.
        App.type(screen, R.id.edtNewPasswd, "Nueva1");
        App.click(screen, R.id.btnDoChangePwd);
        App.press(App.dialog("Clave cambiada correctamente"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());

        LoginActivity login = menu(main, R.id.cerrarSesion, LoginActivity.class);
        // Logging in with the new key must reach the main screen, which shows that the change was
        // stored.
        App.login(login, null, "kiosco", "Nueva1", false);
        App.follow(MainActivity.class);
    }

    @Test
    public void balanceBreakdownListsTheAccountsAmounts() {
        MainActivity main = home();
        DetalleSaldoActivity screen = menu(main, R.id.detalleSaldo, DetalleSaldoActivity.class);
        View first = row((ListView) screen.findViewById(R.id.lvLista), 0);
        // The breakdown's first row is the real balance of 12000, and the list has three rows.
        assertEquals("Saldo real", text(first, R.id.tvNombre));
        assertEquals("$ 12000.00", text(first, R.id.tvMonto));
        assertEquals(3, ((ListView) screen.findViewById(R.id.lvLista)).getAdapter().getCount());
    }

    @Test
    public void inboxListsReadsFromTheServerAndDeletes() throws Exception {
        MainActivity main = home();
        // The backend's second message gets HTML with an image; the top row's message later shows
        // it, so the list puts that message first.
        Backend.data().mensajes("1004").get(1).put("texto", "@img <img src='mayo.png'>");
        MensajesActivity screen = menu(main, R.id.mensajes, MensajesActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.lv_mensajes);
        View newest = row(list, 0);
        assertEquals("Nueva promocion", text(newest, R.id.tvAsunto));
        assertEquals("2024-05-03", text(newest, R.id.tvFecha));

        newest.findViewById(R.id.rlItemMensaje).performClick();
        // The message opens in a dialog holding a WebView, which appears after the click has been
        // processed.
        App.waitFor("the message", () -> ShadowDialog.getLatestDialog().findViewById(R.id.wvMensaje) != null);
        WebView texto = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.wvMensaje);
        // The assertion reads the HTML handed to loadDataWithBaseURL, which must still contain the
        // image source.
        assertTrue(shadowOf(texto).getLastLoadDataWithBaseURL().data.contains("mayo.png"));
        ShadowDialog.getLatestDialog().dismiss();

        // Robolectric hands receivers its base context, not the activity, so the list rebuilt on the
        // reading's broadcast can't show a support dialog here; the inbox is opened again, as a user would.
        screen.finish();
        list = (ListView) menu(main, R.id.mensajes, MensajesActivity.class).findViewById(R.id.lv_mensajes);
        // Deleting the second row must leave one row, the Nueva promocion message.
        row(list, 1).findViewById(R.id.ivContextMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llEliminarMensaje).performClick();
        // list was reassigned above, so the lambda below needs this final copy.
        ListView after = list;
        App.waitFor("the list without it", () -> after.getAdapter().getCount() == 1);
        assertEquals("Nueva promocion", text(row(list, 0), R.id.tvAsunto));
        // Deleting the last one, in the inbox opened again, empties the list
        ListView last = (ListView) menu(main, R.id.mensajes, MensajesActivity.class).findViewById(R.id.lv_mensajes);
        row(last, 0).findViewById(R.id.ivContextMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.llEliminarMensaje).performClick();
        App.waitFor("the empty inbox", () -> last.getAdapter().getCount() == 0);
    }

    @Test
    public void aboutShowsTheVersion() {
        AcercaDeActivity screen = menu(home(), R.id.acercaDe, AcercaDeActivity.class);
        // The about screen must show version 1.0.
        assertEquals("Versión: 1.0", text(screen, R.id.tv_version_app));
    }

    @Test
    public void balanceRequestIsRecorded() {
        MainActivity main = home();
        App.section(main, "Solicitud de saldo");
        // Saving an empty form only raises a toast.
        App.click(main, R.id.btnGuardar);
        assertEquals("Faltan completar campos", ShadowToast.getTextOfLatestToast());

        // A zero amount is refused with a dialog and no request is recorded.
        App.type(main, R.id.et_monto, "0");
        App.type(main, R.id.et_motivo, "Fin de semana largo");
        App.click(main, R.id.btnGuardar);
        App.press(App.dialog("El monto debe ser mayor a cero"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Backend.data().balanceRequests.isEmpty());

        App.type(main, R.id.et_monto, "2500");
        App.type(main, R.id.et_motivo, "Fin de semana largo");
        App.click(main, R.id.btnGuardar);
        App.dialog("Solicitud realizada correctamente");
        // The stored request carries account 1004, the amount and the reason, and the amount field
        // is cleared afterwards.
        Data.BalanceRequest pedido = Backend.data().balanceRequests.get(0);
        assertEquals("1004", pedido.idCliente);
        assertEquals(2500, pedido.monto, 0);
        assertEquals("Fin de semana largo", pedido.motivo);
        assertEquals("", text(main, R.id.et_monto));
    }

    @Test
    public void balanceRequestTakesADecimalComma() {
        MainActivity main = home();
        App.section(main, "Solicitud de saldo");
        // An amount with a decimal comma must be stored as 150.5.
        App.type(main, R.id.et_monto, "150,5");
        App.type(main, R.id.et_motivo, "Fin de semana largo");
        App.click(main, R.id.btnGuardar);
        App.dialog("Solicitud realizada correctamente");
        assertEquals(150.5, Backend.data().balanceRequests.get(0).monto, 0);
    }

    @Test
    public void ticketReachesThePairedPrinter() throws Exception {
        // The printer is set up before the main screen opens, and the status line then reports it
        // connected over Bluetooth.
        BluetoothDevice printer = App.impresora("MTP-II");

        MainActivity main = home();
        assertTrue(MainActivity.estadoPrintBluetooth);
        assertEquals("Impresora MTP-II: conectada (Bluetooth)", text(main, R.id.tvEstadoImpresora));

        // sendCommand is static, and its text must reach the printer byte for byte.
        MainActivity.sendCommand("TICKET 0001\n$ 100.00\n");
        assertEquals("TICKET 0001\n$ 100.00\n", App.impreso(printer));
    }

    @Test
    public void withoutPrinterTheStateIsOff() {
        MainActivity main = home();
        // With no printer, both static connection flags stay false.
        assertFalse(MainActivity.estadoPrintBluetooth);
        assertFalse(MainActivity.estadoPrintUSB);
        assertEquals("Impresora: sin conexión", text(main, R.id.tvEstadoImpresora));
    }

    @Test
    public void currentAccountListsTheMovementsFromHome() throws Exception {
        MainActivity main = home();
        Data d = Backend.data();
        // A new voucher number serves as the movement's reference, which the detail dialog must
        // show.
        String nro = d.nuevoComprobante();
        d.mover(d.account("1004"), -500, "Venta recarga", nro);
        main.findViewById(R.id.rl).performClick();
        ListaCuentaCorrienteActivity screen = App.follow(ListaCuentaCorrienteActivity.class);
        // The 500 sale must appear as the list's first movement.
        View movimiento = row((ListView) screen.findViewById(R.id.lvLista), 0);
        assertEquals("Venta recarga", text(movimiento, R.id.tvTipo));
        assertEquals("$ -500.00", text(movimiento, R.id.tvImporte));

        movimiento.findViewById(R.id.rlContent).performClick();
        Dialog detalle = ShadowDialog.getLatestDialog();
        // The detail's saldo is 15000 after the 500 sale, giving 14500.
        assertEquals("$ 14500.00", ((TextView) detalle.findViewById(R.id.tvSaldo)).getText().toString());
        assertEquals(nro, ((TextView) detalle.findViewById(R.id.tvReferencia)).getText().toString());
    }
}
