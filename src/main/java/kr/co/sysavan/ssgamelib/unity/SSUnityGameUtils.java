/*
 * Returns device and locale strings: the OS release, the default-locale country and language
 * upper-cased, and the Build device and model names. These come from a lazily created shared
 * instance that holds no state.
 */
package kr.co.sysavan.ssgamelib.unity;

import android.os.Build;

import java.util.Locale;

public class SSUnityGameUtils {
    private static SSUnityGameUtils mInst = null;
    public static SSUnityGameUtils sharedInstance() {
        if(mInst==null) {
            mInst = new SSUnityGameUtils();
        }

        return mInst;
    }

    public String getOSVersion()
    {
        return String.valueOf(android.os.Build.VERSION.RELEASE);
    }

    public String getCountryCode()
    {
        Locale locale = Locale.getDefault();
        String countryCode = locale.getCountry();
        // Locale.US keeps upper-casing independent of the device locale, so letters such as i do
        // not turn into locale-specific forms. A locale without a country yields an empty string.
        return countryCode.toUpperCase(Locale.US);
    }

    public String getLanguageCode()
    {
        Locale locale = Locale.getDefault();
        String languageCode = locale.getLanguage();
        return languageCode.toUpperCase(Locale.US);
    }

    public String getDeviceName()
    {
        return Build.DEVICE;
    }

    public String getDeviceModelName()
    {
        return Build.MODEL;
    }
}
