/*
 * Static schema for the local SQLite store: one table named after the TDMessage class, with
 * columns taken from TDMessage's field names.
 */
package com.taobao.dp.data;

import com.taobao.dp.bean.TDMessage;
import com.taobao.dp.util.BeanReflector;

public final class DbConfig {

	private static String dbName = "trustedDevice.db";
	private static int dbVersion = 1;
	private static String[] tableNames = new String[1];
	private static String[][] tableColumns;
	
	static {
		// Both arrays are filled once at class load from a fresh TDMessage, so index 0 of the
		// names and index 0 of the columns describe the same table.
		tableNames[0]=BeanReflector.getClassName(new TDMessage());
		tableColumns=new String[1][];
		tableColumns[0]=BeanReflector.getFieldNames(new TDMessage());
	}

	public static String getDbName() {
		return dbName;
	}

	public static int getDbVersion() {
		return dbVersion;
	}

	public static String[] getTableNames() {
		return tableNames;
	}

	public static String[][] getTableColumns() {
		return tableColumns;
	}
	
}
