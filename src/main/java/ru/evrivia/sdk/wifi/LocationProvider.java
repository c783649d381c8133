package ru.evrivia.sdk.wifi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ru.evrivia.sdk.Evrivia;
import ru.evrivia.sdk.util.Logger;

/**
 * Location of the device for the ad requests.
 */
public class LocationProvider {

    private static final String TAG = "LocationProvider";

    /**
     * @return the newest last known location of the enabled providers, null when there is none or
     * the application may not read it
     */
    public static Location getLocation() {
        LocationManager locationManager = (LocationManager) Evrivia.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location result = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (result == null || location.getTime() > result.getTime())) {
                    result = location;
                }
            }
        } catch (SecurityException e) {
            Logger.w(TAG, "No permission to read the location: " + e.getMessage());
        }
        return result;
    }
}
