package ar.com.garravex.infinito;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.activities.listas.ListaClienteRelevamiento;
import ar.com.garravex.infinito.activities.listas.ListaDepositosDeclaradosActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J50: the deposits a child account declared, found through the account search and the filters. */
@RunWith(RobolectricTestRunner.class)
public class DepositosDeclaradosTest {

    private static void fecha(MainActivity main, int id, int year, int month, int day) {
        App.click(main, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j50DeclaredDepositsOfAChildAccount() {
        App.login(App.registerTerminal("central01", "5678"), "1003", "vendedor", "vendedor1", false);
        MainActivity main = App.follow(MainActivity.class);
        App.section(main, "Depósitos declarados");
        App.click(main, R.id.btnFiltrar);
        App.waitFor("the account check", () -> "Debe ingresar la cuenta".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        App.type(main, R.id.etBuscarCuenta, "belgrano");
        App.click(main, R.id.llBuscar);
        ListaClienteRelevamiento cuentas = App.follow(ListaClienteRelevamiento.class);
        ListView lv = (ListView) cuentas.findViewById(R.id.lvLista);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.ll_content_item).performClick();
        shadowOf(main).receiveResult(cuentas.getIntent(), shadowOf(cuentas).getResultCode(), shadowOf(cuentas).getResultIntent());
        assertEquals("Kiosco Belgrano", ((TextView) main.findViewById(R.id.etBuscarCuenta)).getText().toString());
        fecha(main, R.id.llFechaDesde, 2024, 4, 1);
        fecha(main, R.id.llFechaHasta, 2024, 4, 20);
        ((Spinner) main.findViewById(R.id.sp_tipo_de_pago)).setSelection(1);
        App.click(main, R.id.btnFiltrar);

        ListView lista = (ListView) App.follow(ListaDepositosDeclaradosActivity.class).findViewById(R.id.lvLista);
        assertEquals(1, lista.getAdapter().getCount());
        android.view.View row = lista.getAdapter().getView(0, null, lista);
        assertEquals("Kiosco Belgrano", ((TextView) row.findViewById(R.id.tvCliente)).getText().toString());
        assertEquals("$ 12000.00", ((TextView) row.findViewById(R.id.tvImporte)).getText().toString());
        assertEquals("Anulado: $ 0.00", ((TextView) row.findViewById(R.id.tvImporteAnulado)).getText().toString());
    }
}
