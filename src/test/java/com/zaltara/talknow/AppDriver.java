package com.zaltara.talknow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app as a person would: starts the main screen, follows the activities it starts and
 * finds the views it shows.
 */
final class AppDriver {

	private AppDriver() {
	}

	/**
	 * The first start seeds the store on a worker thread and restarts; this returns the restarted
	 * main screen.
	 */
	static TalkNow startSeeded() throws InterruptedException {
		reset();
		ActivityController<TalkNow> first = Robolectric.buildActivity(TalkNow.class).setup();
		Intent restart = awaitStarted(first.get());
		// CLEAR_TOP finishes the first instance before the restarted one is created.
		first.pause().stop().destroy();
		return open(TalkNow.class, restart);
	}

	/**
	 * Clears the main screen's static state that an earlier test left behind.
	 */
	static void reset() {
		TalkNow.mCurrentCategory = null;
		TalkNow.mCurrentCategoryButton = null;
		TalkNow.mInitialVolume = null;
	}

	static Intent awaitStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("no activity was started");
	}

	static <T extends Activity> T open(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/**
	 * The activity that the given one started last, opened.
	 */
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + ", started " + next);
		}
		return open(expected, next);
	}

	static TextView find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The phrase button (the clickable box around the text) that shows this title.
	 */
	static View phraseButton(Activity activity, String title) {
		return (View) find(activity.getWindow().getDecorView(), title).getParent();
	}

	static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		if (root instanceof TextView) {
			String text = ((TextView) root).getText().toString();
			if (!"xxx".equals(text)) {
				texts.add(text);
			}
		} else if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.addAll(texts(group.getChildAt(i)));
			}
		}
		return texts;
	}

	static File storage(String relative) {
		File file = new File(Environment.getExternalStorageDirectory(), relative);
		file.getParentFile().mkdirs();
		return file;
	}

	static File write(String relative, String content) throws IOException {
		File file = storage(relative);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
		return file;
	}

	static String id(String category, String title) {
		return Utils.getPhrase(category, title).getId();
	}

	static int rowCount() {
		Cursor cursor = TalkNow.mResolver.query(PhraseData.PhraseColumns.CONTENT_URI, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
