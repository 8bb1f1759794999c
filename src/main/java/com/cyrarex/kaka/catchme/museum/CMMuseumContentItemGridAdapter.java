/*
 * Fills the grid of butterfly slots for one activity. The cell count comes from the activity's
 * butterflyQuantity, not from the list. For each cell, getView first resets the recycled holder,
 * then scans the whole butterfly list for entries whose computed slot index equals the position.
 * An ordinary butterfly gets its image bound through the image pool. A personal butterfly (type 7
 * or 8) starts a download, then a worker thread that scales and rounds the bitmap, then a post
 * back through the shared handler. The placeholder's tag holds the expected URL, so a result that
 * arrives after the cell was recycled is dropped.
 */
package com.cyrarex.kaka.catchme.museum;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.taobao.imagebinder.ImagePoolBinder;
import android.taobao.util.TaoLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.CMImgDownloader;
import com.cyrarex.kaka.catchme.model.CMActivityModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMPersonalInfoModel;
import com.cyrarex.kaka.util.KakaMediaProvider;
import com.cyrarex.kaka.util.Utils;

import java.util.ArrayList;

public class CMMuseumContentItemGridAdapter extends BaseAdapter {
	
	private Context context;
	private CMActivityModel activity;
	private ArrayList<CMButterflyModel> butterflyList;
	private CMMuseumButterflySlotView.MuseumButterflySlotButtonListener slotCallback;
	private ImagePoolBinder mImgPoolBinder;
	/**
	 * Used only to reverse the slot order of personal butterflies.
	 */
	private int personalButterflyCount = 0;
	/**
	 * The handler binds to the thread that constructs the adapter, so the bitmaps posted from
	 * worker threads are applied on that thread.
	 */
	private Handler mUIThreadHandler = new Handler();
	
	public CMMuseumContentItemGridAdapter(Context context,
										  ArrayList<CMButterflyModel> list, CMActivityModel activity,
										  CMMuseumButterflySlotView.MuseumButterflySlotButtonListener slotCallback,
										  ImagePoolBinder mImgPoolBinder, int personalButterflyCount) {
		this.context = context;
		this.activity = activity;
		this.butterflyList = list;
		this.slotCallback = slotCallback;
		this.mImgPoolBinder = mImgPoolBinder;
		this.personalButterflyCount = personalButterflyCount;
	}
	
	@Override
	public int getCount() {
		TaoLog.Logd("cm_museum_grid_adapter", "butterfly quantity: " + String.valueOf(activity.butterflyQuantity));
		// One cell per slot, even when butterflyList is null, empty or shorter; unmatched cells
		// keep the specimen placeholder.
		return activity.butterflyQuantity;
	}
	
    private static class ViewHolder {
        public Button butterflySlotBtn;
        public CMMuseumButterflySlotView butterflySlot;
        public ImageView butterflyImagePlaceHolder;
        public ImageView personalButterflyImagePlaceHolder;
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TaoLog.Logd("POSITION", String.valueOf(position));
		TaoLog.Logd("cm_img", "grid view adapter: " + String.valueOf(Thread.currentThread().getId()));
		
		ViewHolder holder;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
    	if(convertView == null) {
    		convertView = inflater.inflate(R.layout.cm_frame_museum_content_item_grid_item, null);
			
    		holder = new ViewHolder();
    		holder.butterflySlotBtn = (Button)convertView.findViewById(R.id.cm_museum_butterfly_slot_btn);
    		holder.butterflySlot = (CMMuseumButterflySlotView)convertView.findViewById(R.id.cm_museum_butterfly_slot_bg);
    		holder.butterflyImagePlaceHolder = (ImageView)convertView.findViewById(R.id.cm_museum_butterfly_slot_placeholder);
    		holder.personalButterflyImagePlaceHolder = (ImageView)convertView.findViewById(R.id.cm_museum_butterfly_personal_slot_placeholder);
    		
    		convertView.setTag(holder);
    	} else {
    		holder = (ViewHolder)convertView.getTag();
    	}
		
    	// mutate() gives this button its own drawable state, so making it fully transparent does
    	// not change other views that share the same background resource.
    	holder.butterflySlotBtn.getBackground().mutate().setAlpha(0);
    	holder.butterflySlot.setSlotButton(holder.butterflySlotBtn, slotCallback);
    	
    	// A recycled cell starts out like a fresh one until a matching butterfly is bound.
    	holder.personalButterflyImagePlaceHolder.setTag(null);
    	// Clearing the tag above makes a pending download for this view discard its result;
    	// clearing the animation drops a finished fade whose fillAfter would otherwise persist.
    	holder.personalButterflyImagePlaceHolder.clearAnimation();
    	holder.personalButterflyImagePlaceHolder.setImageBitmap(null);
    	holder.butterflyImagePlaceHolder.setVisibility(View.VISIBLE);
    	// Restored because ordinary butterflies switch the placeholder to FIT_XY.
    	holder.butterflyImagePlaceHolder.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	holder.butterflyImagePlaceHolder.setImageResource(R.drawable.cm_specimenplaceholder);
    	// Unbinds the slot view so a cell with no match keeps no stale butterfly or activity.
    	holder.butterflySlot.setButterfly((CMButterflyModel) null);
    	holder.butterflySlot.setActivity((CMActivityModel) null);
		
