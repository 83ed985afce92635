/*
 * Downloads remote content to local files and reports each download's progress and outcome to
 * native code. download derives a relative path from the URL through SSGamePatcher and roots it
 * under the app's external Downloads folder, or its internal files folder. It then either reports
 * a result at once or starts an SSDownloadTask on the shared network executor. Task callbacks map
 * SSDownloadTask statuses to DownloadState and record progress in sUrl2LastReceivedSize. They hand
 * each report to the CommonGLQueueMessage, which calls the native
 * onSSGameContentProxyDownloadState. setApplication and setQueueMessage must be called before the
 * other methods, since both are used without null checks.
 */
package kr.co.sysavan;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSDownloadTask;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SSNetworkThreadExecutor;
import kr.co.sysavan.sspatcher.SSPatcher;

public class SSGameContentProxy {

    public interface SSGameContentProxyQueueMessage extends CommonGLQueueMessage {
    }

    static Application mApp = null;

    /**
     * Started tasks are keyed by local relative path so that cancelDownload and cancelAllDownloads
     * can reach them. A second download of the same URL replaces the earlier entry, so only the
     * newest task stays reachable.
     */
    static Hashtable<String, SSDownloadTask> mMapDownloadTasks = new Hashtable<String, SSDownloadTask>();

    /**
     * The ordinal of these constants is what native code receives as the status argument, so
     * reordering them changes the values the native side sees.
     */
    enum DownloadState {
        DownloadStateNone,
        DownloadStateDownloading,
        DownloadStateFinished,
        DownloadStateAlreadyFinished,
        DownloadStateCanceled,
        DownloadStateError,
        DownloadStateFinishedButInvalidChecksum
    }

    /**
     * A status that was never put here is reported as DownloadStateNone by the task receiver.
     */
    private static final Hashtable<SSDownloadTask.DownloadStatus, DownloadState> sDownloadStatus2DownloadState = new Hashtable<SSDownloadTask.DownloadStatus, DownloadState>();

