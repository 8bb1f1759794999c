package com.cyrarex.kaka.share;

import android.media.MediaPlayer;
import android.taobao.util.TaoLog;

/**
 * Plays one sound file at a time; the completion listener hears the end of each.
 */
public class KakaPlayer {

	private MediaPlayer mediaPlayer;
	private MediaPlayer.OnCompletionListener listener;

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		this.listener = listener;
	}

	/**
	 * Stops what plays and plays the file (a path or URL); a file that cannot be played is logged
	 * and leaves the player stopped.
	 */
	public void playCardsSound(String file) {
		// Releasing the previous player first keeps at most one MediaPlayer alive, so two sounds
		// never overlap.
		stop();
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(file);
			// Set before prepare and start so the listener is already in place when a very short
			// file ends.
			mediaPlayer.setOnCompletionListener(listener);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			TaoLog.Loge("KakaPlayer", "play failed: " + e);
			// Releases the half-set-up player and nulls it, so isPlaying reads false afterwards.
			stop();
		}
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public void stop() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				// not prepared
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void recycle() {
		stop();
		// After recycle the object can still play, but no completion is reported.
		listener = null;
	}
}
