/*
 * Google Play Services (GCM) push client that obtains or deletes an InstanceID token and reports
 * the result to the push server through SSPushRegisterTask. initialize_sspush records this class
 * and the sender id in SSPushPref. Then, if Play Services is available, it registers or
 * unregisters depending on SSPush.getPushNoti. Both paths run on SSPush.sPushThreadExecutor and
 * end in registerToSSPushServer, which posts only when PREF_DIRTY is set. The token lives in
 * PREF_GCM_DEVICETOKEN, which is shared with the success handler that erases it after an
 * "uninstalled" post.
 */
package kr.co.sysavan.sspush;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.io.File;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SSLog;

@SuppressWarnings("WeakerAccess")
public class SSPush_GCM extends Activity implements ISSPushClient {
    private static final String TAG = SSPush.TAG + "_Google";

    public static final String DEFAULT_SENDER_ID_SYSAVAN_GCM = "YOUR_GCM_SENDER_ID";
    private static final String SSPUSH_METHOD_NAME = "gcm";

    @Override
    public void initialize_sspush(Context c, SSPushConfig conf) {

        // The background tasks and the delayed post capture this context, so they hold the
        // application context rather than the caller's.
        c = c.getApplicationContext();

        // The placeholder config value is swapped for the built-in sender id before it is stored.
        if ("__default__sender__id__".equals(conf.gcmSenderID))
        {
            conf.gcmSenderID = DEFAULT_SENDER_ID_SYSAVAN_GCM;
        }

        SSPush.setPushClientClassName(c, SSPush_GCM.class.getName());
        // The sender id must be stored before registering, because the background tasks read it
        // back from prefs rather than from conf.
        SSPushPref.setPref(c, SSPushPref.PREF_GCM_SENDERID, conf.gcmSenderID);

        if (!checkPlayServices(c)) {
            SSLog.e(TAG, "Google Play Service not available");
        } else {
            if (SSPush.getPushNoti(c)) {
                registerPushService(c);
            } else {
                unregisterPushService(c);
            }
        }
    }

    @Override
    public void registerPushService(Context c) {
        if (checkPlayServices(c)) {
            this.registerInBackground(c);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    @Override
    public void unregisterPushService(Context c) {
        if (checkPlayServices(c)) {
            this.unregisterInBackground(c);
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private static boolean checkPlayServices(Context c) {
        boolean result = false;

        // Below Gingerbread the check is skipped and the result stays false, so neither register
        // nor unregister runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int resultCode = googleAPI.isGooglePlayServicesAvailable(c);
            if (resultCode == ConnectionResult.SUCCESS) {
                result = true;
            }
        }

        return result;
    }

    private void registerInBackground(final Context context) {
        new SSAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The class lock keeps two registrations from fetching and storing tokens at
                    // the same time; unregisterInBackground does not take it.
                    synchronized (SSPush_GCM.class) {
                        InstanceID instanceID = InstanceID.getInstance(context.getApplicationContext());
                        if (instanceID != null) {
                            String regid = instanceID.getToken(SSPushPref.getPref(context, SSPushPref.PREF_GCM_SENDERID), "GCM", null);
                            SSLog.d(TAG, "Device registered, registration ID=" + regid);
                            // setPref returns true only when the token differs from the stored
                            // one, as a first token always does, so an unchanged token does not by
                            // itself trigger a post.
                            if (SSPushPref.setPref(context, SSPushPref.PREF_GCM_DEVICETOKEN, regid)) {
                                SSPushPref.setPrefBool(context, SSPushPref.PREF_DIRTY, true);
                            }
                            registerToSSPushServer(context);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "", ex);
                }
                return null;
            }
        }.execute(SSPush.sPushThreadExecutor);
    }


    private void unregisterInBackground(final Context context) {
        new SSAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InstanceID instanceID = InstanceID.getInstance(context.getApplicationContext());
                    if (instanceID != null) {
                        // Uses the same stored sender id and "GCM" scope as getToken in
                        // registerInBackground, so it deletes that token.
                        instanceID.deleteToken(SSPushPref.getPref(context, SSPushPref.PREF_GCM_SENDERID), "GCM");
                        Log.d(TAG, "Device unregistered");
                        // The token stays until the "uninstalled" post succeeds; its success
                        // handler erases it. Dirty stays set until then too.
                        SSPushPref.setPrefBool(context, SSPushPref.PREF_DIRTY, true);
                        // When push is off, as on initialize_sspush's unregister branch, the post
                        // built here carries status "uninstalled".
                        registerToSSPushServer(context);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "", ex);
                }
                return null;
            }
        }.execute(SSPush.sPushThreadExecutor);
    }

    @Override
    public void registerToSSPushServer(Context c) {
        // The counter reads -1 when absent, so the very first call stores 0, and since 0 % 5 == 0
        // it forces a post. Later calls force one at 5, 10, 15 and so on.
        int registerCnt = SSPushPref.getPrefInt(c, SSPushPref.PREF_REGISTER_CNT, -1) + 1;
        SSPushPref.setPrefInt(c, SSPushPref.PREF_REGISTER_CNT, registerCnt);

        // force a re-send every fifth registration
        if (registerCnt % 5 == 0)
            SSPushPref.setPrefBool(c, SSPushPref.PREF_DIRTY, true);

        // In debug builds only, the current token is copied to a file on external storage; any
        // failure is logged and otherwise ignored.
        if (SSLog.DEBUG) {
            boolean permitted = false;
            String filename = "/mnt/sdcard/devicetoken_gcm.test";

            // Before Android M, storage permission is granted at install time, so no runtime check
            // is made.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                permitted = true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int checkPermission = c.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (checkPermission == PackageManager.PERMISSION_GRANTED) {
                    permitted = true;
                }
            }
            try {
                if (!permitted)
                    throw new Exception("Permission is not granted.");

                File f = new File(filename);
                String deviceToken = SSPushPref.getPref(c, SSPushPref.PREF_GCM_DEVICETOKEN);
                if (!SSFileHelper.writeTextToFile(f, deviceToken)) {
                    throw new Exception("FileWrite failed");
                }
                SSLog.i(TAG, "DeviceToken save succ");
            } catch (Exception e) {
                SSLog.d(TAG, "DeviceToken save fail for testing. Don't worry about this log.");
            }
        }

        boolean needToPostDeviceToken = SSPushPref.getPrefBool(c, SSPushPref.PREF_DIRTY, false);
        if (needToPostDeviceToken) {
            // The post is debounced and asynchronous, and only its success handler clears
            // PREF_DIRTY, so a failed post is sent again on the next call.
            SSPushRegisterTask.sendToSSPushServer(c, SSPUSH_METHOD_NAME, SSPushPref.PREF_GCM_DEVICETOKEN);
        }
    }
}
