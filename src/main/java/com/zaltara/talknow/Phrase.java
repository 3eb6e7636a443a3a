/*
 * Holds the four text columns of one phrase row, read from the cursor's current row at
 * construction; the cursor must already be on a row, and the getters return those values.
 */
package com.zaltara.talknow;

import android.database.Cursor;

/**
 * A phrase row, read from a cursor in TalkNow.PROJECTION_PHRASE order: id, title, category, phrase.
 */
public class Phrase {
	private String id;
	private String title;
	private String category;
	private String phrase;

	public Phrase(Cursor c) {
		this.id = c.getString(TalkNow.PHRASE_COLUMN_INDEX_ID);
		this.title = c.getString(TalkNow.PHRASE_COLUMN_INDEX_TITLE);
		this.category = c.getString(TalkNow.PHRASE_COLUMN_INDEX_CATEGORY);
		this.phrase = c.getString(TalkNow.PHRASE_COLUMN_INDEX_PHRASE);
	}

	public String getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public String getCategory() {
		return this.category;
	}

	public String getPhrase() {
		return this.phrase;
	}
}
