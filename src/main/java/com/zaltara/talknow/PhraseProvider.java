/*
 * Serves the phrase table through a content provider. The table uri selects every row, and a row
 * uri adds an id condition; where and whereArgs build that condition, and query, update and delete
 * all use it. Inserts are accepted only on the table uri, and they fill in missing text columns
 * and the creation time. The database is opened by the helper on the first call that needs it.
 */
package com.zaltara.talknow;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Keeps the phrases and categories of PhraseData in one SQLite table.
 */
public class PhraseProvider extends ContentProvider {

	private static final String DATABASE_NAME = "talknow.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "phrases";

	private static final int PHRASES = 1;
	private static final int PHRASE_ID = 2;

	/**
	 * The matcher maps phrases to PHRASES and phrases/<number> to PHRASE_ID. Anything else is
	 * NO_MATCH, which where and insert reject.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(PhraseData.AUTHORITY, "phrases", PHRASES);
		sUriMatcher.addURI(PhraseData.AUTHORITY, "phrases/#", PHRASE_ID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// created holds the insert time in milliseconds and drives the default sort order.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "title TEXT, category TEXT, phrase TEXT, color INTEGER, created INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// An empty or null order falls back to created, which lists rows oldest first.
		String orderBy = TextUtils.isEmpty(sortOrder) ? PhraseData.PhraseColumns.DEFAULT_SORT_ORDER : sortOrder;
		return mOpenHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, orderBy);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * A missing title, category or phrase is stored as "", and created is set to the current time.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (sUriMatcher.match(uri) != PHRASES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The values are copied so the caller's object is left unchanged.
		ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
		for (String column : new String[] { "title", "category", "phrase" }) {
			if (!values.containsKey(column)) {
				values.put(column, "");
			}
		}
		// Any created value from the caller is overwritten.
		values.put("created", System.currentTimeMillis());
		long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		return rowId < 0 ? null : ContentUris.withAppendedId(PhraseData.PhraseColumns.CONTENT_URI, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// On the table uri, a null selection deletes every row.
		return mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
				whereArgs(uri, selectionArgs));
	}

	/**
	 * A row uri narrows the selection to its id, which is passed as the first argument.
	 */
	private static String where(Uri uri, String selection) {
		switch (sUriMatcher.match(uri)) {
		case PHRASES:
			return selection;
		case PHRASE_ID:
			// For example, phrases/7 with "category = ?" gives "_id = ? AND (category = ?)"; the
			// brackets keep an OR in the selection from escaping the id check.
			return "_id = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (sUriMatcher.match(uri) != PHRASE_ID) {
			return selectionArgs;
		}
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		// Segment 0 is "phrases", so index 1 is the id; with args ["Food"] the result is ["7",
		// "Food"].
		args[0] = uri.getPathSegments().get(1);
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}
}
