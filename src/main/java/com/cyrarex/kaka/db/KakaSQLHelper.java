/*
 * Defines the database file, its version, and the names of its three tables and their columns as
 * constants, which KakaDbAdapter uses to build every query. When the database file is first
 * created, onCreate builds the History, Favorite and Ugc tables, each with an autoincrement _id
 * primary key, plus a composite index on Ugc state and upload time.
 */
package com.cyrarex.kaka.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KakaSQLHelper extends SQLiteOpenHelper {
	/**
	 * Table names; the same strings are used in the CREATE TABLE statements below.
	 */
	public interface Tables{
		public static final String History = "History";
		public static final String Favorite = "Favorite";
		public static final String Ugc = "Ugc";
	}
	
	public interface History_Fields{
		public static final String ID = "_id";
		public static final String Title = "Title";
		public static final String Type = "Type";
		public static final String Md5 = "md5";
		public static final String SubTitle = "SubTitle";
		public static final String Data = "Data";
		public static final String SupInfo = "SupInfo";
		public static final String Image = "Image";
		public static final String DateTime = "DateTime";
	}
	
	public interface Favority_Fields{
		public static final String ID = "_id";
		public static final String BarType = "BarType";
		public static final String BarCode = "BarCode";
		public static final String Title = "Title";
		/**
		 * The subtitle is stored in a column named data, so always refer to it through this
		 * constant rather than by the name SubTitle.
		 */
		public static final String SubTitle = "data";
		public static final String Image = "Image";
	}
	
	public interface Ugc_Fields{
		public static final String ID = "_id";
		public static final String State = "State";
		public static final String BarCode = "BarCode";
		public static final String FilePic = "FilePic";
		//服务端返回的图片url
		public static final String UrlPic = "UrlPic";
		public static final String Uploader = "Uploader";
		public static final String UploadTime = "UploadTime";
		public static final String Price = "Price";
		public static final String Comment = "Comment";
	}
	
	private static final String DATABASE_NAME = "kaka.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade for an existing database instead
	 * of onCreate.
	 */
	private static final int DATABASE_VERSION = 2;
	
	public KakaSQLHelper(Context context) {
		super(context, DATABASE_NAME, null,DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// In History, Type, Title and Data are NOT NULL, and DateTime holds the milliseconds that
		// addHistory writes as an INTEGER.
		String sqlInit = String.format("CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER NOT NULL, %s TEXT NOT NULL,%s TEXT,%s TEXT,%s TEXT NOT NULL , %s TEXT,%s  INTEGER)",Tables.History,History_Fields.ID,History_Fields.Type,History_Fields.Title,History_Fields.SubTitle,History_Fields.Image,History_Fields.Data,History_Fields.SupInfo,History_Fields.DateTime);
	    db.execSQL(sqlInit);
	    // In Favorite, BarCode and Title are NOT NULL, while BarType, the subtitle column and
	    // Image may be empty.
	    sqlInit = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER  ,%s TEXT NOT NULL,%s TEXT NOT NULL,%s TEXT ,%s TEXT)",Tables.Favorite,Favority_Fields.ID,Favority_Fields.BarType,Favority_Fields.BarCode,Favority_Fields.Title,Favority_Fields.SubTitle,Favority_Fields.Image);
	    db.execSQL(sqlInit);
	    // In Ugc, State, BarCode, FilePic and Uploader are NOT NULL, so addUgc needs a non-null
	    // uploader.
	    sqlInit = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT,%s INTEGER NOT NULL,%s TEXT NOT NULL,%s TEXT NOT NULL,%s TEXT,%s TEXT NOT NULL,%s INTEGER,%s FLOAT,%s Text)",Tables.Ugc,Ugc_Fields.ID,Ugc_Fields.State,Ugc_Fields.BarCode,Ugc_Fields.FilePic,Ugc_Fields.UrlPic,Ugc_Fields.Uploader,Ugc_Fields.UploadTime,Ugc_Fields.Price,Ugc_Fields.Comment);
	    db.execSQL(sqlInit);
	    // The index on (State, UploadTime) matches the adapter queries that filter by state and
	    // sort by upload time.
	    db.execSQL("create index ugc_index on Ugc ("+Ugc_Fields.State+","+Ugc_Fields.UploadTime+")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
