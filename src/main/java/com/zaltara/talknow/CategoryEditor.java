package com.zaltara.talknow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An activity for editing a category in a database.  This can be used
 * to edit a category {@link Intent#ACTION_EDIT}, create a new category
 * {@link Intent#ACTION_INSERT}, or delete a category {@link Intent#ACTION_DELETE}.
 */
public class CategoryEditor extends Activity {
    private static final String TAG = "CategoryEditor";

    /**
     * Bundle key under which onSaveInstanceState keeps mOriginalCategory across recreation.
     */
    private static final String ORIGINAL_CONTENT_CATEGORY = "origContentCategory";

    /*
     * Creates a projection that returns the category ID and the category content.
     */
    // Column indexes used with the projection
    private static final int COLUMN_INDEX_ID = 0;
    /**
     * Indexes into PROJECTION below; reordering PROJECTION means changing these too.
     */
    private static final int COLUMN_INDEX_CATEGORY = 1;
    private static final String[] PROJECTION =
        new String[] {
        "_id",
        "category",
    };

	// Projection for looking up phrases by category.
    private static final int PHRASE_COLUMN_INDEX_ID = 0;
    /**
     * Indexes into PROJECTION_PHRASE; only the _id column is read.
     */
    private static final int PHRASE_COLUMN_INDEX_CATEGORY = 1;
    private static final String[] PROJECTION_PHRASE = new String[] {
        "_id",
        "category",
    };

    // The different distinct states the activity can be run in.
    private static final int STATE_VIEW = 0;
    private static final int STATE_EDIT = 1;
    private static final int STATE_INSERT = 2;
    private static final int STATE_DELETE = 3;
    
    // Menu item ids
    private static final int REVERT_ID = 1;
    private static final int DISCARD_ID = 2;
    private static final int DELETE_ID = 3;

    private int mState;
    private Uri mUri;
    private Cursor mCursor;
    private EditText mCategory;
    /**
     * Text written back to mUri on cancel in edit mode. Set once in onResume and carried through
     * saved state, so it stays the first text seen.
     */
    private String mOriginalCategory;
    
    /**
     * Category name read when the editor opened. Used to find the phrases to rename and to spot
     * the protected empty and default-buttons categories.
     */
    private String mOriginalCategoryText;
    private Cursor mCursorPhrase;
    private AlertDialog.Builder mBuilder ;
    
    private Button mEditorSaveButton;
    private Button mEditorCancelButton;
    private Button mEditorDeleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        // Do some setup based on the action being performed.

        final String action = intent.getAction();
        if (Intent.ACTION_EDIT.equals(action)) {
            // Requested to edit: set that state, and the data being edited.
            mState = STATE_EDIT;
            mUri = intent.getData();
        } else if (Intent.ACTION_INSERT.equals(action)) {
            // Requested to insert: set that state, and create a new entry
            // in the container.
            mState = STATE_INSERT;
            // Inserts a row with no values. The returned row URI becomes mUri, which every later
            // read, update and delete uses.
            mUri = getContentResolver().insert(intent.getData(), null);
            // If we were unable to create a new category, then just finish
            // this activity.  A RESULT_CANCELED will be sent back to the
            // original activity if they requested a result.
            if (mUri == null) {
                finish();
                return;
            }
            // The new entry was created, so assume all will end well and
            // set the result to be returned.
           setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));
        } else if (Intent.ACTION_DELETE.equals(action)) {
            // Requested to delete the data
            mState = STATE_DELETE;
            mUri = intent.getData();
            if (mCursor != null) {
                 mCursor.close();
                 mCursor = null;
            }
            // In delete mode the row is removed right here, and the activity finishes without a
            // layout, as the row is gone.
            getContentResolver().delete(mUri,  null,  null);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));
            finish();
            return;

        } else {
            // Whoops, unknown action!  Bail.
            finish();
            return;
        }

        setContentView(R.layout.category_editor);

        // Get the category.
        mCursor = TalkNow.mResolver.query(mUri, PROJECTION, null, null, null);
        // Reading column 1 on the next line requires this query to have returned at least one row.
        mCursor.moveToFirst();
		mOriginalCategoryText = mCursor.getString(COLUMN_INDEX_CATEGORY);

		// The empty category and the default-buttons category are not editable. The dialog cannot
		// be dismissed except by OK, and OK cancels the edit.
		if ((mOriginalCategoryText.equals("") || mOriginalCategoryText.equals(TalkNow.mDefaultButtonsCategory)) && mState == STATE_EDIT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.editGeneralCategoryWarning))
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           TalkNow.mCurrentCategory = "";
                           cancelCategory();
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
        }
        
        mCategory = (EditText) findViewById(R.id.category);

        if (mCursor.getCount() > 0)
        	mCategory.setText(mCursor.getString(COLUMN_INDEX_CATEGORY));

        mCategory.requestFocus();
        
		mEditorSaveButton = (Button) findViewById(R.id.saveButton);
		mEditorSaveButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

    	        if (mCursor != null) {
    	        	// Get out updates into a ContentValues.
    	        	String categoryText = mCategory.getText().toString();
    	        	
    	        	int length = categoryText.length();
    	        	  
    	            // If we are saving without some information, cancel.
    	            if (length == 0) {
    	                setResult(RESULT_CANCELED);
    	            } else {
    	            	ContentValues values = new ContentValues();

     	        		values.put("category", categoryText);
                		getContentResolver().update(mUri, values, null, null);
                		
                		// Phrases hold the category as its name, not an id, so a rename must
                		// rewrite every phrase with the old name. This is skipped for an empty new
                		// name and outside edit mode.
                		if (mState == STATE_EDIT && length > 0) {
                			// update all Phrases from the old Category with the new Category:
                			List<String> phraseIDs = new ArrayList<String>();
        					// All matching ids are gathered and the cursor is closed before any
        					// update runs. No matches gives an empty list and no updates.
        					mCursorPhrase = TalkNow.mResolver.query(PhraseData.PhraseColumns.CONTENT_URI, PROJECTION_PHRASE, 
        							"category = ?",  
        							new String[] {mOriginalCategoryText}, 
        					        "created");
        					mCursorPhrase.moveToFirst();
        					int count = mCursorPhrase.getCount();
        					for (int i=0;  i < count;  i++) {
        						phraseIDs.add(mCursorPhrase.getString(PHRASE_COLUMN_INDEX_ID));
        						mCursorPhrase.moveToNext();
        					}
        					mCursorPhrase.close();
        					mCursorPhrase = null;
        					
                            // One update per phrase, matched by _id.
                            for (String phraseID: phraseIDs)
                            {
                        		values = new ContentValues();
        		        		values.put("category", categoryText);
                        		getContentResolver().update(PhraseData.PhraseColumns.CONTENT_URI, 
                            		    values, "_id = ?", 
                            		    new String[] { phraseID });
                            }
                		}
     	            }

    	            // The typed text becomes the current category even when nothing was written.
    	            TalkNow.mCurrentCategory = categoryText;
    	        }
            	
           	// Return to the TalkNow activity so all is consistent, and the new phrase can be selected:
           	Intent talkNowIntent = new Intent(v.getContext(), TalkNow.class);
           	// Passes on the data URI this activity was started with, not mUri. In insert mode
           	// these differ.
           	talkNowIntent.setData(intent.getData());
           	// CLEAR_TOP finishes the activities above an existing TalkNow, this editor among them.
           	talkNowIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           	startActivity(talkNowIntent);
           	
        }});

		mEditorCancelButton = (Button) findViewById(R.id.cancelButton);
		mEditorCancelButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
        		cancelCategory();
           }});

		// Only an editable, non-protected category gets a delete listener. Otherwise the delete
		// button does nothing.
		if (mState == STATE_EDIT && !mOriginalCategoryText.equals("") 
				                 && !mOriginalCategoryText.equals(TalkNow.mDefaultButtonsCategory)) {
			mEditorDeleteButton = (Button) findViewById(R.id.deleteButton);
			mEditorDeleteButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
                    mBuilder = new AlertDialog.Builder(v.getContext());
                    mBuilder.setMessage(getString(R.string.deleteCategoryWarning))
                           .setCancelable(false)
                           .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
            					 // The name is read as the argument before deleteCategory closes
            					 // and nulls mCursor.
            					 deleteCategory(mCursor.getString(COLUMN_INDEX_CATEGORY));
                            	 TalkNow.mCurrentCategory = "";
                	            	// Return to the TalkNow activity so all is consistent, and the Phrases are cleared:
               			    	  Intent intent = new Intent(getBaseContext(), TalkNow.class);
             			    	  intent.setData(PhraseData.PhraseColumns.CONTENT_URI);
            			    	  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			    	  startActivity(intent);
                              }
                          })
                           .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                   dialog.cancel();
                              }
                          });
                    AlertDialog alert = mBuilder.create();
                    alert.show();
				}});
		}

        // After recreation this restores the saved original, so onResume's null check leaves it as
        // is.
        if (savedInstanceState != null) {
            mOriginalCategory = savedInstanceState.getString(ORIGINAL_CONTENT_CATEGORY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If we didn't have any trouble retrieving the data, it is now
        // time to get at the stuff.
        if (mCursor != null) {
            // Make sure we are at the one and only row in the cursor.
            mCursor.moveToFirst();

            // Modify our overall title depending on the mode we are running in.
            if (mState == STATE_VIEW) {
                setTitle(getText(R.string.title_view));
            } else if (mState == STATE_EDIT) {
                setTitle(getText(R.string.title_edit_category));
            } else if (mState == STATE_INSERT) {
                setTitle(getText(R.string.title_create_category));
            } else if (mState == STATE_DELETE) {
                setTitle(getText(R.string.title_delete));
            }

            // Restore the category text, keeping the current selection state,
            // and remember the original category the first time through.
            String categoryText = "";
            // An empty cursor leaves the text empty.
            if (mCursor.getCount() > 0) {
            	categoryText = mCursor.getString(COLUMN_INDEX_CATEGORY);
            }
            // setTextKeepState keeps the cursor position and selection in the field.
            mCategory.setTextKeepState(categoryText);
            if (mOriginalCategory == null) {
                mOriginalCategory = categoryText;
            }
        } else {
            setTitle(getText(R.string.error_title));
            mCategory.setText(getText(R.string.error_message));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save away the original category, so we can restore it if the user
        // reverts the changes.
        outState.putString(ORIGINAL_CONTENT_CATEGORY, mOriginalCategory);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * Edit mode writes the original text back. Insert mode deletes the row created in onCreate.
     * Other states, or a null mCursor, only finish with RESULT_CANCELED.
     */
    private final void cancelCategory() {
        if (mCursor != null) {
            if (mState == STATE_EDIT) {
                // Restore the original category text.
                mCursor.close();
            	mCursor = null;
                ContentValues values = new ContentValues();
                values.put("category", mOriginalCategory);
                getContentResolver().update(mUri, values, null, null);
            } else if (mState == STATE_INSERT) {
                // It makes sense to delete a category if the user cancels editing
                // while performing a create/insert
                mCursor.close();
            	mCursor = null;
                getContentResolver().delete(mUri, null, null);
            }
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Delete this category's data, i.e. all of the Category's Phrases and their resources.
     */
    private final void deleteCategory(String category) {
        // After this, mCursor is null, so the save and cancel handlers skip their database work.
        if (mCursor != null) {
        	mCursor.close();
            mCursor = null;
        }
        
        TalkNow.mCurrentCategory = "";
        
        List<String> phraseIDs = new ArrayList<String>();
		mCursorPhrase = TalkNow.mResolver.query(PhraseData.PhraseColumns.CONTENT_URI, PROJECTION_PHRASE, 
				"category = ?",  
		         new String[] {category},
				"created");
		// Ids are collected and the cursor closed before any file or row is deleted.
		mCursorPhrase.moveToFirst();
		int count = mCursorPhrase.getCount();
		for (int i=0;  i < count;  i++) {
			phraseIDs.add(mCursorPhrase.getString(PHRASE_COLUMN_INDEX_ID));
			mCursorPhrase.moveToNext();
		}
		mCursorPhrase.close();
		mCursorPhrase = null;
		
		Uri uri;
        for (String phraseID: phraseIDs)
        {
            // Each phrase's files are named by its id. For example id "7" maps to <external
            // storage>/talknow/pictures/phrase7.jpg and /talknow/recordings/phrase7.3gp. Errors
            // are swallowed so the row is still deleted.
            try {
            	String filepath = "/talknow/pictures/phrase" + phraseID + ".jpg";
            	File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + filepath);
            	if (file != null){
            		file.delete();
            	}
            }
            catch (Exception e)
            {
            }
           
            try {
            	String filepath = "/talknow/recordings/phrase" + phraseID + ".3gp";
            	File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + filepath);
            	if (file != null){
            		file.delete();
            	}
            }
            catch (Exception e)
            {
            }
           
        	// The string id is parsed back to build the row URI, for example "7" gives
        	// CONTENT_URI/7.
        	uri = ContentUris.withAppendedId(PhraseData.PhraseColumns.CONTENT_URI, Integer.valueOf(phraseID));
        	getContentResolver().delete(uri,  null,  null);
        }
            
    }

    /**
     * EditText that draws a rule under every line of text.
     */
    public static class LinedEditText extends EditText {
        private Rect mRect;
        private Paint mPaint;

        // This is the constructor used by the LayoutInflater
    	public LinedEditText(Context context, AttributeSet attrs) {
    	    super(context, attrs);

    	    mRect = new Rect();
    	    mPaint = new Paint();
    	    mPaint.setStyle(Paint.Style.STROKE);
    	    // ARGB: alpha 0x80 (about half opaque), blue.
    	    mPaint.setColor(0x800000FF);
    	}

    	@Override
    	protected void onDraw(Canvas canvas) {
    	    int count = getLineCount();
    	    Rect r = mRect;
    	    Paint paint = mPaint;

    	    for (int i = 0; i < count; i++) {
    	        // getLineBounds fills r and returns the baseline; the rule sits 1 pixel below it.
    	        int baseline = getLineBounds(i, r);

    	        canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
    	    }

    	    // Drawn after the rules so the text paints over them.
    	    super.onDraw(canvas);
    	}
    }

}
