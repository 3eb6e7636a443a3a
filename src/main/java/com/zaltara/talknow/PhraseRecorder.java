package com.zaltara.talknow;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Record voice phrases.
 * 
 * <p>This app stores recorded audio to &lt;external storage&gt;/talknow/recordings/phrase&lt;id&gt;.3gp, where
 * '&lt;id&gt;' is the unique ID for each phrase.  A phrase record ID is stored as the primary key
 * for each phrase in the database, so each recording is associated with a particular
 * phrase.
 */

public class PhraseRecorder extends Activity {
 
	private Cursor mCursor;
	private int mSavedAudioMode;
	private Uri mUri;
	private String mFileName;
	private TextView mLastSelectedFile;
	private String mCurrentFileName;
	private MediaPlayer mMediaPlayer;
	private AudioRecorder recorder;

	//  These constants are used with the Cursor object to return what columns
	//  are retrieved.
    private static final String[] PROJECTION = new String[] {
		"_id",
		"title",
		"phrase",
		"color",
		"category"
	};
	
    //  Column indexes for use with the cursor.  This assumes that the
    //  projection above doesn't change.
    private static final int COLUMN_INDEX_CATEGORY = 4;
    private static final int COLUMN_INDEX_COLOR = 3;
    private static final int COLUMN_INDEX_PHRASE = 2;
    private static final int COLUMN_INDEX_TITLE = 1;
    private static final int COLUMN_INDEX_ID = 0;
    
