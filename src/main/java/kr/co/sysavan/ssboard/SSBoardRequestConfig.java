/*
 * Collects the board page's URL and named parameters, which SSBoardManager turns into the dialog's
 * URL through buildUrl. The listener is only stored here, for the manager to read back.
 */
package kr.co.sysavan.ssboard;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the board page is asked for: its URL, and the values it is given as query parameters.
 */
public class SSBoardRequestConfig {
    private String mUrl = "";
    /**
     * Keeps insertion order, so parameters appear in the URL in the order they were first set.
     * Setting a key again replaces its value without moving it.
     */
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();
    private SSBoardResultListener mListener = null;

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setPlayerKey(String playerKey) {
        put("player_key", playerKey);
    }

    public void setBoardTitle(String title) {
        put("board_title", title);
    }

    public void setBoardsetUid(String uid) {
        put("boardset_uid", uid);
    }

    public void setBoardUid(String uid) {
        put("board_uid", uid);
    }

    public void setForWriting() {
        // Sends for_writing=true, and calling it again changes nothing.
        put("for_writing", "true");
    }

    public void setUserName(String name) {
        put("user_name", name);
    }

    public void setUserTitle(String title) {
        put("user_title", title);
    }

    public void setUserProfileImageUrl(String url) {
        put("user_profile_image_url", url);
    }

    public void setBoardImageUrl(String url) {
        put("board_image_url", url);
    }

    /** A null value is left out. */
    public void put(String key, String value) {
        // Because null is skipped, passing null never clears a value set earlier for the same key.
        if (value != null)
            mParams.put(key, value);
    }

    public void setRegisterResultListener(SSBoardResultListener listener) {
        mListener = listener;
    }

    public SSBoardResultListener getRegisterResultListener() {
        return mListener;
    }

    /** The URL with every value as a query parameter. */
    public String buildUrl() {
        // The URL is built when this is called, so values set after the dialog starts never reach
        // the page.
        return SSWebPageDialog.withParams(mUrl, mParams);
    }
}
