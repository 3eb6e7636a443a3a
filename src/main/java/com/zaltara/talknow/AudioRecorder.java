/*
 * Records the microphone as AMR narrowband audio in a 3GPP file at a fixed path under external
 * storage. start makes the parent folders, then builds, prepares and starts a new MediaRecorder,
 * and stop ends and releases it. Calls must therefore alternate start, stop.
 */
package com.zaltara.talknow;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to a 3gp file, given by its path under external storage.
 */
public class AudioRecorder {

	private final String mPath;
	private MediaRecorder mRecorder;

	public AudioRecorder(String path) {
		mPath = Environment.getExternalStorageDirectory().getAbsolutePath() + path;
	}

	public void start() throws IOException {
		File directory = new File(mPath).getParentFile();
		// The call fails before any recorder exists when the folder is missing and cannot be made.
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("Path to recording could not be created.");
		}

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(mPath);
		mRecorder.prepare();
		mRecorder.start();
	}

	public void stop() {
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
	}
}
