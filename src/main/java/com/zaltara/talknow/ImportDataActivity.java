/*
 * Empties the phrase store from a screen with three buttons. Both Clear and Reset read every
 * phrase row, delete that phrase's picture and recording files from external storage, and then
 * delete the row. Reset first sets the stored "phrasesInitialized" preference to false. Done and
 * both delete actions finish by bringing TalkNow back to the front with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.zaltara.talknow;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImportDataActivity extends Activity {
	private static String TAG = "ImportDataActivity";
	
	  private static final int COLUMN_INDEX_ID = 0;
	  private static final int COLUMN_INDEX_TITLE = 1;
	  private static final int COLUMN_INDEX_PHRASE = 2;
	  private static final int COLUMN_INDEX_COLOR = 3;
	  private static final int COLUMN_INDEX_CATEGORY = 4;

	  private static final String[] PROJECTION = new String[] {
	    "_id", // 0
	    "title", // 1
	    "phrase", // 2
	    "color", //3
	    "category", //4
	  };

	@Override
	protected void onCreate(Bundle icicle) {
	  super.onCreate(icicle);
	
	  setContentView(R.layout.import_data);

	    Button doneButton = (Button)findViewById(R.id.doneButton);
	    doneButton.setOnClickListener(new Button.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	            // Set the highlight color of the Done button:
		    	Button button = (Button)v;
    			button.setHighlightColor(getResources().getColor(R.color.yellow));
    	    	
				// Done changes no data and only returns to TalkNow.
				Intent intent = new Intent(v.getContext(), TalkNow.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
	
		    }});
	    
	    Button clearDatabaseButton = (Button)findViewById(R.id.clearDatabaseButton);
	    clearDatabaseButton.setOnClickListener(new Button.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	        	// Get all current Phrases from the database:
	        	Cursor cursor = TalkNow.mResolver.query(PhraseData.PhraseColumns.CONTENT_URI, PROJECTION, null, null, null);
	        	// The loop runs getCount() times from the first row, so an empty table collects no
	        	// ids and nothing is deleted.
	        	cursor.moveToFirst();

        	    List<String> phraseIDs = new ArrayList<String>();
	        	for (int n = 0;  n < cursor.getCount();  n++) {
	        		phraseIDs.add(cursor.getString(COLUMN_INDEX_ID));
	            	cursor.moveToNext();
	        	}

	    		// All ids are gathered and the cursor is closed before any row is deleted, so no
	    		// delete happens while the query's cursor is still open.
	    		cursor.close();
	        	
	            for (String phraseID: phraseIDs)
	            {
	                // Each phrase's files are named by its id, so id "12" maps to <external
	                // storage>/talknow/pictures/phrase12.jpg; any exception is swallowed so the
	                // row below is still deleted.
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
	               
	                // The recording follows the same pattern, so id "12" maps to
	                // talknow/recordings/phrase12.3gp.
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
	               
	            	// The id text is parsed back to a number to build the row's URI, so an id that
	            	// is not numeric would throw here.
	            	Uri uri = ContentUris.withAppendedId(PhraseData.PhraseColumns.CONTENT_URI, Long.valueOf(phraseID));
	            	getContentResolver().delete(uri,  null,  null);
	            }

			    // TalkNow is shown again after the loop, whether or not any phrases existed.
			    Intent intent = new Intent(v.getContext(), TalkNow.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            
	    }});
	    
	    Button resetDatabaseButton = (Button)findViewById(R.id.resetDatabaseButton);
	    resetDatabaseButton.setOnClickListener(new Button.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	            // Set the highlight color of the Reset button:
		    	Button button = (Button)v;
    			button.setHighlightColor(getResources().getColor(R.color.yellow));
    			
    			// The flag is committed to the "preferences" file before any phrase is removed.
    			SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putBoolean("phrasesInitialized", false);
		        editor.commit();
        		
		        // Get all current Phrases from the database:
	        	Cursor cursor = TalkNow.mResolver.query(PhraseData.PhraseColumns.CONTENT_URI, PROJECTION, null, null, null);
	        	// From here on, Reset repeats the Clear steps: collect every id, close the cursor,
	        	// delete each phrase's files, then delete its row.
	        	cursor.moveToFirst();

        	    List<String> phraseIDs = new ArrayList<String>();
	        	for (int n = 0;  n < cursor.getCount();  n++) {
	        		phraseIDs.add(cursor.getString(COLUMN_INDEX_ID));
	            	cursor.moveToNext();
	        	}

	    		cursor.close();
	        	
	            for (String phraseID: phraseIDs)
	            {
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
	               
	            	Uri uri = ContentUris.withAppendedId(PhraseData.PhraseColumns.CONTENT_URI, Long.valueOf(phraseID));
	            	getContentResolver().delete(uri,  null,  null);
	            }

			    // As with Clear, control goes back to TalkNow once every row is deleted.
			    Intent intent = new Intent(v.getContext(), TalkNow.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
	
		    }});

}

}
