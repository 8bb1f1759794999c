package com.cyrarex.kaka.catchme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.R;

/**
 * Subclass of SQLiteOpenHelper that creates and upgrades the catch me 
 * local database tables.
 * */
public final class CMSqliteConnectionHelper extends SQLiteOpenHelper
{
	int mCurrentVersion = -1;
	Context mCtx = null;
	
	
	/**
	 * SQLite Database status code.  
	 * 
	 * <p />
	 * <b>See Also:</b>
	 * <blockquote>
	 * <dl>
	 * <dt>http://sqlite.org/c3ref/c_abort.html</dt>
	 * </dl>
	 * </blockquote>
	 */
	public interface SQLiteStatusCodeEnum
	{
		/**
		 * <b>Description:</b> A subprogram other than the requested operation 
		 * has locked the database and prevents it from running.  
		 * In this version of SQLite, simultaneous reads are allowed, 
		 * but only a single write operation is allowed at any one time --- 
		 * neither of the multiple simultaneous read-only connections 
		 * can do a write operation while they are reading 
		 * --- and there can only be a single in-process write connection.  
		 * One connection will succeed and all the others will fail 
		 * with an SQLITE_BUSY error.
		 * 
		 * <br /> In SQLite version three, there is enhanced concurrency 
		 * with additional locking states PENDING and RESERVED 
		 * to reduce writer starvation 
		 * and read/write concurrency is possible when using 
		 * [sqlite3_enable_shared_cache()].
		 * <p />
		 * 
		 * <b>See Also:</b><br />
		 * <blockquote>
		 * <ul>
		 * <li>[LockingV2] describes the new locking mechanism being used in 
		 * SQLite 3.x in more detail.
		 * </ul>
		 * </blockquote>
		 * */
		public static final int CM_SQLITE_BUSY = 5;
		
		/**
		 * <b>Description:</b> This error code indicates that an operation 
		 * has been canceled by fire [sqlite3_interrupt()] 
		 * for some reason of another.<p />
		 * */
		public static final int CM_SQLITE_INTERRUPT = 9;
		
		/**
		 * <b>Description:</b> This error code indicates that an attempt 
		 * to write to a database file failed 
		 * when it really ought to have succeeded.<p />
		 * */
		public static final int CM_SQLITE_IOERR = 10;
		
		public static final int CM_SQLITE_FULL = 13;
		
