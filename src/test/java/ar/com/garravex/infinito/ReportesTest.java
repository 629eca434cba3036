/*
 * Drives the report and deposit screens under Robolectric. Each test fills Backend.data() with
 * sales, movements or credit assignments, starts from App.puntoDeVenta or App.login, opens a
 * screen from Listados or another section, and checks the rows its list adapter builds. The
 * helpers follow one pattern. lista waits for an exact row count and texto reads one view of a
 * row. elegir and fecha work the pickers and date dialogs a filter screen opens, and elegir hands
 * each picker's result to its host through receiveResult.
 */
package ar.com.garravex.infinito;

import static ar.com.garravex.infinito.App.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.activities.buscadores.BuscarArticuloActivity;
import ar.com.garravex.infinito.activities.buscadores.BuscarClienteActivity;
import ar.com.garravex.infinito.activities.buscadores.BuscarTerminalActivity;
import ar.com.garravex.infinito.activities.buscadores.BuscarUsuarioActivity;
import ar.com.garravex.infinito.activities.listas.FiltroRetribucionesVentaActivity;
import ar.com.garravex.infinito.activities.listas.FiltroVentasDetalladasActivity;
import ar.com.garravex.infinito.activities.listas.ListaClienteRelevamiento;
import ar.com.garravex.infinito.activities.listas.ListaCuentaCorrienteActivity;
import ar.com.garravex.infinito.activities.listas.ListaDepositosDeclaradosActivity;
import ar.com.garravex.infinito.activities.listas.ListaDepositosActivity;
import ar.com.garravex.infinito.activities.listas.ListaRetribucionVentaActivity;
import ar.com.garravex.infinito.activities.listas.ListaVentasActivity;
import ar.com.garravex.infinito.activities.listas.ListadoAsignacionCreditoActivity;

