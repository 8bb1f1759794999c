/*
 * Opens the SQLite database named and versioned by DbConfig, and builds one text-column table for
 * each configured table name.
 */
package com.taobao.dp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DbHelper extends SQLiteOpenHelper {

	DbHelper(Context context) {
		super(context, DbConfig.getDbName(), null, DbConfig.getDbVersion());		
	}
	
	// 数据库第一次被创建时候的回调
	@Override
    public final void onCreate(SQLiteDatabase database)
    {
		if(DbConfig.getTableNames()!=null){
			for(int i=0;i<DbConfig.getTableNames().length;i++){
				String sql = "Create TABLE if not exists "+DbConfig.getTableNames()[i]+"(";
				// Every column is declared as text, so values go in and come back out as strings.
				for(int j=0;j<DbConfig.getTableColumns()[i].length;j++){
					sql=sql+DbConfig.getTableColumns()[i][j]+" text,";
				}
				// Cuts the trailing comma left by the loop, so for columns a and b, "T(a text,b
				// text," becomes "T(a text,b text);".
				sql = sql.substring(0,sql.length()-1)+");";
				database.execSQL(sql);			
			}
		}
    }
    
	// 当数据库更新时候的回调
	@Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Every configured table is dropped here, and then onCreate recreates every configured
        // table.
        if(DbConfig.getTableNames()!=null){
            for(int i=0;i<DbConfig.getTableNames().length;i++){
                database.execSQL("DROP TABLE IF EXISTS "+DbConfig.getTableNames()[i]);
            }
        }
        // Because the tables were just dropped, onCreate's "if not exists" always creates them
        // again, with the columns DbConfig gives now.
        onCreate(database);
    }
	
}