		/**
		 * This code is just to tell you that a malloc() has failed.
		 * */
		public static final int CM_SQLITE_NOMEM = 7;
	}
	
	
	/**
	 * <b>Description:</b> Constructor. 
	 * <p />
	 * */
	public CMSqliteConnectionHelper(Context context, int version)
	{
		// The database file name is read from a string resource, so every helper built with any
		// context points at the same file; the version passed here is what SQLiteOpenHelper
		// compares with the stored user_version to pick onCreate or onUpgrade.
		super(context, 
			context.getString(R.string.str_catchme_localpersistence_db_name), 
			null, 
			version);
		
		// Kept because onCreate and the alterTableCmd methods need the target version and a
		// context to read the SQL resources after the constructor returns.
		this.mCurrentVersion = version;
		this.mCtx = context;
	}
	
	
	/**
	 * <b>Description:</b> Creates the tables from the SQL commands stored as string resources, 
	 * then applies the column changes of every version up to the current one.<p />
	 * */
	@Override
	public void onCreate(SQLiteDatabase sqldb)
	{
		// Inside onCreate the stored version is still 0, since SQLiteOpenHelper writes the new
		// version only after this callback returns; the branches below rely on that.
		TaoLog.Logd("cm_db", "db has been created: " + sqldb.getPath() + " v: " + String.valueOf(sqldb.getVersion()) + "/" + String.valueOf(this.mCurrentVersion));
		
		
		
		// create table CM2Account
		sqldb.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2account_table_create_cmd));
		
		// create table CM2Activity
		sqldb.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2activity_table_create_cmd));
		
		// create table CM2Butterfly
		sqldb.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2butterfly_table_create_cmd));
		
		// create table CM2Lottery
		sqldb.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_table_create_cmd));
		
		// create table CM2Poi
		sqldb.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2poi_table_create_cmd));
		
		// create table CM2Metadata
		sqldb.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2metadata_create_cmd));
		
		
		// if current version is 3
		if (sqldb.getVersion() == 0 && this.mCurrentVersion == 3)
		{
			// first time of creating a db
			TaoLog.Logd("cm_db", "first version: " + String.valueOf(sqldb.getVersion()) + ", alter table for new version: " + String.valueOf(this.mCurrentVersion));
			this.alterTableCmdV3(sqldb);
		}
		
		// A fresh database is built from the base tables and then walked through every alter step
		// up to the target, so a new install ends with the same schema as an upgraded one. For
		// example, target 4 runs V3 then V4, exactly as an upgrade from version 2 or lower would.
		if (sqldb.getVersion() == 0 && this.mCurrentVersion == 4)
		{
			this.alterTableCmdV3(sqldb);
			this.alterTableCmdV4(sqldb);
		}
		
		// Each branch repeats the full chain from V3, so supporting a new target version needs
		// both a new branch here and a new step added to every case in onUpgrade.
		if (sqldb.getVersion() == 0 && this.mCurrentVersion == 5)
		{
			this.alterTableCmdV3(sqldb);
			this.alterTableCmdV4(sqldb);
			this.alterTableCmdV5(sqldb);
		}
		
		// Targets 1 and 2 and anything above 6 match no branch, so only the base tables are
		// created for them.
		if (sqldb.getVersion() == 0 && this.mCurrentVersion == 6)
		{
			this.alterTableCmdV3(sqldb);
			this.alterTableCmdV4(sqldb);
			this.alterTableCmdV5(sqldb);
			this.alterTableCmdV6(sqldb);
		}
		
		
		// set all outer param null
		this.mCtx = null;
	}
	
	
	/**
	 * Only logs the path and version; no schema work happens on open.
	 */
	@Override
	public void onOpen(SQLiteDatabase sqldb)
	{
		TaoLog.Logd(	"cm_db",
						String.format(	"db has been opened from %1$s, version: %2$d", 
										sqldb.getPath(), 
										sqldb.getVersion()));
	}
	
	
	/**
	 * Cases fall through by hand: each older version runs every later alter step in ascending
	 * order, because each step assumes the columns and tables of the steps before it already
	 * exist.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqldb, int nOldVersion, int nNewVersion)
	{
		TaoLog.Logd("cm_db", "db is on upgrade, ov: " + String.valueOf(nOldVersion) + ", v: " + String.valueOf(nNewVersion));
		
		
		// check readOnly state of target database
		if (sqldb.isReadOnly())
		{
			// target database is read only 
			TaoLog.Logd("cm_db", "db is read only, upgrading failed...");
			// Returning here leaves the schema unchanged while SQLiteOpenHelper still records the
			// new version, so the skipped steps will not run on a later open.
			return;
		}
		
		TaoLog.Logd(	"cm_db", 
						String.format(	"upgrading db: old v: %1$d; new v: %2$d", 
										nOldVersion, 
										nNewVersion));
		
		// start upgrade
		switch (nOldVersion)
		{
			// Versions 0, 1 and 2 share one path; V3 is the first step that changes the schema
			// from the base tables.
			case 0:
			case 1:
			case 2:
				// from version 0/1/2 to version 3
				this.alterTableCmdV3(sqldb);
				// from version 3 to version 4
				this.alterTableCmdV4(sqldb);
				// from version 4 to version 5
				this.alterTableCmdV5(sqldb);
				// from version 5 to version 6
				this.alterTableCmdV6(sqldb);
				break;
			case 3:
				// from version 3 to version 4
				this.alterTableCmdV4(sqldb);
				// from version 4 to version 5
				this.alterTableCmdV5(sqldb);
				// from version 5 to version 6
				this.alterTableCmdV6(sqldb);
				break;
			case 4:
				// from version 4 to version 5
				this.alterTableCmdV5(sqldb);
				// from version 5 to version 6
				this.alterTableCmdV6(sqldb);
				break;
			case 5:
				// from version 5 to version 6
				this.alterTableCmdV6(sqldb);
				break;
			// Old versions of 6 or higher match no case and change nothing.
			default:
				break;
		}
	}
	
	
	/**
	 * Adds the version 6 columns. It needs CM2PersonalButterfly, which only alterTableCmdV3
	 * creates, so it must run after V3. It reads SQL through mCtx, which onCreate sets to null
	 * only after its last alter call.
	 */
	private void alterTableCmdV6(final SQLiteDatabase sqLiteDatabase)
	{
		// add new column to CM2Activity
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2activity_addNewColumn_butterfly_list_str_cmd));
		
		// add new column to CM2Butterfly
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2butterfly_addNewColumn_throwable_cmd));
		
		// add new column to CM2PersonalButterfly
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2personalbutterfly_addNewColumn_throwable_cmd));
	}
	
	
	/**
	 * Adds the version 5 column to CM2Lottery; it must run after V4 and before V6.
	 */
	private void alterTableCmdV5(final SQLiteDatabase sqLiteDatabase)
	{
		// add new column to CM2Lottery
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_collection_points_amount_cmd));
	}
	
	
	/**
	 * Adds the version 4 columns to CM2Account, CM2Butterfly and CM2Lottery. Adding a column that
	 * already exists makes execSQL throw, so each step must run exactly once per database.
	 */
	private void alterTableCmdV4(final SQLiteDatabase sqLiteDatabase)
	{
		// add new column to CM2Account 
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2account_addNewColumn_butterfly_type_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2account_addNewColumn_never_fly_personal));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2account_addNewColumn_museum_data_updated));
		
		// add new column to CM2Butterfly 
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2butterfly_addNewColumn_catch_date_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2butterfly_addNewColumn_create_date_cmd));
		
		// add new column to CM2Lottery
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_latitude_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_longitude_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_owner_id_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_owner_account_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_catcher_id_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_catcher_account_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_store_name_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_store_addr_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_store_phone_cmd));
	}
	
	
	/**
	 * Creates CM2PersonalButterfly and CM2CatchAction and adds the version 3 columns. Later steps
	 * depend on the table it creates, so it is always the first step in the chain.
	 */
	private void alterTableCmdV3(final SQLiteDatabase sqLiteDatabase)
	{
		// create table CM2PersonalButterfly
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2personalbutterfly_table_create_cmd));
		
		// add new column to CM2Lottery 
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_personalContent_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_personalPhotoUrl_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_personalWeiboAccount_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_personalDistance_cmd));


		// add new column to CM2Account 
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2account_addNewColumn_personalButterflyCount_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2account_addNewColumn_lastPersonalButterflyActionRequestTime_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2account_addNewColumn_personalButterflyAid_cmd));


		// create table CM2CatchAction
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2catchaction_table_create_cmd));

		
		// add new column to CM2Lottery 
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_oriented_price_str_cmd));
		sqLiteDatabase.execSQL(this.mCtx.getString(R.string.str_catchme_localpersistence_cm2lottery_addNewColumn_oriented_oprice_str_cmd));
	}
}
