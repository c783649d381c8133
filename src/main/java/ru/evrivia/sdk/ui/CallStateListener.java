/*
 * Ends the player's session when the phone goes off-hook, by reporting DemandStatus.CALL to the
 * player's listener; ringing and idle states only reach the superclass.
 */
package ru.evrivia.sdk.ui;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import ru.evrivia.sdk.DemandStatus;

class CallStateListener extends PhoneStateListener {
    final VastPlayerView player;

    CallStateListener(VastPlayerView player) {
        this.player = player;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
            player.listener.onComplete(DemandStatus.CALL);
        }
    }
}
