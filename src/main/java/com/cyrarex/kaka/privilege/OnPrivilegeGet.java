/*
 * Single callback that receives the boolean outcome of a privilege search.
 */
package com.cyrarex.kaka.privilege;

public interface OnPrivilegeGet {
	public void onSearchResult(boolean success);
}
