/*
 * Opens another app on the device or, when it cannot be found, opens a store page for it. Run
 * resolves a package with getProperPkgName, which matches the installed package list
 * case-insensitively and falls back to the app handling a URL scheme. A non-empty result is
 * launched by RunApp; an empty one goes to ProcessInstall. Store pages open through launchInternal
 * and SSMarket, either at once or 500 ms later on mHandler, depending on the static
 * mGameEngineMode flag. Every call uses the Application from SSUtils.getApp, so SSUtils.setApp
 * must have run first.
 */
package kr.co.sysavan.ssutils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.List;

import kr.co.sysavan.sspatcher.SSMarket;

public class SSAppLaunch {
	
	// true이면 스토어 실행을 지연 없이 바로 처리
	static public boolean mGameEngineMode = false;
	static public void setGameEngineMode (boolean v) { mGameEngineMode = v; }
	
	/**
	 * Created with the no-argument constructor when the class is initialized, so it is bound to
	 * the Looper of that thread, and the delayed store launches from launchInternal run there.
	 */
	static public Handler mHandler = new Handler();

	// 설치된 앱의 패키지명 조사
	static
	public HashSet<String> getInstalledPackageNames() {
		HashSet<String> ret = new HashSet<>();

		List<PackageInfo> packs = SSUtils.getApp().getPackageManager().getInstalledPackages(0);
	    for ( int i = 0 ; i < packs.size() ; ++i )
	    {
	        PackageInfo p = packs.get(i);
	        // Names are lowercased so getProperPkgName can match a request regardless of case.
	        String pname = p.packageName.toLowerCase();
	        ret.add(pname);
	    }
	    return ret;
	}	
	
	// 설치된 패키지명, 또는 URL 스킴을 처리하는 앱의 패키지명 반환 (없으면 빈 문자열)
	static public String getProperPkgName (String pkgName, String urlScheme) {
		// Only the lookup uses the lowercased form, and an installed package is returned trimmed
		// in its own case, e.g. " Com.Example.App " returns "Com.Example.App".
		String s = pkgName.trim().toLowerCase();
		
		HashSet<String> installedPkgNames = getInstalledPackageNames();
		
		boolean installed = installedPkgNames.contains(s);
		if ( !installed ) {
			if(!installed && !SSUtils.isEmptyString(urlScheme)) {
				Intent queryIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
				List<ResolveInfo> listResolve = SSUtils.getApp().getPackageManager().queryIntentActivities(queryIntent, 0);
				if(!listResolve.isEmpty()) {
					return listResolve.get(0).activityInfo.packageName;
				}
			}
			return "";
		}
		return pkgName.trim();
	}
	
	// 설치되었는지 여부
	static public boolean isInstalled (String pkgName, String urlScheme) {
		return !getProperPkgName(pkgName, urlScheme).isEmpty();
	}
	
	// 설치된 앱이면 RunApp, 설치되지 않은 앱이면 해당 스토어에 등록된 APPID를 이용해 스토어페이지 호출
	static
	public boolean Run (
			String market,
			String pkgName, String urlScheme, String appId ) {
		String properPkgName = getProperPkgName(pkgName, urlScheme);
		boolean ok = false;
		try {
			// An installed or scheme-resolved package is launched; otherwise the store is opened,
			// and an exception from either path is logged and reported as false.
			if (!properPkgName.isEmpty() ) {
				ok = RunApp(properPkgName);
			} else {
				ok = ProcessInstall(market, appId);
			}
		}
		catch (Exception ex ) {
			Log.e( "SSAppLaunch", "", ex );
		}

		return ok;
	}
	
	// 타 패키지의 URL SCHEME로 앱실행
	static
	public boolean RunAppByUrl( String path ) {
		return RunAppByUrl(path, null);
	}
	
	static
	public boolean RunAppByUrl( String path, String packagename ) {
		boolean ok = false;
		try {
			Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
			
			if(!TextUtils.isEmpty(packagename)) {
				launchIntent.setPackage(packagename);
			}
			
			List<ResolveInfo> listResolve = SSUtils.getApp().getPackageManager().queryIntentActivities(launchIntent, 0);
			
			// Starting is skipped when nothing resolves, so the method returns false instead of
			// startActivity throwing ActivityNotFoundException.
			if(!listResolve.isEmpty()) {
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				SSUtils.getApp().startActivity(launchIntent);
				ok = true;
			}
		}
		catch( Exception ex ) {
			Log.e( "SSAppLaunch", "", ex );
		}
		return ok;
	}
	
	// 설치된 앱 실행
	static
	public boolean RunApp( String pkgName ) {
		boolean ok = false;
		try {
			PackageManager pm = SSUtils.getApp().getPackageManager();
			// getLaunchIntentForPackage returns null for a package without a launcher activity;
			// the exception that follows is caught below and the method returns false.
			Intent launchIntent = pm.getLaunchIntentForPackage(pkgName);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

			SSUtils.getApp().startActivity(launchIntent);
			ok = true;
		}
		catch (Exception ex ) {
			Log.e( "SSAppLaunch", "", ex );
		}

		return ok;
	}

	// 미설치 시 스토어 연결하는 함수
	// RUN에서 설치되지 않은 앱에 대해 스토어 페이지로 인텐트 넘기는 역할
	static
	public boolean ProcessInstall (
			String cmsMarketName,
			String appId ) {

		boolean ok = false;

		// Without an app id no store is contacted; the market name is lowercased and trimmed
		// before SSMarket maps it to a market constant.
		if ( !TextUtils.isEmpty(appId) ) {
			cmsMarketName = cmsMarketName.toLowerCase().trim();
			int market = SSMarket.findMarketFromCMSID(cmsMarketName);
			ok = launchInternal(market, appId);
		} else {
			ok = false;
		}
		return ok;
	}
			
	static
	private boolean launchInternal(final int market, final String appid) {
		boolean ok = false;
		
		if(!TextUtils.isEmpty(appid)) {
			Runnable r = new Runnable() {
				public void run() {
					SSMarket.launchMarket(SSUtils.getApp(), market, appid, false, true);
				}
			};
			
			if(mGameEngineMode) {
				r.run();
			} else {
				mHandler.postDelayed(r, 500);
			}
			// true means the store launch was run or scheduled, not that the store opened; a
			// delayed launch never reports its outcome.
			ok = true;
		}
		return ok;
	}
	
	// T스토어
	static
	public boolean LaunchTStore( String appid ) {
		// Each Launch method below passes a fixed SSMarket constant to launchInternal, so it
		// returns true whenever appid is non-empty.
		return launchInternal(SSMarket.MARKET_TSTORE, appid);
	}
	
	// 삼성
	static
	public boolean LaunchSamsungStore( String appid ) {
		return launchInternal(SSMarket.MARKET_SAMSUNG, appid);
	}
	
	// 아마존
	static
	public boolean LaunchAmazonStore(String appid) {
		return launchInternal(SSMarket.MARKET_AMAZON, appid);
	}

	// 샤오미
	static
	public boolean LaunchXiaomiStore(String appid) {
		return launchInternal(SSMarket.MARKET_XIAOMI, appid);
	}

	// 바이두
	static
	public boolean LaunchBaiduStore(String appid) {
		return launchInternal(SSMarket.MARKET_BAIDU, appid);
	}

	// 360
	static
	public boolean LaunchQihoo360Store(String appid) {
		return launchInternal(SSMarket.MARKET_QIHOO360, appid);
	}

	// 구글
	static
	public boolean LaunchGoogleMarket( String appid ) {
		return launchInternal(SSMarket.MARKET_GOOGLEPLAY, appid);
	}

}
