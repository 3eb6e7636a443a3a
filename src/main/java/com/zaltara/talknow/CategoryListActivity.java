/*
 * Shows every known category as a button, two per row, in a table, and lets the user pick one or
 * cancel. The category list comes from the shared TalkNow.mCategories, and the category marked as
 * the default buttons category is left out. A click stores the chosen category in
 * TalkNow.mCurrentCategory and then brings TalkNow to the front with FLAG_ACTIVITY_CLEAR_TOP, so
 * TalkNow reads the new value when it shows again.
 */
package com.zaltara.talknow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

public class CategoryListActivity extends Activity {
	private static String TAG = "CategoryListActivity";

	private Button mCancelButton;
	
	private TableLayout mCategoryActivityTableView;
	
	  @Override
	  protected void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	
        setContentView(R.layout.category_list);
	        
	        mCategoryActivityTableView = (TableLayout)findViewById(R.id.categoryActivityTable);
	        
	        if (TalkNow.mCategories != null) {
	        	
	        	// categoryTr is the row now being filled and i counts how many buttons it already
	        	// holds.
	        	TableRow categoryTr = null;
				int i = 0;
				for (String category: TalkNow.mCategories)
				{	
					if (category.equals(TalkNow.mDefaultButtonsCategory)) {
						continue;
					}
					
	    			final Button button = new Button(this);
	    			if (category.equals("")) {
		    			button.setText(R.string.defaultCategory);
		            } else {
		            	button.setText(category);
		            }

	    			button.setTypeface(Typeface.DEFAULT);
	    			button.setTextSize(TalkNow.mSizes.getCategoryButtonTextSize());
	    			button.setMaxWidth(TalkNow.mSizes.getCategoryTextButtonMaxWidth());
	    			button.setHorizontallyScrolling(false);
	    			button.setHapticFeedbackEnabled(true);
	    			// The tag holds the raw category string, so the empty category still reaches
	    			// the click handler as "" even though its button shows the defaultCategory
	    			// label.
	    			button.setTag(R.id.tag_button_text, category);

		    		button.setOnClickListener(new Button.OnClickListener() {
	    		        @Override
	    		        public void onClick(View v) {
	    		        	String cat = (String) button.getTag(R.id.tag_button_text);
	    		        	TalkNow.mCurrentCategory = cat;

	    		        	Intent intent = new Intent(v.getContext(), TalkNow.class);
	    		        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		        	startActivity(intent);
	    		         }  });
	    			
	    			// Two category buttons per row.
	    			if (categoryTr == null || (i >= 2)) {
		    		    // Runs for the first button and whenever the current row is full: buttons
		    		    // one and two share a row, and the third opens a new row with i reset to 0
		    		    // and then raised to 1.
		    		    categoryTr = new TableRow(this);
		    		    categoryTr.setPadding(4, 4, 4, 4);
		        		mCategoryActivityTableView.addView(categoryTr);
		        		
		        		i = 0;
	    			}
	    			
	    			i++;
	    		    categoryTr.addView(button);
	        	}
	        }

	        mCancelButton = (Button) findViewById(R.id.cancelButton);
	        mCancelButton.setOnClickListener(new Button.OnClickListener() {

	        	@Override
	        	public void onClick(View view) {
                    // Set the highlight color of the Cancel button:
	            	
			    	Button button = (Button)view;
        			// Cancel leaves TalkNow.mCurrentCategory as it was and only returns to
        			// TalkNow.
        			button.setHighlightColor(getResources().getColor(R.color.yellow));
        	    	
					Intent intent = new Intent(view.getContext(), TalkNow.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
  		       }

	        });

  }

}
