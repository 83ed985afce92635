/*
 * Static helpers built around one Application stored by setApp, which also initializes
 * SSSharedAppContext; most other methods dereference that Application, so setApp must be called
 * first. They cover toasts, string and stack-trace helpers, dp and pixel conversion and screen
 * size, forcing a language and a large-screen layout on the app Resources, software layer
 * rendering for views, and checks for debuggable builds and the leanback feature.
 */
package kr.co.sysavan.ssutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import kr.co.sysavan.sspatcher.SSSharedAppContext;

public class SSUtils {
	
	private static Application mApp = null;
	
	public static void setApp(Application app) {
		mApp = app;
		SSSharedAppContext.initialize(mApp);
	}
	
	public static Application getApp() {
		return mApp;
	}
	
	public static void Toast(final String s) {
		// The toast is built inside the Runnable given to SSSharedAppContext.runOnMainThread,
		// using the stored Application.
		SSSharedAppContext.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mApp, s, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void Toast(final int resId) {
		SSSharedAppContext.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mApp, mApp.getString(resId), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
	
	public static boolean isEmptyString (String s) 
	{
		// Whitespace-only counts as empty, e.g. "  " gives true.
		return s == null || s.trim().length() == 0;
	}
	
	public static String makeStackTrace(Throwable t) {
		String s = "";
		if(t != null) {
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				t.printStackTrace(new PrintStream(bout));
				bout.flush();
				// Bytes are decoded with the platform default charset; null input or a failure
				// returns an empty string.
				s = new String(bout.toByteArray());
			} catch (Exception e) {
				
			}
		}
		return s;
	}
	
	public static String JoinString(Collection<?> s, String delimiter) {
	     StringBuilder builder = new StringBuilder();
	     Iterator<?> iter = s.iterator();
	     while (iter.hasNext()) {
	         builder.append(iter.next());
	         // Stopping after the last element keeps a trailing delimiter off, e.g. [a, b, c] with
	         // ", " gives "a, b, c"; an empty collection gives "".
	         if (!iter.hasNext()) {
	           break;                  
	         }
	         builder.append(delimiter);
	     }
	     return builder.toString();
	 }
	
	public static int DPtoPx (float dp)
	{
		DisplayMetrics dm = mApp.getResources().getDisplayMetrics();
		// Adding 0.5 before the int cast rounds non-negative results to the nearest int, e.g. 3 dp
		// at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dm.density * dp + 0.5);
	}
	
	public static String getString(int resId) {
		return mApp.getString(resId);
	}
	
	public static float pxToDp(int px) {
		DisplayMetrics dm = mApp.getResources().getDisplayMetrics();
		// Returns a float without rounding, e.g. 30 px at density 1.5 is 20.0 dp.
		return px / dm.density;
	}
	
	public static DisplayMetrics getDisplayMetrics() {
		return mApp.getResources().getDisplayMetrics();
	}
	
	public static int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}
	
	public static int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}

	public static void initSpecificResource( String prefLanguage, boolean isPad ) {
		// 지정한 언어와 패드용 화면 크기 설정을 리소스에 적용
		Resources res = mApp.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		
		// Only the language changes; country and variant are kept from the current locale.
		if ( prefLanguage != null && !prefLanguage.equals( "") )
			conf.locale = new Locale( prefLanguage, conf.locale.getCountry(), conf.locale.getVariant() );
		
		if(isPad) {
			// A size bucket below XLARGE, e.g. NORMAL, becomes XLARGE and the metrics are reset to
			// density 1 at 160 dpi; a device already XLARGE keeps its density.
			if ( ( conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) < Configuration.SCREENLAYOUT_SIZE_XLARGE ) {
				conf.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_MASK;
				conf.screenLayout |= Configuration.SCREENLAYOUT_SIZE_XLARGE;
				
				dm.density = 1;
				dm.densityDpi = DisplayMetrics.DENSITY_DEFAULT;
				dm.scaledDensity = 1;			
			}
		}
		
		res.updateConfiguration( conf, dm );
	}

	public static View getRootViewFromActivity (Activity act) {
		View v = null;
		if ( act != null ){
			try {
				v = act.getWindow().getDecorView().findViewById( android.R.id.content );
			}
			catch (Exception e) {
			}
		}
		return v;
	}
	
	public static void setActivityForceSoftWareRendering (Activity act) {
		View v = getRootViewFromActivity(act);
		if(v != null) {
			setViewForceSoftWareRendering(v);
		}
	}
	
	@SuppressLint("NewApi")
	public static void setViewForceSoftWareRendering (View v) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	public enum RenderingType {
		Hardware,
		Sofeware,
		Unknown
	}
	
	@SuppressLint("NewApi")
	public static RenderingType getRenderingType(View v) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// LAYER_TYPE_NONE, the default for a view, also gives Unknown.
			int t = v.getLayerType();
			if(t == View.LAYER_TYPE_HARDWARE) {
				return RenderingType.Hardware;
			} else if (t == View.LAYER_TYPE_SOFTWARE) {
				return RenderingType.Sofeware;
			}
		}
		return RenderingType.Unknown;
	}
	
	public static boolean isDebugMode() {
		boolean isDebuggable = false;

		try
		{
			// Any exception, such as setApp not having been called, leaves the result false.
			int flags = mApp.getApplicationInfo().flags;
			
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE)  != 0){
		        isDebuggable= true;
		    }else{
		        isDebuggable= false;
		    }
		}
		catch (Exception ex){
		}

		return isDebuggable;
	}
	
	public static boolean isAndroidTVMode() {
		// Below Lollipop the leanback feature is not checked and false is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return mApp.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
		}
		
		return false;
	}
}
