/*
 * Robolectric tests for SSAsyncTask that run doInBackground on an SSOneThreadExecutor and check
 * that progress, result and cancellation callbacks reach the main looper. Every callback appends a
 * line to the shared events list, and each test compares the whole list as one string, so the
 * order of the callbacks is part of what is checked. Because get() returning does not mean the
 * main-looper callbacks have already run, both tests wait on the events list before comparing it.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSAsyncTaskTest {
    /**
     * Callbacks append here and the test thread reads it, so a synchronized list keeps appends and
     * toString from interleaving.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void progressAndResultArriveOnTheMainLooperFromAnyCreatingThread() throws Exception {
        // A one-element array lets the lambda on the creator thread hand the task back, since a
        // captured local must be effectively final.
        final SSAsyncTask<String, Integer, String>[] task = new SSAsyncTask[1];
        // The task is built on a plain Thread that has no Looper of its own, so main-looper
        // delivery shows the callbacks do not depend on the creating thread.
        Thread creator = new Thread(() -> task[0] = new SSAsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                publishProgress(50);
                return params[0] + "!";
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                events.add("progress " + values[0] + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            protected void onPostExecute(String result) {
                events.add("result " + result + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        creator.start();
        // Joining before execute guarantees task[0] is set and visible to this thread.
        creator.join();
        task[0].execute(new SSOneThreadExecutor("test"), "done");

        // get blocks for up to 5 s on the doInBackground return: "done" + "!" gives "done!".
        assertEquals("done!", task[0].get(5, TimeUnit.SECONDS));
        TestHost.waitFor(events, "result");
        // Progress must be recorded before the result, and both on the main looper.
        assertEquals("[progress 50 main=true, result done! main=true]", events.toString());
    }

    @Test
    public void cancelEndsInOnCancelledAfterTheWorkAndKeepsDeliveringProgress() throws Exception {
        // The latch makes cancel happen only once doInBackground is running, not before the work
        // starts.
        final CountDownLatch started = new CountDownLatch(1);
        SSAsyncTask<Void, String, String> task = new SSAsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                started.countDown();
                // cancel(false) does not interrupt the worker, so polling isCancelled is the only
                // way out of this loop.
                while (!isCancelled())
                    Thread.yield();
                // Progress published after cancel is still expected to be delivered.
                publishProgress("after cancel");
                return "unused";
            }

            @Override
            protected void onProgressUpdate(String... values) {
                events.add(values[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                events.add("post");
            }

            @Override
            protected void onCancelled() {
                events.add("cancelled");
            }
        };
        task.execute(new SSOneThreadExecutor("test"));
        // The await result is ignored, so after 5 s the test cancels regardless.
        started.await(5, TimeUnit.SECONDS);
        task.cancel(false);
        assertTrue(task.isCancelled());
        try {
            // get throws CancellationException even though doInBackground goes on to return
            // "unused".
            task.get();
            fail("get after cancel");
        } catch (CancellationException expected) {
        }
        TestHost.waitFor(events, "cancelled");
        // "post" never appears: onCancelled replaces onPostExecute and comes after the late
        // progress.
        assertEquals("[after cancel, cancelled]", events.toString());
    }
}
