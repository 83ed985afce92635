package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.util.WeakHashMap;

/**
 * All reference of 'context' object must be keep to this object.
 * So this object keeps reference to application context and this is used in static method or another class
 * @see #initialize(Context)
 */

public class SSSharedAppContext extends ContextWrapper
{
	private static Context gAppBaseContext = null;
	private static SSSharedAppContext gSharedAppContextInstance = null;
	/**
	 * Weak keys keep instances made before initialize from being held alive by this list. The
	 * values are unused.
	 */
	static private WeakHashMap<SSSharedAppContext, Void> gNotAttachedInstances = new WeakHashMap<SSSharedAppContext, Void>();	
	static private Handler gHandlerOnMainThread = new Handler(Looper.getMainLooper());	
	
	/**
	 * 이 모듈에있는 기능사용을 위한 어떠한 호출을 수행 하기 전에 이 함수가 반드시 호출 되어야 한다.
	 * 애플리케이션 컨텍스트를 저장하고, 아직 연결되지 않은 인스턴스들에 연결한다.
	 */
	public static void initialize(Context c)
	{
		synchronized (gNotAttachedInstances) {
		
			// Only the first call with a non-null context takes effect. An SSSharedAppContext is
			// ignored so an instance never wraps another.
			if (c != null && gAppBaseContext == null && !(c instanceof SSSharedAppContext))
			{
				gAppBaseContext = c.getApplicationContext();
				// Pending instances are attached and the list cleared under the same lock the
				// constructor uses, so none is missed or added twice.
				for (SSSharedAppContext it : gNotAttachedInstances.keySet()) {
					if (it != null)
						it.attachBaseContext(gAppBaseContext);
				}
				gNotAttachedInstances.clear();
			}
		
		}
	}
	
	/**
	 * Get shared application context
	 */
	public static synchronized SSSharedAppContext sharedInstance()
	{
		if (gSharedAppContextInstance == null)
			gSharedAppContextInstance = new SSSharedAppContext();
		return gSharedAppContextInstance;
	}
	
	
	public SSSharedAppContext()
	{
		super(null);
		synchronized (gNotAttachedInstances)
		{
			if (gAppBaseContext != null)
				attachBaseContext(gAppBaseContext);
			else
				gNotAttachedInstances.put(this, null);
		}		
	}	
	
	public Handler getMainThreadHandler()
	{
		return gHandlerOnMainThread;
	}
	
	public static void runOnMainThreadQueue(Runnable runnable)
	{
		gHandlerOnMainThread.post(runnable);		
	}
	
	/**
	 * Runs at once when already on the main thread, otherwise posts. runOnMainThreadQueue always
	 * posts.
	 */
	public static void runOnMainThread(Runnable runnable)
	{
		boolean isMainThread = (Looper.getMainLooper() == Looper.myLooper());
		if (isMainThread)
			runnable.run();
		else
			gHandlerOnMainThread.post(runnable);		
	}
}
