/*
 * Runs one HTTP request for the service API clients and reports the result through a single
 * callback. Callers set the URL, an optional body and the handler with setParam before running the
 * task. doInBackground then sends a GET or POST through the shared OkHttp client and passes the
 * body text, or a failure, to the handler.
 */
package kr.co.sysavan.ssserviceapi;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSPatcher;

class SSSApiHttpRequestTask extends SSAsyncTask<Long, Long, Long> {

    private RequestBody mBodyData = null;
    private String mUrl = "";
	private ResponseHandler mRes = null;
	private Context mContext;
	private OkHttpClient mHttpClient = null;

	public interface ResponseHandler {
		void handleResponse(boolean ok, String output);
	}

    public SSSApiHttpRequestTask(Context context, OkHttpClient httpClient) {
		mContext = context;

		mHttpClient = httpClient;
	}

    /**
     * Must be called before the task runs. A null body makes the request a GET.
     */
    public void setParam(String url, RequestBody bodyData, ResponseHandler res) {
        mBodyData = bodyData;
        mUrl = url;
		mRes = res;
    }

	@Override
	protected Long doInBackground(Long... params) {
		try {
			// With a null context the connectivity check is skipped.
			if(mContext != null) {
				if(SSPatcher.isNetworkAvailable(mContext) == false) {
					throw new IllegalStateException("Network is not available");
				}
			}

            Request.Builder builder = new Request.Builder().url(mUrl);
            if(mBodyData != null) {
                builder.post(mBodyData);
            }

            Response response = mHttpClient.newCall(builder.build()).execute();
            // Any non-2xx status counts as a failure. The body is closed before throwing so the
            // connection is released.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new IOException("Unexpected HTTP response: " + response.code() + " " + response.message());
            }

            mRes.handleResponse(true, response.body().string());
		}
		catch(Exception e) {
			SSLog.d("ssapi", String.format("httpRequest exception : %s", e.getMessage()));
			try {
				mRes.handleResponse(false, null);
			}
			catch(Exception e2) { 
				
			}
		}
		
		return null;
	}	

}
