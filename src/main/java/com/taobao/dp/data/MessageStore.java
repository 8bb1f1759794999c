/*
 * Writes a map of string pairs through a ContentResolver and reads rows back as TDMessage beans.
 * Whichever provider answers the Uri owns the data. Both methods catch and print every exception,
 * so failure shows up as false, or as a list holding only the rows read before the error.
 */
package com.taobao.dp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.taobao.dp.bean.TDMessage;
import com.taobao.dp.util.BeanReflector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MessageStore {
	public static boolean insertValues(Context context, Uri uri,Map params){
		boolean result = false;
		try {
			ContentValues values = new ContentValues();
			// An empty map returns false before the resolver is called; a null map throws here,
			// which is caught and also gives false.
			if(params.isEmpty()){
				return false;
			}
			Iterator iterator = params.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry entry = (Map.Entry) iterator.next();
				// Keys and values are cast to String, so a non-String entry throws
				// ClassCastException, which is caught and gives false with nothing inserted.
				values.put((String)entry.getKey(), (String)entry.getValue());
			}
			context.getContentResolver().insert(uri, values);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	return result;	
	}
	
	public static List queryMessages(Context context, Uri uri,
			String[] projection) {
		List list = new ArrayList();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, projection, null,
					null, null);
			if (cursor == null) {
				return list;
			}
			if (cursor.moveToFirst()) {
				do {
					TDMessage _o = new TDMessage();
					Map item = new HashMap();
					// Only the projected columns are copied, so projection must be non-null; a
					// name missing from the cursor makes getColumnIndex return -1 and getString
					// throw, which stops the loop.
					for (int i = 0; i < projection.length; i++) {
						String value = cursor.getString(cursor
								.getColumnIndex(projection[i]));
						item.put(projection[i], value);
					}
					BeanReflector.fillBean(_o, item);
					list.add(_o);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

}
