/*
 * Opens the per-user SQLite message database, naming the file from a resource prefix plus the user
 * id. On first creation it builds the message table and its index in one transaction. On a version
 * change it only logs, leaving the schema as it was created.
 */
package com.cyrarex.kaka.catchme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.R;

public class CMMsgSqliteConnectionHelper extends SQLiteOpenHelper {
	
	int mCurrentVersion;
	Context mCtx = null;
	
	/**
	 * SQLite result codes for busy, full, interrupt, I/O error and out-of-memory. Interface fields
	 * are implicitly public static final.
	 */
	public interface SQLiteStatusCodeEnum{
		int CM_MSG_SQLITE_BUSY = 5; 
		int CM_MSG_SQLITE_FULL = 13;
		int CM_MSG_SQLITE_INTERRUPT = 9;
		int CM_MSG_SQLITE_IOERR = 10;
		int CM_MSG_SQLITE_NOMEM = 7;
	}

	public CMMsgSqliteConnectionHelper(Context context, int c_version, long uid) {
		// For example, uid 42 gives the resource prefix followed by "42", so each user id gets its
		// own database file.
		super(context, new StringBuilder(context.getString(R.string.str_catchme_msg_localpersistence_db_name_prefix)).append(String.valueOf(uid)).toString(), null,  c_version);
		TaoLog.Logd("cm_msg_db", "msg_db name: "+ String.valueOf(uid));
		
		mCurrentVersion = c_version;
		mCtx = context;
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		TaoLog.Logd("cm_msg_db", "msg_db has been created: " + db.getPath() + " v: " + String.valueOf(db.getVersion()) + "/" + String.valueOf(mCurrentVersion));
		// Table and index are created in one transaction. If the index statement throws, the table
		// is rolled back too and the exception propagates out of onCreate.
		db.beginTransaction();
		try {
			db.execSQL(mCtx.getString(R.string.str_catchme_msg_localpersistence_cm2personalmsg_table_create_cmd));
			db.execSQL(mCtx.getString(R.string.str_catchme_msg_localpersistence_cm2personalmsg_table_index_create_cmd));
			db.setTransactionSuccessful();
		} finally{
			db.endTransaction();
		}
		
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		TaoLog.Logd("cm_db", String.format("db has been opened from %1$s, version: %2$d", db.getPath(), db.getVersion()));
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		TaoLog.Logd("cm_msg_db", "msg_db is on upgrade, ov: " + String.valueOf(oldVersion) + ", v: " + String.valueOf(newVersion));
		
		if(db.isReadOnly())
			TaoLog.Logd("cm_msg_db", "msg_db is read only, upgrading failed...");
	}
	

}
