/*
 * Bridges the board screen to a listener-based callback. The first sharedInstance call lazily
 * creates the one instance and registers a close handler with SSGameBoard. That handler later
 * reports the board closing through the stored SSUnityCBHandler and listener name. showBoardPage
 * forwards its eight arguments unchanged.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameBoard;

public class SSUnityGameBoard {
    private static SSUnityGameBoard mInst = null;

    private String mUnityListener = null;
    private SSUnityCBHandler mUnityCBHandler = null;

    public static SSUnityGameBoard sharedInstance() {
        if(mInst==null) {
            mInst = new SSUnityGameBoard();
            mInst.initHandler();
        }

        return mInst;
    }
    void initHandler() {

        // The anonymous handler reads mUnityCBHandler and mUnityListener only when onClosed fires,
        // so setters called after registration still take effect. With no handler set, the close
        // event is dropped and OnBoardClosed is never sent.
        SSGameBoard.setUnityHandler(new SSGameBoard.SSGameBoardUnityHandler() {
            @Override
            public void onClosed() {
                if(mUnityCBHandler!=null) {
                    mUnityCBHandler.CallFunc(mUnityListener, "OnBoardClosed", "");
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

    //Board Management
    public void showBoardPage(String boardsetId,
                              String boardTitleId,
                              String boardTitle,
                              String boardIconUrl,
                              boolean writable,
                              String userId,
                              String sscname,
                              String ssciconurl) {

        SSGameBoard.showBoardPage(boardsetId, boardTitleId, boardTitle, boardIconUrl, writable, userId, sscname, ssciconurl);
    }
}
