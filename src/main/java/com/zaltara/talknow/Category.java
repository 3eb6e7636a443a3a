/*
 * Holds one category row (id, category name and title) read from the phrases content provider,
 * either from an open cursor or by querying a row id or URI. The getters turn null into "" and
 * keep it, so callers such as the backup export can compare values with equals without null
 * checks.
 */
package com.zaltara.talknow;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

/**
 * A category object stores a phrase category which
 * includes id, category, and title.
 */
public class Category{
	private String id;
	private String category;
	private String title;

	/**
	 * The columns follow TalkNow.PROJECTION_CATEGORY, here and in the query constructors.
	 */
	public Category(Cursor c) {
		setId(c.getString(TalkNow.CATEGORY_COLUMN_INDEX_ID));
        setCategory(c.getString(TalkNow.CATEGORY_COLUMN_INDEX_CATEGORY));
		setTitle(c.getString(TalkNow.CATEGORY_COLUMN_INDEX_TITLE));
	}

    /**
     * Integer.valueOf throws NumberFormatException for a non-numeric rowId; the id is appended to
     * TalkNow.mPhrasesUri and the first row is read.
     */
    public Category(String rowId) {
        // read phrase from DB
        Uri uri = ContentUris.withAppendedId(TalkNow.mPhrasesUri, Integer.valueOf(rowId));
        Cursor qc = TalkNow.mResolver.query(uri, TalkNow.PROJECTION_CATEGORY, null, null, null);
        qc.moveToFirst();
        setId(qc.getString(TalkNow.CATEGORY_COLUMN_INDEX_ID));
        setCategory(qc.getString(TalkNow.CATEGORY_COLUMN_INDEX_CATEGORY));
        setTitle(qc.getString(TalkNow.CATEGORY_COLUMN_INDEX_TITLE));
        qc.close();
    }

	public Category(Uri uri) {
		// read phrase from DB
		Cursor qc = TalkNow.mResolver.query(uri, TalkNow.PROJECTION_CATEGORY, null, null, null);
		qc.moveToFirst();
		setId(qc.getString(TalkNow.CATEGORY_COLUMN_INDEX_ID));
		setCategory(qc.getString(TalkNow.CATEGORY_COLUMN_INDEX_CATEGORY));
		setTitle(qc.getString(TalkNow.CATEGORY_COLUMN_INDEX_TITLE));
		qc.close();
	}

	public String getId() {
		// Stores "" in place of null, so later calls return the same empty value.
		if (this.id == null) {
			this.id="";
		}
		return this.id;
	}

	public void setId(String id) {
		this.id=id;
	}
	public String getCategory() {
		if (this.category == null) {
			this.category="";
		}
		return this.category;
	}

	public void setCategory(String category) {
        this.category = category;
    }
	public String getTitle() {
		if (this.title == null) {
			this.title="";
		}
		return this.title;
	}

	public void setTitle(String value) {
		this.title=value;
	}
}
