/*
 * Wraps one writable SQLite database opened through KakaSQLHelper and offers three groups of
 * operations: favourites keyed by barcode type and code, a search history capped at a fixed size,
 * and UGC upload records tracked by state and upload time. Callers usually reach it through the
 * lazily created singleton. Every operation gets its connection from getDb, which reopens the
 * database if it was closed. Read methods copy each cursor row into a FavorityModel, HistoryModel
 * or UgcModel and close the cursor before returning; when nothing matches they return null rather
 * than an empty collection. The UGC state queries build their WHERE clause by concatenating
 * integer states into the SQL.
 */
package com.cyrarex.kaka.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrarex.kaka.KakaApplication;
import com.cyrarex.kaka.db.KakaSQLHelper.Favority_Fields;
import com.cyrarex.kaka.db.KakaSQLHelper.History_Fields;
import com.cyrarex.kaka.db.KakaSQLHelper.Tables;
import com.cyrarex.kaka.db.KakaSQLHelper.Ugc_Fields;
import com.cyrarex.kaka.util.KakaLog;
import com.cyrarex.kaka.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class KakaDbAdapter {

	private Context mContext;
	/**
	 * Shared connection for all operations; getDb replaces it whenever it is null or has been
	 * closed.
	 */
	private SQLiteDatabase mWriteDb;
	/**
	 * Helper that creates the schema the first time the database is opened and hands out the
	 * writable database.
	 */
	private SQLiteOpenHelper mDbHelper;
	
	/**
	 * Upper bound on History rows. Once this count is reached, addHistory removes the oldest
	 * entries before inserting, so the table does not grow past 300.
	 */
	private static final int MAX_HIS_NUM = 300;
	
	public static final int QuerySize = 200;
	public static final int VerifySize = 80;
	
	/**
	 * Opens the writable database immediately, which also runs KakaSQLHelper.onCreate when the
	 * database file does not exist yet.
	 */
	public KakaDbAdapter(Context context) {
		mContext = context;
	
		mDbHelper = new KakaSQLHelper(mContext);
		if (mWriteDb == null || !mWriteDb.isOpen()) {
			mWriteDb = mDbHelper.getWritableDatabase();
		}
	}
	
	/**
	 * Lazily created shared instance; the method is synchronized so that concurrent first calls
	 * build only one adapter, and it uses the context from KakaApplication.
	 */
	private static KakaDbAdapter mInstance;
	public synchronized static KakaDbAdapter getInstance() {
		if(mInstance == null) {
			mInstance = new KakaDbAdapter(KakaApplication.getContext());
		}
		return mInstance;
	}
	
	
	/**
	 * Closes both the connection and the helper. The adapter stays usable, because the next call
	 * that goes through getDb reopens the database.
	 */
	public void close() {
		mWriteDb.close();
		mDbHelper.close();
	}
	
	/**
	 * 收藏部分
	 */
	
	public boolean isFavority(String barCode) {
		// Barcode type 0 is used when no type is given.
		return isFavority(0,barCode);
	}
	/**
	 * 判断这个该商品是否已经保存到了收藏中
	 * @param barCode
	 * @return
	 */
	public boolean isFavority(int bctype ,String barCode) {
		// The type is formatted into the SQL as a decimal integer, while the barcode is passed as
		// a bound argument, so quotes in a barcode still match literally. Example: type 0 and code
		// 690123 give BarType = 0 AND BarCode=? with 690123 bound.
		String seletion = String.format("%s = %d AND %s=?",Favority_Fields.BarType,bctype,Favority_Fields.BarCode);
		Cursor cursor = getDb().query(Tables.Favorite, null, seletion, new String[] {barCode}, null, null, null);
		// Any number of matching rows counts, so duplicates left by repeated addFavority calls
		// still report true.
		boolean result = cursor.getCount() != 0;
		cursor.close();
		return result;
	}
	
	public void addFavoriy(String barCode,String title,String imgRef,String subTitle) {
		addFavority(0, barCode, title, imgRef, subTitle);
	}
	
	/**
	 * 将商品保存到数据库中
	 * @param barCode
	 * @param title
	 * @param imgRef
	 * @param subTitle
	 */
	public void addFavority(int bctype ,String barCode,String title,String imgRef,String subTitle) {
	    // No existence check is made here, so adding the same type and barcode twice stores two
	    // rows; isFavority can be used beforehand.
	    ContentValues cv = new ContentValues();
	    cv.put(Favority_Fields.BarType, bctype);
	    cv.put(Favority_Fields.BarCode, barCode);
	    cv.put(Favority_Fields.Image, imgRef);
	    // A null subtitle is left out so that column stays NULL; barcode and title are always put
	    // and must be non-null because of the table's NOT NULL constraints.
	    if(subTitle != null) {
	    	cv.put(Favority_Fields.SubTitle, subTitle);
	    }
	    cv.put(Favority_Fields.Title, title);
	    getDb().insert(Tables.Favorite, null, cv);
	}
	
	/**
	 * 将商品从数据库中删除,,直接根据barcode删除
	 * @param barCode
	 */
	public void deleteFavority(String barCode) {
		// Deletes only rows with type 0; favourites stored with any other type are left in place.
		deleteFavority(0, barCode);
	}
	
	/**
	 * 将商品从数据库中删除,,直接根据barcode删除
	 * @param bctype 条码类型
	 * @param barCode 条码
	 */
	private void deleteFavority(int bctype ,String barCode) {
		// Both values are bound as strings, with the type converted by String.valueOf. Every row
		// matching the pair is removed, duplicates included.
		getDb().delete(Tables.Favorite,
                String.format("%s =? and %s =?",Favority_Fields.BarType,Favority_Fields.BarCode), new String[] {String.valueOf(bctype),barCode});
	}
	
	public List<FavorityModel> getFavorites(){
		List<FavorityModel> lists = null;
		// Newest favourites come first because the autoincrement _id grows with each insert.
		Cursor cursor = getDb().query(Tables.Favorite, new String[] {Favority_Fields.BarType,Favority_Fields.BarCode,Favority_Fields.Title,Favority_Fields.SubTitle,Favority_Fields.Image}, null, null, null, null, Favority_Fields.ID + " desc");
		// Returns null, not an empty list, when the table has no rows.
		if(cursor.getCount() != 0) {
			lists = new ArrayList<FavorityModel>();
			cursor.moveToFirst();
			do{
				FavorityModel model = new FavorityModel();
				model.type =cursor.getInt(cursor.getColumnIndex(Favority_Fields.BarType));
				model.code =cursor.getString(cursor.getColumnIndex(Favority_Fields.BarCode));
				model.title = cursor.getString(cursor.getColumnIndex(Favority_Fields.Title));
				model.subTitle = cursor.getString(cursor.getColumnIndex(Favority_Fields.SubTitle));
				model.imgRef = cursor.getString(cursor.getColumnIndex(Favority_Fields.Image));
				lists.add(model);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lists;
	}
	
	/**
	 * 本地搜索历史记录部分
	 */
	/**
	 * 增加历史记录
	 */
	public void addHistory(int type,String title , String subTitle, String data , String supInfo,String imgRef) {
		// Looks for an existing entry with the same Data value; history entries are deduplicated
		// on Data alone, whatever their type or title.
		Cursor cursor = getDb().query(Tables.History, new String[]{History_Fields.ID,History_Fields.Title,History_Fields.Type}, History_Fields.Data+"=?",new String[]{data}, null, null, null);
		int count = cursor.getCount();
		ContentValues cv = new ContentValues();
	    cv.put(History_Fields.Type,type);
	    cv.put(History_Fields.Title, title);
	    cv.put(History_Fields.SubTitle, subTitle);
	    cv.put(History_Fields.SupInfo, supInfo);
	    cv.put(History_Fields.Image, imgRef);
	    cv.put(History_Fields.Data, data);
	    // The timestamp is refreshed on every call, so revisiting an item moves it to the top of
	    // getHistorys and further from eviction.
	    cv.put(History_Fields.DateTime, System.currentTimeMillis());
		// When a match exists, only the first returned row is rewritten in place and keeps its
		// _id; no new row is added.
		if(count != 0) {
			cursor.moveToFirst();
			int _id = cursor.getInt(cursor.getColumnIndex(History_Fields.ID));
			getDb().update(Tables.History, cv,History_Fields.ID+"="+_id, null);
			cursor.close();
		}else {
			cursor.close();
			// The whole table is queried only to count its rows, which decides whether eviction is
			// needed before the insert.
			cursor = getDb().query(Tables.History,null,null, null, null, null,null);
			count = cursor.getCount();
			cursor.close();
			// Example: with 300 rows already stored, the oldest entry is evicted and the new one
			// inserted, leaving 300; with 299 rows, the insert simply brings the count to 300.
			if(count >= MAX_HIS_NUM) {
				/**
				 * 删除最老的图片
				 */
				Cursor delCur = getDb().query(Tables.History, new String[]{History_Fields.ID,History_Fields.Image,History_Fields.Type}, null, null, null, null, History_Fields.DateTime + " asc limit 1");
				// The oldest row is read first so its image file can be removed from storage
				// before the row is deleted; images are deleted only for type 0 entries that have
				// an image reference.
				if(delCur.getCount() > 0 && delCur.moveToFirst()) {
					int delType = delCur.getInt(delCur.getColumnIndex(History_Fields.Type));
					String delImgRef = delCur.getString(delCur.getColumnIndex(History_Fields.Image));
					if(delType ==0 && delImgRef != null)
						Utils.delImg(delImgRef, 3);
				}
				delCur.close();
				// Deletes by DateTime rather than by _id, so every row that shares the oldest
				// timestamp is removed, which can be more than one.
				String sqlDelete = String.format("delete from %s where %s in (select %s from %s order by %s asc limit 1)",Tables.History,History_Fields.DateTime,History_Fields.DateTime,Tables.History,History_Fields.DateTime);
				getDb().execSQL(sqlDelete);
			}
			// Title and Data are NOT NULL in the schema, so null values for either make this
			// insert fail.
			getDb().insert(Tables.History, null, cv);
		}
	}
	
	/**
	 * 清空所有历史记录
	 */
	public void clearHistory() {
		getDb().delete(Tables.History, null, null);
	}
	/**
	 * 根据历史记录的ID删除条目
	 * @param id
	 */
	public void deleteHistory(int id) {
		// The id is formatted straight into the clause as a decimal integer; an id with no
		// matching row deletes nothing.
		getDb().delete(Tables.History,
	                String.format("%s =%d ", History_Fields.ID,id), null);
	}
	/**
	 * 获取所有的历史记录
	 * @return
	 */
	public List<HistoryModel> getHistorys(){
		List<HistoryModel> lists = null;
		// Sorted by DateTime descending, so the most recently added or refreshed entry comes
		// first.
		Cursor cursor = getDb().query(Tables.History, new String[] {History_Fields.ID,History_Fields.DateTime,History_Fields.Title,History_Fields.SubTitle,History_Fields.SupInfo,History_Fields.Data,History_Fields.Type,History_Fields.Image,History_Fields.DateTime}, null, null, null, null, History_Fields.DateTime + " desc");
		// Returns null when the history is empty.
		if(cursor.getCount() != 0) {
			lists = new ArrayList<HistoryModel>();
			cursor.moveToFirst();
			do{
				HistoryModel model = new HistoryModel();
				model.id = cursor.getInt(cursor.getColumnIndex(History_Fields.ID));
				model.title = cursor.getString(cursor.getColumnIndex(History_Fields.Title));
				model.subTitle = cursor.getString(cursor.getColumnIndex(History_Fields.SubTitle));
				model.supInfo = cursor.getString(cursor.getColumnIndex(History_Fields.SupInfo));
				model.type = cursor.getInt(cursor.getColumnIndex(History_Fields.Type));
				model.data = cursor.getString(cursor.getColumnIndex(History_Fields.Data));
				model.imgRef = cursor.getString(cursor.getColumnIndex(History_Fields.Image));
				model.dateTime = cursor.getLong(cursor.getColumnIndex(History_Fields.DateTime));
				lists.add(model);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lists;
	}
	
	/**
	 * UGC 数据库部分
	 */
	/**
	 * 添加一条ugc记录
	 * 如果已经存在了则不添加了,如果不存在了则添加
	 * @param barCode
	 * @param uploader
	 * @param price
	 * @return 是否添加了新记录,已经存在时返回false
	 */
	public boolean addUgc(String barCode,String uploader,float price) {
		// Existence is checked by barcode only, so this method gives each barcode at most one UGC
		// row.
		Cursor cursor = getDb().query(Tables.Ugc, new String[]{Ugc_Fields.ID,Ugc_Fields.BarCode}, Ugc_Fields.BarCode+"=?",new String[]{barCode}, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		if(count > 0) {
			return false;
		}else {
			ContentValues cv = new ContentValues();
			cv.put(Ugc_Fields.BarCode, barCode);
			// FilePic receives the barcode itself, which fills that NOT NULL column.
			cv.put(Ugc_Fields.FilePic, barCode);
			cv.put(Ugc_Fields.Uploader, uploader);
			cv.put(Ugc_Fields.UploadTime,System.currentTimeMillis());
			// New records start in state 0, one of the two states that getUploadingCommitingUgc
			// picks up.
			cv.put(Ugc_Fields.State, 0);
			cv.put(Ugc_Fields.Price, price);
		    getDb().insert(Tables.Ugc, null, cv);
		}
		return true;
	}
	
	/**
	 * 更新某个条码的信息
	 * @param barCode
	 * @param state
	 * @param urlPic 服务端的图片链接
	 * @param comment
	 */
	public void updateUgc(String barCode,int state,String urlPic,String comment) {
		// Nothing is written unless there is a positive state or a picture URL. A comment alone,
		// with state 0 and a null URL, is dropped.
		if(state <= 0 && urlPic == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		// A state of zero or below is treated as no change, so this method never moves a record
		// back to state 0.
		if(state > 0) {
			cv.put(Ugc_Fields.State, state);
		}
		if(comment != null) {
			cv.put(Ugc_Fields.Comment, comment);
		}
		if(urlPic != null) {
			cv.put(Ugc_Fields.UrlPic, urlPic);
		}
		// Updates every row with this barcode; an unknown barcode changes nothing.
		getDb().update(Tables.Ugc, cv, Ugc_Fields.BarCode+"=?", new String[]{barCode});
	}
	
	/**
	 * 以数组传入参数
	 * @param barCodes
	 * @param state
	 */
	public void updateUgcStates(String[] barCodes,int state) {
		ContentValues cv = new ContentValues();
		StringBuffer sb = new StringBuffer();
		cv.put(Ugc_Fields.State, state);
		sb.append("( ");
		// Builds one placeholder per barcode so that all codes are bound as arguments. Example:
		// three codes produce "( ?,?,?,", and after the trailing comma is cut the clause becomes
		// BarCode in ( ?,?,?) .
		for(int i=0 ; i< barCodes.length ; i++) {
			sb.append("?,");
		}
		int len = sb.length();
		//删除最后一个逗号
		sb.delete(len-1,len);
		sb.append(") ");
		String where = Ugc_Fields.BarCode+" in "+sb.toString() ;
		getDb().update(Tables.Ugc, cv, where, barCodes);
	}
	
	/**
	 * Accessor used by all queries; it reopens the database through the helper when the connection
	 * is missing or was closed by close().
	 */
	private SQLiteDatabase getDb() {
		if (mWriteDb == null || !mWriteDb.isOpen()) {
			mWriteDb = mDbHelper.getWritableDatabase();
		}
		return mWriteDb;
	}
	/**
	 * 根据这个UGC记录的ID删除条目
	 * @param id
	 */
	public void deleteUgc(int id) {
		// Removes the row by primary key; the id is formatted into the clause as a decimal
		// integer.
		getDb().delete(Tables.Ugc,
	                String.format("%s =%d ", Ugc_Fields.ID,id), null);
	}
	
	/**
	 * 根据ugcstate来查询,并且按照时间进行排序
	 * 1.在上传中的图片
	 * 2.在确认中的图片
	 * @param types UGC的状态
	 * @param start 第一个下标
	 * @param step 逻辑步进
	 * @return 搜索出来的结果,如果没有搜索到任何结果则返回为null
	 */
	public List<UgcModel> getUgcByTypesByStep(int[] types,int start , int step){
		List<UgcModel> lists = null;
		/**
		 * where的查询语句动态生成
		 */
		StringBuffer sb = new StringBuffer();
		// Example: types {1, 2} build " State = 1 or State = 2 or", and removing the last two
		// characters leaves " State = 1 or State = 2 ". types must hold at least one value; with
		// an empty array, the delete runs on an empty buffer and throws
		// StringIndexOutOfBoundsException.
		for(int i=0 ; i< types.length ; i++) {
			sb.append(" "+Ugc_Fields.State + " = "+ types[i]);
			sb.append(" or");
		}
		sb.delete(sb.length() - 2, sb.length());
		String where = sb.toString();
		
		// The limit string "start,step" uses SQLite's offset,count form: start 40 and step 20 skip
		// the 40 newest matching rows and return at most the next 20.
		Cursor cursor = getDb().query(Tables.Ugc, new String[] {Ugc_Fields.ID,Ugc_Fields.State,Ugc_Fields.BarCode,Ugc_Fields.UrlPic,Ugc_Fields.Uploader,Ugc_Fields.UploadTime,Ugc_Fields.Comment}, where, null, null, null, Ugc_Fields.UploadTime + " desc",start+","+step);
		// Returns null when the page is empty, for example when start is past the last matching
		// row.
		if(cursor.getCount() > 0) {
			lists = new ArrayList<UgcModel>();
			cursor.moveToFirst();
			do{
				UgcModel model = new UgcModel();
				model.Id =cursor.getInt(cursor.getColumnIndex(Ugc_Fields.ID));
				model.state =cursor.getInt(cursor.getColumnIndex(Ugc_Fields.State));
				model.barCode = cursor.getString(cursor.getColumnIndex(Ugc_Fields.BarCode));
				model.urlPic = cursor.getString(cursor.getColumnIndex(Ugc_Fields.UrlPic));
				model.uploader = cursor.getString(cursor.getColumnIndex(Ugc_Fields.Uploader));
				model.uploadTime = cursor.getLong(cursor.getColumnIndex(Ugc_Fields.UploadTime));
				model.comment = cursor.getString(cursor.getColumnIndex(Ugc_Fields.Comment));
				lists.add(model);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lists;
	}
	
	/**
	 * Counts matching rows by loading their ids, and the ordering has no effect on the count.
	 * types must be non-empty here as well.
	 */
	public int getUgcSizeByTypes(int[] types){
		StringBuffer sb = new StringBuffer();
		for(int i=0 ; i< types.length ; i++) {
			sb.append(" "+Ugc_Fields.State + " = "+ types[i]);
			sb.append(" or");
		}
		sb.delete(sb.length() - 2, sb.length());
		String where = sb.toString();
		
		Cursor cursor = getDb().query(Tables.Ugc, new String[] {Ugc_Fields.ID}, where, null, null, null, Ugc_Fields.UploadTime + " desc");
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	public UgcModel getUgcModel(int id) {
		return null;
	}
	
	/**
	 * 根据ugcstate来查询
	 * 1.在上传中的图片
	 * 2.在确认中的图片
	 * @param types UGC的状态
	 * @return 搜索出来的结果,如果没有搜索到任何结果则返回为null
	 */
	public List<UgcModel> getUgcByTypes(int[] types){
		List<UgcModel> lists = null;
		/**
		 * where的查询语句动态生成
		 */
		StringBuffer sb = new StringBuffer();
		// Builds the same clause as getUgcByTypesByStep but without paging, so every matching row
		// is loaded.
		for(int i=0 ; i< types.length ; i++) {
			sb.append(" "+Ugc_Fields.State + " = "+ types[i]);
			sb.append(" or");
		}
		sb.delete(sb.length() - 2, sb.length());
		String where = sb.toString();
		
		Cursor cursor = getDb().query(Tables.Ugc, new String[] {Ugc_Fields.ID,Ugc_Fields.State,Ugc_Fields.BarCode,Ugc_Fields.UrlPic,Ugc_Fields.Uploader,Ugc_Fields.UploadTime,Ugc_Fields.Comment}, where, null, null, null, Ugc_Fields.UploadTime + " desc");
		if(cursor.getCount() > 0) {
			lists = new ArrayList<UgcModel>();
			cursor.moveToFirst();
			do{
				UgcModel model = new UgcModel();
				model.Id =cursor.getInt(cursor.getColumnIndex(Ugc_Fields.ID));
				model.state =cursor.getInt(cursor.getColumnIndex(Ugc_Fields.State));
				model.barCode = cursor.getString(cursor.getColumnIndex(Ugc_Fields.BarCode));
				model.urlPic = cursor.getString(cursor.getColumnIndex(Ugc_Fields.UrlPic));
				model.uploader = cursor.getString(cursor.getColumnIndex(Ugc_Fields.Uploader));
				model.uploadTime = cursor.getLong(cursor.getColumnIndex(Ugc_Fields.UploadTime));
				model.comment = cursor.getString(cursor.getColumnIndex(Ugc_Fields.Comment));
				lists.add(model);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lists;
	}
	
	/**
	 * 获取所有状态为0或1的Ugc(正在上传或提交中)
	 * @return
	 */
	public UgcModel[] getUploadingCommitingUgc() {
		UgcModel[] lists = null;
		// This only logs when the connection is null; getDb below still opens it, so the query
		// goes ahead.
		if(mWriteDb == null){
			KakaLog.logError("dbAdapter getUPloadingCommintUgc ,the writedb is null!!!");
		}
		// States 0 and 1 are selected with a fixed clause, newest upload first.
		Cursor cursor = getDb().query(Tables.Ugc, new String[] {Ugc_Fields.ID,Ugc_Fields.State,Ugc_Fields.BarCode,Ugc_Fields.UrlPic,Ugc_Fields.Uploader,Ugc_Fields.UploadTime,Ugc_Fields.Comment}, Ugc_Fields.State +" = 1 or  "+Ugc_Fields.State +" = 0", null, null, null, Ugc_Fields.UploadTime + " desc");
		if(cursor.getCount() > 0) {
			// An array sized from the cursor count holds the rows in query order; null is returned
			// when none match.
			lists = new UgcModel[cursor.getCount()];
			cursor.moveToFirst();
			int i=0;
			do{
				UgcModel model = new UgcModel();
				model.Id =cursor.getInt(cursor.getColumnIndex(Ugc_Fields.ID));
				model.state =cursor.getInt(cursor.getColumnIndex(Ugc_Fields.State));
				model.barCode = cursor.getString(cursor.getColumnIndex(Ugc_Fields.BarCode));
				model.urlPic = cursor.getString(cursor.getColumnIndex(Ugc_Fields.UrlPic));
				model.uploader = cursor.getString(cursor.getColumnIndex(Ugc_Fields.Uploader));
				model.uploadTime = cursor.getLong(cursor.getColumnIndex(Ugc_Fields.UploadTime));
				model.comment = cursor.getString(cursor.getColumnIndex(Ugc_Fields.Comment));
				lists[i++] = model;
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lists;
	}
	/**
	 * 将Verifying中的所有结果扫描出来
	 * @param start 第一个下标
	 * @param step 步进
	 * @return 可能返回null;
	 */
	public List<UgcModel> getVerifyingUgcStep(int start,int step) {
		List<UgcModel> lists = null;
		// Returns only state 2 rows, paged with SQLite's offset,count limit: start 0 and step 80
		// return up to the 80 newest.
		Cursor cursor = getDb().query(Tables.Ugc, new String[] {Ugc_Fields.ID,Ugc_Fields.State,Ugc_Fields.BarCode,Ugc_Fields.UrlPic,Ugc_Fields.Uploader,Ugc_Fields.UploadTime,Ugc_Fields.Comment}, Ugc_Fields.State +" = 2", null, null, null, Ugc_Fields.UploadTime + " desc",start+","+String.valueOf(step));
		if(cursor.getCount() > 0) {
			lists = new ArrayList<UgcModel>();
			cursor.moveToFirst();
			do{
				UgcModel model = new UgcModel();
				model.Id =cursor.getInt(cursor.getColumnIndex(Ugc_Fields.ID));
				model.state =cursor.getInt(cursor.getColumnIndex(Ugc_Fields.State));
				model.barCode = cursor.getString(cursor.getColumnIndex(Ugc_Fields.BarCode));
				model.urlPic = cursor.getString(cursor.getColumnIndex(Ugc_Fields.UrlPic));
				model.uploader = cursor.getString(cursor.getColumnIndex(Ugc_Fields.Uploader));
				model.uploadTime = cursor.getLong(cursor.getColumnIndex(Ugc_Fields.UploadTime));
				model.comment = cursor.getString(cursor.getColumnIndex(Ugc_Fields.Comment));
				lists.add(model);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lists;
	}
	
	public List<UgcModel> getVerifyingUgc() {
		List<UgcModel> lists = null;
		// Unpaged form of getVerifyingUgcStep: every state 2 row, newest first, or null when there
		// are none.
		Cursor cursor = getDb().query(Tables.Ugc, new String[] {Ugc_Fields.ID,Ugc_Fields.State,Ugc_Fields.BarCode,Ugc_Fields.UrlPic,Ugc_Fields.Uploader,Ugc_Fields.UploadTime,Ugc_Fields.Comment}, Ugc_Fields.State +" = 2", null, null, null, Ugc_Fields.UploadTime + " desc");
		if(cursor.getCount() > 0) {
			lists = new ArrayList<UgcModel>();
			cursor.moveToFirst();
			do{
				UgcModel model = new UgcModel();
				model.Id =cursor.getInt(cursor.getColumnIndex(Ugc_Fields.ID));
				model.state =cursor.getInt(cursor.getColumnIndex(Ugc_Fields.State));
				model.barCode = cursor.getString(cursor.getColumnIndex(Ugc_Fields.BarCode));
				model.urlPic = cursor.getString(cursor.getColumnIndex(Ugc_Fields.UrlPic));
				model.uploader = cursor.getString(cursor.getColumnIndex(Ugc_Fields.Uploader));
				model.uploadTime = cursor.getLong(cursor.getColumnIndex(Ugc_Fields.UploadTime));
				model.comment = cursor.getString(cursor.getColumnIndex(Ugc_Fields.Comment));
				lists.add(model);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lists;
	}
	
	/**
	 * 获取所有上传过的UGC,无论成功或是失败
	 * 还是无论处于哪一种状态,都显示出来,按照时间进行排序
	 * @return
	 */
	public List<UgcModel> getUploads(){
		List<UgcModel> lists = null;
		// No state filter is applied, so records in every state are listed, newest upload first;
		// returns null when the table is empty.
		Cursor cursor = getDb().query(Tables.Ugc, new String[] {Ugc_Fields.ID,Ugc_Fields.State,Ugc_Fields.BarCode,Ugc_Fields.UrlPic,Ugc_Fields.Uploader,Ugc_Fields.UploadTime,Ugc_Fields.Comment}, null, null, null, null, Ugc_Fields.UploadTime + " desc");
		if(cursor.getCount() != 0) {
			lists = new ArrayList<UgcModel>();
			cursor.moveToFirst();
			do{
				UgcModel model = new UgcModel();
				model.Id =cursor.getInt(cursor.getColumnIndex(Ugc_Fields.ID));
				model.state =cursor.getInt(cursor.getColumnIndex(Ugc_Fields.State));
				model.barCode = cursor.getString(cursor.getColumnIndex(Ugc_Fields.BarCode));
				model.urlPic = cursor.getString(cursor.getColumnIndex(Ugc_Fields.UrlPic));
				model.uploader = cursor.getString(cursor.getColumnIndex(Ugc_Fields.Uploader));
				model.uploadTime = cursor.getLong(cursor.getColumnIndex(Ugc_Fields.UploadTime));
				model.comment = cursor.getString(cursor.getColumnIndex(Ugc_Fields.Comment));
				lists.add(model);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lists;
	}
}
