/*
 * Thin static wrapper over SSPush that passes the stored Application to each call, so
 * setApplication must come first. The older init methods set the intent class, app name and icon
 * before initPush; registerPush and unregisterPush only toggle whether push notices are paused.
 */
package kr.co.sysavan;

import android.app.Application;

import kr.co.sysavan.sspush.SSPush;

public class SSGamePush {

    static Application mApp = null;

    public static void setApplication(Application app) {
        mApp = app;
    }

    @Deprecated
    public static void initPushOld(String className, String stringName, int iconName, String appGAPropertyKey) {
        SSPush.setIntentClass(mApp, className);
        SSPush.setAppName(mApp, stringName);
        SSPush.setIconResVal(mApp, iconName);
        SSPush.initPush(mApp, "__default__sender__id__", appGAPropertyKey);
    }

    /**
     * Also sets the icon circle color and turns badges on, which the shorter overload leaves
     * unchanged.
     */
    @Deprecated
    public static void initPushOld(
            String className,
            String stringName,
            int iconName,
            String appGAPropertyKey,
            int iconCircleColor
    ) {
        SSPush.setIntentClass(mApp, className);
        SSPush.setAppName(mApp, stringName);
        SSPush.setIconResVal(mApp, iconName);
        SSPush.setIconCircleColorVal(mApp, iconCircleColor);
        SSPush.initPush(mApp, "__default__sender__id__", appGAPropertyKey);
        SSPush.setBadgeEnabled(mApp, true);
    }

    public static void setBadgeCnt(int badgeCnt) {
        SSPush.setBadgeCount(mApp, badgeCnt);
    }

    public static void registerPush() {
        SSPush.setPausePushNoti(mApp, false);
    }

    public static void unregisterPush() {
        SSPush.setPausePushNoti(mApp, true);
    }

    public static void setPushConnectWithPlayer(String playerKey, String topics) {
        SSPush.setPlayerPublicKeyAndTopics(mApp, playerKey, topics);
    }

}
