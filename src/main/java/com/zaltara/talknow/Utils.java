/*
 * Provides static helpers for copying and reading files, creating a media folder, asking the media
 * scanner to index files, and reading and writing phrase rows through the content resolver held in
 * TalkNow. Phrase rows share one table, and a row whose title is empty stands for a category.
 * Export writes each titled row as a "category|title|phrase" line, and import reads that same
 * format back. Import first creates any missing category rows, then inserts or updates each phrase
 * keyed on category and title. The query helpers turn cursors into Category or Phrase objects or
 * id lists, closing each cursor before returning.
 */
package com.zaltara.talknow;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * A collection of file, media and phrase database utilities
 */

public class Utils {

	/**
	 * Copies in 8192-byte chunks until read returns zero or less, then returns true; any exception
	 * on the way yields false.
	 */
	static public boolean copyFile(File srcFile, File dstFile) {

		try {

			byte[] buffer = new byte[8192];
			int numRead;
			InputStream in = new FileInputStream(srcFile);
			OutputStream out = new FileOutputStream(dstFile);
			while ((numRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, numRead);
			}
			in.close();

			out.flush();
			out.close();
			return true;

		} catch (Exception ex) {
			return false;
		}
	}

	static public byte[] readFile(String path) throws IOException {
		File file = new File(path);
		return readFile(file);
	}

