/*
 * Schedules and cancels local notifications through SSLocalPush, naming each one by the hashCode
 * of a string key. setApplication must come first, since every call passes mApp. addLocalPush
 * checks the date, cancels any earlier push with the same key, and registers the new one on a
 * single background executor.
 */
package kr.co.sysavan;

import android.app.Application;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;
import kr.co.sysavan.sspush.SSLocalPush;
import kr.co.sysavan.sspush.SSLocalPushItem;

import org.json.JSONObject;

public class SSGameLocalPush {
	static Application mApp = null;

	public static void setApplication(Application app) {
		mApp = app;
	}
	
	private static int convertKeyToReqCode(String k) {
		// Keys with equal hashCode share one request code, so adding one cancels the other.
		return k.hashCode();
	}
	
	/**
	 * One thread, so registrations run one at a time in the order they were queued.
	 */
	private static final SSOneThreadExecutor gExecutor = new SSOneThreadExecutor("SSGameLocalPush"); 
			
	public static void addLocalPush(final String key, String date, final String msg, int badgeNumber, final String picturePath) {

		final Calendar dc = Calendar.getInstance();
		// date must be 14 digits, year through second. Text that fails to parse returns without
		// scheduling anything.
		final SimpleDateFormat fd = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			fd.parse(date);
		} catch (ParseException e) {
			return;
		}
		// After parse, the format's own calendar holds the parsed time.
		final Calendar c = fd.getCalendar();			
		// Only times earlier than now are dropped, without notice; a time equal to now still goes
		// through.
		if(c.before(dc))
			return;

		// Runs on the caller's thread before the task is queued, so a repeated key replaces the
		// earlier push.
		removeLocalPush(key);

		SSAsyncTask<Long, Long, Long> task = new SSAsyncTask<Long, Long, Long>() {

			@Override
			protected Long doInBackground(Long... params) {
				// The payload is always an empty JSON object.
				String data = "{}";
				try {
					JSONObject jobj = new JSONObject();
					data = jobj.toString();
				}
				catch(Exception e) {					
				}				

				int k = convertKeyToReqCode(key);
				SSLocalPushItem item = new SSLocalPushItem
						(k, c, msg, data, picturePath, false);
				SSLocalPush.registerLocalPush(mApp, item);
				return null;
			}
		};
		task.execute(gExecutor, new Long[0]);
	}
	
	public static void removeLocalPush(String key) {
		int k = convertKeyToReqCode(key);
		SSLocalPush.unregisterLocalPush(mApp, k);
	}
	
	public static void removeAllLocalPushes() {
		ArrayList<SSLocalPushItem> l = 
				SSLocalPush.getRegisteredLocalPushes(mApp);
		for(SSLocalPushItem lpi : l) {
			SSLocalPush.unregisterLocalPush(mApp, lpi.reqcode);
		}			
	}	
}
