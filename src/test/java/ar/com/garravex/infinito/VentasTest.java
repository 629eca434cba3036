/*
 * Drives the sales screens under Robolectric and checks each one against Backend.data(). The tests
 * cover selling and reselling a PIN, reprinting from the reprint requests and from the last PINs,
 * paying a bill by barcode or by typed fields, and querying operations. Each test starts from
 * App.puntoDeVenta or App.vendedor, and most confirm the screen's work through the account 1004
 * balance or the first entry of the operations list. The helpers fill the dialogs the screens
 * open, finding the first EditText in each. They also hand the result of each list screen, which
 * runs as its own activity, back to MainActivity through receiveResult.
 */
package ar.com.garravex.infinito;

import static ar.com.garravex.infinito.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.activities.listas.ListaArticulosActivity;
import ar.com.garravex.infinito.activities.listas.ListaFacturasActivity;
import ar.com.garravex.infinito.activities.listas.ListaOperacionesActivity;
import ar.com.garravex.infinito.activities.listas.ListaSolicitudesReimpresionActivity;
import ar.com.garravex.infinito.activities.login.LoginActivity;
import ar.com.garravex.infinito.activities.ventas.CobroFacturasManualActivity;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** PIN sales and reprints, bill payment, the operations query. */
@RunWith(RobolectricTestRunner.class)
public class VentasTest {

    /**
     * The balance of account 1004 is read straight from the backend data, so a test can compare it
     * with what the screen shows.
     */
    private static double saldo() {
        return Backend.data().account("1004").saldo;
    }

    @Test
    public void sellsAPinAndConfirmsTheSameSaleAgain() throws Exception {
        MainActivity main = App.puntoDeVenta();
        App.section(main, "Pines");
        Spinner articulos = (Spinner) main.findViewById(R.id.spArticulo);
        // The article spinner has no adapter until the PIN articles arrive; its selected item is
        // then the one btnVender sells.
        App.waitFor("the PIN articles", () -> articulos.getAdapter() != null);
        String articulo = articulos.getSelectedItem().toString();
        double antes = saldo();

        App.click(main, R.id.btnVender);
        AlertDialog ticket = App.dialog("PIN: ");
        // The sale is expected at index 0, and the balance must drop by exactly its importe,
        // within 0.001 to allow for double arithmetic.
        JSONObject op = Backend.data().operaciones.get(0);
        assertEquals(articulo, op.getString("articulo"));
        assertEquals(antes - op.getDouble("importe"), saldo(), 0.001);
        // Closing the ticket with the negative button keeps the same article selected, so the next
        // tap asks whether to sell it again.
        App.press(ticket, DialogInterface.BUTTON_NEGATIVE);

        App.click(main, R.id.btnVender);
        App.press(App.dialog("¿Desea venderlo nuevamente?"), DialogInterface.BUTTON_POSITIVE);
        App.dialog("PIN: ");
        // Confirming resells the article, so the backend now holds two operations.
        assertEquals(2, Backend.data().operaciones.size());
    }

    @Test
    public void reprintsAPinFromTheReprintRequests() throws Exception {
        MainActivity main = venderPin();
        App.click(main, R.id.btnSolicitudesDeReimpresion);
        ListaSolicitudesReimpresionActivity lista = App.follow(ListaSolicitudesReimpresionActivity.class);
        View fila = fila((ListView) lista.findViewById(R.id.lvLista));
        // A fresh sale appears in the request list with a reprint available.
        assertEquals("Reimpresion disponible", text(fila, R.id.tvEstadoSolicitud));

        fila.findViewById(R.id.btnReimprimir).performClick();
        motivo("Papel atascado");
        App.dialog("REIMPRESION");
        // Once the reason is given, the sale's estadosolicitudid is expected to become 2.
        assertEquals("2", Backend.data().operaciones.get(0).getString("estadosolicitudid"));
    }

