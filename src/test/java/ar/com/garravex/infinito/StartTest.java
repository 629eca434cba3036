package ar.com.garravex.infinito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;

import ar.com.garravex.infinito.activities.login.LoginTerminalActivity;
import ar.com.garravex.infinito.activities.login.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshStartGoesToTerminalRegistrationWithTheEnvironmentDialog() {
        Robolectric.buildActivity(SplashActivity.class).setup();

        App.follow(LoginTerminalActivity.class);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertTrue(((RadioButton) dialog.findViewById(R.id.rbInterior)).isChecked());
    }
}
