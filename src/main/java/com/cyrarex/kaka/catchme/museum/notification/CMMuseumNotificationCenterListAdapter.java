package com.cyrarex.kaka.catchme.museum.notification;

import android.content.Context;
import android.taobao.imagebinder.ImagePoolBinder;
import android.taobao.util.TaoLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.model.CMMsgCatchActionModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Binds each CMMsgCatchActionModel to a row. A "catch" row shows the catch layout and a "message"
 * row shows the message layout, never both.
 */
public class CMMuseumNotificationCenterListAdapter extends BaseAdapter {

	public Context context;
	public ArrayList<CMMsgCatchActionModel> actionList;
	private ArrayList<ViewHolder> holderList = new ArrayList<ViewHolder>();

	private ImagePoolBinder mImgPoolBinder;
		
	
	public class ViewHolder {
		public LinearLayout catchLayout;
		public ImageView iconImageView;
		public TextView titleTextView;
		public TextView dateTextView;
		public ImageView dateIconView;
		public TextView distanceTextView;
		public ImageView distanceIconView;

		public LinearLayout messageLayout;
		public ImageView msgIconImageView;
		public TextView userName;
		public TextView messageContent;
		public TextView msgDateTextView;
		public ImageView msgDateIconView;
		public TextView msgDistanceTextView;
		public ImageView msgDistanceIconView;
	}

	// Object Methods

	public CMMuseumNotificationCenterListAdapter(Context context,
			ArrayList<CMMsgCatchActionModel> catchedNotificationList,
			ImagePoolBinder imgPoolBinder) {
		this.context = context;
		this.actionList = catchedNotificationList;
		this.mImgPoolBinder = imgPoolBinder;
	}

	public int getCount() {
		// actionList must be non-null, or getCount throws.
		return this.actionList.size();
	}

