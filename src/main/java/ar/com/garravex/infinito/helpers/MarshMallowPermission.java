package ar.com.garravex.infinito.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Whether the app holds the runtime permissions the client survey needs (camera, storage,
 * location).
 */
public class MarshMallowPermission {

    private Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionForExternalStorage() {
        return isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean checkPermissionForCamera() {
        return isGranted(Manifest.permission.CAMERA);
    }

    public boolean checkPermissionForAccessFineLocation() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean checkPermissionForAccessCoarseLocation() {
        return isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
