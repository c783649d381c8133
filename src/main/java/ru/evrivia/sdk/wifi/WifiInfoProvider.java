package ru.evrivia.sdk.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wi-Fi networks around the device.
 */
public class WifiInfoProvider {

    final WifiManager wifiManager;

    public WifiInfoProvider(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * @return the latest scan results, strongest signal first
     */
    public List getScanResults() {
        List results = new ArrayList(wifiManager.getScanResults());
        Collections.sort(results, new SignalStrengthComparator(this));
        return results;
    }
}
