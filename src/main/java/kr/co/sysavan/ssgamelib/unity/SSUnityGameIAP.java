/*
 * Turns SSGameIAP result callbacks into string payloads for a listener. The first sharedInstance
 * call creates the single instance and registers one handler. Each callback builds a JSON text and
 * hands it to SSUnityCBHandler.CallFunc under the stored listener name. Every callback does
 * nothing while no handler is set. The handler and listener are read at call time, so they may be
 * set after sharedInstance.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameIAP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSUnityGameIAP {
    private static SSUnityGameIAP mInst = null;

    private String mUnityListener = null;
    private SSUnityCBHandler mUnityCBHandler = null;

    public static SSUnityGameIAP sharedInstance() {
        if(mInst==null) {
            mInst = new SSUnityGameIAP();
            mInst.initHandler();
        }

        return mInst;
    }
    void initHandler() {

        SSGameIAP.setUnityHandler(new SSGameIAP.SSGameIAPUnityHandler() {
            @Override
            public void onRestoreProductResult(String items, int restoreType) {


                if (mUnityCBHandler!=null) {
                    // jsonText starts as the raw items string, so if items is not a JSON array the
                    // unwrapped text is sent instead. For example, items ["a"] with restoreType 1
                    // becomes an object holding the array ["a"] under items and 1 under
                    // restoreType.
                    String jsonText = items;
                    try {
                        JSONArray ja = new JSONArray(items);
                        JSONObject jo = new JSONObject();
                        jo.put("items", ja);
                        jo.put("restoreType", restoreType);

                        jsonText = jo.toString();
                    } catch (JSONException e) { }

                    mUnityCBHandler.CallFunc(mUnityListener, "OnRestoreProductResult", jsonText);
                }
            }

            @Override
            public void onPurchaseProductResult(String productId, int purchaseType) {
                if(mUnityCBHandler!=null) {
                    // Fallback text that is sent if building the object throws, so the listener
                    // still receives JSON whenever a handler is set.
                    String jsonText = "{\"error\":\"Data parsing error occurred\"}";
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("productId", productId);
                        jo.put("purchaseType", purchaseType);

                        jsonText = jo.toString();
                    } catch (JSONException e) { }

                    mUnityCBHandler.CallFunc(mUnityListener, "OnPurchaseProductResult", jsonText);
                }
            }

            @Override
            public void onProductInfoResult(String productId, String title, String readablePrice, String valuePrice, String currencyCode, String countryCode) {
                if(mUnityCBHandler!=null) {
                    // Same fallback as the purchase result. All six values are put as strings, so
                    // valuePrice stays text rather than becoming a JSON number.
                    String jsonText = "{\"error\":\"Data parsing error occurred\"}";
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("productId", productId);
                        jo.put("title", title);
                        jo.put("readablePrice", readablePrice);
                        jo.put("valuePrice", valuePrice);
                        jo.put("currencyCode", currencyCode);
                        jo.put("countryCode", countryCode);

                        jsonText = jo.toString();
                    } catch (JSONException e) { }

                    mUnityCBHandler.CallFunc(mUnityListener, "OnProductInfoResult", jsonText);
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
}
