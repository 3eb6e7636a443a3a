/*
 * Writes an export file to a name the user types and reports the outcome in a dialog. The Export
 * button builds a path under the external storage's talknow/export folder and passes it to
 * Utils.writeExportFile. That method's return value picks the dialog: an empty string means
 * failure, and any other value is the path that was written. Dismissing either dialog, or pressing
 * Cancel, brings TalkNow back to the front.
 */
package com.zaltara.talknow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ExportToFileActivity extends Activity {
	private static final String TAG = "ExportToFile";

	private String errorMsg;
	
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// The listeners are anonymous classes, where this means the listener, so the activity is
		// kept in this field for Utils.writeExportFile to use.
		mContext = this;

		setContentView(R.layout.export_to_file);
        
        Button exportButton = (Button)findViewById(R.id.exportButton);
        exportButton.setOnClickListener(new Button.OnClickListener() {

        	@Override
        	public void onClick(View view) {
                // Set the highlight color of the Export button:
		    	Button button = (Button)view;
    			button.setHighlightColor(getResources().getColor(R.color.yellow));
    	    	
    	    	EditText editView = (EditText)findViewById(R.id.fileName);
    	    	String filename = editView.getText().toString();
        	    // The name is used exactly as typed, with no extension added: "backup.txt" becomes
        	    // <external storage>/talknow/export/backup.txt.
        	    final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/talknow/export/" + filename;
        	    
        	   	String exportedPath = Utils.writeExportFile(mContext, path);
        	   	// An empty returned path is the only failure signal checked here.
        	   	if (exportedPath.equals(""))
        	   	{
        	   		// The error names the file that could not be written.
        	   		errorMsg = path;
	                // The dialog cannot be cancelled, so its OK button is the only way out, and OK
	                // always goes back to TalkNow.
	                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
	                builder.setMessage(getString(R.string.error) + " " + errorMsg)
	                       .setCancelable(false)
	                       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	                          public void onClick(DialogInterface dialog, int id) {
	                        	  // OK opens TalkNow on the phrase list with ACTION_VIEW;
	                        	  // CLEAR_TOP drops any activities above an existing TalkNow.
	                        	  Intent intent = new Intent(getBaseContext(), TalkNow.class);
	                  	          intent.setData(PhraseData.PhraseColumns.CONTENT_URI);
	                  	          intent.setAction(Intent.ACTION_VIEW);
	                              intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	                              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                              startActivity(intent);
	                          }
	                      });
	                AlertDialog alert = builder.create();
	                alert.show();
       	   		}
        	   	else {
	                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
	                // The message shows the path returned by writeExportFile rather than the one
	                // built above.
	                builder.setMessage(getString(R.string.export_file_path) + " " + exportedPath)
	                       .setCancelable(false)
	                       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	                          public void onClick(DialogInterface dialog, int id) {
	                        	  Intent intent = new Intent(getBaseContext(), TalkNow.class);
	                  	          intent.setData(PhraseData.PhraseColumns.CONTENT_URI);
	                  	          intent.setAction(Intent.ACTION_VIEW);
	                              intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	                              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                              startActivity(intent);
	                          }
	                      });
	                AlertDialog alert = builder.create();
	                alert.show();
        	   	}
	               
		    }});

        // Cancel just returns to TalkNow
        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new Button.OnClickListener() {

        	@Override
        	public void onClick(View view) {
				// Unlike the dialog buttons, Cancel sets no action on the intent, only the phrase
				// list data.
				Intent intent = new Intent(getBaseContext(), TalkNow.class);
         	    intent.setData(PhraseData.PhraseColumns.CONTENT_URI);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
		    }});
}

}
