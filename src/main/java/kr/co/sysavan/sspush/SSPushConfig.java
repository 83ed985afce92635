/*
 * Holds the notification and provider settings for one push setup. A static factory picks the
 * provider and fills in its keys, while the constructor keeps the application context and looks up
 * the app's launcher activity. Chainable setters adjust the icon, foreground and large-plus-small
 * icon options. applyToSSPushPref then copies each value into SSPush's stored settings and clears
 * the badge count when badges are off.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import kr.co.sysavan.sspatcher.SSLog;

public class SSPushConfig {
public final SSPush.PushServiceProvider pushProvider;
public String launchClassName= "";	// 푸쉬에 응답할 activity
public String appName= "";	// 푸쉬 메시지에 보여줄 타이틀 app name
public int iconResValue= 0;
public int iconCircleResValue= 0;
/**
 * Color used for the small icon's circle unless a factory or setSmallPushIcon overwrites it.
 */
public int iconCircleColorValue= 0xff9e9e9e;
public boolean badgeEnable= false;
public boolean useLargeAndSmallIconBoth= false; 
public boolean showPushOnForeground= true; // 실행 중 일때도 푸쉬 알람을 보여줄 것인가?

public final String cmsID;
public String gcmSenderID= "__default__sender__id__";
public String baiduApiKey= null;
public String mipushAppId= null;
public String mipushAppKey= null;

final Context applicationContext;
	
/**
 * Private, so instances come only from the createDefaultConfig_ factories; launchClassName is read
 * from the package's launch intent.
 */
private SSPushConfig(Context context, String cmsID, SSPush.PushServiceProvider pushProvider) {
	this.applicationContext= context.getApplicationContext();
	this.cmsID= cmsID;
	this.pushProvider= pushProvider;

	PackageManager pkgManager= context.getPackageManager();
	Intent newIntent= pkgManager.getLaunchIntentForPackage(context.getPackageName());
	newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	newIntent.setAction( Intent.ACTION_MAIN );
	// If the launch intent has no component, the exception is logged and launchClassName stays "".
	try {
		this.launchClassName= newIntent.getComponent().getClassName();
	} catch (Exception e) {
		SSLog.e(SSPush.TAG, "", e);
	}
}
	
/**
 * Sets the small icon's resource and circle color together; it returns this so calls can be
 * chained.
 */
public SSPushConfig setSmallPushIcon(int smallPushIconResValue, int circleColor) {
	this.iconCircleResValue= smallPushIconResValue;
	this.iconCircleColorValue= circleColor;
	return this;
}

public SSPushConfig setUseLargeAndSmallPushIconBoth(boolean useBoth) {
	this.useLargeAndSmallIconBoth= useBoth;
	return this;
}

public SSPushConfig setShowPushOnForeground(boolean show) {
	this.showPushOnForeground= show;
	return this;
}

/**
 * default config for use gcm push client
 * 
 * NEED app name, push icon, push icon's circle color
 */
public static SSPushConfig createDefaultConfig_GCM(Context context, String cmsID) {
	// Passing 0 for both means no small icon resource, and the circle color 0 replaces the field's
	// default.
	return createDefaultConfig_GCM(context, cmsID, 0, 0);
}
public static SSPushConfig createDefaultConfig_GCM(Context context, String cmsID, int iconCircleResValue, int iconCircleColor) {
	SSPushConfig ret= new SSPushConfig(context, cmsID, SSPush.PushServiceProvider.GoogleGCM);
	ret.iconCircleResValue= iconCircleResValue;
	ret.iconCircleColorValue= iconCircleColor;
	return ret;
}

/**
 * Amazon ADM
 */
public static SSPushConfig createDefaultConfig_ADM(Context context, String cmsID) {
	return new SSPushConfig(context, cmsID, SSPush.PushServiceProvider.AmazonADM);
}

/**
 * Baidu push service
 * 
 * need API key
 */
public static SSPushConfig createDefaultConfig_Baidu(Context context, String cmsID, String apiKey) {
	SSPushConfig ret= new SSPushConfig(context, cmsID, SSPush.PushServiceProvider.Baidu);
	ret.baiduApiKey= apiKey;
	return ret;
}

public static SSPushConfig createDefaultConfig_MiPush(Context context, String cmsID, String appID, String appKey) {
	SSPushConfig ret= new SSPushConfig(context, cmsID, SSPush.PushServiceProvider.XiaomiMiPush);
	ret.mipushAppId= appID;
	ret.mipushAppKey= appKey;
	return ret;
}

/**
 * Not activate push service
 */
public static SSPushConfig createDefaultConfig_None(Context context, String cmsID) {
	return new SSPushConfig(context, cmsID, SSPush.PushServiceProvider.None);
}


/**
 * Writes each setting through its SSPush setter, so later pushes read the stored values rather
 * than this object.
 */
void applyToSSPushPref(Context context) {
	SSPush.setIntentClass(context, this.launchClassName);
	SSPush.setAppName(context, this.appName);
	SSPush.setIconResVal(context, this.iconResValue);
	SSPush.setSmallIconResVal(context, this.iconCircleResValue);
	SSPush.setIconCircleColorVal(context, this.iconCircleColorValue);
	SSPush.setBadgeEnabled(context, this.badgeEnable);
	SSPush.setUseLargeAndSmallIconBoth(context, this.useLargeAndSmallIconBoth);
	
	// With badges disabled, any stored count is reset so no old badge number remains.
	if (!this.badgeEnable)
		SSPush.resetBadgeCount(context);
}


}
