/*
 * The sender id in "from" is ignored; each message's data bundle goes to SSPushMsgHandler with
 * this service as context.
 */
package kr.co.sysavan.sspush;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives the GCM messages Play services delivers and hands each one's data on.
 */
public class SSPushListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        SSPushMsgHandler.onMessage(this, data);
    }
}
