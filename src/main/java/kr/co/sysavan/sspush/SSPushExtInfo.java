/*
 * Holds the content and alert settings of one push notification and moves them between an Android
 * Bundle and this object. parse builds defaults from the incoming Bundle's msg, badge and wake_on
 * entries and from app-level settings read through SSPush. It then overrides those defaults with
 * the JSON object stored as a string under extjson. convertToBundle writes every field back out
 * under snake_case keys.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SSPushExtInfo {

	/**
	 * Android's URI prefix for files packaged in the app's assets folder.
	 */
	public static final String ASSET_IMG_URI_PREFIX = "file:///android_asset/";
	
	/**
	 * String values for option fields: sys is the default of sound, vibrate and light, and def is
	 * the default of img and touchEvt.
	 */
	public class Option {
		static final public String sys = "sys";
		static final public String def = "def";
		static final public String none = "none";
		static final public String custom = "custom";
		static final public String market = "market";
		static final public String web = "web";
		static final public String run_app = "run_app";
	}
	
	/**
	 * Style values; txt is the default and is also forced on devices older than Jelly Bean.
	 */
	public class Style {
		static final public String txt = "txt";
		static final public String bigTxt = "bigtxt";
		static final public String bigPic = "bigpic";
	}
	
	
	public int		badge_cnt = 0;
	public boolean	wake_on = true;
	public int		largeIconResId = 0;
	public int		smallIconResId = 0;
	public int		smallIconCircleColor = Color.WHITE;
	public String 	style = Style.txt;
	public String	img = Option.def;
	public String 	ticker = "";
	public String 	title = "";
	public String 	msg = "";
	public String 	bigTitle = "";
	public String 	bigMsg = "";
	public String	sound = Option.sys; 
	public String	vibrate = Option.sys;	
	public String	vibratePatterns = "";
	public String	light = Option.sys;
	public String	uid = "";
	public String	touchEvt = Option.def;
	public String	touchEvtData = "";
	public boolean	ignoreIfEqual = false;
	public String 	expiredDate = ""; /* 만료기간 */
	public String	includeCountries = "";
	public String excludeCountries = "";
	public String	minimumAppVersion = "";
	public String 	meta = "";
	
	/**
	 * The keys written here are not all the ones parse reads from its root Bundle (badge_cnt
	 * versus badge, and there is no extjson entry), so passing the result to parse falls back to
	 * defaults.
	 */
	public Bundle convertToBundle() {
		Bundle b = new Bundle();
		b.putInt("badge_cnt", 		badge_cnt);
		b.putBoolean("wake_on", 	wake_on);
		b.putInt("large_icon_resid",largeIconResId);
		b.putInt("small_icon_resid",smallIconResId);
		b.putInt("small_icon_color_value",smallIconCircleColor);
		b.putString("style",		style);
		b.putString("img",			img);
		b.putString("ticker",		ticker);
		b.putString("title",		title);
		b.putString("msg", 			msg);
		b.putString("big_title",	bigTitle);
		b.putString("big_msg", 		bigMsg);
		b.putString("sound",		sound);
		b.putString("vibrate",		vibrate);
		b.putString("vibrate_patterns",	vibratePatterns);
		b.putString("light",		light);
		b.putString("uid", 			uid);
		b.putBoolean("ignore_if_equal",		ignoreIfEqual);
		b.putString("expired_date",	expiredDate);
		b.putString("include_countries", includeCountries);
		b.putString("exclude_countries", excludeCountries);
		b.putString("meta",			meta);
		b.putString("touch_evt",	touchEvt);
		b.putString("touch_evt_data", touchEvtData);
		b.putString("minimum_appversion", minimumAppVersion);
		
		return b;
	}	
	
	/**
	 * Returns true only when extjson is present and is a valid JSON object. On failure, badge_cnt,
	 * wake_on, img, sound and the other fields the fallback block does not set keep their current
	 * values.
	 */
	public boolean parse(Context context, Bundle rootBundle) {		
		boolean isParseSuccess = false;
		PackageManager lPackageManager = context.getPackageManager();

		String defMsg = rootBundle.getString("msg");
		if(defMsg == null) defMsg = "";
		// Falls back to the package manager's application label when SSPush has no app name.
		String defTitle = SSPush.getAppName(context);
		if(TextUtils.isEmpty(defTitle)) {
			defTitle = (String)lPackageManager.getApplicationLabel(context.getApplicationInfo());					
		}
		
		int largeIcon = SSPush.getIconResVal(context);
		// -1 or 0 means no icon is configured, so the app's own icon is used.
		if(largeIcon == -1 || largeIcon == 0){
			largeIcon = context.getApplicationInfo().icon;
		}
		int smallIcon = SSPush.getSmallIconResVal(context);
		int iconCircleColor = SSPush.getIconCircleColorVal(context);
		
		int defBadgeCnt = 0;
		// A non-numeric badge such as "abc" is ignored and leaves the count at 0, while "5" gives
		// 5.
		try {
			String szBadgeCnt = rootBundle.getString("badge");
			if(szBadgeCnt != null && szBadgeCnt.length() > 0) {
				defBadgeCnt = Integer.parseInt(szBadgeCnt);								
			}
		} catch (Exception e) {
		}
		boolean defWakeOn = rootBundle.getBoolean("wake_on", true);
		
		String extJson = rootBundle.getString("extjson");
		if(extJson != null) {
			try {
				JSONObject jo = new JSONObject(extJson);
				// JSON values win over the Bundle defaults, so extjson {"badge_cnt":3} gives 3
				// even if badge is "5".
				badge_cnt = jo.optInt		("badge_cnt",	defBadgeCnt);
				wake_on = jo.optBoolean		("wake_on", 	defWakeOn);
				largeIconResId = largeIcon;
				smallIconResId = smallIcon;
				smallIconCircleColor = iconCircleColor;
				style 	= jo.optString		("style", 		Style.txt).trim();
				img 	= jo.optString		("img", 		Option.def).trim();
				title 	= jo.optString 		("title",		defTitle).trim();
				msg 	= jo.optString 		("msg", 		defMsg).trim();
				// ticker, bigTitle and bigMsg default to the title and msg values already trimmed
				// above, so those assignments must stay first. For example, {"msg":" Hi "} gives
				// msg "Hi" and ticker "Hi".
				ticker	= jo.optString		("ticker",		msg).trim();
				bigTitle= jo.optString 		("big_title",	title).trim();
				bigMsg 	= jo.optString 		("big_msg", 	msg).trim();				
				sound 	= jo.optString		("sound", 		Option.sys).trim();
				vibrate = jo.optString		("vibrate", 	Option.sys).trim();
				vibratePatterns = jo.optString("vibrate_patterns", 	"").trim();
				light 	= jo.optString		("light", 		Option.sys).trim();
				uid 	= jo.optString		("uid", 		"").trim();
				ignoreIfEqual = jo.optBoolean		("ignore_if_equal", 		false);
				expiredDate = jo.optString		("expired_date", 	"").trim();
				includeCountries= jo.optString	("include_countries", "").trim();
				excludeCountries= jo.optString	("exclude_countries", "").trim();
				meta 	= jo.optString 		("meta", "").trim();
				// Unlike the fields above, the touch-event and version values are not trimmed.
				touchEvt	= jo.optString		("touch_evt", 		Option.def);
				touchEvtData	= jo.optString	("touch_evt_data", 	"");
				minimumAppVersion = jo.optString("minimum_appversion", "");
				
				
				isParseSuccess = true;
			} catch (JSONException lJSONException) {
				// ignore exception
			}
		}
		
		// Reached when extjson is absent or malformed. Style is reset and the text fields are
		// derived only from the Bundle and app defaults.
		if(isParseSuccess == false){
			/* JSON 값 파싱 처리에 실패하였을 경우에 대한 default value 제공 */
			largeIconResId = largeIcon;
			smallIconResId = smallIcon;
			smallIconCircleColor = iconCircleColor;
			style 	= Style.txt;
			title 	= defTitle;
			msg 	= defMsg;
			ticker	= msg;
			bigTitle= title;
			bigMsg 	= msg;
		}
		
		/* JellyBean 미만 버전의 기기에서는 txt 스타일로 설정되도록 한다. */
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			style = Style.txt;
		}
		

		
		return isParseSuccess;
	}
	
}