	/**
	 * Always null. Callers cannot fetch items through the adapter.
	 */
	public Object getItem(int position) {
		return null;
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// For a position past the list or a null entry, convertView is returned as given, which
		// may be null.
		if (position < this.actionList.size() && this.actionList.get(position) != null) {
			
			CMMsgCatchActionModel action = this.actionList.get(position);
			
			TaoLog.Logd("cm_museum_notification_adapter", "content: " + action.msgContent);
			
			
			ViewHolder holder;			
			
			if (convertView == null) {

				convertView = mInflater
						.inflate(
								R.layout.cm_frame_museum_notification_center_list_item,
								null);

				holder = new ViewHolder();

				holder.catchLayout = (LinearLayout)convertView.findViewById(R.id.cm_museum_notification_center_list_item_layout_catch);
				holder.iconImageView = (ImageView) convertView.findViewById(R.id.cm_museum_notification_center_list_item_icon_butterfly_catch);
				holder.titleTextView = (TextView) convertView.findViewById(R.id.cm_museum_notification_center_list_item_content_label_catch);
				
				holder.dateTextView = (TextView) convertView.findViewById(R.id.cm_museum_notification_center_list_item_date_label_catch);
				holder.dateIconView= (ImageView) convertView.findViewById(R.id.cm_museum_notification_center_list_item_date_icon_catch);
				holder.distanceTextView = (TextView) convertView.findViewById(R.id.cm_museum_notification_center_list_item_distance_label_catch);
				holder.distanceIconView = (ImageView) convertView.findViewById(R.id.cm_museum_notification_center_list_item_distance_icon_catch);
				

				holder.messageLayout = (LinearLayout) convertView.findViewById(R.id.cm_museum_notification_center_list_item_layout_message);
				holder.msgIconImageView = (ImageView) convertView.findViewById(R.id.cm_museum_notification_center_list_item_icon_butterfly_message);
				holder.userName = (TextView) convertView.findViewById(R.id.cm_museum_notification_center_list_item_message_username);
				holder.messageContent = (TextView) convertView.findViewById(R.id.cm_museum_notification_center_list_item_message_content);
				holder.msgDateTextView = (TextView) convertView.findViewById(R.id.cm_museum_notification_center_list_item_date_label_message);
				holder.msgDateIconView = (ImageView) convertView.findViewById(R.id.cm_museum_notification_center_list_item_date_icon_message);
				
				// holderList keeps every holder ever created and is never trimmed here.
				holderList.add(holder);
				convertView.setTag(holder);
			} else {
				// A recycled row reuses the holder stored in its tag. Each branch below resets
				// text and visibility so old values do not show through.
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder != null) {

				// Rows without a sender name hide both layouts.
				if (action.username_msgfrom != null
						&& action.username_msgfrom.length() > 0) {
					
					String usernameStr = action.username_msgfrom;
					String messageStr = action.msgContent;
					
					// Throws if msgType is null.
					if (action.msgType.equals("catch")) 
					{	
						holder.catchLayout.setVisibility(View.VISIBLE);
						holder.messageLayout.setVisibility(View.GONE);
						
						String formatString = null;
						
						if (action.butterflyImageUrl != null) {
							
							if (mImgPoolBinder != null)
							{
								mImgPoolBinder.setImageDrawable(action.butterflyImageUrl, holder.iconImageView);
							}																
						}
						
						if (usernameStr != null && usernameStr.length() > 0) {
							
							String orgFormatString = context.getResources().
									getString(R.string.str_catchme_personal_butterfly_message_catch_format);
							
							// The resource format takes the sender name as its only argument.
							formatString = String.format(orgFormatString, usernameStr);
						}
						
						if (formatString != null && formatString.length() > 0) {
							holder.titleTextView.setText(formatString);
							holder.titleTextView.setVisibility(View.VISIBLE);
						} else {
							// Cleared as well as hidden, so a recycled row cannot show a previous
							// title.
							holder.titleTextView.setText("");
							holder.titleTextView.setVisibility(View.GONE);
						}
						
						if (action.msgTime != null
								&& action.msgTime.toString() != null
								&& action.msgTime.toString().length() > 0) {
							
							// setting the date here
							
							String dateFormatString = context.getResources()
									.getString(R.string.cm_museum_notification_center_time_format);
							
							// The pattern comes from resources. Locale.CHINA fixes month and day
							// names whatever the device locale.
							SimpleDateFormat simpleDateFormat = 
								new SimpleDateFormat(dateFormatString, Locale.CHINA);
							
							String dateString = simpleDateFormat.format(action.msgTime);
							
							TaoLog.Logd("cm_museum_notification", "dateString: " + dateString);
							
							holder.dateTextView.setText(dateString);
							holder.dateTextView.setVisibility(View.VISIBLE);
							holder.dateIconView.setVisibility(View.VISIBLE);
																				
						} else {
							
							holder.dateTextView.setText("");
							holder.dateTextView.setVisibility(View.GONE);	
							holder.dateIconView.setVisibility(View.GONE);
						}

						
						// Integer.valueOf throws NumberFormatException on a non-numeric distance.
						if (action.distance != null && action.distance.length() > 0 && action.msgType.equals("catch")) {
							
							// Setting the distance string here
    						int distance = Integer.valueOf(action.distance).intValue();
    						
    						// A negative distance hides the distance text and icon.
    						if (distance < 0) {						
								holder.distanceTextView.setText("");	
								holder.distanceIconView.setVisibility(View.GONE);	
								holder.distanceTextView.setVisibility(View.GONE);
							} else {
    							// The distance is inserted as an int into the resource format.
    							holder.distanceTextView.setText(String.format(context.getResources().getString(R.string.str_catchme_personal_butterfly_message_distance_format), distance));				    						
    							holder.distanceIconView.setVisibility(View.VISIBLE);
    							holder.distanceTextView.setVisibility(View.VISIBLE);
							}							
							
							
						} else {
							holder.distanceTextView.setText("");
							holder.distanceIconView.setVisibility(View.GONE);	
							holder.distanceTextView.setVisibility(View.GONE);
						}
						
					} else if (action.msgType.equals("message")) {
						
						holder.messageLayout.setVisibility(View.VISIBLE);
						holder.catchLayout.setVisibility(View.GONE);
						
					
						// get message icon here
						if (action.butterflyImageUrl != null) {
							
							if (mImgPoolBinder != null)
							{
								mImgPoolBinder.setImageDrawable(action.butterflyImageUrl, holder.msgIconImageView);
							}																
						}
						
						if (usernameStr != null && usernameStr.length() > 0) {													
							holder.userName.setText(usernameStr);
						}
						
						// get message "message" here
						if (messageStr != null && messageStr.length() > 0) {
							holder.messageContent.setText(messageStr);
						}
						
						// get message "date" here
						if (action.msgTime != null
								&& action.msgTime.toString() != null
								&& action.msgTime.toString().length() > 0) {
							
							// setting the date here
							
							String dateFormatString = context.getResources()
									.getString(R.string.cm_museum_notification_center_time_format);
							
							SimpleDateFormat simpleDateFormat = 
								new SimpleDateFormat(dateFormatString, Locale.CHINA);
							
							String dateString = simpleDateFormat.format(action.msgTime);
							
							TaoLog.Logd("cm_museum_notification", "dateString: " + dateString);
							
							holder.msgDateTextView.setText(dateString);
							holder.msgDateTextView.setVisibility(View.VISIBLE);
							holder.msgDateIconView.setVisibility(View.VISIBLE);
														
						} else {
							
							holder.msgDateTextView.setText("");
							holder.msgDateTextView.setVisibility(View.GONE);	
							holder.msgDateIconView.setVisibility(View.GONE);
						}

					}


				} else {
					// 隐藏所有框框					
										
					// make the layout dismiss
					holder.messageLayout.setVisibility(View.GONE);
					holder.catchLayout.setVisibility(View.GONE);
				}

			}
		}

		return convertView;
	}

}
