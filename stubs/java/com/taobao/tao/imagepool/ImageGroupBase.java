// Stand-in for the image pool library's download group (com.taobao.tao.imagepool).
package com.taobao.tao.imagepool;

import android.app.Application;

import java.util.ArrayList;

/**
 * A queue of images owned by one user of the pool. Once started, the pool's workers ask the
 * registered groups for work through scheduleNext, lowest priority number first, and report each
 * result to the listener set here. The pool asks again after every load and whenever
 * ImagePool.groupPriorityChanged is called, so a group calls that when new work arrives.
 */
public abstract class ImageGroupBase implements ImageListener {
	protected int m_priority;
	protected int m_cachePolicy;
	private volatile ImageListener mListener;

	public ImageGroupBase(String name, Application context, int priority, int cachePolicy) {
		m_priority = priority;
		m_cachePolicy = cachePolicy;
	}

	public void setImageListener(ImageListener listener) {
		mListener = listener;
	}

	ImageListener getImageListener() {
		return mListener;
	}

	/** Registers the group with the pool, which starts scheduling it. */
	public void start() {
		ImagePool.instance().addGroup(this);
	}

	public int getCachePolicy() {
		return m_cachePolicy;
	}

	/** Next image to load, or null when the group has nothing to load now. */
	public abstract ScheduleInfo scheduleNext();

	public abstract void clear();

	public abstract void pause();

	public abstract void resume();

	public abstract void deleteImage(String uri);

	public abstract void setURIList(ArrayList uriList);

	public abstract void appendURIList(ArrayList uriList);

	public abstract void appendList(ArrayList list);

	public abstract void setHandlerList(ArrayList handlerList);

	public abstract boolean setActiveWindow(int startPosition, int size);

	public abstract void destroy();
}
