/*
 * Stores one user's catch-action messages in a local SQLite database whose SQL text comes from
 * string resources. The constructor builds a helper named for the uid and opens it at once, so
 * table creation or upgrade happens before any query. Each read, insert and delete runs in its own
 * transaction on the writable database. Only the SQL statement's success marks that transaction
 * successful. A SQLException is turned into a null list or a false result instead of propagating.
 */
package com.cyrarex.kaka.catchme;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.model.CMMsgCatchActionModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CMMsgDASqliteProvider {
	Context mCtx = null;
	CMMsgSqliteConnectionHelper mDbCon = null;
	/**
	 * Same pattern as the JSON parser's format. Insert writes msgTime with it and the read parses
	 * it back, so stored times round-trip as text.
	 */
	SimpleDateFormat fmt;
	
	public CMMsgDASqliteProvider(Context ctx, long uid) {
		mCtx = ctx;
		// The version number is read from a string resource. A non-numeric value makes
		// Integer.valueOf throw NumberFormatException out of the constructor.
		int curV = Integer.valueOf(mCtx.getString(R.string.str_catchme_msg_localpersistence_current_version_number));
		
		TaoLog.Logd("cm_msg_db", "detected current db version: "+ String.valueOf(curV));
		
		mDbCon = new CMMsgSqliteConnectionHelper(mCtx, curV, uid);
		
		fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		mDbCon.getWritableDatabase();	// for db upgrade;
	}
	
	
	/**
	 * After close, a later getWritableDatabase call on the helper opens the database again.
	 */
	public void compulsoryCloseCurrentDb(){
		TaoLog.Logd("cm_msg_db", "sqlite has been closed");
		if(mDbCon!=null)
			mDbCon.close();
	}
	
	public ArrayList<CMMsgCatchActionModel> getLocalPersonalButterflyCatchActionList(){
		ArrayList<CMMsgCatchActionModel>  mActionList = null;
		mDbCon.getWritableDatabase().beginTransaction();
		String qryStr = null;
		String err = null;
		try {
			// String.format with no arguments still interprets % in the resource, so the query
			// text may use only %% and no argument placeholders.
			qryStr = String.format(mCtx.getString(R.string.str_catchme_msg_bizlogic_GetMessage_cmd));
			TaoLog.Logd("cm_db", "query string: " + qryStr);
			
			Cursor cur = mDbCon.getWritableDatabase().rawQuery(qryStr, null);
			if(cur != null){
				TaoLog.Logd("cm_db", "cur is not null");
				CMMsgCatchActionModel action = null;
				// With no rows, moveToFirst leaves the cursor after the last row, the loop never
				// runs and the method returns null instead of an empty list.
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					if(mActionList==null){
						mActionList = new ArrayList<CMMsgCatchActionModel>();
					}
					
					action = new CMMsgCatchActionModel();
					// These indices depend on the column order of the GetMessage query resource:
					// id, type, bid, bc uid, login uid, sender uid, two usernames, image url,
					// distance, time, content.
					action.id = cur.getLong(0);
					action.msgType = cur.getString(1);
					action.bid = cur.getLong(2);
					action.uid_bc = cur.getLong(3);
					action.uid_login = cur.getLong(4);
					action.uid_msgfrom = cur.getLong(5);
					action.username_login = cur.getString(6);
					action.username_msgfrom = cur.getString(7);
					action.butterflyImageUrl = cur.getString(8);
					action.distance = cur.getString(9);
					try {
						// A time stored as "" by insertPersonalButterflyCatchAction fails to parse
						// here and reads back as null.
						action.msgTime = fmt.parse(cur.getString(10));
					} catch (ParseException e) {
						action.msgTime = null;
					}
					action.msgContent = cur.getString(11);
					
					mActionList.add(action);
					
					cur.moveToNext();
				}
				cur.close();
			}
			
			mDbCon.getWritableDatabase().setTransactionSuccessful();
			err = null;
		} catch (SQLException e) {
			err = e.toString();
		} finally{
			mDbCon.getWritableDatabase().endTransaction();
		}
		// A SQLException discards any rows already read, so callers get null instead of a partial
		// list.
		if(err!=null){
			TaoLog.Logd("cm_db", "err: " + err);
			mActionList = null;
		}
			
		return mActionList;
	}
	
	public boolean insertPersonalButterflyCatchAction(CMMsgCatchActionModel action){
		boolean mSucceeded = false;
		if(action == null)
			return mSucceeded;
		
		// Arguments fill the AddMessage template in this order, so the resource's placeholders
		// must match it. String values have single quotes doubled, so it's becomes it''s. A null
		// string reaches String.format as null, which %s prints as the text null.
		String cmdStr = String.format(mCtx.getResources().getString(R.string.str_catchme_msg_bizlogic_AddMessage_cmd),
				escapeSqlLiteral(action.msgType),
				action.bid,
				action.uid_bc,
				action.uid_login,
				action.uid_msgfrom,
				escapeSqlLiteral(action.username_login),
				escapeSqlLiteral(action.username_msgfrom),
				escapeSqlLiteral(action.butterflyImageUrl),
				escapeSqlLiteral(action.distance),
				action.msgTime == null ? "" : fmt.format(action.msgTime),
				escapeSqlLiteral(action.msgContent) );
		TaoLog.Logd("cm_db", "add catch action cmd: " + cmdStr);
		mDbCon.getWritableDatabase().beginTransaction();
		
		String err = null;
		try {
			mDbCon.getWritableDatabase().execSQL(cmdStr);
			// Reached only when execSQL did not throw. endTransaction in finally then commits, and
			// otherwise rolls back.
			mDbCon.getWritableDatabase().setTransactionSuccessful();
			err = null;
		} catch (SQLException e) {
			err = e.toString();
		} finally{
			mDbCon.getWritableDatabase().endTransaction();
		}
		if(err!=null){
			TaoLog.Logd("cm_db", "add catch action err: " + err);
			mSucceeded = false;
		}else{
			mSucceeded = true;
		}
		
		return mSucceeded;
	}
	
	private static String escapeSqlLiteral(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	public boolean deletePersonalButterflyCatchAction(long id){
		boolean mSucceeded = false;
		// Ids of zero or less are rejected without touching the database.
		if(id <= 0)
			return mSucceeded;
		
		String cmdStr = String.format(mCtx.getResources().getString(R.string.str_catchme_msg_bizlogic_deleteMessage_cmd),
				id);
		mDbCon.getWritableDatabase().beginTransaction();
		
		String err = null;
		try {
			mDbCon.getWritableDatabase().execSQL(cmdStr);
			mDbCon.getWritableDatabase().setTransactionSuccessful();
			err = null;
		} catch (SQLException e) {
			err = e.toString();
		} finally{
			mDbCon.getWritableDatabase().endTransaction();
		}
		if(err!=null){
			TaoLog.Logd("cm_db", "delete catch action err: " + err);
			mSucceeded = false;
		}else{
			mSucceeded = true;
		}
		
		return mSucceeded;
	}
	
	public boolean deleteAllPersonalButterflyCatchAction(){
		boolean mSucceeded = false;
		
		// The template takes no arguments and runs as one transaction, so either the whole delete
		// is committed or nothing changes.
		String cmdStr = String.format(mCtx.getResources().getString(R.string.str_catchme_msg_bizlogic_deleteAllMessage_cmd));
		mDbCon.getWritableDatabase().beginTransaction();
		
		String err = null;
		try {
			mDbCon.getWritableDatabase().execSQL(cmdStr);
			mDbCon.getWritableDatabase().setTransactionSuccessful();
			err = null;
		} catch (SQLException e) {
			err = e.toString();
		} finally{
			mDbCon.getWritableDatabase().endTransaction();
		}
		if(err!=null){
			TaoLog.Logd("cm_db", "delete catch action err: " + err);
			mSucceeded = false;
		}else{
			mSucceeded = true;
		}
		
		return mSucceeded;
	}
}
