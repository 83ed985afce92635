package kr.co.sysavan.sspatcher;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SSThreadExecutor extends ThreadPoolExecutor {

	private static class DefThreadFactory implements ThreadFactory {
		/**
		 * Static counter, so numbering is shared by all factories, e.g. "SSThreadExecutor #1",
		 * "#2".
		 */
		private static final AtomicInteger mCount = new AtomicInteger(1);

		private final String mName;

		public DefThreadFactory(){
			this("SSThreadExecutor");
		}
		public DefThreadFactory(String name){
			mName = name;
		}
		
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, mName + " #" + mCount.getAndIncrement());
			// slightly below normal priority
			t.setPriority(4);
	        return t;
		}
	}

	private static final int CORE_POOL_SIZE = 3;
	/**
	 * With an unbounded queue the pool never grows beyond the core size, so max equals core. A
	 * zero keep-alive has no effect on core threads.
	 */
	private static final int MAXIMUM_POOL_SIZE = CORE_POOL_SIZE;
	private static final long KEEP_ALIVE = 0;
	
	public SSThreadExecutor() {
		this(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE);
	}

	/**
	 * @param corePoolSize
	 *            core thread pool size. not terminated even after keepAliveMs.
	 * @param maximumPoolSize
	 *            maximum thread pool size.
	 * @param keepAliveMs
	 *            keep-alive time for idle threads beyond the core size
	 */
	public SSThreadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveMs) {
		// The unbounded queue means tasks are never rejected for capacity while the executor runs.
		super(corePoolSize, maximumPoolSize, keepAliveMs, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), new DefThreadFactory());
	}
}
