package kr.co.sysavan.sspush;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONObject;

public class SSLocalPushItem {

    public static final String TAG = "SSLocalPushItem";

    public int reqcode = 0;
    public Calendar firetime = null;
    public String msg = "";
    public String data = "";
    public String pictureUri = "";
    public boolean silentMode = false;
    public int msgid;

    public static final String DateFormatPattern = "yyyyMMddHHmmss";
    /**
     * This formatter is shared by all items. Each constructor sets it to GMT, so stored fire times
     * are written and read as GMT.
     */
    public static final SimpleDateFormat DateFormat = new SimpleDateFormat(DateFormatPattern);

    /**
     * 로컬푸쉬 개체를 생성한다. 
     * @param reqCode	로컬푸쉬 개별이 아닌, 성격별로 지정할 수 있는 값이다. 같은 reqCode의 아이템을 새로 입력하면 모두 지워예약된다. 
     * @param firetime	발송 예정시간 
     * @param msg		메시지 본문 
     * @param data		json문자열 형태. 푸쉬를 통해 전달하고자 하는 값.
     * @param silentMode	조용히 띄울지 여부 
     */
    public SSLocalPushItem(int reqCode, Calendar firetime, String msg, String data, boolean silentMode) {
        DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.reqcode = reqCode;
        this.firetime = firetime;
        this.msg = msg;
        this.data = data;
        this.silentMode = silentMode;
        this.msgid = 0;
    }

    /**
     * 로컬푸쉬 개체를 생성한다. 
     * @param jobj		toJsonObject()에서 도출된 값.
     */
    public SSLocalPushItem(JSONObject jobj) {
        // If reqcode is missing, reqcode stays 0 and firetime stays null. If only the date fails
        // to parse, firetime holds the current time.
        try {
            DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            reqcode = jobj.getInt("reqcode");
            firetime = Calendar.getInstance();
            firetime.setTime(DateFormat.parse(jobj.getString("firetime")));
            msg = jobj.optString("msg", "");
            data = jobj.optString("data", "");
            // The JSON key is "picturepath", although the field holds a URI.
            pictureUri = jobj.optString("picturepath", "");
            silentMode = jobj.optBoolean("silentmode", false);
            msgid = jobj.optInt("msgid", 0);
        } catch (Exception e) {
            SSLog.e(TAG, "", e);
        }
    }

    /**
     * 로컬푸쉬 개체를 생성한다. 
     * @param reqCode	로컬푸쉬 개별이 아닌, 성격별로 지정할 수 있는 값이다. 같은 reqCode의 아이템을 새로 입력하면 모두 지워예약된다. 
     * @param firetime	발송 예정시간
     * @param msg		메시지 본문
     * @param data		json문자열 형태. 푸쉬를 통해 전달하고자 하는 값.
     * @param pictureUri	표시할 사진 주소. <br>/로 시작하는 것이면 내부 디스크의 파일, 그외엔 인터넷 주소로 간주된다. <br>
     * 						예를 들어 "/sdcard/mydir/test.png"는 내부저장소, "http://a/b.png"는 인터넷 주소
     * @param silentMode	조용히 띄울지 여부 
     */
    public SSLocalPushItem(int reqCode, Calendar firetime, String msg, String data, String pictureUri,
            boolean silentMode) {
        // Delegating keeps the GMT setup and sets msgid to 0.
        this(reqCode, firetime, msg, data, silentMode);
        this.pictureUri = pictureUri;
    }

    /**
     * asset 파일에 대한 Uri 값을 생성한다. 맨 앞의 / 하나는 제거된다.
     */
    public static String picUriFromAsset(final String relpath) {
        String ret = "file:///android_asset/";
        ret += relpath.startsWith("/") ? relpath.substring(1) : relpath;
        return ret;
    }

    /**
     * 파일경로에 대한 Uri 값을 생성한다.
     */
    public static String picUriFromFile(File file) {
        return file.toURI().toString();
    }

    /**
     * JSON 포맷으로 변환한다.
     */
    public JSONObject toJsonObject() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("reqcode", reqcode);
            // firetime must not be null here. An exception is swallowed, so the result keeps only
            // the keys put before it.
            ret.put("firetime", DateFormat.format(firetime.getTime()));
            ret.put("msg", msg);
            ret.put("data", data);
            ret.put("picturepath", pictureUri);
            ret.put("silentmode", silentMode);
            ret.put("msgid", msgid);
        } catch (Exception e) {
        }
        return ret;
    }
}
