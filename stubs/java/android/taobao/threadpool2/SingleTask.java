// Stand-in for the library's single background task: runs one Runnable on a ThreadPool thread.
package android.taobao.threadpool2;

public class SingleTask {
	private final Runnable task;

	/** The priority is accepted as callers give it; the task starts at once. */
	public SingleTask(Runnable task, int priority) {
		this.task = task;
	}

	public void start() {
		ThreadPool.getInstance().execute(task);
	}
}
