/*
 * Cycles a TextView through a list of messages, swapping each one in with a horizontal scale
 * animation every 3 s. setMessages takes the first type-3 message as the promo, restores its
 * remaining cycle count from SharedPreferences, drops it if that count is below 1, and starts
 * loop(). loop() picks the next message, updates its cycle count and posts LOOP. The handler
 * starts the animation, which changes the text halfway and calls loop() again when it ends. When
 * nothing is left, LAST restores the fallback text, and destroy() writes the promo's count back.
 */
package com.cyrarex.kaka.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.taobao.util.SafeHandler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.cyrarex.kaka.FlyActivity;
import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.business.getmessage.Message;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.LinkedList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BannerTipMessageView extends TextView implements Handler.Callback , Animation.AnimationListener, View.OnClickListener{
	/**
	 * LOOP animates to the current tip; LAST puts back the fallback text.
	 */
	private interface MsgWhat{
		int LOOP = 0x01 ;
		int LAST = 0x02 ;
	}
	
	private LinkedList<Message> mLinkedList ;
	private SafeHandler mSafeHandler ;
	/**
	 * Checked by loop(): pausing lets the current animation finish and stops the chain there until
	 * resume().
	 */
	private boolean mPaused ;
	private Animation mExitAnimation ;
	private Animation mEnterAnimation ;
	private AnimationSet mSwitchAnimaion ;
	/**
	 * Fallback text, shown when there are no messages and restored by LAST.
	 */
	private CharSequence mPrevText ;
	private Message mCurrentMessage ;
	private String mCurrentTip ;
	private boolean bInited = false;
	/**
	 * True once the list ran out or a single permanent message is shown statically; loop() does
	 * nothing more until setMessages resets it.
	 */
	private boolean bLooped = true;
	/**
	 * The first type-3 message from setMessages, whose cycle count destroy() persists.
	 */
	private Message mPrompoMessage ;
	
	public BannerTipMessageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public BannerTipMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BannerTipMessageView(Context context) {
		super(context);
		init();
	}

	
	/**
	 * Shown at once only when there is no non-empty message list; otherwise it waits for LAST.
	 */
	public void setMessageText(CharSequence text){
		mPrevText = text ;
		if (mLinkedList == null || mLinkedList.isEmpty()){
			setText(mPrevText);
		}
	}
	
	public void setMessageText(int resId){
		setMessageText(getContext().getResources().getString(resId)) ;
	}
	
	/**
	 * The switch set holds only the exit scale. Its width goes from 1 to 0 in 200 ms, then one
	 * reversed repeat brings it back, so onAnimationRepeat swaps the text while it is invisible
	 * and onAnimationEnd fires after about 400 ms.
	 */
	private void init(){
		mSwitchAnimaion = new AnimationSet(true) ;
		mPrevText = getText() ;
		
		mExitAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) ;
		mExitAnimation.setFillAfter(true);
		mExitAnimation.setInterpolator(new AccelerateInterpolator());
		mExitAnimation.setAnimationListener(this);
		mExitAnimation.setDuration(200);
		mExitAnimation.setRepeatMode(Animation.REVERSE);
		mExitAnimation.setRepeatCount(1);
		
		mSwitchAnimaion.addAnimation(mExitAnimation);
		
		mEnterAnimation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f) ;
		mEnterAnimation.setInterpolator(new DecelerateInterpolator()) ;
		mEnterAnimation.setStartOffset(300) ;
		mEnterAnimation.setDuration(300);
		mEnterAnimation.setFillAfter(true);
		
		setOnClickListener(this) ;
	}
	
	/**
	 * Missing keys give id 0, cycle -1 and null content; the result is always typed 3.
	 */
	private Message getLastPromoMessage(){
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("promomessage", 0) ;
		long id = sharedPreferences.getLong("id", 0) ;
		int cycle = sharedPreferences.getInt("cycle", -1) ;
		String content = sharedPreferences.getString("content", null) ;
		
		Message msg = new Message() ;
		msg.setId(id) ;
		msg.setType(3) ;
		msg.setContent(content) ;
		msg.setCycle(cycle);
		
		return msg ;
	}
	
	/**
	 * Formats the stored time as yyyy-MM-dd HH:mm:ss, or returns a fixed default when the stored
	 * value is 0 or below.
	 */
	public String getLastRequestTime(){
		SharedPreferences sharedPreferences = getContext().getSharedPreferences("promomessage", 0) ;
		long ldate = sharedPreferences.getLong("lastrequest", 0) ;
		String lastDate = "2010-12-30 00:00:00" ;
		if (ldate > 0){
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
			Date date = new Date(ldate);
			lastDate = simpleDateFormat.format(date);
		}
		return lastDate ;
	}
	
	/**
	 * Stores the time from KakaApplication.getServerTime, which getLastRequestTime formats later.
	 */
	public void saveRequestTime(){
		SharedPreferences sp = getContext().getSharedPreferences("promomessage", 0) ;
		SharedPreferences.Editor editor = sp.edit() ;
		long timet = KakaApplication.getServerTime();
		editor.putLong("lastrequest", timet) ;
		editor.commit() ;
	}
	
	/**
	 * Ignores null and non-type-3 messages.
	 */
	private void savePromoMessage(Message msg){
		if (msg != null && msg.getType() == 3){
			SharedPreferences sp = getContext().getSharedPreferences("promomessage", 0) ;
			SharedPreferences.Editor editor = sp.edit() ;
			editor.putLong("id", msg.getId()) ;
			editor.putInt("cycle", msg.getCycle()) ;
			editor.putString("content", msg.getContent());
			editor.commit() ;
		}
	}
	
	/**
	 * The list must be mutable, since the promo may be removed from it. Only the first type-3
	 * message is examined; when its id matches the stored one, its cycle becomes the stored
	 * remaining count, so a stored 0 drops the promo here. The handler is rebuilt so any LOOP or
	 * LAST from an earlier list is discarded.
	 */
	public void setMessages(List<Message> list){
		bInited = true;
		bLooped = false;
		for (Message msg : list){
			if (msg.getType() != 3){
				continue ;
			}
			//Check cycle here.
			Message lastMsg = getLastPromoMessage() ;
			if (lastMsg.getId() == msg.getId()){
				int cycle = lastMsg.getCycle() ;
				msg.setCycle(cycle);
			}
			mPrompoMessage = msg ;
			break ;
		}
		
		if (mPrompoMessage != null && mPrompoMessage.getCycle() < 1 && mPrompoMessage.getType() == 3){
			list.remove(mPrompoMessage) ;
		}
		
		if (!list.isEmpty())
			mLinkedList = new LinkedList<Message>(list) ;
		if (mSafeHandler != null){
			mSafeHandler.removeCallbacksAndMessages(null) ;
		}
		mSafeHandler = new SafeHandler(Looper.getMainLooper(), this) ;
		
		loop();	
	}
	
	private void sendLastMessage(){
		if (mSafeHandler != null){
			mSafeHandler.sendEmptyMessageDelayed(MsgWhat.LAST, 3000) ;
		}
	}
	
	
	/**
	 * loop() only proceeds after setMessages has run and while the list has not finished.
	 */
	public void resume(){
		mPaused = false ;
		loop() ;
	}
	
	public void destroy(){
		if (mPrompoMessage != null){
			savePromoMessage(mPrompoMessage) ;
		}
	}
	
	/**
	 * A single message with cycle -1 is set as the text with no animation. Otherwise cycle 0 or 1
	 * means show once more and remove it (stored as 0), and a negative cycle repeats forever. A
	 * larger count drops by one per showing, so 3 gives three showings, the last of which removes
	 * it.
	 */
	private void loop(){
		KakaLog.logDebug("looping !!!") ;
		if (!mPaused && bInited && !bLooped){
			if (mLinkedList != null && !mLinkedList.isEmpty()){
				Message message = mLinkedList.getNext() ;
				if(mLinkedList.isSingle() && message.getCycle() == -1){
					setText(message.getContent()) ;
					mCurrentMessage = message ;
					bLooped = true;
					return;
				}
				int cycle = message.getCycle() ;
				if (cycle == 1 || cycle == 0){
					message.setCycle(0) ;
					mCurrentMessage = message;
					mLinkedList.remove(message) ;
					mCurrentTip = message.getContent() ;
					sendLoopMessage() ;
				}
				else if(cycle < 0){
					mCurrentMessage = message ;
					mCurrentTip = message.getContent() ;
					sendLoopMessage() ;
				}
				else{
					message.setCycle(cycle - 1) ;
					mCurrentMessage = message ;
					mCurrentTip = message.getContent() ;
					sendLoopMessage() ;
				}
			}
			else{
				// Nothing is left, so the fallback text returns after 3 s and loop() stops.
				sendLastMessage();
				bLooped = true;
				mCurrentMessage = null ;
			}
		}
	}
	
	public void pause(){
		mPaused = true;
	}
	
	/**
	 * Removes any pending LOOP first so only one is ever queued.
	 */
	private void sendLoopMessage(){
		if (mSafeHandler != null){
			mSafeHandler.removeMessages(MsgWhat.LOOP) ;
			mSafeHandler.sendEmptyMessageDelayed(MsgWhat.LOOP, 3000) ;
		}
	}

	@Override
	public boolean handleMessage(android.os.Message msg) {
		switch(msg.what){
		case MsgWhat.LOOP:
			floatTip() ;
			break ;
		case MsgWhat.LAST:
			setText(mPrevText) ;
			break ;
		}
		return false;
	}
	private void floatTip(){
		startAnimation(mSwitchAnimaion);
	}

	/**
	 * Continues the chain; this runs after each switch animation, about 400 ms after it starts.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		loop() ;
	}

	/**
	 * Fires when the text has shrunk to zero width, so the new tip appears as it grows back.
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {
		setText(mCurrentTip) ;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	/**
	 * Removes the tapped message so it is not shown again, and a permanent (cycle -1) message also
	 * opens FlyActivity; loop() is then asked for the next one.
	 */
	@Override
	public void onClick(View v) {
		if (mCurrentMessage != null){
			if (mLinkedList != null){
				mLinkedList.remove(mCurrentMessage) ;
			}
			if(mCurrentMessage.getCycle() == -1){
				Intent intent = new Intent(getContext(), FlyActivity.class) ;
				getContext().startActivity(intent) ;
			}
			loop() ;
		}
	}
}
