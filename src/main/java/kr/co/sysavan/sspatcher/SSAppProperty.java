/*
 * Keeps app-wide string properties in a private SharedPreferences file and tells registered
 * listeners when a value really changes. The setter and getter lowercase the key with Locale.US
 * before touching storage, so keys that differ only by case share one entry. All methods that
 * touch storage or the listener set are static synchronized on the class, so a write, its
 * notification and listener registration never interleave. isPaidUser reads the paid flag through
 * getAppProperty and treats a missing or empty value as free.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class SSAppProperty {
    private static final String APP_PROP_PREF_NAME = "sspatcher_app_property";

    // Paid user component
    public final static String APP_PROPERTY_PAID_KEY = "paid_user";
    public final static String APP_PROPERTY_PAID_VALUE_PAID_USER = "paid";
    public final static String APP_PROPERTY_PAID_VALUE_FREE_USER = "free";

    // SSIAP module component
    public final static String APP_PROPERTY_SSIAP_PURCHASED_ITEM_IDS_KEY = "purchased_item_ids";

    private final static String TAG = "sspatcher_ssappprop";

    public synchronized static void addSSAppPropertyOnChangeListener(SSAppPropertyOnChangeListener listener) {
        sListeners.add(listener);
    }

    public synchronized static void removeSSAppPropertyOnChangeListener(SSAppPropertyOnChangeListener listener) {
        sListeners.remove(listener);
    }

    /**
     * Listeners are skipped when the value is unchanged: the same reference (which covers both
     * null) or equal strings. A change from null to a value, or from a value to null, does notify.
     * The check does not depend on the listener, so every entry in the set gets the same answer.
     */
    private synchronized static void notifyChanged(Context context, String key, String newValue, String oldValue) {
        for (final SSAppPropertyOnChangeListener listener : sListeners) {
            boolean shouldNotify;
            if(newValue == oldValue) {
                shouldNotify = false;
            } else if(newValue != null && newValue.equals(oldValue)) {
                shouldNotify = false;
            } else {
                shouldNotify = true;
            }
            if(shouldNotify) {
                listener.onChangedSSAppPropertyValue(context, key, newValue, oldValue);
            }
        }
    }

    /**
     * Being a HashSet, adding the same listener twice registers it once, and the order of
     * notification is unspecified.
     */
    private static final HashSet<SSAppPropertyOnChangeListener> sListeners = new HashSet<SSAppPropertyOnChangeListener>();

    public static interface SSAppPropertyOnChangeListener {
        void onChangedSSAppPropertyValue(Context context, String key, String newValue, String oldValue);
    }

    public synchronized static void clearAppProperty(Context context) {

        final SharedPreferences pref = context.getSharedPreferences(APP_PROP_PREF_NAME, Context.MODE_PRIVATE);

        // Every stored entry is reported as changed to null before the file is wiped.
        final Map<String, ?> arrData = pref.getAll();
        for (final Map.Entry<String, ?> item : arrData.entrySet()) {
            try {
                // A value that is not a String fails this cast, and the catch below skips that
                // entry without notifying.
                String oldValue = (String)item.getValue();
                if(oldValue != null) {
                    notifyChanged(context, item.getKey(), null, oldValue);
                }
            } catch(Exception ex) {
            }
        }

        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        // commit runs after all listeners have been called, so during notification they still read
        // the old values.
        edit.commit();
    }

    public synchronized static void setAppProperty(Context context, String key, String value) {
        key = key.toLowerCase(Locale.US);

        SharedPreferences pref = context.getSharedPreferences(APP_PROP_PREF_NAME, Context.MODE_PRIVATE);

        // The old value is read before the write so the notification can carry both values.
        String oldValue = pref.getString(key, null);

        SharedPreferences.Editor edit = pref.edit();
        // On Android, putting a null string removes the key, so a null value clears the property.
        edit.putString(key, value);
        edit.commit();

        // Listeners run after commit, so a listener calling getAppProperty already sees the new
        // value.
        notifyChanged(context, key, value, oldValue);

        SSLog.d(TAG, String.format("setAppProperty: %s=", key)+value);
    }

    public synchronized static String getAppProperty(Context context, String key) {
        key = key.toLowerCase(Locale.US);

        SharedPreferences pref = context.getSharedPreferences(APP_PROP_PREF_NAME, Context.MODE_PRIVATE);
        String ret = pref.getString(key, null);
        return ret;
    }

    public static boolean isPaidUser(Context context) {
        String appPrp_Paid = SSAppProperty.getAppProperty(context, SSAppProperty.APP_PROPERTY_PAID_KEY);
        // Example: no stored value gives null, replaced by free, so the result is false; a stored
        // PAID matches paid ignoring case and gives true.
        if (TextUtils.isEmpty(appPrp_Paid)) {
            appPrp_Paid = SSAppProperty.APP_PROPERTY_PAID_VALUE_FREE_USER;
        }
        return SSAppProperty.APP_PROPERTY_PAID_VALUE_PAID_USER.equalsIgnoreCase(appPrp_Paid);
    }

}
