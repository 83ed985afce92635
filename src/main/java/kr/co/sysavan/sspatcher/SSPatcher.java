/*
 * Runs an app start-up patch check on the main thread. It downloads a version JSON, compares the
 * installed app version, downloads a list file and lets a caller-supplied listener fill a download
 * list. It then fetches those files with MD5 checks and either reports completion or shows a
 * retry/exit dialog. commandDispatcher holds the step order, posting each PatchState to a
 * main-looper Handler and advancing from download callbacks. The same singleton filters timed
 * events from the version JSON, shows them as alerts or image overlays and records each showing in
 * an SQLite history table.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.popup.ImagePopupView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds all patch state between steps. The posted Runnables and the event code
 * reach the values set by the setters, the parsed configs and the download list through inst().
 */
public class SSPatcher {

    // this is singleton
    static final String TAG = "sspatcher";

    // save first execution time of application
    private static final String PrefKey_FirstLaunchedTimeMillis = "info_first_launched_time_millis";
    
    /**
     * Created lazily by inst(); the constructor is private, so every caller and every Event shares
     * this one object and its configs.
     */
    private static SSPatcher mInst = null;
    /**
     * Returns the one instance, creating it on the first call; there is no locking around the null
     * check.
     */
    public static SSPatcher inst() {
        if (mInst == null)
            mInst = new SSPatcher();
        return mInst;
    }

    ////////////////////////////////// interface
    private SSPatcher() {
    }

    // public properties
    private final String VersionConfigLocalFileName = "version.json";
    /**
     * Set by setConfigWithVariant from the CMS id and variant; startPatch does nothing while it is
     * still null, and a later setVersionUrl call replaces it.
     */
    private String mVersionUrl = null;

    public boolean isShownPopup() {
        return shownPopup;
    }

    /**
     * True when processDefaultOnPatchComplete left a forced-update or notice dialog on screen;
     * startPatch resets it to false at the start of every run.
     */
    private boolean shownPopup = false;

    public final ListConfig getListConfig() {
        return mLatestListConfig;
    }

    public final VersionConfig getVersionConfig() {
        return mLatestVerConfig;
    }

    public enum NetworkMode {
        None, Airplane, Wifi, ThreeG
    }

    public enum SplashWindowType {
        ProgressBarType, SpinType
    }

    // ////////////// status
    // sequencial process status
    enum PatchState {
        /**
         * The success path runs StateBegin, StateCheckAirplainMode, StateCheckNetwork,
         * StateDownloadVersion, StateDownloadList, StateDiffList, StateCheckFileAndDownload,
         * StateEnd in that order; any failure jumps straight to StateEnd, and StateNone is only
         * the start value.
         */
        StateNone, StateBegin, StateCheckAirplainMode, StateCheckNetwork, StateDownloadVersion, StateDownloadList, StateDiffList, StateCheckFileAndDownload, StateEnd
    };

    /**
     * Written at the end of commandDispatcher with the state just requested, which at that moment
     * is only queued on the Handler, not finished.
     */
    private PatchState mCurrState = PatchState.StateNone;

    // need to be set by caller
    private Application mApplication = null;

    // parent activity for showing dialog
    private Activity mParentActivity = null;

    // need to be set by caller
    private String mCmsId = null;

    // need to be set by caller
    private String mAppStoreId = null;

    /**
     * Bound to the main looper, so every state step, dialog and progress update runs on the UI
     * thread even when the dispatch comes from a download callback.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    // version config
    private VersionConfig mLatestVerConfig = null;

    // previous version file content
    private ListConfig mPrevListConfig = null;

    // latest version file content
    private ListConfig mLatestListConfig = null;

    // callback for check patch completed
    private OnPatchCompleteListener mPatchCompleteListener = null;

    // callback for check task with downloaded list file
    private OnCheckToBeUpdatedFileListener mCheckToBeUpdatedFileListener = null;

    // callback for notify to first time app install or after delete
    private OnFirstTimeAppInstallListener mFirstTimeAppInstallListener = null;

    // callback for notify to download file status
    private OnDownloadStatusListener mDownloadStatusListener = null;

    // callback for notify to popup status(hide or shown)
    private OnEventPopupClosedListener mEventPopupClosedListener = null;
    
    // callback for check task with GL thread context
    private OnCheckToBeUpdatedFileByGLThreadListener mCheckToBeUpdatedFileByGLThreadListener = null;

    // download file list(file or movie etc)
    private DownloadList mDownloadList = null;

    // need for checksum file
    // true default.
    private boolean mChecksumEnabled = true;

    // popup
    // true default.
    private boolean mShowSplashWindow = true;

    // processing download
    private ProgressDialog mUpdateDialog = null;

    // application version
    private double mLocalAppVersion = 0.0;

    /**
     * Created in setApplication; Event.isAvailable, onShow and updateData open and close its
     * databases through getSSPatcherDB, so events can't be checked or recorded before
     * setApplication.
     */
    private SSPatcherDBHelper mDB = null;

    // allows starting the app without version info from the server
    private boolean mStartableWithoutVersionInfo = false;

    // true : run SSPatcher::processDefaultOnPatchComplete (appstore redirect or notice). false : don't run it.
    private boolean mProcessDefaultOnPatchComplete = true;

    private SplashWindowType mSplashWindowType = SplashWindowType.ProgressBarType;

    /**
     * When true and the platform is API 14 or later, StateCheckFileAndDownload runs the file
     * downloads on a fresh SSThreadExecutor that is shut down once every file has been counted.
     */
    private boolean mBoostDownloadMode = true;

    // callback for check task with downloaded list file for Unity
    private OnCheckToBeUpdatedFileUnityListener mCheckToBeUpdatedFileUnityListener = null;

    /**
     * Selects the StateDiffList branch that calls mCheckToBeUpdatedFileUnityListener with only the
     * two list strings; that branch does not move on to the download step by itself.
     */
    private boolean mUnityMode = false;
    
    // save first run time of application(to check event)
    private long mFirstLaunchedTimeMillis = 0;
    
    // kids for family mode
    private boolean mIsKidsForFamilyMode = false;

	/**
	 * Reset to the current time by startPatch at the start of every run.
	 */
	private long mPatchStartTime = System.currentTimeMillis();

    ///////////////////////////////////////////// setters

    public void setShowSplashWindow(Boolean b) {
        mShowSplashWindow = b;
    }

    public void setSplashWindowType(SplashWindowType swt) {
        mSplashWindowType = swt;
    }

    public void setChecksumEnabled(Boolean b) {
        mChecksumEnabled = b;
    }

    public void setParentActivity(Activity act) {
        mParentActivity = act;
    }

    /**
     * Must run before setConfig. It stores the application, initializes SSSharedAppContext (read
     * later by Event.isAvailable) and creates the database helper behind the event history table.
     */
    public void setApplication(Application a) {
        mApplication = a;
        SSSharedAppContext.initialize(mApplication);
        mDB = new SSPatcherDBHelper(mApplication);
    }

    public void setVersionUrl(String versionUrl) {
        mVersionUrl = versionUrl;
    }

    public final String getVersionUrl() {
        return mVersionUrl;
    }

    public void setConfig(String cmsId, String appStoreId) {
        setConfigWithVariant(cmsId, appStoreId, null);
    }

    /**
     * Reads mApplication, so setApplication must already have run. It records the ids, hands them
     * to SSWebLog, turns the installed versionName into mLocalAppVersion and finally rebuilds
     * mVersionUrl from the CMS id and variant.
     */
    public void setConfigWithVariant(String cmsId, String appStoreId, String variant) {
        SSLog.d(TAG, String.format("CMSID:%s", cmsId));

        mCmsId = cmsId;
        mAppStoreId = appStoreId;

        SSWebLog loger = SSWebLog.inst();
        loger.setDefaultInfo(mApplication, mCmsId, mAppStoreId, variant);
        String appVer = "0.0";
        try {
            appVer = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SSLog.e(TAG, e.getMessage());
        }

        try {
            // A plain name such as 1.5 parses directly to 1.5; anything Double can't read leaves
            // 0.0, which triggers the fallback below.
            mLocalAppVersion = Double.valueOf(appVer);
        } catch (NumberFormatException e) {
            mLocalAppVersion = 0.0;
        }

        // version names with ',' as separator or with more than one '.'
        if (mLocalAppVersion == 0.0) {
            // Folds names with commas or several dots into one decimal: 1,2.3 becomes 1.2.3, s1 is
            // 1, and s2 is .2.3 with its dots removed, so 23, giving 1.23. A name with a single
            // dot that still failed to parse, or any exception here, leaves 0.0.
            try {
                String checkAppVer = appVer.replace(",", ".");
                int findFromFront = checkAppVer.indexOf(".");
                int findFromEnd = checkAppVer.lastIndexOf(".");
                if (findFromFront > 0 && findFromEnd > 0 && findFromFront != findFromEnd) {
                    String s1 = checkAppVer.substring(0, findFromFront);
                    String s2 = checkAppVer.substring(findFromFront).replace(".", "");
                    String s3 = s1 + "." + s2;
                    mLocalAppVersion = Double.valueOf(s3);
                }
            } catch (Exception e) {              
            }
        }

        // Replaces any URL set earlier with setVersionUrl, so a custom version URL must be set
        // after this call; the variant part falls back to unknown when SSWebLog has none.
        mVersionUrl = String.format("https://fs.patcher.example/app/version/%s_%s", cmsId, SSWebLog.inst().getVariant("unknown"));
    }

    public void setStartableWithoutVersionInfo(boolean b) {
        mStartableWithoutVersionInfo = b;
    }

    public void setProcessDefaultOnPatchComplete(boolean b) {
        mProcessDefaultOnPatchComplete = b;
    }

    /**
     * Main-thread hook for StateDiffList: it receives the new and previous list data strings and
     * fills the DownloadList it is given; its return value is not read.
     */
    public interface OnCheckToBeUpdatedFileListener {
        Boolean onCheck(String latestListData, String prevListData, DownloadList downloadList);
    }

    public void setOnCheckToBeUpdatedFileListener(OnCheckToBeUpdatedFileListener l) {
        mCheckToBeUpdatedFileListener = l;
    }

    public interface OnPatchCompleteListener {
        public void onComplete();
    }
    
    /**
     * When set, StateDiffList hands it the download list and stops there; the flow only continues
     * once the caller calls resumeOnCheckToBeUpdatedFileByGLThread.
     */
    public interface OnCheckToBeUpdatedFileByGLThreadListener {
        boolean onCheck(String latestListData, String prevListData, DownloadList downloadList);
    }

