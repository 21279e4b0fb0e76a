/*
 * Keeps an app-private SQLite file with four tables (WorkBook, WorkPage, WordInfo, Homework),
 * creating each one and seeding a few default rows. open() must run before any other method,
 * because the insert, drop and delete methods all use the db field that open() sets. Every row
 * carries a DBversion value. On open, a table whose first row holds a lower version than the class
 * constant is dropped, recreated and reseeded, which discards all rows in it. The InsertTo*
 * methods take the version as an argument and serve the seeding; the InsertDataTo* methods stamp
 * the current version.
 */
package com.telsavia.workbook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class WorkbookDB {
	private static final String DATABASE_NAME = "workbook.db";
	/**
	 * Public and null until open() assigns it, so calling any insert, drop or delete method before
	 * open() dereferences null.
	 */
	public SQLiteDatabase db = null;
	private Context mCtx = null;

	public WorkbookDB(Context ctx) {
		mCtx = ctx;
	}
	
	/**
	 * Runs the same sequence for each table in turn. If the table exists, its stored version is
	 * compared with newDBversion; if it is missing, it is created and seeded. For example, stored
	 * 13 means rebuild, stored 14 means the table is left as is.
	 */
	public void open() throws SQLException {
		// The database file is created if it does not exist yet.
		db = mCtx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		
		// CREATE TABLE statements here have no IF NOT EXISTS, so this check is what keeps an
		// existing table from being created a second time.
		if ( doesTableExist(db, TABLE_WorkBook) ) {
			Log.d("有表格：", "已經有"+TABLE_WorkBook+"資料表格，不用建立‧ !!");
			// An empty table reads as version 0, which is below 14, so an emptied table is also
			// dropped and refilled with the default rows.
			if ( getVersionId(TABLE_WorkBook) < newDBversion ) {
				//若表格原本版本小於現在的版本，則刪除原本的表格，然後重新輸入新資訊
				db.execSQL("DROP TABLE IF EXISTS '" + TABLE_WorkBook + "'");
				db.execSQL(CREATE_TABLE_WorkBook);
				InsertDefaultDataToWorkBook();
			}
		}
		else {
			// Any exception from creating or seeding is discarded, so open() returns normally even
			// if the table was not created.
			try {
				Log.d("沒有表格：", "沒有"+TABLE_WorkBook+"資料表格，要建立‧ !!");
				db.execSQL(CREATE_TABLE_WorkBook);
				InsertDefaultDataToWorkBook(); 			
			}
			catch (Exception e) {
			}
		}
		
		// WorkPage follows the same exists, compare version, rebuild or create steps as WorkBook.
		if ( doesTableExist(db, TABLE_WorkPage) ) {
			Log.d("有表格：", "已經有"+TABLE_WorkPage+"資料表格，不用建立‧ !!");
			if (getVersionId(TABLE_WorkPage) < newDBversion ) {
				//若表格原本版本小於現在的版本，則刪除原本的表格，然後重新輸入新資訊
				db.execSQL("DROP TABLE IF EXISTS '" + TABLE_WorkPage + "'");
				db.execSQL(CREATE_TABLE_WorkPage);
				InsertDefaultDataToWorkPage();
			}
		}
		else {
			try {
				Log.d("沒有表格：", "沒有"+TABLE_WorkPage+"資料表格，要建立‧ !!");
				db.execSQL(CREATE_TABLE_WorkPage);
				InsertDefaultDataToWorkPage();
			}
			catch (Exception e) {
			}
		}
		
		// WordInfo uses the same per-table steps; the tables are checked independently, so one
		// table can be rebuilt while the others keep their rows.
		if ( doesTableExist(db, TABLE_WordInfo) ) {
			Log.d("有表格：", "已經有"+TABLE_WordInfo+"資料表格，不用建立‧ !!");
			if ( getVersionId(TABLE_WordInfo) < newDBversion ) {
				//若表格原本版本小於現在的版本，則刪除原本的表格，然後重新輸入新資訊
				db.execSQL("DROP TABLE IF EXISTS '" + TABLE_WordInfo + "'");
				db.execSQL(CREATE_TABLE_WordInfo);
				InsertDefaultDataToWordInfo();
			}
		}
		else {
			try {
				Log.d("沒有表格：", "沒有"+TABLE_WordInfo+"資料表格，要建立‧ !!");
				db.execSQL(CREATE_TABLE_WordInfo);
				InsertDefaultDataToWordInfo();
			}
			catch (Exception e) {
			}
		}
		
		// Homework is handled last with the same steps.
		if ( doesTableExist(db, TABLE_Homework) ) {
			Log.d("有表格：", "已經有"+TABLE_Homework+"資料表格，不用建立‧ !!");
			if ( getVersionId(TABLE_Homework) < newDBversion ) {
				//若表格原本版本小於現在的版本，則刪除原本的表格，然後重新輸入新資訊
				db.execSQL("DROP TABLE IF EXISTS '" + TABLE_Homework + "'");
				db.execSQL(CREATE_TABLE_Homework);
				InsertDefaultDataToHomework();
			}
		}
		else {
			try {
				Log.d("沒有表格：", "沒有"+TABLE_Homework+"資料表格，要建立‧ !!");
				db.execSQL(CREATE_TABLE_Homework);
				InsertDefaultDataToHomework();
			}
			catch (Exception e) {
			}
		}
				
	}
	
	/**
	 * Needs a prior open(); afterwards the same db object cannot run further queries until open()
	 * is called again.
	 */
	public void close() {
		db.close();
	}
	
    /**
     * Queries sqlite_master with the name bound as a parameter. Index rows also carry their
     * table's name in tbl_name, and DISTINCT folds them together, so any count above zero means
     * the table is present. Uses the db argument, not the field.
     */
    public boolean doesTableExist(SQLiteDatabase db, String tableNeedCheck) {  
    	Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { tableNeedCheck });

    	if(c!=null) {
    		if(c.getCount()>0) {
    			c.close();
    			return true;
    		}
    		c.close();
    	}

    	return false;	
    }
    
    // Reads the version number stored in the first row of the table; 0 if the table is empty
    private int getVersionId(String tableName) {
    	int versionTemp = 0;
    	String selectQuery = "SELECT DISTINCT " +DBversion+ " FROM " + tableName;
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			versionTemp = cursor.getInt(0);
		}
		cursor.close();
			
		return versionTemp;
	}
    
	// Workbook
	private static final String TABLE_WorkBook = "WorkBook";
	/**
	 * WBId also appears in WorkPage and WordInfo. The seed rows use the same value there, for
	 * example "20200229093000", to tie pages and words to a workbook.
	 */
	private static final String wbWBNo = "WBNo";
	private static final String wbWBId = "WBId";
	private static final String wbWBTitle = "WBTitle";
    private static final String wbCreateDate = "CreateDate";
    private static final String wbSubject = "Subject";
    
    // WorkPage
    private static final String TABLE_WorkPage = "WorkPage";
    private static final String wpWPNo = "WPNo";
	private static final String wpWBId = "WBId";
	private static final String wpPageNumber = "PageNumber";
	private static final String wpPageFileName = "PageFileName";
    private static final String wpCreateDate = "CreateDate";
    private static final String wpHasPageImg = "HasPageImg"; 
    
	// WordInfo
	private static final String TABLE_WordInfo = "WordInfo"; 
    private static final String wiWINo = "WINo";
	private static final String wiWBId = "WBId";
	private static final String wiWPPageNumber = "WPPageNumber";
	private static final String wiWordNumber = "WordNumber";
    private static final String wiWordFileName = "WordFileName";
	private static final String wiCreateDate = "CreateDate";
    private static final String wiHasWordImg = "HasWordImg";    
    
    // Homework
    private static final String TABLE_Homework = "Homework";
    private static final String hHwNo = "HwNo";
	private static final String hHwCode = "HwCode";
	private static final String hHwFileName = "HwFileName";
	private static final String hCreateDate = "CreateDate"; 
    private static final String hHwSubject = "HwSubject";

    /**
     * Column present in all four tables and checked by open() to decide whether a table is
     * rebuilt.
     */
    private static final String DBversion = "DBversion";
    /**
     * Raising this makes every table whose rows hold a lower value be dropped and reseeded on the
     * next open(), losing the rows stored in it.
     */
    private static final int newDBversion = 14;

	/**
	 * WBNo is the auto-assigned key; the other columns are text, including the date, and DBversion
	 * is an integer.
	 */
	private static final String CREATE_TABLE_WorkBook = "CREATE TABLE " //工作簿
	    + TABLE_WorkBook + " (" + wbWBNo + " INTEGER PRIMARY KEY AUTOINCREMENT," 
	    + wbWBId + " TEXT," + wbWBTitle + " TEXT," + wbCreateDate + " TEXT," + 
	    wbSubject + " TEXT," + DBversion + " INTEGER" + ")";
	
	private static final String CREATE_TABLE_WorkPage = "CREATE TABLE " //工作頁
    + TABLE_WorkPage + " (" + wpWPNo + " INTEGER PRIMARY KEY AUTOINCREMENT," 
    + wpWBId + " TEXT," + wpPageNumber + " TEXT," + wpPageFileName + " TEXT," + wpCreateDate + " TEXT," + wpHasPageImg + " TEXT," +
    DBversion + " INTEGER" + ")";
	
	private static final String CREATE_TABLE_WordInfo = "CREATE TABLE " //單字資訊
	    + TABLE_WordInfo + " (" + wiWINo + " INTEGER PRIMARY KEY AUTOINCREMENT," 
	    + wiWBId + " TEXT," + wiWPPageNumber + " TEXT," + wiWordNumber + " TEXT," + wiWordFileName + " TEXT," + wiCreateDate + " TEXT," + 
	    wiHasWordImg + " TEXT," + DBversion + " INTEGER" + ")";
	
	/**
	 * Homework has no WBId column, so its rows are not linked to a workbook by these statements.
	 */
	private static final String CREATE_TABLE_Homework = "CREATE TABLE " //作業簿
    + TABLE_Homework + " (" + hHwNo + " INTEGER PRIMARY KEY AUTOINCREMENT," 
    + hHwCode + " TEXT," + hHwFileName + " TEXT," + hHwSubject + " TEXT," + hCreateDate + " TEXT," + 
    DBversion + " INTEGER" + ")";
	

	/**
	 * Puts the values into ContentValues keyed by column name, so the argument order does not have
	 * to match the column order. The row id that insert returns is not passed back.
	 */
	public void InsertToWorkBook (String wbid, String wbtitle, String createdate, String wbsubject, int dBversion) { 
		ContentValues initialValues = new ContentValues();
		initialValues.put(wbWBId, wbid);
		initialValues.put(wbWBTitle, wbtitle);
		initialValues.put(wbCreateDate, createdate);
		initialValues.put(wbSubject, wbsubject);
		initialValues.put(DBversion, dBversion);
		db.insert(TABLE_WorkBook, null, initialValues);
	}
	
	/**
	 * Seeds two workbooks, each stamped with the current version so the next open() leaves them in
	 * place.
	 */
	public void InsertDefaultDataToWorkBook() { 
		Log.d("新增資料中…", "新增初始值到"+TABLE_WorkBook+"…"); 		
		InsertToWorkBook("20200229093000", "108學年下學期國語簿(1)", "2020-02-29 09:18:30", "國語", newDBversion);
		InsertToWorkBook("20200328113500", "108學年下學期數學簿(1)", "2020-03-28 11:35:30", "數學", newDBversion);		
		Log.d("資料新增完成", "資料新增完成");
	}
	
    public void InsertToWorkPage (String wbid, String pagenumber, String pagefilename, String createdate, String haspageimg, int dBversion) { 
		ContentValues initialValues = new ContentValues();
		initialValues.put(wpWBId, wbid);
		initialValues.put(wpPageNumber, pagenumber);
		initialValues.put(wpPageFileName, pagefilename);
		initialValues.put(wpCreateDate, createdate);
		initialValues.put(wpHasPageImg, haspageimg);
		initialValues.put(DBversion, dBversion);
		db.insert(TABLE_WorkPage, null, initialValues);
	}
	
	/**
	 * The seeded file names follow WBId_page, for example "20200229093000_1" for page 1 of the
	 * first workbook.
	 */
	public void InsertDefaultDataToWorkPage() { 
		Log.d("新增資料中…", "新增初始值到"+TABLE_WorkPage+"…"); 		
		InsertToWorkPage("20200229093000", "1", "20200229093000_1", "2020-02-29 09:18:30", "false", newDBversion);
		InsertToWorkPage("20200328113500", "1", "20200328113500_1", "2020-03-28 11:40:00", "false", newDBversion);		
		Log.d("資料新增完成", "資料新增完成");
	}
    
    public void InsertToWordInfo (String wbid, String wppagenumber, String wordnumber, String wordfilename, String createdate, String haswordimg, int dBversion) { 
		ContentValues initialValues = new ContentValues();
		initialValues.put(wiWBId, wbid);
		initialValues.put(wiWPPageNumber, wppagenumber);
		initialValues.put(wiWordNumber, wordnumber);
		initialValues.put(wiWordFileName, wordfilename);
		initialValues.put(wiCreateDate, createdate);
		initialValues.put(wiHasWordImg, haswordimg);
		initialValues.put(DBversion, dBversion);
		db.insert(TABLE_WordInfo, null, initialValues);
	}
	
	/**
	 * Word file names extend the page name with the word number, for example "20200229093000_1_1".
	 */
	public void InsertDefaultDataToWordInfo() { 
		Log.d("新增資料中…", "新增初始值到"+TABLE_WordInfo);		
		InsertToWordInfo("20200229093000", "1", "1", "20200229093000_1_1", "2020-02-29 09:18:30", "false", newDBversion);
		InsertToWordInfo("20200328113500", "1", "1", "20200328113500_1_1", "2020-03-28 11:40:00", "false", newDBversion);		
		Log.d("資料新增完成", "資料新增完成");
	}

    public void InsertToHomework (String hwcode, String hwfilename, String hwsubject, String createdate, int dBversion) { 
		ContentValues initialValues = new ContentValues();
		initialValues.put(hHwCode, hwcode);
		initialValues.put(hHwFileName, hwfilename);
		initialValues.put(hHwSubject, hwsubject);
		initialValues.put(hCreateDate, createdate);	
		initialValues.put(DBversion, dBversion);
		db.insert(TABLE_Homework, null, initialValues);
	}
	
	/**
	 * Seeds a single homework row.
	 */
	public void InsertDefaultDataToHomework() { 
		Log.d("新增資料中…", "新增初始值到"+TABLE_Homework);
		InsertToHomework("11111",  "20200314090430_1.png", "國語", "2020-02-29 09:18:30",newDBversion);
		Log.d("資料新增完成", "資料新增完成");
	}

	/**
	 * Unlike InsertToWorkBook, this always stamps newDBversion, so rows added at runtime are not
	 * treated as outdated by open().
	 */
	public void InsertDataToWorkBook (String wbid, String wbtitle, String createdate, String wbsubject) { 
		ContentValues initialValues = new ContentValues();
		initialValues.put(wbWBId, wbid);
		initialValues.put(wbWBTitle, wbtitle);
		initialValues.put(wbCreateDate, createdate);
		initialValues.put(wbSubject, wbsubject);
		initialValues.put(DBversion, newDBversion);
		db.insert(TABLE_WorkBook, null, initialValues);
	}

	
	/**
	 * Same as InsertToWorkPage but with the version fixed to the current constant.
	 */
	public void InsertDataToWorkPage (String wbid, String pagenumber, String pagefilename, String createdate, String haspageimg) { 
		ContentValues initialValues = new ContentValues();
		initialValues.put(wpWBId, wbid);
		initialValues.put(wpPageNumber, pagenumber);
		initialValues.put(wpPageFileName, pagefilename);
		initialValues.put(wpCreateDate, createdate);
		initialValues.put(wpHasPageImg, haspageimg);
		initialValues.put(DBversion, newDBversion);
		db.insert(TABLE_WorkPage, null, initialValues);
	}
	
    /**
     * Same as InsertToWordInfo with the version fixed to newDBversion.
     */
    public void InsertDataToWordInfo (String wbid, String wppagenumber, String wordnumber, String wordfilename, String createdate, String haswordimg) { 
		ContentValues initialValues = new ContentValues();
		initialValues.put(wiWBId, wbid);
		initialValues.put(wiWPPageNumber, wppagenumber);
		initialValues.put(wiWordNumber, wordnumber);
		initialValues.put(wiWordFileName, wordfilename);
		initialValues.put(wiCreateDate, createdate);
		initialValues.put(wiHasWordImg, haswordimg);
		initialValues.put(DBversion, newDBversion);
		db.insert(TABLE_WordInfo, null, initialValues);
	}
	
    /**
     * Same as InsertToHomework with the version fixed to newDBversion.
     */
    public void InsertDataToHomework (String hwcode, String hwfilename, String hwsubject, String createdate) { 
		ContentValues initialValues = new ContentValues();
		initialValues.put(hHwCode, hwcode);
		initialValues.put(hHwFileName, hwfilename);
		initialValues.put(hHwSubject, hwsubject);
		initialValues.put(hCreateDate, createdate);
		initialValues.put(DBversion, newDBversion);		
		db.insert(TABLE_Homework, null, initialValues);
	}
	
	/**
	 * After the drop, inserts into WorkBook fail until open() recreates the table and reseeds it.
	 */
	public void DropWorkBook(){        //刪除工作簿
        String dropSql = "DROP TABLE IF EXISTS '" +
        TABLE_WorkBook + "'";                
        db.execSQL(dropSql);
	}
	
	/**
	 * Removes WorkPage entirely; the next open() finds it missing, recreates it and reseeds it.
	 */
	public void DropWorkPage(){        //刪除工作頁
        String dropSql = "DROP TABLE IF EXISTS '" +
        TABLE_WorkPage + "'";                
        db.execSQL(dropSql);
	}

    /**
     * Removes WordInfo; it is restored with its defaults on the next open().
     */
    public void DropWordInfo(){        //刪除單字資訊
        String dropSql = "DROP TABLE IF EXISTS '" +
        TABLE_WordInfo + "'";                
        db.execSQL(dropSql);
	}

    /**
     * Removes Homework; it is restored with its default row on the next open().
     */
    public void DropHomework(){        //刪除作業簿
        String dropSql = "DROP TABLE IF EXISTS '" +
        TABLE_Homework + "'";                
        db.execSQL(dropSql);
	}
	
	/**
	 * Deletes every row of the named table, not only the seeded ones, and returns true when at
	 * least one row was removed. An emptied table reads as version 0, so the next open() reseeds
	 * it.
	 */
	public boolean deleteDefaultRows(String tableName) {
	    return db.delete(tableName, null, null) > 0;
	}
	
}
