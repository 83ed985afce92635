package kr.co.sysavan.sspatcher;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A helper class of File IO.
 */
@Deprecated
public class FileHelper  {
	/**
	 * Created on the first inst() call, and every caller then shares that one instance.
	 */
	private static FileHelper mInst = null;
	private SSSharedAppContext mApp = SSSharedAppContext.sharedInstance();
	
	public static FileHelper inst(){
		if (mInst == null){
			mInst = new FileHelper();
		}
		return mInst;
	}
	
	public void setApplication(Application app){
		SSSharedAppContext.initialize(app);
	}
	
	// *************************************************************
	// PATH Operation (internal, external). 
	// *************************************************************
	
	
	/**
	 * External Directory를 생성한다.
	 * @param dirname
	 * @return
	 */
	@Deprecated
	public boolean createExternalPath(String dirname){		
		// An empty file name makes this resolve the directory path itself.
		String strTarget = convertToExternalFilePath(dirname, "");
		File targetdir = new File(strTarget);
		
		// Any existing path counts as success. Otherwise the result is whatever mkdirs reports.
		if (!targetdir.exists()){
			return targetdir.mkdirs();
		}
		else {
			return true;
		}
	}
	
	/**
	 * Local folder를 생성한다.
	 * @param dirname
	 * @return
	 */
	@Deprecated
	public boolean createLocalPath(String dirname){
		String strTarget = convertToLocalFilePath(dirname);
		File targetdir = new File(strTarget);
		
		if (!targetdir.exists()){
			return targetdir.mkdirs();
		}
		else {
			return true;
		}
	}
	
