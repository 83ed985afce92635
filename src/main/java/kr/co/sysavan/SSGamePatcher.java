/*
 * Bridges a native or Unity game layer to the SSPatcher update library. A caller sets the
 * activity, application, queue and mode, then calls initPatcher, which posts a message to
 * mHandler; initPatcherInternal then wires the listeners and starts the patch. Patcher callbacks
 * are handed to mQueueMessage, and from there to either the native methods or the Unity handler,
 * depending on mUnityMode. When the update list is checked, the game's filtered JSON becomes
 * download entries, and the patcher is resumed through a ResumePatcher message. Helpers map
 * download URLs to private local files, show event popups and compute MD5 checksums.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSGamePatcher {

    /**
     * mAct and mApp are shared by every static method here and must be set before initPatcher or
     * showEvents, because initPatcherInternal and showEventsInternal read them.
     */
    static Activity mAct = null;
    static Application mApp = null;
    /**
     * These start empty and are passed to setConfig when initPatcherInternal runs, so initPatcher
     * must supply them first.
     */
    static String mCmsId = "";
    static String mAppId = "";
    static boolean mUnityMode = false;

    /**
     * May stay null; each onUnity* forwarder below then drops its event.
     */
    static SSGamePatcherUnityHandler mUnityHandler = null;

    /**
     * Unity-side receiver for the patcher events; the update-list check is always sent here, while
     * the other events come here only when mUnityMode is true at the moment the queued runnable
     * runs.
     */
    public interface SSGamePatcherUnityHandler {
        void onUnityCheckToBeUpdatedFileUnity(String jsonToBeUpdated);
        void onUnityEventPopupClosed(boolean willBeLaunchOtherApp);
        void onUnityPatchComplete();
        void onUnityNotiDownloadStatus(int currCnt, int totalCnt);
        void onUnityFirstTimeAppInstall();
    }

    public static void setActivity(Activity act) {
        mAct = act;
    }

    public static void setApplication(Application app) {
        mApp = app;
    }

    public static void setQueueMessage(CommonGLQueueMessage q) {
        mQueueMessage = q;
    }

    public interface SSGamePatcherQueueMessage extends CommonGLQueueMessage {}
    /**
     * Every patcher listener posts its work through this queue, so it must be set before
     * initPatcher; a null queue fails at the first callback.
     */
    static CommonGLQueueMessage mQueueMessage = null;
    /**
     * Kept in a field so showEventsInternal can chain its overlay-removing listener to this one.
     */
    static SSPatcher.OnEventPopupClosedListener mEventPopupClosedListener = null;

    /**
     * Sets the local flag, which picks Unity or native callbacks, together with the patcher's own
     * mode.
     */
    public static void setUnityMode(boolean b) {
        mUnityMode = b;
        SSPatcher.inst().setUnityMode(b);
    }

    public static void setUnityHandler(SSGamePatcherUnityHandler h) {
        mUnityHandler = h;
    }

    /**
     * Each forwarder checks the handler for null at call time, so events raised before
     * setUnityHandler are lost.
     */
    public static void onUnityCheckToBeUpdatedFileUnity(String jsonToBeUpdated) {
        if(mUnityHandler != null) {
            mUnityHandler.onUnityCheckToBeUpdatedFileUnity(jsonToBeUpdated);
        }
    }
    public static void onUnityEventPopupClosed(boolean willBeLaunchOtherApp) {
        if(mUnityHandler != null) {
            mUnityHandler.onUnityEventPopupClosed(willBeLaunchOtherApp);
        }
    }
    public static void onUnityPatchComplete() {
        if(mUnityHandler != null) {
            mUnityHandler.onUnityPatchComplete();
        }
    }
    public static void onUnityNotiDownloadStatus(int currCnt, int totalCnt) {
        if(mUnityHandler != null) {
            mUnityHandler.onUnityNotiDownloadStatus(currCnt, totalCnt);
        }
    }
    public static void onUnityFirstTimeAppInstall() {
        if(mUnityHandler != null) {
            mUnityHandler.onUnityFirstTimeAppInstall();
        }
    }

    static final String WebLogUrl = "http://weblog.example/q.php";

    /**
     * Flattens a URL path into a single file name: the leading slash is cut and every other slash
     * becomes an underscore, so a path of /a/b/c.png gives a_b_c.png. Host and query are not part
     * of the name. An empty URL returns an empty string.
     */
    static public String convertUrlToLocalPath(String url) {
        String ret = "";

        if(url.length() > 0) {
            Uri uriTargetUrl = Uri.parse(url);
            ret = uriTargetUrl.getPath();
            ret = ret.substring(1);
            ret = ret.replace("/", "_");
        }

        return ret;
    }

    /**
     * Runs on mHandler's thread through the InitPatcher message; all listeners are registered
     * before startPatch is called at the end.
     */
    static public void initPatcherInternal() {
        SSWebLog.inst().setServerUrl(WebLogUrl);

        SSPatcher patcher = SSPatcher.inst();

        patcher.setParentActivity(mAct);
        patcher.setApplication(mApp);
        patcher.setConfig(mCmsId, mAppId);
        patcher.setShowSplashWindow(false);	// 스플래쉬 화면을 사용하지 않겠습니다.

        // Forwards the raw list to Unity whatever mUnityMode is, ignores prevJsonData, and returns
        // true right after queueing.
        patcher.setOnCheckToBeUpdatedFileUnityListener(new SSPatcher.OnCheckToBeUpdatedFileUnityListener() {
            @Override
            public boolean onCheck(final String jsonData, String prevJsonData) {
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        onUnityCheckToBeUpdatedFileUnity(jsonData);
                    }
                });
                return true;
            }
        });

        // Native filtering path: the queued runnable asks onCheckToBeUpdatedFile to filter
        // jsonData, then adds each remaining entry to listToUpdate. onCheck returns true before
        // that work runs; the patcher is resumed later by the ResumePatcher message.
        patcher.setOnCheckToBeUpdatedFileByGLThreadListener(new SSPatcher.OnCheckToBeUpdatedFileByGLThreadListener() {
            @Override
            public boolean onCheck(final String jsonData, final String prevJsonData, final SSPatcher.DownloadList listToUpdate) {

                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        String jsonToFiltered = onCheckToBeUpdatedFile(jsonData);

                        // A null or empty filter result adds nothing but still resumes the
                        // patcher.
                        if(jsonToFiltered != null && jsonToFiltered.length() > 0) {
                            try {
                                // Expects an array of objects with url and checksum keys; a
                                // missing key becomes an empty string through optString.
                                JSONArray jaRoot = new JSONArray(jsonToFiltered);

                                for(int i = 0; i < jaRoot.length(); ++i) {
                                    JSONObject joElement = jaRoot.getJSONObject(i);
                                    if(joElement != null) {
                                        String url = joElement.optString("url");
                                        String checksum = joElement.optString("checksum");

                                        // The local name must match the one isPatchFileExist and
                                        // getPatchFilePath compute, which is why all of them use
                                        // convertUrlToLocalPath.
                                        String localPath = convertUrlToLocalPath(url);

                                        listToUpdate.addDownloadElement(url, checksum, localPath, true);
                                    }
                                }

                            } catch (JSONException e) {
                                // A parse error stops adding at the failing element; entries
                                // already added stay in the list.
                                e.printStackTrace();
                            }
                        }

                        // Sent after the try so the patcher resumes in every case;
                        // resumeOnCheckToBeUpdatedFileByGLThread then runs on mHandler's thread.
                        mHandler.sendEmptyMessage(Msg.ResumePatcher.ordinal());
                    }
                });

                return true;
            }
        });

        // Progress goes to Unity or to the native method according to mUnityMode when the queued
        // runnable runs, not when the callback fires.
        patcher.setOnDownloadStatusListener(new SSPatcher.OnDownloadStatusListener() {
            @Override
            public void onDownloadStatus(final int curr, final int total) {
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityMode) {
                            onUnityNotiDownloadStatus(curr, total);
                        } else {
                            onNotiDownloadStatus(curr, total);
                        }
                    }
                });
            }
        });

        // Stored in a field, not only registered, so showEventsInternal can call it after removing
        // its overlay.
        mEventPopupClosedListener = new SSPatcher.OnEventPopupClosedListener() {
            @Override
            public void onClosed(final boolean willBeLaunchOtherApp) {
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityMode) {
                            onUnityEventPopupClosed(willBeLaunchOtherApp);
                        } else {
                            onEventPopupClosed(willBeLaunchOtherApp);
                        }
                    }
                });
            }
        };
        patcher.setOnEventPopupClosedListener(mEventPopupClosedListener);

        patcher.setOnPatchCompleteListener(new SSPatcher.OnPatchCompleteListener() {
            @Override
            public void onComplete() {
                // The batch size from the version config is set before the flush, so the flush
                // already uses it. A start without version info keeps the current size.
                SSPatcher.VersionConfig config = SSPatcher.inst().getVersionConfig();
                if (config != null)
                    SSWebLog.inst().setActionLogCntPerOnce(config.appInfoActionLogCntPerOnce);
                SSWebLog.inst().sendLogToServer();

                // The log flush above runs on the thread that calls onComplete; only the
                // completion notice goes through the queue.
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityMode) {
                            onUnityPatchComplete();
                        } else {
                            onPatchComplete();
                        }
                    }
                });
            }
        });

        patcher.setOnFirstTimeAppInstallListener(new SSPatcher.OnFirstTimeAppInstallListener() {
            @Override
            public void onFirstTime() {
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        if (mUnityMode) {
                            onUnityFirstTimeAppInstall();
                        } else {
                            onFirstTimeAppInstall();
                        }
                    }
                });
            }
        });

        patcher.startPatch();
    }

    /**
     * Only records the ids and posts InitPatcher, so this call returns at once and the setup
     * happens later on mHandler's looper.
     */
    public static void initPatcher(String cmsId, String appId) {
        mCmsId = cmsId;
        mAppId = appId;

        mHandler.sendEmptyMessage(SSGamePatcher.Msg.InitPatcher.ordinal());
    }

    /**
     * True when the file downloaded for this URL exists in private storage; the name comes from
     * convertUrlToLocalPath, as for downloads.
     */
    public static boolean isPatchFileExist(String url) {
        String path = convertUrlToLocalPath(url);
        return SSFileHelper.getPrivateLocalFile(path).exists();
    }

    public static String getPatchFilePath(String url) {
        String path = convertUrlToLocalPath(url);
        return SSFileHelper.getPrivateLocalFile(path).getAbsolutePath();
    }

    /**
     * When readTextFromFile returns null, an empty string is returned instead.
     */
    public static String getTextDataFromUrl(String url) {
        String path = convertUrlToLocalPath(url);
        File file = SSFileHelper.getPrivateLocalFile(path);
        String ret = SSFileHelper.readTextFromFile(file);
        if(ret == null) {
            ret = "";
        }
        return ret;
    }

    public static String getListConfig() {
        return SSPatcher.inst().getListConfig().data;
    }

    /**
     * Implemented in native code and called only from queued runnables; onCheckToBeUpdatedFile
     * returns the filtered list as JSON array text.
     */
    public static native void onNotiDownloadStatus(int currCnt, int totalCnt);
    public static native String onCheckToBeUpdatedFile(String jsonToBeFiltered);
    public static native void onEventPopupClosed(boolean willBeLaunchOtherApp);
    public static native void onFirstTimeAppInstall();
    public static native void onPatchComplete();

    /**
     * Created when the class is initialized, so it posts to the looper of the thread that first
     * loads SSGamePatcher. Every message carries a Msg ordinal.
     */
    static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Maps what back to Msg by ordinal, so only Msg ordinals may be sent here; any other
            // value is outside the values() array.
            SSGamePatcher.Msg m = SSGamePatcher.Msg.values()[msg.what];

            switch(m) {
                case ShowEvents: showEventsInternal(); break;
                case InitPatcher: initPatcherInternal(); break;
                case ResumePatcher: SSPatcher.inst().resumeOnCheckToBeUpdatedFileByGLThread(); break;
            }
        }
    };

    /**
     * mAct's content view must be a FrameLayout, or the cast throws. A full-size RelativeLayout
     * overlay hosts the event popup. It is removed at once when checkEvents returns false, or else
     * when the popup closes. The popup-closed listener set here removes the overlay and hands the
     * close on to the one set in initPatcherInternal, which tells onEventPopupClosed or Unity.
     */
    public static void showEventsInternal() {
        View v = mAct.getWindow().getDecorView().findViewById(android.R.id.content);
        final FrameLayout fl = (FrameLayout)v;
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final RelativeLayout rl = new RelativeLayout(mAct);
        rl.setLayoutParams(lp);
        fl.addView(rl);

        boolean fCheck = SSPatcher.inst().checkEvents(rl);

        // The wrapper registered below replaces the patcher's listener and keeps this call's fl
        // and rl, so the matching overlay is removed on close.
        if(fCheck == true) {
            // 노티가 있어서, 팝업을 노출해야 할 경우
            SSPatcher.inst().setOnEventPopupClosedListener(new SSPatcher.OnEventPopupClosedListener() {
                @Override
                public void onClosed(boolean willBeLaunchOtherApp) {
                    fl.removeView(rl);
                    mEventPopupClosedListener.onClosed(willBeLaunchOtherApp);
                }
            });
        } else {
            fl.removeView(rl);
        }
    }

    /**
     * Posts ShowEvents so the overlay is added on mHandler's looper; Android allows view changes
     * only on the thread that owns the views.
     */
    public static void showEvents() {
        mHandler.sendEmptyMessage(Msg.ShowEvents.ordinal());
    }

    /**
     * Returns the file's MD5 as 32 lowercase hex digits, or an empty string when the path is not
     * an existing readable regular file or any step throws.
     */
    public static String calcMD5(String path) {

        String ret = "";

        File file = new File(path);

        if(file.exists() && file.canRead() && file.isFile()) {
            FileInputStream fis = null;

            try
            {
                fis = new FileInputStream(path);
                MessageDigest md = MessageDigest.getInstance("MD5");
                DigestInputStream dis = new DigestInputStream(fis, md);
                byte[] buffer = new byte[8192];

                // reading through the stream feeds the digest
                while (dis.read(buffer) != -1);

                byte[] result = md.digest();
                // Signum 1 makes BigInteger read the digest as positive; %032x restores the
                // leading zeros it drops, so a digest starting with byte 0x00 still gives 32
                // digits.
                ret = String.format("%032x", new BigInteger(1, result));
            }

            catch(Exception e)
            {

            }

            finally
            {
                // Closing fis also releases the stream that dis wraps; close errors are ignored.
                if(fis != null) {
                    try {fis.close();} catch(Exception e1) {}
                }
            }
        }

        return ret;
    }

    /**
     * Sent as ordinals through mHandler; reordering changes only the numbers, since both sender
     * and handler use this enum.
     */
    enum Msg {
        InitPatcher,
        ResumePatcher,
        ShowEvents,
    }

    /**
     * Second way to feed filtered entries, for callers that filtered the list themselves. Unlike
     * the GL-thread listener, it adds to the patcher's current list from getDownloadList, then
     * resumes in the same way, even when the JSON is empty or fails to parse.
     */
    public static void resumeCheckToBeUpdatedFile(final String jsonToBeFiltered) {

        mQueueMessage.run(new Runnable() {
            @Override
            public void run() {
                if(jsonToBeFiltered != null && jsonToBeFiltered.length() > 0) {
                    try {
                        SSPatcher.DownloadList dl = SSPatcher.inst().getDownloadList();
                        JSONArray jaRoot = new JSONArray(jsonToBeFiltered);

                        for(int i = 0; i < jaRoot.length(); ++i) {
                            JSONObject joElement = jaRoot.getJSONObject(i);
                            if(joElement != null) {
                                String url = joElement.optString("url");
                                String checksum = joElement.optString("checksum");

                                String localPath = convertUrlToLocalPath(url);

                                dl.addDownloadElement(url, checksum, localPath, true);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                mHandler.sendEmptyMessage(Msg.ResumePatcher.ordinal());
            }
        });
    }

    public static void setStartWithoutVersionInfo(Boolean b) {
        SSPatcher.inst().setStartableWithoutVersionInfo(b);
    }
}
