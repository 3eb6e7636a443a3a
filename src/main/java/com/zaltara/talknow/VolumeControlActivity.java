/*
 * Shows a seek bar that sets the music stream volume as a percentage of its maximum, saves that
 * percentage in the "preferences" store under "volume", and plays a bell sample at each new level.
 * The stream volume found on first entry is kept in TalkNow.mInitialVolume and restored in
 * onPause, which also releases the player. The Done button returns to the TalkNow activity,
 * clearing the activities above it.
 */
package com.zaltara.talknow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

/**
 * VolumeControlActivity
 * <p/>
 * UI to adjust the playback volume
 */
public class VolumeControlActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

	private static String TAG = "VolumeControlActivity";

	private SeekBar mSeekBar;

	MediaPlayer mp;

	private Button mDoneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.volume_control);

		TalkNow.mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Captures the starting volume only if none is held yet, so re-creating this screen does
		// not overwrite the value that onPause restores.
		if (TalkNow.mInitialVolume == null) {
			TalkNow.mInitialVolume = TalkNow.mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

		SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
		Long volumePreference = preferences.getLong("volume", TalkNow.volumeLevelDefault);

		mSeekBar = (SeekBar) findViewById(R.id.seek);
		mSeekBar.setSoundEffectsEnabled(false);
		// The progress is set before the listener is attached, so loading the saved value neither
		// changes the volume nor plays the bell.
		mSeekBar.setProgress(Integer.valueOf(volumePreference.toString()));
		mSeekBar.setOnSeekBarChangeListener(this);


		mDoneButton = (Button) findViewById(R.id.doneButton);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button button = (Button) v;
				button.setHighlightColor(getResources().getColor(R.color.yellow));

				Intent intent = new Intent(v.getContext(), TalkNow.class);
				// FLAG_ACTIVITY_CLEAR_TOP brings back an existing TalkNow instance and finishes
				// this screen along with anything else above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

	}


	@Override
	protected void onPause() {
		super.onPause();

		if (mp != null) {
			try {
				if (mp.isPlaying()) {
					mp.stop();
				}
				mp.release();
			} catch (Exception e) {
			}
			mp = null;
		}

		if (TalkNow.mInitialVolume != null) {
			if (TalkNow.mAudioManager != null) {
				TalkNow.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, TalkNow.mInitialVolume, 0);
			}
			// Clearing the saved level means the next onCreate captures a fresh starting volume.
			TalkNow.mInitialVolume = null;
		}

	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int maxLevel = TalkNow.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
		Long newVolume = Long.valueOf(progress);
		// The progress is treated as a percentage: progress 50 with a maximum of 15 gives 750 /
		// 100 = 7 after truncation.
		int newVolumeLevel = (int) (newVolume * maxLevel / 100);
		TalkNow.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolumeLevel, 0);
		preferences.edit().putLong("volume", newVolume).commit();

		// play sound at new volume
		try {
			if (mp != null) {
				if (mp.isPlaying()) {
					mp.stop();
				}
				// The previous player is released before a new one is created, so repeated changes
				// while dragging do not keep extra players alive.
				mp.release();
			}

			mp = MediaPlayer.create(getBaseContext(), R.raw.ship_bell);

			// MediaPlayer.create returns null when the player cannot be created, so playback is
			// skipped in that case.
			if (mp != null) {
				mp.start();
			}
		} catch (Exception e) {
		}

	}

}
