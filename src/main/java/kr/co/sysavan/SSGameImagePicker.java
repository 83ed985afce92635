/*
 * Lets the user pick an image from the system picker, asking for a square crop written to a
 * temporary file. It then copies that file to a destination path and reports the path to native
 * code. Before picking, the caller must run setActivity, setTemporaryPath and setQueueMessage. The
 * host activity must pass its activity results to onSSGameImagePickerActivityResult. The launch
 * and the result share mTempFilePath and mDstFilePath, so a second pick before the first returns
 * overwrites them.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SSFileHelper;

public class SSGameImagePicker {
	/**
	 * onSSGameImagePickerActivityResult matches results against this, so it must not be reused for
	 * other requests of the activity.
	 */
	public static int REQCODE_IMAGEPICKER = 1682023;
	/**
	 * A Handler built with no Looper uses the Looper of the thread that first loads this class, so
	 * that thread needs a Looper.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SSGameImagePicker.pickImageToFile(msg.getData());
		}
	};
	
	private static Activity mAct = null;
	private static CommonGLQueueMessage mQueueMessage = null;
	private static int mTag = -1;
	private static ArrayList<String> mArrBtns = new ArrayList<String>(); 
	private static String mPrevData = "";
	private static String mTempPath = "";
	private static String mTempFilePath = "";
	private static String mDstFilePath = "";

	public static void setActivity(Activity act) {
		mAct = act;
	}
	
	public static void setTemporaryPath(String tempPath) {
		mTempPath = tempPath;
		SSFileHelper.getPrivateLocalFile(mTempPath).mkdirs();
	}
	
	public static void setQueueMessage(CommonGLQueueMessage q) {
		mQueueMessage = q;
	}	
	
	public static interface SSGameImagePickerQueueMessage extends CommonGLQueueMessage {
	}	
	
	public static void pickImageToFile(Bundle b) {
		// A fixed file name, so every launch reuses the same temporary file.
		mTempFilePath = SSFileHelper.getPrivateLocalFile(SSFileHelper.safeMergePath(mTempPath, "__temp__image__.jpg")).getAbsolutePath();
		final int cropSize = b.getInt("cropSize");
		File file = new File(mTempFilePath);
		// Deleting and recreating leaves an empty file, so an image from an earlier pick is never
		// copied; a failure to create it is ignored.
		if(file.exists())
			file.delete();
		try {
			file.createNewFile();
		} catch (IOException e) {
			
		}
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType("image/*");
        intent.putExtra("crop", "true");
        // Asks the picker to write a cropCropSize-by-cropSize JPEG with a 1:1 aspect into the
        // temporary file.
        intent.putExtra("output", Uri.fromFile(file));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("outputX", cropSize);
        intent.putExtra("outputY", cropSize);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
		mAct.startActivityForResult(intent, REQCODE_IMAGEPICKER);
		mDstFilePath = b.getString("dstFilename");
	}
	
	/**
	 * Posts to mHandler, so the launch runs on the handler's thread whatever thread calls this.
	 */
	public static void pickImageToFile(String dstFilename, int cropSize) {
		Message m = new Message();
		m.what = 0;
		Bundle bd = new Bundle();
		bd.putString("dstFilename", dstFilename);
		bd.putInt("cropSize", cropSize);
		m.setData(bd);
		mHandler.sendMessage(m);
	}
	
	/**
	 * Copies in 1024-byte chunks; FileOutputStream creates or truncates dst.
	 */
	private static void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	
	public static boolean onSSGameImagePickerActivityResult(int reqCode, final int resCode, Intent data) {
		boolean handled = false;
		// Result code is RESULT_OK only if the user selects an Image
		if(reqCode==REQCODE_IMAGEPICKER) {
			// Returns true only for REQCODE_IMAGEPICKER, so the host can pass other codes on.
			handled = true;
			try {
				// Only a picked image (RESULT_OK) replaces the destination, and only resCode decides
				// whether the destination path or "" is reported.
				File src = new File(mTempFilePath);
				File dst = new File(mDstFilePath);
				if (resCode == Activity.RESULT_OK) {
					if(dst.exists())
						dst.delete();
					copy(src,dst);
				}
				// The temporary file is removed after a copy or a cancel.
				src.delete();
			} catch (IOException e) {
			}

			mQueueMessage.run(new Runnable() {
				
				@Override
				public void run() {
					if (resCode == Activity.RESULT_OK)
						onSSGameImagePickerResult(mDstFilePath);
					else
						onSSGameImagePickerResult("");
				}
			});
		}
		return handled;
	}

	public static native void onSSGameImagePickerResult(String filepath);

	enum Msg {
		ShowMsgBox, MsgBoxMessage
	};	
}
