/*
 * Drives SSGameContentProxy downloads of a pack that StubServers serves from a temporary folder,
 * and checks the states the native game is told about. setUp writes 200 KiB of seeded random bytes
 * as content/pack.bin, takes their MD5, and starts the servers and TestHost before each test. Each
 * test starts a download and then polls NativeHost.calls through waitForState, which keeps running
 * TestHost until the wanted state appears. Query strings added to URL choose how the server
 * answers, as the comment on the resume test says for ?whole.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import host.NativeHost;
import host.TestHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SSGameContentProxyTest {
    /**
     * 200 * 1024 = 204,800 bytes; the final state's two size fields and the size getters are
     * compared against it.
     */
    static final int SIZE = 200 * 1024;
    static final String URL = "http://fs.patcher.example/content/pack.bin";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    byte[] pack = new byte[SIZE];
    String md5;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        StubServers.patchRoot = tmp.getRoot().toPath();
        // Seed 7 gives the same bytes on every run, so the checksum is stable.
        new Random(7).nextBytes(pack);
        File file = new File(tmp.getRoot(), "content/pack.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), pack);
        // Signum 1 keeps the digest positive and %032x pads with leading zeros, so a digest whose
        // first byte is 0x0f still gives 32 hex digits starting "0f".
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(pack)));
        TestHost.start();
    }

    /** The native game's last download state for url, once it is status. */
    static String waitForState(String url, int status) {
        // A call must match both this prefix and the ", status)" suffix, so waiting for 2 never
        // accepts a state ending ", 12)".
        String prefix = "onSSGameContentProxyDownloadState(" + url + ", ";
        // Up to 1500 rounds of one scan followed by TestHost.run(10); on timeout the error lists
        // every recorded call.
        for (int i = 0; i < 1500; i++) {
            // The scan holds the list's monitor, and the host runs only after the monitor is
            // released.
            synchronized (NativeHost.calls) {
                for (String c : NativeHost.calls)
                    if (c.startsWith(prefix) && c.endsWith(", " + status + ")"))
                        return c;
            }
            TestHost.run(10);
        }
        throw new AssertionError("no state " + status + " in " + NativeHost.calls);
    }

    @Test
    public void aDownloadReportsProgressAndFinishesWithTheFileInPlace() throws Exception {
        assertTrue(SSGameContentProxy.download(URL, md5, true));
        // A finished download reports the full size twice with state 2, and some earlier call
        // carried state 1.
        assertEquals("onSSGameContentProxyDownloadState(" + URL + ", " + SIZE + ", " + SIZE + ", 2)", waitForState(URL, 2));
        assertTrue(NativeHost.calls.toString().contains(", 1)"));
        assertEquals(SIZE, SSGameContentProxy.getContentSize(URL));
        assertEquals(SIZE, SSGameContentProxy.getDonwloadedSize(URL));
        File file = new File(SSGameContentProxy.getFilePathFromUrl(URL));
        // The local name joins the URL's path segments with an underscore: content/pack.bin
        // becomes content_pack.bin.
        assertEquals("content_pack.bin", file.getName());
        assertTrue(java.util.Arrays.equals(pack, Files.readAllBytes(file.toPath())));

        NativeHost.calls.clear();
        // The file is already complete, so the second request reports 1, 1 with state 3 instead of
        // fetching again.
        SSGameContentProxy.download(URL, md5, true);
        assertEquals("onSSGameContentProxyDownloadState(" + URL + ", 1, 1, 3)", waitForState(URL, 3));

        assertTrue(SSGameContentProxy.deleteFile(URL));
        // A second delete finds nothing and returns false, and the content size then reads 0.
        assertFalse(SSGameContentProxy.deleteFile(URL));
        assertEquals(0, SSGameContentProxy.getContentSize(URL));
    }

    @Test
    public void aResumedOrUnsizedDownloadEndsWithTheWholeFile() throws Exception {
        // half a file is there, and the server ignores the Range header
        String whole = URL + "?whole";
        File part = new File(SSGameContentProxy.getFilePathFromUrl(whole));
        part.getParentFile().mkdirs();
        // Half the pack is written where the download will go, so the proxy starts from a partial
        // file.
        Files.write(part.toPath(), java.util.Arrays.copyOf(pack, SIZE / 2));
        SSGameContentProxy.download(whole, md5, true);
        waitForState(whole, 2);
        assertTrue(java.util.Arrays.equals(pack, Files.readAllBytes(part.toPath())));

        String unsized = URL + "?unsized";
        // deleteFile succeeds here, so the unsized URL resolves to the file the previous download
        // left, and this download starts from nothing.
        assertTrue(SSGameContentProxy.deleteFile(unsized));
        SSGameContentProxy.download(unsized, md5, true);
        waitForState(unsized, 2);
    }

    @Test
    public void aWrongChecksumDeletesTheFile() {
        // A checksum other than the pack's makes the download end in state 6.
        SSGameContentProxy.download(URL, "00000000000000000000000000000000", true);
        waitForState(URL, 6);
        assertFalse(new File(SSGameContentProxy.getFilePathFromUrl(URL)).exists());
    }

    @Test
    public void aCancelledDownloadEndsCancelled() {
        String slow = URL + "?chunk=4096";
        SSGameContentProxy.download(slow, md5, true);
        // Cancelling only after a state-1 call makes the cancel land during the transfer.
        waitForState(slow, 1);
        SSGameContentProxy.cancelDownload(slow);
        waitForState(slow, 4);
        // The cancelled state must be the last call recorded, so no progress report follows it.
        String last = NativeHost.calls.get(NativeHost.calls.size() - 1);
        assertTrue(last, last.endsWith(", 4)"));
        assertTrue(SSGameContentProxy.getDonwloadedSize(slow) < SIZE);
    }

    @Test
    public void aMissingFileOrNoNetworkEndsInAnError() {
        String missing = "http://fs.patcher.example/content/nowhere.bin";
        // An empty checksum and false are passed; the missing file must end in state 5 and never
        // reach 2.
        SSGameContentProxy.download(missing, "", false);
        waitForState(missing, 5);
        assertFalse(NativeHost.calls.toString().contains(", 2)"));

        ConnectivityManager cm = (ConnectivityManager) TestHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download fails at once with 1, 1 and state 5.
        shadowOf(cm).setActiveNetworkInfo(null);
        SSGameContentProxy.download(URL, md5, true);
        assertEquals("onSSGameContentProxyDownloadState(" + URL + ", 1, 1, 5)", waitForState(URL, 5));
    }

    @Test
    public void freeSpaceIsMeasuredWhereContentGoes() {
        String root = TestHost.app.getFilesDir().getPath();
        assertTrue(SSGameContentProxy.getFreeSpace() > 0);
        assertTrue(SSGameContentProxy.checkFreeSpace(root, SSGameContentProxy.getFreeSpace(root) - 1));
        // 1L << 40 adds 1,099,511,627,776 bytes to the free space, so the check must fail; an int
        // shift of 40 would wrap to 256.
        assertFalse(SSGameContentProxy.checkFreeSpace(root, SSGameContentProxy.getFreeSpace(root) + (1L << 40)));
    }
}
