/*
 * Receives progress updates as a single integer value.
 */
package com.cyrarex.kaka.view;

public interface ProgressNotifer {
	public void notifyProgress(int progress);
							};
