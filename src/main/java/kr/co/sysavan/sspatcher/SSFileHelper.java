/*
 * Builds paths under shared external storage, app-private external storage and internal storage,
 * and checks whether shared storage can be used. It also reads, writes, copies, hashes and
 * classifies files. Every call that needs a context goes through one shared app context, fetched
 * when the class is initialized. Most methods report failure by logging and returning null or
 * false, but the text helpers wrap charset errors in IllegalStateException. Text writes go through
 * writeBytesToFile, and text reads go through readBytesFromFile.
 */
package kr.co.sysavan.sspatcher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class SSFileHelper {
    private static final String TAG = "sspatcher_ssfilehelper";
    /**
     * Permission checks, directory lookups and raw resource reads all go through this instance.
     */
    static private SSSharedAppContext gContext = SSSharedAppContext.sharedInstance();

    /**
     * The private constructor keeps the class static-only.
     */
    private SSFileHelper() {
    }

    /**
     * Joins with one slash and then collapses doubled slashes, so ("/data/files/", "a.txt")
     * becomes "/data/files//a.txt" and then "/data/files/a.txt". A null b gives a trailing slash,
     * "/data/files/".
     */
    static public String safeMergePath(String a, String b) {
        return (a + "/" + (b == null ? "" : b)).replace("//", "/");
    }

    /**
     * Resolves against the root of shared external storage, without checking whether the file
     * exists or whether permission is granted.
     */
    static public File getSharedExternalFile(String file) {
        String path = safeMergePath(Environment.getExternalStorageDirectory().getAbsolutePath(), file);
        return new File(path);
    }

    /**
     * 외부 스토리지에 접근할 수 있는 상태인지를 반환한다.
     * 
     * - 외부 스토리지에 접근할 수 있으려면 두가지 조건을 모두 만족해야 한다.<br/>
     *     1. 안드로이드 매니페스트에 android.permission.WRITE_EXTERNAL_STORAGE 권한 설정이 되어있어야 한다.<br/>
     *     2. 외부 스토리지의 미디어 상태가 mounted 인 상태여야 한다.<br/>
     */
    @SuppressWarnings("PointlessBooleanExpression")
    static public boolean checkSharedExternalStorageAvailable() {
        // Both checks must pass, and && skips reading the mount state when the permission check
        // fails.
        return (checkSharedExternalStoragePermission() == true && checkSharedExternalStorageMounted() == true);
    }

    static public boolean checkSharedExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        return (Environment.MEDIA_MOUNTED.equals(state) == true);
    }

    static public boolean checkSharedExternalStoragePermission() {
        boolean ret = false;

        // Below API 23 permissions are granted at install, so Context.checkPermission is asked
        // about this process's pid and uid. Both results start as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            int perm0 = PackageManager.PERMISSION_GRANTED;
            int perm1 = PackageManager.PERMISSION_GRANTED;

            try {
                perm0 = gContext.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid());

                // READ_EXTERNAL_STORAGE exists only from API 16, so on older versions perm1 keeps
                // its granted default and only the write permission decides.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    perm1 = gContext.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid());
                }
            } catch (Exception e) {
                SSLog.e(TAG, "", e);
            }

            // 권한이 있으면 0이 반환된다.
            ret = (perm0 == PackageManager.PERMISSION_GRANTED && perm1 == PackageManager.PERMISSION_GRANTED);
        } else {
            // From API 23 only the runtime grant of the write permission decides; the read
            // permission is not checked.
            int perm0 = gContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ret = (perm0 == PackageManager.PERMISSION_GRANTED);
        }
        return ret;
    }

    static public File getPrivateExternalFile(String file) {
        String path = safeMergePath(gContext.getExternalFilesDir(null).getAbsolutePath(), file);
        return new File(path);
    }

    static public File getPrivateLocalFile(String file) {
        String path = safeMergePath(gContext.getFilesDir().getAbsolutePath(), file);
        return new File(path);
    }

    /**
     * Returns the lowercase hex MD5 of the file's contents, or null when the file does not exist
     * or reading fails.
     */
    static public String getMD5(File file) {
        String ret = null;

        try {
            if (file.exists() == true) {
                InputStream is = new FileInputStream(file);
                MessageDigest md = MessageDigest.getInstance("MD5");
                DigestInputStream dis = new DigestInputStream(is, md);

                // Reading through the DigestInputStream feeds every byte into md, so the loop body
                // is empty; only the digest matters.
                byte[] buffer = new byte[8192];
                while (dis.read(buffer) != -1) ;

                is.close();

                byte[] array = md.digest();
                // Signum 1 makes BigInteger treat the digest as unsigned, and %032x pads with
                // leading zeros, so a digest that starts with zero bytes still gives 32
                // characters.
                ret = String.format("%032x", new BigInteger(1, array));
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return ret;
    }

    /**
     * Creates missing parent directories and then overwrites the file with buffer. Returns true
     * only when the write and the close both succeed.
     */
    static public boolean writeBytesToFile(File file, byte[] buffer) {
        boolean ret = false;
        FileOutputStream os = null;

        File parent = file.getParentFile();
        boolean mkdirs = parent.mkdirs();

        // 디렉토리가 없는경우 생성하는지를 확인한다.
        if (mkdirs != true && parent.isDirectory() != true) {
            Log.e(TAG, "Failed to create the directory : " + parent.getAbsolutePath());
        }

        try {
            os = new FileOutputStream(file);
            os.write(buffer);
            os.close();
            ret = true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            // Closing again in finally releases the stream when the write failed; after a
            // successful close, the second close does nothing.
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ignored) {
            }
        }
        return ret;
    }

    static public boolean writeTextToFile(File file, String text) {
        return writeTextToFile(file, text, "UTF-8");
    }

    /**
     * An unknown charset name throws IllegalStateException, while I/O failures return false.
     */
    static public boolean writeTextToFile(File file, String text, String charset) {
        try {
            byte[] buffer = text.getBytes(charset);
            return writeBytesToFile(file, buffer);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null for an empty or missing file, since File.length gives 0 for both, and null on
     * read errors.
     */
    static public byte[] readBytesFromFile(File file) {
        byte[] ret = null;
        FileInputStream is = null;

        int size = (int) file.length();

        if (size <= 0) {
            return null;
        }

        try {
            ret = new byte[size];
            is = new FileInputStream(file);
            is.read(ret);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            ret = null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
        }
        return ret;
    }

    static public String readTextFromFile(File file) {
        return readTextFromFile(file, "UTF-8");
    }

    /**
     * A null byte result passes through as null; only a bad charset name throws.
     */
    static public String readTextFromFile(File file, String charset) {
        String ret = null;
        byte[] buffer = readBytesFromFile(file);
        if (buffer != null) {
            try {
                ret = new String(buffer, charset);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return ret;
    }

    /**
     * Reads a raw resource by id into a buffer sized by available(). Returns null when the
     * resource cannot be opened or read.
     */
    static public byte[] readBytesFromRaw(int id) {
        byte[] buffer = null;
        InputStream is = null;

        try {
            is = gContext.getResources().openRawResource(id);
            buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
        } catch (Exception e) {
            Log.e(TAG, "", e);
            buffer = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
        return buffer;
    }

    @SuppressLint("UsableSpace")
    public static long getFreeUsableSpaceSize(File path) {
        long ret;

        // Before API 9 File.getUsableSpace is not available, so available blocks times block size
        // is used. The long cast before multiplying avoids int overflow: 3,000,000 blocks of 4096
        // bytes is 12,288,000,000 bytes, beyond int range.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            StatFs stat = new StatFs(path.getAbsolutePath());
            ret = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } else {
            ret = path.getUsableSpace();
        }
        return ret;
    }

    /**
     * Uses the same version split as getFreeUsableSpaceSize but counts all blocks, not only
     * available ones.
     */
    static public long getTotalSpaceSize(File path) {
        long ret;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            StatFs stat = new StatFs(path.getAbsolutePath());
            ret = (long) stat.getBlockCount() * stat.getBlockSize();
        } else {
            ret = path.getTotalSpace();
        }
        return ret;
    }

    /**
     * The destination comes first. Returns false without copying when either file is null, src is
     * missing, or dst has no parent or its parent does not exist. Unlike writeBytesToFile, it
     * never creates directories.
     */
    public static boolean copyFile(File dst, File src) {
        boolean ret = false;

        if (dst == null) {
            return ret;
        }

        if (src == null) {
            return ret;
        }

        if (src.exists() == false) {
            return ret;
        }

        File parent = dst.getParentFile();
        if (parent == null) {
            return ret;
        }

        if (parent.exists() == false) {
            Log.e(TAG, "coptFile : not exist parent directory : " + parent.getPath());
            return ret;
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // Copies from position 0 through the current size of src directly between the
            // channels.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            ret = true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            // Each channel is closed in its own try, so a failure closing the input still lets the
            // output be closed.
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (Exception ignored) {
                }
            }
            
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (Exception ignored) {
                }
            }
        }
        return ret;
    }

    /**
     * Takes the text after the last dot as the extension and looks it up in MimeTypeMap. With no
     * dot the whole string is used, so "pdf" yields the PDF type. Returns null for an empty path
     * or an unknown extension.
     */
    public static String getMimeTypeFromPath(String path) {
        if (TextUtils.isEmpty(path)) return null;

        int idx = path.lastIndexOf('.');
        String ext = (idx >= 0) ? path.substring(idx + 1) : path;
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : null;
    }

    public static String getMimeTypeFromFile(File file) {
        // Passes only the name, so dots in directory names do not affect the extension; a null
        // file gives null.
        return file == null ? null : getMimeTypeFromPath(file.getName());
    }
}
