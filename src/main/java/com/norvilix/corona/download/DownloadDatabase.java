/*
 * Keeps per-product download state in a local SQLite database with two tables. The download table
 * is keyed by product id and tracks status, acknowledgement, percent, version, a server flag and a
 * URL. The queue table pairs ids with a sort order. The constructor opens the writable database at
 * once, so every method can use mDb until closeDB. insertTask adds a row once; started,
 * erroroccured and successed then move its status, percentUpdate records progress, and
 * successedAck drops it from getDownloadData.
 */
package com.norvilix.corona.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvilix.common.Log;

public class DownloadDatabase {
    
    private static final String TAG = "DownloadDatabase" ;

    /**
     * Changing this name makes the helper open a separate, empty database file instead of the
     * existing one.
     */
    private static final String DATABASE_NAME = "download_jaduVodSeason1_google.db";
    private static final int DATABASE_VERSION = 1;

    private static final String DOWNLOAD_ITEMS_TABLE_NAME = "download";
    private static final String DOWNLOAD_ITEMS_QUEUE = "queue";
    
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;    
    
    /**
     * These must equal the column names written out literally in createDownloadTable, since
     * queries and ContentValues use the constants but the table DDL does not.
     */
    final String DOWNLOAD_PRODUCT_ORDER = "_order";
    final String DOWNLOAD_PRODUCT_ID_COL = "_id";
    final String DOWNLOAD_STATUS = "_status";
    final String DOWNLOAD_SUCCESS_ACK = "_successack";
    final String DOWNLOAD_PERCENT = "_percent";
    final String DOWNLOAD_VER = "_version";
    final String DOWNLOAD_ISNEEDSERVER = "_isneedserver";
    final String DOWNLOAD_URL = "_url";
    
    private final String[] DOWNLOAD_QUEUE_COLUMNS = {
    /* 0 */  DOWNLOAD_PRODUCT_ID_COL, DOWNLOAD_PRODUCT_ORDER
    };
    
    /**
     * Cursors from getDownloadData follow this order (0 id, 1 status, 2 ack, 3 percent, 4 version,
     * 5 server flag, 6 URL), not the table's declaration order, which puts _version last.
     */
    private final String[] DOWNLOAD_COLUMNS = {
        /* 0 */  DOWNLOAD_PRODUCT_ID_COL, DOWNLOAD_STATUS, DOWNLOAD_SUCCESS_ACK, DOWNLOAD_PERCENT, DOWNLOAD_VER, DOWNLOAD_ISNEEDSERVER, DOWNLOAD_URL
        };
    
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper( Context context ) {
            super( context, DATABASE_NAME, null, DATABASE_VERSION );             
        }

        @Override
        public void onCreate( SQLiteDatabase db ) {
            createDownloadTable( db );
        }

        @Override
        public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
            if ( newVersion != DATABASE_VERSION ) {
                Log.warn(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
                db.execSQL( "DROP TABLE IF EXISTS " + DOWNLOAD_ITEMS_TABLE_NAME);
                createDownloadTable( db );
            }
        }        

