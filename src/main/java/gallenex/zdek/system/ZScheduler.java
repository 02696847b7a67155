/*
 * Uses the ScheduledThreadPoolExecutor timing machinery but runs task bodies on a separate
 * ThreadPoolExecutor. decorateTask wraps each scheduled task. When the delay expires, the wrapper
 * appends the real task to a FIFO list and submits a worker runnable. That worker takes the head
 * of the list and runs it, timed by mCallMonitor. Two shared instances, a default pool and a
 * document-generation pool, are built at class load from ZDekProperties values.
 */
package gallenex.zdek.system;

import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import gallenex.zdek.QuickLock;
import gallenex.zdek.ZDekProperties;

public class ZScheduler extends ScheduledThreadPoolExecutor {
	private ThreadPoolExecutor mExecutor;
	private LinkedList<RunnableScheduledFuture<?>> mTaskQueue = new LinkedList<>();
	private QuickLock mLock = new QuickLock();
	private MonitoredConcurrentEvent mCallMonitor;
	private static ZScheduler smScheduler = new ZScheduler("ZDekThreadPool", ZDekProperties.smProperties.mPoolMinThreads.get(5), ZDekProperties.smProperties.mPoolMaxThreads.get(10), ZDekProperties.smProperties.mPoolIdleThreadTimeout.get(60));
	private static ZScheduler smDocGenScheduler = new ZScheduler("ZDocGenThreadPool", ZDekProperties.smProperties.mDocGenPoolMinThreads.get(5), ZDekProperties.smProperties.mDocGenPoolMaxThreads.get(10), ZDekProperties.smProperties.mDocGenPoolIdleThreadTimeout.get(60));

	public static ZScheduler getDefault() {
		return smScheduler;
	}
	
	public static ZScheduler getDocGenPool() {
		return smDocGenScheduler;
	}
	
	public ZScheduler(String poolName, int minThreads, int maxThreads, int idleThreadTimeout) {
		// The two core threads only fire the wrappers; the work itself runs in mExecutor.
		super(2);
		mCallMonitor = new MonitoredConcurrentEvent(poolName + ".ThreadRun", TimeUnit.MILLISECONDS, 60);
		// The hand-off queue holds twice the maximum thread count. When the queue and all threads
		// are busy, CallerRunsPolicy makes the firing scheduler thread run the worker itself.
		ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(maxThreads*2);
		mExecutor = new ThreadPoolExecutor(minThreads, maxThreads, idleThreadTimeout, TimeUnit.SECONDS, queue, new ThreadPoolExecutor.CallerRunsPolicy());
	}
	
	@Override
	protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task) {
		return new RunnableScheduledFuture<V>() {
			@Override
			public void run() {
				putTaskInQueue(task);
				mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						executeFirstTaskInQueue();
					}
				});
			}

			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				// The remaining methods delegate to the original task, so delay ordering,
				// cancellation and results stay tied to it.
				return task.cancel(mayInterruptIfRunning);
			}

			@Override
			public boolean isCancelled() {
				return task.isCancelled();
			}

			@Override
			public boolean isDone() {
				return task.isDone();
			}

			@Override
			public V get() throws InterruptedException, ExecutionException {
				return task.get();
			}

			@Override
			public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
				return task.get(timeout, unit);
			}

			@Override
			public long getDelay(TimeUnit unit) {
				return task.getDelay(unit);
			}

			@Override
			public int compareTo(Delayed o) {
				return task.compareTo(o);
			}

			@Override
			public boolean isPeriodic() {
				return task.isPeriodic();
			}			
		};
	}
	
	private void putTaskInQueue(RunnableScheduledFuture<?> task) {
		try (QuickLock lock = mLock.lock()) {
			mTaskQueue.addLast(task);
		}
	}
	
	private void executeFirstTaskInQueue() {
		RunnableScheduledFuture<?> firstTask = null;
		try (QuickLock lock = mLock.lock()) {
			// The polled head may be a different task from the one whose firing submitted this
			// runnable; the null check covers an empty list.
			firstTask = mTaskQueue.pollFirst();
		}
		if (firstTask != null) {
			String eventName = "Task";
			// end is called in finally, so the timing is closed even when the task throws.
			long monitoringId = mCallMonitor.start(eventName);
			try {
				firstTask.run();
			}
			finally {
				mCallMonitor.end(monitoringId, eventName);
			}
		}
	};
	
	@Override
	protected void terminated() {
		// The worker pool is shut down only after this scheduler has terminated.
		super.terminated();
		mExecutor.shutdown();
	}
	
}
