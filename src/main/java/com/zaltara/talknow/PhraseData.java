package com.zaltara.talknow;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract of the phrase store: one table of phrases, in which a category is a row with an
 * empty title.
 */
public final class PhraseData {

	public static final String AUTHORITY = "com.zaltara.talknow.PhraseData";

	private PhraseData() {
	}

	public static final class PhraseColumns implements BaseColumns {

		/**
		 * The table uri; a row uri appends the row id, content://<authority>/phrases/<id>.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/phrases");

		public static final String DEFAULT_SORT_ORDER = "created";

		private PhraseColumns() {
		}
	}
}
