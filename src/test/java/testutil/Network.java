/*
 * Makes Robolectric's ConnectivityManager report a connected Wi-Fi network as the active one, so
 * connectivity checks see the device online.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadows.ShadowNetworkInfo;

/** The host's part: gives the device a connected Wi-Fi network. */
public final class Network {
    private Network() {
    }

    public static void connectWifi(Context context) {
        // The network is given subtype 0 and marked available, in the CONNECTED state.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
