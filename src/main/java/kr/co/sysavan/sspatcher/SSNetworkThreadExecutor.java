/*
 * Provides one lazily created shared instance of the single-thread executor. shutdown only logs an
 * error, so callers cannot stop the shared executor.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

public class SSNetworkThreadExecutor extends SSOneThreadExecutor{

    private static SSNetworkThreadExecutor mInst = null;

    public static SSNetworkThreadExecutor inst(){
        if(mInst == null)
            mInst = new SSNetworkThreadExecutor();
        return mInst;
    }

    private SSNetworkThreadExecutor() {
        super();
    }

    @Override
    public void shutdown() {
        Log.e("SSNetworkThreadExecutor", "Don't call SSNetworkThreadExecutor.shutdown()");
    }
}
