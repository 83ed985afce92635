/*
 * Lets the game learn when the board dialog has closed, however it was closed.
 */
package kr.co.sysavan.ssboard;

public interface SSBoardResultListener {
    /** The board dialog closed. */
    void onClose();
}
