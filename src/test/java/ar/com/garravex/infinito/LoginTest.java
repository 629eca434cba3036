/*
 * Robolectric tests that drive the start, terminal registration, login, role choice and log-off
 * screens against the in-process Backend and check what ends up stored. Each test reaches its
 * starting point through the App helpers, such as registerTerminal, login, follow and press, then
 * asserts on the SessionManager the screens wrote to and on Backend.data(). Several tests change
 * Backend.data() between steps, so the next request the app makes sees the new values. A restart
 * is simulated by building a new SplashActivity and following where it routes.
 */
package ar.com.garravex.infinito;

import static ar.com.garravex.infinito.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.Spinner;

import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.activities.login.LoginActivity;
import ar.com.garravex.infinito.activities.login.LoginTerminalActivity;
import ar.com.garravex.infinito.activities.login.RolesActivity;
import ar.com.garravex.infinito.activities.login.SplashActivity;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.sqlite.Controlador;

import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Start routing, terminal registration, user login, role choice and log-off. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A new SessionManager on the application context each time, so the assertions read what the
     * screens under test have stored.
     */
    private static SessionManager session() {
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a new SplashActivity as a cold start would and returns the screen it routed to; the
     * class passed is the screen the test expects the routing to reach.
     */
    private static <T extends android.app.Activity> T restart(Class<T> screen) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return App.follow(screen);
    }

    @Test
    public void startRoutesAFreshDeviceToTheTerminalAndAStoredSessionToTheMainScreen() {
        // The final true asks to keep the session, which the restart below needs to land on the
        // main screen instead of the login.
        App.login(App.registerTerminal("kiosco01", "1234"), null, "kiosco", "kiosco1", true);
        App.follow(MainActivity.class);
        // The balance changes on the backend only after login, so reading 20000.25 after the
        // restart shows the splash fetched the account again.
        Backend.data().account("1004").saldo = 20000.25;

        MainActivity main = restart(MainActivity.class);

        assertEquals("20000.25", session().getSaldo());
        // A non-empty local article table shows the restart also reloaded the catalogue into
        // SQLite through Controlador.
        assertFalse(new Controlador(main).getAllArticulos().isEmpty());
    }

    @Test
    public void terminalRegistersItselfByImei() {
        // Here the Splash opens the terminal screen itself, so the phone-state permission and the
        // device id can be set before the dialog's positive button sends the registration.
        App.backend();
        Robolectric.buildActivity(SplashActivity.class).setup();
        LoginTerminalActivity terminal = App.follow(LoginTerminalActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) terminal.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        App.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        LoginActivity login = App.follow(LoginActivity.class);
        assertEquals("kiosco01", text(login, R.id.tvTerminal));
    }

    @Test
    public void terminalRegistersByNameAndKeyAfterAWrongKey() {
        LoginTerminalActivity terminal = App.startFresh();
        App.type(terminal, R.id.edtTerminal, "central01");
        App.type(terminal, R.id.edtPasswd, "9999");
        App.click(terminal, R.id.btnLogin);
        // After the wrong-key dialog the same screen is reused; only the key is retyped and the
        // terminal name stays as typed.
        App.press(App.dialog("Terminal o clave incorrecta"), DialogInterface.BUTTON_POSITIVE);

        App.type(terminal, R.id.edtPasswd, "5678");
        App.click(terminal, R.id.btnLogin);

        LoginActivity login = App.follow(LoginActivity.class);
        assertEquals(3, ((Spinner) login.findViewById(R.id.sp_cuentas)).getAdapter().getCount());
        // The session keeps only the terminal code, so the backend lookup turns it back into the
        // name to prove central01 was registered.
        assertEquals("central01", Backend.data().terminalByCode(session().getCodigoTerminal()).name);
    }

    @Test
    public void userLogsInToTheChosenAccountAfterAWrongPasswordAndUnsavedSessionIsNotKept() {
        LoginActivity login = App.registerTerminal("central01", "5678");
        App.login(login, "1002", "region", "nada", false);
        App.press(App.dialog("Usuario o clave incorrecta"), DialogInterface.BUTTON_POSITIVE);
        // With the minimum raised, login is refused, and accepting the dialog starts an intent
        // whose data uses the market scheme.
        Backend.data().versionMinima = "1.0.1";
        App.login(login, "1002", "region", "region1", false);
        App.press(App.dialog("El terminal tiene una versión inferior a la requerida"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getScheme());

        Backend.data().versionMinima = "1.0";
        // Minimum 1.0 passes while latest 1.10 counts as newer, so login offers an update; the
        // negative button skips it and login goes on to the main screen.
        Backend.data().versionUltima = "1.10";
        App.login(login, "1002", "region", "region1", false);
        App.press(App.dialog("Hay una nueva versión disponible"), DialogInterface.BUTTON_NEGATIVE);
        App.follow(MainActivity.class);
        assertEquals("1002", session().getIdCliente());
        assertEquals("Responsable de Region", session().getRolActivo());

        // The session was not kept (false above), so a cold start routes back to the login screen.
        restart(LoginActivity.class);
    }

    @Test
    public void userWithTwoProfilesChoosesOneAfterLoggingOffAndOnAgain() {
        App.login(App.registerTerminal("central01", "5678"), "1001", "central", "central1", true);
        RolesActivity roles = App.follow(RolesActivity.class);
        // Log-off from the roles menu stores the saved-session flag as the string "false", not a
        // boolean.
        shadowOf(roles).clickMenuItem(R.id.action_logoff);
        assertEquals("false", session().getisSesionGuardada());

        LoginActivity login = App.follow(LoginActivity.class);
        // The accounts spinner is filled asynchronously; logging in before its adapter exists
        // would have no account to choose.
        App.waitFor("the accounts", () -> ((Spinner) login.findViewById(R.id.sp_cuentas)).getAdapter() != null);
        App.login(login, "1001", "central", "central1", false);
        roles = App.follow(RolesActivity.class);
        ListView perfiles = (ListView) roles.findViewById(R.id.lvPerfiles);
        // User 1001 has two profiles; the second row's rlItem picks Distribuidor, and the backend
        // session then records profile id 7.
        assertEquals(2, perfiles.getChildCount());
        perfiles.getChildAt(1).findViewById(R.id.rlItem).performClick();

        App.follow(MainActivity.class);
        assertEquals("Distribuidor", session().getRolActivo());
        assertEquals("7", Backend.data().session(session().getToken()).idProfile);
    }

    @Test
    public void storedSessionWithoutARoleTakesTheOnlyProfileLeftAndLoadsItsData() {
        App.login(App.registerTerminal("central01", "5678"), "1001", "central", "central1", true);
        App.follow(RolesActivity.class);
        // The session was kept while still on the roles screen, so no role was chosen; dropping
        // every profile but 7 leaves the restart just one to take.
        Backend.data().users.get("1").profiles.retainAll(Arrays.asList("7"));

        restart(MainActivity.class);

        assertEquals("Distribuidor", session().getRolActivo());
        assertEquals("7", session().getIdRolActivo());
        assertEquals("7", Backend.data().session(session().getToken()).idProfile);
    }

    @Test
    public void aFailedSyncIsReportedAndDoesNotBlockTheNextLogin() throws Exception {
        LoginActivity login = App.registerTerminal("kiosco01", "1234");
        JSONObject proveedor = Backend.data().proveedores.getJSONObject(0);
        // A non-numeric idestado in the first provider makes the post-login data load fail, which
        // shows the error dialog and logs a report with operacion genericExcepcion.
        proveedor.put("idestado", "x");
        App.login(login, null, "kiosco", "kiosco1", false);
        App.press(App.dialog("Error al recuperar los datos del usuario"), DialogInterface.BUTTON_POSITIVE);
        App.waitFor("the error report", () -> !Backend.loggedErrors().isEmpty());
        assertEquals("genericExcepcion", Backend.loggedErrors().get(0).getString("operacion"));

        // The same JSONObject is still inside the backend's list, so restoring it in place lets
        // the next press of btnLogin, with the fields still filled, succeed.
        proveedor.put("idestado", "1");
        App.click(login, R.id.btnLogin);
        App.follow(MainActivity.class);
    }

    @Test
    public void expiredSessionLogsOutAndAnUnknownTerminalMustBeRegisteredAgain() {
        App.login(App.registerTerminal("kiosco01", "1234"), null, "kiosco", "kiosco1", true);
        App.follow(MainActivity.class);
        // After the reset the backend knows neither the stored token nor the terminal, so the
        // splash reports an expired session, which clears the saved flag, and then the login
        // screen demands re-registration, which clears the terminal code.
        Backend.reset();

        Robolectric.buildActivity(SplashActivity.class).setup();
        App.press(App.dialog("Sesion expirada"), DialogInterface.BUTTON_POSITIVE);
        App.follow(LoginActivity.class);
        assertEquals("false", session().getisSesionGuardada());
        App.press(App.dialog("Debe reinstalar la terminal"), DialogInterface.BUTTON_POSITIVE);
        App.follow(LoginTerminalActivity.class);
        assertNull(session().getCodigoTerminal());
    }
}
