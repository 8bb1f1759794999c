package com.cyrarex.kaka.fragment;

/**
 * A fragment shown in one of the main screen's tabs, told when its tab is shown or left.
 */
public interface ITabFragment {

	/**
	 * bVisible is true when the tab is shown and false when it is left.
	 */
	public void onTabChange(boolean bVisible);
}
