/*
 * Shows the picture for one phrase record and says the phrase aloud, from a recording when one
 * exists or through text-to-speech otherwise. onCreate reads the record at the intent's Uri, keeps
 * its id and phrase, and builds storage paths for a jpg and a 3gp file from that id. It decodes
 * the picture scaled to the screen and shows it, and a tap on it closes the activity. onStop and
 * onDestroy release the player and the speech engine, and onStop also puts back the music volume
 * that TalkNow saved.
 */
package com.zaltara.talknow;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class ViewPicture extends Activity implements TextToSpeech.OnInitListener {
	private static final String TAG = "ViewPicture";
	/**
	 * These indexes follow the order of PROJECTION, so reordering one means reordering the other.
	 */
	private static final int COLUMN_INDEX_ID = 0;
	private static final int COLUMN_INDEX_TITLE = 1;
	private static final int COLUMN_INDEX_PHRASE = 2;
	private static final int COLUMN_INDEX_COLOR = 3;
	private static final int COLUMN_INDEX_CATEGORY = 4;
	private static final String[] PROJECTION = new String[] {
		"_id",
		"title",
		"phrase",
		"color",
		"category"
	};		
	private Uri mUri;
	private Cursor mCursor;
	private String mFileName;
	private String mImageFileName;
	private String mImageFileAbsName;
	private String mPhrase;
	private MediaPlayer mMediaPlayer;
	private TextToSpeech mTts;
	private ImageView mImageView;
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        setContentView(R.layout.view_picture);
       
        mUri = intent.getData();
        mCursor = TalkNow.mResolver.query(mUri, PROJECTION, null, null, null);
        mCursor.moveToFirst();
        
        String id = null;
        // With no matching row, id stays null and mPhrase is not set from the cursor.
        if(mCursor.getCount() > 0) {
            id = mCursor.getString(COLUMN_INDEX_ID);
            mPhrase = mCursor.getString(COLUMN_INDEX_PHRASE);
            // An empty phrase falls back to the record's title as the text to speak.
            if(mPhrase.equals("")) {
                mPhrase = mCursor.getString(COLUMN_INDEX_TITLE); 
            }
        }
        mCursor.close();

        // Both paths are relative to the external storage root; id 7 gives
        // /talknow/recordings/phrase7.3gp and /talknow/pictures/phrase7.jpg.
        mFileName = "/talknow/recordings/phrase" + id + ".3gp";
        mImageFileName = "/talknow/pictures/phrase" + id + ".jpg";
        mImageFileAbsName = Environment.getExternalStorageDirectory()
    		.getAbsolutePath() + mImageFileName;

        mImageView = (ImageView)findViewById(R.id.pictureView);
		mImageView.setAdjustViewBounds(true);
		// The view fills the screen and is not laid out yet, so the screen gives its size.
		final int width = getResources().getDisplayMetrics().widthPixels;
		final int height = getResources().getDisplayMetrics().heightPixels;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the image's dimensions into options and returns no pixels.
		options.inJustDecodeBounds = true;
		Bitmap src = BitmapFactory.decodeFile(mImageFileAbsName, options);
		int realWidth = options.outWidth;
		int realHeight = options.outHeight;
		
		int inSampleSize = 1;
		if(width > 0 || height > 0) {
			// Integer division picks the smaller whole ratio: a 3000x4000 picture on a 1080x1920
			// screen gives min(2, 2) = 2, so it decodes at 1500x2000.
			inSampleSize = Math.min(realWidth/width, realHeight/height);
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		options.inPurgeable = true;
		src = BitmapFactory.decodeFile(mImageFileAbsName, options);
		
		// decodeFile gives null when the picture is missing or unreadable; the view stays empty.
		if (src != null) {
			Bitmap cropped;
			cropped = Bitmap.createBitmap(src,  0, 0,
					src.getWidth(), src.getHeight());
			mImageView.setImageBitmap(cropped);
		}
        // CENTER_CROP fills the view and trims whichever edges overflow.
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView.setAdjustViewBounds(true);
		mImageView.setVisibility(View.VISIBLE);

		mImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
					ViewPicture.this.finish();				
			}
		}); 

		try {
			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + mFileName);
			// Only a non-empty regular file counts as a recording; anything else falls back to
			// speech.
			if (file.isFile() && file.length() != 0) {
				FileInputStream fis = new FileInputStream(file);

				mMediaPlayer = new MediaPlayer();

				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mediaPlayer) {
						mediaPlayer.start();
					}
				});

				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mediaPlayer) {
						// The player is released as soon as the recording finishes.
						mediaPlayer.release();
					}
				});

				mMediaPlayer.setDataSource(fis.getFD());
				fis.close();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.prepare();
			} else {
				// Passing this as the listener makes onInit speak mPhrase once the engine is
				// ready.
				mTts = new TextToSpeech(this, this);
			}
		} catch (Exception e) {
		}
    }
    @Override
    protected void onResume() {
        super.onResume();
        
        // While a recording plays, no engine is created to speak over it.
        if(mTts == null && mMediaPlayer == null) {
            mTts = new TextToSpeech(this, this);
            mTts.setLanguage(Locale.US);
            mTts.speak("resume", TextToSpeech.QUEUE_ADD, null);
        }
    }
    @Override
    protected void onStop() {
    	super.onStop();
    	if (mMediaPlayer != null) {
    		mMediaPlayer.release();
    		mMediaPlayer = null;
    	}
    	if(mTts != null) {
    		mTts.stop();
    		mTts.shutdown();
    		mTts = null;
    	}
    	// The volume is restored only if TalkNow recorded a starting value.
    	if(TalkNow.mInitialVolume != null) {
        	TalkNow.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, TalkNow.mInitialVolume, AudioManager.FLAG_PLAY_SOUND);
    	}
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
    	// If onStop already ran, both fields are null and these releases are skipped.
    	if (mMediaPlayer != null) {
    		mMediaPlayer.release();
    		mMediaPlayer = null;
    	}
    	if(mTts != null) {
    		mTts.stop();
    		mTts.shutdown();
    		mTts = null;
    	}
	}

	@Override
	public void onInit(int status) {
		// Speech happens only after a successful init; errors from setLanguage or speak are
		// ignored.
		if(status == TextToSpeech.SUCCESS) {
			try {
				mTts.setLanguage(Locale.US);
				mTts.speak(mPhrase, TextToSpeech.QUEUE_ADD, null);
			} catch (Exception e) {
			}
		}
	}
}
