/*
 * Tests for SSInterProcessDataProvider value and file sharing between one maker's apps, plus
 * SSAppProperty and SSMarket. setUp fakes a second app on the same device. It uses a
 * ContextWrapper that reports package OTHER and keeps its own prefixed preferences. It adds an
 * activity answering the kr.co.sysavan.action.SSIPDP action and a provider registered at OTHER +
 * ".ssipdp". Queries from TestHost.app return that app's values only once
 * Device.ShadowMakerCertificates lists OTHER among makerApps. Each test drives the public static
 * calls against TestHost.app and the fake.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import host.Device;
import host.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SSInterProcessDataProviderTest {
    /**
     * Package name of the faked second app; it also prefixes that app's provider authority and
     * preference files.
     */
    static final String OTHER = "kr.co.sysavan.othergame";
    Context other;

    @Before
    public void setUp() {
        TestHost.start();
        // another game of the maker on this device: its own package, preferences and provider
        other = new ContextWrapper(TestHost.app) {
            @Override
            public String getPackageName() {
                return OTHER;
            }

            // Returning this keeps code that calls getApplicationContext on the OTHER identity
            // instead of falling back to TestHost.app.
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                // Both contexts share TestHost.app's storage, so prefixing the name keeps OTHER's
                // preferences apart from a same-named file of this app.
                return super.getSharedPreferences(OTHER + "_" + name, mode);
            }
        };
        // Registers FilterActivity under OTHER with the SSIPDP action and the default category, so
        // a package-manager lookup for that action lists OTHER.
        ComponentName filter = new ComponentName(OTHER, SSInterProcessDataProvider.FilterActivity.class.getName());
        IntentFilter ssipdp = new IntentFilter("kr.co.sysavan.action.SSIPDP");
        ssipdp.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(TestHost.app.getPackageManager()).addActivityIfNotPresent(filter);
        shadowOf(TestHost.app.getPackageManager()).addIntentFilterForActivity(filter, ssipdp);
        // The provider is attached with the OTHER context, so it answers from OTHER's preferences,
        // and it is registered at OTHER's authority so content-resolver calls reach it.
        SSInterProcessDataProvider.SSContentProviderImpl provider = new SSInterProcessDataProvider.SSContentProviderImpl();
        ProviderInfo info = new ProviderInfo();
        info.authority = OTHER + ".ssipdp";
        provider.attachInfo(other, info);
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
    }

    @Test
    public void valuesAreSharedOnlyWithAppsCarryingTheMakersCertificate() {
        SSInterProcessDataProvider.setSharedValue(other, "level", "7");
        // Although the provider is registered, nothing comes back until OTHER counts as a maker
        // app.
        assertTrue(SSInterProcessDataProvider.queryAll(TestHost.app).isEmpty());

        Device.ShadowMakerCertificates.makerApps.add(OTHER);
        SSInterProcessDataProvider.QueryResultItemList all = SSInterProcessDataProvider.queryAll(TestHost.app);
        assertEquals(1, all.size());
        assertEquals(OTHER, all.get(0).pkgName);
        assertEquals("7", all.toMap().get("level"));
        // queryByKey returns one item per maker app holding the key.
        assertEquals("7", SSInterProcessDataProvider.queryByKey(TestHost.app, "level").get(0).value);
        // An unknown key gives an empty list, not null.
        assertTrue(SSInterProcessDataProvider.queryByKey(TestHost.app, "none").isEmpty());

        SSInterProcessDataProvider.setSharedValue(TestHost.app, "mine", "1");
        assertEquals("1", SSInterProcessDataProvider.getSharedValue(TestHost.app, "mine"));
        assertEquals("d", SSInterProcessDataProvider.getSharedValue(TestHost.app, "missing", "d"));
        // The value set under TestHost.app is not readable through OTHER's context; getSharedValue
        // reads only the calling app's own store.
        assertNull(SSInterProcessDataProvider.getSharedValue(other, "mine"));
    }

    @Test
    public void theDeviceIdIsTakenFromAnotherMakerAppAndStaysTheSame() {
        Device.ShadowMakerCertificates.makerApps.add(OTHER);
        // The other maker app already holds a device id under "SSUDID.ssudid".
        SSInterProcessDataProvider.setSharedValue(other, "SSUDID.ssudid", "abcd-1234-ef");
        assertEquals("abcd-1234-ef", SSUDID.getSSUDID(TestHost.app));
        // getSSUDID adopted that id and also stored it as this app's own shared value, so the
        // second call returns the same id.
        assertEquals("abcd-1234-ef", SSInterProcessDataProvider.getSharedValue(TestHost.app, "SSUDID.ssudid"));
        assertEquals("abcd-1234-ef", SSUDID.getSSUDID(TestHost.app));
    }

    @Test
    public void aSharedFileIsReadThroughItsContentUriAndNoOtherFileIs() throws Exception {
        File save = new File(TestHost.app.getFilesDir(), "save.dat");
        Files.write(save.toPath(), "slot1".getBytes(StandardCharsets.UTF_8));
        Uri uri = SSInterProcessDataProvider.setSharedFile(TestHost.app, save);
        // The URI is the authority kr.co.sysavan.ssgamelib.ssipdp, the path prefix
        // ss_sharedfile_v1, then the file's canonical path.
        assertEquals("content://kr.co.sysavan.ssgamelib.ssipdp/ss_sharedfile_v1" + save.getCanonicalPath(), uri.toString());
        try (InputStream in = TestHost.app.getContentResolver().openInputStream(uri)) {
            assertEquals("slot1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        File secret = new File(TestHost.app.getFilesDir(), "secret.dat");
        Files.write(secret.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        try {
            // A well-formed URI naming a file never passed to setSharedFile fails with
            // FileNotFoundException, so only registered files open.
            TestHost.app.getContentResolver().openInputStream(Uri.parse(uri.toString().replace("save.dat", "secret.dat")));
            fail("an unshared file was read");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void appPropertiesAreKeptAndTheirChangesHeard() {
        final List<String> heard = new ArrayList<String>();
        SSAppProperty.SSAppPropertyOnChangeListener listener = (c, key, newValue, oldValue) -> heard.add(key + " " + oldValue + "->" + newValue);
        SSAppProperty.addSSAppPropertyOnChangeListener(listener);
        try {
            // Keys match without regard to case and are reported lower-cased: the second write has
            // the same value, so only one "paid_user null->paid" change is heard.
            SSAppProperty.setAppProperty(TestHost.app, "Paid_User", "paid");
            SSAppProperty.setAppProperty(TestHost.app, "paid_user", "paid");
            assertEquals("paid", SSAppProperty.getAppProperty(TestHost.app, "PAID_USER"));
            assertTrue(SSAppProperty.isPaidUser(TestHost.app));
            // Clearing reports each removed key with a null new value.
            SSAppProperty.clearAppProperty(TestHost.app);
            assertFalse(SSAppProperty.isPaidUser(TestHost.app));
            assertEquals("[paid_user null->paid, paid_user paid->null]", heard.toString());
        } finally {
            // The listener registry is static, so removal sits in finally; a failed assertion
            // would otherwise leave the listener hearing later tests.
            SSAppProperty.removeSSAppPropertyOnChangeListener(listener);
        }
    }

    @Test
    public void marketsAreFoundByCmsIdAndOpenTheirPages() {
        // "Game_GoogleMarket" maps to Google Play, "tstoregame" to T store, and plain "game" to
        // NONE.
        assertEquals(SSMarket.MARKET_GOOGLEPLAY, SSMarket.findMarketFromCMSID("Game_GoogleMarket"));
        assertEquals(SSMarket.MARKET_TSTORE, SSMarket.findMarketFromCMSID("tstoregame"));
        assertEquals(SSMarket.NONE, SSMarket.findMarketFromCMSID("game"));

        assertTrue(SSMarket.launchMarket(TestHost.app, SSMarket.MARKET_GOOGLEPLAY, "com.example.game", false, false));
        Intent market = TestHost.lastStarted();
        assertEquals("market://details?id=com.example.game", market.getDataString());
        // The start comes from the application context rather than an activity, and the intent
        // carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(SSMarket.openWebMarket(TestHost.app, SSMarket.MARKET_AMAZON, "B00ABC"));
        assertEquals("http://www.amazon.com/gp/mas/dl/android?asin=B00ABC", TestHost.lastStarted().getDataString());
        // openWebMarket declines Samsung, and launchMarket declines NONE, both by returning false.
        assertFalse(SSMarket.openWebMarket(TestHost.app, SSMarket.MARKET_SAMSUNG, "com.example.game"));
        assertFalse(SSMarket.launchMarket(TestHost.app, SSMarket.NONE, "com.example.game", false, true));
    }
}
