/*
 * Downloads one URL over HTTP into memory as a background task and reports the result to a
 * listener. Callers first call setConfig to set the URL, timeouts and retry count, and then run
 * the task. doInBackground makes one or more attempts and stores the body bytes, the response code
 * and the timeout flag in fields. onPostExecute passes that status to the listener, and the body
 * is then read back through getHttpByte or getHttpText. TimingInfo holds how long the last attempt
 * took to get a response and to read its body.
 */
package kr.co.sysavan.sspatcher;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class LiteFileDownloadManager extends SSAsyncTask<Long, Long, Long>{
	public final static int DefaultRetryCount = 1;

	public static final int TimeOutInfinite = 0;
	public static final int TimeOutConnect = 10000;
	public static final int TimeOutRead = 10000;
	
	public static class TimingInfo {
		public long responseTime = 0;
		public long downloadTime = 0;
		
		public long getTotalTime() { return responseTime + downloadTime; }
	}
	
	private String mURL = null;
	private int mConnectTimeoutInMS = TimeOutConnect;
	private int mReadTimeoutInMS = TimeOutRead;
	private OnDownloadCompleteListener mDownloadCompleteListener = null;
	/**
	 * Stays -1 when no HTTP response arrived, for example after a connect timeout or another
	 * exception.
	 */
	private int mResponseCode = -1;
	private boolean mDownloaded = false;
	private boolean mTimeout = false;
	private byte[] mByte = null;
	private boolean mUseGzipRequest = false;
	private int mMaxRetryCount = DefaultRetryCount;
	/**
	 * Counts attempts for the whole life of this instance; setConfig does not reset it.
	 */
	private int mCurrentRetryCount = 0;
	private TimingInfo mTimingInfo = new TimingInfo();
	
	public TimingInfo getTimingInfo() {
		return mTimingInfo;
	}

	public void setConfig(String url){
		setConfig(url, TimeOutConnect, TimeOutRead, DefaultRetryCount);
	}
	
	public void setConfig(String url, int connectTimeoutInMS, int readTimeoutInMS){
		setConfig(url, connectTimeoutInMS, readTimeoutInMS, DefaultRetryCount);
	}
	
	/**
	 * Every setConfig overload ends here, so gzip is always requested after any of them; call
	 * useGzipRequest(false) afterwards to turn it off.
	 */
	public void setConfig(String url, int connectTimeoutInMS, int readTimeoutInMS, int retryCount){
		mURL = url;
		mConnectTimeoutInMS = connectTimeoutInMS;
		mReadTimeoutInMS = readTimeoutInMS;
		
		useGzipRequest(true);
		mMaxRetryCount = retryCount;
	}
	
	public void useGzipRequest(boolean b) {
		mUseGzipRequest = b;
	}
	
	public byte[] getHttpByte(){
		return mByte;
	}
	
	public String getHttpText(){
		return mByte != null ? new String(mByte) : "";
	}
	
	public interface OnDownloadCompleteListener{
		/**
		 * 
		 * @param responseCode HTTP Response Code
		 * @param downloaded 다운로드에 성공하면 True
		 * @param timeout 타임아웃이 발생하면 True
		 */
		void onComplete(int responseCode, Boolean downloaded, Boolean timeout);
	}
	
	public void setOnDownloadCompleteListener(OnDownloadCompleteListener l){
		mDownloadCompleteListener = l;
	}

	/**
	 * Copies the stream in 4 KB chunks until end-of-stream, so the whole body ends up held in
	 * memory.
	 */
	byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (true) {
			int count = in.read(buffer);
			if (count == -1)
				break;
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	@Override
	protected Long doInBackground(Long... params) {
		
		// Each pass is one attempt, and the counter goes up after it, so a maxRetryCount of N
		// allows up to N+1 attempts. With the default of 1, attempt 1 fails, 1<=1 holds and it
		// retries, then the loop stops because 2<=1 is false.
		do{
			Response resp = null;
			InputStream is = null;
			boolean bTimeOut = false;
			int responseCode = -1;
			boolean bDownloaded = false;
			ResponseBody body = null;
			try{
				long time1 = System.currentTimeMillis();
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(mConnectTimeoutInMS, TimeUnit.MILLISECONDS);
				client.setReadTimeout(mReadTimeoutInMS, TimeUnit.MILLISECONDS);

				// FORCE_NETWORK skips any cached copy, so every attempt goes to the server.
				Request.Builder reqBuilder = new Request.Builder().url(mURL).cacheControl(CacheControl.FORCE_NETWORK);
				if (mUseGzipRequest) {
					reqBuilder.addHeader("Accept-Encoding", "gzip");
				}
				Request req = reqBuilder.build();
				resp = client.newCall(req).execute();

				responseCode = resp.code();
				long time2 = System.currentTimeMillis();
				mTimingInfo.responseTime = time2 - time1;

				body = resp.body();
				if (resp.isSuccessful()) {
					is = body.byteStream();
					String strContentEncode = resp.header("Content-Encoding");

					// The body is inflated only when the server labels it gzip; if wrapping the
					// stream fails, the raw stream is read instead.
					if (strContentEncode != null && strContentEncode.equalsIgnoreCase("gzip")) {
						try {
							is = new GZIPInputStream(is);
						} catch(Exception e) {
							SSLog.e("sspatcher", "", e);
						}
					}

					mByte = readFully(is);
					bDownloaded = true;
					mTimingInfo.downloadTime = System.currentTimeMillis() - time2;
				}
			} catch (SocketTimeoutException e){
				// A timeout is reported apart from other failures; those leave both the downloaded
				// and timeout flags false.
				bTimeOut = true;
			} catch(Exception e){
				SSLog.e("sspatcher", "", e);
			}
			finally{
				if (is != null) {
					try {
						is.close();
					} catch(Exception e){
						SSLog.e("sspatcher", "", e);
					}
				}

				if (body != null) {
					try {
						body.close();
					} catch (Exception e) {
						SSLog.e("sspatcher", "", e);
					}
				}
			}
			
			++mCurrentRetryCount;
			
			// These fields are overwritten on every pass, so the listener sees only the final
			// attempt's result.
			mDownloaded = bDownloaded;
			mTimeout = bTimeOut;
			mResponseCode = responseCode;
			if (mDownloaded){
				break;
			}
			
			if (mCurrentRetryCount <= mMaxRetryCount) {
				SSLog.e("sspatcher", String.format(Locale.US, "Retry donwload. (%d/%d) url: %s", mCurrentRetryCount, mMaxRetryCount, mURL));
			}
			
		}while(mCurrentRetryCount <= mMaxRetryCount);
		
		
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Cancelling this task is not supported and shows up as an exception here.
		throw new IllegalStateException("Don't use cancel! Yet implemented ");
	}

	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		
		// The listener gets only status values; the data itself has to be fetched through
		// getHttpByte or getHttpText.
		if (mDownloadCompleteListener != null){
			mDownloadCompleteListener.onComplete(mResponseCode, mDownloaded, mTimeout);	
		}		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
	}
}
