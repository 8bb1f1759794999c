/*
 * Shows, plays and discards one recorded audio file in a panel with a seek bar and two buttons.
 * addFile swaps in a new recording, deleting the previous one from disk, and makes the panel
 * visible. The play button toggles playback on the shared KakaPlayer and starts or stops a Handler
 * loop that polls the playback position every 500 ms to move the seek bar. Cancel deletes the file
 * and hides the panel, while completion, stopPlay and recycle stop the loop by clearing the
 * updateProgressCycle flag.
 */
package com.cyrarex.kaka.view;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.taobao.util.StringUtils;
import android.view.View;
import android.widget.Button;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.share.KakaPlayer;
import com.cyrarex.kaka.util.KakaLog;

import java.io.File;

public class KakaRecordPlayerController implements View.OnClickListener, MediaPlayer.OnCompletionListener {

	View view;
	kakaSeekBar seekBar;
	Button btn_Pause_play;
	Button btn_Cancel;
	Handler ha;
	/**
	 * Read by the Handler loop on each tick: once false, the next pending tick does nothing and
	 * does not reschedule, so the loop ends.
	 */
	boolean updateProgressCycle = false;
	Handler h;
	KakaPlayer player;
	String currentFile;
	long lastTime;
	
	public KakaRecordPlayerController(View view){
		this.view = view;
		this.view.setVisibility(View.INVISIBLE);
		init();
	}
	
	private void init(){
		player = new KakaPlayer();
		player.setOnCompletionListener(this);
		seekBar = (kakaSeekBar)view.findViewById(R.id.seekbar);
		btn_Pause_play = (Button)view.findViewById(R.id.btn_play);
		btn_Pause_play.setOnClickListener(this);
		btn_Cancel = (Button)view.findViewById(R.id.btn_cancel);
		btn_Cancel.setOnClickListener(this);
		// Created without a Looper argument, so it binds to the thread that constructs the
		// controller; every message, whatever its what, runs one poll.
		ha = new Handler(){
	        @Override
	        public void handleMessage(Message msg){
	        	updateProgressCycle();
	        }
        };
	}
	
	public void addFile(String filename,long time){
		if(StringUtils.isEmpty(filename)){
			return;
		}
		
		// The same file again is ignored, so it is neither deleted nor has its playback reset.
		if(filename.equals(currentFile))
			return;
		
		// The controller owns the recording: replacing it deletes the old file.
		if(currentFile != null){
			File f = new File(currentFile);
			f.delete();
		}
		currentFile = filename;
		lastTime = time;
		// The player is stopped before updateUI, so the button and seek bar reset to the idle
		// state when the player reports it is not playing.
		player.stop();
		stopUpdateCycle();
		updateUI();
		this.view.setVisibility(View.VISIBLE);
	}
	
	public String getCurrentRecordFile(){
		return currentFile;
	}
	
	private void updateUI(){
		if(player.isPlaying()){
			btn_Pause_play.setBackgroundResource(R.drawable.global_logo_stop);
			updateProgressImpl();
		}
		else{
			btn_Pause_play.setBackgroundResource(R.drawable.global_logo_play);
			seekBar.setProgress(0);
		}
	}
	
	private void updateProgressCycle(){
		if(updateProgressCycle){
			updateProgressImpl();
			// Reschedules itself only while the flag is set, giving one poll every 500 ms.
			ha.sendEmptyMessageDelayed(0, 500);
		}
	}
	
	private void startUpdateCycle(){
		updateProgressCycle = true;
		// After recycle the handler is null, so starting posts nothing.
		if(ha != null)
			ha.sendEmptyMessage(0);
	}
	
	private void stopUpdateCycle(){
		updateProgressCycle = false;
	}
	
	private void updateProgressImpl(){
		if(player.isPlaying()){
			MediaPlayer mediaplayer = player.getMediaPlayer();
			int duration = mediaplayer.getDuration();
			int current = mediaplayer.getCurrentPosition();
			// Multiplies before dividing to keep integer precision, e.g. max 100, position 3000 of
			// 12000 ms gives 100*3000/12000 = 25.
			int progress = seekBar.getMax() * current/ duration;
			KakaLog.logDebug("updateProgress:" + progress + "-duration:" + duration + "-current:" + current);
			seekBar.setProgress(progress);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_play:
			if(!player.isPlaying()){
				KakaLog.logDebug("start player");
				btn_Pause_play.setBackgroundResource(R.drawable.global_logo_stop);
				// The loop starts before playback is requested, and its first tick only updates if
				// the player already reports playing.
				startUpdateCycle();
				player.playCardsSound(currentFile);
			}
			else{
				KakaLog.logDebug("stop player");
				btn_Pause_play.setBackgroundResource(R.drawable.global_logo_play);
				seekBar.setProgress(0);
				stopUpdateCycle();
				player.stop();
			}
			break;
		case R.id.btn_cancel:
			stopUpdateCycle();
			cancel();
			break;
		}
	}

	private void cancel(){
		if(currentFile != null){
			File f = new File(currentFile);
			f.delete();
			// Cleared so a later addFile or cancel does not delete the same path again.
			currentFile = null;
		}
		if(player.isPlaying())
			player.stop();
		this.view.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Releases the player and drops the handler; the controller should not be played again
	 * afterwards.
	 */
	public void recycle(){
		stopUpdateCycle();
		player.recycle();
		ha = null;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopUpdateCycle();
		player.stop();
		updateUI();
	}
	
	public void stopPlay(){
		// Does nothing when idle, so the UI is not touched needlessly.
		if(player.isPlaying()){
			stopUpdateCycle();
			player.stop();
			updateUI();
		}
	}
}
