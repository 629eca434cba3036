package ar.com.garravex.infinito.helpers;

import android.app.Activity;

/**
 * Runtime permission checks for the screen it is built for (Android 6 and later).
 */
public class MarshMallowPermission {

    private Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }
}
