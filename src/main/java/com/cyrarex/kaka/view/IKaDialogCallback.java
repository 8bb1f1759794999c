package com.cyrarex.kaka.view;

/**
 * Told when a KaDialogFragment goes away: dismissed, or cancelled by back or an outside tap.
 */
public interface IKaDialogCallback {
	void onDismiss();

	/**
	 * A cancel is also followed by onDismiss.
	 */
	void onCancel();
}
