/*
 * Static front for push: the setters write straight to SSPushPref, so settings persist and apply
 * the next time they are read. initPush gathers them into an SSPushConfig, records locale, time
 * zone, device and app version for the server, and hands the config to the client it picks.
 * Runtime switches (push on or off, player key and topics) reach the server through getPushClient,
 * which falls back on a stored class name when initPush has not run in this process. Badge counts
 * go out as a broadcast, and notification hooks go through one static listener.
 */
package kr.co.sysavan.sspush;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.SSActivityLifeCycleObserver;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;
import kr.co.sysavan.sspatcher.SSUDID;

/**
 * Push settings and start-up. Every setting is kept in SSPushPref's preferences, so it holds
 * across launches; initPush stores what the SSPush server is told about this device, picks the
 * push client of the provider and lets it register.
 */
public class SSPush {
    public static final String TAG = "sspush";

    /**
     * Only GoogleGCM gets a real client in initPush; every other value, None included, gets
     * SSPushEmptyClient.
     */
    public enum PushServiceProvider {
        GoogleGCM, AmazonADM, Baidu, XiaomiMiPush, None
    }

    /** Hears each push message on its way to the notification, and may stop or change it. */
    public interface OnNotificationListener {
        /** Before any filter; false drops the message. */
        boolean onNotificationRecved(Bundle info);

        /** After the filters; false drops the message. */
        boolean onNotificationChecked(Bundle info);

        /** The intent a tap on the notification starts, or null for the default. */
        Intent onMakeCustomIntent(Bundle info);

        void onNotificationShowed(Bundle info);
    }

    /**
     * For posting to the main thread, and for running push work one task at a time on a daemon
     * thread named SSPush.
     */
    public static final Handler gMainHandler = new Handler(Looper.getMainLooper());
    public static final SSOneThreadExecutor sPushThreadExecutor = new SSOneThreadExecutor("SSPush");
    /** Whether a notification shows while an activity of the app is in front. */
    public static boolean mShowPushOnForeground = true;

    /**
     * Not persisted, so the listener has to be set again in each new process.
     */
    private static OnNotificationListener sNotificationListener = null;
    /**
     * Set by initPush, or lazily by getPushClient; only a later initPush replaces it.
     */
    private static ISSPushClient sClient = null;

    /**
     * Used by getIconCircleColorVal when no color is stored.
     */
    static final int DEFAULT_ICON_CIRCLE_COLOR = 0xff9e9e9e;

    /**
     * Starts push for cmsId with the GCM sender senderId. Settings made before (intent class, app
     * name, icons, badges) are kept.
     */
    public static void initPush(Context context, String senderId, String cmsId) {
        // Everything below uses the application context, and the cast requires it to be an
        // Application, else ClassCastException.
        Context app = context.getApplicationContext();
        SSActivityLifeCycleObserver.initialize((Application) app);

        // The default config is seeded with the stored small icon and circle color; the lines
        // after it overwrite its other fields with the stored settings.
        SSPushConfig config = SSPushConfig.createDefaultConfig_GCM(app, cmsId, getSmallIconResVal(app), getIconCircleColorVal(app));
        config.gcmSenderID = senderId;
        // An empty stored intent class leaves the launch class from the default config in place.
        if (!TextUtils.isEmpty(getIntentClass(app)))
            config.launchClassName = getIntentClass(app);
        config.appName = getAppName(app);
        config.iconResValue = getIconResVal(app);
        config.badgeEnable = getBadgeEnabled(app);
        config.useLargeAndSmallIconBoth = getUseLargeAndSmallIconBoth(app);
        // Written back after all the overrides, so what it stores includes them.
        config.applyToSSPushPref(app);
        // Overwrites mShowPushOnForeground, so a value assigned before initPush does not survive
        // it.
        mShowPushOnForeground = config.showPushOnForeground;

        SSPushPref.setPref(app, SSPushPref.PREF_APPID, cmsId);
        SSPushPref.setPref(app, SSPushPref.PREF_LANGUGAGE, Locale.getDefault().getLanguage());
        SSPushPref.setPref(app, SSPushPref.PREF_COUNTRY, Locale.getDefault().getCountry());
        // Raw offset in seconds, without daylight saving: UTC+9 gives 32400000 ms, stored as
        // "32400"; zones west of UTC give a negative value.
        SSPushPref.setPref(app, SSPushPref.PREF_TIMEZONE, String.valueOf(TimeZone.getDefault().getRawOffset() / 1000));
        SSPushPref.setPref(app, SSPushPref.PREF_DEVICEUID, SSUDID.getSSUDID(app));
        SSPushPref.setPref(app, SSPushPref.PREF_APPVERSION, appVersion(app));
        SSPushPref.setPref(app, SSPushPref.PREF_DEVICENAME, Build.DEVICE);
        SSPushPref.setPref(app, SSPushPref.PREF_DEVICEMODEL, Build.MODEL);
        SSPushPref.setPref(app, SSPushPref.PREF_DEVICEVERSION, Build.VERSION.RELEASE);

        // Chosen from the config's provider, not from getPushClientClassName.
        sClient = config.pushProvider == PushServiceProvider.GoogleGCM ? new SSPush_GCM() : new SSPushEmptyClient();
        sClient.initialize_sspush(app, config);
    }

