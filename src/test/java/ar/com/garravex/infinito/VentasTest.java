package ar.com.garravex.infinito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import ar.com.garravex.infinito.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.Data;

/** Issue 5: PIN sales and reprints, bill payment, the operations query (J25 to J30). */
@RunWith(RobolectricTestRunner.class)
public class VentasTest {

    private static double saldo() {
        return Backend.data().account("1004").saldo;
    }

    @Test
    public void j25SellsAPinAndConfirmsTheSameSaleAgain() throws Exception {
        MainActivity main = App.puntoDeVenta();
        App.section(main, "Pines");
        Spinner articulos = (Spinner) main.findViewById(R.id.spArticulo);
        App.waitFor("the PIN articles", () -> articulos.getAdapter() != null);
        String articulo = articulos.getSelectedItem().toString();
        double antes = saldo();

        App.click(main, R.id.btnVender);
        AlertDialog ticket = App.dialog("PIN: ");
        JSONObject op = Backend.data().operaciones.get(0);
        assertEquals(articulo, op.getString("articulo"));
        assertEquals(antes - op.getDouble("importe"), saldo(), 0.001);
        App.press(ticket, DialogInterface.BUTTON_NEGATIVE);

        App.click(main, R.id.btnVender);
        App.press(App.dialog("¿Desea venderlo nuevamente?"), DialogInterface.BUTTON_POSITIVE);
        App.dialog("PIN: ");
        assertEquals(2, Backend.data().operaciones.size());
    }
}
