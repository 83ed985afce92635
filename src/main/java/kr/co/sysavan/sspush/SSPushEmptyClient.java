/*
 * Push client for the no-provider case: setup stores an empty client class name, and registration
 * calls do nothing.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

/**
 * do nothing
 * for no using push service provider
 */
public class SSPushEmptyClient implements ISSPushClient {

	@Override
	public void initialize_sspush(Context context, SSPushConfig config) {
		// The empty name replaces any previously stored client class.
		SSPush.setPushClientClassName(context.getApplicationContext(), "");
		
		return;
	}

	@Override
	public void registerPushService(Context context) {
	}

	@Override
	public void unregisterPushService(Context context) {
		return;
	}

	@Override
	public void registerToSSPushServer(Context activity) {
		
	}

}
