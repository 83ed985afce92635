/*
 * Wraps a FutureTask: execute calls onPreExecute, stores the params and hands the future to the
 * executor. The callable runs doInBackground and posts the finish; the future's done hook posts it
 * instead when the callable never ran. The cancelled flag is read only when the posted finish
 * runs, and that picks onCancelled or onPostExecute.
 */
package kr.co.sysavan.sspatcher;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AsyncTask-like task run on the executor given to execute. onPreExecute runs on the caller's
 * thread; progress, result and cancellation callbacks run on the main looper, whatever thread made
 * the task. Progress is delivered even after cancel, and onCancelled replaces onPostExecute once
 * doInBackground has returned (or at once if it never started).
 */
public abstract class SSAsyncTask<Params, Progress, Result> {
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private final AtomicBoolean mCancelled = new AtomicBoolean();
	private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
	private volatile Params[] mParams;

	private final FutureTask<Result> mFuture = new FutureTask<Result>(new Callable<Result>() {
		@Override
		public Result call() throws Exception {
			// Set first so that done(), which runs after call returns, won't post a second finish.
			mTaskInvoked.set(true);
			Result result = null;
			try {
				result = doInBackground(mParams);
			} catch (RuntimeException e) {
				// A RuntimeException counts as cancellation: onCancelled runs, isCancelled turns
				// true, and get rethrows it wrapped in ExecutionException.
				mCancelled.set(true);
				throw e;
			} finally {
				postFinish(result);
			}
			return result;
		}
	}) {
		@Override
		protected void done() {
			// Reached only when cancel came before the callable started; mCancelled is then
			// already true, so the posted finish calls onCancelled.
			if (!mTaskInvoked.get())
				postFinish(null);
		}
	};

	@SuppressWarnings("unchecked")
	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	@SuppressWarnings("unchecked")
	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	@SafeVarargs
	public final SSAsyncTask<Params, Progress, Result> execute(Executor exec, Params... params) {
		onPreExecute();
		// mParams is volatile, so the worker thread sees the params stored here.
		mParams = params;
		// A FutureTask runs at most once, so a second execute repeats onPreExecute but never
		// doInBackground.
		exec.execute(mFuture);
		return this;
	}

	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		sMainHandler.post(new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(values);
			}
		});
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled.set(true);
		// The flag is set before the future is cancelled, so a finish posted at any point sees it.
		return mFuture.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	public final Result get() throws InterruptedException, ExecutionException {
		return mFuture.get();
	}

	public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return mFuture.get(timeout, unit);
	}

	private void postFinish(final Result result) {
		sMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isCancelled())
					onCancelled();
				else
					onPostExecute(result);
			}
		});
	}

	/**
	 * A task without parameters, progress or result.
	 */
	public static abstract class SSAsyncTaskSimple extends SSAsyncTask<Void, Void, Void> {
		protected abstract void doInBackground();

		@Override
		protected final Void doInBackground(Void... params) {
			// Bridges the varargs form to the no-argument one; always returns null.
			doInBackground();
			return null;
		}
	}
}
