/*
 * Opens SSWebViewActivity for a URL and reports its closing to native code. showWebView posts the
 * launch to mHandler, registers mCloseListener with the activity class and starts it; when the
 * screen closes, the listener queues onSSGameWebtoonClose through mQueueMessage, which must be set
 * by then.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sswebview.SSWebViewActivity;

public class SSGameWebView {

    private static Activity mAct = null;
    private static CommonGLQueueMessage mQueueMessage = null;
    /**
     * Adds nothing to a plain Handler; it posts work to the looper of the thread that loads this
     * class.
     */
    static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public static void setActivity(Activity act) {
        mAct = act;
    }

    public static void setQueueMessage(CommonGLQueueMessage q) {
        mQueueMessage = q;
    }

    public interface SSGameWebViewQueueMessage extends CommonGLQueueMessage {}

    public static native void onSSGameWebtoonClose();

    /**
     * Shared by every launch; the native call runs on the queue, not on the thread that reports
     * the close.
     */
    private static Runnable mCloseListener = new Runnable() {
        @Override
        public void run() {
            mQueueMessage.run(new Runnable() {
                @Override
                public void run() {
                    onSSGameWebtoonClose();
                }
            });
        }
    };

    /**
     * startActivity runs later on mHandler's looper. The URL travels under the "receivedUrl"
     * extra, and mAct must be set by then. When the screen finishes, the close goes through the queue.
     */
    public static void showWebView(String receivedUrl) {
        final String fUrl = receivedUrl;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mAct, SSWebViewActivity.class);
                intent.putExtra("receivedUrl", fUrl);
                SSWebViewActivity.setOnCloseListener(mCloseListener);
                mAct.startActivity(intent);
            }
        });
    }
}
