/*
 * Content provider backed by the single table at index 0 of DbConfig's names. The Uri never picks
 * the table; insert only uses it to build the returned Uri and the notification Uri. onCreate
 * creates the DbHelper that every other method uses, so the provider must be created before any
 * call reaches it.
 */
package com.taobao.dp.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public abstract class MastiffContentProvider extends ContentProvider {

	private DbHelper dbHelper;
	/**
	 * Each write call replaces this field with a writable database, while query opens its own
	 * readable one in a local variable.
	 */
	private SQLiteDatabase sqlDB;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		sqlDB = dbHelper.getWritableDatabase();
		int rowsDeleted = sqlDB.delete(DbConfig.getTableNames()[0], selection,
				selectionArgs);
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any Uri.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		sqlDB = dbHelper.getWritableDatabase();
		// the table keeps a single row: clear it before inserting
		int affectedNum = sqlDB.delete(DbConfig.getTableNames()[0], null, null);

		System.out.println(affectedNum+"  delete");
		
		long id;
		id = sqlDB.insert(DbConfig.getTableNames()[0], null, values);
		// SQLiteDatabase.insert returns -1 on failure, so only a positive row id builds a result,
		// such as the base Uri with "/5" appended for row 5, and notifies observers of that Uri.
		if (id > 0) {
			Uri _uri = ContentUris.appendId(uri.buildUpon(), id).build();
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DbHelper(getContext());
		// The helper was just constructed, so this returns true; the database file is only opened
		// on the first getWritableDatabase or getReadableDatabase call.
		return (dbHelper == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		builder.setTables(DbConfig.getTableNames()[0]);

		// The selection string and its selectionArgs both reach the query.
		Cursor cursor = builder.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);

		// Lets the cursor be told of changes reported for the same Uri the caller queried.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		System.out.println("reading" + uri.getHost() + cursor.getCount());
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		sqlDB = dbHelper.getWritableDatabase();
		// As in delete, a null selection applies to every row of the table.
		int rowUpdated = sqlDB.update(DbConfig.getTableNames()[0], values,
				selection, selectionArgs);
		return rowUpdated;
	}

}
