/*
 * Turns an incoming push payload into a posted Android notification. onMessage drops a bundle
 * whose msg_id equals the last one stored in SSPushPref, records the id, parses the bundle into an
 * SSPushExtInfo and hands it to onMessageDetail. onMessageDetail runs its filters in a fixed
 * order: pause flag, the listener's received hook, minimum app version, expiry date, country
 * lists, a uid history shared between processes, and the listener's checked hook. It then builds
 * the notification, its tap intent and its style, and passes it to notifyPush, which posts it,
 * sets the badge and may wake the screen. For an http image the notification is posted later,
 * after download and decode on SSPush.sPushThreadExecutor, with the post done through
 * SSPush.gMainHandler; a copy cached under getCachePathFromUrl is posted first if one exists.
 */
package kr.co.sysavan.sspush;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import kr.co.sysavan.sspatcher.LiteFileDownloadManager;
import kr.co.sysavan.sspatcher.SSActivityLifeCycleObserver;
import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;
import kr.co.sysavan.sspatcher.SSLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSPushMsgHandler {
    static final String TAG = SSPush.TAG;
    /**
     * Longest extension getExtension keeps: the check there accepts one to four characters after
     * the last dot.
     */
    private static final int MAX_EXTENSION_LENGTH = 4;

    /**
     * Recursively copies each key of jsonObj into a Bundle. Nested objects become nested Bundles,
     * and Long, Integer, Float and Double keep their numeric type. Anything else, such as a
     * JSONArray, a Boolean or JSONObject.NULL, is stored through String.valueOf, so NULL becomes
     * the text "null". An exception stops the loop, and the keys already copied are still
     * returned.
     */
    private static Bundle convertJsonToBundle(JSONObject jsonObj) {
        final Bundle bundle = new Bundle();
        try {
            final Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                final String key = iter.next();
                final Object value = jsonObj.get(key);
                if (value instanceof JSONObject) {
                    bundle.putBundle(key, convertJsonToBundle((JSONObject)value));
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long)value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer)value);
                } else if (value instanceof Float) {
                    bundle.putFloat(key, (Float)value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double)value);
                } else { // any other value is stored as a string
                    bundle.putString( key, String.valueOf(value) );
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return bundle;
    }

    /**
     * Malformed text, or a null string (which makes the JSONObject constructor throw), is logged
     * and yields an empty Bundle, so callers never receive null.
     */
    public static Bundle convertJsonStringToBundle(String json) {
        Bundle bundle;
        try {
            final JSONObject jsonObj = new JSONObject(json);
            bundle = convertJsonToBundle(jsonObj);
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
            bundle = new Bundle();
        }
        return bundle;
    }

	public static void onMessage(Context context, Bundle bundle) {
        if( SSPush.getPausePushNoti(context) )
            return;

		// ignore duplicated msg_ids..
		if (bundle != null && bundle.isEmpty() == false) {
            int msgId;
            String szMsgId;
			try {
				szMsgId = bundle.getString("msg_id");
				// A missing or non-numeric msg_id throws here and lands in the catch below.
				msgId = Integer.parseInt(szMsgId);
			} catch (Exception e) {
				// without a usable msg_id, the curr time is used instead
				msgId = (int)System.currentTimeMillis();
				szMsgId = String.valueOf(msgId);
			}

			// Only the single most recent msg_id is remembered, so a repeat is dropped only when
			// it arrives directly after its first copy; the comparison ignores case.
			final String prevMsgId = SSPushPref.getPref(context, "msg_id");
			if (prevMsgId.length() > 0 && prevMsgId.equalsIgnoreCase(szMsgId)) {
				// already handled
				return;
			}
			// Stored before any filter in onMessageDetail runs, so a message that a later filter
			// rejects still counts as handled.
			SSPushPref.setPref(context, "msg_id", szMsgId);

			// SSPushExtInfo
			final SSPushExtInfo pei = new SSPushExtInfo();
			pei.parse(context, bundle);
            onMessageDetail(context, pei, msgId, null);
		}
	}

    /**
     * Each filter below returns early, so the order of the blocks decides which checks run for a
     * message. passExtra, when not null, is merged only into the intent built for the "def" touch
     * event.
     */
    public static void onMessageDetail(Context context, SSPushExtInfo pei, int msgId, Bundle passExtra) {
        if( SSPush.getPausePushNoti(context) )
            return;

        // Listener (Before)
        final SSPush.OnNotificationListener listener = SSPush.getNotificationListener();
        if (listener != null) {
            // A listener returning false here vetoes the message before any filter runs.
            if( listener.onNotificationRecved(pei.convertToBundle()) == false ) {
                return;
            }
        }

        // MinimumAppVersion
        if ( TextUtils.isEmpty(pei.minimumAppVersion) == false ) {
            // Versions are compared as floats, so "1.10" parses as 1.1 and counts as lower than
            // "1.9". If either value fails to parse, ok stays false and the message passes this
            // check.
            final String appVer = SSPushPref.getPref(context, "app_version");
            boolean ok = false;
            float leastAppVer = 0.0f;
            float currAppVer = 0.0f;
            try {
                leastAppVer = Float.parseFloat(pei.minimumAppVersion);
                currAppVer = Float.parseFloat(appVer);
                ok = true;
            }
            catch (Exception e) {
            }
            if( ok ) {
                // major update
                if( leastAppVer > currAppVer )
                    return;
            }
        }

        // expire Date
        boolean ok = true;
        if ( TextUtils.isEmpty(pei.expiredDate) == false ) {
            String expiredDate = pei.expiredDate;
            // A shorter value is right-padded with zeros, so an 8-digit yyyyMMdd becomes
            // yyyyMMdd000000, midnight at the start of that day.
            while( expiredDate.length() < "yyyyMMddHHmmss".length() )
                expiredDate += "0";
            // Parsed in the device's default time zone; an unparseable date leaves ok true, so the
            // message passes.
            final SimpleDateFormat dateConverter = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                final Date checkDate = dateConverter.parse(expiredDate);
                Date currDate = new Date(System.currentTimeMillis());
                // The message survives only while the current time is strictly before the expiry
                // time.
                if (currDate.compareTo(checkDate) < 0) {
                } else {
                    ok = false;
                }
            } catch (ParseException e1) {
            }
        }
        if( ok == false )
            return;

        // Country Locale Check
        ok = true;
        // The device locale's country, lowercased; a locale without a country gives an empty
        // string, which matches no non-empty list entry.
        final String countryCode = Locale.getDefault().getCountry().toLowerCase(Locale.US);
        // An include list takes precedence: when it is set, excludeCountries is not consulted.
        // Entries are comma-separated and trimmed, so " KR, us" matches a device country of "kr".
        if( TextUtils.isEmpty(pei.includeCountries) == false ) {
            boolean find = false;
            String[] countries = pei.includeCountries.split(",");
            for(String s : countries) {
                String comp = s.trim();
                if( comp.equalsIgnoreCase(countryCode) ) {
                    find = true;
                    break;
                }
            }
            if( !find )
                ok = false;
        } else if ( TextUtils.isEmpty(pei.excludeCountries) == false ) {
            boolean find = false;
            String[] countries = pei.excludeCountries.split(",");
            for(String s : countries) {
                String comp = s.trim();
                if( comp.equalsIgnoreCase(countryCode) ) {
                    find = true;
                    break;
                }
            }
            if( find )
                ok = false;
        }
        if( ok == false ) {
            return;
        }


        // Custom History Check
        if ( TextUtils.isEmpty(pei.uid ) == false && pei.ignoreIfEqual ) {
            // Only applies when the payload carries a uid and asks to be ignored if that uid was
            // seen before; the uid is lowercased and trimmed for comparison.
            final String checkingUid = pei.uid.toLowerCase(Locale.US).trim();

            // myHistory collects this process's stored uids, lowercased, oldest first. Returning
            // inside the loop means a uid already in this process's history is neither shown nor
            // saved again.
            ArrayList<String> myHistory = new ArrayList<String>();
            try {
                JSONArray jarr = new JSONArray( SSInterProcessDataProvider.getSharedValue(context,
                        "sspush_history_log", "[]") );
                for( int i = 0; i < jarr.length(); i++ ) {
                    String uid = jarr.getString(i).toLowerCase(Locale.US);
                    if( checkingUid.equals(uid) ) {
                        return; // ok = false
                    }
                    myHistory.add(uid);
                }
            }
            catch (Exception e) {
                Log.e(TAG, "", e);
            }

            ok = true;
            // Each item that queryByKey returns for the same key is parsed as a JSON array of
            // uids. A match marks the message to be dropped, but unlike the loop above, the uid is
            // still appended to this process's history below.
            for( SSInterProcessDataProvider.QueryResultItem item : SSInterProcessDataProvider.queryByKey(context, "sspush_history_log") ) {
                if( false == ok ) break;
                try {
                    JSONArray jarr = new JSONArray(item.value);
                    for( int i = 0; i < jarr.length(); i++ ) {
                        String uid = jarr.getString(i).toLowerCase(Locale.US);
                        if( checkingUid.equals(uid) ) {
                            ok = false;
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }

            // we don't need recession, because myHistory never has duplicated UID
            myHistory.add(checkingUid);
            // Keeps the 20 newest uids; index 0 is the oldest, so with 21 entries the first one is
            // removed.
            while( myHistory.size() > 20 ) {
                myHistory.remove(0);
            }
            try {
                String jarrTxt = new JSONArray(myHistory).toString();
                SSInterProcessDataProvider.setSharedValue(context, "sspush_history_log", jarrTxt);
            }
            catch (Exception e) {
                Log.e(TAG, "", e);
            }

            if( false == ok ) {
                return;
            }
        }

        // Listener (checked)
        if (listener != null) {
            // Second veto point: the listener sees the message only after every filter has passed.
            if( listener.onNotificationChecked(pei.convertToBundle()) == false ) {
                return;
            }
        }

        ///////////////////////////////////////////////////////////////////
        // Send push !!!
        ///////////////////////////////////////////////////////////////////
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 0xFFFFFFFF is -1 as an int. Either that or 0 means no small icon, so the large icon
            // resource serves as both the large bitmap and the status-bar icon.
            if (pei.smallIconResId == 0xFFFFFFFF || pei.smallIconResId == 0 ) {
                // large icon only
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), pei.largeIconResId); // setLargeIcon must receive correct icon
                if (bmp != null) {
                    builder.setLargeIcon(bmp);
                }
                builder.setSmallIcon( pei.largeIconResId );
            }
            else {
                // small icon
                if( SSPush.getUseLargeAndSmallIconBoth(context) ) {
                    Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), pei.largeIconResId); // setLargeIcon must receive correct icon
                    if (bmp != null) {
                        builder.setLargeIcon(bmp);
                    }
                }
                builder.setSmallIcon( pei.smallIconResId );
                // Small-icon mode also applies the accent colour from the payload.
                builder.setColor(pei.smallIconCircleColor);
            }
        }
        else {
            // large icon only
            builder.setSmallIcon(pei.largeIconResId);
        }

        builder.setAutoCancel(true);
        builder.setContentTitle(pei.title);
        builder.setContentText(pei.msg);
        builder.setTicker(pei.ticker);

        // Sound, vibrate and light are each enabled by "def", "sys" or "custom" in any letter
        // case; any other value leaves that feature off.
        boolean eSound = pei.sound.equalsIgnoreCase("def")
                || pei.sound.equalsIgnoreCase("sys")
                || pei.sound.equalsIgnoreCase("custom");
        boolean eVibrate = pei.vibrate.equalsIgnoreCase("def")
                || pei.vibrate.equalsIgnoreCase("sys")
                || pei.vibrate.equalsIgnoreCase("custom");
        boolean eLight = pei.light.equalsIgnoreCase("def")
                || pei.light.equalsIgnoreCase("sys")
                || pei.light.equalsIgnoreCase("custom");

        // check VIBRATE permission
		if (eVibrate) {
			// Without the VIBRATE permission, vibration is turned off. That also keeps DEFAULT_ALL
			// and the custom pattern below from being applied.
			if( context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED ) {
				ok = true;
			}
			else {
				ok = false;
			}
			if( false == ok )
				eVibrate = false;
		}

		// set default notification
		int defVal = 0;
		// For example, sound and light on with vibrate off gives DEFAULT_SOUND | DEFAULT_LIGHTS.
		if (eSound && eVibrate && eLight) {
			defVal = Notification.DEFAULT_ALL;
		} else {
			if (eSound)
				defVal |= Notification.DEFAULT_SOUND;
			if (eVibrate)
				defVal |= Notification.DEFAULT_VIBRATE;
			if (eLight)
				defVal |= Notification.DEFAULT_LIGHTS;
		}
		builder.setDefaults(defVal);

        // check custom vibrate pattern if needed
        if( eVibrate ) {
            // vibratePatterns is a comma-separated list of milliseconds, so "0, 200, 100, 200"
            // becomes {0, 200, 100, 200}. A non-numeric entry throws NumberFormatException out of
            // this method.
            if( pei.vibrate.equalsIgnoreCase("custom") && pei.vibratePatterns.length() > 0 ) {
                String[] tempList = pei.vibratePatterns.split(",");
                long[] vibList = new long[tempList.length];
                int i = 0;
                for( String s : tempList ) {
                    vibList[i++] = Long.parseLong( s.trim() );
                }
                builder.setVibrate(vibList);
            }
        }

		// set click action
        Intent newIntent = null;
        // The configured tap-target class; it is also passed on to notifyPush and from there to
        // setBadge.
        String clsName = SSPush.getIntentClass(context);

        // Listener (intent)
        if (listener != null) {
            // A non-null intent from onMakeCustomIntent replaces all of the touchEvt handling
            // below.
            Intent customIntent = listener.onMakeCustomIntent(pei.convertToBundle());
            if( customIntent != null ) {
                newIntent = customIntent; // receive custom intent
            }
        }

        if( newIntent == null ) {
            if (pei.touchEvt.equalsIgnoreCase("def")) {
                PackageManager pkgManager = context.getPackageManager();
                newIntent = pkgManager
                        .getLaunchIntentForPackage(context.getPackageName());
                newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                newIntent.setAction(Intent.ACTION_MAIN);
                // The launcher activity's class is the fallback when no class is configured or the
                // configured class cannot be loaded.
                String defaultClassName = newIntent.getComponent()
                        .getClassName();
                if (TextUtils.isEmpty(clsName)) {
                    clsName = defaultClassName;
                }

                try {
                    // Rebuilt as an explicit intent for clsName, which drops the MAIN action and
                    // LAUNCHER category set just above.
                    newIntent = new Intent(context, Class.forName(clsName));
                } catch (ClassNotFoundException e1) {
                    clsName = defaultClassName;
                    try {
                        newIntent = new Intent(context, Class.forName(clsName));
                    } catch (ClassNotFoundException e2) {
                        Log.e(TAG, "", e2);
                    }
                }
                newIntent.putExtra("push_title", pei.bigTitle);
                newIntent.putExtra("push_msg", pei.bigMsg);
                newIntent.putExtra("push_infos", pei.convertToBundle() );
                // NEW_TASK lets the activity start from a non-activity context. SINGLE_TOP with
                // CLEAR_TOP hands the intent to an existing instance of the target, clearing
                // anything above it, instead of stacking a new one.
                newIntent
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if( passExtra != null ) {
                    // Added last, so any key in passExtra named push_title, push_msg or push_infos
                    // overwrites the value set above.
                    newIntent.putExtras(passExtra);
                }

            } else if (pei.touchEvt.equalsIgnoreCase("run_app")) {
                // touchEvtData names the app to run; not installed, the tap only dismisses
                newIntent = context.getPackageManager().getLaunchIntentForPackage(pei.touchEvtData.trim());
                if (newIntent == null)
                    newIntent = new Intent();
            } else if (pei.touchEvt.equalsIgnoreCase("market")) {
                // touchEvtData names the app whose store page opens
                newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pei.touchEvtData.trim()));
            } else if (pei.touchEvt.equalsIgnoreCase("web")) {
                // Any exception while building the view intent falls back to an empty intent, so
                // tapping only dismisses the notification.
                try {
                    final String url = pei.touchEvtData.trim();
                    newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                } catch (Exception e) {
                    newIntent = new Intent();
                }
            } else {
                // "none", or an event this version does not know: an empty intent, so tapping only
                // dismisses the notification.
                newIntent = new Intent();
            }
        }


        // The request code is the msgId, so FLAG_CANCEL_CURRENT replaces only the PendingIntent of
        // a notification posted again under the same msgId.
        final PendingIntent c = PendingIntent.getActivity(context, msgId,
                newIntent, PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(c);

		// Only the styles "txt", "bigtxt" and "bigpic" post anything; any other style value ends
		// the method with no notification. "txt" and "bigtxt" build the same BigTextStyle.
		if (pei.style.equalsIgnoreCase("txt")) {
			NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle(
					builder);
			bts.setBigContentTitle(pei.bigTitle);
			bts.bigText(pei.bigMsg);
            notifyPush(bts.build(), msgId, context, clsName, listener, pei);
		} else if (pei.style.equalsIgnoreCase("bigtxt")) {
			NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle(
					builder);
			bts.setBigContentTitle(pei.bigTitle);
			bts.bigText(pei.bigMsg);
            notifyPush(bts.build(), msgId, context, clsName, listener, pei);
		} else if (pei.style.equalsIgnoreCase("bigpic")) {
			// "def" uses the default big picture: the configured URI first, then the configured
			// resource if the URI gave no bitmap.
			if (pei.img.equalsIgnoreCase("def") ) {
                Bitmap bm = null;
                {
                    final String bigPicUri = SSPush.getBigPicUriForDefault(context);
                    if( TextUtils.isEmpty(bigPicUri) == false ) {
                        bm = createBitmapFromUri(context, bigPicUri);
                    }
                }
                if( bm == null ) {
                    final int bigPicRes = SSPush.getBigPicResVal(context);
                    // 0 and -1 both mean no default resource is set.
                    if (bigPicRes != 0 && bigPicRes != 0xFFFFFFFF) {
                        try {
                            bm = BitmapFactory.decodeResource(context.getResources(), bigPicRes);
                        } catch (Throwable e) {
                            SSLog.e(TAG, "", e);
                        }
                    }
                }
                // Without a bitmap the message is still posted, as a plain notification.
                if (bm != null) {
                    NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle(
                            builder);
                    bps.setBigContentTitle(pei.bigTitle);
                    bps.setSummaryText(pei.msg);
                    bps.bigPicture(bm);
                    notifyPush(bps.build(), msgId, context, clsName, listener, pei);
                }
                else {
                    notifyPush(builder.build(), msgId, context, clsName, listener, pei);
                }
			}
            else if( pei.img.startsWith("http") ) {
                // Url 일 경우 image 다운로드 하고 발송
                final String fBigTitle = pei.bigTitle;
                // Final copies captured by the download callbacks, which run after this method has
                // returned.
                final String fMsg = pei.bigMsg;
                final int fMsgId = msgId;
                final Context fContext = context;
                final String fClsName = clsName;
                final SSPush.OnNotificationListener fListener = listener;
                final SSPushExtInfo fPei = pei;

                // The same URL always maps to the same file, so an image downloaded for an earlier
                // push is reused here.
                final File cachedFile = getCachePathFromUrl(context, pei.img);
                // A cached copy is shown at once. The download below still runs, and its result is
                // posted under the same msgId, which replaces this notification.
                if( cachedFile.exists() ) {
                    // 이미 이전에 다운로드 받은 적이 있으므로 바로 notify 해준다.
                    // Notify first from previously cached file
                    try {
                        // decode from cached file
                        Bitmap bm = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());

                        NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle(
                                builder);
                        bps.setBigContentTitle(fBigTitle);
                        bps.setSummaryText(fMsg);
                        bps.bigPicture(bm);
                        notifyPush(bps.build(), fMsgId, fContext, fClsName, fListener, fPei);
                        SSLog.d(TAG, "notify from cached image");
                    }
                    catch (Throwable e) {
                        // A cache file that fails to decode is deleted; the download below can
                        // then write a fresh copy.
                        SSLog.e(TAG, "", e);

                        // delete invalid cache file, if any exceptions
                        cachedFile.delete();
                    }
                }

                // main next routine.
                final LiteFileDownloadManager dm = new LiteFileDownloadManager();
                // The default connect and read timeouts, 10 seconds each.
                dm.setConfig(pei.img);
                dm.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener() {
                    @Override
                    public void onComplete(int httpStatusCode, Boolean downloaded, Boolean timeout) {
                        // Decoding and writing the cache run as a background task on
                        // SSPush.sPushThreadExecutor.
                        SSAsyncTask.SSAsyncTaskSimple decodeAndWriteTask = new SSAsyncTask.SSAsyncTaskSimple() {
                            @Override
                            protected void doInBackground() {
                                Bitmap bm = null;
                                // Only a finished download with status 200 is decoded. A timeout
                                // or any other status leaves bm null, which leads to the plain
                                // notification below.
                                if( downloaded && httpStatusCode == 200 ) {
                                    byte[] buffer = dm.getHttpByte();
                                    try {
                                        // decode from downloaded buffer
                                        bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

                                        // cache to disk
                                        SSFileHelper.writeBytesToFile(cachedFile, buffer);
                                    } catch (Throwable e) {
                                        SSLog.e(TAG, "", e);
                                    }
                                }

                                final Bitmap fbm = bm;
                                // notify runs on gMainHandler's thread, which is also where
                                // builder gets its style applied.
                                SSPush.gMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if( fbm != null ) {
                                            SSLog.i(TAG, "BigPicturePush Bitmap success");

                                            NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle(
                                                    builder);
                                            bps.setBigContentTitle(fBigTitle);
                                            bps.setSummaryText(fMsg);
                                            bps.bigPicture(fbm);
                                            notifyPush(bps.build(), fMsgId, fContext, fClsName, fListener, fPei);

                                        } else {
                                            SSLog.i(TAG, "BigPicturePush Bitmap failed");

                                            // Because the msgId is the same, this picture-less
                                            // notification replaces any version already posted
                                            // from the cache.
                                            notifyPush(builder.build(), fMsgId, fContext, fClsName, fListener, fPei);
                                        }
                                    }
                                });
                            }
                        };
                        decodeAndWriteTask.execute(SSPush.sPushThreadExecutor);
                    }
                });
                // Started only after the completion listener is attached, so the listener is in
                // place for the result.
                dm.execute(SSPush.sPushThreadExecutor);
            } else {
                // Any other value is read as an asset or content-resolver URI by
                // createBitmapFromUri; one that cannot be read falls back to the plain
                // notification.
                Bitmap bm = createBitmapFromUri(context, pei.img);
                if (bm != null) {
                    NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle(
                            builder);
                    bps.setBigContentTitle(pei.bigTitle);
                    bps.setSummaryText(pei.msg);
                    bps.bigPicture(bm);
                    notifyPush(bps.build(), msgId, context, clsName, listener, pei);
                }
                else {
                    notifyPush(builder.build(), msgId, context, clsName, listener, pei);
                }
			}
		}
    }

    /**
     * Returns the text after the last dot when that dot lies in the last path segment and is
     * followed by at most four characters; otherwise it returns an empty string. Example:
     * ".../pic.png" gives "png", while ".../pic.jpeg?x=1" gives "" because "jpeg?x=1" is eight
     * characters.
     */
    private static String getExtension(String url) {
        String ret = "";
        final int dotIndex = url.lastIndexOf('.');
        final int slashIndex = url.lastIndexOf('/');
        if( dotIndex != -1 && dotIndex > slashIndex && dotIndex + 2 + MAX_EXTENSION_LENGTH > url.length() ) {
            ret = url.substring( dotIndex + 1, url.length() );
        }
        return ret;
    }

    /**
     * Names the cache file by the MD5 hex of the URL's bytes in the default charset, giving
     * sspush_ plus 32 hex digits plus the extension if there is one. The file sits in
     * getCacheDir(), so the system may remove it when storage runs low.
     */
    public static File getCachePathFromUrl(Context c, String url) {
        final String extension = getExtension(url);
        String name;
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            final byte[] digestBytes = messageDigest.digest(url.getBytes());
            final StringBuffer sb = new StringBuffer();
            for (byte b : digestBytes) {
                // For a negative byte, %02x prints the unsigned value, so -1 becomes "ff" and
                // every byte gives exactly two digits.
                sb.append(String.format("%02x", b));
            }
            name = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this exception is not expected.
            throw new IllegalStateException(e);
        }
        final String filename = "sspush_" + (TextUtils.isEmpty(extension) ? name : name + "." + extension);
        final File file = new File(c.getCacheDir(), filename);
        return file.getAbsoluteFile();
    }

    /**
     * Posts only when mShowPushOnForeground is set or no activity is in the foreground. Otherwise
     * the notification is dropped, and badge, wake and onNotificationShowed are skipped too.
     */
    protected static void notifyPush(Notification nf, int msgId, Context ctx,
                                     String clsName, SSPush.OnNotificationListener listener, SSPushExtInfo pei) {
        if( SSPush.mShowPushOnForeground || !SSActivityLifeCycleObserver.isActivityRunningOnForeground() ) {
            final NotificationManager nm = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if( nm != null ) {
                // A later notify with the same msgId replaces this notification instead of adding
                // a second one.
                nm.notify(msgId, nf);
                setBadge(ctx, pei, clsName);
                wakeOnDevice(ctx, pei);

                // Listener (shown)
                if (listener != null) {
                    listener.onNotificationShowed(pei.convertToBundle());
                }
            }
        }
    }

    protected static void setBadge( Context context, SSPushExtInfo pei, String clsName ) {
        try {
            // Only a positive count is applied, so zero or a negative count leaves the badge
            // unchanged; any exception from setBadgeCount is swallowed.
            if( pei.badge_cnt > 0 ) {
                SSPush.setBadgeCount(context, pei.badge_cnt);
            }
        }
        catch( Exception e ) {
        }
    }


    /**
     * Turns the screen on for about five seconds when the payload asks for it.
     */
    protected static void wakeOnDevice( Context context, SSPushExtInfo pei ) {
        if( pei.wake_on ) {
            PowerManager.WakeLock wake_lock = null;
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if( pm != null ) {
                // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock switch the screen on, not only
                // keep it on.
                wake_lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "sspush");

                if( wake_lock != null ) {
                    try {
                        wake_lock.acquire();
                    }
                    catch( SecurityException e ) {
                        // Without the WAKE_LOCK permission the lock is set to null, so the delayed
                        // release below does nothing.
                        SSLog.e(TAG, "WAKE_LOCK permission missed", e);
                        wake_lock = null;
                    }
                }
            }

            final PowerManager.WakeLock fWakeLock = wake_lock;
            // The lock is acquired without a timeout, so this release after 5000 ms on
            // gMainHandler is what ends it.
            SSPush.gMainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if( fWakeLock != null ) {
                                                fWakeLock.release();
                                            }
                                        }
                                    },5000);
        }
    }

    /**
     * Asset URIs are opened through AssetManager with the prefix stripped; other URIs go through
     * ContentResolver, which handles content, file and android.resource schemes. Any failure is
     * logged and returns null, and the stream is closed whenever it was opened.
     */
    private static Bitmap createBitmapFromUri( Context c, String uri ) {
        Bitmap bm = null;
        InputStream inp = null;
        try {
            // Note: curr image uri could like "file:///android_asset/xxxxx"
            if( uri.startsWith("file:///android_asset/") ) {
                final String relPath = uri.substring("file:///android_asset/".length());
                inp = c.getAssets().open(relPath);
            }
            else {
                inp = c.getContentResolver().openInputStream(Uri.parse(uri));
            }
            bm = BitmapFactory.decodeStream(inp);
        } catch (Throwable e) {
            SSLog.e(TAG, "", e);
        } finally {
            if (inp != null) {
                try {
                    inp.close();
                } catch (Exception e) {
                }
            }
        }
        return bm;
    }
}