    /**
     * Receives only the two list data strings; no DownloadList is passed, and StateDiffList does
     * not advance after calling it.
     */
    public interface OnCheckToBeUpdatedFileUnityListener {
        boolean onCheck(String latestListData, String prevListData);
    }

    public void setOnPatchCompleteListener(OnPatchCompleteListener l) {
        mPatchCompleteListener = l;
    }

    public void setOnCheckToBeUpdatedFileByGLThreadListener(OnCheckToBeUpdatedFileByGLThreadListener l) {
        mCheckToBeUpdatedFileByGLThreadListener = l;
    }

    ////////////////////////////////////////// first time app install
    public interface OnFirstTimeAppInstallListener {
        public void onFirstTime();
    }

    public void setOnFirstTimeAppInstallListener(OnFirstTimeAppInstallListener l) {
        mFirstTimeAppInstallListener = l;
    }

    ///////////////////////////////////////// download
    public interface OnDownloadStatusListener {
        /**
         * Called with the number of files handled and the total: once with 0 before any file is
         * checked, then after each file that was already valid or finished downloading, e.g. 0/3,
         * 1/3, 2/3, 3/3.
         */
        public void onDownloadStatus(int downloadFileIndex, int downloadTotalCount);
    }

    public void setOnDownloadStatusListener(OnDownloadStatusListener l) {
        mDownloadStatusListener = l;
    }

    /////////////////////////////////////////// OnEventPopupClosedListener
    public interface OnEventPopupClosedListener {
        public void onClosed(boolean isOk);
    }

    public void setOnEventPopupClosedListener(OnEventPopupClosedListener l) {
        mEventPopupClosedListener = l;
    }
    
    //////////////////////////////////////// functions

    public NetworkMode getNetworkMode() {
        return getNetworkMode(mApplication);
    }

    /**
     * Maps the active network to Wifi, or to ThreeG for mobile with a known subtype. No
     * connectivity service, no active network, mobile with an unknown subtype and every other type
     * all give None, and Airplane is never returned here.
     */
    static public NetworkMode getNetworkMode(Context context) {
        NetworkMode resultNetworkMode = NetworkMode.None;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return resultNetworkMode;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
            return resultNetworkMode;

        int type = networkInfo.getType();
        int subType = networkInfo.getSubtype();

        if (type == ConnectivityManager.TYPE_WIFI) {
            resultNetworkMode = NetworkMode.Wifi;
        } else if (type == ConnectivityManager.TYPE_MOBILE && subType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            resultNetworkMode = NetworkMode.ThreeG;
        } else {
            resultNetworkMode = NetworkMode.None;
        }

        return resultNetworkMode;
    }
    
    public boolean isNetworkAvailable() {
        return isNetworkAvailable(mApplication);
    }

