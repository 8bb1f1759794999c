/*
 * Turns server JSON objects into the app's model objects: butterflies, activities with their
 * locations, delivery addresses, catch actions and catch-action messages, plus a few scalar values
 * and a login token map. Each single-item parser fills a new model from required keys, and any key
 * that is missing or cannot be converted makes it return null. Each list parser walks a JSON
 * array, skips null entries, and calls the matching single-item parser on the rest, keeping only
 * non-null results. Every date goes through the shared mDateFmt.
 */
package com.cyrarex.kaka.catchme;

import android.taobao.util.TaoLog;

import com.cyrarex.kaka.catchme.model.CMActivityDetailModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMCatchActionModel;
import com.cyrarex.kaka.catchme.model.CMDeliverAddressModel;
import com.cyrarex.kaka.catchme.model.CMJokeModel;
import com.cyrarex.kaka.catchme.model.CMMsgCatchActionModel;
import com.cyrarex.kaka.catchme.model.CMPOIModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class CMJSONParser {
	/**
	 * Shared by every date parse in this instance. SimpleDateFormat keeps mutable state, so one
	 * parser instance should not parse dates on several threads at once.
	 */
	SimpleDateFormat mDateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Returns null instead of throwing when a required key is missing or a date does not match
	 * mDateFmt. The startDate and endDate keys are optional: if either is absent or JSON null,
	 * that field keeps the model's default.
	 */
	public CMButterflyModel parseButterflyModel(JSONObject jo) throws JSONException, ParseException{
		CMButterflyModel bf = new CMButterflyModel();
		
		try{
			bf.id = jo.getInt("butterflyId");
			bf.uri1 = jo.getString("url1");
			bf.uri2 = jo.getString("url2");
			bf.uri3 = jo.getString("url3");
			bf.name = jo.getString("butterflyName");
			bf.type = jo.getInt("type");
			bf.aid = jo.getInt("activityId");
			if(!jo.isNull("startDate"))
				bf.startDate = mDateFmt.parse(jo.getString("startDate"));
			if(!jo.isNull("endDate"))
				bf.expiredDate = mDateFmt.parse(jo.getString("endDate"));
			// type-specific payload
			switch(bf.type){
			// Types 1, 2 and 5 carry only a lucky-draw id. Type 3 needs both couponid and
			// sellerId. Type 4 wraps content and contentUrl in a CMJokeModel stored as
			// lotteryModel. Type 6 carries a privilege id. Any other type value adds no fields and
			// is not rejected.
			case 1:
			case 2:
			case 5:
				bf.luckyDrawId = jo.getString("luckdrawId");
				break;
			case 3:
				bf.couponId = jo.getString("couponid");
				bf.sellerId = jo.getString("sellerId");
				break;
			case 4:
				CMJokeModel jk = new CMJokeModel();
				jk.jokeContent = jo.getString("content");
				jk.bannerUri = jo.getString("contentUrl");
				bf.lotteryModel = jk;
				break;
			case 6:
				bf.kakaPrivilegeId = jo.getString("privilegeId");
				break;
			default:
				break;
			}
		}catch(ParseException err){
			bf = null;
			
		}catch(JSONException err){
			bf = null;
			
		}
		
		return bf;
	}
	
	/**
	 * Returns null when jObj is null or butterflyList is absent or null. The list is created only
	 * at the first non-null entry, so [] gives null, while [null, {bad}] gives an empty list,
	 * because the list already exists when the bad entry's parse returns null.
	 */
	public ArrayList<CMButterflyModel> parseButterflyModels(JSONObject jObj){
		ArrayList<CMButterflyModel> bfs = null;
		
		if( jObj==null
			|| jObj.isNull("butterflyList")){
			return null;
			
		}
		
		JSONArray bfJSONArray = null;
		try {
			bfJSONArray = jObj.getJSONArray("butterflyList");
			if(bfJSONArray == null)
				return bfs;
			CMButterflyModel model = null;
			
			for(int i=0;i<bfJSONArray.length();i++){
				if(bfJSONArray.isNull(i))
					continue;
				if(bfs==null){
					bfs = new ArrayList<CMButterflyModel>();
				}
				try {
					// An entry that is not a JSON object makes getJSONObject throw, and only that
					// entry is skipped. Broken objects come back as null from parseButterflyModel
					// and are dropped by the null check.
					model = parseButterflyModel(bfJSONArray.getJSONObject(i));
					if(model != null){
						bfs.add(model);
					}
				} catch (ParseException e) {
					continue;
					
				} catch (JSONException e) {
					continue;
					
				}
			}
		}catch (JSONException e) {
			
		}
		
		return bfs;
	}
	
	/**
	 * Returns the value under keyName, or null when the key is absent, JSON null, or cannot be
	 * read as a string.
	 */
	public String parseLuckydrawToken(JSONObject jo, String keyName){
		String token = null;
		try {
			if(jo.isNull(keyName))
				return token;
			token = jo.getString(keyName);
		} catch (JSONException e) {
			token = null;
		}
		
		return token;
	}
	
	/**
	 * Any missing field, including a bad lat/lng/radius in any single location entry, discards the
	 * whole activity. poiList is built only when isLocationlimit is true. In that case an empty
	 * activityLocation array gives an empty list; when it is false, poiList keeps the model's
	 * default.
	 */
	public CMActivityDetailModel parseActivityDetailModel(JSONObject jo) throws JSONException, ParseException{
		CMActivityDetailModel activity = new CMActivityDetailModel();
		try{
			activity.id = jo.getInt("activityId");
			activity.isLocationConstraint = jo.getBoolean("isLocationlimit");
			activity.detailWapUrl = jo.getString("activityInfoURL");
			activity.iconUri = jo.getString("iconurl");
			activity.name = jo.getString("activityName");
			
			if(activity.isLocationConstraint){
				JSONArray locationsArray = jo.getJSONArray("activityLocation");
				activity.poiList = new ArrayList<CMPOIModel>();
				if(locationsArray == null){
					return activity;
				}
				
				JSONObject loJsonObject = null;
				CMPOIModel poi = null;
				for(int i=0; i<locationsArray.length(); i++){
					if(locationsArray.isNull(i))
						continue;
					
					loJsonObject = locationsArray.getJSONObject(i);
					poi = new CMPOIModel();
					poi.lat = loJsonObject.getDouble("lat");
					poi.lng = loJsonObject.getDouble("lng");
					poi.radius = loJsonObject.getDouble("radius");
					activity.poiList.add(poi);
				}
			}
		} catch(JSONException err){
			activity = null;
			
		}
		
		return activity;
	}
	
	/**
	 * Follows the same rules as parseButterflyModels. The result is null when there is no usable
	 * activityList or no non-null entries, and an empty list when entries exist but none parse.
	 */
	public ArrayList<CMActivityDetailModel> parseActivityList(JSONObject jObj){
		ArrayList<CMActivityDetailModel> activityList = null;
		
		if( jObj==null
			|| jObj.isNull("activityList")){
			return null;
			
		}
		
		JSONArray aJSONArray = null;
		try {
			aJSONArray = jObj.getJSONArray("activityList");
			if(aJSONArray == null)
				return activityList;
			CMActivityDetailModel model = null;
			
			for(int i=0;i<aJSONArray.length();i++){
				if(aJSONArray.isNull(i))
					continue;
				if(activityList==null){
					activityList = new ArrayList<CMActivityDetailModel>();
				}
				try {
					model = parseActivityDetailModel(aJSONArray.getJSONObject(i));
					if(model != null){
						activityList.add(model);
					}
				} catch (ParseException e) {
					continue;
					
				} catch (JSONException e) {
					continue;
					
				}
			}
		}catch (JSONException e) {
			
		}
		
		return activityList;
	}
	
	/**
	 * Returns -1 when jObj is null, startIndex is absent or null, or its value is not convertible
	 * to int.
	 */
	public int parseLastStartIndex(JSONObject jObj){
		int lastIndex = -1;
		if( jObj==null
			|| jObj.isNull("startIndex")){
			return lastIndex;
			
		}
		
		try {
			lastIndex = jObj.getInt("startIndex");
		} catch (JSONException err) {
			
		}
		
		return lastIndex;
	}
	
	/**
	 * A missing count gives -1, but a count present with a value that is not convertible to int
	 * gives 0. For example, "count":"abc" returns 0 and no key returns -1.
	 */
	public int parseLastCount(JSONObject jObj){
		int count = 0;
		
		if( jObj==null
			|| jObj.isNull("count")){
			return -1;
			
		}
		
		try {
			count = jObj.getInt("count");
		} catch (JSONException err) {
			
		}
		
		return count;
	}
	
	/**
	 * The address string joins province, city, area and addressDetail with no separators. For
	 * example, "P", "C", "A" and "D" become "PCAD". A status of "1" or "0" sets the flag. Any
	 * other status leaves the model's default. A missing key logs the error and returns null.
	 */
	public CMDeliverAddressModel parseDeliverAddressModel(JSONObject jObj){
		CMDeliverAddressModel addr = new CMDeliverAddressModel();
		try{
			addr.name = jObj.getString("fullName");
			addr.mobile = jObj.getString("mobile");
			addr.zipCode = jObj.getString("post");
			String province, city, area, detail;
			province = jObj.getString("province");
			city = jObj.getString("city");
			area = jObj.getString("area");
			detail = jObj.getString("addressDetail");
			addr.addressString = new StringBuilder(province).append(city).append(area).append(detail).toString();
			TaoLog.Logd("cm_address", "status: "+ jObj.getString("status"));
			String tmp = jObj.getString("status");
			if(tmp.equalsIgnoreCase("1"))
				addr.status =  true;
			if(tmp.equalsIgnoreCase("0"))
				addr.status = false;
		} catch(JSONException err){
			TaoLog.Logd("cm_address", err.getLocalizedMessage());
			addr = null;
			
		}
		
		return addr;
	}
	
	/**
	 * Same lazy-list rules as the other list parsers. Entries are delivery addresses under
	 * addressList.
	 */
	public ArrayList<CMDeliverAddressModel> parseAddressList(JSONObject jObj){
		ArrayList<CMDeliverAddressModel> addressList = null;
		
		if( jObj==null
			|| jObj.isNull("addressList")){
			return null;
			
		}
		
		JSONArray aJSONArray = null;
		try {
			aJSONArray = jObj.getJSONArray("addressList");
			CMDeliverAddressModel model = null;
			
			for(int i=0;i<aJSONArray.length();i++){
				if(aJSONArray.isNull(i))
					continue;
				if(addressList==null){
					addressList = new ArrayList<CMDeliverAddressModel>();
				}
				try {
					model = parseDeliverAddressModel(aJSONArray.getJSONObject(i));
					if(model != null){
						addressList.add(model);
					}
				} catch (JSONException e) {
					continue;
					
				}
			}
		}catch (JSONException e) {
			
		}
		
		return addressList;
	}
	
	/**
	 * Reads the array under the key "model". Entry failures are printed and skipped. A failure to
	 * read the array itself leaves the result null.
	 */
	public ArrayList<CMCatchActionModel> parsePersonalButterflyCatchActionList(JSONObject jObj){
		ArrayList<CMCatchActionModel> cmCatchActionList = null;
		
		if( jObj==null
			|| jObj.isNull("model")){
			return null;
			
		}
		
		JSONArray aJSONArray = null;
		try {
			aJSONArray = jObj.getJSONArray("model");
			if(aJSONArray == null)
				return cmCatchActionList;
			CMCatchActionModel model = null;
			
			for(int i=0;i<aJSONArray.length();i++){
				if(aJSONArray.isNull(i))
					continue;
				if(cmCatchActionList==null){
					cmCatchActionList = new ArrayList<CMCatchActionModel>();
				}
				
				try {
					model = parsePersonalButterflyCatchAction(aJSONArray.getJSONObject(i));
					if(model != null){
						cmCatchActionList.add(model);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
					
				}
			}
			
		}catch (JSONException e) {
			e.printStackTrace();
			
		}
		
		return cmCatchActionList;
	}
	
	/**
	 * The array is nested at data.msgs. If jObj is null, either level is missing, or the array is
	 * empty, the result is null. Otherwise each non-null entry is parsed and null results are
	 * dropped.
	 */
	public ArrayList<CMMsgCatchActionModel> parsePersonalButterflyCatchActionList_msg(JSONObject jObj){
		ArrayList<CMMsgCatchActionModel> cmCatchActionList = null;
		JSONObject aJsonObject = null;
		JSONArray aJSONArray = null;
		if (jObj != null){
			try {
				aJsonObject = jObj.getJSONObject("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (aJsonObject != null) {
			try {
				aJSONArray = aJsonObject.getJSONArray("msgs");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if((aJSONArray== null)||(aJSONArray.length()<= 0))
			return cmCatchActionList;
		
		CMMsgCatchActionModel model = null;
		for(int i=0;i<aJSONArray.length();i++){
			if(aJSONArray.isNull(i))
				continue;
			if(cmCatchActionList==null){
				cmCatchActionList = new ArrayList<CMMsgCatchActionModel>();
			}
			
			try {
				model = parsePersonalButterflyCatchAction_msg(aJSONArray.getJSONObject(i));
				if(model != null){
					cmCatchActionList.add(model);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
				
			}
		}
		
		return cmCatchActionList;
		
	}
	/**
	 * The map always holds both keys "token" and "direct" and is never null. Their values are null
	 * when card is missing. If token reads but direct fails, token keeps its value and direct
	 * stays null.
	 */
	public HashMap<String, String> parseLoginSearchData(JSONObject aDataObject){
		HashMap<String, String> aMap = new HashMap<String, String>();
		
		JSONObject cardJSONOjbect = null;
		String token = null;
		String direct = null;
		
		if (aDataObject != null){
			try {
				cardJSONOjbect = aDataObject.getJSONObject("card");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(cardJSONOjbect != null){
			try {
				token = cardJSONOjbect.getString("token");
				direct = cardJSONOjbect.getString("direct");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		aMap.put("token", token);
		aMap.put("direct", direct);
		
		return aMap;
	}
	
	/**
	 * Every key is required except that a bad time string keeps the action with msgTime null. By
	 * contrast, parseButterflyModel discards the whole model on a bad date.
	 */
	public CMMsgCatchActionModel parsePersonalButterflyCatchAction_msg(JSONObject aMsgJSONObject){
		CMMsgCatchActionModel action = new CMMsgCatchActionModel();
		
		
		try {
			action.uid_login = aMsgJSONObject.getLong("receiverId");
			action.uid_bc = aMsgJSONObject.getLong("ownerId");
			action.uid_msgfrom = aMsgJSONObject.getLong("senderId");
			action.bid = aMsgJSONObject.getLong("bid");
			action.username_login = aMsgJSONObject.getString("receiverAcc");
			action.username_msgfrom = aMsgJSONObject.getString("senderAcc");
			action.msgType = aMsgJSONObject.getString("type");
			action.butterflyImageUrl = aMsgJSONObject.getString("bUrl");
			action.distance = aMsgJSONObject.getString("distance");
			action.msgContent = aMsgJSONObject.getString("content");
			String dateString = aMsgJSONObject.getString("time");
			TaoLog.Logd("cm_", "PP >>>>>>>>>>>>>>> dateString: " +dateString);
			

			try {
				action.msgTime = mDateFmt.parse(dateString);
				TaoLog.Logd("cm_", "PP >>>>>>>>>>>>>>> actionDate: " +action.msgTime.toString());
			} catch (ParseException e) {
				e.printStackTrace();
				action.msgTime = null;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			action = null;
		}
		
		
		return action;
	}
	/**
	 * Same rules as the message variant. Here bid is kept as a string in butterflyId, and an
	 * unparsable time leaves actionDate null.
	 */
	public CMCatchActionModel parsePersonalButterflyCatchAction(JSONObject jObj){
		CMCatchActionModel action = new CMCatchActionModel();
		
		try {
			action.actionAccount = jObj.getString("account");
			action.actionBehavior = jObj.getString("behavior");
			action.butterflyId = jObj.getString("bid");
			action.butterflyTitle = jObj.getString("title");
			action.butterflyImageUrl = jObj.getString("butterflyUrl");
			action.distance = jObj.getString("distance");
			
			String dateString = jObj.getString("time");
			TaoLog.Logd("cm_", "PP >>>>>>>>>>>>>>> dateString: " +dateString);
			

			try {
				action.actionDate = mDateFmt.parse(dateString);
				TaoLog.Logd("cm_", "PP >>>>>>>>>>>>>>> actionDate: " +action.actionDate.toString());
			} catch (ParseException e) {
				e.printStackTrace();
				action.actionDate = null;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			action = null;
		}
		
		return action;
	}

}
