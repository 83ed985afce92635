/*
 * Downloads one URL into a file under a root path on a background thread, resuming from the bytes
 * already in the file. The file can later be checked against an MD5 checksum. doInBackground opens
 * the file, asks for the missing range and follows redirects. It then checks free space and copies
 * the body, publishing status as it goes. notifyStatus packs each status into publishProgress, and
 * onProgressUpdate unpacks it for the receiver. setRootPath must be called before the task runs,
 * because the file path is built from it. validateCheckSum and getDownloadResult read the finished
 * task's result.
 */
package kr.co.sysavan.ssgamelib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.sspatcher.SSAsyncTask;
import kr.co.sysavan.sspatcher.SSFileHelper;

public class SSDownloadTask extends SSAsyncTask<Long, Long, SSDownloadTask.DownloadResult>
{
	static final String LOGTAG = "SSDownloadTask";

	static final int BUFFER_SIZE = 8192;

	public static final int ConnectionFailed = 0;
	public static final int StorageFailed = 1;
	public enum DownloadStatus {
		None, Pending, Done_GetfileSize, DownloadingNow, Done, Canceled 
	};

	public enum DownloadResult {
		NotFinished, ConnectionFailed, StorageFailed, UnknownFailed, Canceled, Ok
	};

	public interface IOnDownloadTaskReceiver {
		void OnDownloadTaskStatus(SSDownloadTask task, String key, DownloadStatus status, long receivedSize, long totalSize);
	};
	
	private long mTotalFileSize = 0;
	private long mDownloadedVal = 0;
	private URL mDownloadUrl = null;
	
	private HttpURLConnection	mHttpConn = null;
	private InputStream mIS = null;
	private RandomAccessFile mRAFile = null;

	private String mUrlPath = "";
	private String mLocalFileName = "";
	private String mRootPath = "";
	private String mChecksum = "";
	private IOnDownloadTaskReceiver mReceiver = null;
	private DownloadStatus mStatus = DownloadStatus.Pending;
	private String  mRealFilePath = "";	
	/**
	 * Scale for the progress value. With the default 1000, progress moves in steps of a tenth of a
	 * percent.
	 */
	private int mProgressMax = 1000;

	private final String mKey;

	public SSDownloadTask(String key, String url, String fileName, String checksum) {
		super();
		mKey = key;
		mUrlPath = url;
		mLocalFileName = fileName;	
		mChecksum = checksum;
	}
	
	public void setProgressMax(int maxValue) {
		mProgressMax = maxValue;
	}
	
	public String getChecksum() {
		return mChecksum;
	}
	
	public boolean isFileExist() {
		makeFilePath();		
		File f = new File(mRealFilePath);				
		return f.exists();
	}
	