    /**
     * True only when an active network exists and reports connected; StateCheckNetwork uses this
     * to jump to StateEnd when offline.
     */
    static public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
                return true;
        }
        return false;
    }

    /**
     * Parses the version JSON through LocalizedJSONObject, so each key first tries its name.lang
     * variant for the device language. Missing optional fields keep defaults such as ver -1. Any
     * JSONException, including a missing app_info or one malformed event, makes the result null,
     * which callers treat as having no valid config.
     */
    private VersionConfig getVersionInfoFromJSon(String jsonString) {
        VersionConfig latestVer = new VersionConfig();

        String langCode = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        // Raw UTC offset in seconds without daylight saving, e.g. UTC+9 gives 32400; event
        // timezone lists are compared in this same unit.
        final int timeZone = TimeZone.getDefault().getRawOffset() / 1000;

        try {
            JSONObject joOri = new JSONObject(jsonString);
            LocalizedJSONObject jo = new LocalizedJSONObject(joOri, langCode);

            latestVer.ver = jo.optInt(VersionConfig.FieldVersion, -1);
            latestVer.notice = jo.optString(VersionConfig.FieldNotice, "");

            // Supplies the list file URL, MD5 and local path used by StateDownloadList; a missing
            // listdata object throws and discards the whole config.
            LocalizedJSONObject joListData = jo.getJSONObject(VersionConfig.FieldListData);
            if (joListData != null) {
                latestVer.listDataUrl = joListData.optString(VersionConfig.FieldUrl, "");
                latestVer.listDataHash = joListData.optString(VersionConfig.FieldChecksum, "");
                latestVer.listDataLocalPath = joListData.optString(VersionConfig.FieldLocalPath, "");
            }

            // app_info supplies the minimum app version compared against mLocalAppVersion, the
            // update notice and URL, and the action-log count; the version defaults to -1.0 when
            // absent.
            LocalizedJSONObject joAppInfo = jo.getJSONObject(VersionConfig.FieldAppInfo);
            latestVer.appInfoNotice = joAppInfo.optString(VersionConfig.FieldNotice, "");
            latestVer.appInfoVer = joAppInfo.optDouble(VersionConfig.FieldVersion, -1.0);
            // Only the integer 1 means a forced update; 0, an absent key or any other number
            // leaves the update optional.
            latestVer.appInfoforceUpdate = (1 == joAppInfo.optInt(VersionConfig.FieldForceUpdate, 0));
            latestVer.appInfoUpdateUrl = joAppInfo.optString(VersionConfig.FieldUpdateUrl, "");
            latestVer.appInfoActionLogCntPerOnce = joAppInfo.optInt(VersionConfig.FieldActionLogCntPerOnce, 0);

            JSONArray joEventList = jo.optJSONArray(VersionConfig.FieldEvent);
            latestVer.eventList = null;
            if (joEventList != null) {
                ArrayList<Event> eventList = new ArrayList<Event>();

                for (int i = 0; i < joEventList.length(); i++) {
                    LocalizedJSONObject joEvent = new LocalizedJSONObject(joEventList.getJSONObject(i), langCode);

                    // available time zone
                    JSONArray condTimeZone = joEvent.optJSONArray(Event.FieldTimeZone);
                    // available language
                    JSONArray condLanguage = joEvent.optJSONArray(Event.FieldLanguage);
                    // condOkCnt counts the two filters that pass. An absent filter counts as
                    // passed, and a present list must contain the device's offset or its language
                    // (case-insensitive). E.g. timezone [32400] and language [ko, en] on a UTC+9
                    // device set to en give 2, so the event is kept.
                    int condOkCnt = 0;
                    if (condTimeZone != null) {
                        for (int j = 0; j < condTimeZone.length(); j++) {
                            int cond = condTimeZone.getInt(j);
                            if (cond == timeZone) {
                                condOkCnt++;
                                break;
                            }
                        }
                    } else {
                        condOkCnt++;
                    }
                    if (condLanguage != null) {
                        for (int j = 0; j < condLanguage.length(); j++) {
                            String cond = condLanguage.getString(j);
                            if (cond.compareToIgnoreCase(langCode) == 0) {
                                condOkCnt++;
                                break;
                            }
                        }
                    } else {
                        condOkCnt++;
                    }
                    // An event that fails either filter is dropped without error. A kept event
                    // must have event_id, start_date, end_date, dialog and expose, or the whole
                    // config fails.
                    if (condOkCnt == 2) {
                        Event event = new Event();
                        event.eventId = joEvent.getString(Event.FieldEventId);
                        event.startDate = joEvent.getString(Event.FieldStartDate);
                        event.endDate = joEvent.getString(Event.FieldEndDate);
                        event.url = joEvent.optString(Event.FieldUrl, "");
                        event.urlInApp = joEvent.optBoolean(Event.FieldUrlInApp, false);
                        // Defaults when there is no condition object: no scheme check, installed
                        // set to not, no app launch, and paid set to both, which isAvailable
                        // treats as no paid filter.
                        event.conditionCheckScheme = null;
                        event.conditionCheckSchemeInstalled = "not";
                        event.conditionRunInstalledApp = false;
                        event.conditionPaid = "both";
                        LocalizedJSONObject condObj = joEvent.optJSONObject(Event.FieldCondition);
                        if (condObj != null) {
                            event.conditionCheckScheme = condObj.optString(Event.FieldCondition_CheckScheme, null);
                            event.conditionCheckSchemeInstalled = condObj.optString(Event.FieldCondition_CheckSchemeInstalled, "not");
                            event.conditionRunInstalledApp = condObj.optBoolean(Event.FieldCondition_RunInstalledApp, false);
                            event.conditionPaid = condObj.optString(Event.FieldCondition_Paid, "both");
                        }

                        // Any dialog type other than image (case-insensitive) is handled as an
                        // alert, which needs title, message and close_btn. ok_btn is optional, and
                        // an empty one hides the positive button.
                        LocalizedJSONObject joDialog = joEvent.getJSONObject(Event.FieldDialog);
                        String dialogType = joDialog.getString(Event.FieldDialogType);
                        event.dialog = new EventDialog();
                        if (dialogType.compareToIgnoreCase(Event.FieldDialogTypeImage) == 0) {
                            event.dialog.type = EventDialogType.Image;
                            LocalizedJSONObject joImage = joDialog.getJSONObject(Event.FieldDialogTypeImage);
                            event.dialog.imageLocalPath = joImage.getString(VersionConfig.FieldLocalPath);
                            event.dialog.imageChecksum = joImage.getString(VersionConfig.FieldChecksum);
                            event.dialog.imageUrl = joImage.getString(VersionConfig.FieldUrl);
                            // Rects arrive as x, y, width, height and become left, top, right,
                            // bottom: [10, 20, 100, 50] gives Rect(10, 20, 110, 70). close_rect is
                            // required; ok_rect is optional.
                            JSONArray ok = joDialog.optJSONArray(Event.FieldDialogOkRect);
                            JSONArray close = joDialog.getJSONArray(Event.FieldDialogCloseRect);
                            if (ok != null)
                                event.dialog.imageOk = new Rect(ok.getInt(0), ok.getInt(1), ok.getInt(0) + ok.getInt(2), ok.getInt(1) + ok.getInt(3));
                            event.dialog.imageClose = new Rect(close.getInt(0), close.getInt(1), close.getInt(0) + close.getInt(2), close.getInt(1) + close.getInt(3));
                        } else {
                            event.dialog.type = EventDialogType.Alert;
                            event.dialog.title = joDialog.getString(Event.FieldTitle);
                            event.dialog.message = joDialog.getString(Event.FieldMessage);
                            event.dialog.okBtn = joDialog.optString(Event.FieldokBtn, "");
                            event.dialog.closeBtn = joDialog.getString(Event.FieldCloseBtn);
                        }

                        // An unrecognized expose type leaves exposeType null. The value is read
                        // for every type; it counts hours for period and total showings for times.
                        LocalizedJSONObject joExpose = joEvent.getJSONObject(Event.FieldExpose);
                        String type = joExpose.getString(Event.FieldExposeType);
                        if (type.compareToIgnoreCase(Event.FieldExposeTypePeriod) == 0) {
                            event.exposeType = EventExposeType.Period;
                        } else if (type.compareToIgnoreCase(Event.FieldExposeTypeTimes) == 0) {
                            event.exposeType = EventExposeType.Times;
                        } else if (type.compareToIgnoreCase(Event.FieldExposeTypeUntilOk) == 0) {
                            event.exposeType = EventExposeType.UntilOk;
                        }

                        event.exposeValue = joExpose.getInt(Event.FieldExposeValue);

                        eventList.add(event);
                    }
                }
                latestVer.eventList = eventList;
            }
        } catch (JSONException e) {
            // A failure anywhere, even inside a single event, discards the whole config rather
            // than returning part of it.
            latestVer = null;
        }

        return latestVer;
    }

    /////////////////////////// EVENT handling (begin)
    // check event include period, show times, until ok
    private RelativeLayout mEventDialog = null;

    /**
     * Removes the image overlay that checkEventsInternal added. Focus goes back to the view stored
     * in its tag before the overlay is hidden, emptied and detached from parent. When no overlay
     * is showing, only the field is cleared.
     */
    public void hideEventDialog(RelativeLayout parent) {
        if (mEventDialog != null) {
            Object prevFocusView = mEventDialog.getTag();
            if (prevFocusView != null && prevFocusView instanceof View) {

                try {
                    View view = (View) prevFocusView;
                    view.requestFocus();
                } catch (Throwable e) {
                    Log.e(TAG, "", e);
                }
            }
            mEventDialog.setVisibility(View.GONE);
            mEventDialog.removeAllViews();

            parent.removeView(mEventDialog);
        }

        mEventDialog = null;
    }

    public boolean checkEvents(RelativeLayout parent) {
        return checkEventsInternal(parent, false);
    }

    /**
     * Deletes every row of the event history table, so each event counts as never shown: times and
     * until_ok events start over and the one-hour gap is lifted.
     */
    public void resetEventHistory() {
    	if(mDB!=null){
	        SQLiteDatabase db = mDB.getWritableDatabase();
	        db.delete(SSPatcherDBHelper.getEventHistoryDBName(), null, null);
	        db.close();
    	}   
    }

    // returns the first event that is available, or null
    public Event getEventToShow(boolean forceExpose){
    	// Returns the first event whose isAvailable passes, without showing it. mLatestVerConfig
    	// and its eventList must be non-null, and isAvailable may swap an event's url for its
    	// check scheme.
    	long currentTimeInMillis = System.currentTimeMillis();
    	
    	Event showEvent = null;
    	Iterator<Event> iter = mLatestVerConfig.eventList.iterator();
    	
    	while(iter.hasNext()) {
    		Event event = iter.next();
    		if(event.isAvailable(currentTimeInMillis, forceExpose)){ 
    			showEvent = event;
    			break;
    		}
    	}

    	return showEvent;
    }
    
    /**
     * Shows at most one event, the first in list order that isAvailable accepts, and returns true
     * if one was shown. An alert event opens a dialog, and an image event builds a full-screen
     * overlay in parent. An image event whose file is missing is skipped so the loop tries the
     * next one. forceExpose bypasses only the history and family-mode checks, not the scheme, paid
     * and date conditions.
     */
    public boolean checkEventsInternal(final RelativeLayout parent, boolean forceExpose) {
        if (mLatestVerConfig == null)
            return false;

        if (mLatestVerConfig.eventList == null) {
            return false;
        }

        SharedPreferences prefs = getSharedPreferences();

        // Clears any overlay left by an earlier call so two image overlays are never stacked.
        hideEventDialog(parent);

        final long currentTimeInMillis = System.currentTimeMillis();
           
        for (final Event event : mLatestVerConfig.eventList) {
        	boolean canShowEvent = event.isAvailable(currentTimeInMillis, forceExpose);
        	if(canShowEvent){
                // text
                if (event.dialog.type == EventDialogType.Alert) {
                    // onShow runs right after showing, so the history row and its timestamp start
                    // the one-hour gap even if the user never presses a button.
                    createTextPopupDialog(event).show();
                    event.onShow();
                    return true;
                } else {

                    //================ image
                    ImagePopupView imgPopup = createImagePopupView(event);
                    // Null when the image file hasn't been downloaded yet or decoding threw.
                    if(imgPopup != null){
                    	// show
                        if (event.dialog.imageOk != null) {
                            final String url = event.url;
                            // The OK area records the OK in history, removes the overlay and tells
                            // the closed listener true. It then opens the event url, which may
                            // already be the check scheme, as a new task from the application
                            // context.
                            imgPopup.addClickArea(event.dialog.imageOk, new View.OnClickListener() {
                                public void onClick(View v) {
                                    event.onClickOk();
                                    hideEventDialog(parent);
    
                                    if (mEventPopupClosedListener != null)
                                        mEventPopupClosedListener.onClosed(true);
    
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mApplication.startActivity(intent);
                                }
                            });
                        }
    
                        if (event.dialog.imageClose != null) {
                            imgPopup.addClickArea(event.dialog.imageClose, new View.OnClickListener() {
                                public void onClick(View v) {
                                    event.onClose();
                                    hideEventDialog(parent);
    
                                    if (mEventPopupClosedListener != null)
                                        mEventPopupClosedListener.onClosed(false);
                                }
                            });
                        }
    
                        // Saved before the overlay takes focus so hideEventDialog can give focus
                        // back to it.
                        View prevFocusView = mParentActivity.getCurrentFocus();
    
                        mEventDialog = new RelativeLayout(mParentActivity);
                        // Semi-transparent black (alpha 175 of 255) covering the whole parent,
                        // with the popup centred inside it.
                        mEventDialog.setBackgroundColor(Color.argb(175, 0, 0, 0));
    
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgPopup.getLayoutParams();
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        mEventDialog.addView(imgPopup, lp);
                        parent.addView(mEventDialog, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        mEventDialog.setFocusableInTouchMode(true);
                        mEventDialog.setFocusable(true);
                        mEventDialog.requestFocus();
                        mEventDialog.setTag(prevFocusView);
                        // An empty click handler makes the overlay consume taps so views
                        // underneath don't react to them.
                        mEventDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                // prevent not to call touch event under the dialog
                            }
                        });
                        // Back is consumed on both down and up so the activity never sees it; only
                        // ACTION_UP closes the overlay, and it counts as a close, not an OK.
                        mEventDialog.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View keyView, int keyCode, KeyEvent keyEvent) {
                                boolean handled = false;
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                                        event.onClose();
    
                                        hideEventDialog(parent);
    
                                        if (mEventPopupClosedListener != null)
                                            mEventPopupClosedListener.onClosed(false);
                                    }
    
    
                                    handled = true;
                                }
                                return handled;
                            }
                        });
    
                        event.onShow();
                        //=================================                   
                        return true;
                    }
                }
        	}
        }

        return false;
    }

    /**
     * Builds the alert for the event but does not show it. OK records the OK and opens the url;
     * the negative button and cancelling both count as a close. The closed listener receives true
     * only for OK.
     */
    public Dialog createTextPopupDialog(final Event event) {
        final String url = event.url;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);

        builder.setMessage(event.dialog.message);
        builder.setTitle(event.dialog.title);
        if (!TextUtils.isEmpty(event.dialog.okBtn)) {
            builder.setPositiveButton(event.dialog.okBtn, new DialogInterface.OnClickListener() {
                ////
                public void onClick(DialogInterface dialog, int which) {
                    event.onClickOk();
                    if (mEventPopupClosedListener != null)
                        mEventPopupClosedListener.onClosed(true);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mApplication.startActivity(intent);
                }
                ////
            });
        }
        if (!TextUtils.isEmpty(event.dialog.closeBtn)) {
            builder.setNegativeButton(event.dialog.closeBtn, new DialogInterface.OnClickListener() {
                ////
                public void onClick(DialogInterface dialog, int which) {
                    SSLog.d(TAG, "close");
                    event.onClose();
                    if (mEventPopupClosedListener != null)
                        mEventPopupClosedListener.onClosed(false);
                }
                ////
            });
        }
        // A back press or a touch outside lands here, so dismissing the dialog without a button is
        // also logged as a close.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                SSLog.d(TAG, "cancel");
                event.onClose();
                if (mEventPopupClosedListener != null)
                    mEventPopupClosedListener.onClosed(false);
            }
        });

        return builder.create();
    }
    
    /**
     * Returns null when the file under the private folder does not exist or decoding throws, so
     * callers must check the result.
     */
    public ImagePopupView createImagePopupView(Event event){
        ImagePopupView imgPopup = null;
        
        File imgFile  = SSFileHelper.getPrivateLocalFile(event.dialog.imageLocalPath);
        if(imgFile.exists()){
            Bitmap bm = null;
            try {
                // Catches Throwable, not just Exception, so any error during decoding ends in a
                // null popup instead of reaching the caller.
                bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            } catch (Throwable t) {
                SSLog.e(TAG, "", t);
                return imgPopup;
            }
            imgPopup = new ImagePopupView(mParentActivity, bm);
        }
        
        return imgPopup;
    }
    
    public enum EventDialogType {
        Alert, Image
    }

    enum EventExposeType {
        Times, Period, UntilOk
    }

    /**
     * Holds one parsed event and its show rules. isAvailable reads, and the on* methods write, its
     * row in the event history table keyed by eventId, where _data holds the type-specific counter
     * or time and _attime the last write time in milliseconds.
     */
    public static class Event {
        public static final String FieldEventId = "event_id";
        public static final String FieldStartDate = "start_date";
        public static final String FieldEndDate = "end_date";
        public static final String FieldUrl = "url";
        public static final String FieldUrlInApp = "url_in_app";
        public static final String FieldCondition = "condition";
        public static final String FieldCondition_CheckScheme = "check_scheme";
        public static final String FieldCondition_CheckSchemeInstalled = "installed";
        public static final String FieldCondition_RunInstalledApp = "run_installed_app";
        public static final String FieldCondition_Paid = "paid";
        public static final String FieldDialog = "dialog";
        public static final String FieldTimeZone = "timezone";
        public static final String FieldLanguage = "language";

        public static final String FieldDialogType = "type";

        public static final String FieldDialogTypeImage = "image";
        public static final String FieldDialogOkRect = "ok_rect";
        public static final String FieldDialogCloseRect = "close_rect";
        public static final String FieldDialogTypeAlert = "alert";
        public static final String FieldTitle = "title";
        public static final String FieldMessage = "message";
        public static final String FieldokBtn = "ok_btn";
        public static final String FieldCloseBtn = "close_btn";

        public static final String FieldExpose = "expose";
        public static final String FieldExposeType = "type";
        public static final String FieldExposeValue = "value";

        public static final String FieldExposeTypePeriod = "period";
        public static final String FieldExposeTypeTimes = "times";
        public static final String FieldExposeTypeUntilOk = "until_ok";

        public static final String FieldDialogOkBtn = "ok_btn";
        public static final String FieldDialogCloseBtn = "close_btn";

        //////////////
        public String eventId;
        /**
         * A 14-digit local time, compared numerically with the current time that isAvailable
         * builds in the same layout.
         */
        public String startDate; // YYYYMMDDhhmmss
        public String endDate;
        public String url;
        public Boolean urlInApp;
        public String conditionCheckScheme;
        public String conditionCheckSchemeInstalled;
        public boolean conditionRunInstalledApp;
        public String conditionPaid;
        public EventDialog dialog;
        public EventExposeType exposeType;
        public int exposeValue;

        // WARNING : isAvailable may change the url of this event.
        public boolean isAvailable(long currentTimeInMillis, boolean forceExpose) {
            // Checks, in order, the URL scheme condition, the paid condition, the date window and,
            // unless forceExpose, family mode and the stored history; the first failing check
            // returns false. It reads the database, so it needs setApplication to have run.
            Context appContext = SSSharedAppContext.sharedInstance();

            // 1. whether the scheme is installed
            boolean checkUrlSchemeInstalled = false;
            if (!TextUtils.isEmpty(conditionCheckScheme) && appContext != null) {
                try {
                    Intent queryIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(conditionCheckScheme));
                    checkUrlSchemeInstalled = appContext.getPackageManager().queryIntentActivities(queryIntent, 0).isEmpty() == false;

                    SSLog.d(SSPatcher.TAG, "CheckUrlScheme : " + conditionCheckScheme + " -> installed : " + checkUrlSchemeInstalled);
                    
                    // installed requires an app that handles the scheme, both skips the test, and
                    // any other value, such as the default not, requires that no app handles it.
                    // If the query throws, this condition is ignored and the later checks still
                    // decide.
                    if (!"both".equalsIgnoreCase(conditionCheckSchemeInstalled)) {
                        // "installed" requires the scheme to be installed, any other value requires it to be missing
                        boolean condInstalled = Event.FieldCondition_CheckSchemeInstalled.equalsIgnoreCase(conditionCheckSchemeInstalled);
                        if (condInstalled != checkUrlSchemeInstalled) {
                            return false;
                        }
                    }
                    
                    // Side effect: the event url becomes the scheme, so pressing OK launches the
                    // installed app instead of the original link.
                    if (checkUrlSchemeInstalled && conditionRunInstalledApp) {
                        this.url = conditionCheckScheme;
                    }
                } catch (Exception e) {
                    SSLog.e(SSPatcher.TAG, "CheckUrlScheme Exception", e);
                }
            }            

            // 2. paid user and period
            if (!TextUtils.isEmpty(conditionPaid) && !"both".equalsIgnoreCase(conditionPaid)) {
                // paid keeps only paid users, both skips the test, and any other value keeps only
                // non-paid users.
                boolean paid = Event.FieldCondition_Paid.equalsIgnoreCase(conditionPaid);
                if (paid != SSAppProperty.isPaidUser(appContext))
                    return false;
            }

            Calendar c = Calendar.getInstance();
            // Formats now as YYYYMMDDhhmmss in local time so it can be compared as a long with
            // startDate and endDate; both ends of the window are inclusive.
            long currTime = Long.parseLong(String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c
                    .get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));

            if (currTime < Long.parseLong(startDate))
                return false;

            if (Long.parseLong(endDate) < currTime){
                return false;
            }
            
            boolean canShowEvent = false;
            // A forced check shows the event inside its date window without looking at history or
            // the family-mode delay.
            if (forceExpose) {
                canShowEvent = true;
            }
            else {
                // in family mode, events whose url is not one of this app's own schemes are hidden for 6 hours after the first launch
                if(SSPatcher.inst().isKidsForFamilyMode()){
                    // 6 * 60 * 60 * 1000 = 21,600,000 ms. In family mode, an event linking outside
                    // this app is held back until six hours after the first recorded launch; empty
                    // urls and links this app handles itself are not delayed.
                    long elapsedTimeFromFirstLaunch=System.currentTimeMillis()-SSPatcher.inst().getFirstLaunchedTimeMillis();
                    if(!TextUtils.isEmpty(url)&&!isMyUrlScheme(url)&&elapsedTimeFromFirstLaunch<6*60*60*1000){
                        return false;
                    }
                }

                // Reads this event's history row; with no row, both values stay null.
                final String sql = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", SSPatcherDBHelper.getEventHistoryDBName());
                SQLiteDatabase db = SSPatcher.inst().getSSPatcherDB(true);
                Cursor cr = db.rawQuery(sql, new String[] { eventId });
                String _data = null;
                String _attime = null;

                if (cr.getCount() != 0) {
                    cr.moveToFirst();

                    _data = cr.getString(1);
                    _attime = cr.getString(2);
                }
                cr.close();
                db.close();

                // Long.parseLong(null) throws NumberFormatException, so a missing row or any
                // unparsable value leaves both dataVal and atTimeVal at 0.
                long dataVal = 0;
                long atTimeVal = 0;
                try {
                    dataVal = Long.parseLong(_data);
                    atTimeVal = Long.parseLong(_attime);
                } catch (NumberFormatException e) {
                    dataVal = 0;
                }

                // Never shown before, so it may be shown whatever its expose type.
                if (_data == null && _attime == null) {
                    canShowEvent = true;
                } else {
                    // An event written within the last 3,600,000 ms (one hour) stays hidden,
                    // whatever its type.
                    if (atTimeVal + 1000 * 60 * 60 >= currentTimeInMillis) {
                        // shown within the last hour
                    } else {
                        // Period: _data is the YYYYMMDDhhmmss time until which it stays hidden.
                        // Times: _data is the showings left; a value of 3 stores 2, 1, 0 after
                        // successive showings, so the event appears three times. UntilOk: shown
                        // while _data is 0, which onShow writes and onClickOk replaces with 1.
                        switch (exposeType) {
                        case Period:
                            if (currTime > dataVal) {
                                canShowEvent = true;
                            }
                            break;
                        case Times:
                            if (dataVal > 0) {
                                canShowEvent = true;
                            }
                            break;
                        case UntilOk:
                            if (dataVal == 0) {
                                canShowEvent = true;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
            
            return canShowEvent;
        }

        /**
         * Records a showing: the new _data depends on exposeType, and updateData also stamps the
         * current time, which starts the one-hour gap in isAvailable.
         */
        public void onShow() {
            String _data = null;
            switch (exposeType) {
                case Period: {
                  Calendar c = Calendar.getInstance();
                  // Period: hides the event until now plus exposeValue hours, e.g. a value of 24
                  // hides it for a day; written in the same 14-digit layout as currTime.
                  c.add(Calendar.HOUR_OF_DAY, exposeValue);
                  _data = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c
                          .get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
                } break;
                
                // Times: the first showing stores exposeValue - 1, and each later one decrements
                // the stored count.
                case Times: {
                      final String sql = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", SSPatcherDBHelper.getEventHistoryDBName());
                      SQLiteDatabase db = SSPatcher.inst().getSSPatcherDB(true);
                      Cursor cr = db.rawQuery(sql, new String[] { eventId });

                      if (cr.getCount() != 0) {
                          cr.moveToFirst();
                          _data = cr.getString(1);
                      }
                      cr.close();
                      db.close();
                      
                      if (_data == null)
                          _data = String.valueOf(exposeValue - 1);
                      else
                          _data = String.valueOf(Long.parseLong(_data) - 1);
                } break;
                
                case UntilOk:
                    // UntilOk: 0 keeps the event showable until onClickOk stores 1.
                    _data = "0";
                    break;
                default:
                    break;
            }

            updateData(_data);
        }

        /**
         * Stores 1 as _data with a fresh timestamp for every expose type, then logs the OK press.
         */
        public void onClickOk() {
            updateData("1");
            SSWebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "ok");
        }

        /**
         * Only logs the close; the history row stays as onShow wrote it.
         */
        public void onClose() {
            SSWebLog.inst().addEventLog("patcher_event", "event_id", eventId, "button", "close");
        }

        /**
         * Updates the event's history row if one exists, otherwise inserts it, setting _data and
         * _attime to now. It opens a writable database and closes it after the write. _data is
         * null when exposeType is null.
         */
        private void updateData(String _data) {
            long currentTimeMillis = System.currentTimeMillis();

            String sql = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", SSPatcherDBHelper.getEventHistoryDBName());
            SQLiteDatabase db = SSPatcher.inst().getSSPatcherDB(false);
            Cursor cr = db.rawQuery(sql, new String[] { eventId });
            boolean isUpdate = false;

            if (cr.getCount() != 0)
                isUpdate = true;
            cr.close();

            Object[] bindArgs;
            if (isUpdate) {
                sql = String.format(Locale.US, "UPDATE %s SET _data = ?, _attime = ? WHERE _event_id=?", SSPatcherDBHelper.getEventHistoryDBName());
                bindArgs = new Object[] { _data, String.valueOf(currentTimeMillis), eventId };
            } else {
                sql = String.format(Locale.US, "INSERT INTO %s (_event_id, _data, _attime) VALUES (?, ?, ?)", SSPatcherDBHelper.getEventHistoryDBName());
                bindArgs = new Object[] { eventId, _data, String.valueOf(currentTimeMillis) };
            }

            db.execSQL(sql, bindArgs);
            db.close();
        }

        /**
         * True when an activity in this app's own package resolves the url; the query is
         * restricted to that package, and any exception gives false.
         */
        private static boolean isMyUrlScheme(String url){
            boolean ret = false;
            try {
                Context appContext = SSSharedAppContext.sharedInstance();
                String myPkgName = appContext.getPackageName();

                Intent queryIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                queryIntent.setPackage(myPkgName);
                List<ResolveInfo> listResolve = appContext.getPackageManager().queryIntentActivities(queryIntent, 0);
                for(ResolveInfo resolveInfo : listResolve)
                    if(myPkgName.equals(resolveInfo.activityInfo.packageName)){
                        ret=true;
                        break;
                    }
            } catch (Exception e) {
                SSLog.e(SSPatcher.TAG, "", e);
            }
            return ret;
        }
    }

    /**
     * Holds either the alert texts or the image path, checksum, URL and click rects, as chosen by
     * type; the fields of the other type stay null.
     */
    public class EventDialog {
        public EventDialogType type;
        public String title;
        public String message;
        public String okBtn;
        public String closeBtn;

        public String imageLocalPath;
        public String imageChecksum;
        public String imageUrl;
        public Rect imageOk;
        public Rect imageClose;
    }

    ////// read version config
    class LocalizedJSONObject {
        /**
         * Wraps a JSONObject so each lookup of name first tries name.lang, e.g. notice.en on an
         * English device, and falls back to the plain key.
         */
        private JSONObject mJO = null;
        private String mLangCode = null;

        public LocalizedJSONObject(JSONObject jo, String langCode) {
            mJO = jo;
            mLangCode = langCode;
        }

        public Object get(String name) throws JSONException {
            // Every accessor follows this pattern: once name.lang exists, only that key is read,
            // so a localized value of the wrong type throws or yields the fallback instead of
            // using the plain key.
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? mJO.get(localizedName) : mJO.get(name);
        }

        public boolean getBoolean(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? mJO.getBoolean(localizedName) : mJO.getBoolean(name);
        }

        public double getDouble(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? mJO.getDouble(localizedName) : mJO.getDouble(name);
        }

        public int getInt(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? mJO.getInt(localizedName) : mJO.getInt(name);
        }

        public JSONArray getJSONArray(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? mJO.getJSONArray(localizedName) : mJO.getJSONArray(name);
        }

        public LocalizedJSONObject getJSONObject(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? new LocalizedJSONObject(mJO.getJSONObject(localizedName), mLangCode) : new LocalizedJSONObject(mJO.getJSONObject(name), mLangCode);
        }

        public long getLong(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? mJO.getLong(localizedName) : mJO.getLong(name);
        }

        public String getString(String name) throws JSONException {
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? mJO.getString(localizedName) : mJO.getString(name);
        }

        public Object opt(String name) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? mJO.opt(localizedName) : mJO.opt(name);
        }

        public boolean optBoolean(String name, boolean fallback) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? mJO.optBoolean(localizedName, fallback) : mJO.optBoolean(name, fallback);
        }

        public double optDouble(String name, double fallback) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? mJO.optDouble(localizedName, fallback) : mJO.optDouble(name, fallback);
        }

        public int optInt(String name, int fallback) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? mJO.optInt(localizedName, fallback) : mJO.optInt(name, fallback);
        }

        public long optLong(String name, long fallback) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? mJO.optLong(localizedName, fallback) : mJO.optLong(name, fallback);
        }

        public String optString(String name, String fallback) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? mJO.optString(localizedName, fallback) : mJO.optString(name, fallback);
        }

        public JSONArray optJSONArray(String name) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            return mJO.has(localizedName) ? mJO.optJSONArray(localizedName) : mJO.optJSONArray(name);
        }

        public LocalizedJSONObject optJSONObject(String name) {
            String localizedName = String.format("%s.%s", name, mLangCode);
            // Unlike getJSONObject, returns null when neither key exists instead of throwing;
            // nested wrappers keep the same language code.
            return mJO.has(localizedName) ? new LocalizedJSONObject(mJO.optJSONObject(localizedName), mLangCode) : mJO.has(name) ? new LocalizedJSONObject(mJO.optJSONObject(name), mLangCode)
                    : null;
        }
    }

    /**
     * Holds the parsed version file; the Field constants are the JSON keys read by
     * getVersionInfoFromJSon.
     */
    public class VersionConfig {
        static public final String FieldVersion = "version";
        static public final String FieldNotice = "notice";
        static public final String FieldListData = "listdata";
        static public final String FieldUrl = "url";
        static public final String FieldChecksum = "checksum";
        static public final String FieldLocalPath = "localpath";
        //
        static public final String FieldAppInfo = "app_info";
        static public final String FieldAdInfo = "ad_info";
        static public final String FieldTxt = "txt";
        static public final String FieldPositiveBtnTxt = "positive_btn_txt";
        static public final String FieldNegativeBtnTxt = "negative_btn_txt";
        static public final String FieldForceUpdate = "force_update";
        static public final String FieldUpdateUrl = "update_url";
        static public final String FieldActionLogCntPerOnce = "action_log_cnt_per_once";

        //
        static public final String FieldEvent = "event";
        static public final String FieldEndDate = "end_date";
        static public final String FieldStartDate = "start_date";

        /**
         * ver -1 means the file gave no version and ends the patch, 0 means only the version file
         * is updated, and any other value goes on to the list step.
         */
        public int ver = -1;
        public String notice = "";
        public String listDataUrl = "";
        public String listDataHash = "";
        public String listDataLocalPath = "";
        //
        public double appInfoVer = -1.0;
        public String appInfoUpdateUrl = "";
        public Boolean appInfoforceUpdate = false;
        public String appInfoNotice = "";
        public int appInfoActionLogCntPerOnce = 0;
        //
        public ArrayList<Event> eventList;
    }

    ////////// read update metafile

    public class ListConfig {
        /**
         * List file content: ver stays -1 when the file is missing or unparsed, and data is the
         * string passed to the check listeners.
         */
        static public final String FieldVersion = "version";
        static public final String FieldData = "data";

        public int ver = -1;
        public String data = "";
    }

    ///////// download
    public class DownloadElement {
        public String url = "";
        public String hash = "";
        public String localPath = "";
        public Boolean deleteLocalFileIfInvalid = true;
    }

    /**
     * Work list for StateCheckFileAndDownload: the files to fetch, the local paths to delete first
     * and the count of files handled so far.
     */
    public class DownloadList {
        /**
         * Counts files that were already valid plus finished downloads, successful or not;
         * reaching list.size() ends the download step.
         */
        public int downloadCnt = 0;
        public ArrayList<DownloadElement> list = null;
        public ArrayList<String> listDelete = null;

        //  for url-localpath unique
        public HashSet<String> download_url_localpath_set = null;

        public DownloadList() {
            downloadCnt = 0;
            list = new ArrayList<DownloadElement>();
            listDelete = new ArrayList<String>();
            download_url_localpath_set = new HashSet<String>();
        }

        /**
         * Adds a file unless the same url and local path pair was already added; an empty
         * localPath is replaced by the url. Duplicates are dropped without notice, so an event
         * image added twice is fetched once.
         */
        public void addDownloadElement(String url, String hash, String localPath, Boolean deleteLocalFileIfInvalid) {
            //  if localPath is null or "" then set localPath == url
            if (TextUtils.isEmpty(localPath)) {
                localPath = url;
            }

            //  for url-localpath unique
            String url_localPath = url + localPath;
            if (download_url_localpath_set.contains(url_localPath)) {
                return;
            }

            download_url_localpath_set.add(url_localPath);

            DownloadElement de = new DownloadElement();
            de.url = url;
            de.hash = hash;
            de.localPath = localPath;
            de.deleteLocalFileIfInvalid = deleteLocalFileIfInvalid;
            list.add(de);
        }

        /**
         * Paths listed here are deleted at the start of the download step, before any download, if
         * they pass isInsidePrivateFolder.
         */
        public void addRemoveElement(String localPath) {
            listDelete.add(localPath);
        }
    }

    // flow
    private SharedPreferences getSharedPreferences() {
        return mApplication.getSharedPreferences(TAG, 0);
    }

    // local paths are relative to the private folder and must not step out of it
    private static boolean isInsidePrivateFolder(String localPath) {
        // Rejects null; otherwise the path passes unless a segment between / or \ separators is
        // exactly .., e.g. data/../x fails while data/..x passes.
        if (localPath == null)
            return false;
        for (String segment : localPath.split("[/\\\\]")) {
            if ("..".equals(segment))
                return false;
        }
        return true;
    }

    /**
     * Returns a readable or writable handle that the caller must close; it needs setApplication to
     * have created mDB.
     */
    SQLiteDatabase getSSPatcherDB(boolean readonly) {
        return readonly ? mDB.getReadableDatabase() : mDB.getWritableDatabase();
    }
    
    long getFirstLaunchedTimeMillis() {
        return mFirstLaunchedTimeMillis;
    }
    public boolean isKidsForFamilyMode(){
        return mIsKidsForFamilyMode;
    }
    public void setKidsForFamilyMode(boolean set){
        mIsKidsForFamilyMode=set;
    }

    /////////////////////////// EVENT handling (end)

    // flow
    public String readListDataFromFile(byte[] dataFileFromWeb) {

        // Bytes from the web are decoded with the platform default charset. With null, it reads
        // the list file at mLatestVerConfig.listDataLocalPath, so that config must be loaded.
        String r = "";
        // get from internet
        if (dataFileFromWeb != null) {
            r = new String(dataFileFromWeb);
        } else {
            r = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(mLatestVerConfig.listDataLocalPath));
        }

        return r;
    }

    // only use OnCheckToBeUpdatedFileByGLThreadListener
    public void resumeOnCheckToBeUpdatedFileByGLThread() {
        
        // Continuation for the GL-thread listener: after that listener has filled the download
        // list, this appends the event images, as the main-thread branch of StateDiffList does,
        // and starts the download step.
        if (mLatestVerConfig.eventList != null) {
            for (Event event : mLatestVerConfig.eventList) {
                if (event.dialog.type == EventDialogType.Image) {
                    if (event.dialog.imageUrl != null && event.dialog.imageLocalPath != null && event.dialog.imageChecksum != null) {                        
                        mDownloadList.addDownloadElement(event.dialog.imageUrl, event.dialog.imageChecksum, event.dialog.imageLocalPath, true);
                    }
                }
            }
        }
        
        commandDispatcher(PatchState.StateCheckFileAndDownload);
    }

    // flow
    public void commandDispatcher(PatchState nextState) {

        // Each case posts its work to the main Handler and returns at once, so it can be called
        // from any thread and the step runs later in queue order. The next state is dispatched
        // from inside that work or from a download callback.
        switch (nextState) {

        // prepare
        case StateBegin: {
            mHandler.post(new Runnable() {
                public void run() {
                    // The splash dialog belongs to this flow: created here, advanced by
                    // changeProgressBarStatus and dismissed in StateEnd. It needs mParentActivity
                    // to be set.
                    if (mShowSplashWindow) {

                        // spin type progress bar
                        if (mSplashWindowType == SplashWindowType.SpinType) {
                            mUpdateDialog = new ProgressDialog(mParentActivity);
                            mUpdateDialog.setMessage(mApplication.getString(R.string.sspatcher_check_update));
                        } else if (mSplashWindowType == SplashWindowType.ProgressBarType) {
                            mUpdateDialog = new ProgressDialog(mParentActivity);
                            mUpdateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            // Max is 1 so that setProgress(1) in StateDiffList fills the bar while
                            // the listener checks the list.
                            mUpdateDialog.setMax(1);
                            mUpdateDialog.setProgress(0);
                            mUpdateDialog.setMessage(mApplication.getString(R.string.sspatcher_check_update));
                        }
                        mUpdateDialog.setCanceledOnTouchOutside(false);
                        mUpdateDialog.show();
                    }

                    // Runs whether or not a splash was shown.
                    commandDispatcher(PatchState.StateCheckAirplainMode);
                }
            });
        }
            break;

        // pass-through
        case StateCheckAirplainMode: {
            // Airplane mode is not checked; this step only queues the network check.
            mHandler.post(new Runnable() {
                public void run() {
                    commandDispatcher(PatchState.StateCheckNetwork);
                }
            });
        }
            break;

        // check network status
        case StateCheckNetwork: {
            mHandler.post(new Runnable() {
                public void run() {
                    // When offline it goes straight to StateEnd, which falls back to the saved
                    // version file or shows the retry dialog.
                    if (!isNetworkAvailable()) {
                        commandDispatcher(PatchState.StateEnd);
                    } else {
                        commandDispatcher(PatchState.StateDownloadVersion);
                    }
                }
            });
        }
            break;

        // download updated version file to local
        case StateDownloadVersion: {
            mHandler.post(new Runnable() {
                public void run() {
                    //// read from local
                    VersionConfig prevConfig = null;
                    // Empty text means version.json has never been saved; the first-install
                    // listener is told so once, before the download starts.
                    String prevFile = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(VersionConfigLocalFileName));

                    if (!TextUtils.isEmpty(prevFile))
                        prevConfig = getVersionInfoFromJSon(prevFile);
                    else if (mFirstTimeAppInstallListener != null) {
                        mFirstTimeAppInstallListener.onFirstTime();
                    }
                    // The saved config stands in until a download succeeds, so events and list
                    // paths still resolve when the server is unreachable.
                    mLatestVerConfig = prevConfig;

                    // download
                    final LiteFileDownloadManager dm = new LiteFileDownloadManager();
                    SSLog.d(TAG, String.format("StateDownLoadVersion:%s", mVersionUrl));

                    dm.setConfig(mVersionUrl);
                    dm.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener() {
                        public void onComplete(int httpStatusCode, Boolean downloaded, Boolean timeout) {
                            // On timeout or failure the config is cleared; StateEnd then reloads
                            // it from version.json, so the saved file is still used.
                            if (timeout || !downloaded) {
                                mLatestVerConfig = null;
                                commandDispatcher(PatchState.StateEnd);
                            } else { // if(timeout || !downloaded)
                                if (downloaded && httpStatusCode == 200) {
                                    String latestFile = dm.getHttpText();

                                    //// check valid or invalid
                                    Boolean validJson = false;
                                    // An unparsable file or ver -1 ends the patch without saving
                                    // anything, which keeps the previously saved version.json and
                                    // the config loaded from it.
                                    final VersionConfig latestVer = getVersionInfoFromJSon(latestFile);
                                    if (latestVer != null) {
                                        validJson = true;
                                    }

                                    // not valid
                                    if (!validJson) {
                                        commandDispatcher(PatchState.StateEnd);
                                    }
                                    // valid file
                                    else {
                                        if (latestVer.ver == -1) {
                                            commandDispatcher(PatchState.StateEnd);
                                        } else {
                                            // The file is saved to version.json before branching,
                                            // so even ver 0 updates the stored config.
                                            mLatestVerConfig = latestVer;

                                            // save file
                                            SSFileHelper.writeTextToFile(SSFileHelper.getPrivateLocalFile(VersionConfigLocalFileName), latestFile);

                                            // type one - only update version file
                                            if (latestVer.ver == 0) {
                                                commandDispatcher(PatchState.StateEnd);
                                            }

                                            // type two - patch, applicationVer >= latest configVer --> Ok
                                            else {
                                                // compare applicationVer and latest configVer
                                                int clientVer = (int) (mLocalAppVersion * 1000.0);
                                                // Both versions are scaled by 1000 and truncated:
                                                // app 1.23 gives 1230 and a minimum of 1.2 gives
                                                // 1200, so the list step runs. An app older than the
                                                // minimum skips it, and StateEnd then shows the
                                                // update dialog.
                                                int serverMinVer = (int) (latestVer.appInfoVer * 1000.0);
                                                if (clientVer >= serverMinVer) {
                                                    commandDispatcher(PatchState.StateDownloadList);
                                                } else {
                                                    commandDispatcher(PatchState.StateEnd);
                                                }
                                            }
                                        }
                                    }
                                } // if(valid()) {
                            } // if(invalid) {
                        }

                    });

                    dm.execute(SSNetworkThreadExecutor.inst());
                }
            });
        }
            break;

        // check list file
        case StateDownloadList: {
            mHandler.post(new Runnable() {
                public void run() {
                    // Important : mLatestVerConfig != null
                    if (mLatestVerConfig == null)
                        return;

                    //// check its list file

                    String localPath = mLatestVerConfig.listDataLocalPath;
                    // The MD5 from the version file is normalized; with checksums disabled, a
                    // local list file that merely exists is enough.
                    final String hash = mLatestVerConfig.listDataHash.trim().toLowerCase(Locale.US);

                    // get list hash
                    Boolean fileOk = false;
                    {
                        File localFile = SSFileHelper.getPrivateLocalFile(localPath);
                        if (localFile.exists()) {
                            if (!mChecksumEnabled)
                                fileOk = true;
                            else
                                fileOk = hash.equalsIgnoreCase(SSFileHelper.getMD5(localFile));
                        }
                    }

                    Boolean prevOk = false;
                    final ListConfig latestList = new ListConfig();
                    if (fileOk) {
                        String prevFile = readListDataFromFile(null);
                        if (!TextUtils.isEmpty(prevFile)) {

                            try {
                                final JSONObject jo = new JSONObject(prevFile);
                                latestList.ver = jo.optInt(ListConfig.FieldVersion, -1);
                                latestList.data = jo.optString(ListConfig.FieldData, "");

                                prevOk = true;
                            } catch (JSONException e) {
                                SSLog.d(TAG, e.toString());
                            }
                        }

                    }

                    // rollback to prev file
                    mPrevListConfig = latestList;
                    // Both fields point at the same object here; a new download replaces only
                    // mLatestListConfig, so mPrevListConfig keeps the old data for comparison.
                    // Without a valid local file, both are an empty ListConfig with ver -1.
                    mLatestListConfig = latestList;

                    //// download new list file from Internet
                    if (fileOk && prevOk)
                        commandDispatcher(PatchState.StateDiffList);
                    else {
                        // Important : mLatestVerConfig != null
                        if (TextUtils.isEmpty(mLatestVerConfig.listDataUrl)) {
                            // With no list URL, the flow goes on to the diff step with whatever
                            // was loaded, possibly the empty ListConfig.
                            commandDispatcher(PatchState.StateDiffList);
                        } else {
                            // download
                            final LiteFileDownloadManager dm = new LiteFileDownloadManager();
                            // Uses the library's default connect and read timeouts and passes 3 as
                            // the last setting.
                            dm.setConfig(mLatestVerConfig.listDataUrl, LiteFileDownloadManager.TimeOutConnect, LiteFileDownloadManager.TimeOutRead, 3);
                            dm.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener() {
                                public void onComplete(int httpStatusCode, Boolean downloaded, Boolean timeout) {
                                    if (!timeout && downloaded) {
                                        if (downloaded && httpStatusCode == 200) {
                                            // Decodes the downloaded bytes; readListDataFromFile
                                            // only falls back to the disk when given null.
                                            String latestFile = readListDataFromFile(dm.getHttpByte());
                                            // a new object, so the previous list config keeps its data
                                            final ListConfig newList = new ListConfig();

                                            //// check valid or invalid
                                            Boolean validJson = false;
                                            try {
                                                final JSONObject jo = new JSONObject(latestFile);
                                                newList.ver = jo.optInt(ListConfig.FieldVersion, -1);
                                                newList.data = jo.optString(ListConfig.FieldData, "");

                                                validJson = true;
                                            } catch (JSONException e) {
                                                SSLog.d(TAG, e.toString());
                                            }

                                            if (!validJson) {
                                                Log.d(TAG, "Update files are not found.");
                                                commandDispatcher(PatchState.StateEnd);
                                            } else {
                                                // manange version
                                                if (newList.ver == -1) {
                                                    commandDispatcher(PatchState.StateEnd);
                                                } else {
                                                    // Important : mLatestVerConfig != null
                                                    mLatestListConfig = newList;
                                                    // The new list is written to disk only when its
                                                    // local path has no .. segment; the in-memory list
                                                    // is used either way.
                                                    if (isInsidePrivateFolder(mLatestVerConfig.listDataLocalPath))
                                                        SSFileHelper.writeTextToFile(SSFileHelper.getPrivateLocalFile(mLatestVerConfig.listDataLocalPath), latestFile);
                                                    commandDispatcher(PatchState.StateDiffList);
                                                }
                                            }
                                        }
                                    } else {
                                        commandDispatcher(PatchState.StateEnd);
                                    }
                                }
                            });

                            dm.execute(SSNetworkThreadExecutor.inst());
                        }
                    }
                }
            });
        }
            break;

        // check time to update file
        case StateDiffList: {
            mHandler.post(new Runnable() {
                public void run() {
                    // Cleared on each pass so a listener never sees files left from an earlier run
                    // of this step.
                    mDownloadList.downloadCnt = 0;
                    mDownloadList.list.clear();
                    mDownloadList.listDelete.clear();

                    // Three exclusive routes: mUnityMode calls mCheckToBeUpdatedFileUnityListener
                    // and stops; a GL-thread listener gets the list and the caller must then call
                    // resumeOnCheckToBeUpdatedFileByGLThread; otherwise the main-thread listener
                    // fills the list and the flow continues at once.
                    if (mUnityMode) {
                        if (mCheckToBeUpdatedFileUnityListener != null) {
                            // add first element
                            if (mUpdateDialog != null && mSplashWindowType == SplashWindowType.ProgressBarType) {
                                // already set max
                                mUpdateDialog.setProgress(1);
                            }

                            mCheckToBeUpdatedFileUnityListener.onCheck(mLatestListConfig.data, mPrevListConfig.data);
                        }
                    } else {
                        // the download list is filled by the GL thread listener
                        if (mCheckToBeUpdatedFileByGLThreadListener != null) {

                            // add first element
                            if (mUpdateDialog != null && mSplashWindowType == SplashWindowType.ProgressBarType) {
                                // already set max
                                mUpdateDialog.setProgress(1);
                            }
                            
                            mCheckToBeUpdatedFileByGLThreadListener.onCheck(mLatestListConfig.data, mPrevListConfig.data, mDownloadList);
                        } else {

                            // the download list is filled on the main thread
                            if (mCheckToBeUpdatedFileListener != null) {
                                // StateDownloadList sets both configs before dispatching here, so
                                // this guard only matters if this state is dispatched directly.
                                if (mLatestListConfig != null && mPrevListConfig != null) {
                                    SSLog.d(TAG, "mLatestListConfig != null && mPrevListConfig != null");
                                    // add first element
                                    if (mUpdateDialog != null && mSplashWindowType == SplashWindowType.ProgressBarType) {
                                        // already set max
                                        mUpdateDialog.setProgress(1);
                                    }
                                    
                                    mCheckToBeUpdatedFileListener.onCheck(mLatestListConfig.data, mPrevListConfig.data, mDownloadList);
                                }
                                
                                // Event popup images are fetched like any other file so
                                // createImagePopupView can find them on disk; this happens only
                                // when a main-thread listener is set.
                                if (mLatestVerConfig.eventList != null) {
                                    for (Event event : mLatestVerConfig.eventList) {
                                        if (event.dialog.type == EventDialogType.Image) {
                                            if (event.dialog.imageUrl != null && event.dialog.imageLocalPath != null && event.dialog.imageChecksum != null) {
                                                mDownloadList.addDownloadElement(event.dialog.imageUrl, event.dialog.imageChecksum, event.dialog.imageLocalPath, true);
                                            }
                                        }
                                    }
                                }                                
                            }
                            
                            // Runs even when no listener is set, in which case the list is empty
                            // and the download step ends immediately.
                            commandDispatcher(PatchState.StateCheckFileAndDownload);
                        }
                    }
                }
            });
        }
            break;

        // download update files from Internet
        case StateCheckFileAndDownload: {
            mHandler.post(new Runnable() {
                public void run() {
                    // start download
                    SSLog.d(TAG, String.format(Locale.US, "download list cnt(%d)", mDownloadList.list.size()));

                    // remove files
                    for (final String r : mDownloadList.listDelete) {
                        SSLog.d(TAG, String.format("remove file(%s)", r));
                        // Deletions run before any download and skip paths with a .. segment.
                        if (isInsidePrivateFolder(r))
                            SSFileHelper.getPrivateLocalFile(r).delete();
                    }

                    // Resets the bar to 0 of the list size and notifies the status listener before
                    // any file is checked.
                    changeProgressBarStatus(0, mDownloadList.list.size());
                    if (mDownloadStatusListener != null)
                        mDownloadStatusListener.onDownloadStatus(0, mDownloadList.list.size());

                    // boost mode uses its own executor (sdk level 14 or later)
                    final boolean useBoostMode = mBoostDownloadMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

                    // Boost mode uses a fresh executor per run; otherwise downloads share the
                    // network executor that the version and list downloads also use.
                    final ThreadPoolExecutor defExecutor = useBoostMode ? new SSThreadExecutor() : SSNetworkThreadExecutor.inst();

                    for (final DownloadElement de : mDownloadList.list) {
                        Boolean toDownload = true;

                        // hash checking before download
                        String hash = SSFileHelper.getMD5(SSFileHelper.getPrivateLocalFile(de.localPath));

                        // An empty hash means there is no readable local file. A matching MD5
                        // counts the file as done without downloading. A mismatch deletes the old
                        // file first, when allowed and inside the private folder, and then
                        // downloads it again.
                        if (!TextUtils.isEmpty(hash)) {
                            if (hash.toLowerCase(Locale.US).equals(de.hash.toLowerCase(Locale.US))) {
                                SSLog.d(TAG, String.format("already downloaded(%s,%s,%s)", de.url, de.localPath, de.hash));
                                mDownloadList.downloadCnt++;
                                changeProgressBarStatus(mDownloadList.downloadCnt, mDownloadList.list.size());
                                if (mDownloadStatusListener != null)
                                    mDownloadStatusListener.onDownloadStatus(mDownloadList.downloadCnt, mDownloadList.list.size());
                                toDownload = false;
                            } else if (de.deleteLocalFileIfInvalid && isInsidePrivateFolder(de.localPath)) {
                                SSLog.d(TAG, String.format("old file. delete(%s,%s,%s)", de.url, de.localPath, de.hash));
                                SSFileHelper.getPrivateLocalFile(de.localPath).delete();
                            }
                        }

                        if (toDownload) {
                            // start download
                            final LiteFileDownloadManager dm = new LiteFileDownloadManager();
                            dm.setConfig(de.url);
                            dm.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener() {
                                public void onComplete(int httpStatusCode, Boolean downloaded, Boolean timeout) {
                                    SSLog.d(TAG, "Result: " + httpStatusCode + " " + downloaded + " " + timeout + " " + String.format("download file (%s,%s,%s)", de.url, de.localPath, de.hash));
                                    // Bytes are written only on HTTP 200 and inside the private
                                    // folder, then hashed again; a file whose MD5 differs from the
                                    // listed one is deleted, so a bad download leaves no file
                                    // behind.
                                    if (downloaded && httpStatusCode == 200 && isInsidePrivateFolder(de.localPath)) {
                                       File downloadedFile = SSFileHelper.getPrivateLocalFile(de.localPath);
                                       SSFileHelper.writeBytesToFile(downloadedFile, dm.getHttpByte());
                                       String hash = SSFileHelper.getMD5(downloadedFile);
                                       if(hash == null || !hash.equalsIgnoreCase(de.hash)){
                                    	   SSLog.d(TAG, String.format("download file but old. delete it (%s,%s,%s)", de.url, de.localPath, de.hash));
                                    	   downloadedFile.delete();
                                       }
                                    }

                                    // Every finished download is counted, successful or not, so
                                    // one failed file doesn't keep the step from reaching
                                    // StateEnd.
                                    mDownloadList.downloadCnt++;
                                    changeProgressBarStatus(mDownloadList.downloadCnt, mDownloadList.list.size());
                                    if (mDownloadStatusListener != null)
                                        mDownloadStatusListener.onDownloadStatus(mDownloadList.downloadCnt, mDownloadList.list.size());

                                    if (mDownloadList.downloadCnt >= mDownloadList.list.size()) {
                                        // Shutdown is queued on the main thread and only happens
                                        // in boost mode, since the shared executor is reused by
                                        // later runs.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (useBoostMode) {
                                                    defExecutor.shutdown();
                                                }
                                            }
                                        });
                                        
                                        SSLog.d(TAG, "download finish");
                                        commandDispatcher(PatchState.StateEnd);
                                    }
                                }
                            });

                            dm.execute(defExecutor);
                        }
                    }

                    // Covers the case where every file was already valid or the list is empty,
                    // when no callback would dispatch StateEnd.
                    if (mDownloadList.downloadCnt >= mDownloadList.list.size()) {
                        SSLog.d(TAG, "download finish");

                        commandDispatcher(PatchState.StateEnd);
                    }
                }
            });
        }
            break;

        case StateEnd: {
            mHandler.post(new Runnable() {
                public void run() {
                    // Falls back to the saved version.json whenever the download left no config,
                    // e.g. offline or after a timeout.
                    if (mLatestVerConfig == null) {
                        VersionConfig prevConfig = null;
                        String prevFile = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(VersionConfigLocalFileName));
                        if (!TextUtils.isEmpty(prevFile)) {
                            prevConfig = getVersionInfoFromJSon(prevFile);
                        }
                        mLatestVerConfig = prevConfig;
                    }

                    // Loads the saved list file when the list step never ran, e.g. offline or with
                    // ver 0; a missing or unparsable file leaves an empty ListConfig with ver -1.
                    if (mLatestVerConfig != null && mLatestListConfig == null) {
                        mLatestListConfig = new ListConfig();
                        String prevFile = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(mLatestVerConfig.listDataLocalPath));
                        if (!TextUtils.isEmpty(prevFile)) {

                            try {
                                JSONObject jo = new JSONObject(prevFile);
                                mLatestListConfig.ver = jo.optInt(ListConfig.FieldVersion, -1);
                                mLatestListConfig.data = jo.optString(ListConfig.FieldData, "");

                            } catch (JSONException e) {
                                SSLog.d(TAG, e.toString());
                            }
                        }
                    }

                    // Any exception from dismissing is logged, and the reference is dropped either
                    // way.
                    if (mUpdateDialog != null) {
                        try {
                            mUpdateDialog.dismiss();
                        } catch (Exception e) {
                            SSLog.e(TAG, "", e);
                        }
                        mUpdateDialog = null;
                    }

                    // check config and listDataUrl
                    if (mStartableWithoutVersionInfo == false && (mLatestVerConfig == null || (!TextUtils.isEmpty(mLatestVerConfig.listDataUrl) && mLatestListConfig == null))) {
                        // The fatal path is taken only when mStartableWithoutVersionInfo is false
                        // and no version config exists, not even a saved one. Retry restarts the
                        // whole patch, while exit or cancel kills the process.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
                        builder.setMessage(R.string.sspatcher_fatal_failed_to_connect_to_server);
                        builder.setTitle(R.string.sspatcher_fatal_dlg_title);
                        builder.setPositiveButton(R.string.sspatcher_dlg_retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startPatch();
                            }
                        });
                        builder.setNegativeButton(R.string.sspatcher_dlg_exit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                requestKillProcess(mParentActivity);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                requestKillProcess(mParentActivity);
                            }
                        });
                        SSWebLog.inst().addEventLog("patcher_error", "msg", "first_connection_failed");
                        builder.show();

                    } else {
                        // Success path: logs the start with the paid flag, sends the UBID and sets
                        // the action-log count to 1 before any default dialogs.
                        boolean isPaidUser = SSAppProperty.isPaidUser(mApplication);
                        SSWebLog.inst().addEventLog("start_app", "pu", isPaidUser ? "y" : "n");
                        SSWebLog.inst().sendUBID();
                        SSWebLog.inst().setActionLogCntPerOnce(1);

                        // The completion listener is skipped only when
                        // processDefaultOnPatchComplete returns false, which happens when a
                        // forced-update dialog is up.
                        boolean callPatchCompleteListener = true;

                        //// processDefaultOnPachComplete(not version, notice ...)
                        if (mProcessDefaultOnPatchComplete)
                            callPatchCompleteListener = processDefaultOnPatchComplete(mParentActivity);

                        //////// latest process
                        if (mPatchCompleteListener != null && callPatchCompleteListener)
                            mPatchCompleteListener.onComplete();
                    }

                }
            });
        }
            break;

        default:
            break;
        }

        // flow passs
        mCurrState = nextState;
    }

    // process:popup notice, notice url ...
    // caller : activity
    public boolean processDefaultOnPatchComplete(final Activity curActivity) {

        // Returns false only when a forced-update dialog is shown, telling StateEnd not to call
        // the completion listener. Otherwise it may show an optional update dialog and a notice
        // dialog, possibly both at once, and returns true. With no config there is nothing to
        // show.
        if (mLatestVerConfig == null) {
            return true;
        }

        //// check verison
        String clientVerStr = "0.0";
        try {
            clientVerStr = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        // Reads versionName again; if it isn't a plain number, the value from
        // setConfigWithVariant, with its comma and multi-dot handling, is used instead.
        double clientVerValue;
        try {
            clientVerValue = Double.valueOf(clientVerStr);
        } catch (Exception e) {
            clientVerValue = mLocalAppVersion;
        }
        int clientVer = (int) (clientVerValue * 1000.0);
        int serverMinVer = (int) (mLatestVerConfig.appInfoVer * 1000.0);

        if (clientVer < serverMinVer) {
            // A forced update, or a list URL with no loaded list, gets a dialog with only an
            // update button, and dismissing it by any route kills the process.
            if (mLatestVerConfig.appInfoforceUpdate || (!TextUtils.isEmpty(mLatestVerConfig.listDataUrl) && mLatestListConfig == null)) {
                final AlertDialog dlg = new AlertDialog.Builder(curActivity).setTitle(R.string.sspatcher_notice_dlg_title)
                        .setMessage(mLatestVerConfig.appInfoNotice).setPositiveButton(R.string.sspatcher_dlg_update, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SSWebLog.inst().addEventLog("patcher_update", "button", "ok");
                                moveToAppStore();
                            }
                        }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                SSWebLog.inst().addEventLog("patcher_update", "button", "cancel");
                            }
                        }).create();

                // Also fires after the update button, so the process ends even after the user is
                // sent to the store.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        requestKillProcess(curActivity);
                    }
                });

                dlg.show();
                shownPopup = true;

                return false;

            } else if (mLatestVerConfig.appInfoforceUpdate == false) {
                // Optional update: update or cancel, and start-up continues whichever is chosen;
                // shownPopup is set to false for this dialog.
                new AlertDialog.Builder(curActivity).setTitle(R.string.sspatcher_notice_dlg_title)
                        .setMessage(mLatestVerConfig.appInfoNotice).setPositiveButton(R.string.sspatcher_dlg_update, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SSWebLog.inst().addEventLog("patcher_update", "button", "ok");
                                moveToAppStore();
                            }
                        }).setNegativeButton(R.string.sspatcher_dlg_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SSWebLog.inst().addEventLog("patcher_update", "button", "cancel");
                            }
                        }).setCancelable(true).show();

                shownPopup = false;
            }
        }

        //// check notice
        if (!TextUtils.isEmpty(mLatestVerConfig.notice)) {
            // Independent of the version check, so a notice can appear on top of an update dialog.
            new AlertDialog.Builder(curActivity).setTitle(R.string.sspatcher_notice_dlg_title).setMessage(mLatestVerConfig.notice).setPositiveButton(R.string.sspatcher_dlg_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();

            shownPopup = true;
        }

        return true;
    }

    public void requestKillProcess(Context context) {
        // Sends the parent activity's task to the back, finishes the activity and drops the
        // reference, then kills this process; without a parent activity it only kills the process.
        if (mParentActivity != null) {
            mParentActivity.moveTaskToBack(true);
            mParentActivity.finish();
            mParentActivity = null;
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void moveToAppStore() {

        String pkgName = mApplication.getPackageName();
        // The market is derived from the CMS id, and NONE only logs an error. The four markets
        // listed next are opened with the package name and all others with mAppStoreId. A false
        // launch result is logged as an unsupported update method.
        int market = SSMarket.findMarketFromCMSID(mCmsId);
        boolean succ = true;
        switch (market) {
        case SSMarket.NONE:
            succ = false;
            Log.e(TAG, "moveToAppStore findMarketFromCMSID return NONE");
            break;

        // markets opened by package name
        case SSMarket.MARKET_NAVER:
        case SSMarket.MARKET_GOOGLEPLAY:
        case SSMarket.MARKET_SAMSUNG:
        case SSMarket.MARKET_AMAZON:
            succ = SSMarket.launchMarket(mApplication, market, pkgName, true, false);
            break;

        default:
            succ = SSMarket.launchMarket(mApplication, market, mAppStoreId, true, false);
            break;
        }

        if (!succ)
            SSWebLog.inst().addEventLog("patcher_error", "msg", "update_method_unsupported");
    }

    public void startPatch() {
        // Needs setApplication and a version URL; otherwise it only logs and nothing runs. Each
        // run gets a fresh DownloadList and reloads the first-launch time before StateBegin.
        if (mApplication == null) {
            SSLog.d(TAG, "application not set");
        } else if (mVersionUrl == null) {
            SSLog.d(TAG, "url not set");
        } else {
            shownPopup = false;
            mDownloadList = new DownloadList();
            mPatchStartTime = System.currentTimeMillis();
            initFirstLaunchedTimeMillis();
            commandDispatcher(PatchState.StateBegin);
        }
    }

    private void initFirstLaunchedTimeMillis() {
        // Stores the first-launch time once in shared preferences and reuses it on later runs;
        // Event.isAvailable reads it for the family-mode delay.
        final SharedPreferences pref = getSharedPreferences();
        boolean hasFirstInstalledTimeInMills = pref.contains(PrefKey_FirstLaunchedTimeMillis);
        if (hasFirstInstalledTimeInMills == false) {
            mFirstLaunchedTimeMillis = System.currentTimeMillis();
            // If flag_skipped_first_check_event is already present, the time is moved back by
            // 86,400,000 ms (24 hours), so the six-hour family-mode delay has already passed.
            if(pref.contains("flag_skipped_first_check_event")){
                mFirstLaunchedTimeMillis -= 24*60*60*1000;
            }

            final SharedPreferences.Editor edit = pref.edit();
            edit.putLong(PrefKey_FirstLaunchedTimeMillis, mFirstLaunchedTimeMillis);
            edit.commit();
        } else {
            mFirstLaunchedTimeMillis = pref.getLong(PrefKey_FirstLaunchedTimeMillis, System.currentTimeMillis());
        }
    }

    private void changeProgressBarStatus(int downloadFileIndex, int downloadTotalCount) {
        // Only the horizontal splash shows counts; each call switches the message to updating and
        // sets both max and progress, e.g. 2 of 5.
        if (mUpdateDialog != null && mSplashWindowType == SplashWindowType.ProgressBarType) {
            mUpdateDialog.setMessage(mApplication.getString(R.string.sspatcher_patcher_updating_now));
            mUpdateDialog.setMax(downloadTotalCount);
            mUpdateDialog.setProgress(downloadFileIndex);
        }
    }

    public void loadLastestVerConfigsAndListConfigForSafe() {

        // Fills missing configs from disk outside the patch flow: first the saved version.json,
        // then the saved list file, which is also reloaded when the current list has empty data.
        if (mLatestVerConfig == null) {
            VersionConfig prevConfig = null;
            String prevFile = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(VersionConfigLocalFileName));
            if (!TextUtils.isEmpty(prevFile)) {
                prevConfig = getVersionInfoFromJSon(prevFile);
            }
            mLatestVerConfig = prevConfig;
        }

        if (mLatestVerConfig != null && (mLatestListConfig == null || TextUtils.isEmpty(mLatestListConfig.data))) {
            mLatestListConfig = new ListConfig();
            String prevFile = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(mLatestVerConfig.listDataLocalPath));
            if (!TextUtils.isEmpty(prevFile)) {

                try {
                    JSONObject jo = new JSONObject(prevFile);
                    mLatestListConfig.ver = jo.optInt(ListConfig.FieldVersion, -1);
                    mLatestListConfig.data = jo.optString(ListConfig.FieldData, "");
                } catch (JSONException e) {
                    SSLog.d(TAG, e.toString());
                }
            }
        }

    }

    public boolean hasLatestDownloadedVersionConfigAndListData() {
        // True only when version.json parses and the list file it names contains text; the list
        // content itself is neither parsed nor checksummed.
        boolean ret = false;
        String configTxt = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(VersionConfigLocalFileName));
        if (!TextUtils.isEmpty(configTxt)) {
            VersionConfig config = getVersionInfoFromJSon(configTxt);
            if (config != null) {
                String prevFile = SSFileHelper.readTextFromFile(SSFileHelper.getPrivateLocalFile(config.listDataLocalPath));
                if (!TextUtils.isEmpty(prevFile)) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    public void writeVersionConfigAndListDataForFirstWithoutNetwork(final String versionText, final String listDataText) {

        // Seeds bundled version and list text only when either saved file is missing, so it never
        // overwrites downloaded data. versionText must parse, since its listdata path names the
        // list file.
        if (!hasLatestDownloadedVersionConfigAndListData()) {
            SSFileHelper.writeTextToFile(SSFileHelper.getPrivateLocalFile(VersionConfigLocalFileName), versionText);
            VersionConfig config = getVersionInfoFromJSon(versionText);
            SSFileHelper.writeTextToFile(SSFileHelper.getPrivateLocalFile(config.listDataLocalPath), listDataText);
        }
    }

    // default : true
    public void setBoostDownloadMode(boolean boostMode) {
        mBoostDownloadMode = boostMode;
    }

    // added for unity interface and ndk
    public void setOnCheckToBeUpdatedFileUnityListener(OnCheckToBeUpdatedFileUnityListener l) {
        mCheckToBeUpdatedFileUnityListener = l;
    }

    public void setUnityMode(boolean b) {
        mUnityMode = b;
    }

    /**
     * Null until the first startPatch and replaced on every run, so a listener should not hold the
     * reference across runs.
     */
    public DownloadList getDownloadList() {
        return mDownloadList;
    }
}
