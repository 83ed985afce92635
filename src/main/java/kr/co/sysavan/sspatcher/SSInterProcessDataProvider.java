/*
 * Lets cooperating apps on one device share string key-value pairs and selected files through a
 * content provider, and reads the same data back from other installed apps. Each app stores its
 * values and registered file paths in two private SharedPreferences files, which the nested
 * SSContentProviderImpl serves under the authority "<package>.ssipdp". On the reading side, other
 * apps are found by resolving activities for a fixed intent action. When a resource flag is set,
 * they are filtered by the MD5 fingerprint of their signing certificate. Each remaining app's
 * provider is then queried, and the cursor rows are collected into QueryResultItemList objects.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Inter-process data sharer.
 * 서로다른 앱들간에 데이터를 주고받는 기능.
 *
 */
public class SSInterProcessDataProvider {
    /**
     * 인터페이스 버전.
     *
     *  v1 : key-value, sharedfiles
     */

    private static final String TAG = "sspatcher_ssipdp";

    /** 데이터를 공유하는 앱을 찾기 위한 intent action. */
    private static final String ACTION_SSIPDP_SHAREDDATA
            = "kr.co.sysavan.action.SSIPDP";
    /**
     * Holds the key-value pairs this app exposes; written by setSharedValue and read back by the
     * provider's query.
     */
    private static final String PREF_NAME_FOR_SHAREDVALUE = "ssipdataprovider";
    /**
     * Keys are canonical file paths registered by setSharedFile, and values are small JSON
     * records; openFile only serves paths present here.
     */
    private static final String PREF_NAME_FOR_SHAREDFILE  = "ssipdataprovider_sharedfile";

    /**
     * First path segment of key-value URIs; the provider matches on it and queryRaw builds the
     * same segment on the client side.
     */
    static final String SUBPATH_KEYVALUE_V1     = "ss_keyvalue_v1";
    /**
     * First path segment of shared-file URIs. openFile relies on its 16-character length to strip
     * it from the path.
     */
    static final String SUBPATH_SHAREDFILE_V1   = "ss_sharedfile_v1";
    /**
     * Column order matters: _CursorToItemList and querySSUDID read the key at index 0 and the
     * value at index 1.
     */
    static final String COLUMN_NAMES_KEYVALUE_V1[] = {"k", "v"};

    /**
     * Uppercase, colon-separated fingerprints compared against getPackageSignatureFingerPrint
     * output, which uses the same format.
     */
    private static final HashSet<String> gSignatures = new HashSet<String>();

    static { // 허용된 인증서의 MD5 signature fingerprint.
        addCertificatedSignatureMD5("BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8");
        addCertificatedSignatureMD5("A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75");
        addCertificatedSignatureMD5("2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3");
        addCertificatedSignatureMD5("54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5");
        addCertificatedSignatureMD5("81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3");
        addCertificatedSignatureMD5("6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8");
        addCertificatedSignatureMD5("EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24");
        addCertificatedSignatureMD5("7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD");
        addCertificatedSignatureMD5("CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D");
    }

    /**
     * One row read from another app's provider, tagged with the package it came from.
     */
    public static class QueryResultItem {
        public final String pkgName;
        public final String key;
        public final String value;

        public QueryResultItem(String pkgName, String key, String value) {
            this.pkgName = pkgName;
            this.key = key;
            this.value = value;
        }
    }
    public static class QueryResultItemList extends ArrayList<QueryResultItem> {

        /**
         * Keys only are kept, so when several packages return the same key the one added last wins
         * and its package name is lost.
         */
        public Map<String, String> toMap() {
            HashMap<String, String> ret = new HashMap<String, String>();
            for (QueryResultItem e : this) {
                ret.put(e.key, e.value);
            }
            return ret;
        }
    }

    /** 현재 앱의 sharedpref에 key-value 를 저장. */
    public synchronized static void setSharedValue(Context c, final String key, final String value) {
        // Uses the application context so every caller reaches the same preferences file whatever
        // Context it passes.
        SharedPreferences pref = c.getApplicationContext()
                                  .getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE,
                                                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // apply() writes to disk asynchronously, but the in-memory value is visible at once to
        // getSharedValue in this process.
        editor.apply();
    }

