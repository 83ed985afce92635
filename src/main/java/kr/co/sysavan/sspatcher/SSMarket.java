/*
 * Maps store ids to lowercase id tokens, detects a store from an id string, and opens a store's
 * product page through an Intent. launchMarket sends the call to one private helper per store.
 * Each helper starts an activity with DEFAULT_LAUNCH_INTENT_FLAG and returns false if
 * startActivity throws. On that failure, and only when useWebIfFailed is set, openWebMarket tries
 * a browser URL, which exists for three stores only. NONE makes both public launch methods return
 * false; any other unknown id throws IllegalStateException.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class SSMarket {


	/**
	 * findMarketFromCMSID returns NONE when no token matches, and launchMarket and openWebMarket
	 * return false for it instead of throwing.
	 */
	public static final int NONE = 0;
	
	public static final int MARKET_TSTORE 		= 1;	//t스토어
	public static final int MARKET_NAVER 		= 2;	//네이버 앱스토어
	public static final int MARKET_GOOGLEPLAY	= 3;	//구글 플레이
	
	public static final int MARKET_SAMSUNG 		= 4;	//삼성	
	public static final int MARKET_AMAZON =5;			//아마존
	public static final int MARKET_XIAOMI =6;			//샤오미
	public static final int MARKET_BAIDU =7;			//바이두
	public static final int MARKET_QIHOO360 =8;			//QIHOO 360
	
	/**
	 * findMarketFromCMSID tests stores in this order, so the first entry wins when an id contains
	 * tokens of several stores. Every entry needs a case in getMarketCmsName, or scanning this
	 * array throws.
	 */
	public static final int[] MARKETS = new int [] {
		MARKET_TSTORE,	MARKET_NAVER, MARKET_GOOGLEPLAY, MARKET_SAMSUNG,
		MARKET_AMAZON, MARKET_XIAOMI, MARKET_BAIDU, MARKET_QIHOO360
	};
	

	/**
	 * Tokens are lowercase because findMarketFromCMSID lowercases the id before searching for
	 * them.
	 */
	public static final String MarketCmsName_TStore = "tstore"; 				//t스토어
	public static final String MarketCmsName_NaverStore = "nstore"; 			//네이버 앱스토어
	public static final String MarketCmsName_GoogleMarket = "googlemarket"; 	//구글 플레이
	public static final String MarketCmsName_SamsungStore = "ssapps"; 			//삼성
	public static final String MarketCmsName_AmazonStore = "amazon"; 	//아마존
	public static final String MarketCmsName_XiaomiStore = "xiaomi"; 	//샤오미
	public static final String MarketCmsName_BaiduStore = "baidusoft"; 	//바이두
	public static final String MarketCmsName_Qihoo360Store = "qihoo360"; //QIHOO 360


	/**
	 * Any value without a case, including NONE, falls through to the exception.
	 */
	public static String getMarketCmsName(int market) {
		switch (market) {
		case MARKET_TSTORE:
			return MarketCmsName_TStore;
		case MARKET_NAVER:
			return MarketCmsName_NaverStore;
		case MARKET_GOOGLEPLAY:
			return MarketCmsName_GoogleMarket;
		case MARKET_SAMSUNG:
			return MarketCmsName_SamsungStore;
		case MARKET_AMAZON:
			return MarketCmsName_AmazonStore;
		case MARKET_XIAOMI:
			return MarketCmsName_XiaomiStore;
		case MARKET_BAIDU:
			return MarketCmsName_BaiduStore;
		case MARKET_QIHOO360:
			return MarketCmsName_Qihoo360Store;
		}

		throw new IllegalStateException("Not Implemented");
	}

	/**
	 * Two passes give an underscore-prefixed token priority over a bare token of a store earlier
	 * in MARKETS. Example: "myamazon_baidusoft" matches "_baidusoft" in the first pass and yields
	 * MARKET_BAIDU; the bare pass alone would hit "amazon" first and yield MARKET_AMAZON. cmsid
	 * must not be null, or toLowerCase throws.
	 */
	public static int findMarketFromCMSID(String cmsid)
	{
		// Locale.US keeps lowercasing independent of the device locale, so the ASCII tokens still
		// match on locales with special case rules.
		final String lowerCmsId = cmsid.toLowerCase(Locale.US);
		
		for (int mkt : MARKETS)
		{
			String cmsidToTest = "_" + getMarketCmsName(mkt);
			if (lowerCmsId.contains(cmsidToTest))
				return mkt;
		}

		for (int mkt : MARKETS)
		{
			String cmsidToTest = getMarketCmsName(mkt);
			if (lowerCmsId.contains(cmsidToTest))
				return mkt;
		}		
		// Reached when neither pass matches, including for an empty string.
		return NONE;
	}

	/**
	 * isForUpdate changes behaviour only for MARKET_TSTORE; every other helper ignores it.
	 */
	public static boolean launchMarket(Context c, int marketId, String pkgOrAppId, boolean isForUpdate, boolean useWebIfFailed)
	{
		if (marketId == NONE)
			return false;

		// Every non-throwing case overwrites this, so the initial true is never returned as is.
		boolean launchSuccess = true;
		
		switch (marketId)
		{
		case MARKET_TSTORE:
			launchSuccess = launchMarket_TStore(c, pkgOrAppId, isForUpdate);
			break;
		case MARKET_NAVER:
			launchSuccess = launchMarket_NaverStore(c, pkgOrAppId, isForUpdate);
			break;
		case MARKET_GOOGLEPLAY:
			launchSuccess = launchMarket_GooglePlay(c, pkgOrAppId, isForUpdate);
			break;
		case MARKET_SAMSUNG:
			launchSuccess = launchMarket_SamsungStore(c, pkgOrAppId, isForUpdate);
			break;
		case MARKET_AMAZON:
			launchSuccess = launchMarket_AmazonStore(c, pkgOrAppId, isForUpdate);
			break;
		case MARKET_XIAOMI:
			launchSuccess = launchMarket_XiaomiStore(c, pkgOrAppId, isForUpdate);
			break;
		case MARKET_BAIDU:
			launchSuccess = launchMarket_BaiduStore(c, pkgOrAppId, isForUpdate);
			break;
		case MARKET_QIHOO360:
			launchSuccess = launchMarket_Qihoo360Store(c, pkgOrAppId, isForUpdate);
			break;			
		default:
			throw new IllegalStateException("Not Implemented");
		}
		
		// For stores without a web URL, openWebMarket returns false, so the result stays false.
		if (!launchSuccess && useWebIfFailed)
		{
			launchSuccess = openWebMarket(c, marketId, pkgOrAppId);
		}		
		
		return launchSuccess;
	}
	
	/**
	 * Only MARKET_TSTORE, MARKET_GOOGLEPLAY and MARKET_AMAZON get a URL. The other five leave it
	 * null and return false without starting anything.
	 */
	public static boolean openWebMarket(Context c, int marketId, String pkgOrAppId)
	{
		if (marketId == NONE)
			return false;
		
		boolean launchSuccess = false;

		String webMarketUrl = null;
		switch (marketId)
		{
		case MARKET_TSTORE:
			webMarketUrl = "http://m.tstore.co.kr/userpoc/mp.jsp?pid=" + pkgOrAppId;
			break;
		case MARKET_GOOGLEPLAY:
			webMarketUrl = "http://market.android.com/details?id=" + pkgOrAppId;
			break;
		case MARKET_SAMSUNG:
			break;
		case MARKET_NAVER:
			break;
		case MARKET_XIAOMI:
			break;
		case MARKET_BAIDU:
			break;
		case MARKET_QIHOO360:
			break;
		case MARKET_AMAZON:
			// Uses the same dot rule as launchMarket_AmazonStore: "com.example.app" is sent as a
			// package name, and an id with no dot is sent as an ASIN.
			if (pkgOrAppId.contains("."))
				webMarketUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + pkgOrAppId;
			else
				webMarketUrl = "http://www.amazon.com/gp/mas/dl/android?asin=" + pkgOrAppId;				
			break;
		default:
			throw new IllegalStateException("Not implemented");
		}

		// Also covers the null URL left by stores with no web page.
		if (!TextUtils.isEmpty(webMarketUrl))
		{
			try
			{
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webMarketUrl));
				viewIntent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
				c.startActivity(viewIntent);
				// True only means startActivity did not throw, not that the page loaded.
				launchSuccess = true;
			}
			catch (Exception e)
			{
				SSLog.e(TAG, "", e);
			}
		}
		return launchSuccess;
	}	
	
	
	/**
	 * For an update, an explicit component receives COLLAB_ACTION with the target encoded in an
	 * extra, and every "OA" in pkg becomes "00" (so "OA001" becomes "00001"). Otherwise a view URI
	 * with the unchanged pkg is sent.
	 */
	private static boolean launchMarket_TStore(Context c, String pkg, boolean isForUpdate){
		try{
			if(isForUpdate) {
				Intent intent = new Intent();
				String packageInfo = "PRODUCT_UPDATE/" + pkg.replaceAll("OA","00") + "/0";
				intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
				intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
				intent.setAction("COLLAB_ACTION");
				// getBytes() with no argument encodes with the platform default charset.
				intent.putExtra("com.skt.skaf.COL.URI",packageInfo.getBytes());
				intent.putExtra("com.skt.skaf.COL.REQUESTER","A000Z00040");
				c.startActivity(intent);
			} else {
				String jumpUrl = "tstore://PRODUCT_VIEW/" + pkg + "/0";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jumpUrl));
				intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
				c.startActivity(intent);
			}
			// When the store app is missing, startActivity throws ActivityNotFoundException. The
			// catch below turns that into false, which lets launchMarket try the web fallback.
			return true;
		}catch(Exception e){
			Log.e(TAG, "", e);
		}
		return false;
	}
	
	private static boolean launchMarket_NaverStore(Context c, String pkg, boolean isForUpdate){
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
			intent.setData(Uri.parse("appstore://store?packageName=" + pkg));
			c.startActivity(intent);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}		
		return false;
	}
	
	private static boolean launchMarket_GooglePlay(Context c, String pkg, boolean isForUpdate)
	{
		try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
            intent.setData(Uri.parse("market://details?id=" + pkg));
            c.startActivity(intent);
            return true;
        }
        catch(Exception e){
			Log.e(TAG, "", e);
        }
		return false;
	}
	
	/**
	 * This intent carries data but no action, so only the URI selects the target activity.
	 */
	private static boolean launchMarket_SamsungStore(Context c, String pkg, boolean isForUpgrade) {
		try {
			Intent intent = new Intent();
			String itemURL = "samsungapps://ProductDetail/" + pkg;
			intent.setData(Uri.parse(itemURL));
			intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
			c.startActivity(intent);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return false;
	}	
	
	
	/*
	 ASIN 이 전달 되는 경우
	 Use "amzn://apps/android?asin="

	 패키지네임이 전달되는 경우
	 Use "amzn://apps/android?p="
	 */
	private static boolean launchMarket_AmazonStore(Context c,
			String pkgOrAsin, boolean isForUpgrade)
	{
		try {
			Intent intent = new Intent();
			// Package names contain a dot; an id without one is treated as an ASIN.
			final boolean packageFormat = pkgOrAsin.contains(".");
			if (packageFormat)
				intent.setData(Uri.parse("amzn://apps/android?p=" + pkgOrAsin));
			else
				intent.setData(Uri.parse("amzn://apps/android?asin=" + pkgOrAsin));			
			intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
			c.startActivity(intent);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
		return false;
	}
	
	private static boolean launchMarket_XiaomiStore(Context c, String pkg, boolean isForUpdate)
	{
		try
        {
			Intent intent = new Intent();
			// The explicit class name pins the intent to that one app's activity. If the app is
			// not installed, startActivity throws and the helper returns false, and there is no
			// web URL for this store. The Baidu and Qihoo helpers below work the same way.
			intent.setClassName("com.xiaomi.market", "com.xiaomi.market.ui.AppDetailActivity");
            intent.setData(Uri.parse("market://details?id=" + pkg));           
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
        	c.startActivity(intent);
            return true;
        }
        catch(Exception e){
			Log.e(TAG, "", e);
        }
		return false;
	}

	private static boolean launchMarket_BaiduStore(Context c, String pkg, boolean isForUpdate)
	{
		try
        {
			Intent intent = new Intent();
			intent.setClassName("com.baidu.appsearch", "com.baidu.appsearch.UrlHandlerActivity");
            intent.setData(Uri.parse("market://details?id=" + pkg));           
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
            c.startActivity(intent);
            return true;
        }
        catch(Exception e){
			Log.e(TAG, "", e);
        }
		return false;
	}
	
	private static boolean launchMarket_Qihoo360Store(Context c, String pkg, boolean isForUpdate)
	{
		try
        {
			Intent intent = new Intent();
			intent.setClassName("com.qihoo.appstore", "com.qihoo.appstore.activities.SearchDistributionActivity");
            intent.setData(Uri.parse("market://details?id=" + pkg));           
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);	            
            c.startActivity(intent);
            return true;
        }
        catch(Exception e){
			Log.e(TAG, "", e);
        }
		return false;
	}	
	private static final String TAG = "ssmarket";
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required when c is not an Activity, such as the application
	 * context. SINGLE_TOP reuses the target activity if it is already on top.
	 */
	private static final int DEFAULT_LAUNCH_INTENT_FLAG = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
}