	final private static String TAG = "PhraseRecorder";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);

	    //	The intent's data URI identifies the phrase being recorded.
	    Intent intent = getIntent();	    
	    setContentView(R.layout.voice_recorder);
	    
	    /**
	     * Confirm that we have permissions.  If missing, disable the ability to
	     * record.
	     */
	    if(!Utils.checkPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
	    {
	    	Toast.makeText(this.getApplicationContext(), this.getString(R.string.storagePermissionMissing), Toast.LENGTH_LONG).show();
			// Without storage permission only Cancel is wired, and Delete and Save are hidden.
			// mSavedAudioMode still holds its default of 0 in this branch.
			Button cancelButton = (Button) findViewById (R.id.cancelButton);
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick (View view) {
					((Button)view).setHighlightColor(getResources().getColor(R.color.yellow));
					try {
						if (recorder != null) {
							recorder.stop();
						}
					}
					catch (Exception e){}
					recorder = null;
					TalkNow.mAudioManager.setMode(mSavedAudioMode);
					finish ();
				}
			});
			Button deleteButton = (Button) findViewById (R.id.deleteButton);
			deleteButton.setVisibility(View.GONE);
			Button saveButton = (Button) findViewById (R.id.saveButton);
			saveButton.setVisibility(View.GONE);
	    }
	    else
	    {
		    mUri = intent.getData ();
		    mCursor = TalkNow.mResolver.query (mUri, PROJECTION, null, null, null);
		    // Move to the first row before reading the ID column below. For phrase ID 42 the
		    // recording path becomes /talknow/recordings/phrase42.3gp under external storage. If
		    // the query returns no rows, string concatenation of null makes it phrasenull.3gp.
		    mCursor.moveToFirst();

		    //	Generate a filename based on the unique phrase ID, so each phrase can be associated
		    //	with a different filename, and the file can be found based on the phrase ID.
		    mFileName = "/talknow/recordings" + "/phrase" + (mCursor.getCount() > 0 ? mCursor.getString(COLUMN_INDEX_ID) : null) + ".3gp";

		    /**
		     * Set the volume for this stream to a more appropriate value.  Save the current
		     * audio mode so it can be restored later.
		     */
		    TalkNow.mAudioManager =
			        (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		    // Save the mode before anything changes it, because every button handler restores this
		    // value after stopping the recorder.
		    mSavedAudioMode = TalkNow.mAudioManager.getMode ();
		    int max = TalkNow.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		    		
		    //	Get the volume level from the preferences to adjust the stream's current level.
		    SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
		    // The stored level is a percentage of the stream maximum. With a maximum of 15 and a
		    // level of 60, the volume is set to 15 * 60 / 100 = 9. The math is done in long and
		    // truncates toward zero.
		    Long volumeLevel = settings.getLong("volume",  TalkNow.volumeLevelDefault);
		    
		    //	Set the device volume according to the volume level.
		    TalkNow.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * volumeLevel / 100), 0);
	
		    /**
		     * Make sure the audio_files directory exists, or try to create it.  Display
		     * an error message if the directory isn't available.
		     */
		    String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/talknow/audio_files/";
	        File f = new File (path);
		    Boolean fileExist = f.exists();
		    // mkdirs is only tried when the directory is missing. Returning here skips attaching
		    // all the button listeners below.
		    if (!fileExist && !f.mkdirs()) {
		    	Toast.makeText(this, R.string.noExternalStorage, Toast.LENGTH_LONG).show();
				return;
		    }
	
		    /**
		     * Initialize the installed sound file table by reading all the files found in /talknow/audio_files.
		     */
		    mLastSelectedFile = null;
		    mCurrentFileName = null;
	        File[] fileList = f.listFiles();
	        
	        //	Get the parent table layout for displaying table rows of file names.  The rows will be added to
	        //	this layout.
	        TableLayout theFileTable = (TableLayout)findViewById(R.id.fileTable);
	
	        //  Report that no sound files were found and hide the Use Selected File button.
	        if (fileList.length == 0) {	        
	            TableRow fileTableRow = new TableRow(this);
	    		fileTableRow.setBackgroundColor(getResources().getColor(R.color.silver));
	    		fileTableRow.setPadding(2, 2, 2, 2);	    		
	    		
		        TextView textView = new TextView(this);
		    	textView.setBackgroundColor(getResources().getColor(R.color.off_white));
		    	textView.setPadding(10, 6, 10, 6);
		    	textView.setText(R.string.noFilesFound);
		    	textView.setTextColor(getResources().getColor(R.color.red));

		    	//	Hide the button panel containing the Use Selected File and Play Selected File buttons.
		    	TableLayout tableLayout = (TableLayout)findViewById(R.id.selectFileButtons);
		    	tableLayout.setVisibility(View.GONE);

		    	//	Add the textview to the table row.
		        fileTableRow.addView(textView);

		        //	Add the row to the table layout parent.
		        theFileTable.addView(fileTableRow);
		        
	        }
	        else
	        {
		        //	Set up the table layout with the files found in the directory.
		        for (int i = 0; i < fileList.length; i++) {
		            File fileEntry = fileList[i];
		            if(fileEntry.isFile())
		            {
		                // Generate a new TableRow for each entry.
		                TableRow fileTableRow = new TableRow(this);
		        		fileTableRow.setBackgroundColor(getResources().getColor(R.color.silver));
		        		// Only the row at the last array index gets bottom padding. The silver row
		        		// background shows as a 2-pixel border between and around the entries.
		        		if (i == fileList.length - 1) {
		        			fileTableRow.setPadding(2, 2, 2, 2);
		        		} else {
		        			fileTableRow.setPadding(2, 2, 2, 0);
		        		}
	
		                //	Add the row to the table layout parent.
			        	theFileTable.addView(fileTableRow);
	
			                //	Set up a new text view with the default deactivated style of a table row, and
			        	//	set the onClick listener to handle activating and deactivating this element.
				        TextView textView = new TextView(this);
				        textView.setHapticFeedbackEnabled(true);
				        textView.setBackgroundColor(getResources().getColor(R.color.off_white));
				        textView.setPadding(10, 6, 10, 6);
				        textView.setMinimumWidth(250);
				        textView.setText(fileEntry.getName());
				        textView.setOnClickListener(new OnClickListener() {
				            public void onClick(View v) {
				        		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				        		// Selection toggles. Tapping the highlighted entry clears it, and
				        		// tapping another entry moves the highlight. At most one entry is
				        		// yellow, and mCurrentFileName matches its text or is null.
				        		if (null != mLastSelectedFile) {
				        			mLastSelectedFile.setBackgroundColor(getResources().getColor(R.color.off_white));
				        		}
				        		TextView textView = ((TextView)v);
				        		if (textView.equals(mLastSelectedFile)) {
				        			mCurrentFileName = null;
				        			mLastSelectedFile = null;
				        		} else {
				        			mCurrentFileName = (String) textView.getText();
				        			mLastSelectedFile = textView;
				        			textView.setBackgroundColor(getResources().getColor(R.color.yellow));
				        		}
				            }
				        });
				        textView.setHapticFeedbackEnabled(true);
				        fileTableRow.addView(textView);		                
		            }
		        }
	        }
	
			Button startButton = (Button) findViewById (R.id.startButton);
			startButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	((Button)v).setHighlightColor(getResources().getColor(R.color.yellow));
			    	if (Utils.checkPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO))
			    	{
				    	// Remove any earlier recording and stop any running recorder first, so the
				    	// new recording starts from an empty file.
				    	File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + mFileName);
						try {
							if (f.exists()){
								f.delete();
							}
						}
						catch (Exception e){}
				    	try {
							if (recorder != null) {
								recorder.stop();
								recorder = null;
							}
						}
						catch (Exception e){} 
						// Recording runs in normal mode. Stop and the other buttons put back the
						// mode saved in onCreate.
						TalkNow.mAudioManager.setMode (AudioManager.MODE_NORMAL);
						recorder = new AudioRecorder(mFileName);
						try {
							recorder.start();
						}
						catch (Exception e) {
							Toast.makeText(getApplicationContext(), getString(R.string.microphonePermissionMissing), Toast.LENGTH_LONG).show();
						}
			    	}
			    	else
			    	{
			    		Toast.makeText(getApplicationContext(), getString(R.string.microphonePermissionMissing), Toast.LENGTH_LONG).show();
			    	}
			    }
			});
			
			Button stopButton = (Button) findViewById (R.id.stopButton);
			stopButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	((Button)v).setHighlightColor(getResources().getColor(R.color.yellow));
			    	// Every handler begins the same way: stop the recorder, ignore stop errors,
			    	// clear the reference and restore the saved mode. Repeated presses therefore
			    	// do nothing extra.
			    	try {
						if (recorder != null) {
							recorder.stop();
						}
					}
					catch (Exception e){}
					recorder = null;
					TalkNow.mAudioManager.setMode(mSavedAudioMode);
			    }
			});

			Button playButton = (Button) findViewById (R.id.playButton);
			playButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	((Button)v).setHighlightColor(getResources().getColor(R.color.yellow));
			    	try {
						if (recorder != null) {
							recorder.stop();
						}
					}
					catch (Exception e){}
					recorder = null;
					TalkNow.mAudioManager.setMode(mSavedAudioMode);
					// Release any earlier player before creating a new one, so at most one player
					// is held.
					if (mMediaPlayer != null)
					{
						try {
							mMediaPlayer.release();
						} catch (Exception e) {}
						mMediaPlayer = null;
					}
					mMediaPlayer = new MediaPlayer();
					// Failures here are ignored, including the case where no recording exists yet,
					// so playback silently does nothing.
					try {
						File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + mFileName);
						FileInputStream fileInputStream = new FileInputStream(file);
						mMediaPlayer.setDataSource(fileInputStream.getFD());
						fileInputStream.close();
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					} catch (Exception e) {
					}
			    }
			});

			Button useSelectedFileButton = (Button) findViewById (R.id.useSelectedFileButton);
			useSelectedFileButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	((Button)v).setHighlightColor(getResources().getColor(R.color.yellow));
			    	try {
						if (recorder != null) {
							recorder.stop();
						}
					}
					catch (Exception e){}
					recorder = null;
					TalkNow.mAudioManager.setMode(mSavedAudioMode);

					/**
					 * Replace the phrase recording with a copy of the selected file.
					 */
					    	File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + mFileName);
							// The current recording is deleted before the copy. When no file is
							// selected, it is deleted and nothing replaces it.
							try {
								if (f.exists()){
									f.delete();
								}
							}
							catch (Exception e){}
							if (null != mLastSelectedFile) {
								if (!copyFile(new File (Environment.getExternalStorageDirectory().getAbsolutePath() + "/talknow/audio_files/"+mLastSelectedFile.getText()), new File(Environment.getExternalStorageDirectory().getAbsolutePath() + mFileName))) {
									Toast.makeText(getApplicationContext(), getString(R.string.error_no_document) + " " + mLastSelectedFile.getText(), Toast.LENGTH_LONG).show();
								}
						   	}
			    }
			});

			Button playSelectedFileButton = (Button) findViewById (R.id.playSelectedFileButton);
			playSelectedFileButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	((Button)v).setHighlightColor(getResources().getColor(R.color.yellow));
			    	try {
						if (recorder != null) {
							recorder.stop();
						}
						if (mMediaPlayer != null) {
							mMediaPlayer.release();
						}
					}
					catch (Exception e){}
					recorder = null;
					TalkNow.mAudioManager.setMode(mSavedAudioMode);
					if (null != mLastSelectedFile) {
						mMediaPlayer = new MediaPlayer();
						try {
							File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/talknow/audio_files/"+ mLastSelectedFile.getText());
							FileInputStream fileInputStream = new FileInputStream(file);
							mMediaPlayer.setDataSource(fileInputStream.getFD());
							fileInputStream.close();
							mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mMediaPlayer.prepare();
							mMediaPlayer.start();
						} catch (Exception e) {
						}
					}
			    }
			});

			// The recording is already on disk, so saving only stops recording and closes the
			// screen.
			Button saveButton = (Button) findViewById (R.id.saveButton);
			saveButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	((Button)v).setHighlightColor(getResources().getColor(R.color.yellow));
			    	try {
						if (recorder != null) {
							recorder.stop();
						}
					}
					catch (Exception e){}
					recorder = null;
					TalkNow.mAudioManager.setMode(mSavedAudioMode);
					finish ();
			    }
			});

			Button cancelButton = (Button) findViewById (R.id.cancelButton);
			cancelButton.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	((Button)v).setHighlightColor(getResources().getColor(R.color.yellow));
			    	try {
						if (recorder != null) {
							recorder.stop();
						}
					}
					catch (Exception e){}
					recorder = null;
					TalkNow.mAudioManager.setMode(mSavedAudioMode);
					finish ();
			    }
			});

			Button deleteButton = (Button) findViewById (R.id.deleteButton);
			deleteButton.setOnClickListener(new OnClickListener() {
				@Override
			    public void onClick(View v) {
			    	((Button)v).setHighlightColor(getResources().getColor(R.color.yellow));
			    	try {
						if (recorder != null) {
							recorder.stop();
						}
					}
					catch (Exception e){}
					recorder = null;
					TalkNow.mAudioManager.setMode(mSavedAudioMode);
					// Deletes this phrase's recording file before closing.
					File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + mFileName);
			    	if (f != null) {
				    	f.delete();
			    	}
					finish ();
			    }
			});
	    
			// Posting defers the scroll until after layout, so fullScroll sees the height with
			// every file row added.
			final ScrollView scrollView= (ScrollView) findViewById(R.id.fileTableScrollArea);
			scrollView.post(new Runnable() 
			{
			        public void run() 
			        {
			                ((ScrollView) findViewById(R.id.fileTableScrollArea)).fullScroll(ScrollView.FOCUS_DOWN);
			        }
			});
	    }
	}
	
	/**
	 * Set the volume for the media stream type for this activity.
	 */
    @Override
    protected void onResume() {
        super.onResume();
        // Reapply the preference volume each time the screen returns, using the same percentage
        // formula as onCreate.
        int max = TalkNow.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		//	Get the volume level from the preferences to adjust the stream's current level.
		SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
		Long volumeLevel = settings.getLong("volume",  TalkNow.volumeLevelDefault);
		
		//	Set the device volume according to the volume level.
		TalkNow.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * volumeLevel / 100), 0);
    }

	/**
	 * Release the player and restore the initial volume.
	 */
    @Override
    protected void onStop() {
        super.onStop();
		if (null != mMediaPlayer) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
        // Restore the volume recorded in TalkNow, if one was recorded, when the screen is no
        // longer visible.
        if (TalkNow.mInitialVolume != null) {
    		TalkNow.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, TalkNow.mInitialVolume, 0);
    	}
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    	
    }

    /**
     * Stop a recording still running when the screen goes, so the microphone and the file are
     * released, and close the phrase cursor.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            try {
                recorder.stop();
            }
            catch (Exception e){}
            recorder = null;
            TalkNow.mAudioManager.setMode(mSavedAudioMode);
        }
        if (mCursor != null) {
            mCursor.close();
        }
    }
    
	/**
	 * Copies src to dst in 8192-byte (0x2000) chunks, creating or overwriting dst. Returns false
	 * on any exception and true otherwise.
	 */
	public static boolean copyFile(File src, File dst)
	{
	  try
	  {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);
	    //Transfer the bytes from the input stream to the output stream
	    byte[] buf = new byte[0x2000];
	    int len;
	    // read returns -1 at end of stream, which ends the loop.
	    while((len = in.read(buf)) > 0)
	    {
	      out.write(buf, 0, len);
	    }
	    //Close the streams
	    in.close();
	    out.flush(); 
	    out.close();
	  }
	  catch(Exception e)
	  {
	    return false;
	  }
	  return true;
	}

}
