/*
 * Tests for SSContactsList, SSAppLaunch and SSUtils. SSContactsList loads contacts from the
 * Device.Contacts fake provider. SSAppLaunch runs installed apps or opens their store pages.
 * SSUtils converts sizes by screen density and shows toasts. setUp registers Device.Contacts at
 * ContactsContract.AUTHORITY so contact queries read the rows each test adds. Asynchronous results
 * are collected into lists and awaited through TestHost.
 */
package kr.co.sysavan.ssutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import host.Device;
import host.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SSUtilsTest {

    @Before
    public void setUp() {
        TestHost.start();
        Robolectric.setupContentProvider(Device.Contacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Joins the items' names with List.toString, such as "[가영, Adam]".
     */
    static String names(List<SSContactsList.ContactItem> items) {
        List<String> out = new ArrayList<String>();
        for (SSContactsList.ContactItem ci : items)
            out.add(ci.name);
        return out.toString();
    }

    @Test
    public void contactsAreListedKoreanNamesFirstWithTheKoreanMobilesApart() {
        Device.Contacts.add("Zoe", "010-1111-2222", "zoe@example.org");
        Device.Contacts.add("나래", "+82 10-3333-4444");
        Device.Contacts.add("가영", "02-555-6666");
        Device.Contacts.add("Adam", "415-555-0100");
        Device.Contacts.add("Beth");
        final List<String> result = new ArrayList<String>();
        final List<List<SSContactsList.ContactItem>> delivered = new ArrayList<List<SSContactsList.ContactItem>>();
        SSContactsList.ListLoadListener listener = new SSContactsList.ListLoadListener() {
            // Records the full sorted list for the later reload check and builds one summary
            // string from both lists and the last contact.
            @Override
            public void onLoadComplete(Hashtable<String, SSContactsList.ContactItem> dicList, ArrayList<SSContactsList.ContactItem> sortedByName,
                                       ArrayList<SSContactsList.ContactItem> koreanMobilePhoneSortedByName) {
                delivered.add(sortedByName);
                SSContactsList.ContactItem zoe = sortedByName.get(sortedByName.size() - 1);
                result.add(names(sortedByName) + " " + names(koreanMobilePhoneSortedByName) + " " + zoe.phoneNumber + " " + zoe.email);
            }

            @Override
            public void onError(String errorMsg) {
                result.add("error " + errorMsg);
            }
        };
        SSContactsList.inst().loadListAsync(listener, true);
        // Hangul names sort before Latin ones. Only 010 and +82 10 numbers count as Korean
        // mobiles, so the 02 landline and the US number are left out. Zoe's phone is stored
        // without dashes.
        assertEquals("[가영, 나래, Adam, Beth, Zoe] [나래, Zoe] 01011112222 zoe@example.org", TestHost.waitFor(result, ""));

        // a forced reload leaves the list handed out before as it was
        SSContactsList.inst().loadListAsync(listener, true);
        // The forced reload delivers a second callback. The list from the first delivery still
        // holds the same five names, so the reload did not change it in place.
        TestHost.waitUntil(() -> result.size() == 2);
        assertEquals("[가영, 나래, Adam, Beth, Zoe]", names(delivered.get(0)));
    }

    /**
     * Installs a package with a MAIN/LAUNCHER activity named pkg + ".Main", so a launch intent for
     * it resolves.
     */
    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(TestHost.app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(TestHost.app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(TestHost.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void anInstalledAppIsRunAndAMissingOneGetsItsStorePage() {
        install("com.example.other");
        // The lowercase package is found under a different letter case; an absent one is not.
        assertTrue(SSAppLaunch.isInstalled("com.example.Other", null));
        assertFalse(SSAppLaunch.isInstalled("com.example.none", null));

        // An installed app is started at its launcher activity, and the last argument goes unused.
        assertTrue(SSAppLaunch.Run("googlemarket", "com.example.other", null, "unused"));
        assertEquals("com.example.other.Main", TestHost.lastStarted().getComponent().getClassName());

        assertTrue(SSAppLaunch.Run("googlemarket", "com.example.none", null, "com.example.none"));
        // The store page for a missing app is not started at once, so the looper runs for 600 ms
        // before checking.
        TestHost.run(600);
        assertEquals("market://details?id=com.example.none", TestHost.lastStarted().getDataString());

        SSAppLaunch.setGameEngineMode(true);
        assertTrue(SSAppLaunch.LaunchTStore("0000123"));
        assertEquals("tstore://PRODUCT_VIEW/0000123/0", TestHost.lastStarted().getDataString());
        SSAppLaunch.setGameEngineMode(false);
        // ProcessInstall with an empty package returns false.
        assertFalse(SSAppLaunch.ProcessInstall("googlemarket", ""));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void sizesConvertWithTheScreenDensityAndToastsShowFromAnyThread() throws Exception {
        // xhdpi has density 2: 10.3 dp × 2 = 20.6, rounded to 21 px, and 30 px / 2 = 15 dp.
        assertEquals(21, SSUtils.DPtoPx(10.3f));
        assertEquals(15f, SSUtils.pxToDp(30), 0);
        // The toast is requested from a worker thread, and TestHost.run(20) lets the main looper
        // show it.
        Thread worker = new Thread(() -> SSUtils.Toast("Saved"));
        worker.start();
        worker.join();
        TestHost.run(20);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
