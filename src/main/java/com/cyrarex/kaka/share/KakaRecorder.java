package com.cyrarex.kaka.share;

import android.media.MediaRecorder;
import android.taobao.util.TaoLog;

import java.io.File;

/**
 * Records the microphone into the file set with setAudioFile (AAC in an MPEG-4 file).
 */
public class KakaRecorder {

	private MediaRecorder recorder;
	private File audioFile;
	private boolean start = false;

	public void setAudioFile(File audioFile) {
		this.audioFile = audioFile;
	}

	public File getAudioFile() {
		return audioFile;
	}

	public boolean isStart() {
		return start;
	}

	/**
	 * isStart tells whether the recorder runs; a failure leaves it false.
	 */
	public void startRecorder() {
		// A second start while running would replace a live recorder without releasing it. Without
		// a file there is no output path.
		if (start || audioFile == null) {
			return;
		}
		recorder = new MediaRecorder();
		try {
			// MediaRecorder needs this order: source, then format, then encoder and output file,
			// then prepare, then start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(audioFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			start = true;
		} catch (Exception e) {
			TaoLog.Loge("KakaRecorder", "record failed: " + e);
			recorder.release();
			recorder = null;
		}
	}

	public void stop() {
		if (!start) {
			return;
		}
		// Cleared before stop so that a failing stop still leaves the flag false and the recorder
		// released.
		start = false;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop right after start has no data to write
			TaoLog.Loge("KakaRecorder", "record stop failed: " + e);
		}
		recorder.release();
		recorder = null;
	}
}
