/*
 * Opens a board web dialog for a given board and relays its closing back to the game.
 * showBoardPage builds an SSBoardRequestConfig from the player's private key in SSApi and the
 * caller's board and user details, then posts the dialog start onto mHandler. When the dialog
 * closes, mBoardListener queues a Runnable on the shared CommonGLQueueMessage. That Runnable calls
 * the Unity handler if one is set, and the native onSSGameBoardViewClose otherwise. setActivity
 * and setQueueMessage must be called first, since both are read without null checks.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.ssboard.SSBoardManager;
import kr.co.sysavan.ssboard.SSBoardRequestConfig;
import kr.co.sysavan.ssboard.SSBoardResultListener;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSApi;

public class SSGameBoard {

    public interface SSGameBoardQueueMessage extends CommonGLQueueMessage {
    }

    /**
     * No Looper is passed, so this Handler is bound to the Looper of the thread that initializes
     * the class, and showBoardPage starts the dialog on that thread.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private static Activity mAct = null;
    private static CommonGLQueueMessage mQueueMessage = null;

    private static boolean mUnityMode = false;

    public static void setActivity(Activity act) {
        mAct = act;
    }

    public static void setQueueMessage(CommonGLQueueMessage q) {
        mQueueMessage = q;
    }

    public static void setUnityHandler(SSGameBoardUnityHandler handler) {
        mUnityMode = handler != null;
        mUnityHandler = handler;
    }

    public interface SSGameBoardUnityHandler {
        void onClosed();
    }

    private static SSGameBoardUnityHandler mUnityHandler = null;

    private static SSBoardResultListener mBoardListener = new SSBoardResultListener() {
        @Override
        public void onClose() {
            // The routing decision is made when the Runnable runs on the queue, not on the
            // dialog's thread. Passing null to setUnityHandler sends closes to
            // onSSGameBoardViewClose.
            mQueueMessage.run(new Runnable() {
                @Override
                public void run() {
                    if (mUnityHandler != null) {
                        mUnityHandler.onClosed();
                    } else {
                        onSSGameBoardViewClose();
                    }
                }
            });

        }
    };

    public static void showBoardPage(String boardsetUid, String boardUid, String boardTitle, String boardImageUrl, boolean forWriting, String userName, String userTitle, String userProfileImageUrl) {

        String url = "http://board.example";
        String playerKey = SSApi.inst().getPrivateKey();

        SSBoardRequestConfig config = new SSBoardRequestConfig();
        config.setUrl(url);
        config.setPlayerKey(playerKey);
        config.setBoardTitle(boardTitle);
        config.setBoardsetUid(boardsetUid);
        config.setBoardUid(boardUid);
        if (forWriting)
            config.setForWriting();
        // Null or empty user and image values are left unset rather than sent as blank strings.
        if (userName != null && userName.length() > 0)
            config.setUserName(userName);
        if (userTitle != null && userTitle.length() > 0)
            config.setUserTitle(userTitle);
        if (userProfileImageUrl != null && userProfileImageUrl.length() > 0)
            config.setUserProfileImageUrl(userProfileImageUrl);
        if (boardImageUrl != null && boardImageUrl.length() > 0)
            config.setBoardImageUrl(boardImageUrl);
        config.put("overview", "true");
        config.put("overwriteuseragent", "false");
        config.setRegisterResultListener(mBoardListener);

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                SSBoardManager.startSSBoardDialog(mAct, config);
            }
        });


    }

    public static native void onSSGameBoardViewClose();

}