import java.time.LocalDateTime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Banks and reports, from the current account in Listados to declared deposits, through the screens and the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ReportesTest {

    /** Records a sale as the sales screens do (Data.operaciones), daysAgo days back. */
    private static void venta(String id, String cuenta, String terminal, String usuario, String idArticulo, String articulo,
                              double importe, int daysAgo) throws Exception {
        // Each sale carries account, terminal, user and article ids and is always of type recarga.
        // Its date is now minus daysAgo with nanoseconds dropped, so a test can place a sale today
        // (0) or yesterday (1) and check whether a report's date range keeps it.
        Backend.data().operaciones.add(new JSONObject().put("id", id).put("idcliente", cuenta).put("idterminal", terminal)
                .put("idusuario", usuario).put("idarticulo", idArticulo).put("articulo", articulo).put("importe", importe)
                .put("fecha", LocalDateTime.now().minusDays(daysAgo).withNano(0).toString()).put("tipo", "recarga"));
    }

    /**
     * Waits until the adapter exists and holds exactly rows items, not at least that many, so a
     * report with an extra row never meets the wait; the same list view is returned for reading
     * rows.
     */
    private static ListView lista(Activity screen, int id, int rows) {
        ListView lv = (ListView) screen.findViewById(id);
        App.waitFor(rows + " rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
        return lv;
    }

    /** The text a row of the list shows in one of its views. */
    private static String texto(ListView lv, int row, int id) {
        // Passing null as the recycled view makes the adapter inflate a fresh row on each call, so
        // an earlier read cannot leak into this one.
        return text(lv.getAdapter().getView(row, null, lv), id);
    }

    /** Taps the first row of a picker's list, then hands its result back to the screen that opened it. */
    private static void elegir(Activity host, Activity picker, int rowId) {
        // The picker must list exactly one row, which makes the search text a check that the
        // search narrowed to a single match.
        ListView lv = lista(picker, R.id.listView, 1);
        lv.getAdapter().getView(0, null, lv).findViewById(rowId).performClick();
        // The picker runs as its own activity, so its result code and data reach the host's
        // onActivityResult through receiveResult, together with the intent that started the
        // picker.
        shadowOf(host).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Types into the picker's search box and taps its search button; a search of two letters is
     * refused, as detailedSalesFilteredThroughEachPicker checks.
     */
    private static void buscar(Activity picker, String texto) {
        App.type(picker, R.id.etBuscar, texto);
        App.click(picker, R.id.llBuscar);
    }

    private static void fecha(Activity screen, int id, int year, int month, int day) {
        App.click(screen, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based as in DatePicker.updateDate, so 3 is the fourth month.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button posted, so the screen holds the
        // chosen date before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void currentAccountFromListados() throws Exception {
        MainActivity main = App.puntoDeVenta();
        // A 700 movement on account 1004 is expected to be the only row of the current account
        // list, with its description shown as the type.
        Backend.data().mover(Backend.data().account("1004"), 700, "Deposito acreditado", "");
        App.section(main, "Listados");
        App.click(main, R.id.rlListadoCuentaCorriente);

        ListView lv = lista(App.follow(ListaCuentaCorrienteActivity.class), R.id.lvLista, 1);
        assertEquals("Deposito acreditado", texto(lv, 0, R.id.tvTipo));
    }

    @Test
    public void salesSummaryOfTodayByArticle() throws Exception {
        MainActivity main = App.puntoDeVenta();
        // Today's sales of account 1004 group by article. Article 1 gives 100 + 250 = 350 over 2
        // sales. Article 60 gives only 500, because sale 4 is a day old. Sale 5 belongs to another
        // account, terminal and user; had it counted, the first row would read 430.
        venta("1", "1004", "101", "4", "1", "Recarga Claro", 100, 0);
        venta("2", "1004", "101", "4", "1", "Recarga Claro", 250, 0);
        venta("3", "1004", "101", "4", "60", "Steam 500", 500, 0);
        venta("4", "1004", "101", "4", "60", "Steam 500", 500, 1);
        venta("5", "1005", "103", "5", "1", "Recarga Claro", 80, 0);
        App.section(main, "Listados");
        App.click(main, R.id.rlListadoVentas);

        // Exactly two rows are awaited, one per article: article 1 first, then article 60.
        ListView lv = lista(App.follow(ListaVentasActivity.class), R.id.lvLista, 2);
        assertEquals("Recarga Claro", texto(lv, 0, R.id.tvNombre));
        assertEquals("$ 350.00", texto(lv, 0, R.id.tvMonto));
        assertEquals("2", texto(lv, 0, R.id.tvCantidad));
        assertEquals("$ 500.00", texto(lv, 1, R.id.tvMonto));
    }

    @Test
    public void detailedSalesFilteredThroughEachPicker() throws Exception {
        App.login(App.registerTerminal("central01", "5678"), "1003", "vendedor", "vendedor1", false);
        MainActivity main = App.follow(MainActivity.class);
        // Sales 11 and 12 differ only in article, and sale 13 differs in account, terminal and
        // user, so each filter has a sale to exclude.
        venta("11", "1004", "101", "4", "1", "Recarga Claro", 300, 0);
        venta("12", "1004", "101", "4", "60", "Steam 500", 500, 0);
        venta("13", "1005", "103", "5", "1", "Recarga Claro", 200, 0);
        App.section(main, "Listados");
        App.click(main, R.id.rlListadoVentasDetalladas);
        FiltroVentasDetalladasActivity filtro = App.follow(FiltroVentasDetalladasActivity.class);

        App.click(filtro, R.id.rlCuenta);
        BuscarClienteActivity cuentas = App.follow(BuscarClienteActivity.class);
        buscar(cuentas, "ma");
        // Two letters are refused with a toast before any search runs; the six-letter search that
        // follows goes through.
        assertEquals("Debe ingresar al menos tres letras", ShadowToast.getTextOfLatestToast());
        buscar(cuentas, "martin");
        // elegir needs the account search to yield a single row; the same holds for the terminal,
        // user and article pickers below.
        elegir(filtro, cuentas, R.id.llItem);
        App.click(filtro, R.id.rlTerminal);
        // The terminal picker is used without any search text, so the list it opens with must
        // already hold exactly one row.
        elegir(filtro, App.follow(BuscarTerminalActivity.class), R.id.llItem);
        App.click(filtro, R.id.rlUsuario);
        BuscarUsuarioActivity usuarios = App.follow(BuscarUsuarioActivity.class);
        buscar(usuarios, "kiosco");
        elegir(filtro, usuarios, R.id.llItem);
        ((Spinner) filtro.findViewById(R.id.sp_tipo_de_producto)).setSelection(1);
        App.click(filtro, R.id.rlArticulo);
        BuscarArticuloActivity articulos = App.follow(BuscarArticuloActivity.class);
        buscar(articulos, "claro");
        elegir(filtro, articulos, R.id.llItem);
        // The filter screen shows the picked names in its own fields before filtering.
        assertEquals("Kiosco San Martin", text(filtro, R.id.tvCuenta));
        assertEquals("kiosco01", text(filtro, R.id.tvTerminal));
        App.click(filtro, R.id.btnFiltrar);

        // The results fill a list on the filter screen itself: sale 11 and a TOTAL row of $300.00.
        // Sale 12 fails the article filter and sale 13 fails the account filter.
        ListView lv = lista(filtro, R.id.lvLista, 2);
        assertEquals("Recarga Claro", texto(lv, 0, R.id.tvArticulo));
        assertEquals("Claro", texto(lv, 0, R.id.tvProveedor));
        assertEquals("$300.00", texto(lv, 0, R.id.tvImporte));
        assertEquals("Ana Lopez", texto(lv, 0, R.id.tvUsuario));
        assertEquals("TOTAL:", texto(lv, 1, R.id.tvImporteTotal));
        assertEquals("$300.00", texto(lv, 1, R.id.tvImporte));
        // The list hands the TOTAL row's view back for a sale, as when scrolled
        View fila = lv.getAdapter().getView(0, lv.getAdapter().getView(1, null, lv), lv);
        assertEquals("", text(fila, R.id.tvImporteTotal));
        for (int id : new int[] {R.id.llFecha, R.id.llArticulo, R.id.llProveedor, R.id.llComprobante, R.id.llTerminal, R.id.llUsuario}) {
            assertEquals(View.VISIBLE, fila.findViewById(id).getVisibility());
        }

        // no account picked: the caller's and every account below it
        App.click(filtro, R.id.llLimpiarFiltros);
        App.click(filtro, R.id.btnFiltrar);
        lv = lista(filtro, R.id.lvLista, 4);
        // Three sales plus the TOTAL row make four rows; the total at index 3 is 300 + 500 + 200 =
        // 1000.
        assertEquals("$1000.00", texto(lv, 3, R.id.tvImporte));
    }

    @Test
    public void creditAssignmentHistory() throws Exception {
        MainActivity main = App.puntoDeVenta();
        Backend.data().asignaciones.add(new JSONObject().put("id", "7").put("idcliente", "1004").put("idusuario", "3")
                .put("importe", 2500).put("fecha", "2024-05-20T10:00:00"));
        Backend.data().asignaciones.add(new JSONObject().put("id", "8").put("idcliente", "1005").put("idusuario", "3")
                .put("importe", 900).put("fecha", "2024-05-21T10:00:00"));
        App.section(main, "Listados");
        App.click(main, R.id.rlListadoAsignacionDecredito);

        // Two assignments exist, for accounts 1004 and 1005, yet only one row is awaited: the 1004
        // one, of 2500, is the only one expected for this login.
        ListView lv = lista(App.follow(ListadoAsignacionCreditoActivity.class), R.id.lvLista, 1);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Martin Diaz", text(row, R.id.tvUsuario));
        assertEquals("$ 2500.00", text(row, R.id.tvImporte));
        // Tapping the row content opens a detail dialog whose receipt field holds the assignment
        // id, 7.
        row.findViewById(R.id.rlContent).performClick();
        AlertDialog detalle = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("7", ((TextView) detalle.findViewById(R.id.tvComprobante)).getText().toString());
    }

    @Test
    public void commissionsBySalesGrouped() throws Exception {
        App.puntoDeVenta();
        // Today's sales of 1004 give article 1 two sales totalling 300, article 60 one sale of 500
        // (sale 24 is a day old) and article 2 one sale of 150.
        venta("21", "1004", "101", "4", "1", "Recarga Claro", 200, 0);
        venta("22", "1004", "101", "4", "1", "Recarga Claro", 100, 0);
        venta("23", "1004", "101", "4", "60", "Steam 500", 500, 0);
        venta("24", "1004", "101", "4", "60", "Steam 500", 500, 1);
        venta("25", "1004", "101", "4", "2", "Gran DT", 150, 0);
        // The entry keyed 1004/2 is 0.0, and the third row, for the article with id 2, is expected
        // at $ 0.00.
        Backend.data().retribuciones.put("1004/2", 0.0);
        // Built straight with Robolectric rather than opened from Listados; product type 0 and the
        // grouped box then ask for grouped totals.
        FiltroRetribucionesVentaActivity filtro = Robolectric.buildActivity(FiltroRetribucionesVentaActivity.class).setup().get();
        ((Spinner) filtro.findViewById(R.id.sp_tipo_de_producto)).setSelection(0);
        ((android.widget.CheckBox) filtro.findViewById(R.id.cb_agrupadas)).setChecked(true);
        App.click(filtro, R.id.btnFiltrar);

        ListView lv = lista(App.follow(ListaRetribucionVentaActivity.class), R.id.lvLista, 3);
        assertEquals("Recarga Claro", texto(lv, 0, R.id.tvArticulo));
        assertEquals("2", texto(lv, 0, R.id.tvCantidad));
        // $ 15.00 comes from 300 of article 1; the next row also gives $ 15.00, from 500 of
        // article 60.
        assertEquals("$ 15.00", texto(lv, 0, R.id.tvImporte));
        // A grouped row stands for several sales, so its date field is left empty.
        assertEquals("", texto(lv, 0, R.id.tvFecha));
        assertEquals("1", texto(lv, 1, R.id.tvCantidad));
        assertEquals("$ 15.00", texto(lv, 1, R.id.tvImporte));
        assertEquals("$ 0.00", texto(lv, 2, R.id.tvImporte));
    }

    @Test
    public void myDepositsOverThirtyDaysRefusedThenListed() {
        MainActivity main = App.puntoDeVenta();
        App.section(main, "Mis depósitos");
        Spinner bancos = (Spinner) main.findViewById(R.id.sp_banco);
        // The bank spinner gets its adapter once the banks load; the date pickers are used only
        // after that.
        App.waitFor("the banks", () -> bancos.getAdapter() != null);
        // With zero-based months these two picks span 49 days, over the 30-day limit the toast
        // names.
        fecha(main, R.id.llFechaDesde, 2024, 3, 1);
        fecha(main, R.id.llFechaHasta, 2024, 4, 20);
        App.click(main, R.id.btnVerLista);
        assertEquals("ERROR: El rango de fechas debe ser hasta 30 dias", ShadowToast.getTextOfLatestToast());

        // Moving only the start one month later leaves a 19-day range, which is accepted.
        fecha(main, R.id.llFechaDesde, 2024, 4, 1);
        App.click(main, R.id.btnVerLista);
        ListView lv = lista(App.follow(ListaDepositosActivity.class), R.id.lvLista, 1);
        assertEquals("$ 15000.00", texto(lv, 0, R.id.tvImporte));
        assertEquals("Pendiente", texto(lv, 0, R.id.tvEstado));
        // The expected bank label ends with a space after the account name.
        assertEquals("Banco Nacion - Cuenta Corriente Nacion ", texto(lv, 0, R.id.tvBanco));
    }

    @Test
    public void declaredDepositsOfAChildAccount() {
        App.login(App.registerTerminal("central01", "5678"), "1003", "vendedor", "vendedor1", false);
        MainActivity main = App.follow(MainActivity.class);
        App.section(main, "Depósitos declarados");
        // Filtering before an account is chosen raises only the account toast; the test waits for
        // that text rather than reading the toast at once.
        App.click(main, R.id.btnFiltrar);
        App.waitFor("the account check", () -> "Debe ingresar la cuenta".equals(ShadowToast.getTextOfLatestToast()));

        App.type(main, R.id.etBuscarCuenta, "belgrano");
        App.click(main, R.id.llBuscar);
        ListaClienteRelevamiento cuentas = App.follow(ListaClienteRelevamiento.class);
        ListView lv = (ListView) cuentas.findViewById(R.id.lvLista);
        // The first row of the account search is tapped without waiting for the list, and its
        // result is then handed to the main screen, as elegir does.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.ll_content_item).performClick();
        shadowOf(main).receiveResult(cuentas.getIntent(), shadowOf(cuentas).getResultCode(), shadowOf(cuentas).getResultIntent());
        // The chosen account's name replaces the typed search text.
        assertEquals("Kiosco Belgrano", text(main, R.id.etBuscarCuenta));
        fecha(main, R.id.llFechaDesde, 2024, 4, 1);
        fecha(main, R.id.llFechaHasta, 2024, 4, 20);
        ((Spinner) main.findViewById(R.id.sp_tipo_de_pago)).setSelection(1);
        App.click(main, R.id.btnFiltrar);

        ListView lista = (ListView) App.follow(ListaDepositosDeclaradosActivity.class).findViewById(R.id.lvLista);
        assertEquals(1, lista.getAdapter().getCount());
        View row = lista.getAdapter().getView(0, null, lista);
        assertEquals("Kiosco Belgrano", text(row, R.id.tvCliente));
        assertEquals("$ 12000.00", text(row, R.id.tvImporte));
        assertEquals("Anulado: $ 0.00", text(row, R.id.tvImporteAnulado));
    }
}
