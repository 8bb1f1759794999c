// Stand-in for the library's shared thread pool: daemon threads of a java.util.concurrent pool.
package android.taobao.threadpool2;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadPool {
	private static ThreadPool instance;

	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "threadpool2");
			thread.setDaemon(true);
			return thread;
		}
	});

	/** Pages created in this process; a page stays registered while it is in use. */
	private final Set<ThreadPage> pages = Collections.newSetFromMap(new WeakHashMap<ThreadPage, Boolean>());

	public static synchronized ThreadPool getInstance() {
		if (instance == null) {
			instance = new ThreadPool();
		}
		return instance;
	}

	public synchronized boolean isRegistered(ThreadPage page) {
		return pages.contains(page);
	}

	synchronized void register(ThreadPage page) {
		pages.add(page);
	}

	void execute(Runnable task) {
		executor.execute(task);
	}
}