	/**
	 * External file path를 얻는다.
	 * '#'로 시작하는 경로는 '#'를 뺀 절대 경로로 사용한다.
	 * @param dir
	 * @param fileName
	 * @return
	 */
	@Deprecated
	public String convertToExternalFilePath(String dir, String fileName){
		String relPath = SSFileHelper.safeMergePath(dir, fileName);
		String strRelPath;

		// The '#' test runs on the merged path. With '#', the rest of the path is used as given,
		// with no storage root prepended, e.g. "#/data/x" gives "/data/x".
		if (relPath.startsWith("#")) {
			strRelPath = relPath.substring(1);
		} else {
			// The same relative name resolves under shared external storage below API 23 and under
			// the app-private external directory from 23 on. Files written on one side are not
			// found on the other.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				strRelPath = SSFileHelper.getSharedExternalFile(relPath).getAbsolutePath();
			} else {
				strRelPath = SSFileHelper.getPrivateExternalFile(relPath).getAbsolutePath();
			}
		}
		return strRelPath;		
	}

	/**
	 * Local file path를 얻는다.
	 * @param path
	 * @return
	 */
	@Deprecated
	public String convertToLocalFilePath(String path){
		return SSFileHelper.getPrivateLocalFile(path).getAbsolutePath();
	}
	
	/**
	 * External file을 삭제한다.
	 * @param dir
	 * @param fileName
	 * @return
	 */
	@Deprecated
	public boolean deleteFileInExternal(String dir, String fileName){
		String path = convertToExternalFilePath(dir, fileName);
		
		// Returns false both when the file is absent and when the delete fails.
		boolean bDeleted = false;
		File file = new File(path);
		if (file.exists()){
			bDeleted = file.delete();
		}
		
		return bDeleted; 
	}
	
	/**
	 * Local file을 삭제한다.
	 * @param fileName
	 * @return
	 */
	@Deprecated
	public boolean deleteFileInLocal(String fileName){
		String path = convertToLocalFilePath(fileName);
		
		boolean bDeleted = false;
		File file = new File(path);
		if (file.exists()){
			bDeleted = file.delete();
		}
		
		return bDeleted; 
	}		
	
	/**
	 * 64bit 값을 32bit로 변환한다.
	 * @param bytes
	 * @return
	 */
	@Deprecated
	public int safeLongToInt(long bytes) {
         // The round-trip cast detects loss, e.g. 3000000000L becomes a negative int, so it
         // throws.
         if ((int)bytes != bytes) {
             throw new IllegalArgumentException(bytes
                     + " cannot be cast to int without changing its value.");
         }
         return (int)bytes;
     }	
	
	/**
	 * Local 파일의 존재 여부를 확인.
	 * @param filename
	 * @return
	 */
	@Deprecated
	public boolean checkFileExistInLocal(String filename){
		String strTarget = convertToLocalFilePath(filename);
		File file = new File(strTarget);
		
		return file.exists();
	}
	
	/**
	 * External 파일의 존재 여부를 확인.
	 * @param dir
	 * @param filename
	 * @return
	 */
	@Deprecated
	public boolean checkFileExistInExternal(String dir, String filename){
		String strTarget = convertToExternalFilePath(dir, filename);
		File file = new File(strTarget);
		
		return file.exists();
	}
	
	/**
	 * External file size를 구한다.
	 * @param dir
	 * @param filename
	 * @return
	 */
	@Deprecated
	public int getFileSizeInExternal(String dir, String filename){
		String strTarget = convertToExternalFilePath(dir, filename);
		File file = new File(strTarget);
		// A missing file reports 0. A file over Integer.MAX_VALUE bytes (about 2 GiB) throws
		// IllegalArgumentException instead.
		if (file.exists() == true){
			return safeLongToInt(file.length());
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Local file size를 구한다.
	 * @param filename
	 * @return
	 */
	@Deprecated
	public int getFileSizeInLocal(String filename){
		String strTarget = convertToLocalFilePath(filename);
		File file = new File(strTarget);
		if (file.exists() == true){
			return safeLongToInt(file.length());
		}
		else {
			return 0;
		}
	}	
	
	
	// *************************************************************
	// I/O operation (internal device memory)
	// *************************************************************
	
	/**
	 * byte array data를 binary파일에 쓴다.
	 * @param buffer
	 * @param filename
	 * @return true - 파일에 정상적으로 데이터를 쓰면 true를 리턴한다.
	 * false - 파일에 데이터를 쓰는데 에러가 발생하거나, 데이터가 없는 경우 false를 리턴한다. 
	 */
	@Deprecated
	public boolean writeFileToLocal(byte[] buffer, String filename){
		String strTarget = convertToLocalFilePath(filename);
		return SSFileHelper.writeBytesToFile(new File(strTarget), buffer);
	}		

	
	/**
	 * raw folder에 포함된 text를 읽는다.
	 * @param iResourceId
	 * @return
	 */
	@Deprecated
	public String readTextFileFromRawResource(int iResourceId){
		String szData = null;
		
		if (mApp != null){
			byte[] btRaw = SSFileHelper.readBytesFromRaw(iResourceId);
			if (btRaw != null){
				// Decodes with the platform default charset. A missing resource or missing app
				// context gives null.
				szData = new String(btRaw);
			}
		}
		
		return szData;
	}
	
	/**
	 * text 파일에 쓴다.
	 * @param txt
	 * @param filename
	 * @return
	 */
	@Deprecated
	public boolean writeTextFileToLocal(String txt, String filename){
		// Encodes with the platform default charset, while readTextFileFromLocal decodes as UTF-8.
		byte[] buffer = txt.getBytes();
		return writeFileToLocal(buffer, filename);
	}		
	
	/**
	 * external storage가 mount되어 있는지 확인한다.
	 */
	@Deprecated
	public boolean checkExternalStorageAvailable() {
		boolean isAvailable = false;
		        
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts. A read-only mount reports false.
		if (Environment.MEDIA_MOUNTED.equals(state)){
		        // We can read and write the media
		        isAvailable = true;
		} else {
		        // Something else is wrong. It may be one of many other states, but all we need
		        //  to know is we can neither read nor write
		        isAvailable = false;
		}
		
		return isAvailable;
	}	
	
	/**
	 * Internal memory의 남은 용량을 byte단위로 얻는다.
	 * @return
	 */
	@Deprecated
	@SuppressLint("NewApi")
	public long getStorageSizeFromLocal(){
		StatFs stat = new StatFs(mApp.getFilesDir().getAbsolutePath());
		// Before API 18 only the int getters exist. Both are widened to long before multiplying,
		// since e.g. 1,000,000 blocks * 4096 bytes = 4,096,000,000 overflows int.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();	
		}
		else {
			return stat.getAvailableBytes();	
		}	 		
	}	
	
	/**
	 * External 남은 용량을 byte단위로 얻는다.
	 * @return
	 */
	@Deprecated
	@SuppressLint("NewApi")
	public long getStorageSizeFromExternal(){
		// getExternalFilesDir returns null when shared storage is unavailable, so this needs
		// mounted external storage.
		StatFs stat = new StatFs(mApp.getExternalFilesDir(null).getAbsolutePath());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();	
		}
		else {
			return stat.getAvailableBytes();	
		}	 		
	}		

	@Deprecated
	public String readTextFileFromLocalWithEncoding(String fileName, String encode){
		String szData = "";
		
		byte[]buffer = readFileFromLocal(fileName);
		// A missing file, an empty file and an unknown encoding all yield "" rather than null.
		if (buffer != null && buffer.length > 0){
			try{
				szData = new String(buffer, encode);
			} catch(Exception e){
				Log.e("ssfilehelper", "", e);
			}			
		}
		
		
		return szData;		
	}
	
	/**
	 * Local file을 읽어서 return한다.
	 * @param fileName
	 * @return
	 */
	@Deprecated
	public byte[] readFileFromLocal(String fileName){
		byte[] bufOut = null;
		
		int iFileSize = getFileSizeInLocal(fileName);
		// A missing or empty file returns null, never a zero-length array.
		if (iFileSize <= 0){
			return bufOut;
		}
		
		FileInputStream fis = null;
		bufOut = new byte[iFileSize];
		// The buffer is sized from the file length taken just above. A file that cannot be opened or
		// read returns null.
		try{
			fis = mApp.openFileInput(fileName);
			fis.read(bufOut);
		} catch (Exception e){			
			bufOut = null;
		} finally {
			if (fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bufOut;		
	}	
	
	/**
	 * local의 파일을 text 형태로 읽는다.
	 * @param fileName
	 * @return
	 */
	@Deprecated
	public String readTextFileFromLocal(String fileName){
		return readTextFileFromLocalWithEncoding(fileName, "UTF-8");
	}
	
	/**
	 * external MD5
	 * @param dir
	 * @param filename
	 * @return
	 */
	@Deprecated
	public String getMD5InExternal(String dir, String filename){
		String strTarget = convertToExternalFilePath(dir, filename);
		String szMd5 = SSFileHelper.getMD5(new File(strTarget));
		
		// A null digest becomes "" so callers can compare without a null check.
		if (szMd5 == null){
			szMd5 = "";
		}
		
		return szMd5;		
	}
	
	/**
	 * internal MD5
	 * @param filename
	 * @return
	 */
	@Deprecated
	public String getMD5InLocal(String filename){
		String strTarget = convertToLocalFilePath(filename);
		String szMd5 = SSFileHelper.getMD5(new File(strTarget));
		
		if (szMd5 == null){
			szMd5 = "";
		}		
		
		return szMd5;
	}
}
