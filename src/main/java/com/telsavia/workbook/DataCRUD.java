/*
 * Wraps one SQLite database file, workbook.db, holding four tables (WorkBook, WorkPage, WordInfo,
 * Homework), with insert, update, delete and query methods for each. The shared db handle stays
 * null until open() runs, so callers must call open() first and close() when done, as
 * HomeworkListActivity does around each read. Every insert stamps the row with the same schema
 * number. Queries return Cursors whose first column is the table's number column renamed to _id,
 * the column Android's CursorAdapter requires. The tables must already exist, because open() only
 * opens or creates the file.
 */
package com.telsavia.workbook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DataCRUD {
    /**
     * Shared by every method; it stays null until open() assigns it.
     */
    public SQLiteDatabase db = null;

    private Context mCtx = null;

    private static final String DATABASE_NAME = "workbook.db";
    /**
     * Written into the DBversion column of every row that any insert method adds, in all four
     * tables.
     */
    private static final int newDBversion = 14;

    private static final String TABLE_WorkBook = "WorkBook";
    private static final String TABLE_WorkPage = "WorkPage";
    private static final String TABLE_WordInfo = "WordInfo";
    private static final String  TABLE_Homework= "Homework";
    private static final String wbWBNo = "WBNo";
    private static final String wbWBId = "WBId";
    private static final String wbWBTitle = "WBTitle";
    private static final String wbCreateDate = "CreateDate";
    private static final String wbSubject = "Subject";
    private static final String DBversion = "DBversion";

    private static final String wpWPNo = "WPNo";
    private static final String wpWBId = "WBId";
    private static final String wpPageNumber = "PageNumber";
    private static final String wpPageFileName = "PageFileName";
    private static final String wpCreateDate = "CreateDate";
    private static final String wpHasPageImg = "HasPageImg";

    private static final String wiWINo = "WINo";
    private static final String wiWBId = "WBId";
    private static final String wiWPPageNumber = "WPPageNumber";
    private static final String wiWordNumber = "WordNumber";
    private static final String wiWordFileName = "WordFileName";
    private static final String wiCreateDate = "CreateDate";
    private static final String wiHasWordImg = "HasWordImg";

    private static final String hHwNo = "HwNo";
    private static final String hHwCode = "HwCode";
    private static final String hHwFileName = "HwFileName";
    private static final String hHwSubject = "HwSubject";
    private static final String hCreateDate = "CreateDate";



    public DataCRUD(Context ctx) {
        this.mCtx = ctx;
    }

    //open, create database
    public void open() throws SQLException {
        // Opens workbook.db in the app's private database directory, creating an empty file if
        // none exists; no tables are created here.
        db = mCtx.openOrCreateDatabase(DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);
    }

    //Close
    public void close() {
        // Requires a prior open(); calling it on a fresh instance fails because db is still null.
        db.close();
    }

    //workbook
    public Boolean InsertToWorkBook(String WBId, String WBTitle
            , String CreateDate, String Subject){
        ContentValues cv = new ContentValues();
        cv.put(wbWBId, WBId);
        cv.put(wbWBTitle, WBTitle);
        cv.put(wbCreateDate, CreateDate);
        cv.put(wbSubject, Subject);
        cv.put(DBversion, newDBversion);

        // SQLiteDatabase.insert returns the new row id, or -1 on failure such as a constraint
        // error, so true means exactly one row was added.
        return db.insert(TABLE_WorkBook, null, cv) != -1;
    }
    //Modify
    public Boolean UpdateWbTitle(String WBId, String wbtitle) {
        ContentValues cv = new ContentValues();
        cv.put(wbWBTitle, wbtitle);
        String[] where = {WBId};
        // Matches on the WBId column, so every row sharing that id is retitled; returns false when
        // no row matched.
        return db.update(TABLE_WorkBook, cv, wbWBId + "=?", where) > 0;
    }
    //Delete
    public Boolean DeleteWorkbook(String wbNo) {
        String[] where = {wbNo};
        // The argument is compared against the WBId column, not WBNo, and all matching rows are
        // removed.
        return db.delete(TABLE_WorkBook, wbWBId + "=?", where) > 0;
    }
    //Read
    public Cursor getAllWorkBooks(String subject) {
        String[] where = {subject};
        // Descending WBNo puts the most recently inserted workbook first.
        String OrderBy = wbWBNo + " desc";

        return db.query(TABLE_WorkBook, new String[]{
                        wbWBNo + " as _id", wbWBId, wbWBTitle  ,wbCreateDate, wbSubject}
                , wbSubject + " = ?", where, null, null, OrderBy, null);
    }

    //workpage
    public Boolean InsertToWorkPage(String WBId,String PageNumbet
            , String PageFileName, String CreateDate){
        ContentValues cv = new ContentValues();
        cv.put(wpWBId, WBId);
        cv.put(wpPageNumber, PageNumbet);
        cv.put(wpPageFileName, PageFileName);
        cv.put(wpCreateDate, CreateDate);
        // The flag is stored as the text "false", and updatePageImgStatus later writes "true", so
        // readers must compare strings rather than integers.
        cv.put(wpHasPageImg, String.valueOf(false));
        cv.put(DBversion, newDBversion);
        return db.insert(TABLE_WorkPage, null, cv) != -1;
    }
    public Cursor getAllWorkPagesByWBId(String wbNo) {
        String[] where = {wbNo};

        // Pages come back in insertion order, by ascending WPNo, not by PageNumber.
        return db.query(TABLE_WorkPage, new String[]{
                        wpWPNo + " as _id", wpWBId, wpPageNumber, wpPageFileName, wpCreateDate}
                , wpWBId + " = ?", where, null, null, wpWPNo + " ASC", null);
    }
    public Cursor getHasPageImg(String FileName){
        String[] where = {FileName};
        // An empty cursor means no page has this file name; otherwise column 1 holds the "true" or
        // "false" text.
        return db.query(TABLE_WorkPage, new String[]{wpWPNo + " as _id", wpHasPageImg}
                , wpPageFileName + " = ?", where, null, null, null, null);
    }
    public Boolean updatePageImgStatus(String FileName) {
        ContentValues cv = new ContentValues();
        cv.put(wpHasPageImg , String.valueOf(true));
        String[] where = {FileName};
        // Flips the flag on every page row carrying this file name; returns false if none exists.
        return db.update(TABLE_WorkPage, cv, wpPageFileName + "=?", where) > 0;
    }
    //Delete
    public Boolean DeleteWorkPage(String wbNo) {
        String[] where = {wbNo};
        // Removes all pages of one workbook, matched by WBId; it does not touch WordInfo rows,
        // which DeleteWordInfo handles.
        return db.delete(TABLE_WorkPage, wpWBId + "=?", where) > 0;
    }

    //wordinfo
    public Boolean InsertToWordInfo(String WBId,String WPPageNumber,String WordNumber
            , String WordFileName, String CreateDate) {
        ContentValues cv = new ContentValues();
        cv.put(wiWBId, WBId);
        cv.put(wiWPPageNumber, WPPageNumber);
        cv.put(wiWordNumber, WordNumber);
        cv.put(wiWordFileName, WordFileName);
        cv.put(wiCreateDate, CreateDate);
        cv.put(wiHasWordImg, String.valueOf(false));
        cv.put(DBversion, newDBversion);
        return db.insert(TABLE_WordInfo, null, cv) != -1;
    }

    public Cursor getAllWordInfoByWBIdPageNumber(String WBId,String WPPageNumber,String WordNumber) {
        // All three values must match for a row to be returned, so the result normally holds the
        // entries for one word slot.
        String where1 = "WBId = ? and WPPageNumber = ? and WordNumber = ?";
        String[] where = {WBId, WPPageNumber, WordNumber};

        return db.query(TABLE_WordInfo, new String[]{
                        wiWINo + " as _id", wiWBId, wiWPPageNumber, wiWordNumber, wiWordFileName, wiCreateDate, wiHasWordImg}
                , where1, where, null, null,  wiWordNumber+ " ASC", null);
    }
        public Cursor getHasWordImg(String FileName){
            String[] where = {FileName};
            // Same lookup pattern as getHasPageImg, applied to word images.
            return db.query(TABLE_WordInfo, new String[]{wiWINo + " as _id", wiHasWordImg}
                    , wiWordFileName + " = ?" , where, null, null, null, null);
        }
    public Boolean updateWordImgStatus(String FileName) {
        ContentValues cv = new ContentValues();
        cv.put(wiHasWordImg, String.valueOf(true));
        String[] where = {FileName};
        // Marks every WordInfo row with this file name as having its image.
        return db.update(TABLE_WordInfo, cv, wiWordFileName + "=?", where) > 0;
    }
    //Delete
    public Boolean DeleteWordInfo(String wbNo) {
        String[] where = {wbNo};
        return db.delete(TABLE_WordInfo, wiWBId + "=?", where) > 0;
    }

    //homework
    public Cursor getHasHomeork(String FileName,String Code){
        // A non-empty result means a homework with this file name and code is already recorded.
        String where1 = "HwFileName = ? and HwCode= ?";
        String[] where = {FileName, Code};
        return db.query(TABLE_Homework, new String[]{hHwNo + " as _id", hHwFileName}
                , where1, where, null, null, null, null);
    }
    //Add
    public Boolean InsertToHomework(String code, String filename, String subjet, String createdate) {
        ContentValues cv = new ContentValues();
        cv.put(hHwCode, code);
        cv.put(hHwFileName, filename);
        cv.put(hHwSubject, subjet);
        cv.put(hCreateDate, createdate);
        cv.put(DBversion, newDBversion);
        // Each call adds a new row; nothing here prevents duplicates, so callers can check
        // getHasHomeork first.
        return db.insert(TABLE_Homework, null, cv) != -1;
    }
    //Modify
    public Boolean updateHomework(String filename, String createdate) {
        ContentValues cv = new ContentValues();
        cv.put(hCreateDate, createdate);
        String[] where = {filename};
        // Only CreateDate changes, and it changes on every row with this file name whatever its
        // code.
        return db.update(TABLE_Homework, cv, hHwFileName + "=?", where) > 0;
    }
    //Get
    public Cursor getAllHomework() {
        // The column order is fixed: 0 _id, 1 HwCode, 2 HwFileName, 3 HwSubject, 4 CreateDate.
        // HomeworkListActivity reads columns by these indexes. Sorting by CreateDate text is
        // newest-first only if the stored date strings sort chronologically as text.
        return db.query(TABLE_Homework, new String[]{
                        hHwNo + " as _id", hHwCode, hHwFileName, hHwSubject, hCreateDate}
                , null, null, null, null, hCreateDate + " DESC", null);
    }


    public Cursor getAllWorkBookRows() {
        // The four *Rows queries return whole tables with no filter and no ORDER BY, so row order
        // is whatever SQLite yields.
        return db.query(TABLE_WorkBook, new String[]{
                wbWBNo + " as _id", wbWBId, wbWBTitle, wbCreateDate, wbSubject},null,null,null,null,null,null );
    }
    public Cursor getAllWorkPageRows() {
        return db.query(TABLE_WorkPage, new String[]{
                wpWPNo + " as _id", wpWBId, wpPageNumber, wpPageFileName, wpCreateDate, wpHasPageImg },null,null,null,null,null,null );
    }
    public Cursor getAllWordInfoRows() {
        return db.query(TABLE_WordInfo, new String[]{
                wiWINo + " as _id", wiWBId, wiWPPageNumber, wiWordNumber,wiWordFileName, wiCreateDate, wiHasWordImg},null,null,null,null,null,null );
    }
    public Cursor getAlHomeworkRows() {
        return db.query(TABLE_Homework, new String[]{
                hHwNo + " as _id", hHwCode, hHwFileName, hHwSubject, hCreateDate},null,null,null,null,null,null );
    }

}
