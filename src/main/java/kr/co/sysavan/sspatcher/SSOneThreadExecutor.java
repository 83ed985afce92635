/*
 * A ThreadPoolExecutor fixed at one core and one maximum thread over an unbounded queue, so tasks
 * wait in line instead of being rejected and run one at a time.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One named worker thread that runs its tasks in submission order.
 */
public class SSOneThreadExecutor extends ThreadPoolExecutor {

	private static class NamedThreadFactory implements ThreadFactory {
		private final String mName;

		NamedThreadFactory(String name) {
			mName = name;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, mName);
			// Daemon, so an idle worker never keeps the JVM alive.
			t.setDaemon(true);
			return t;
		}
	}

	public SSOneThreadExecutor() {
		this("SSOneThreadExecutor");
	}

	public SSOneThreadExecutor(String name) {
		// The zero keep-alive has no effect, since core threads don't time out by default; once
		// started, the thread stays.
		super(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(name));
	}
}
