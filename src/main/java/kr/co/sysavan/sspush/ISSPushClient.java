/*
 * SSPush calls initialize_sspush from initPush, then the register and unregister methods as the
 * push switch, player key or topics change.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

/**
 * A push service provider's client: it gets this device's token and registers it with the SSPush
 * server.
 */
public interface ISSPushClient {
    void initialize_sspush(Context context, SSPushConfig config);

    void registerPushService(Context context);

    void unregisterPushService(Context context);

    void registerToSSPushServer(Context context);
}
