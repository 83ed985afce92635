/*
 * Connects SSGamePatcher to a listener. The first sharedInstance call switches the patcher into
 * Unity mode and registers one handler. That handler turns patch progress, completion, first
 * install, event popup closing and update-list checks into string payloads for
 * SSUnityCBHandler.CallFunc. Most instance methods forward to SSGamePatcher, and initPatcher reads
 * its two settings from a JSON string. HWUtilsGetAvailableMem needs setActivity to have been
 * called first, because it obtains ActivityManager from the stored Activity.
 */
package kr.co.sysavan.ssgamelib.unity;

import android.app.Activity;
import android.app.ActivityManager;

import kr.co.sysavan.SSGamePatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class SSUnityGamePatcher {
    private static SSUnityGamePatcher mInst = null;

    private String mUnityListener = null;
    private SSUnityCBHandler mUnityCBHandler = null;

    private Activity mAct = null;

    public static SSUnityGamePatcher sharedInstance() {
        if(mInst==null) {
            mInst = new SSUnityGamePatcher();
            mInst.initHandler();
        }

        return mInst;
    }
    void initHandler() {

        SSGamePatcher.setUnityMode(true);
        SSGamePatcher.setUnityHandler(new SSGamePatcher.SSGamePatcherUnityHandler() {
            @Override
            public void onUnityPatchComplete() {
                if (mUnityCBHandler != null) {
                    // Completion first reports 100 through the progress event. The listener
                    // therefore sees a final percentage before OnSSPatcherPatchComplete, which
                    // carries an empty payload.
                    mUnityCBHandler.CallFunc(mUnityListener, "OnSSPatcherDownloadStatus", "100");
                }

                if (mUnityCBHandler != null) {
                    mUnityCBHandler.CallFunc(mUnityListener, "OnSSPatcherPatchComplete", "");
                }
            }

            @Override
            public void onUnityNotiDownloadStatus(int currCnt, int totalCnt) {
                // Computes the percentage of files done as a float. For example, 3 of 12 gives
                // 25.0, which is sent as the text 25.0. A totalCnt of zero or less is treated as 1
                // to avoid dividing by zero, so 2 of 0 reports 200.0.
                float currPercent = (float)currCnt / (float)(totalCnt<=0 ? 1 : totalCnt) * 100.0f;
                String p = String.valueOf(currPercent);

                if (mUnityCBHandler != null) {
                    mUnityCBHandler.CallFunc(mUnityListener, "OnSSPatcherDownloadStatus", p);
                }
            }

            @Override
            public void onUnityFirstTimeAppInstall() {

                if (mUnityCBHandler != null) {
                    mUnityCBHandler.CallFunc(mUnityListener, "OnSSPatcherFirstTimeAppInstall", "");
                }
            }

            @Override
            public void onUnityEventPopupClosed(boolean willbeLaunchOtherApp) {
                // The boolean is sent as the text 1 or 0.
                String p = willbeLaunchOtherApp ? "1" : "0";
                if (mUnityCBHandler != null) {
                    mUnityCBHandler.CallFunc(mUnityListener, "OnSSPatcherEventPopupClosed", p);
                }
            }

            @Override
            public void onUnityCheckToBeUpdatedFileUnity(String notiJson) {
                if (mUnityCBHandler != null) {
                    // notiJson is relayed as is, without parsing.
                    mUnityCBHandler.CallFunc(mUnityListener, "OnSSPatcherCheckToBeUpdatedFileUnity", notiJson);
                }
            }
        });
    }

    public void setUnityCBHandler(SSUnityCBHandler callback) {
        this.mUnityCBHandler = callback;
    }

    public void setUnityListener(String listener) {
        this.mUnityListener = listener;
    }

    public void initPatcher(String jsonParam) {
        try {
            JSONObject json = new JSONObject(jsonParam);
            // Missing keys fall back to empty strings, and the appId value is passed as the realm
            // argument. Invalid JSON makes the whole call a no-op, with the exception swallowed.
            String cmsId = json.optString("cmsId", "");
            String realm = json.optString("appId", "");

            SSGamePatcher.initPatcher(cmsId, realm);
            // Unity mode is switched on again after initialization, regardless of any earlier
            // setUnityMode(false).
            SSGamePatcher.setUnityMode(true);
        }catch (JSONException e) {}
    }

    public boolean isPatchFileExist(String filePath) {
        return SSGamePatcher.isPatchFileExist(filePath);
    }

    public String getPatchFilePath(String filePath) {
        return SSGamePatcher.getPatchFilePath(filePath);
    }

    public String getTextDataFromUrl(String filePath) {
        return SSGamePatcher.getTextDataFromUrl(filePath);
    }

    public String getListConfig() {
        return SSGamePatcher.getListConfig();
    }

    public void showEvents() {
        SSGamePatcher.showEvents();
    }

    public String calcMD5(String filePath) {
        return SSGamePatcher.calcMD5(filePath);
    }

    public void setUnityMode(boolean isUnity) {
        SSGamePatcher.setUnityMode(isUnity);
    }

    public void resumeCheckToBeUpdatedFile(String filteredList) {
        SSGamePatcher.resumeCheckToBeUpdatedFile(filteredList);
    }

    public void setActivity(Activity act){
        this.mAct = act;
    }

    public long HWUtilsGetAvailableMem()
    {
        ActivityManager activityManager = (ActivityManager) mAct.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Reports memory above the low-memory threshold, clamped at zero. For example, 800 MB
        // available with a 200 MB threshold returns 600 MB expressed in bytes, and 150 MB
        // available returns 0.
        return Math.max(memoryInfo.availMem - memoryInfo.threshold, 0);
    }
}
