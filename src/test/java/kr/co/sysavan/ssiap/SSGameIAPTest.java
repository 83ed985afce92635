/*
 * Runs SSGameIAP purchase, restore and product-info flows end to end against TestHost's billing
 * service, which knows two products and signs purchases with a chosen private key. Initialising
 * with a real RSA public key lets the signature check pass or fail on purpose, while initialising
 * with the plain string "key" makes every purchase end cancelled. Purchases pass through
 * GoogleStoreActivity, whose result confirmPurchase delivers, and end in an
 * OnPurchaseProductResult message whose purchaseType is 0 for cancelled, 1 for bought and 3 for
 * failed, as the assertions show. PurchaseManager keeps the unconsumed items and purchase history
 * checked afterwards.
 */
package kr.co.sysavan.ssiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Locale;

import host.TestHost;
import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.ssgamelib.unity.SSUnityGameIAP;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SSGameIAPTest {
    /**
     * Item types passed to purchaseItem; a type of 0 starts no purchase and sends nothing.
     */
    static final int CONSUMABLE = 1, NON_CONSUMABLE = 2;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        TestHost.unity(SSUnityGameIAP.sharedInstance());
        // Prices are given in micros: 990000 is 0.99 USD and 4990000 is 4.99 USD.
        TestHost.billing.addProduct("gem10", "Gems", "$0.99", 990000, "USD");
        TestHost.billing.addProduct("premium", "Premium", "$4.99", 4990000, "USD");
    }

    /**
     * Each call makes a fresh RSA pair, so two calls give unrelated keys for the mismatch test.
     */
    static KeyPair keys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    /** The store uses seller's public key; the stand-in signs with signer's private key. */
    static void sell(KeyPair seller, KeyPair signer) {
        // The store key is the encoded public key in Base64 without line breaks.
        SSGameIAP.initializeSSGameIAP(SSGameIAP.Config.createForGoogle(Base64.encodeToString(seller.getPublic().getEncoded(), Base64.NO_WRAP)));
        TestHost.billing.sellWith(signer.getPrivate());
    }

    /** Plays Google Play's purchase screen: the buyer confirms. */
    static void confirmPurchase() {
        GoogleStoreActivity store = null;
        // Polls up to 500 × 10 ms = 5 seconds until the store activity exists and has launched the
        // purchase intent sender; a result delivered earlier would have nothing to answer.
        for (int i = 0; i < 500 && (store == null || shadowOf(store).getLastIntentSenderRequest() == null); i++) {
            TestHost.run(10);
            store = TestHost.running(GoogleStoreActivity.class);
        }
        // Hands back the purchase the billing service recorded, as the store would on the buyer's
        // confirmation.
        store.onActivityResult(GoogleStoreActivity.REQCODE_BUY, Activity.RESULT_OK, TestHost.billing.lastPurchase);
    }

    @Test
    public void productInfoComesFromTheStoreForTheProductsItKnows() {
        // the value price keeps its point on a device whose decimal separator is a comma
        Locale.setDefault(Locale.GERMANY);
        SSGameIAP.initializeSSGameIAP(SSGameIAP.Config.createForGoogle("key"));
        SSGameIAP.requestProducts("[\"gem10\",\"unknown\"]");
        // The German locale supplies the country code, and valuePrice comes from micros: 990000 /
        // 1,000,000 = 0.99, written with a point though German uses a comma; the unknown product
        // yields no entry, and the wait confirms no further message.
        assertEquals("{\"productId\":\"gem10\",\"title\":\"Gems\",\"readablePrice\":\"$0.99\",\"valuePrice\":\"0.99\","
                + "\"currencyCode\":\"USD\",\"countryCode\":\"DE\"}", TestHost.unityResult("OnProductInfoResult"));
        TestHost.run(300);
        assertTrue(TestHost.unityCalls.isEmpty());
    }

    @Test
    public void theUnpaidStandInCancelsEveryPurchase() {
        SSGameIAP.initializeSSGameIAP(SSGameIAP.Config.createForGoogle("key"));
        assertTrue(SSGameIAP.purchaseItem("gem10", "Gems", "$0.99", CONSUMABLE));
        assertEquals("{\"productId\":\"gem10\",\"purchaseType\":0}", TestHost.unityResult("OnPurchaseProductResult"));
        SSGameIAP.purchaseItem("premium", "Premium", "$4.99", NON_CONSUMABLE);
        assertEquals("{\"productId\":\"premium\",\"purchaseType\":0}", TestHost.unityResult("OnPurchaseProductResult"));
        // Type 0 is neither consumable nor non-consumable: no store screen opens and Unity hears
        // nothing.
        SSGameIAP.purchaseItem("gem10", "Gems", "$0.99", 0);
        TestHost.run(600);
        assertTrue(TestHost.unityCalls.isEmpty());
        assertNull(TestHost.running(GoogleStoreActivity.class));
        // Cancelled purchases leave no validation JSON.
        assertEquals("", SSGameIAP.getLatestPurchaseValidationJson());
    }

    @Test
    public void aPaidConsumableIsRecordedConsumedAndItsValidationJsonKept() throws Exception {
        KeyPair keys = keys();
        sell(keys, keys);
        SSGameIAP.purchaseItem("gem10", "Gems", "$0.99", CONSUMABLE);
        confirmPurchase();
        assertEquals("{\"productId\":\"gem10\",\"purchaseType\":1}", TestHost.unityResult("OnPurchaseProductResult"));

        JSONObject validation = new JSONObject(SSGameIAP.getLatestPurchaseValidationJson());
        assertEquals("gem10", validation.getString("productId"));
        // The kept purchaseData and signature verify against the configured public key.
        assertTrue(GoogleStoreActivity.verify(validation.getString("purchaseData"), validation.getString("signature")));
        // After one purchase, the general validation JSON equals the latest one.
        assertEquals(validation.toString(), SSGameIAP.getPurchaseValidationJson());
        // A consumed purchase is no longer listed as unconsumed but stays in the purchase history.
        assertTrue(PurchaseManager.inst().getUnconsumedPurchaseItem().isEmpty());
        assertEquals(1, PurchaseManager.inst().getDatabase().getPurchasedHistoryList().size());

        // consumed at the store, so it can be bought again
        SSGameIAP.purchaseItem("gem10", "Gems", "$0.99", CONSUMABLE);
        confirmPurchase();
        assertEquals("{\"productId\":\"gem10\",\"purchaseType\":1}", TestHost.unityResult("OnPurchaseProductResult"));
        // Clearing resets the latest validation JSON to an empty string.
        SSGameIAP.clearLatestPurchaseValidationJson();
        assertEquals("", SSGameIAP.getLatestPurchaseValidationJson());
    }

    @Test
    public void aPaidPermanentItemIsOwnedRestoredAndNotBoughtTwice() throws Exception {
        KeyPair keys = keys();
        sell(keys, keys);
        SSGameIAP.purchaseItem("premium", "Premium", "$4.99", NON_CONSUMABLE);
        confirmPurchase();
        assertEquals("{\"productId\":\"premium\",\"purchaseType\":1}", TestHost.unityResult("OnPurchaseProductResult"));
        assertTrue(PurchaseManager.inst().isPurchasedItemByStoreItemID("premium"));

        SSGameIAP.restoreNonConsumableItems();
        // restoreType 2 marks a successful restore; the owned item is listed.
        assertEquals("{\"items\":[\"premium\"],\"restoreType\":2}", TestHost.unityResult("OnRestoreProductResult"));

        // owned: the store is not asked again
        Object lastPurchase = TestHost.billing.lastPurchase;
        SSGameIAP.purchaseItem("premium", "Premium", "$4.99", NON_CONSUMABLE);
        assertEquals("{\"productId\":\"premium\",\"purchaseType\":1}", TestHost.unityResult("OnPurchaseProductResult"));
        assertTrue(lastPurchase == TestHost.billing.lastPurchase);
    }

    @Test
    public void aPurchaseTheBuyerDeclinesToConfirmEndsCancelled() throws Exception {
        KeyPair keys = keys();
        sell(keys, keys);
        // Turns on a confirmation dialog shown before the store is asked; its negative button
        // cancels.
        PurchaseManager.StoreConfig.ConfirmBeforePurchase = true;
        SSGameIAP.purchaseItem("gem10", "Gems", "$0.99", CONSUMABLE);
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
            TestHost.run(10);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("{\"productId\":\"gem10\",\"purchaseType\":0}", TestHost.unityResult("OnPurchaseProductResult"));
        // Declining before the store means the billing service never saw a purchase.
        assertNull(TestHost.billing.lastPurchase);
    }

    @Test
    public void aPurchaseSignedWithAnotherKeyFails() throws Exception {
        // Two separate key pairs: the store checks with one public key while the purchase is
        // signed with the other pair's private key, so verification fails and nothing is recorded.
        sell(keys(), keys());
        SSGameIAP.purchaseItem("premium", "Premium", "$4.99", NON_CONSUMABLE);
        confirmPurchase();
        assertEquals("{\"productId\":\"premium\",\"purchaseType\":3}", TestHost.unityResult("OnPurchaseProductResult"));
        assertFalse(PurchaseManager.inst().isPurchasedItemByStoreItemID("premium"));
        assertTrue(PurchaseManager.inst().getDatabase().getPurchasedHistoryList().isEmpty());
    }

    @Test
    public void restoringWithNothingOwnedGivesAnEmptyList() {
        SSGameIAP.initializeSSGameIAP(SSGameIAP.Config.createForGoogle("key"));
        SSGameIAP.restoreNonConsumableItems();
        assertEquals("{\"items\":[],\"restoreType\":2}", TestHost.unityResult("OnRestoreProductResult"));
    }

    @Test
    public void withoutAStoreOrABillingServiceUnityGetsFailed() {
        // Before initializeSSGameIAP, both purchase and restore fail at once with type 3.
        SSGameIAP.purchaseItem("gem10", "Gems", "$0.99", CONSUMABLE);
        assertEquals("{\"productId\":\"gem10\",\"purchaseType\":3}", TestHost.unityResult("OnPurchaseProductResult"));
        SSGameIAP.restoreNonConsumableItems();
        assertEquals("{\"items\":[],\"restoreType\":3}", TestHost.unityResult("OnRestoreProductResult"));

        // Even after initialisation, a purchase fails when the billing service cannot be bound.
        shadowOf(TestHost.app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        SSGameIAP.initializeSSGameIAP(SSGameIAP.Config.createForGoogle("key"));
        SSGameIAP.purchaseItem("gem10", "Gems", "$0.99", CONSUMABLE);
        assertEquals("{\"productId\":\"gem10\",\"purchaseType\":3}", TestHost.unityResult("OnPurchaseProductResult"));
    }
}
