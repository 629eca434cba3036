package fr.quentinklein.slt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the fr.quentinklein.slt library's LocationTracker (not served by Maven
 * Central), over Android's LocationManager: listens to the providers the settings name (when
 * enabled), reports every fix to onLocationFound, and calls onTimeout when no fix came in time.
 */
public abstract class LocationTracker implements LocationListener {

    private final LocationManager locationManager;
    private final TrackerSettings settings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean listening;
    private boolean found;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (listening && !found) {
                stopListening();
                onTimeout();
            }
        }
    };

    public LocationTracker(Context context, TrackerSettings settings) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.settings = settings;
    }

    public abstract void onLocationFound(Location location);

    public abstract void onTimeout();

    public boolean isListening() {
        return listening;
    }

    @SuppressLint("MissingPermission")
    public void startListening() {
        if (listening) {
            return;
        }
        listening = true;
        found = false;
        listen(settings.useGPS, LocationManager.GPS_PROVIDER);
        listen(settings.useNetwork, LocationManager.NETWORK_PROVIDER);
        listen(settings.usePassive, LocationManager.PASSIVE_PROVIDER);
        if (settings.timeout > 0) {
            handler.postDelayed(timeout, settings.timeout);
        }
    }

    @SuppressLint("MissingPermission")
    private void listen(boolean use, String provider) {
        if (use && locationManager.isProviderEnabled(provider)) {
            locationManager.requestLocationUpdates(provider, settings.timeBetweenUpdates,
                    settings.metersBetweenUpdates, this, Looper.getMainLooper());
        }
    }

    public void stopListening() {
        if (listening) {
            locationManager.removeUpdates(this);
            handler.removeCallbacks(timeout);
            listening = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        found = true;
        onLocationFound(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
