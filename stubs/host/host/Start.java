package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ar.com.garravex.infinito.App;
import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.activities.login.LoginActivity;
import ar.com.garravex.infinito.activities.login.LoginTerminalActivity;
import ar.com.garravex.infinito.activities.login.RolesActivity;
import ar.com.garravex.infinito.activities.login.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start as a device would run it (the README's start command): starts the stand-in backend,
 * launches SplashActivity, starts each activity the app asks for, types what the command line gives
 * where a screen asks for it (-Dstart.terminal, start.clave, start.cuenta, start.user, start.password,
 * start.perfil) and saves a PNG of every screen reached under target/screens/, the main screen once its home
 * screen shows the account's amounts. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    private final File dir = new File("target/screens");
    private int shots;

    @Test
    public void start() throws IOException {
        App.backend();
        System.out.println("Backend on " + System.getProperty("infinito.url"));
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        save(screen.getWindow().getDecorView(), "SplashActivity");
        while (!(screen instanceof MainActivity)) {
            screen = next();
            if (screen instanceof MainActivity) {
                final Activity main = screen;
                App.waitFor("the home screen's amounts", () -> App.text(main, R.id.tvSaldo).length() > 0);
            }
            save(screen.getWindow().getDecorView(), screen.getClass().getSimpleName());
            if (screen instanceof LoginTerminalActivity) {
                Dialog ambientes = ShadowDialog.getLatestDialog();
                save(ambientes.getWindow().getDecorView(), "ambientes");
                App.press((AlertDialog) ambientes, DialogInterface.BUTTON_POSITIVE);
                App.type(screen, R.id.edtTerminal, arg("start.terminal"));
                App.type(screen, R.id.edtPasswd, arg("start.clave"));
                save(screen.getWindow().getDecorView(), "LoginTerminalActivity-typed");
                App.click(screen, R.id.btnLogin);
            } else if (screen instanceof LoginActivity) {
                final Spinner cuentas = (Spinner) screen.findViewById(R.id.sp_cuentas);
                App.waitFor("the accounts", () -> cuentas.getAdapter() != null || cuentas.getVisibility() == View.GONE);
                App.login((LoginActivity) screen, System.getProperty("start.cuenta"), arg("start.user"), arg("start.password"),
                        false);
            } else if (screen instanceof RolesActivity) {
                ListView perfiles = (ListView) screen.findViewById(R.id.lvPerfiles);
                App.waitFor("the profiles", () -> perfiles.getChildCount() > 0);
                pick(perfiles, System.getProperty("start.perfil", "")).findViewById(R.id.rlItem).performClick();
            }
        }
        System.out.println("Reached " + screen.getTitle() + "; screens saved in " + dir.getAbsolutePath());
    }

    private static String arg(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            throw new IllegalArgumentException("The screen asks for -D" + name);
        }
        return value;
    }

    /** The profile row whose name is the given one (the first row when none is given). */
    private static View pick(ListView perfiles, String perfil) {
        for (int i = 0; i < perfiles.getChildCount(); i++) {
            TextView nombre = (TextView) perfiles.getChildAt(i).findViewById(R.id.tvName);
            if (perfil.isEmpty() || nombre.getText().toString().trim().equalsIgnoreCase(perfil)) {
                return perfiles.getChildAt(i);
            }
        }
        throw new IllegalArgumentException("No profile " + perfil);
    }

    /** Waits for the activity the app starts next and starts it; an alert the app shows instead ends the run. */
    private Activity next() throws IOException {
        Intent[] started = new Intent[1];
        Dialog[] alert = new Dialog[1];
        Dialog before = ShadowDialog.getLatestDialog();
        App.waitFor("the next screen", () -> {
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != before && latest instanceof AlertDialog && latest.isShowing()) {
                alert[0] = latest;
            }
            return started[0] != null || alert[0] != null;
        });
        if (started[0] == null) {
            save(alert[0].getWindow().getDecorView(), "alert");
            TextView message = (TextView) alert[0].findViewById(android.R.id.message);
            throw new AssertionError("The app says: " + (message == null ? "" : message.getText()));
        }
        try {
            Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void save(View view, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
