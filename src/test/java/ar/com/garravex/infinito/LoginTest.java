package ar.com.garravex.infinito;

import static org.junit.Assert.assertNotNull;

import ar.com.garravex.infinito.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void pointOfSaleLogsInToTheMainScreen() {
        MainActivity main = App.puntoDeVenta();
        assertNotNull(main);
    }
}