    	// Every cell scans the full list; if several butterflies map to one position, the slot
    	// view keeps the last one in the list.
    	if(butterflyList != null && butterflyList.size() != 0) {
			for(final CMButterflyModel butterfly : butterflyList) {
				
	    		TaoLog.Logd("BUTTERFLY_INDEX", String.valueOf(butterfly.slotIdx));
				
				int actualSlotIdx = 0;
				
				// personal butterflies (types 7 and 8) fill the slots in reverse order
				if(butterfly.type == 7 || butterfly.type == 8) {
		    		// Example: with personalButterflyCount 5, slotIdx 1 maps to position 4 and
		    		// slotIdx 5 to position 0.
		    		actualSlotIdx = personalButterflyCount - (butterfly.slotIdx);
				} else {
		    		// Ordinary slot indexes are 1-based: slotIdx 1 maps to position 0.
		    		actualSlotIdx = butterfly.slotIdx - 1;
				}
		    	
				if(position == actualSlotIdx) {
					TaoLog.Logd("cm_museum_grid_adapter", "position: "
							+ String.valueOf(position)
							+ "; butterfly.slogIdx: "
							+ String.valueOf(butterfly.slotIdx));
					
					if(holder != null) {
							if(butterfly.type == 8 || butterfly.type == 7) {
								if(CMImgDownloader.getInstance() != null) {
									if(butterfly.lotteryModel != null
											&& ((CMPersonalInfoModel)butterfly.lotteryModel).photoUrl != null) {
										
										final String imgUrl = ((CMPersonalInfoModel)butterfly.lotteryModel).photoUrl + "_120x120";
										ArrayList<String> l = new ArrayList<String>();
										l.add(imgUrl);
										// The tag is set before the download starts, so the UI
										// step can tell whether this view has since been rebound.
										holder.personalButterflyImagePlaceHolder.setTag(imgUrl);
										
										CMImgDownloader.getInstance().downloadImg(l, new CMImgDownloader.ImgDownloaderListener(){

											@Override
											public void onImgResponse(int responseCode) {
												// Decoding and rounding run on a new thread per
												// response. responseCode is not checked, so a failed
												// download ends as a null path or bitmap.
												new Thread(new Runnable() {

													@Override
													public void run() {
												    	// The sleeps block only this worker thread, not the
												    	// UI thread.
												    	delay(500);
														
														String imgPath = CMImgDownloader.getInstance().getUriStringViaUrl(imgUrl);
														TaoLog.Logd("cm_museum_grid_adapter", "image path: " + imgPath);
														
													    Bitmap bm = null;
													    if(imgPath !=null) {
													        // Scales the downloaded file to 120×120 and returns
													        // null if there is no local path.
													        bm = KakaMediaProvider.getChapedBitmap(imgPath, Bitmap.CompressFormat.PNG, 120, 120, true, 100);
													    }
														Bitmap roundbitmap = null;
														if(bm != null) {
															// A null bitmap stays null, and the UI step then
															// shows an empty image.
															roundbitmap = Utils.getRoundNoEadgeImage(bm);
														}
														
												    	delay(200);
												    	
												    	final Bitmap finalRoundBitmap = roundbitmap;

												    	// postAtFrontOfQueue runs this ahead of messages
												    	// already queued on the handler's thread.
												    	mUIThreadHandler.postAtFrontOfQueue(new Runnable() {

															@Override
															public void run() {
														    	// Drops the bitmap if the view was reset to null or
														    	// bound to another URL while the download ran.
														    	if(!imgUrl.equals(holder.personalButterflyImagePlaceHolder.getTag())) {
														    		return;
														    	}
														    	holder.personalButterflyImagePlaceHolder.setVisibility(View.VISIBLE);
														    	
														    	holder.personalButterflyImagePlaceHolder.setImageBitmap(finalRoundBitmap);
														    	
														    	AlphaAnimation aan;
																aan = new AlphaAnimation(0.0f, 1.0f);
																aan.setDuration(500);
																// fillAfter keeps the view fully opaque after the
																// fade ends.
																aan.setFillAfter(true);
																
																holder.personalButterflyImagePlaceHolder.clearAnimation();
																holder.personalButterflyImagePlaceHolder.startAnimation(aan);
														    	
																// INVISIBLE hides the specimen placeholder behind
																// the photo but keeps its layout space.
																holder.butterflyImagePlaceHolder.setVisibility(View.INVISIBLE);
															}
												    	});
														
													}
													
												}).start();
											}

											@Override
											public void onImgProgress(
													String progressUrl,
													int progressReceivedSize,
													int fileSize) {}
											
										});
									}
								}
							} else if(mImgPoolBinder != null && butterfly.uri1 != null) {
								// FIT_XY stretches the pooled image to fill the slot; the next
								// bind of this view resets it to FIT_CENTER.
								holder.butterflyImagePlaceHolder.setScaleType(ImageView.ScaleType.FIT_XY);
								mImgPoolBinder.setImageDrawable(butterfly.uri1, holder.butterflyImagePlaceHolder);
							}
						
						if(holder != null) {
							// Runs for every matched butterfly, whether or not an image request
							// was made.
							holder.butterflySlot.setButterfly(butterfly);
							holder.butterflySlot.setActivity(activity);
						}
						
					}
					
				}
				
			}
    	}
		
		return convertView;
	}
	
	private void delay(long time) {
    	try {
			// An interrupt is only printed: the sleep ends early and the interrupt flag is not
			// restored.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	public Object getItem(int arg0) {
		// No item object is exposed; cells are driven by position alone.
		return null;
	}
	
	@Override
	public long getItemId(int arg0) {
		return 0;
	}

}
