/*
 * Creates and upgrades the app's local SQLite database through SQLiteOpenHelper. onCreate builds
 * nine tables and two indexes on AREA_PCA. onUpgrade drops six of those tables and runs onCreate
 * again to rebuild them.
 */
package com.ralvavo.mmt.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
	
	private static final String DBNAME = "zycmmt.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file. Raising it
	 * makes onUpgrade run the next time an existing database is opened.
	 */
	private static final int VERSION = 1;

	public DBOpenHelper(Context context) {
		super(context,DBNAME,null,VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onCreate run again from onUpgrade over the tables that were not
		// dropped.
		db.execSQL("CREATE TABLE IF NOT EXISTS DATA("
				+ "ENTITY_ID INTEGER, "
				+ "INFORMATION VARCHAR(50), "
				+ "LOAD VARCHAR(5)" + ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS FILEDOWNLOG(ID integer primary key autoincrement, DOWNPATH varchar(10), THREADID INTEGER, DOWNLENGTH INTEGER)");  
	    db.execSQL("CREATE TABLE IF NOT EXISTS AREA_PCA(ID integer primary key autoincrement, " +
	    		"PCA_ID varchar(10), PARENT_ID varchar(10), PCA_NAME varchar(10), PCA_PINYIN varchar(10), TYPE_ID varchar(10))");
	    //创建搜索历史记录表
	    db.execSQL("CREATE TABLE IF NOT EXISTS SEARCHHISTORY(ID integer primary key autoincrement,"
	    		+" SEARCH_KEY varchar(20), SEARCH_COUNT integer, SEARCH_LASTTIME TIMESTAMP DEFAULT (DATETIME('now', 'localtime')))");
	    //创建聊天信息记录表
	    db.execSQL("CREATE TABLE IF NOT EXISTS MessageInfo(ID integer primary key autoincrement,"
	    		+" MessageGuid text,SenderIMUID text,ReceiverIMUID text,SenderName text,SenderShopName text,SenderIsOpenShop text,ReceiverName text," +
	    		"ReceiverShopName text,ReceiverIsOpenShop text,"
	    		+"Message text,SendTime text,Mode integer,State integer)");
	    //创建一级分类表
	    db.execSQL("CREATE TABLE IF NOT EXISTS MCodexBase(ID integer primary key autoincrement," +
	    		"MbID integer,MTypeID integer,MBName varchar(20),MPinYin varchar(20))");
	    //创建产地表
	    db.execSQL("CREATE TABLE IF NOT EXISTS ProductPlace(ID integer primary key autoincrement,AreaID integer,AreaName varchar(20))");
	    
	    //创建交易统计表
	    db.execSQL("CREATE TABLE IF NOT EXISTS OrderCount(UserId INTEGER," +
	    		"OrderCategory INTEGER,TotalCount INTEGER,NotReadCount INTEGER,OrderType INTEGER)");	    
	
	    //创建单位表
	    db.execSQL("CREATE TABLE IF NOT EXISTS Unit(Key INTEGER," +
	    		"Value varchar(20))");	    
	    
	    // These indexes have no IF NOT EXISTS, so onCreate can only be re-run after AREA_PCA has
	    // been dropped. Dropping the table also drops its indexes, which is what onUpgrade does.
	    db.execSQL("CREATE INDEX INDEX_PCA_ID ON AREA_PCA (PCA_ID);");
	    db.execSQL("CREATE INDEX INDEX_TYPE_ID ON AREA_PCA (TYPE_ID);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls this only when the new version is higher, so this check holds
		// here. SEARCHHISTORY, MCodexBase and ProductPlace are not dropped and keep their rows,
		// since onCreate skips tables that already exist.
		if(newVersion > oldVersion){
			db.execSQL("DROP TABLE IF EXISTS DATA");
			db.execSQL("DROP TABLE IF EXISTS FILEDOWNLOG");
			db.execSQL("DROP TABLE IF EXISTS AREA_PCA");
			db.execSQL("DROP TABLE IF EXISTS MessageInfo");
			db.execSQL("DROP TABLE IF EXISTS OrderCount");
			db.execSQL("DROP TABLE IF EXISTS Unit");
			onCreate(db);
		}
	}

}