	/**
	 * get() blocks until the task ends. Any exception or a non-Ok result gives false. The file is
	 * deleted only when the download finished Ok but its checksum did not match.
	 */
	public boolean validateCheckSum(boolean deleteIfInvalid) {
		boolean ret = false;
		try {
			if (isCancelled() == false && get() == DownloadResult.Ok) {
				boolean isValid = checkValidFile();
				if (!isValid) {
					if (deleteIfInvalid) {
						File f = new File(mRealFilePath);
						if (f.exists()) {
							f.delete();
						}						
					}
				} else {
					ret = true;
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}
	
	public void makeFilePath() {
		// Collapses the doubled separator, so root "/data/x/" and name "a.bin" give
		// "/data/x/a.bin".
		mRealFilePath = (mRootPath + '/' + mLocalFileName).replace("//", "/");
	}
	
	public boolean checkValidFile() {		
		makeFilePath();
			
		String fileChecksum = getFileChecksum();
		String desiredChecksum = getChecksum();
			
		// An empty checksum on either side fails, and that includes the "" returned when the file
		// cannot be read.
		return (fileChecksum.length() > 0 && desiredChecksum.length() > 0 && fileChecksum.equalsIgnoreCase(desiredChecksum));
	}
	
	public String getFileChecksum() {
		String ret = "";
			
		if (mRealFilePath.length() > 0) {
			try {
				FileInputStream fis = new FileInputStream(mRealFilePath);
				MessageDigest md = MessageDigest.getInstance("MD5");
				
				DigestInputStream dis = new DigestInputStream(fis, md);
				byte[] buffer = new byte[BUFFER_SIZE];
				
				// reading through the digest stream feeds the whole file into md
				while (true) {			
					int readBytes = dis.read(buffer);
					if (readBytes == -1) {
						break;
					}
				}
	
				fis.close();
				
				byte[] result = md.digest();
				
				// Padding to 32 hex digits keeps leading zeros that BigInteger drops, so a digest
				// starting with byte 0x0a yields "0a..." and not "a...".
				ret = String.format("%032x", new BigInteger(1, result));	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}				

		return ret;
	}
	
	public void setDownloadTaskReceiver(IOnDownloadTaskReceiver receiver)
	{
		mReceiver = receiver;
	}
	
	public DownloadStatus getDownloadStatus()
	{
		return mStatus;
	}
	
	public void setRootPath(String rootPath) {
		mRootPath = rootPath;
	}
	
	public String getUrl() {
		return mUrlPath;
	}
	
	@Override
	protected DownloadResult doInBackground(Long... params) {

		DownloadResult ret = DownloadResult.Ok;
		
		if (this.isCancelled()) {
			ret = DownloadResult.Canceled;
		} else {
			try {				
				makeFilePath();				
				// Opening in "rw" creates the file if it is missing, and its existing length is
				// taken as bytes already received.
				mRAFile = new RandomAccessFile(mRealFilePath, "rw");			
				// resume from what is already on disk
				mDownloadedVal = mRAFile.length();

				String urlPath = mUrlPath;
				// The counter runs 3, 2, 1, 0, so at most four requests are made. Only 301 and 302
				// responses are followed, by reading their Location header.
				for(int maxRedirectCnt = 3; maxRedirectCnt >= 0; ) {
					mDownloadUrl = new URL(urlPath);
					mHttpConn = (HttpURLConnection) mDownloadUrl.openConnection();
					mHttpConn.setConnectTimeout(5000);
					mHttpConn.setReadTimeout(5000);
					mHttpConn.setUseCaches(false);
				
					if (mDownloadedVal > 0) {	
						mRAFile.seek(mDownloadedVal);						
						mHttpConn.addRequestProperty("Range", String.format("bytes=%d-", mDownloadedVal));
					}
				
					mHttpConn.connect();					
					int resCode = mHttpConn.getResponseCode();					
					if (resCode == HttpURLConnection.HTTP_MOVED_PERM || resCode == HttpURLConnection.HTTP_MOVED_TEMP) {
						maxRedirectCnt--;
						urlPath = mHttpConn.getHeaderField("Location");
						if (mHttpConn != null) {												
							mHttpConn.disconnect();
							mHttpConn = null;
						}
					} else {
						break;
					}
				}
				
				// A server that ignores the Range header sends the whole file again: start over.
				if (mDownloadedVal > 0 && mHttpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					mDownloadedVal = 0;
					// setLength(0) also moves the file pointer, which seek had placed at the old
					// length, back to 0, so writing restarts at the start.
					mRAFile.setLength(0);
				}

				int contentLen = mHttpConn.getContentLength();
				// For a partial response the total includes what is on disk. With 1000 bytes
				// stored and a Content-Length of 4000, the total is 5000.
				mTotalFileSize = contentLen + mDownloadedVal;
				mStatus = DownloadStatus.Done_GetfileSize;
				notifyStatus(mStatus, mDownloadedVal,
						mTotalFileSize);

				boolean storageOk = true;
				
				long leftSize = SSFileHelper.getFreeUsableSpaceSize(new File(mRootPath));
				// Only the bytes still to come are compared with free space. A missing
				// Content-Length (-1) always passes.
				if (contentLen > leftSize) {
					storageOk = false;
				}
				
				if (contentLen <= leftSize && storageOk) {
					mTotalFileSize = mHttpConn.getContentLength()
							+ mDownloadedVal;
					mIS = mHttpConn.getInputStream();
				} else {
					ret = DownloadResult.StorageFailed;
				}
			} catch (IOException e) {
				ret = DownloadResult.ConnectionFailed;
			} catch (Exception e) {
				ret = DownloadResult.UnknownFailed;
			}
		}

		if ( ret == DownloadResult.Ok && this.isCancelled() == false) {
		   int readedSize;
		   byte btBuffer[] = new byte[BUFFER_SIZE];

		   int prevPer = -1;

		   while (this.isCancelled() == false) {
		      try {
					readedSize = mIS.read(btBuffer, 0, BUFFER_SIZE);
		         if (readedSize == -1) {
									break;
								}
		         mRAFile.write(btBuffer, 0, readedSize);
		         
		         mDownloadedVal += readedSize;
					// without a Content-Length the total is what has arrived so far
					if (mHttpConn.getContentLength() < 0)
						mTotalFileSize = mDownloadedVal;

					// only report when the scaled progress value changes
					int curPer = (int) ((mDownloadedVal * mProgressMax) / mTotalFileSize);
		         if (curPer != prevPer) {

		            mStatus = DownloadStatus.DownloadingNow;
									notifyStatus(mStatus,
											mDownloadedVal, mTotalFileSize);

		            prevPer = curPer;
		         }

		      } catch (IOException e) {
					ret = DownloadResult.ConnectionFailed;
		         break;
					} catch (Exception e) {
						ret = DownloadResult.UnknownFailed;
		         break;
		      }
		   }
		}

		// Stream, file and connection are closed before Done is reported, so the receiver sees a
		// closed file.
		CleanUp();

		if (this.isCancelled()) {
			ret = DownloadResult.Canceled;
		} else if (ret == DownloadResult.Ok && mDownloadedVal != mTotalFileSize) {
			// Fewer bytes than announced, such as a stream that ended early, are not reported as
			// Ok.
			ret = DownloadResult.UnknownFailed;
		}

		mStatus = DownloadStatus.Done;
		notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);

		return ret;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();

		// Reports Canceled to the receiver with the last counts.
		mStatus = DownloadStatus.Canceled;
		notifyStatus(mStatus, mDownloadedVal, mTotalFileSize);
	}
	
	private void CleanUp() {
		try {
			if (mIS != null) {
				mIS.close();
				mIS = null;
			}
			if (mRAFile != null) {
				mRAFile.close();
				mRAFile = null;
			}				
			if (mHttpConn != null) {
				mHttpConn.disconnect();
				mHttpConn = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void notifyStatus(DownloadStatus status, long receivedSize, long totalSize) {		
		// The status travels as its ordinal. For example, Done_GetfileSize is sent as 2, and
		// onProgressUpdate maps it back with values()[2].
		publishProgress(new Long[]{(long) status.ordinal(), receivedSize, totalSize});
	}
	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		if (mReceiver != null) {
			mReceiver.OnDownloadTaskStatus(this, mKey, DownloadStatus.values()[values[0].intValue()], values[1],
				values[2]);
		}
	}
	
	public DownloadResult getDownloadResult() {
		DownloadResult ret = DownloadResult.NotFinished;
		
		try {
			// A zero timeout does not wait: a task still running throws and gives NotFinished, and
			// a cancelled one gives Canceled.
			ret = get(0, TimeUnit.MICROSECONDS);		
		} catch (CancellationException e) {
			ret = DownloadResult.Canceled;
		} catch (Exception e ) {
			ret = DownloadResult.NotFinished;
		}
		
		return ret;
	}
	
}
