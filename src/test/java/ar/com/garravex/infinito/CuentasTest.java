/*
 * Drives the zone vendor's screens under Robolectric and checks both what they show and the
 * account figures left in the Backend's data. Each test logs in with App.vendedor(), opens a
 * drawer section and moves through list screens by taking each started activity with App.follow.
 * Robolectric does not route a finished activity's result back to its caller, so the tests hand
 * results over with receiveResult. The assertions trace from fixed starting figures: point of sale
 * 1004 has saldo 15000 (12000 real plus 3000 credit), 1005 has 8000, and the vendor 1003 has
 * 60000.
 */
package ar.com.garravex.infinito;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static ar.com.garravex.infinito.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.activities.clientes.AsignacionCreditoActivity;
import ar.com.garravex.infinito.activities.clientes.AsignacionDescubiertoActivity;
import ar.com.garravex.infinito.activities.clientes.CancelarReciboActivity;
import ar.com.garravex.infinito.activities.clientes.FiltroAsignacionCreditoActivity;
import ar.com.garravex.infinito.activities.clientes.NuevoReciboActivity;
import ar.com.garravex.infinito.activities.listas.ListaAsigDescubiertoActivity;
import ar.com.garravex.infinito.activities.listas.ListaClienteAsigCreditoActivity;
import ar.com.garravex.infinito.activities.listas.ListaClienteRelevamiento;
import ar.com.garravex.infinito.activities.listas.ListaClientesActivity;
import ar.com.garravex.infinito.activities.listas.ListaRecibosActivity;
import ar.com.garravex.infinito.activities.listas.ListaRetribucionesActivity;
import ar.com.garravex.infinito.activities.listas.ListaSolcitudesSaldoActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Data;

/** The zone vendor's work on its points of sale (credit, overdraft, requests, receipts, commissions). */
@RunWith(RobolectricTestRunner.class)
public class CuentasTest {