        private void createDownloadTable( SQLiteDatabase db ) {
            
            // _id is a TEXT primary key, so each product has at most one row. A new row defaults
            // to status 1 (BEFORE_DOWNLOAD), ack 0, percent 0 and server flag 1, with URL and
            // version null.
            db.execSQL( "CREATE TABLE " + DOWNLOAD_ITEMS_TABLE_NAME + 
                    "( " +
                    "_id TEXT PRIMARY KEY, " +
                    "_status INTEGER DEFAULT 1, " +
                    "_successack INTEGER DEFAULT 0, " +
                    "_percent INTEGER DEFAULT 0, " +
                    "_isneedserver INTEGER DEFAULT 1, " +
                    "_url TEXT, " +
                    "_version TEXT" +
                    ")"
                    );
            
            
        
            db.execSQL( "CREATE TABLE " + DOWNLOAD_ITEMS_QUEUE + 
                "( " +
                "_id TEXT PRIMARY KEY, " +
                "_order INTEGER" +
                ")"
                );
            
        }        
    }    
      
    
    public DownloadDatabase( Context context, String CacheDir ) {
        
        mDatabaseHelper = new DatabaseHelper( context );
        
        // Opens or creates the file here, running onCreate on first use; getWritableDatabase
        // throws SQLiteException if the database cannot be opened.
        mDb = mDatabaseHelper.getWritableDatabase();
        
    }
    
    /**
     * The id is stored as its decimal string, e.g. 12 becomes "12". SQLiteDatabase.insert returns
     * -1 instead of throwing on a duplicate key, so a second insert for the same id keeps the
     * first order.
     */
    public void insertQueue( Integer productId, Integer order ){
        
        ContentValues args = new ContentValues();
        args.put(DOWNLOAD_PRODUCT_ID_COL , productId.toString());
        args.put(DOWNLOAD_PRODUCT_ORDER , order);
        
        mDb.insert( DOWNLOAD_ITEMS_QUEUE, null, args );

    }
    
    /**
     * Returns true when a row was removed; _id is the primary key, so at most one row matches.
     * Queue rows for the id stay in place.
     */
    public boolean deleteTask( Integer productId ) {
       
        String[] whereArgs = new String[] { productId.toString() };
        
        return mDb.delete( DOWNLOAD_ITEMS_TABLE_NAME, DOWNLOAD_PRODUCT_ID_COL + "=?", whereArgs ) > 0;
    }
    
    /**
     * Inserts only when no row exists yet, so repeated calls keep the stored status, percent and
     * ack. The Integer id goes into a TEXT column, where SQLite's text affinity stores it as "12",
     * matching the string lookup.
     */
    public void insertTask( Integer productId ) throws Exception{
        
        String[] whereArgs = new String[] { productId.toString() };
        
        Cursor mCursor = mDb.query(DOWNLOAD_ITEMS_TABLE_NAME, DOWNLOAD_COLUMNS,
                DOWNLOAD_PRODUCT_ID_COL + "=?", whereArgs, null, null, null);
        
        if(mCursor.getCount() == 0){
            
            ContentValues args = new ContentValues();
            
            args.put(DOWNLOAD_PRODUCT_ID_COL , productId);
            args.put(DOWNLOAD_STATUS , DownloadStatus.BEFORE_DOWNLOAD);
            
            mDb.insert( DOWNLOAD_ITEMS_TABLE_NAME, null, args );

        }

        mCursor.close();
    }
    
    /**
     * Same insert-if-absent rule, but records a direct URL and sets the server flag to 0; for an
     * id that already has a row, the URL is not saved.
     */
    public void insertTask( Integer productId, String url ) throws Exception{
        
        String[] whereArgs = new String[] { productId.toString() };
        
        Cursor mCursor = mDb.query(DOWNLOAD_ITEMS_TABLE_NAME, DOWNLOAD_COLUMNS,
                DOWNLOAD_PRODUCT_ID_COL + "=?", whereArgs, null, null, null);
        
        if(mCursor.getCount() == 0){
            
            ContentValues args = new ContentValues();
            
            args.put(DOWNLOAD_PRODUCT_ID_COL , productId);
            args.put(DOWNLOAD_STATUS , DownloadStatus.BEFORE_DOWNLOAD);
            args.put(DOWNLOAD_ISNEEDSERVER , 0);
            args.put(DOWNLOAD_URL , url);
            
            mDb.insert( DOWNLOAD_ITEMS_TABLE_NAME, null, args );

        }

        mCursor.close();
    }
    
    /**
     * Marks the row DOWNLOADING; a null ver keeps the stored version. For a missing id the update
     * affects zero rows and nothing is created.
     */
    public void started(Integer productId, String ver){

        String[] whereArgs = new String[] { productId.toString() };
        
        ContentValues newValues = new ContentValues();
        
        newValues.put(DOWNLOAD_STATUS, DownloadStatus.DOWNLOADING);
        if (ver != null) {
            newValues.put(DOWNLOAD_VER, ver);
        }

        mDb.update( DOWNLOAD_ITEMS_TABLE_NAME, newValues, DOWNLOAD_PRODUCT_ID_COL + "=?", whereArgs );
        
    }
    
    
    /**
     * The id arrives as a String and must match the stored text form, e.g. "12". After closeDB the
     * isOpen check skips the write without throwing.
     */
    public void percentUpdate(String productId, long percent){

        String[] whereArgs = new String[] { productId };
        
        ContentValues newValues = new ContentValues();
        
    	newValues.put(DOWNLOAD_PERCENT, percent);

        if( mDb.isOpen() ) {
            int result = mDb.update( DOWNLOAD_ITEMS_TABLE_NAME, newValues, DOWNLOAD_PRODUCT_ID_COL + "=?", whereArgs );
            Log.debug(TAG, "[percentUpdate] percentUpdate updating is " + ((result > 0) ? "OK":"Failed"));
        }
    }
    
    /**
     * Puts the row back to BEFORE_DOWNLOAD (1), not one of the error codes, and leaves percent
     * untouched.
     */
    public void erroroccured(Integer productId){

        String[] whereArgs = new String[] { productId.toString() };
        
        ContentValues newValues = new ContentValues();
        
    	newValues.put(DOWNLOAD_STATUS, DownloadStatus.BEFORE_DOWNLOAD);


        if( mDb.isOpen() ) {
            int result = mDb.update( DOWNLOAD_ITEMS_TABLE_NAME, newValues, DOWNLOAD_PRODUCT_ID_COL + "=?", whereArgs );
            Log.debug(TAG, "[erroroccured] erroroccured updating is " + ((result > 0) ? "OK":"Failed"));
        }
          
    }
    
    public void successed(Integer productId){

        String[] whereArgs = new String[] { productId.toString() };
        
        ContentValues newValues = new ContentValues();
        
    	newValues.put(DOWNLOAD_STATUS, DownloadStatus.DOWNLOAD_SUCCESS);

        if( mDb.isOpen() ) {
            int result = mDb.update( DOWNLOAD_ITEMS_TABLE_NAME, newValues, DOWNLOAD_PRODUCT_ID_COL + "=?", whereArgs );
            Log.debug(TAG, "[successed] successed updating is " + ((result > 0) ? "OK":"Failed"));
        }

    }
    
    
    public void close() {
    }
    
    /**
     * Returns every row whose ack is still 0, whatever its status; the caller owns the cursor and
     * must close it.
     */
    public Cursor getDownloadData() {
        
        Log.info( TAG , "[getDownloadData] start" );
        
        String[] whereArgs = new String[] { "0" };
        
        return mDb.query( DOWNLOAD_ITEMS_TABLE_NAME, DOWNLOAD_COLUMNS, DOWNLOAD_SUCCESS_ACK + "=?", whereArgs, 
                null, null, null );
    }
    
    public void initQueue(){
        
        mDb.delete(DOWNLOAD_ITEMS_QUEUE , null, null);
        
    }
    
    public Cursor getQueueData() {
        
        Log.info( TAG , "[getQueueData] start" );

        return mDb.query( DOWNLOAD_ITEMS_QUEUE, DOWNLOAD_QUEUE_COLUMNS, null, null, 
                null, null, DOWNLOAD_PRODUCT_ORDER + " ASC");
    }
    
    /**
     * True only when a row for the id exists and its status is DOWNLOAD_SUCCESS; a missing row
     * gives false.
     */
    public boolean isSuccessedProduct( Integer productId ) {
        
        boolean returnVal = false;
        
        String[] whereArgs = new String[] { productId.toString() };
        
        Cursor mCursor = mDb.query(DOWNLOAD_ITEMS_TABLE_NAME, DOWNLOAD_COLUMNS,
                DOWNLOAD_PRODUCT_ID_COL + "=?", whereArgs, null, null, null);
        
        if (mCursor.moveToFirst()) {
            
            Integer result = mCursor.getInt(mCursor.getColumnIndex(DOWNLOAD_STATUS));
            
            // Both sides are Integer objects, so == compares references; it matches because
            // Integer boxes -128 to 127 to shared cached instances, which holds only while status
            // codes stay in that range.
            if( result == DownloadStatus.DOWNLOAD_SUCCESS ) {
                returnVal = true;
            }
            
        }
        
        mCursor.close(); 
        
        return returnVal;
        
    }
    
    
    /**
     * Afterwards the methods with an isOpen check do nothing, while queries and inserts on the
     * closed database throw IllegalStateException.
     */
    public void closeDB(){
        mDb.close();
    }
    
    /**
     * Setting ack to 1 removes the row from getDownloadData results.
     */
    public void successedAck(Integer productId) {
        String[] whereArgs = new String[] { productId.toString() };
        
        ContentValues newValues = new ContentValues();
        
        newValues.put(DOWNLOAD_SUCCESS_ACK, 1); 
        
        if( mDb.isOpen() ) {
            int result = mDb.update( DOWNLOAD_ITEMS_TABLE_NAME, newValues, DOWNLOAD_PRODUCT_ID_COL + "=?", whereArgs );
            Log.debug(TAG, "[successedAck] successedAck updated is " + ((result > 0) ? "OK":"Failed"));
        }
    }
    
}
