/*
 * Callback that receives the ShareItem that was clicked.
 */
package com.cyrarex.kaka.share;

public interface OnItemClickListener {

	public void onItemClick(ShareItem item);
}