    /** The row of the screen's list whose text view shows the name (rows are built as the list draws them). */
    private static View row(Activity screen, int textId, String name) {
        // Waits until the adapter exists and has at least one row. It then builds every row fresh
        // with getView and a null convertView, so rows off screen are checked too. The first row
        // whose text contains the name is returned, and a name that matches no row fails the test.
        ListView lv = (ListView) screen.findViewById(R.id.lvLista);
        App.waitFor("rows in " + screen.getClass().getSimpleName(), () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (text(v, textId).contains(name)) {
                return v;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void tap(View row, int id) {
        // The main looper is idled after the click so that anything the click posted, such as a
        // started activity or a dialog, exists before the test goes on.
        row.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the ListaClienteRelevamiento picker and hands its result back to the main screen's fragment. */
    private static void pick(MainActivity main, String name) {
        ListaClienteRelevamiento picker = App.follow(ListaClienteRelevamiento.class);
        tap(row(picker, R.id.tv_nombre, name), R.id.ll_content_item);
        // The picker's request intent, result code and result data go to the main screen, and
        // idling lets its fragment apply the chosen account.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Data.Account cuenta(String id) {
        // Returns the backend's own account object, so its figures include every change made
        // earlier in the test.
        return Backend.data().account(id);
    }

    @Test
    public void assignsCreditToAPointOfSale() {
        MainActivity main = App.vendedor();
        App.section(main, "Asignaciones");
        App.click(main, R.id.rlAsignacionCredito);
        App.click(App.follow(FiltroAsignacionCreditoActivity.class), R.id.btnFiltrar);
        ListaClienteAsigCreditoActivity lista = App.follow(ListaClienteAsigCreditoActivity.class);
        tap(row(lista, R.id.tv_nombre, "San Martin"), R.id.ll_content_item);
        AsignacionCreditoActivity asignacion = App.follow(AsignacionCreditoActivity.class);
        // San Martin (1004) starts with 3000 of assigned credit.
        assertEquals("3000.00", text(asignacion, R.id.etCreditoAsignado));

        // A negative amount is refused with a dialog and nothing is saved; the valid 5000 is typed
        // over it afterwards.
        App.type(asignacion, R.id.etCreditoAsignado, "-5000");
        App.click(asignacion, R.id.btnGuardar);
        App.press(App.dialog("no puede ser negativo"), BUTTON_POSITIVE);
        App.type(asignacion, R.id.etCreditoAsignado, "5000");
        App.click(asignacion, R.id.btnGuardar);
        // Disponible is the saldo plus the new credit: 12000 + 5000 = 17000.
        App.press(App.dialog("Cliente: Kiosco San Martin\nSaldo: $ 12000.00\nDisponible: $ 17000.00"), BUTTON_POSITIVE);

        // Result code 1 is what the list reacts to by reloading; it is passed back by hand on the
        // next line.
        assertEquals(1, shadowOf(asignacion).getResultCode());
        shadowOf(lista).receiveResult(asignacion.getIntent(), 1, null);
        // waitFor keeps polling until the reloaded vendor balance text appears, because the reload
        // finishes after receiveResult returns.
        App.waitFor("the vendor's balance reloaded", () -> text(lista, R.id.tvSaldo).equals("$ 48000.00"));
        // the available balance shares its row with the balance
        assertTrue(lista.findViewById(R.id.tvSaldoDisponible).getWidth() > 0);
        assertTrue(asignacion.findViewById(R.id.tvSaldoDisponible).getWidth() > 0);
        // Credit rises from 3000 to 5000, and the 2000 difference comes out of the vendor's 60000,
        // leaving 58000.
        assertEquals(5000, cuenta("1004").credito, 0.001);
        assertEquals(58000, cuenta("1003").saldo, 0.001);
    }

    @Test
    public void assignsAnOverdraft() {
        MainActivity main = App.vendedor();
        App.section(main, "Asignaciones");
        App.click(main, R.id.rlAsignacionDescubierto);
        ListaAsigDescubiertoActivity lista = App.follow(ListaAsigDescubiertoActivity.class);
        tap(row(lista, R.id.tv_nombre, "Belgrano"), R.id.ll_content_item);
        AsignacionDescubiertoActivity asignacion = App.follow(AsignacionDescubiertoActivity.class);

        // A negative overdraft is refused like a negative credit before the valid values are
        // typed.
        App.type(asignacion, R.id.etDescubiertoAsignado, "-100");
        App.click(asignacion, R.id.btnGuardar);
        App.press(App.dialog("no puede ser negativo"), BUTTON_POSITIVE);
        App.type(asignacion, R.id.etDescubiertoAsignado, "2000");
        App.type(asignacion, R.id.etMaximo, "500");
        App.click(asignacion, R.id.btnGuardar);
        // Disponible is Belgrano's 8000 plus the 2000 overdraft, giving 10000.
        App.press(App.dialog("Cliente: Kiosco Belgrano\nSaldo: $ 8000.00\nDisponible: $ 10000.00"), BUTTON_POSITIVE);

        assertEquals(1, shadowOf(asignacion).getResultCode());
        shadowOf(lista).receiveResult(asignacion.getIntent(), 1, null);
        App.waitFor("the vendor's balance reloaded", () -> text(lista, R.id.tvSaldoDisponible).equals("$ 60000.00"));
        assertTrue(asignacion.findViewById(R.id.tvSaldoDisponible).getWidth() > 0);
        // Index 0 of the account's overdraft pair holds the assigned amount.
        assertEquals(2000, Backend.data().descubiertos.get("1005")[0], 0.001);
    }

    @Test
    public void increasesAndReducesCredit() {
        MainActivity main = App.vendedor();
        App.section(main, "Incremento/Reducción de crédito");
        // The first pass increases by 2000 and the second reduces by 1500; each pass searches and
        // picks the account again before choosing the radio button.
        for (String importe : new String[] {"2000", "1500"}) {
            App.type(main, R.id.etBuscarCuenta, "kiosco");
            App.click(main, R.id.llBuscar);
            pick(main, "San Martin");
            App.waitFor("the account's credit", () -> text(main, R.id.tvCreditoAsignado).length() > 0);
            boolean reduccion = importe.equals("1500");
            ((RadioButton) main.findViewById(reduccion ? R.id.rbReduccion : R.id.rbIncremento)).setChecked(true);
            // Only on the increase pass, the shown credit is checked before any change, and saving
            // with no amount raises a toast instead of a dialog.
            if (!reduccion) {
                assertEquals("$ 3000.00", text(main, R.id.tvCreditoAsignado));
                App.click(main, R.id.btnGuardar);
                assertEquals("Ingresar importe", ShadowToast.getTextOfLatestToast());
            }
            App.type(main, R.id.etImporte, importe);
            App.click(main, R.id.btnGuardar);
            App.press(App.dialog(reduccion ? "reducción de crédito" : "incremento de crédito"), BUTTON_POSITIVE);
        }
        // Credit is 3000 + 2000 − 1500 = 3500, saldo is 15000 + 500 = 15500, and the vendor has
        // 60000 − 2000 + 1500 = 59500.
        assertEquals(3500, cuenta("1004").credito, 0.001);
        assertEquals(15500, cuenta("1004").saldo, 0.001);
        assertEquals(59500, cuenta("1003").saldo, 0.001);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Searches the pending requests from the section and taps a button of the requester's row. */
    private static AlertDialog solicitud(MainActivity main, String solicitante, int boton) {
        // Each call runs a new search, so the list is fetched again with the requests' current
        // states.
        App.click(main, R.id.btnBuscar);
        ListaSolcitudesSaldoActivity lista = App.follow(ListaSolcitudesSaldoActivity.class);
        tap(row(lista, R.id.tvSolicitante, solicitante), boton);
        return latestDialog();
    }

    @Test
    public void approvesAndRejectsBalanceRequests() {
        MainActivity main = App.vendedor();
        // Two pending requests are added straight to the backend, one for 1004 and one for 1005.
        Data.BalanceRequest pedido = Backend.data().addBalanceRequest("1004", "4", 1500, "Fin de semana largo");
        Data.BalanceRequest otro = Backend.data().addBalanceRequest("1005", "5", 800, "Reposicion");
        App.section(main, "Solicitudes de saldo");

        // With es-AR as the default locale, the approval dialog shows 1500,00 with a decimal
        // comma; the earlier default is restored in finally so other tests keep theirs.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("es", "AR"));
        try {
            AlertDialog aprobar = solicitud(main, "San Martin", R.id.btnAprobar);
            EditText monto = (EditText) aprobar.findViewById(R.id.etMonto);
            assertEquals("1500,00", monto.getText().toString());
            // Clearing the proposed amount makes the dialog refuse with a toast; the approval is
            // then made again from a new search, keeping the proposed 1500.
            monto.setText("");
            App.press(aprobar, BUTTON_POSITIVE);
            assertEquals("Debe ingresar un monto", ShadowToast.getTextOfLatestToast());
            App.press(solicitud(main, "San Martin", R.id.btnAprobar), BUTTON_POSITIVE);
            App.press(App.dialog("Solicitud aprobada correctamente"), BUTTON_NEGATIVE);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("Aprobada", pedido.estado);
        // 1004 rises by the 1500 approved, from 15000 to 16500, and the vendor falls by the same
        // amount, from 60000 to 58500.
        assertEquals(16500, cuenta("1004").saldo, 0.001);
        assertEquals(58500, cuenta("1003").saldo, 0.001);

        AlertDialog anular = solicitud(main, "Belgrano", R.id.btnAnular);
        ((EditText) anular.findViewById(R.id.etObservaciones)).setText("Sin deuda saldada");
        App.press(anular, BUTTON_POSITIVE);
        App.press(App.dialog("Solicitud anulada correctamente"), BUTTON_NEGATIVE);
        assertEquals("Rechazada", otro.estado);
        assertEquals("Sin deuda saldada", otro.observaciones);
        assertEquals(8000, cuenta("1005").saldo, 0.001);
    }

    @Test
    public void anApprovalAmountOfOnlyASeparatorIsNotSent() {
        MainActivity main = App.vendedor();
        Data.BalanceRequest pedido = Backend.data().addBalanceRequest("1004", "4", 1500, "Fin de semana largo");
        App.section(main, "Solicitudes de saldo");
        AlertDialog aprobar = solicitud(main, "San Martin", R.id.btnAprobar);
        ((EditText) aprobar.findViewById(R.id.etMonto)).setText(".");
        // A lone dot must be refused like an empty field, leaving the request Pendiente and 1004's
        // saldo at 15000.
        App.press(aprobar, BUTTON_POSITIVE);
        assertEquals("Debe ingresar un monto", ShadowToast.getTextOfLatestToast());
        assertEquals("Pendiente", pedido.estado);
        assertEquals(15000, cuenta("1004").saldo, 0.001);
    }

    /** Opens a new receipt from the section, picks the point of sale in the list of two and saves the amount. */
    private static NuevoReciboActivity nuevoRecibo(MainActivity main, String cuenta, String importe, boolean cancelarCredito) {
        // An empty importe is typed as given, which lets a caller check the missing-field toast;
        // cancelarCredito sets whether the receipt pays credit back.
        App.section(main, "Recibos");
        App.click(main, R.id.rlItemNuevoRecibo);
        NuevoReciboActivity recibo = App.follow(NuevoReciboActivity.class);
        App.type(recibo, R.id.etBuscarCuenta, "kiosco");
        App.click(recibo, R.id.llBuscar);
        ListaClientesActivity picker = App.follow(ListaClientesActivity.class);
        tap(row(picker, R.id.tvNombre, cuenta), R.id.llItemCliente);
        shadowOf(recibo).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        App.type(recibo, R.id.etImporte, importe);
        ((android.widget.CheckBox) recibo.findViewById(R.id.cbReciboParaCancelar)).setChecked(cancelarCredito);
        App.click(recibo, R.id.btnGuardar);
        return recibo;
    }

    @Test
    public void issuesAReceiptAndConfirmsADuplicate() {
        MainActivity main = App.vendedor();
        // With no amount the form is not saved, but the chosen account's saldo is already shown.
        NuevoReciboActivity recibo = nuevoRecibo(main, "San Martin", "", false);
        assertEquals("Saldo actual: $ 15000.00", text(recibo, R.id.tvSaldo));
        assertTrue(recibo.findViewById(R.id.tvSaldoDisponible).getWidth() > 0);
        assertEquals("Faltan completar campos", ShadowToast.getTextOfLatestToast());
        App.type(recibo, R.id.etImporte, "1000");
        App.click(recibo, R.id.btnGuardar);
        App.press(App.dialog("Se creó el recibo correctamente\n\nComprobante: 00000001"), BUTTON_POSITIVE);
        assertEquals(1, shadowOf(recibo).getResultCode());

        // A second receipt for the same account and amount first asks for confirmation.
        nuevoRecibo(main, "San Martin", "1000", false);
        App.press(App.dialog("¿Desea continuar con la operación?"), BUTTON_POSITIVE);
        // The summary's Saldo is the real balance, 12000 + 1000 + 1000 = 14000. The saldo
        // including credit goes from 15000 to 17000, and the vendor's goes from 60000 to 58000.
        App.dialog("Comprobante: 00000002\nCliente: Kiosco San Martin\nSaldo: $ 14000.00");
        assertEquals(17000, cuenta("1004").saldo, 0.001);
        assertEquals(58000, cuenta("1003").saldo, 0.001);
    }

    @Test
    public void aReceiptFormClearedByCancellingIsNotSavedForThePreviousAccount() {
        MainActivity main = App.vendedor();
        nuevoRecibo(main, "San Martin", "1000", false);
        App.press(App.dialog("Se creó el recibo correctamente"), BUTTON_POSITIVE);
        NuevoReciboActivity recibo = nuevoRecibo(main, "San Martin", "1000", false);
        // Declining clears the account field, so the 500 typed next must be refused for lack of an
        // account instead of being saved for San Martin.
        App.press(App.dialog("¿Desea continuar con la operación?"), BUTTON_NEGATIVE);
        assertEquals("", text(recibo, R.id.etBuscarCuenta));

        App.type(recibo, R.id.etImporte, "500");
        App.click(recibo, R.id.btnGuardar);
        assertEquals("Faltan completar campos", ShadowToast.getTextOfLatestToast());
        // Only the first receipt counts: 15000 + 1000 = 16000.
        assertEquals(16000, cuenta("1004").saldo, 0.001);
    }

    @Test
    public void aReceiptToCancelCreditPaysTheCreditBackFirst() {
        MainActivity main = App.vendedor();
        nuevoRecibo(main, "San Martin", "1000", true);
        App.press(App.dialog("Se creó el recibo correctamente\n\nComprobante: 00000001"), BUTTON_POSITIVE);
        // The 1000 pays credit down from 3000 to 2000 while the real balance rises by 1000, so
        // saldo stays at 15000 and the vendor's 60000 is untouched.
        assertEquals(2000, cuenta("1004").credito, 0.001);
        assertEquals(15000, cuenta("1004").saldo, 0.001);
        assertEquals(60000, cuenta("1003").saldo, 0.001);
        nuevoRecibo(main, "Belgrano", "300", true);
        // Belgrano has no credit, so the receipt is saved with a notice and its saldo goes from
        // 8000 to 8300.
        App.dialog("Se creó el recibo correctamente pero no hay crédito para cancelar");
        assertEquals(8300, cuenta("1005").saldo, 0.001);
    }

    @Test
    public void cancelsAReceiptAndReloadsTheBalance() throws Exception {
        MainActivity main = App.vendedor();
        // A 900.75 sale takes the vendor's 60000 to 59099.25; the 2500 receipt lowers that, and
        // cancelling the receipt must restore it.
        Backend.data().mover(cuenta("1003"), -900.75, "Venta", "");
        nuevoRecibo(main, "San Martin", "2500", false);
        App.press(App.dialog("Se creó el recibo"), BUTTON_POSITIVE);
        App.click(main, R.id.rlItemCancelarRecibo);
        CancelarReciboActivity cancelar = App.follow(CancelarReciboActivity.class);
        // A two-letter search is refused with a toast; filtering then runs without account text.
        App.type(cancelar, R.id.etBuscarCuenta, "ki");
        App.click(cancelar, R.id.llBuscar);
        assertEquals("Debe ingresar al menos tres letras", ShadowToast.getTextOfLatestToast());
        App.click(cancelar, R.id.btnFiltrar);

        ListaRecibosActivity lista = App.follow(ListaRecibosActivity.class);
        tap(row(lista, R.id.tvNComprobante, "00000001"), R.id.btnCancelarRecibo);
        App.press(App.dialog("¿Desea cancelar el recibo?"), BUTTON_POSITIVE);
        App.press(App.dialog("El recibo se canceló correctamente"), BUTTON_POSITIVE);
        // Result code 300 is the one the cancel screen reloads on, and it is passed back by hand.
        assertEquals(300, shadowOf(lista).getResultCode());
        shadowOf(cancelar).receiveResult(lista.getIntent(), 300, shadowOf(lista).getResultIntent());
        App.waitFor("the balance reloaded", () -> text(cancelar, R.id.tvSaldoDisponible).equals("$ 59099.25"));
        assertTrue(cancelar.findViewById(R.id.tvSaldoDisponible).getWidth() > 0);
        // After the cancellation, 1004's saldo is back at 15000.
        assertEquals(15000, cuenta("1004").saldo, 0.001);
    }

    @Test
    public void assignsCommissions() {
        MainActivity main = App.vendedor();
        App.section(main, "Retribuciones");
        // Two letters make the filter refuse with a toast before any account is chosen.
        App.type(main, R.id.etBuscarCuenta, "ki");
        App.click(main, R.id.btnFiltrar);
        assertEquals("Debe ingreser una cuenta", ShadowToast.getTextOfLatestToast());
        App.type(main, R.id.etBuscarCuenta, "San Martin");
        App.click(main, R.id.llBuscar);
        pick(main, "San Martin");
        ((Spinner) main.findViewById(R.id.sp_tipo_de_producto)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        App.click(main, R.id.btnFiltrar);

        ListaRetribucionesActivity lista = App.follow(ListaRetribucionesActivity.class);
        View fila = row(lista, R.id.tvArticulo, "Steam 1000");
        assertEquals("10.00", text(fila, R.id.tvRentMax));
        // Tapping the row's commission value opens a dialog for the new figure.
        tap(fila, R.id.tvRent);
        AlertDialog valor = latestDialog();
        ((EditText) firstEditText((ViewGroup) valor.getWindow().getDecorView())).setText("4,5");
        App.press(valor, BUTTON_POSITIVE);
        App.click(lista, R.id.btnGuardar);
        App.press(App.dialog("Las Retribuciones se guardaron correctamente."), BUTTON_NEGATIVE);
        assertEquals(4.5, Backend.data().retribuciones.get("1004/61"), 0.001);
    }

    /**
     * Searches depth-first in child order and returns the first EditText found, or null when the
     * group holds none.
     */
    private static View firstEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View found = child instanceof EditText ? child
                    : child instanceof ViewGroup ? firstEditText((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