    static {
        sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.None, DownloadState.DownloadStateNone);
        sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Pending, DownloadState.DownloadStateDownloading);
        sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Done_GetfileSize, DownloadState.DownloadStateDownloading);
        sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.DownloadingNow, DownloadState.DownloadStateDownloading);
        sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Done, DownloadState.DownloadStateFinished);
        sDownloadStatus2DownloadState.put(SSDownloadTask.DownloadStatus.Canceled, DownloadState.DownloadStateCanceled);

    }

    static CommonGLQueueMessage mQueueMessage = null;

    public static void setApplication(Application app) {
        mApp = app;
    }

    public static void setQueueMessage(CommonGLQueueMessage q) {
        mQueueMessage = q;
    }

    /**
     * Holds the latest receivedSize reported per URL on the download callback thread. The queued
     * Runnables compare against it to drop progress reports that reach the queue out of order.
     */
    private static final HashMap<String, Long> sUrl2LastReceivedSize = new HashMap<String, Long>();

    /**
     * Gives the same string as the relative path, so task keys equal local relative paths.
     */
    static String makeKeyFromUrl(String url) {
        return SSGamePatcher.convertUrlToLocalPath(url);
    }

    static String makeRootPath() {
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files folder is used instead.
        File downloadDir = mApp.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir == null)
            downloadDir = mApp.getFilesDir();
        return downloadDir.getAbsolutePath();
    }

    /**
     * Returns true on every path. The outcome reaches native code only through
     * onSSGameContentProxyDownloadState, queued on mQueueMessage.
     */
    static boolean download(String url, String checksum, boolean deleteLocalFileIfInvalid) {
        final String fUrl = url;
        final String relaPath = SSGamePatcher.convertUrlToLocalPath(fUrl);
        final String key = makeKeyFromUrl(fUrl);
        final String rootPath = makeRootPath();
        final boolean fDeleteLocalFileIfInvalid = deleteLocalFileIfInvalid;

        if (!SSPatcher.inst().isNetworkAvailable()) {
            // 결과값을 바로 콜백 Queue에 넣고 함수 종료
            mQueueMessage.run(new Runnable() {
                @Override
                public void run() {
                    // Results reported immediately send sizes of 1 and 1, because no transfer
                    // takes place.
                    onSSGameContentProxyDownloadState(fUrl, 1, 1, DownloadState.DownloadStateError.ordinal());
                }
            });
        } else {
            SSDownloadTask dt = new SSDownloadTask(key, fUrl, relaPath, checksum);
            dt.setRootPath(rootPath);
            // Reads the current sHandlerCallbackFrequency, so setHandlerCallbackFrequency only
            // affects downloads started after it is called.
            dt.setProgressMax(sHandlerCallbackFrequency);

            boolean already = false;
            // With the flag set, an existing file counts as present only if checkValidFile accepts
            // it. Without the flag, any existing file is reported as DownloadStateAlreadyFinished
            // and is not fetched again.
            if (deleteLocalFileIfInvalid) {
                already = dt.checkValidFile();
            } else {
                already = dt.isFileExist();
            }
            if (already) {
                // 결과값을 바로 콜백 Queue에 넣고 함수 종료
                mQueueMessage.run(new Runnable() {
                    @Override
                    public void run() {
                        onSSGameContentProxyDownloadState(fUrl
                                , 1
                                , 1
                                , DownloadState.DownloadStateAlreadyFinished.ordinal());
                    }
                });

            } else {
                dt.setDownloadTaskReceiver(new SSDownloadTask.IOnDownloadTaskReceiver() {
                    @Override
                    public void OnDownloadTaskStatus(SSDownloadTask task, String key, final SSDownloadTask.DownloadStatus status, final long receivedSize, final long totalSize) {
                        final SSDownloadTask fTask = task;

                        DownloadState ds = DownloadState.DownloadStateNone;
                        if (sDownloadStatus2DownloadState.containsKey(status))
                            ds = sDownloadStatus2DownloadState.get(status);

                        // Done after a failed download is an error. After an Ok one the checksum
                        // is checked only when the flag is set; otherwise it is reported as Finished.
                        if(ds == DownloadState.DownloadStateFinished){
                            try {
                                if (fTask.get() != SSDownloadTask.DownloadResult.Ok)
                                    ds = DownloadState.DownloadStateError;
                            } catch (Exception e) {
                                ds = DownloadState.DownloadStateError;
                            }
                            if(ds == DownloadState.DownloadStateFinished && fDeleteLocalFileIfInvalid){
                                if(!fTask.validateCheckSum(fDeleteLocalFileIfInvalid))
                                    ds = DownloadState.DownloadStateFinishedButInvalidChecksum;
                            }
                        }

                        final int fDownloadStatus = ds.ordinal();

                        synchronized (sUrl2LastReceivedSize) {
                            // Done_GetfileSize clears the stored size so a fresh transfer is not
                            // compared against an old one. Each DownloadingNow report stores its
                            // size before it is queued, so the map holds the latest reported size.
                            if (status == SSDownloadTask.DownloadStatus.Done_GetfileSize) {
                                sUrl2LastReceivedSize.remove(fUrl);
                            } else if (status == SSDownloadTask.DownloadStatus.DownloadingNow) {
                                sUrl2LastReceivedSize.put(fUrl, receivedSize);
                            }
                        }

                        mQueueMessage.run(new Runnable() {
                            @Override
                            public void run() {
                                if(status == SSDownloadTask.DownloadStatus.DownloadingNow){
                                    synchronized (sUrl2LastReceivedSize) {
                                        final Long lastReceivedSize = sUrl2LastReceivedSize.get(fUrl);
                                        // Example: sizes 500 and then 800 are both stored before
                                        // the first Runnable runs. That Runnable finds 800, sees
                                        // that 500 is smaller and returns, so only the 800 report
                                        // reaches native code.
                                        if (lastReceivedSize!=null && receivedSize < lastReceivedSize)
                                            return;
                                    }
                                } else if(status == SSDownloadTask.DownloadStatus.Done || status == SSDownloadTask.DownloadStatus.Canceled){
                                    synchronized (sUrl2LastReceivedSize) {
                                        // Final states drop the entry, so a later download of the
                                        // same URL is not filtered against this one's sizes.
                                        sUrl2LastReceivedSize.remove(fUrl);
                                    }
                                }
                                onSSGameContentProxyDownloadState(fUrl, receivedSize, totalSize, fDownloadStatus);
                            }
                        });
                    }
                });
                dt.execute(SSNetworkThreadExecutor.inst(), new Long[0]);

                // A repeated download of the same URL overwrites the older task here.
                mMapDownloadTasks.put(key, dt);
            }
        }
        return true;
    }

    static boolean deleteFile(String url) {
        String rootPath = makeRootPath();
        String relaPath = SSGamePatcher.convertUrlToLocalPath(url);
        String filePath = rootPath + "/" + relaPath;
        // Collapses doubled slashes anywhere in the path. For example, root "/data/files" and
        // relative "/a/b" join as "/data/files//a/b" and become "/data/files/a/b".
        filePath = filePath.replace("//", "/");
        File f = new File(filePath);
        if(f.exists()){
            return f.delete();
        }
        // Returns false when the file is missing, as well as when File.delete fails.
        return false;
    }

    static boolean cancelDownload(String url) {
        String key = makeKeyFromUrl(url);
        if (mMapDownloadTasks.containsKey(key)) {
            SSDownloadTask dt = mMapDownloadTasks.get(key);
            if (dt != null) {
                // Tasks that are already cancelled are skipped, and cancel is called with false.
                // The method returns false whether or not a task was found.
                if (!dt.isCancelled())
                    dt.cancel(false);
            }
        }
        return false;
    }

    static boolean cancelAllDownloads() {
        Collection<SSDownloadTask> cTasks = mMapDownloadTasks.values();
        for(SSDownloadTask dt : cTasks){
            if (dt != null) {
                if (!dt.isCancelled())
                    dt.cancel(false);
            }
        }
        return false;
    }

    /**
     * Returns the local file's length in bytes, or 0 when the file is missing or is a directory.
     * getDonwloadedSize computes the same value.
     */
    static int getContentSize(String url){
        String filePath = getFilePathFromUrl(url);
        File f = new File(filePath);
        if(f.isFile() && f.exists()){
            return (int)f.length();
        }
        return 0;
    }

    static String getFilePathFromUrl(String url){
        String rootPath = makeRootPath();
        String relaPath = SSGamePatcher.convertUrlToLocalPath(url);
        String filePath = rootPath + "/" + relaPath;
        filePath = filePath.replace("//", "/");
        return filePath;
    }

    static int getDonwloadedSize(String url){
        String filePath = getFilePathFromUrl(url);
        File f = new File(filePath);
        if(f.isFile() && f.exists()){
            return (int)f.length();
        }
        return 0;
    }

    /**
     * Passed to each new task's setProgressMax; the default is 1000.
     */
    static int sHandlerCallbackFrequency = 1000;

    static void setHandlerCallbackFrequency(int freq){
        sHandlerCallbackFrequency = freq;
    }

    /**
     * Implemented in native code and called only from Runnables on mQueueMessage. The status
     * argument is a DownloadState ordinal.
     */
    public native static void onSSGameContentProxyDownloadState(final String url, final long receivedSize, final long totalSize, final int status);

    public static long getFreeSpace() {
        String rootPath = makeRootPath();
        return SSFileHelper.getFreeUsableSpaceSize(new File(rootPath));
    }

    public static long getFreeSpace(String path) {
        return SSFileHelper.getFreeUsableSpaceSize(new File(path));
    }

    public static boolean checkFreeSpace(String path, long needSpace) {
        long l = getFreeSpace(path);
        // Requires strictly more free space than needed. For example, 100 free for a need of 100
        // gives 0, so the method returns false.
        if(l - needSpace > 0)
            return true;
        return false;

    }

}