    /**
     * Returns null when the key was never set.
     */
    public synchronized static String getSharedValue(final Context c, final String key) {
        return getSharedValue(c, key, null);
    }
    public synchronized static String getSharedValue(final Context c, final String key,
                                                     final String defaultValue) {
        SharedPreferences pref = c.getApplicationContext()
                                  .getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE,
                                                        Context.MODE_PRIVATE);

        return pref.getString(key, defaultValue);
    }
    /**
     * Builds a snapshot of every stored pair; the provider uses it to answer a query for all keys.
     */
    static synchronized Map<String, String> getSharedValues(final Context c) {
        HashMap<String, String> ret = new HashMap<String, String>();
        SharedPreferences pref = c.getApplicationContext()
                                  .getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE,
                                                        Context.MODE_PRIVATE);
        try {
            Map<String, ?> allDatas = pref.getAll();
            for (Map.Entry<String, ?> e : allDatas.entrySet()) {
                try {
                    String k = e.getKey();
                    // A non-String value throws a ClassCastException here; it is logged and only
                    // that entry is skipped.
                    String v = (String)e.getValue();
                    ret.put(k, v);
                } catch (Exception e1) {
                    SSLog.e(TAG, "", e1);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return ret;
    }

    /** Note : 공유하는 file 형태는 파일 그 자체가 아니라 표준화된 도메인 주소임.(Uri). */
    public synchronized static Uri setSharedFile(Context c, File f) {
        // Missing paths and directories are rejected with null, before any preference is written.
        if (!f.exists() || f.isDirectory()) {
            return null;
        }

        Uri uriShared = null;
        try {
            // The canonical path is both the preference key and the URI path, so openFile can
            // canonicalize what it receives and find the same key.
            String pathCanonical = f.getCanonicalPath();
            SharedPreferences.Editor editor = c.getSharedPreferences(PREF_NAME_FOR_SHAREDFILE,
                                                               Context.MODE_PRIVATE).edit();
            JSONObject data = new JSONObject();
            data.put("reg_time", System.currentTimeMillis());
            editor.putString(pathCanonical, data.toString());

            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme("content");
            uriBuilder.authority(getSSIPDPSharedDataAuthority(c.getPackageName()));
            uriBuilder.appendPath(SUBPATH_SHAREDFILE_V1);
            String encodedPath = Uri.encode(pathCanonical, "/");
            if (encodedPath.startsWith("/")) {
                encodedPath = encodedPath.substring(1); // 제일 앞에 슬래쉬 하나는 제거해야 함.
            }
            uriBuilder.appendEncodedPath(encodedPath);

            uriShared = uriBuilder.build();

            // The registration is committed only after the URI is built, so an exception earlier
            // leaves nothing stored and the method returns null.
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return uriShared;
    }

    /**
     * Answers other apps' reads of this app's shared values and registered files; every write
     * operation is a no-op.
     */
    public static final class SSContentProviderImpl extends ContentProvider {

        private String getAuthorityName() {
            return getSSIPDPSharedDataAuthority(this.getContext().getPackageName());
        }

        @Override
        public boolean onCreate() {
            // Runs once when the system creates the provider, before any query or openFile call
            // reaches it.
            SSUDID.refreshForSharedData(this.getContext());
            return true;
        }

        protected static final int URIMATCHCODE_KEYVALUE_V1_ALL = 1;
        protected static final int URIMATCHCODE_KEYVALUE_V1_ONE = 2;
        protected static final int URIMATCHCODE_SHAREDFILE_V1_ONE = 3;

        /**
         * Maps a URI to one of the three codes, or -1 when the authority is not this app's own.
         */
        private int getUriMatchCode(Uri uri) {

            if (!getAuthorityName().equalsIgnoreCase(uri.getAuthority())) {
                return -1;
            }

            String path = uri.getPath();
            if (!TextUtils.isEmpty(path) && '/' == path.charAt(0)) {
                path = path.substring(1);
            }

            // A key segment after the slash selects a single value. "ss_keyvalue_v1/foo" is longer
            // than 15 characters and gives ONE, while "ss_keyvalue_v1" and "ss_keyvalue_v1/" fall
            // through to ALL.
            if (path.startsWith(SUBPATH_KEYVALUE_V1 + "/") &&
                    path.length() > SUBPATH_KEYVALUE_V1.length() + 1) {

                return URIMATCHCODE_KEYVALUE_V1_ONE;

            } else if (path.startsWith(SUBPATH_KEYVALUE_V1)) {

                return URIMATCHCODE_KEYVALUE_V1_ALL;
            } else if (path.startsWith(SUBPATH_SHAREDFILE_V1)) {

                return URIMATCHCODE_SHAREDFILE_V1_ONE;
            }

            return -1;
        }


        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                            String[] selectionArgs, String sortOrder) {

            int uriMatchCode = getUriMatchCode(uri);
            switch (uriMatchCode) {
            case URIMATCHCODE_SHAREDFILE_V1_ONE:
            {
                // Files are served only through openFile; a cursor query on a file URI returns
                // null.
                return null;
            }
            case URIMATCHCODE_KEYVALUE_V1_ALL:
            {
                MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES_KEYVALUE_V1);

                // Each stored pair becomes one row in the order of the map, which has no defined
                // order.
                Map<String, String> kv = getSharedValues(this.getContext());
                Set<String> keys = kv.keySet();
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String k = it.next();
                    cursor.addRow(new Object[]{k, kv.get(k)});
                }

                return cursor;
            }
            case URIMATCHCODE_KEYVALUE_V1_ONE:
            {
                // getLastPathSegment returns the decoded segment, so a key that queryByKey encoded
                // with Uri.encode arrives here unchanged.
                String k = uri.getLastPathSegment();
                MatrixCursor cursor = new MatrixCursor(COLUMN_NAMES_KEYVALUE_V1);
                String v = getSharedValue(this.getContext(), k);
                // A missing key yields an empty cursor rather than null, so the caller just sees
                // no rows.
                if (null != v) {
                    cursor.addRow(new Object[]{k, v});
                }
                return cursor;
            }
            } // end switch();

            return null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            ParcelFileDescriptor pfd = null;
            int uriMatchCode = getUriMatchCode(uri);
            if (URIMATCHCODE_SHAREDFILE_V1_ONE == uriMatchCode) {
                // getPath() is decoded; for the example URI it is "/ss_sharedfile_v1/sdcard/dir/a
                // b.png".
                String path = uri.getPath();
                // Skips the leading slash, the 16-character segment and the following slash
                // (offset 18), which leaves "sdcard/dir/a b.png". The root slash is then restored
                // below.
                String end = path.substring(SUBPATH_SHAREDFILE_V1.length() + 2);
                if (!end.startsWith("/")) {
                    end = "/" + end;
                }
                File file = new File(end);
                String pathCanonical;
                try {
                    // Canonicalizing again resolves ".." and symbolic links, so the lookup below
                    // compares the same form that setSharedFile stored.
                    pathCanonical = file.getCanonicalPath();
                } catch (IOException e) {
                    throw new FileNotFoundException(end);
                }
                SharedPreferences pref = this.getContext()
                        .getSharedPreferences(PREF_NAME_FOR_SHAREDFILE, Context.MODE_PRIVATE);
                // Only paths registered through setSharedFile can be opened; anything else is
                // reported as not found.
                if (!pref.contains(pathCanonical)) {
                    throw new FileNotFoundException(end);
                }
                // The requested mode is not used; registered files are always opened read-only.
                pfd = ParcelFileDescriptor.open(new File(pathCanonical),
                                                ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                pfd =  super.openFile(uri, mode);
            }
            return pfd;
        }

        @Override
        public String getType(Uri uri) {

            if (URIMATCHCODE_SHAREDFILE_V1_ONE == getUriMatchCode(uri)) {
                String path = uri.getPath();
                // Falls back to a generic binary type whenever the helper cannot give a MIME type
                // for the path.
                String mime_type = SSFileHelper.getMimeTypeFromPath(path);
                if (null == mime_type) {
                    mime_type = "application/octet-stream";
                }
                return mime_type;
            }

            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where,
                          String[] selectionArgs) {

            return 0;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {

            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] selectionArgs) {

            return 0;
        }
    }
    // SSIPDP 지원 앱 검색(queryIntentActivities)에 쓰이는 activity.
    public static final class FilterActivity extends Activity {}




    /**
     * Uppercased with a fixed locale so stored entries match the uppercase output of
     * getPackageSignatureFingerPrint.
     */
    private static void addCertificatedSignatureMD5(String md5) {
        gSignatures.add(md5.toUpperCase(Locale.US));
    }

    // SSIPDataProvider 가 사용할 authority name
    final static String getSSIPDPSharedDataAuthority(String pkgName) {
        // The same formula is used by the provider for its own package and by queryRaw for remote
        // packages, so both sides agree on the authority.
        return pkgName + ".ssipdp";
    }
    /**
     * Lists other apps that declare an activity for the shared-data action. These are the targets
     * that queryAll, queryByKey and querySSUDID query.
     */
    final static List<ResolveInfo> getSSIPCSupportedPkgInfos(Context context) {
        ArrayList<ResolveInfo> ret = new ArrayList<ResolveInfo>();

        Intent queryIntent = new Intent(ACTION_SSIPDP_SHAREDDATA);
        List<ResolveInfo> resolveInfos
                = context.getApplicationContext().getPackageManager().queryIntentActivities(queryIntent, 0);

        // A resource flag decides whether signature filtering is applied at all; when it is false,
        // every resolved package is accepted.
        boolean useCheckSignature = context.getResources().getBoolean(R.bool.sspatcher_ssipdp_use_check_signature);
        SSLog.i(TAG, "Use check signature : " + useCheckSignature);

        String myPkgName = context.getPackageName();
        for (ResolveInfo e : resolveInfos) {

            String pkgName = e.activityInfo.packageName;
            // This app is excluded, so queries only reach other packages.
            if (myPkgName.equalsIgnoreCase(pkgName)) {
                continue;
            }

            if (useCheckSignature) {
                String signature = getPackageSignatureFingerPrint(context, pkgName);
                // A package whose fingerprint cannot be computed gets an empty string, which is
                // not in the set, so it is logged and skipped.
                if (gSignatures.contains(signature)) {
                    ret.add(e);
                } else {
                    SSLog.e(TAG, "Not certificated unknown package : "
                            + pkgName + " " + signature);
                }
            } else {
                ret.add(e);
            }
        }


        return ret;
    }
    private static Cursor queryRaw(Context context, String pkgName, String subPath,
                                   String[] projection,
                                   String selection, String[] selectionArgs, String sortOrder) {
        String authorityName = getSSIPDPSharedDataAuthority(pkgName);
        String urlText = "content://" + authorityName
                         + (TextUtils.isEmpty(subPath) ? "" : "/" + subPath);
        return context.getContentResolver()
                      .query(Uri.parse(urlText),
                              projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Computes an MD5 fingerprint over the first signing certificate only, returned as uppercase
     * hex pairs joined by colons, or "" on any failure.
     */
    static String getPackageSignatureFingerPrint(Context context, String pkgName) {
        String ret = "";
        try {
            PackageInfo pinfo
                    = context.getPackageManager().getPackageInfo(pkgName,
                                                                PackageManager.GET_SIGNATURES);
            byte[] certificateBytes = pinfo.signatures[0].toByteArray();

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(certificateBytes);
            byte[] digest = md.digest();

            for (int i = 0; i < digest.length; i++) {
                if (i != 0) {
                    ret += ":";
                }

                // Masking gives a 0 to 255 value and short results are padded. For example, byte
                // 0x0A gives "a", is padded to "0a", and becomes "0A" after the final uppercase.
                int b = digest[i] & 0xFF;
                String byteStr = Integer.toHexString(b);
                if (byteStr.length() == 1) {
                    ret += "0";
                }
                ret += byteStr;
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return ret.toUpperCase(Locale.US);
    }


    /**
     * Appends one item per row, tagged with pkgName, and closes the cursor. A null cursor from an
     * unreachable provider adds nothing.
     */
    private static void _CursorToItemList(Cursor cursor, String pkgName, QueryResultItemList itemList) {
        if (null != cursor) {
            while (cursor.moveToNext()) {

                QueryResultItem item
                        = new QueryResultItem(pkgName, cursor.getString(0), cursor.getString(1));

                itemList.add(item);
            }
            cursor.close();
        }
    }

    /** 설치되어있는 임의의 앱에서 공유하는 모든 인터페이스 조회. */
    public static QueryResultItemList queryAll(Context context) {
        List<ResolveInfo> resolveInfos = getSSIPCSupportedPkgInfos(context);
        QueryResultItemList ret = new QueryResultItemList();
        for (ResolveInfo e : resolveInfos) {
            String pkgName = e.activityInfo.packageName;
            // Requests the whole key-value path, so each app's provider returns all of its pairs.
            Cursor cursor = queryRaw(context, pkgName, SUBPATH_KEYVALUE_V1,
                                     null, null, null, null);
            _CursorToItemList(cursor, pkgName, ret);
        }
        return ret;
    }

    /** 설치되어있는 임의의 앱에서 key에 해당하는 값 조회. */
    public static QueryResultItemList queryByKey(Context context, String key) {
        List<ResolveInfo> resolveInfos = getSSIPCSupportedPkgInfos(context);
        QueryResultItemList ret = new QueryResultItemList();
        for (ResolveInfo e : resolveInfos) {
            String pkgName = e.activityInfo.packageName;
            // Uri.encode keeps a key containing "/" or other reserved characters as a single path
            // segment, which the provider decodes back.
            Cursor cursor = queryRaw(context, pkgName, SUBPATH_KEYVALUE_V1 + "/" + Uri.encode(key),
                                     null, null, null, null);
            _CursorToItemList(cursor, pkgName, ret);
        }
        return ret;
    }

    /** 여러 앱을 조사하고 처음으로 찾은 udid를 반환.
     *  설치되어있는 임의의 앱에서 키값 "SSUDID.ssudid"에 해당하는 값으로 판단. */
    static String querySSUDID(Context context) {
        // Stays empty when no app returns a valid value; callers get "" rather than null.
        String udid = "";
        try {
            List<ResolveInfo> resolveInfos = getSSIPCSupportedPkgInfos(context);
            for (ResolveInfo e : resolveInfos) {
                String pkgName = e.activityInfo.packageName;
                Cursor cursor = queryRaw(context, pkgName,
                                         SUBPATH_KEYVALUE_V1 + "/" + "SSUDID.ssudid",
                                         null, null, null, null);
                if (null != cursor) {

                    // Rows with a different key or a value rejected by SSUDID.isValidSSUDID are
                    // skipped by continue. The first accepted row, or a row that throws, ends the
                    // loop through the break.
                    while (cursor.moveToNext()) {
                        try {
                            String k = cursor.getString(0);
                            String v = cursor.getString(1);

                            if (!"SSUDID.ssudid".equals(k)) {
                                continue;
                            }
                            if (!SSUDID.isValidSSUDID(v)) {
                                continue;
                            }

                            udid = v;
                        } catch (Exception e1) {
                            SSLog.e(TAG, "", e1);
                        }
                        break;
                    }
                    cursor.close();

                    // Stops at the first package that yielded a value; otherwise the next
                    // supported package is tried.
                    if (!TextUtils.isEmpty(udid)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            SSLog.e(TAG, "", e);
        }

        return udid;
    }


}
