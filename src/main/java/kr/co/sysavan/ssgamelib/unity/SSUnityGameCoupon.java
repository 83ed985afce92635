/*
 * Wraps SSGameCoupon so coupon events reach a caller-supplied SSUnityCBHandler. The first
 * sharedInstance call registers one handler object. Closing is reported as OnCouponClosed with an
 * empty payload, and a registration result as onCouponUsed with a JSON payload. Both
 * showCouponPage overloads open the register page through showRegisterPageWithTimeZone.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameCoupon;

import org.json.JSONException;
import org.json.JSONObject;

public class SSUnityGameCoupon {
    private static SSUnityGameCoupon mInst = null;

    private String mUnityListener = null;
    private SSUnityCBHandler mUnityCBHandler = null;

    public static SSUnityGameCoupon sharedInstance() {
        if(mInst==null) {
            mInst = new SSUnityGameCoupon();
            mInst.initHandler();
        }

        return mInst;
    }
    void initHandler() {
        SSGameCoupon.setUnityHandler(new SSGameCoupon.SSGameCouponUnityHandler() {
            @Override
            public void onClosed() {
                if(mUnityCBHandler!=null) {
                    mUnityCBHandler.CallFunc(mUnityListener, "OnCouponClosed", "");
                }
            }

            @Override
            public void onCouponRegister(boolean isSucc, String couponItemId) {
                // Nothing is built while no handler is set. If JSONObject.put throws, the
                // exception is swallowed and no callback is sent for that registration.
                if(mUnityCBHandler!=null) {
                    try {
                        // Payload example: a successful registration of item abc produces an
                        // object with isSucc true and itemId abc.
                        JSONObject jo = new JSONObject();
                        jo.put("isSucc", isSucc);
                        jo.put("itemId", couponItemId);

                        mUnityCBHandler.CallFunc(mUnityListener, "onCouponUsed", jo.toString());
                    }catch (JSONException e) {}
                }
            }
        });
    }

    public void setUnityCBHandler(SSUnityCBHandler callback) {
        this.mUnityCBHandler = callback;
    }

    public void setUnityListener(String listener) {
        this.mUnityListener = listener;
    }

    // Coupon
    public void showCouponPage(String urlString, String cmdValue) {
        SSGameCoupon.showRegisterPageWithTimeZone(urlString, cmdValue);
    }

    /**
     * The varargs form passes any extra parameters straight through as an array. A call with only
     * two arguments binds to the non-varargs overload above.
     */
    public void showCouponPage(String urlString, String cmdValue, String... params) {
        SSGameCoupon.showRegisterPageWithTimeZone(urlString, cmdValue, params);
    }

}
