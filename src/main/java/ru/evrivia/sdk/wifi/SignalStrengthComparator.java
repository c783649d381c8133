package ru.evrivia.sdk.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Comparator;

/**
 * Compares two {@link ScanResult} instances according to signal strength.
 * Entries with higher signal are more prioritized
 */
class SignalStrengthComparator implements Comparator {

	final WifiInfoProvider scanner;

	SignalStrengthComparator(WifiInfoProvider wifiInfoProvider) {
		scanner = wifiInfoProvider;
	}

    public int compareSignalLevel(ScanResult o1, ScanResult o2) {

        // Signal levels fall into 10 buckets, 0 to 9. Subtracting o1 from o2 puts stronger signals
        // first. Raw levels in the same bucket compare as equal.
        return WifiManager.calculateSignalLevel(o2.level, 10)
                - WifiManager.calculateSignalLevel(o1.level, 10);
    }

	/**
	 * Implements {@code Comparator} interface
	 * 
	 * @param o1 compared entry 1
	 * @param o2 compared entry 2
	 */
	@Override
    public int compare(Object o1, Object o2) {

        // Both arguments must be ScanResult; any other type throws ClassCastException.
        return compareSignalLevel((ScanResult) o1, (ScanResult) o2);
	}
}
