/*
 * Opens the board page in an SSWebPageDialog and, when that dialog closes, tells the config's
 * listener if one was set.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;

import kr.co.sysavan.ssgamelib.R;

public class SSBoardManager {

    /** Shows the board page over activity; its listener hears when it closes. */
    public static void startSSBoardDialog(Activity activity, SSBoardRequestConfig config) {
        // The listener is read once here, so a later setRegisterResultListener call does not reach
        // this dialog.
        final SSBoardResultListener listener = config.getRegisterResultListener();
        // No UrlHandler is passed, so the board page follows every link itself.
        new SSWebPageDialog(activity, R.layout.ssboard_dlg, R.id.board_webview, R.layout.ssboard_webview,
                config.buildUrl(), null, new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onClose();
            }
        }).show();
    }
}
