/*
 * Stores scan lists in one SQLite database: three tables share one file schema keyed by path, and
 * Scanner holds one row per ssid with the time it was last recorded. Every method reaches the
 * database through getWritableDatabase(), which opens it on first call and returns the same open
 * connection after that, so callers need not call open() first. Writes go row by row, except in
 * addScanpleFiles, which wraps them in one transaction. A file's star lives in the stared column
 * and is read back through readStared and getAllFiles.
 */
package edu.ralvenor.scanple.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import edu.ralvenor.scanple.models.ScanpleFile;

import java.util.ArrayList;

/**
 * Keeps the scanner's lists (Image, Document), the local images with their star (Local_Image) and
 * the scanners seen (Scanner) in one SQLite database. The database opens on first use, so a call
 * after close() opens it again.
 */
public class FileDataSource extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "scanple.db";
	private static final String[] FILE_TABLES = { "Image", "Document",
			"Local_Image" };

	public FileDataSource(Context context) {
		// Version 1 with an empty onUpgrade: onCreate runs only when the database file does not
		// yet exist, so changing the schema here has no effect on a database file that already
		// exists.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : FILE_TABLES)
			createFileTable(db, table);
		// ssid is the key, so addScannerRecord's REPLACE keeps one row per scanner and only
		// refreshes its time.
		db.execSQL("CREATE TABLE Scanner (ssid TEXT PRIMARY KEY, time INTEGER)");
	}

	private void createFileTable(SQLiteDatabase db, String table) {
		// IF NOT EXISTS lets onCreate and dropTable share this; the path key is what the insert
		// conflict modes below work against.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table
				+ " (path TEXT PRIMARY KEY, name TEXT, thumbnail TEXT, ext TEXT,"
				+ " size INTEGER, time INTEGER, stared INTEGER, download_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		getWritableDatabase();
	}

	/**
	 * Empties a file table by dropping it and creating it anew.
	 */
	public void dropTable(String table) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + table);
		createFileTable(db, table);
	}

	private ContentValues toValues(ScanpleFile file) {
		ContentValues values = new ContentValues();
		values.put("path", file.getPath());
		values.put("name", file.getName());
		values.put("thumbnail", file.getThumbnail());
		values.put("ext", file.getExt());
		values.put("size", file.getSize());
		values.put("time", file.getTime());
		values.put("stared", file.getStared());
		values.put("download_time", file.getDownload_time());
		return values;
	}

	/**
	 * Adds a file; a row already held for its path is kept as it is.
	 */
	public void addScanpleFile(ScanpleFile file, String table) {
		// A second add for the same path changes nothing, so a star already stored survives a
		// fresh listing.
		getWritableDatabase().insertWithOnConflict(table, null,
				toValues(file), SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void addScanpleFiles(ArrayList<ScanpleFile> files, String table) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction for the batch: the rows are committed together, and an exception part
		// way leaves setTransactionSuccessful unreached, so endTransaction rolls all of them back.
		db.beginTransaction();
		try {
			for (ScanpleFile file : files)
				addScanpleFile(file, table);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Order 0 gives the newest first, any other order the largest first, as the grid's headers
	 * need.
	 */
	public ArrayList<ScanpleFile> getAllFiles(int order, String table) {
		ArrayList<ScanpleFile> files = new ArrayList<ScanpleFile>();
		// Ties on time or size fall back to name, so equal keys still come out in a fixed order.
		Cursor cursor = getWritableDatabase().query(table, null, null, null,
				null, null, order == 0 ? "time DESC, name" : "size DESC, name");
		while (cursor.moveToNext()) {
			ScanpleFile file = new ScanpleFile();
			file.setPath(cursor.getString(cursor.getColumnIndex("path")));
			// ext is not read from its column, because setName derives it from the name.
			file.setName(cursor.getString(cursor.getColumnIndex("name")));
			file.setThumbnail(cursor.getString(cursor
					.getColumnIndex("thumbnail")));
			file.setSize(cursor.getLong(cursor.getColumnIndex("size")));
			file.setTime(cursor.getInt(cursor.getColumnIndex("time")));
			file.setStared(cursor.getInt(cursor.getColumnIndex("stared")));
			file.setDownload_time(cursor.getLong(cursor
					.getColumnIndex("download_time")));
			files.add(file);
		}
		cursor.close();
		return files;
	}

	/**
	 * Gives each file the star its row holds, adding a row for a file not yet held.
	 */
	public void readStared(ArrayList<ScanpleFile> files, String table) {
		for (ScanpleFile file : files) {
			// One query per file, so a list of n files makes n lookups outside any transaction.
			Cursor cursor = getWritableDatabase().query(table,
					new String[] { "stared" }, "path = ?",
					new String[] { file.getPath() }, null, null, null);
			if (cursor.moveToFirst())
				file.setStared(cursor.getInt(0));
			else
				addScanpleFile(file, table);
			cursor.close();
		}
	}

	public void setFavoriteFile(ScanpleFile file, String table) {
		// REPLACE overwrites the whole row for this path with this object's values, or adds the
		// row if it is absent; this is how a changed star gets stored.
		getWritableDatabase().insertWithOnConflict(table, null,
				toValues(file), SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Stores the star value given for each of the local files.
	 */
	public void removeFavoriteFile(ArrayList<ScanpleFile> files, int stared) {
		ContentValues values = new ContentValues();
		values.put("stared", stared);
		// Only paths already in Local_Image change; an update that matches no row does nothing.
		for (ScanpleFile file : files)
			getWritableDatabase().update("Local_Image", values, "path = ?",
					new String[] { file.getPath() });
	}

	public void removeScanpleFiles(String name, String table) {
		// Deletes by name, so every row with that name goes, whatever its path.
		getWritableDatabase().delete(table, "name = ?", new String[] { name });
	}

	public void addScannerRecord(String ssid) {
		ContentValues values = new ContentValues();
		values.put("ssid", ssid);
		values.put("time", System.currentTimeMillis());
		getWritableDatabase().insertWithOnConflict("Scanner", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}
