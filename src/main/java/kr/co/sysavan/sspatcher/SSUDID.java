/*
 * Returns a device id string that is cached in memory after first use, persisted to an internal
 * file and optionally to a shared external file, and published through SSInterProcessDataProvider.
 * getSSUDID prefers the internal file, then the external file, then an id from another app or a
 * random UUID, and writes the id back to whichever store lacked it. refreshForSharedData
 * republishes the cached or internal-file id when the shared value is empty. Both methods are
 * synchronized on the class.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * This class provides UDID string
 * 
 */
public class SSUDID {
	private static final String UDID_FILE_NAME_INTERNAL = "sspatcheruid";
	private static final String UDID_FILE_NAME_EXTERNAL = "sspatcheruidnew";
	private static final String EXTERNAL_COMMON_PATH = "sysavan/.common";
	
	private static String gUniqueDeviceId = null;
	private static final String TAG = "sspatcher_ssudid";
	static final String SHAREDDATA_KEY_UDID = "SSUDID.ssudid";
	/**
	 * Accepts four or more letters, digits or hyphens over the whole string, so a 36-character
	 * UUID string matches.
	 */
	private static Pattern gUDIDPattern = Pattern.compile("^[0-9A-Za-z-]{4,}?$");

	/**
	 * Writes only when the shared value is empty, and the cached or file id is not checked against
	 * the pattern here.
	 */
	static synchronized void refreshForSharedData(Context c)
	{
		SSSharedAppContext.initialize(c);
		
		final String forInterProcess_UDID = SSInterProcessDataProvider.getSharedValue(c, SHAREDDATA_KEY_UDID);
		if (TextUtils.isEmpty(forInterProcess_UDID))
		{
			String theUDID = gUniqueDeviceId;
			if (TextUtils.isEmpty(theUDID))
			{			
				final File inFolder = SSFileHelper.getPrivateLocalFile(EXTERNAL_COMMON_PATH);
				final File inUDIDFile = new File(inFolder, UDID_FILE_NAME_INTERNAL);
				theUDID = SSFileHelper.readTextFromFile(inUDIDFile);
			}
			if (!TextUtils.isEmpty(theUDID))
				SSInterProcessDataProvider.setSharedValue(c, SHAREDDATA_KEY_UDID, theUDID);
		}
	}	

	public synchronized static String getSSUDID(Context context) {
		String retUDID;
		SSSharedAppContext.initialize(context);

		// Once cached, later calls skip all file reads and resource lookups.
		if (!TextUtils.isEmpty(gUniqueDeviceId)) {
			retUDID = gUniqueDeviceId;
		} else {
			// Stays false if either resource lookup throws.
			boolean saveUDIDInExternal = false;
			try {
				// 1. 빌드 타임의 설정에의해 외부 스토리지 사용 강제
				saveUDIDInExternal = context.getResources().getBoolean(
						R.bool.sspatcher_ssudid_use_external_force);
				if (!saveUDIDInExternal) {

					// 2. 빌드 타임의 설정에의해 안드로이드 M 미만에서 외부 스토리지 사용
					boolean saveUDIDInExternal_underM = context.getResources()
							.getBoolean(
									R.bool.sspatcher_ssudid_use_external_under_android_m);
					// Example: flag true on SDK 22 gives true; on M (23) or above it gives false.
					saveUDIDInExternal = saveUDIDInExternal_underM
							&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
				}
			} catch (Exception e) {
				SSLog.e(TAG, "", e);
			}
			SSLog.i(TAG, "Use external storage for saving SSUDID : "
					+ saveUDIDInExternal);

			
			File inFolder = SSFileHelper.getPrivateLocalFile(EXTERNAL_COMMON_PATH);
			File inUDIDFile = new File(inFolder, UDID_FILE_NAME_INTERNAL);
			File exFolder = SSFileHelper.getSharedExternalFile(EXTERNAL_COMMON_PATH);
			File exUDIDFileNew = new File(exFolder, UDID_FILE_NAME_EXTERNAL);
			
			String inUDID = SSFileHelper.readTextFromFile(inUDIDFile);
			// The external file is not read when external use is off, so exUDIDNew is null and
			// cannot win the next branches.
			String exUDIDNew = (saveUDIDInExternal ? SSFileHelper.readTextFromFile(exUDIDFileNew) : null);
			
			boolean writeUDIDInExternal = false;
			boolean writeUDIDInternal = false;
			if (isValidSSUDID(inUDID)) {
				retUDID = inUDID;
				// An external file that already holds any text, even a different or invalid id, is
				// left as is.
				if (TextUtils.isEmpty(exUDIDNew))
					writeUDIDInExternal = saveUDIDInExternal;
			} else if (isValidSSUDID(exUDIDNew)) {
				retUDID = exUDIDNew;
				writeUDIDInternal = true;
			} else {
				// Neither file holds a valid id, so a new or borrowed id is written to internal
				// storage and, if enabled, external storage.
				retUDID = getUDIDFromOtherAppOrGenerate(context);
				writeUDIDInternal = true;
				writeUDIDInExternal = saveUDIDInExternal;
			}
			
			if (writeUDIDInternal)
			{
				// The folder may not exist yet. A failed write is only logged, and the id is still
				// cached and returned.
				inFolder.mkdirs();
				if (!SSFileHelper.writeTextToFile(inUDIDFile, retUDID)) {
					Log.e(TAG, "It's failed to write UDID in internal storage");
				}				
			}
			if (writeUDIDInExternal)
			{
				exFolder.mkdirs();
				if (!SSFileHelper.writeTextToFile(exUDIDFileNew, retUDID)) {
					Log.e(TAG, "It's failed to write UDID in external storage");
				}
			}

			
			gUniqueDeviceId = retUDID;
			
			SSInterProcessDataProvider.setSharedValue(context,
					SHAREDDATA_KEY_UDID, gUniqueDeviceId);

			SSLog.i(TAG, "UDID : " + retUDID + " " + inUDID + " " + exUDIDNew);
		}
		
		return retUDID;
	}


	/**
	 * Null or empty returns false before the regex runs.
	 */
	static boolean isValidSSUDID(String udid) {
		return (!TextUtils.isEmpty(udid)) && _isValidUDID(udid);
	}

	private static boolean _isValidUDID(String udid)
	{
		try {
		    return gUDIDPattern.matcher(udid).matches();
		}
		catch (Exception e)
		{
			SSLog.e(TAG, "", e);
		}
		return false;
	}

	private static String getUDIDFromOtherAppOrGenerate(Context c) {
		// Asks other apps for their id first, so apps on the same device can share one id; a
		// random UUID is used only when none is returned.
		String udidFromOtherApp = SSInterProcessDataProvider.querySSUDID(c);
		SSLog.i(TAG, "UDID from Other app : " + udidFromOtherApp);
		if (TextUtils.isEmpty(udidFromOtherApp)) {
			SSLog.i(TAG, "UDID is generated by using UUID");
			udidFromOtherApp = UUID.randomUUID().toString();
		}
		return udidFromOtherApp;
	}

}
