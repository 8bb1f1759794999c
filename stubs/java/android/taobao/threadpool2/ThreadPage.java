// Stand-in for the library's thread page: a queue of tasks of which at most setSimulTask run at once on ThreadPool.
package android.taobao.threadpool2;

import java.util.LinkedList;

public class ThreadPage {
	private final LinkedList<Runnable> waiting = new LinkedList<Runnable>();
	private int simulTask = 1;
	private int running;

	/** The priority is accepted as callers give it; tasks start in the order they are executed. */
	public ThreadPage(int priority) {
		ThreadPool.getInstance().register(this);
	}

	public synchronized void setSimulTask(int count) {
		simulTask = count;
		startWaiting();
	}

	public synchronized void execute(Runnable task, int priority) {
		waiting.add(task);
		startWaiting();
	}

	private void startWaiting() {
		while (running < simulTask && !waiting.isEmpty()) {
			final Runnable task = waiting.removeFirst();
			running++;
			ThreadPool.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					try {
						task.run();
					} finally {
						finished();
					}
				}
			});
		}
	}

	private synchronized void finished() {
		running--;
		startWaiting();
	}
}