    private static String appVersion(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version is stored when the package lookup fails.
            return "";
        }
    }

    /** The client initPush picked, or else the one whose class name is stored. */
    static synchronized ISSPushClient getPushClient(Context c) {
        // synchronized, so first calls from two threads create only one client.
        if (sClient == null) {
            try {
                // newInstance needs a public no-argument constructor.
                sClient = (ISSPushClient) Class.forName(getPushClientClassName(c)).newInstance();
            } catch (Exception e) {
                // Any failure to load or create the stored class, a missing name included, falls
                // back to the empty client, which is then kept for the process.
                sClient = new SSPushEmptyClient();
            }
        }
        return sClient;
    }

    public static OnNotificationListener getNotificationListener() {
        return sNotificationListener;
    }

    public static void setNotificationListener(OnNotificationListener listener) {
        // Replaces any earlier listener; only one is held at a time.
        sNotificationListener = listener;
    }

    /**
     * Only getPushClient reads this, and only when no client exists yet in the process.
     */
    public static void setPushClientClassName(Context c, String className) {
        SSPushPref.setPref(c, SSPushPref.PREF_PUSHCLIENT_CLASSNAME, className);
    }

    public static String getPushClientClassName(Context c) {
        return SSPushPref.getPref(c, SSPushPref.PREF_PUSHCLIENT_CLASSNAME);
    }

    /** The activity a tap on a notification opens; "" for the launcher activity. */
    public static void setIntentClass(Context c, String className) {
        SSPushPref.setPref(c, SSPushPref.PREF_TARGETINTENT, className);
    }

    public static String getIntentClass(Context c) {
        return SSPushPref.getPref(c, SSPushPref.PREF_TARGETINTENT);
    }

    /** The notification's default title; "" for the application's label. */
    public static void setAppName(Context c, String name) {
        SSPushPref.setPref(c, SSPushPref.PREF_NOTICENTER_APPNAME, name);
    }

    public static String getAppName(Context c) {
        return SSPushPref.getPref(c, SSPushPref.PREF_NOTICENTER_APPNAME);
    }

    /** The notification's large icon; 0 for the application's icon. */
    public static void setIconResVal(Context c, int resId) {
        SSPushPref.setPrefInt(c, SSPushPref.PREF_NOTICENTER_ICON, resId);
    }

    public static int getIconResVal(Context c) {
        return SSPushPref.getPrefInt(c, SSPushPref.PREF_NOTICENTER_ICON, 0);
    }

    /** The notification's small icon; 0 to use the large one. */
    public static void setSmallIconResVal(Context c, int resId) {
        SSPushPref.setPrefInt(c, SSPushPref.PREF_NOTICENTER_SMALL_ICON, resId);
    }

    public static int getSmallIconResVal(Context c) {
        return SSPushPref.getPrefInt(c, SSPushPref.PREF_NOTICENTER_SMALL_ICON, 0);
    }

    public static void setIconCircleColorVal(Context c, int color) {
        SSPushPref.setPrefInt(c, SSPushPref.PREF_NOTICENTER_ICON_CIRCLE_COLOR, color);
    }

    public static int getIconCircleColorVal(Context c) {
        // Falls back on DEFAULT_ICON_CIRCLE_COLOR when no color is stored.
        return SSPushPref.getPrefInt(c, SSPushPref.PREF_NOTICENTER_ICON_CIRCLE_COLOR, DEFAULT_ICON_CIRCLE_COLOR);
    }

    public static void setUseLargeAndSmallIconBoth(Context c, boolean both) {
        SSPushPref.setPrefBool(c, SSPushPref.PREF_NOTICENTER_USE_LARGE_AND_SMALL_ICON, both);
    }

    public static boolean getUseLargeAndSmallIconBoth(Context c) {
        // Off when never set.
        return SSPushPref.getPrefBool(c, SSPushPref.PREF_NOTICENTER_USE_LARGE_AND_SMALL_ICON, false);
    }

    public static void setBadgeEnabled(Context c, boolean enabled) {
        SSPushPref.setPrefBool(c, SSPushPref.PREF_BADGE_ENABLED, enabled);
    }

    public static boolean getBadgeEnabled(Context c) {
        // Off when never set, so setBadgeCount does nothing by default.
        return SSPushPref.getPrefBool(c, SSPushPref.PREF_BADGE_ENABLED, false);
    }

    /**
     * Shows count on the app's launcher icon, through the badge broadcast the launchers that
     * have badges listen to; nothing while badges are off.
     */
    public static void setBadgeCount(Context c, int count) {
        // With badges off, an earlier count stays on the icon until resetBadgeCount clears it.
        if (getBadgeEnabled(c))
            sendBadgeCount(c, count);
    }

    /** Clears the launcher's count, whether badges are on or off. */
    public static void resetBadgeCount(Context c) {
        sendBadgeCount(c, 0);
    }

    private static void sendBadgeCount(Context c, int count) {
        // With no launch intent the component is null and the class name is sent empty.
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        ComponentName launcher = launch == null ? null : launch.getComponent();
        // Action and extra keys are the ones those launchers listen for; changing them stops
        // badges without any error.
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("badge_count", count);
        badge.putExtra("badge_count_package_name", c.getPackageName());
        badge.putExtra("badge_count_class_name", launcher == null ? "" : launcher.getClassName());
        // A plain broadcast with no permission, and nothing reports whether any launcher handled
        // it.
        c.sendBroadcast(badge);
    }

    /** A paused SDK shows no push messages; the device stays registered. */
    public static void setPausePushNoti(Context c, boolean pause) {
        SSPushPref.setPrefBool(c, SSPushPref.PREF_PAUSE_PUSH, pause);
    }

    public static boolean getPausePushNoti(Context c) {
        // Off when never set.
        return SSPushPref.getPrefBool(c, SSPushPref.PREF_PAUSE_PUSH, false);
    }

    /** Push off unregisters the device from its provider and the SSPush server; on registers it. */
    public static void setPushNoti(Context c, boolean on) {
        // The client acts only when setPrefBool returns true, the same return
        // setPlayerPublicKeyAndTopics reads as a change; getPushClient may create the client from
        // the stored class name here.
        if (SSPushPref.setPrefBool(c, SSPushPref.PREF_PUSH_ONOFF, on)) {
            if (on)
                getPushClient(c).registerPushService(c);
            else
                getPushClient(c).unregisterPushService(c);
        }
    }

    public static boolean getPushNoti(Context c) {
        // On when never set, so push stays active until it is turned off.
        return SSPushPref.getPrefBool(c, SSPushPref.PREF_PUSH_ONOFF, true);
    }

    /**
     * Connects this device to a player and the comma-separated topics it follows; a change is
     * posted to the SSPush server.
     */
    public static void setPlayerPublicKeyAndTopics(Context c, String playerKey, String topics) {
        // null is stored as "", so a cleared value and one never set look the same.
        boolean changed = SSPushPref.setPref(c, SSPushPref.PREF_PLAYER_PUBLICKEY, playerKey == null ? "" : playerKey);
        // "|=" rather than "||", so the topics are still stored when the key has already changed.
        changed |= SSPushPref.setPref(c, SSPushPref.PREF_SSPUSH_TOPICS_FOR_APP, topics == null ? "" : topics);
        if (changed) {
            // The dirty flag is stored before the client is asked to register.
            SSPushPref.setPrefBool(c, SSPushPref.PREF_DIRTY, true);
            getPushClient(c).registerToSSPushServer(c);
        }
    }

    /** The app's topics and the system's, each once. */
    public static Set<String> getTopicsAll(Context c) {
        // LinkedHashSet keeps first-seen order with the app's topics first: app "a, b,,a" and
        // system "b,c" give [a, b, c].
        Set<String> topics = new LinkedHashSet<String>();
        for (String key : new String[] {SSPushPref.PREF_SSPUSH_TOPICS_FOR_APP, SSPushPref.PREF_SSPUSH_TOPICS_FOR_SYSTEM}) {
            // Entries are trimmed and empty ones dropped, so stray commas and spaces add nothing.
            for (String t : SSPushPref.getPref(c, key).split(","))
                if (!t.trim().isEmpty())
                    topics.add(t.trim());
        }
        // Unmodifiable; topics change only through setPlayerPublicKeyAndTopics.
        return Collections.unmodifiableSet(topics);
    }

    /** The picture of a "bigpic" message whose img is "def": a URI, else a resource. */
    public static void setBigPicUriForDefault(Context c, String uri) {
        SSPushPref.setPref(c, SSPushPref.PREF_BIGPIC_URI, uri);
    }

    public static String getBigPicUriForDefault(Context c) {
        return SSPushPref.getPref(c, SSPushPref.PREF_BIGPIC_URI);
    }

    public static void setBigPicResVal(Context c, int resId) {
        SSPushPref.setPrefInt(c, SSPushPref.PREF_BIGPIC_RESID, resId);
    }

    public static int getBigPicResVal(Context c) {
        // 0 when never set.
        return SSPushPref.getPrefInt(c, SSPushPref.PREF_BIGPIC_RESID, 0);
    }
}
