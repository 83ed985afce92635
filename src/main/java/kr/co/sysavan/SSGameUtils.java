/*
 * Static helpers for the game layer: time strings, network state, app and device details, a
 * support email, and leaving the app. Times use the pattern yyyyMMddHHmmss in the device's default
 * time zone, and parse failures give an empty string or zero instead of an exception. mApp and
 * mAct must be set before the methods that use them.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;
import kr.co.sysavan.ssutils.SSUtils;

public class SSGameUtils {

    static Application mApp = null;
    static Activity mAct = null;

    public static void setApplication(Application app) {
        mApp = app;
    }

    public static void setActivity(Activity act) {
        mAct = act;
    }

    /**
     * Returned as ordinals by getNetworkState, so this order is the numeric contract with the
     * caller.
     */
    public enum SSGameNetworkState {
        SSGameNetworkStateNone /* 네트워크 연결 없음 */,
        SSGameNetworkStateAirplane /* 네트워크 연결은 되었지만, 네트워크망에 접근할 수 없음 */,
        SSGameNetworkStateWifi /* 와이파이망 사용 가능 */,
        SSGameNetworkState3G /* 3G망 사용 가능 */,
    }

    /**
     * getRawOffset excludes daylight saving, so the value stays the same all year; UTC+9 gives
     * 32400.
     */
    public static int getTimeZoneOffsetInSec() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getRawOffset() / 1000;
    }

    public static String getLocalTimeWithDelta(int dSecond) {
        long currentTime = System.currentTimeMillis();
        // Cast to long before multiplying so large deltas do not overflow int; 3,000,000 seconds
        // is 3,000,000,000 ms, beyond the int range.
        currentTime += ((long) dSecond * 1000);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(new Date(currentTime));
    }

    /**
     * Parses origin, shifts it by dSecond and formats it again; 23:59:30 plus 90 seconds becomes
     * 00:01:00 of the next day. An unparsable origin returns an empty string.
     */
    public static String getTimeWithDelta(String origin, int dSecond) {
        String ret = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        try {
            long originTime = sdf.parse(origin).getTime();
            originTime += ((long) dSecond * 1000);

            ret = sdf.format(new Date(originTime));
        } catch (ParseException e) {

        }

        return ret;
    }

    public static String convertTimeFrom1970Time(double sec) {
        // The cast drops fractions of a millisecond; 1.5 seconds gives 1500 ms.
        long currentTime = (long)(1000 * sec);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(new Date(currentTime));
    }

    /**
     * Returns curr minus prev in whole seconds, negative if curr is earlier, and 0 when either
     * string fails to parse.
     */
    public static int getElapsedTimeInSec(String prev, String curr) {
        int elapsed = 0;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        try {
            long prevTime = sdf.parse(prev).getTime();
            long currTime = sdf.parse(curr).getTime();

            elapsed = (int)((currTime - prevTime) / 1000);
        } catch (ParseException e) {

        }

        return elapsed;
    }

    public static double timeFrom1970() {
        long currentTime = System.currentTimeMillis();
        // Integer division drops the milliseconds before the value becomes a double, so 1500 ms
        // returns 1.0.
        currentTime = currentTime / 1000;
        return currentTime;
    }

    /**
     * Airplane mode is reported as Airplane only when no network is available; with one available
     * it falls to the last branch and reports Wifi, as any other unmatched mode with a network
     * does. Unmatched modes without a network report None.
     */
    public static int getNetworkState() {
        SSPatcher.NetworkMode nm = SSPatcher.inst().getNetworkMode();

        if(nm == SSPatcher.NetworkMode.Airplane && !SSPatcher.inst().isNetworkAvailable()) {
            return SSGameNetworkState.SSGameNetworkStateAirplane.ordinal();
        } else if(nm == SSPatcher.NetworkMode.ThreeG) {
            return SSGameNetworkState.SSGameNetworkState3G.ordinal();
        } else if(nm == SSPatcher.NetworkMode.Wifi) {
            return SSGameNetworkState.SSGameNetworkStateWifi.ordinal();
        } else {
            if(SSPatcher.inst().isNetworkAvailable()) {
                return SSGameNetworkState.SSGameNetworkStateWifi.ordinal();
            } else {
                return SSGameNetworkState.SSGameNetworkStateNone.ordinal();
            }
        }
    }

    /**
     * The activity is moved back and finished before the process is killed last.
     */
    public static void terminateApp() {
        mAct.moveTaskToBack(true);
        mAct.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Any failure, including an unset mApp, leaves the fallback 0.0.
     */
    public static String getAppVersion() {
        String ret = "0.0";

        try {
            ret = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionName;
        } catch (Exception e) {}

        return ret;
    }

    /**
     * A null or empty to or subject gets a default; with fAppendDeviceInfo the device block
     * follows a dashed separator, after the body or alone. Returns false only when building or
     * starting the intent throws, for example when no app handles it.
     */
    public static boolean sendCSEmail(String to, String subject, String body, boolean fAppendDeviceInfo) {
        if(to == null || to.length() == 0) {
            to = "cs@support.example";
        }

        if(subject == null || subject.length() == 0) {
            subject = appNameForEmail();
        }

        if (fAppendDeviceInfo)
        {
            if (body == null || body.length() == 0) {
                body = String.format("\n--------\n%s", deviceInfoForEmail());
            } else {
                body = String.format("%s\n\n--------\n%s", body, deviceInfoForEmail());
            }
        }

        boolean ret = true;

        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, body);
            mAct.startActivity(i);
        } catch(Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * Airplane and None both report NoNetwork; any other unmatched mode leaves the field empty.
     * The store name is fixed.
     */
    public static String deviceInfoForEmail() {
        String networkState = "";

        SSPatcher.NetworkMode nm = SSPatcher.inst().getNetworkMode();

        if(nm == SSPatcher.NetworkMode.Airplane || nm == SSPatcher.NetworkMode.None) {
            networkState = "NoNetwork";
        } else if(nm == SSPatcher.NetworkMode.ThreeG) {
            networkState = "3G/LTE";
        } else if(nm == SSPatcher.NetworkMode.Wifi) {
            networkState = "WiFi";
        }

        SSWebLog.WebLogAppInfo appInfo = SSWebLog.inst().getAppInfo();

        long storage = SSGameContentProxy.getFreeSpace();

        String ret = String.format(
                "AppName: %s\n"
                +"Version: %s\n"
                +"Store: %s\n"
                +"Device: %s\n"
                +"OS: %s\n"
                +"OS Version: %s\n"
                +"Country: %s\n"
                +"NetworkState: %s\n"
                +"AvailableStorage: %d",
                appNameForEmail(),
                appInfo.appVer,
                "googlemarket",
                appInfo.device,
                appInfo.os,
                appInfo.osVer,
                appInfo.countryCode,
                networkState,
                storage
        );

        return ret;
    }

    public static String appNameForEmail() {
        String ret = "App C/S";

        try {
            // labelRes is 0 when the label is not a string resource; getString then throws and the
            // fallback name stays.
            int stringId = mApp.getApplicationInfo().labelRes;
            ret = mApp.getString(stringId);
        } catch(Exception e) {}

        return ret;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getUniqueDeviceId() {
        return SSWebLog.getUDID(mApp.getApplicationContext());
    }

    public static void openWebPage(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        mAct.startActivity(i);
    }

    public static boolean getIsTVMode() {
        return SSUtils.isAndroidTVMode();
    }

    /**
     * Can be empty for a locale without a country.
     */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
