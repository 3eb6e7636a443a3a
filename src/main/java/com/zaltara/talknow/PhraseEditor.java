/*
 * Lets a person edit a phrase row's title, text and category. For an insert, a blank row is added
 * to the store before the screen appears and is removed again on cancel, so edit and insert follow
 * one path afterwards. The fields are loaded from the row, and save writes them back. Save and
 * delete both hand control back to TalkNow, and the record button opens PhraseRecorder on the same
 * row. The current category is shared with TalkNow through its static field.
 */
package com.zaltara.talknow;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * An activity for editing a phrase: edit one {@link Intent#ACTION_EDIT}, or create a new one
 * {@link Intent#ACTION_INSERT} in the current category.
 */
public class PhraseEditor extends Activity {

	private static final int STATE_EDIT = 1;
	private static final int STATE_INSERT = 2;

	/**
	 * Only insert rows are deleted on cancel, so this records which start produced mUri.
	 */
	private int mState;
	private Uri mUri;
	private EditText mTitle;
	private EditText mPhrase;
	private EditText mCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();

		final String action = intent.getAction();
		if (Intent.ACTION_EDIT.equals(action)) {
			mState = STATE_EDIT;
			mUri = intent.getData();
		} else if (Intent.ACTION_INSERT.equals(action)) {
			// The new row is made first, in the current category.
			mState = STATE_INSERT;
			ContentValues values = new ContentValues();
			values.put("category", TalkNow.mCurrentCategory == null ? "" : TalkNow.mCurrentCategory);
			// A null uri means the row could not be added, so the editor closes without showing a
			// layout.
			mUri = getContentResolver().insert(intent.getData(), values);
			if (mUri == null) {
				finish();
				return;
			}
			// This result is set early, so it stands unless cancel replaces it with
			// RESULT_CANCELED.
			setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));
		} else {
			finish();
			return;
		}

		setContentView(R.layout.phrase_editor);

		mTitle = (EditText) findViewById(R.id.title);
		mPhrase = (EditText) findViewById(R.id.phrase);
		mCategory = (EditText) findViewById(R.id.category);

		// For a fresh insert, title and phrase load empty and the category loads as the current
		// one.
		Cursor cursor = TalkNow.mResolver.query(mUri, TalkNow.PROJECTION_PHRASE, null, null, null);
		if (cursor.moveToFirst()) {
			mTitle.setText(cursor.getString(TalkNow.PHRASE_COLUMN_INDEX_TITLE));
			mPhrase.setText(cursor.getString(TalkNow.PHRASE_COLUMN_INDEX_PHRASE));
			mCategory.setText(cursor.getString(TalkNow.PHRASE_COLUMN_INDEX_CATEGORY));
		}
		cursor.close();

		Button saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String category = mCategory.getText().toString();
				ContentValues values = new ContentValues();
				values.put("title", mTitle.getText().toString());
				values.put("phrase", mPhrase.getText().toString());
				values.put("category", category);
				// All three fields are written whole, so an emptied field is stored as an empty
				// string.
				getContentResolver().update(mUri, values, null, null);

				// Return to TalkNow showing the phrase's category.
				TalkNow.mCurrentCategory = category;
				Intent talkNowIntent = new Intent(v.getContext(), TalkNow.class);
				talkNowIntent.setData(PhraseData.PhraseColumns.CONTENT_URI);
				// CLEAR_TOP goes back to the TalkNow below in the task and closes the activities
				// above it, this editor included.
				talkNowIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(talkNowIntent);
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row made for an insert is removed again.
				if (mState == STATE_INSERT) {
					getContentResolver().delete(mUri, null, null);
				}
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// TalkNow's own ACTION_DELETE start removes the row with its picture and recording.
		Button deleteButton = (Button) findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent deleteIntent = new Intent(v.getContext(), TalkNow.class);
				deleteIntent.setAction(Intent.ACTION_DELETE);
				deleteIntent.setData(mUri);
				deleteIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				deleteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(deleteIntent);
			}
		});

		Button recordButton = (Button) findViewById(R.id.recordButton);
		recordButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent recordIntent = new Intent(v.getContext(), PhraseRecorder.class);
				recordIntent.setData(mUri);
				startActivity(recordIntent);
			}
		});
	}
}