	static public byte[] readFile(File file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
			long longlength = f.length();
			// A length of 3,000,000,000 casts to a negative int, differs from the long value, and
			// so throws instead of allocating a wrong-sized array.
			int length = (int) longlength;
			if (length != longlength)
				throw new IOException("File size >= 2 GB");
			byte[] data = new byte[length];
			f.readFully(data);
			return data;
		} finally {
			f.close();
		}
	}


	/**
	 * creates a folder named mediaStoreFolderName in the external storage, containing a ".nomedia" file,
	 * and has the media scanner scan that file
	 *
	 * @return true if folder was created successfully, false otherwise
	 */
	static public boolean createMediaDirectory(Context context, String mediaStoreFolderName) {

		boolean result = false;

		// The folder name is joined to the storage path with no separator added, so it must begin
		// with "/"; for example "/Phrases" gives ".../Phrases/.nomedia".
		String mediaFileFullPath = Environment.getExternalStorageDirectory() + mediaStoreFolderName + "/.nomedia";
		File mediaFile = new File(mediaFileFullPath);

		try {
			File dir = mediaFile.getParentFile();
			if (!dir.exists() && !dir.mkdirs()) {
				throw new IOException("Could not create " + mediaStoreFolderName);
			}

			// The boolean result is ignored, so an existing .nomedia file still counts as success.
			mediaFile.createNewFile();

			Utils.scanMediaFiles(context, mediaFileFullPath);

			result = true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}


	/**
	 * Asks the media scanner to scan the given file.
	 *
	 * @param context
	 * @param mediaFileName
	 */
	static public void scanMediaFiles(Context context, String mediaFileName) {

		String[] mediaArray = {mediaFileName};

		scanMediaFiles(context, mediaArray);

	}

	/**
	 * Asks the media scanner to scan the given files.
	 *
	 * @param context
	 * @param mediaArray
	 */
	static public void scanMediaFiles(Context context, String[] mediaArray) {

		MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				Log.i("ExternalStorage", "Scanned " + path + ":");
				Log.i("ExternalStorage", "-> uri=" + uri);
			}
		};

		// Scanning is asynchronous, so this returns before the listener logs the scanned path and
		// its uri.
		MediaScannerConnection.scanFile(context, mediaArray, null, onScanCompletedListener);

	}

	/**
	 * Each COLUMN_INDEX constant below is a position in this array, so reordering the columns
	 * means changing the indices with them.
	 */
	private static final String[] PROJECTION = new String[] {"_id", "title", "category", "phrase"};
	private static final int COLUMN_INDEX_ID = 0;
	private static final int COLUMN_INDEX_TITLE = 1;
	private static final int COLUMN_INDEX_CATEGORY = 2;
	private static final int COLUMN_INDEX_PHRASE = 3;

	/**
	 * Returns the path that was written, or an empty string if the folder or file could not be
	 * created or written.
	 */
	static public String writeExportFile(Context context, String fullPathToFile) {

		String fullPathToFileExported = "";

		try {
			File dir = new File(fullPathToFile).getParentFile();
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					throw new IOException("Path to file could not be created.");
				}
			}

			FileOutputStream fileOS = new FileOutputStream(fullPathToFile);
			PrintStream pOut = new PrintStream(fileOS);

			Uri phraseData = PhraseData.PhraseColumns.CONTENT_URI;
			ContentResolver resolver = TalkNow.mResolver;
			// Rows come back in creation order, so exported lines keep the order in which the
			// phrases were added.
			Cursor phraseCursor = resolver.query(phraseData, PROJECTION, null, null, "created");
			phraseCursor.moveToFirst();

			for (int i = 0; i < phraseCursor.getCount(); i++) {
				String title = phraseCursor.getString(COLUMN_INDEX_TITLE);
				String categoryDividerText = phraseCursor.getString(COLUMN_INDEX_CATEGORY) + "|" + title + "|" + phraseCursor.getString(COLUMN_INDEX_PHRASE);
				// category-only rows (empty title) are not exported
				if (!title.equals("")) {
					pOut.println(categoryDividerText);
				}
				phraseCursor.moveToNext();
			}
			phraseCursor.close();

			fileOS.close();

			MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					Log.i("ExternalStorage", "Scanned " + path + ":");
					Log.i("ExternalStorage", "-> uri=" + uri);
				}
			};

			MediaScannerConnection.scanFile(context, new String[]{fullPathToFile}, null, onScanCompletedListener);

			fullPathToFileExported = fullPathToFile;

		} catch (IOException e) {
		}

		return fullPathToFileExported;

	}

	/**
	 * Returns the given path on success, or an empty string if the file could not be read.
	 */
	static public String importFromFile(Context context, String fullPathToFile) {

		FileInputStream fISFileImport = null;

		try {
			String strLine;
			List<String> phraseImportList = new ArrayList<String>();
			File fileImport = new File(fullPathToFile);

			fISFileImport = new FileInputStream(fileImport);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fISFileImport);

			// Reads every line before any database work, so a read failure leaves the database
			// untouched.
			while (in.available() != 0) {
				// Collect each line of the file
				strLine = in.readLine();
				phraseImportList.add(strLine);
			}
			in.close();

			List<String> categoryImportList = new ArrayList<String>();
			for (String phrase : phraseImportList) {
				// String.split drops trailing empty fields, so a line of just "|" yields zero
				// fields and is skipped here.
				String[] fields = phrase.split("\\|");
				if (fields.length < 1) {
					continue;
				}

				String category = fields[0];
				// Collects each distinct non-empty category once, in the order it first appears.
				if (!category.equals("") && !categoryImportList.contains(category)) {
					categoryImportList.add(category);
				}
			}

			for (String category : categoryImportList) {

				// put title/category/phrase into database

				ContentValues contentValues = new ContentValues();
				contentValues.put("title", "");
				contentValues.put("category", category);
				contentValues.put("phrase", "");

				Uri phraseData = PhraseData.PhraseColumns.CONTENT_URI;
				String[] categoryField = {category};
				ContentResolver resolver = TalkNow.mResolver;
				Cursor query = resolver.query(phraseData, PROJECTION, "category = ? AND title = ''", categoryField, null);

				// Adds the category row only when no row already has this category and an empty
				// title, so repeated imports do not duplicate categories.
				if (query.getCount() == 0) {
					context.getContentResolver().insert(phraseData, contentValues);
				}
				query.close();
			}

			for (String phrase : phraseImportList) {
				String[] fields = phrase.split("\\|");
				// A line with only a category ("Food") is skipped here, though the loop above has
				// already created its category row.
				if (fields.length < 2) {
					continue;
				}

				String category = fields[0];
				String title = fields[1];
				// "Food|Apple|" splits to two fields, so the phrase text becomes empty; only the
				// third field is used, so anything after a further "|" is dropped.
				String phraseText = (fields.length >= 3) ? fields[2] : "";


				// put title/category/phrase into database

				ContentValues contentValues = new ContentValues();
				contentValues.put("title", title);
				contentValues.put("category", category);
				contentValues.put("phrase", phraseText);

				Uri phraseData = PhraseData.PhraseColumns.CONTENT_URI;
				String[] categoryTitleField = {category, title};
				ContentResolver resolver = TalkNow.mResolver;
				Cursor query = resolver.query(phraseData, PROJECTION, "category = ? AND title = ?", categoryTitleField, null);

				// update title if it exists
				if (query.getCount() > 0) {
					query.moveToFirst();
					String phraseId = query.getString(COLUMN_INDEX_ID);
					context.getContentResolver().update(phraseData, contentValues, "_id = " + phraseId, null);
				} else {
					context.getContentResolver().insert(phraseData, contentValues);
				}
				query.close();

			}


		} catch (IOException e) {

			fullPathToFile = "";

		} finally {

			if (fISFileImport != null) try {
				fISFileImport.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return fullPathToFile;
	}

	/**
	 * Orders categories by upper-cased category name, then by title, joining both with a fixed
	 * filler string into one key.
	 */
	static public Comparator<Category> CategoryTitleComparator = new Comparator<Category>() {
		private static final String phraseSeperator = "aaaaaaaaaaaaa";

		@Override
		public int compare(Category c1, Category c2) {
			String s1 = c1.getCategory().toUpperCase() + phraseSeperator + c1.getTitle();
			String s2 = c2.getCategory().toUpperCase() + phraseSeperator + c2.getTitle();
			//ascending order
			return s1.compareTo(s2);
		}
	};

	/**
	 * Upper-cased title plus filler plus the title itself, so two titles that are equal ignoring
	 * case fall back to a case-sensitive comparison.
	 */
	static public Comparator<Phrase> PhraseTitleComparator = new Comparator<Phrase>() {
		private static final String phraseSeperator = "aaaaaaaaaaaaa";

		@Override
		public int compare(Phrase p1, Phrase p2) {
			String s1 = p1.getTitle().toUpperCase() + phraseSeperator + p1.getTitle();
			String s2 = p2.getTitle().toUpperCase() + phraseSeperator + p2.getTitle();
			//ascending order
			return s1.compareTo(s2);
		}
	};

	static public List<Category> getAllCategories(String sortType) {
		List<Category> categories = new ArrayList<Category>();

		ContentResolver resolver = TalkNow.mResolver;

		Uri phraseData = TalkNow.mPhrasesUri;
		String[] column = {""};
		// Selects only the category rows, those whose title is empty.
		Cursor phrases = resolver.query(phraseData, TalkNow.PROJECTION_CATEGORY, "title = ?", column, sortType);


		phrases.moveToFirst();
		for (int i = 0; i < phrases.getCount(); i++) {

			Category category = new Category(phrases);

			// Skips category rows named "???" and rows whose category and title are both empty.
			if (category != null && !category.getCategory().equals("???") && !(category.getCategory().equals("") && category.getTitle().equals(""))) {
				categories.add(category);
			}
			phrases.moveToNext();
		}
		phrases.close();

		return categories;
	}


	/**
	 * Returns null when no category row matches or when the query throws.
	 */
	static public Category getCategory(String category) {

		Cursor phrases = null;
		Category cat = null;

		try {

			ContentResolver resolver = TalkNow.mResolver;

			Uri phraseData = TalkNow.mPhrasesUri;
			String[] column = {category, ""};

			phrases = resolver.query(phraseData, TalkNow.PROJECTION_CATEGORY, "category = ? AND title = ?", column, "category");

			if (phrases.getCount() > 0) {
				phrases.moveToFirst();
				cat = new Category(phrases);
			}

		} catch (Exception e) {


		} finally {
			if (phrases != null && !phrases.isClosed()) {
				phrases.close();
			}
		}

		return cat;
	}


	static public List<String> getCategoryPhrasesById(String category) {
		return getCategoryPhrasesById(category, "created");
	}

	static public List<String> getCategoryPhrasesById(String category, String sortType) {
		List<String> phraseList = new ArrayList<String>();
		// A TreeSet keeps only one phrase among those the comparator treats as equal, so phrases
		// with identical titles collapse to one.
		TreeSet<Phrase> phraseSortSet = new TreeSet<Phrase>(PhraseTitleComparator);
		List<String> phraseSort = new ArrayList<String>();

		ContentResolver resolver = TalkNow.mResolver;

		Uri phraseData = TalkNow.mPhrasesUri;

		String[] column = {category};
		Cursor phrases = resolver.query(phraseData, TalkNow.PROJECTION_PHRASE, "category = ?", column, sortType);

		phrases.moveToFirst();
		for (int i = 0; i < phrases.getCount(); i++) {
			Phrase phrase = new Phrase(phrases);
			// For the "created" sort, ids are returned in title-comparator order from the set
			// rather than in cursor order; for any other sort they keep the cursor order.
			if (sortType.equals("created")) {
				phraseSortSet.add(phrase);
			} else {
				phraseList.add(phrase.getId());
			}
			phrases.moveToNext();
		}
		phrases.close();

		if (sortType.equals("created")) {
			for (Phrase p : phraseSortSet) {
				phraseSort.add(p.getId());
			}
			return phraseSort;
		}

		return phraseList;
	}


	/**
	 * Despite taking only a category, this returns that category's own row (empty title) as a
	 * Phrase, or null if there is none.
	 */
	static public Phrase getPhrase(String category) {
		ContentResolver resolver = TalkNow.mResolver;

		Uri phraseData = TalkNow.mPhrasesUri;
		String[] column = {category};

		Cursor phrases = null;

		try {
			Phrase phrase = null;

			phrases = resolver.query(phraseData, TalkNow.PROJECTION_PHRASE, "category = ? AND title = ''", column, null);
			if (phrases.getCount() > 0) {
				phrases.moveToFirst();
				phrase = new Phrase(phrases);
			}
			return phrase;
		} finally {
			if (phrases != null && !phrases.isClosed()) {
				phrases.close();
			}
		}
	}

	static public Phrase getPhrase(String category, String title) {
		ContentResolver resolver = TalkNow.mResolver;

		Uri phraseData = TalkNow.mPhrasesUri;
		String[] categoryTitleField = {category, title};

		Cursor phrases = null;

		try {
			Phrase phrase = null;

			phrases = resolver.query(phraseData, TalkNow.PROJECTION_PHRASE, "category = ? AND title = ?", categoryTitleField, null);

			if (phrases.getCount() > 0) {
				phrases.moveToFirst();
				phrase = new Phrase(phrases);
			}
			return phrase;

		} finally {

			if (phrases != null && !phrases.isClosed()) {
				phrases.close();
			}

		}
	}


	/**
	 * Returns true only when a new row was inserted; an existing row with the same category and
	 * title is rewritten with those same two values, and the method returns false.
	 */
	static public boolean addPhrase(String category, String title) {

		boolean result = false;

		// put title/category/phrase into database
		ContentValues contentValues = new ContentValues();
		contentValues.put("title", title);
		contentValues.put("category", category);

		Phrase phrase = Utils.getPhrase(category, title);

		// update title if it exists
		if (phrase != null) {
			String phraseId = phrase.getId();
			TalkNow.mResolver.update(TalkNow.mPhrasesUri, contentValues, "_id = " + phraseId, null);
		} else {
			TalkNow.mResolver.insert(TalkNow.mPhrasesUri, contentValues);
			result = true;
		}

		return result;
	}


	static public List<Phrase> getPhrases(String category) {
		List<Phrase> phraseList = new ArrayList<Phrase>();

		ContentResolver resolver = TalkNow.mResolver;

		Uri phraseData = TalkNow.mPhrasesUri;

		String[] column = {category};
		// Excludes the category row itself and orders the phrases by title.
		Cursor phrases = resolver.query(phraseData, TalkNow.PROJECTION_PHRASE, "category = ? AND title <> ''", column, "title");

		phrases.moveToFirst();
		for (int i = 0; i < phrases.getCount(); i++) {
			Phrase phrase = new Phrase(phrases);
			phraseList.add(phrase);
			phrases.moveToNext();
		}
		phrases.close();

		return phraseList;
	}


	static public List<String> getAllPhraseIds() {
		ContentResolver resolver = TalkNow.mResolver;

		Uri phraseData = TalkNow.mPhrasesUri;

		Cursor phrases = resolver.query(phraseData, TalkNow.PROJECTION_PHRASE, null, null, null);
		phrases.moveToFirst();
		List<String> phraseList = new ArrayList<String>();
		for (int i = 0; i < phrases.getCount(); i++) {
			String phrase = phrases.getString(TalkNow.PHRASE_COLUMN_INDEX_ID);
			phraseList.add(phrase);
			phrases.moveToNext();
		}
		phrases.close();

		return phraseList;

	}

	static public List<Phrase> getAllPhrases() {
		List<Phrase> phraseList = new ArrayList<Phrase>();

		ContentResolver resolver = TalkNow.mResolver;

		Uri phraseData = TalkNow.mPhrasesUri;

		Cursor phrases = resolver.query(phraseData, TalkNow.PROJECTION_PHRASE, null, null, "created");
		phrases.moveToFirst();
		for (int i = 0; i < phrases.getCount(); i++) {
			Phrase phrase = new Phrase(phrases);
			// Category rows have empty titles, so they are left out and only real phrases are
			// returned, in creation order.
			if (!phrase.getTitle().equals("")) {
				phraseList.add(phrase);
			}
			phrases.moveToNext();
		}
		phrases.close();

		return phraseList;
	}


	static public boolean isRunningUnderChrome() {

		boolean runningUnderChrome = false;

		// Both the brand and the manufacturer must be "chromium" for this to be true.
		if (Build.BRAND.equals("chromium") && Build.MANUFACTURER.equals("chromium")) {
			runningUnderChrome = true;
		}

		return runningUnderChrome;

	}


	/**
	 * checkPermission - check to see if the permission is granted
	 *
	 * @param context
	 * @param permission - name of the permission to check
	 * @return true if permission was granted, false otherwise
	 */
	static public boolean checkPermission(Context context, String permission) {

		boolean hasPermission = false;

		// Any result other than PERMISSION_DENIED counts as granted.
		if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_DENIED) {
			hasPermission = true;
		}

		return hasPermission;

	}

}