    @Test
    public void reprintsOneOfTheLastPinsOnThePrinterChosen() throws Exception {
        MainActivity main = venderPin();
        App.section(main, "Últimos pines");
        View fila = fila((ListView) main.findViewById(R.id.lvLista));
        // The first row of the last PINs shows the sale's receipt number.
        assertEquals(Backend.data().operaciones.get(0).getString("nrocomprobante"), text(fila, R.id.tvComprobante));

        fila.findViewById(R.id.btnReimprimir).performClick();
        motivo("Cliente lo perdio");
        // Accepting the reprint and then the next dialog sends the ticket to a printer. No printer
        // is set up with App.impresora in this test, so the expected outcome is the no-printers
        // toast.
        App.press(App.dialog("REIMPRESION"), DialogInterface.BUTTON_POSITIVE);
        App.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        App.waitFor("the printer answer", () -> "No se encontraron impresoras conectadas".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void paysABillByItsBarcodeAndRefreshesTheBalance() throws Exception {
        MainActivity main = App.puntoDeVenta();
        App.section(main, "Cobro de facturas");
        // The available balance starts at 15000.00.
        assertEquals("$ 15000.00", text(main, R.id.tvSaldoDisponible));
        empresa(main, "Edesur");

        App.type(main, R.id.etCodigoDeBarras, "7010001234567000012505001");
        App.click(main, R.id.btnValidarCodigoDeBarra);
        ListaFacturasActivity facturas = App.follow(ListaFacturasActivity.class);
        View factura = fila((ListView) facturas.findViewById(R.id.lvLista));
        assertEquals("Edesur - Cliente 1234567 - Vto 10/06", text(factura, R.id.tvDescripcion));
        // A printer is registered before paying, so the approved ticket can be read back with
        // App.impreso and matched against the operation's ticket text.
        BluetoothDevice impresora = App.impresora("impresora");
        factura.performClick();
        App.press(App.dialog("¿Desea realizar la cobranza indicada?"), DialogInterface.BUTTON_POSITIVE);
        App.press(App.dialog("Cobranza aprobada"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Backend.data().operaciones.get(0).getString("ticket"), App.impreso(impresora));
        // The bill list has already finished after the payment, so null skips the click and only
        // its result is handed back.
        elegir(main, facturas, null);

        // 15000 − 13749.50 = 1250.50 is charged. The available balance on screen is awaited
        // because it refreshes only after the result reaches MainActivity.
        assertEquals(13749.5, saldo(), 0.001);
        App.waitFor("the refreshed balance", () -> text(main, R.id.tvSaldoDisponible).equals("$ 13749.50"));
        assertEquals("$ 10749.50", text(main, R.id.tvSaldo));
    }

    @Test
    public void findsABillByTheDataTypedByHand() throws Exception {
        MainActivity main = App.puntoDeVenta();
        App.section(main, "Cobro de facturas");
        empresa(main, "Edesur");
        App.click(main, R.id.btnIngresoManual);
        CobroFacturasManualActivity manual = App.follow(CobroFacturasManualActivity.class);
        // ingresar opens each field's dialog through the field's view id, then checks that the
        // typed value shows in the field.
        ingresar(manual, 701, "7654321");
        ingresar(manual, 702, "890");
        ViewGroup campos = (ViewGroup) manual.findViewById(R.id.llIm);
        // The last child of the field container is tapped to run the search.
        campos.getChildAt(campos.getChildCount() - 1).performClick();

        ListaFacturasActivity facturas = App.follow(ListaFacturasActivity.class);
        View factura = fila((ListView) facturas.findViewById(R.id.lvLista));
        assertEquals("Edesur - Cliente 7654321 - Vto 12/06", text(factura, R.id.tvDescripcion));
        factura.performClick();
        App.press(App.dialog("¿Desea realizar la cobranza indicada?"), DialogInterface.BUTTON_POSITIVE);
        App.dialog("Cobranza aprobada");
        // The charge equals the 890 typed into the second field: 15000 − 890 = 14110.
        assertEquals(15000 - 890, saldo(), 0.001);
    }

    @Test
    public void listsTheOperationsAndReprintsATicket() throws Exception {
        MainActivity main = venderPin();
        JSONObject venta = Backend.data().operaciones.get(0);
        App.section(main, "Operaciones");
        App.click(main, R.id.btnFiltrar);

        ListaOperacionesActivity lista = App.follow(ListaOperacionesActivity.class);
        View fila = fila((ListView) lista.findViewById(R.id.lvLista));
        // The operation row shows the sold article and an approved state.
        assertEquals(venta.getString("articulo"), text(fila, R.id.tvArticulo));
        assertEquals("Aprobada", text(fila, R.id.tvEstado));
        fila.findViewById(R.id.btnSolicitarReimpresion).performClick();
        AlertDialog ticket = App.dialog("REIMPRESION");
        // The reprint dialog's message must contain the sold PIN.
        assertTrue(((TextView) ticket.findViewById(android.R.id.message)).getText().toString().contains(venta.getString("pin")));
    }

    @Test
    public void aPrefixAndNumberOtherThanTenDigitsIsNotQueried() {
        MainActivity main = App.puntoDeVenta();
        App.section(main, "Operaciones");
        App.type(main, R.id.etPrefijo, "351");
        App.type(main, R.id.etNumero, "12345");
        // 351 plus 12345 is eight digits, not ten, so a toast refuses the query and no activity is
        // started.
        App.click(main, R.id.btnFiltrar);
        assertEquals("ERROR: verifique el numero ingresado", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aBillCompanyTypedButNotPickedIsNotValidated() {
        MainActivity main = App.puntoDeVenta();
        App.section(main, "Cobro de facturas");
        App.type(main, R.id.etEmpresa, "Edesur");
        App.type(main, R.id.etCodigoDeBarras, "7010001234567000012505001");
        // The company is typed but not picked from the article list as empresa does, so validation
        // stops at the missing-fields toast.
        App.click(main, R.id.btnValidarCodigoDeBarra);
        assertEquals("Faltan completar campos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOperationsArticleSearchOffersOnlyTheArticlesOfTheAccountInUse() {
        MainActivity vendedor = App.vendedor();
        // Logs the seller out and back in at account 1002 with the region role; the accounts
        // spinner must be loaded before App.login uses it.
        shadowOf(vendedor).clickMenuItem(R.id.cerrarSesion);
        LoginActivity login = App.follow(LoginActivity.class);
        App.waitFor("the accounts", () -> ((Spinner) login.findViewById(R.id.sp_cuentas)).getAdapter() != null);
        App.login(login, "1002", "region", "region1", false);
        MainActivity main = App.follow(MainActivity.class);
        App.section(main, "Operaciones");
        App.type(main, R.id.etarticulo, "Claro");
        App.click(main, R.id.llBuscar);

        ListaArticulosActivity articulos = App.follow(ListaArticulosActivity.class);
        ListView lista = (ListView) articulos.findViewById(R.id.lvLista);
        assertEquals("Recarga Claro", text(fila(lista), R.id.tvNombre));
        // Only one article matches the typed search for account 1002.
        assertEquals(1, lista.getAdapter().getCount());
    }

    /** Logs in as the point of sale and sells the first PIN offered. */
    private static MainActivity venderPin() {
        MainActivity main = App.puntoDeVenta();
        App.section(main, "Pines");
        App.waitFor("the PIN articles", () -> ((Spinner) main.findViewById(R.id.spArticulo)).getAdapter() != null);
        App.click(main, R.id.btnVender);
        App.press(App.dialog("PIN: "), DialogInterface.BUTTON_NEGATIVE);
        return main;
    }

    private static View fila(ListView lista) {
        // Waits for a laid-out child rather than adapter items, because getChildAt returns only
        // rows the ListView has built; a click on such a row reaches its real listeners.
        App.waitFor("the list's first row", () -> lista.getChildCount() > 0);
        return lista.getChildAt(0);
    }

    /** Picks the bill company through the article list, as its search button does. */
    private static void empresa(MainActivity main, String nombre) {
        App.type(main, R.id.etEmpresa, nombre);
        App.click(main, R.id.llBuscar);
        ListaArticulosActivity articulos = App.follow(ListaArticulosActivity.class);
        // The first row's llItem is passed, so elegir clicks it, checks that the list finished and
        // hands back its result.
        elegir(main, articulos, fila((ListView) articulos.findViewById(R.id.lvLista)).findViewById(R.id.llItem));
        assertEquals(nombre, text(main, R.id.etEmpresa));
    }

    /** Taps a manual field and types its value into the dialog it opens. */
    private static void ingresar(Activity manual, int campo, String valor) {
        manual.findViewById(campo).performClick();
        // The latest dialog is the one the field's click opened; its input is found by searching
        // the window's view tree.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(valor);
        App.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Accepting the dialog stores the value in the field.
        assertEquals(valor, text(manual, campo));
    }

    /** Clicks a row of a screen started for a result (null: it already finished) and hands its result back. */
    private static void elegir(Activity main, Activity lista, View fila) {
        if (fila != null) {
            fila.performClick();
        }
        // The list must have finished itself, through the click or earlier, before its result code
        // and data are handed on.
        assertTrue(lista.isFinishing());
        shadowOf(main).receiveResult(lista.getIntent(), shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        // Idling runs whatever handling the result posted to the main thread, such as the balance
        // refresh that later checks wait for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the reprint reason into its dialog and accepts it. */
    private static void motivo(String motivo) {
        AlertDialog dialog = App.dialog("Ingrese el motivo de reimpresion");
        // The reason goes into the first EditText of the dialog's view tree.
        editText(dialog.getWindow().getDecorView()).setText(motivo);
        App.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * A depth-first search that returns the view itself if it is an EditText, otherwise the first
     * EditText among its children in child order, or null when the tree holds none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }
}
