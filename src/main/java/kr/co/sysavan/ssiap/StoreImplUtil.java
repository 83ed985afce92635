/*
 * Checks that the app's manifest declares the UnifiedStore activity, and only then loads that
 * class by name. It returns null when the activity is not declared or the class cannot be loaded.
 */
package kr.co.sysavan.ssiap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

class StoreImplUtil {

    static Class<?> getUnifiedStoreClass(Context context) {
        // If UnifiedStore exists in manifest,
        // class of UnifiedStore should be returned
        Intent unifiedStoreExpect = new Intent();
        unifiedStoreExpect.setClassName(context, "kr.co.sysavan.ssiap.UnifiedStore");
        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> intentActivities = pm.queryIntentActivities(unifiedStoreExpect, PackageManager.MATCH_DEFAULT_ONLY);

        // Exactly one resolved activity is required; zero or several matches fall through to null.
        if (intentActivities.size() == 1) {
            try {
                return Class.forName("kr.co.sysavan.ssiap.UnifiedStore");
            } catch (Exception e) {
            }
        }

        return null;
    }
}
