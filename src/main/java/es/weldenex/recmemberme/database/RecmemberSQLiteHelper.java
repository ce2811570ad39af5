/*
 * Defines the SQLite schema for a single MEMORIES table and lets Android's SQLiteOpenHelper create
 * it the first time the database file is opened. The table is rebuilt from scratch whenever the
 * version passed to the constructor is higher than the version stored in the file.
 */
package es.weldenex.recmemberme.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecmemberSQLiteHelper extends SQLiteOpenHelper {

    /**
     * The version argument decides whether onUpgrade runs: if it is higher than the version
     * recorded in the existing database file, the helper calls onUpgrade on the next open.
     */
    public RecmemberSQLiteHelper(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
        super(contexto, nombre, factory, version);
    }
    
    /*
	 * -----------------------------------------
	 *        MEMORIES
	 * -----------------------------------------
	 */
    private static final String sqlCreateMemories = " CREATE TABLE MEMORIES ("
    												+"								   ID_MEMORY INTEGER PRIMARY KEY   AUTOINCREMENT, "
    												+"								   STATUS INTEGER NOT NULL,"
    												+"								   IS_PHOTO INTEGER NOT NULL,"
    												+"								   PATH_IMAGE VARCHAR DEFAULT NULL,"
    												+"								   PATH_VIDEO VARCHAR DEFAULT NULL,"
    												+"								   TITLE VARCHAR DEFAULT NULL,"
    												+"								   TEXT VARCHAR DEFAULT NULL,"
    												+"								   DATE_CREATION INTEGER NOT NULL,"
    												+"								   DATE_SEND INTEGER NOT NULL,"
    												+"								   LAT INTEGER DEFAULT NULL,"
    												+"								   LON VARCHAR DEFAULT NULL,"
    												+"								   USER_ID INTEGER NOT NULL,"
    												+"								   IS_FREE INTEGER NOT NULL,"
                                                    +"                                 ID_TEMPLATE INTEGER NOT NULL,"
                                                    +"                                 PATH_IMAGE_ORIGINAL VARCHAR DEFAULT NULL,"
                                                    + "							   VISUALIZATION INTEGER NOT NULL,"
                                                    + "							   PATH_IMAGE_RECORTADA VARCHAR DEFAULT NULL,"
                                                    + "							   PATH_TEMPLATE VARCHAR DEFAULT NULL,"
                                                    + "                                FONT_NAME VARCHAR DEFAULT NULL,"
                                                    + "							   TEMPORAL INTEGER NOT NULL"
    												+"							) 			";
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	 // Runs only when the database file does not exist yet. Every insert must supply the NOT
    	 // NULL columns, such as STATUS, DATE_SEND and TEMPORAL. AUTOINCREMENT keeps ID_MEMORY
    	 // values from being reused after rows are deleted.
    	 db.execSQL(sqlCreateMemories);
    }
    
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
    	// Dropping before recreating means any version change discards every stored memory. IF
    	// EXISTS keeps this step from failing when the table was never created.
    	db.execSQL("DROP TABLE IF EXISTS MEMORIES");
    	// Reusing the same CREATE statement leaves an upgraded database with exactly the schema a
    	// fresh install gets.
    	db.execSQL(sqlCreateMemories);
    }

}
