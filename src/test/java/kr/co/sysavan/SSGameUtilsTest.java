/*
 * Checks SSGameUtils static helpers and SSUnityGameUtils getters under Robolectric, with the JVM
 * default time zone pinned to Asia/Seoul and the locale to Korean/Korea so that offsets and
 * formatted timestamps are predictable. setUp saves the previous defaults before overwriting them,
 * and tearDown restores them so later tests in the same JVM see the original values.
 * TestHost.start runs before any helper that reads the application or activity. Time strings
 * throughout use the compact yyyyMMddHHmmss form.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;
import java.util.TimeZone;

import host.TestHost;
import kr.co.sysavan.ssgamelib.R;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameUtils;
import kr.co.sysavan.sspatcher.SSUDID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SSGameUtilsTest {
    /**
     * Defaults captured in setUp so tearDown can put them back.
     */
    TimeZone tz;
    Locale locale;

    @Before
    public void setUp() {
        tz = TimeZone.getDefault();
        locale = Locale.getDefault();
        // Seoul is UTC+9, that is 9 × 3600 = 32400 seconds, which the offset assertion below
        // relies on.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        Locale.setDefault(new Locale("ko", "kr"));
        TestHost.start();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(tz);
        Locale.setDefault(locale);
    }

    @Test
    public void timeHelpersWorkInTheDeviceTimeZone() {
        assertEquals(32400, SSGameUtils.getTimeZoneOffsetInSec());
        // Subtracting 2 seconds from 00:00:01 on New Year's Day crosses the day, month and year
        // boundary to 23:59:59 on 31 December.
        assertEquals("20241231235959", SSGameUtils.getTimeWithDelta("20250101000001", -2));
        // A string not in the 14-digit compact form yields an empty string rather than an
        // exception.
        assertEquals("", SSGameUtils.getTimeWithDelta("2025-01-01", 1));
        // Elapsed time is the second argument minus the first: 00:00:00 minus 00:01:30 gives -90.
        assertEquals(-90, SSGameUtils.getElapsedTimeInSec("20250101000130", "20250101000000"));
        // Epoch second 0 is midnight UTC, shown as 09:00 local time in Seoul.
        assertEquals("19700101090000", SSGameUtils.convertTimeFrom1970Time(0));
        double now = SSGameUtils.timeFrom1970();
        // timeFrom1970 returns whole seconds, so the fractional part is zero; the next check
        // allows up to two seconds of difference from the system clock.
        assertEquals(0, now % 1, 0);
        assertTrue(Math.abs(now - System.currentTimeMillis() / 1000.0) < 2);
        // Both sides render "now plus one minute"; they agree as long as the second does not tick
        // between the calls.
        assertEquals(SSGameUtils.convertTimeFrom1970Time(now + 60),
                SSGameUtils.getTimeWithDelta(SSGameUtils.getLocalTimeWithDelta(0), 60));
    }

    @Test
    public void unityDeviceGettersAreUpperCased() {
        SSUnityGameUtils utils = SSUnityGameUtils.sharedInstance();
        // setUp gave lowercase "ko" and "kr", so these show the getters upper-case the codes.
        assertEquals("KR", utils.getCountryCode());
        assertEquals("KO", utils.getLanguageCode());
        assertFalse(utils.getOSVersion().isEmpty());
        assertEquals(android.os.Build.MODEL, utils.getDeviceModelName());
    }

    @Test
    public void deviceHelpersReadTheDeviceAndStartItsScreens() {
        ConnectivityManager cm = (ConnectivityManager) TestHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network set, the helper reports the 3G state; the comparison uses the
        // ordinal because getNetworkState returns an int.
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkState3G.ordinal(), SSGameUtils.getNetworkState());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkStateWifi.ordinal(), SSGameUtils.getNetworkState());
        assertEquals("1.0", SSGameUtils.getAppVersion());
        assertEquals(SSUDID.getSSUDID(TestHost.app), SSGameUtils.getUniqueDeviceId());
        assertEquals("KR", SSGameUtils.getCountryCode());
        assertFalse(SSGameUtils.getIsTVMode());
        shadowOf(TestHost.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(SSGameUtils.getIsTVMode());

        // Null recipient and subject fall back to the defaults asserted below; the body is the
        // given text followed by a separator and a device-info block.
        assertTrue(SSGameUtils.sendCSEmail(null, null, "It crashed.", true));
        Intent mail = TestHost.lastStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("cs@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("SSGameLib", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("It crashed.\n\n--------\nAppName: SSGameLib\n"));
        // The (?s) flag lets .* span the body's newlines; the Wi-Fi state set above appears in the
        // info block, which ends with the available storage as digits.
        assertTrue(body, body.matches("(?s).*\nNetworkState: WiFi\nAvailableStorage: \\d+"));

        SSGameUtils.openWebPage("http://board.example/faq");
        assertEquals("http://board.example/faq", TestHost.lastStarted().getDataString());
        // terminateApp both finishes the host activity and kills the current process, which
        // ShadowProcess records rather than performs.
        SSGameUtils.terminateApp();
        assertTrue(TestHost.activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void resourcesResolveThroughTheCommittedRClasses() {
        // The library's R and the patcher's R resolve the same string text, so the two resource
        // sets are merged into one.
        assertEquals("Checking for updates…", TestHost.app.getString(R.string.sspatcher_check_update));
        assertEquals("Checking for updates…", TestHost.app.getString(kr.co.sysavan.sspatcher.R.string.sspatcher_check_update));
        assertTrue(TestHost.app.getResources().getBoolean(R.bool.sspatcher_ssipdp_use_check_signature));
        assertEquals("SSGameLib", SSGameUtils.appNameForEmail());
    }
}
