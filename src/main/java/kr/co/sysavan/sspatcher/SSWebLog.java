package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.DisplayMetrics;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSWebLog {
	private final static String TAG = "ssweblog";
	private static SSWebLog mInst = null;
	private static String gTrackingID = null;
	static List<String> sPendingQueries = new ArrayList<String>();

	private Application mApp = null;
	// 초기에 설정한 CMS_ID
	private String mCMSId = "";
	// 초기에 설정한 app_id
	private String mAppId = "";
	// 초기에 설정한 로그 서버 url.
	private String mUrl = "http://weblog.example/q.php";
	// 로그를 묶어서 보내기 위해, (n)개씩 모아서 보냄
	private int mActionLogCntPerOnce = 0;
	// 앱 버전. 초기에 불러옴
	private String mAppVer = "";
	// 로그가 쌓여있는, SQLite 래퍼클래스.
	private SSWebLogDBHelper mDB = null;

	// 아래 멤버변수들은 setDefaultInfo()에서 초기화 됨.
	// 초기에 실행한 디바이스 udid.
	private String mDeviceId = "";
	// 언어 코드. 초기값 설정
	private String mLangCode = "";
	// timezone. 초기값 설정.
	private String mTimeZone = "";
	// OS명
	private String mOs = "";
	// OS버전
	private String mOsVer = "";
	// 단말기 모델명. ex>i9100 ...
	private String mDeviceName = "";
	// 단말기 모델명2. ex>Nexus S
	private String mDeviceModelName = "";
	// sysavan 컨텐츠만을 위한 단말기 구분자.
	private String mVariant = "";
	// 국가코드
	private String mCountryCode = "";
	// Variant가 잘못 설정되었을 경우 true.
	private boolean mIsInvalidVariant = false;
	
	WebLogAppInfo		mWebLogAppInfo = new WebLogAppInfo();
	
	/* TTS LOG Variant */
	// Activity, Fragment와 같이 한 Object(Log)의 리스트. GC가 집대도 메모리릭이 나게 하지 않게 설정.
	private WeakHashMap<Object, Object> mActivityTTSWeakHashMap = new WeakHashMap<Object, Object>();
	private long mStartTimeTTS = 0L;	// 이전 TTS를 시작한 시간.
	private Object mDefaultObjectForTTS = new Object();		// 속이기 위한 Object Log.
	private long mNextSendTTSTime = 0L;		// 다음 전송될 시간대.
	private long mAccumulatedTTSTime = 0L;	// 15분(900000) 사이에 쌓인 누적 TTS TIME.	

	private ThreadPoolExecutor mExecutor = new SSOneThreadExecutor("SSWebLog");
	private OkHttpClient mHttpClient = new OkHttpClient();

	public synchronized String getVariant(String invalidVariant){
		if(mIsInvalidVariant){
			return invalidVariant;
		}
		return mVariant;
	}

	/**
	 * This lazily creates the single shared instance, whose monitor the background task also
	 * locks.
	 */
	public static SSWebLog inst() {
		
		if (mInst == null) {
			mInst = new SSWebLog();
		}
		return mInst;
	}

	/**
	 * Calendar months are 0-based, hence +1. On failure the result is an empty string.
	 */
	public static String getStringTime() {
		String s = "";
		try {
			Calendar c = Calendar.getInstance();
			s = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
					c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
					c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public synchronized void setServerUrl(String url) {
		mUrl = url;
	}

	/**
	 * The flag is saved as soon as the event is queued, not when it is delivered. mApp must
	 * already be set by setDefaultInfo.
	 */
	public synchronized void sendUBID() {
		// ubid 이벤트는 한 번만 전송. 전송 여부는 Preference에 저장.
		SharedPreferences pref = mApp.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		boolean sentUbid = pref.getBoolean("sent_ubid", false);
		if (!sentUbid) {
			addEventLog("ubid");
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("sent_ubid", true);
			edit.commit();
		}
	}

	public void addEventLog(String evt) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("event", evt);
			jo.put("time", getStringTime());
			addLog(jo.toString());
		} catch (JSONException e) {
			SSLog.d(TAG, String.format("invalid json : event_id(%s)", evt));
		}
	}

	public void addEventLog(String evt, String key1, Object value1) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("event", evt);
			jo.put("time", getStringTime());
			jo.put(key1, value1);
			addLog(jo.toString());
		} catch (JSONException e) {
			SSLog.d(TAG, String.format("invalid json : event_id(%s)", evt));
		}
	}

	public void addEventLog(String evt, String key1, Object value1, String key2, Object value2) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("event", evt);
			jo.put("time", getStringTime());
			jo.put(key1, value1);
			jo.put(key2, value2);
			addLog(jo.toString());
		} catch (JSONException e) {
			SSLog.d(TAG, String.format("invalid json : event_id(%s)", evt));
		}
	}
	
	/**
	 * Logs are queued in memory first. If setDefaultInfo has not run yet, mDB is null and
	 * sendLogToServer returns early, so the queries wait in sPendingQueries until a later send.
	 */
	public synchronized void addLog(String s) {
		// _status 유효 값은 'queueing'과 'sending'이다.
		// 로그는 'queueing' 상태로 대기열에 넣고, 곧바로 전송을 시도한다.
		// 작은따옴표는 SQL 문자열 리터럴 안에서 이스케이프한다.
		String sql = String.format(
				"INSERT INTO %s (_status, _data) VALUES ('queueing', '%s')",
				SSWebLogDBHelper.getTableName(), s.replace("'", "''"));
		sPendingQueries.add(sql);
		sendLogToServer();
	}

	/**
	 * Each statement opens and closes the database on its own. Statements that fail stay queued in
	 * their original order for the next call.
	 */
	public synchronized void processPendingLogs() {
		// 멀티스레드에서 동시에 체크하지못하구록 블럭킹함.
		// 메모리에 쌓인 쿼리를 DB에 실행하고, 실패한 쿼리는 대기열에 다시 남긴다.
		List<String> newFailedQueries = new ArrayList<String>();
        
		for (int i=0; i<sPendingQueries.size(); i++) {
			String sql = sPendingQueries.get(i);
			SSLog.d(TAG, String.format("insert :%s", sql));
	
			try {
				SQLiteDatabase db = mDB.getWritableDatabase();
				db.execSQL(sql);
				db.close();
				
			} catch (SQLiteException e) {
				newFailedQueries.add(sql);
				SSLog.d(TAG, String.format("addLog - SQLiteException : %s", e.getMessage()));
			} catch (Exception e) {
				newFailedQueries.add(sql);
				SSLog.d(TAG, String.format("addLog - Exception : %s", e.getMessage()));
			}
		}
		sPendingQueries.clear();
		sPendingQueries.addAll(newFailedQueries);
	}
	
	// 로그가 저장되어있는 db에서, (n)개를 뽑아서 로그 서버로 전송한다.
	// 이 때, 로그 전송 성공 시에는 해당 로그 지우고, 실패 시에는 로그를 그대로 냅둠.
	// 
	// _status 유효 값은 'queueing'과 'sending'이다.
	// 로그 서버로 보내기전에 먼저 _status를 'sending'으로 변경시켜야 하며,
	// 전송 성공후 해당 로그를 삭제한다.
	// 전송 실패시 다시 'queueing'으로 변경시킨다.
	boolean bSending = false;
	
	/**
	 * Only one batch is in flight at a time. bSending is set here and cleared on every exit path:
	 * too few rows, a JSON error, a SQLite error, or when the background task finishes.
	 */
	public synchronized void sendLogToServer() {
		
		// 멀티스레드에서 동시에 체크하지못하구록 블럭킹함.
		if (mDB == null) return;
		processPendingLogs();
		
		boolean networkAvailable = SSPatcher.isNetworkAvailable(mApp);
		
		if (mActionLogCntPerOnce == 0 || 
				networkAvailable == false ||
				bSending == true) return;
		bSending = true;
		
		String sql = String.format(
				"SELECT _rowid_, _data FROM %s ORDER BY _rowid_ ASC LIMIT 50",
				SSWebLogDBHelper.getTableName());
		try {
			SQLiteDatabase db = mDB.getReadableDatabase();
			Cursor cr = db.rawQuery(sql, null);

			// LIMIT 50 caps the count, so a threshold above 50 is never met. A threshold of 0
			// returns earlier, so nothing is sent.
			if (cr.getCount() >= mActionLogCntPerOnce) {

				// Rows are read in ascending rowid order, so the first and last ids bound exactly
				// this batch for the UPDATE and DELETE statements.
				int _lastRowId = 0;
				int _firstRowId = 0;

				cr.moveToFirst();

				try {
					final JSONObject jo = new JSONObject();
					// putOpt leaves out null values, so a field that was never set is simply
					// missing from the payload.
					jo.putOpt("id", mDeviceId);
					jo.putOpt("cms_id", mCMSId);
					jo.putOpt("app_id", mAppId);
					jo.putOpt("lang", mLangCode);
					jo.putOpt("timezone", mTimeZone);
					jo.putOpt("os", mOs);
					jo.putOpt("device", mDeviceName);
					jo.putOpt("model", mDeviceModelName);
					jo.putOpt("os_ver", mOsVer);
					jo.putOpt("app_ver", mAppVer);
					jo.putOpt("country", mCountryCode);
					jo.putOpt("variant", mVariant);

					JSONArray ja = new JSONArray();

					for (int i = 0; i < cr.getCount(); i++) {
						String _data = cr.getString(1);
						if (i == 0)
							_firstRowId = cr.getInt(0);
						if (i == cr.getCount() - 1)
							_lastRowId = cr.getInt(0);

						// A stored row that is not valid JSON throws here. The whole batch is then
						// skipped, and no row is marked 'sending'.
						JSONObject log = new JSONObject(_data);
						ja.put(log);
						cr.moveToNext();
					}

					jo.putOpt("log", ja);

					// The rows are marked 'sending' before the upload starts. The background task
					// later deletes them on success or puts them back to 'queueing' on failure.
					// The SELECT above does not filter on _status, so it is bSending that keeps an
					// in-flight batch from being read again.
					String sqlUpdate = String.format(Locale.US,
							"UPDATE %s SET _status = 'sending' WHERE _rowid_ >= %d and _rowid_ <= %d",
							SSWebLogDBHelper.getTableName(), _firstRowId,
							_lastRowId);
					SQLiteDatabase dbUpdate = mDB.getWritableDatabase();
					dbUpdate.execSQL(sqlUpdate);
					dbUpdate.close();

					final int fRowId = _firstRowId;
					final int lRowId = _lastRowId;

					SSAsyncTask.SSAsyncTaskSimple task = new SSAsyncTask.SSAsyncTaskSimple() {

						@Override
						protected void doInBackground() {

							RequestBody body = new FormEncodingBuilder().add(
									"data", jo.toString()).build();
							Request request = new Request.Builder().url(mUrl)
									.post(body).build();
							boolean isSuccess = false;
							try {
								Response response = mHttpClient.newCall(request).execute();
								isSuccess = response.isSuccessful();
								response.body().close();
							} catch (Throwable e) {
								SSLog.e(TAG, "", e);
							}

							String sqlUpdate = String
									.format(Locale.US,
											"UPDATE %s SET _status = 'queueing' WHERE _rowid_ >= %d and _rowid_ <= %d",
											SSWebLogDBHelper.getTableName(),
											fRowId, lRowId);

							if (isSuccess == true) {
								// 전송 성공 시 update 대신 delete문 사용.
								sqlUpdate = String
										.format(Locale.US,
												"DELETE FROM %s WHERE _rowid_ >= %d and _rowid_ <= %d",
												SSWebLogDBHelper.getTableName(), fRowId, lRowId);
							}
							
							// This locks the same monitor as the synchronized methods. Clearing
							// bSending here cannot interleave with the check in sendLogToServer.
							synchronized (SSWebLog.inst()) {
								SQLiteDatabase dbUpdate = mDB.getWritableDatabase();
								dbUpdate.execSQL(sqlUpdate);
								dbUpdate.close();
								bSending = false;
							}
						}
					};

					task.execute(mExecutor);
								
				} catch (JSONException e) {
					bSending = false;
				}

			} else {
				bSending = false;
			}

			cr.close();
			db.close();
		} catch (SQLiteException e) {
			SSLog.d(TAG, String.format("sqliteexception in sendLogToServer : %s", e.getMessage()));
			bSending = false;
		}
	}

	/**
	 * Setting 0 stops uploads, but logs keep being stored.
	 */
	public synchronized void setActionLogCntPerOnce(int n) {
		mActionLogCntPerOnce = n;
		// 설정에 성공하면 곧바로 실행함.
		sendLogToServer();
	}

	public synchronized void setAppVer(String s) {
		mAppVer = s;
	}

	/**
	 * SSWebLog 초기 설정.
	 */
	public synchronized void setDefaultInfo(Application app, String cmsId,
			String appId) {
		setDefaultInfo(app, cmsId, appId, null);
	}

	public synchronized void setDefaultInfo(Application app, String cmsId,
			String appId, String variant) {
		mApp = app;
		mCMSId = cmsId;
		mAppId = appId;
		mAppVer = getVersionName(app);

		// SSSharedAppContext 초기화.
		SSSharedAppContext.initialize(mApp);

		// 로그가 쌓여있는 위치 지정
		mDB = new SSWebLogDBHelper(mApp);

		// UDID
		mDeviceId = SSUDID.getSSUDID(app);
		// 언어 및 국가 코드
		Locale l = Locale.getDefault();
		mLangCode = l.getLanguage().toLowerCase(Locale.US);
		mCountryCode = l.getCountry().toLowerCase(Locale.US);
		// TimeZone
		TimeZone tz = TimeZone.getDefault();
		// This is the raw offset in seconds and does not include daylight saving. For example,
		// UTC+9 gives 32400000 ms, which becomes "32400".
		mTimeZone = String.valueOf(tz.getRawOffset() / 1000);
		// OS
		mOs = "android";
		mOsVer = Build.VERSION.RELEASE;
		mDeviceName = Build.DEVICE;
		mDeviceModelName = Build.MODEL;
		
		
		// Variant를 파라미터로 받을 때에는, 그것을 사용하고
		// 받지 못했을 경우 화면 크기에 따라(galtab, gals) 정한다.
		// 이전 Variant와 다르면 SSLog.w()로 로그를 남긴다. 
		if (variant == null || variant.equals("")) {
			String s;
			
			if (isPad(mApp)) {
				s = "galtab";
			}
			else{
				s = "gals";	
			}
			
			// 이전 Variant값과 일치하는지 체크한다.
			if (mVariant != null && !mVariant.equals("")) {
				if (!mVariant.equals(s)) {
					SSLog.w(TAG, String.format("Previous Variant is %s and new Variant is %s. Check it!", mVariant, s));
				}
			}
			
			// Variant를 설정한다.
			mVariant = s;
		}
		else {
			mVariant = variant;
		}
		
		mWebLogAppInfo.appVer = mAppVer;
		mWebLogAppInfo.countryCode = mCountryCode;
		mWebLogAppInfo.langCode = mLangCode;
		mWebLogAppInfo.os = mOs;
		mWebLogAppInfo.osVer = mOsVer;
		mWebLogAppInfo.timeZone = mTimeZone; 
		mWebLogAppInfo.device = mDeviceName;
		mWebLogAppInfo.deviceModel = mDeviceModelName;
	}
	
	public WebLogAppInfo getAppInfo(){
		return mWebLogAppInfo;
	}

	public static boolean isPad(Context context) {
		// 패드인지 아닌지 여기서 알아야한다.
		boolean isPad = false;

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int w = dm.widthPixels;
		int h = dm.heightPixels;

		// The diagonal is estimated in inches, with xdpi used for both axes. For example, 1280x800
		// at 160 dpi gives 8 by 5 inches, a diagonal of about 9.43, so it counts as a pad.
		float winch = w / dm.xdpi;
		float hinch = h / dm.xdpi;

		float screenInch = (float) Math.sqrt((winch * winch) + (hinch * hinch));

		// 6.9 이상이면 패드로 취급
		if (screenInch >= 6.9f)
			isPad = true;

		return isPad;
	}

	/**
	 * Any failure, including a missing package, yields "0.0".
	 */
	public synchronized static String getVersionName(Context c) {
		String s = "0.0";
		try {
			PackageManager manager = c.getPackageManager();
			PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
		}

		return s;
	}

	@Deprecated
	public synchronized static String getUDID(Context c) {
		return SSUDID.getSSUDID(c);
	}
	
	/**
	 * A null argument maps to a shared default key, so null begin and end calls pair with each
	 * other. Weak keys let finished activities drop out of the map.
	 */
	public void logTTSBegin(Object activity) {
		if(activity == null) activity = mDefaultObjectForTTS;
		synchronized(mActivityTTSWeakHashMap) {
			if(mActivityTTSWeakHashMap.isEmpty()) {
				// 첫 멤버가 추가될 때 시작 시간을 기록함.
				mStartTimeTTS = System.currentTimeMillis();
			}
			
			mActivityTTSWeakHashMap.put(activity, null);
		}
	}
	
	/**
	 * TTS time runs from the first begin to the end that empties the map. An end for an object
	 * that was never begun changes nothing.
	 */
	public void logTTSEnd(Object activity) {
		if(activity == null) activity = mDefaultObjectForTTS;
		boolean send = false;
		long curTime = System.currentTimeMillis();
		long diffTime = curTime - mStartTimeTTS;
		synchronized (mActivityTTSWeakHashMap) {
			if(mActivityTTSWeakHashMap.containsKey(activity)) {
				mActivityTTSWeakHashMap.remove(activity);
				// 멤버가 모두 없어지면 전송시도를 함.
				if(mActivityTTSWeakHashMap.isEmpty()) {
					send = true;
				}
				
			}
			if(send) {
				// 일단은 無조건하게 TTS 종료일 경우 StartTime을 재변경함.
				mStartTimeTTS = curTime;
				
				// A send happens at most once every 15 minutes (900000 ms). Time measured in
				// between is only accumulated. For example, 600000 ms accumulated plus a 30000 ms
				// session gives stime 630.
				if(mNextSendTTSTime < curTime) {
					// 서버로 보내야 하는경우.
					// 다음 전송시간 15분 후로 지정.
					mNextSendTTSTime = curTime + 900000L;
					// 누적 + 현재 TTS TIME(초단위)
					long secTime = (mAccumulatedTTSTime + diffTime) / 1000L;
					// 하루(86400초) 미만인 경우만 전송함.
					if( 0L < secTime && secTime < 86400L ) {
						addEventLog("tts", "stime", secTime);
					}
					// 누적시간은 초기화.
					mAccumulatedTTSTime = 0L;
				} else {
					// 15분은 지나지 않았음.. 누적만 함.
					mAccumulatedTTSTime += diffTime;
				}
			}
		}
	}
	
	public class WebLogAppInfo{
		public String appVer = "";
		public String langCode = "";
		public String timeZone = "";
		public String os = "";
		public String osVer = "";
		public String countryCode = "";
		public String device = "";
		public String deviceModel = "";
	}
}
