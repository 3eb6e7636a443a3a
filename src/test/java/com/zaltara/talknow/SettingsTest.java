/*
 * Drives each screen reachable from the settings under Robolectric and checks what it saves,
 * writes or opens next. Most tests seed the app with startSeeded(), then build the screen under
 * test directly with Robolectric.buildActivity(...).setup() and press its views by id. Results are
 * read back through the shared preferences, files under storage(...), AppDriver.rowCount(), or the
 * next intent recorded on an activity's shadow. The w800dp-h1280dp qualifier fixes the screen size
 * that the row and child counts depend on.
 */
package com.zaltara.talknow;

import static com.zaltara.talknow.AppDriver.find;
import static com.zaltara.talknow.AppDriver.follow;
import static com.zaltara.talknow.AppDriver.id;
import static com.zaltara.talknow.AppDriver.open;
import static com.zaltara.talknow.AppDriver.startSeeded;
import static com.zaltara.talknow.AppDriver.storage;
import static com.zaltara.talknow.AppDriver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class SettingsTest {

	/**
	 * Opens the preferences file named by TalkNow.PREFS with mode 0 (MODE_PRIVATE), which is where
	 * the settings screens store their choices.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(TalkNow.PREFS, 0);
	}

	/**
	 * Takes the next started intent off the activity's shadow; each call consumes one intent, and
	 * if nothing was started the null intent makes this throw, which fails the test.
	 */
	private static String startedClass(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Decodes the whole file as UTF-8 so its text can be compared against string literals.
	 */
	private static String read(File file) throws Exception {
		return new String(Utils.readFile(file), "UTF-8");
	}

	/**
	 * Grants WRITE_EXTERNAL_STORAGE on the application shadow; the backup test calls this before
	 * its screen is built.
	 */
	private static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void preferencesReachEachSettingsScreen() throws Exception {
		TalkNow main = startSeeded();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		PreferenceSettings settings = follow(main, PreferenceSettings.class);
		// Runs pending main-thread work so the preference list adapter is filled before its items
		// are counted.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = settings.getListView();
		List<String> reached = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each position is clicked in turn; positions that start no activity return null below
			// and are skipped, so only navigating entries are recorded.
			list.performItemClick(null, i, i);
			// Consuming the intent here keeps one click's result from being read again for the
			// next position.
			Intent next = shadowOf(settings).getNextStartedActivity();
			if (next != null) {
				reached.add(next.getComponent().getShortClassName());
			}
		}
		// The expected list follows the order of the entries on the settings screen.
		assertEquals(Arrays.asList(".ButtonSizeActivity", ".VolumeControlActivity", ".BackupActivity",
				".ExportToFileActivity", ".ImportDataActivity", ".Feedback", ".ReportProblem"), reached);
	}

	@Test
	public void buttonSizeIsSavedAndTheMainScreenFollows() throws Exception {
		TalkNow main = startSeeded();
		TableLayout grid = main.findViewById(R.id.dynamicPhraseTable);
		// With the default small buttons, the three seeded General phrases fit in a single table
		// row.
		assertEquals(1, grid.getChildCount());

		ButtonSizeActivity size = Robolectric.buildActivity(ButtonSizeActivity.class).setup().get();
		// Small is checked when no size has been saved yet.
		assertTrue(((RadioButton) size.findViewById(R.id.radioButtonSmall)).isChecked());
		((RadioButton) size.findViewById(R.id.radioButtonLarge)).setChecked(true);
		// Done saves the choice and opens the main screen, which follow() picks up below.
		size.findViewById(R.id.doneButton).performClick();
		assertEquals(TalkNow.BUTTON_SIZE_LARGE, prefs().getString(TalkNow.PREFS_BUTTON_SIZE, ""));

		TalkNow larger = follow(size, TalkNow.class);
		grid = larger.findViewById(R.id.dynamicPhraseTable);
		// With large buttons the same three phrases need two rows, the first holding two buttons.
		assertEquals(2, grid.getChildCount());
		assertEquals(2, ((TableRow) grid.getChildAt(0)).getChildCount());
		// A fresh screen reads the saved value back and checks Large.
		ButtonSizeActivity again = Robolectric.buildActivity(ButtonSizeActivity.class).setup().get();
		assertTrue(((RadioButton) again.findViewById(R.id.radioButtonLarge)).isChecked());
	}

	@Test
	public void volumeSeekBarSavesSetsTheStreamAndRings() throws Exception {
		// Every media source reports a 100 ms duration with no preparation delay, so a created
		// player can start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records each MediaPlayer the app creates so the count and playing state can be checked.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AppDriver.reset();
		VolumeControlActivity volume = Robolectric.buildActivity(VolumeControlActivity.class).setup().get();
		((SeekBar) volume.findViewById(R.id.seek)).setProgress(50);

		// Seek progress 50 is stored as a long under PREFS_VOLUME.
		assertEquals(50L, prefs().getLong(TalkNow.PREFS_VOLUME, 0));
		AudioManager audio = (AudioManager) volume.getSystemService(Context.AUDIO_SERVICE);
		// The music stream is set to that percentage of its maximum with integer division; for a
		// maximum of 15 this is 15 * 50 / 100 = 7.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 50 / 100,
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Exactly one player is created, so the screen plays one sound for the change.
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void backupWritesNotesAndTheFilesOfExportedPhrases() throws Exception {
		startSeeded();
		grantStorage();
		// The screen proposes a backup folder named "Backup " plus today's date in yyyy-MM-dd
		// form.
		String name = "Backup " + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
		// Creating that folder first makes the screen suggest the next free name, with " (1)"
		// appended.
		storage("talknow/backups/" + name + "/notes.xml").getParentFile().mkdirs();
		String water = id("Food", "Water");
		write("talknow/pictures/phrase" + water + ".jpg", "picture");
		// phrase999 has no matching phrase row, so it must not be copied.
		write("talknow/pictures/phrase999.jpg", "orphan");
		write("talknow/recordings/phrase" + water + ".3gp", "sound");

		BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
		EditText fileName = backup.findViewById(R.id.fileName);
		assertEquals(name + " (1)", fileName.getText().toString());
		backup.findViewById(R.id.exportButton).performClick();

		// dir.getParentFile() is the new backup folder; the files below are read relative to it.
		File dir = storage("talknow/backups/" + name + " (1)/x");
		String notes = read(new File(dir.getParentFile(), "notes.xml"));
		// notes.xml holds each category as an attribute and the phrase text as the body of a note
		// element.
		assertTrue(notes.contains("category=\"Feelings\""));
		assertTrue(notes.contains(">I would like some water.</note>"));
		assertEquals("picture", read(new File(dir.getParentFile(), "pictures/phrase" + water + ".jpg")));
		assertEquals("sound", read(new File(dir.getParentFile(), "recordings/phrase" + water + ".3gp")));
		// Picture files with no phrase row are left out of the backup.
		assertFalse(new File(dir.getParentFile(), "pictures/phrase999.jpg").exists());
		// The backup folder gets a .nomedia marker file.
		assertTrue(new File(dir.getParentFile(), ".nomedia").exists());
	}

	@Test
	public void exportWritesEveryPhraseAsALine() throws Exception {
		startSeeded();
		ExportToFileActivity export = Robolectric.buildActivity(ExportToFileActivity.class).setup().get();
		((EditText) export.findViewById(R.id.fileName)).setText("list.txt");
		export.findViewById(R.id.exportButton).performClick();
		// The file is split into lines to check the count and content.
		List<String> lines = Arrays.asList(read(storage("talknow/export/list.txt")).split("\n"));
		// One line per phrase; eleven is the seeded phrase count that UtilsTest also checks.
		assertEquals(11, lines.size());
		assertTrue(lines.contains("Food|Water|I would like some water."));
		// Each line is category|title|phrase; "Thank you" has an empty category and empty phrase
		// text, so both fields around its title are blank.
		assertTrue(lines.contains("|Thank you|"));
	}

	@Test
	public void importFromAFileAddsAndUpdates() throws Exception {
		startSeeded();
		// Rows are counted before the import so the change can be measured.
		int rows = AppDriver.rowCount();
		// One line names a new category and phrase; the other names the seeded Food/Water phrase
		// with new text.
		write("talknow/export/in.txt", "Pets|Dog|I like dogs.\nFood|Water|Cold water.\n");
		PreferenceSettings settings = Robolectric.buildActivity(PreferenceSettings.class).setup().get();
		Preference importFile = settings.findPreference(PreferenceSettings.PREFS_IMPORT_FILE);

		// Calls the change listener directly with a file name, as choosing a file in the
		// preference would.
		importFile.getOnPreferenceChangeListener().onPreferenceChange(importFile, "in.txt");
		// The toast names the full path of the imported file.
		assertEquals(settings.getString(R.string.import_file_path) + " " + storage("talknow/export/in.txt").getPath(),
				ShadowToast.getTextOfLatestToast());
		// The import adds two rows; the checks below confirm Pets and Dog exist and that Water now
		// has the file's text.
		assertEquals(rows + 2, AppDriver.rowCount());
		assertNotNull(Utils.getCategory("Pets"));
		assertEquals("I like dogs.", Utils.getPhrase("Pets", "Dog").getPhrase());
		assertEquals("Cold water.", Utils.getPhrase("Food", "Water").getPhrase());

		importFile.getOnPreferenceChangeListener().onPreferenceChange(importFile, "missing.txt");
		// A file that does not exist gives the import_failed toast.
		assertEquals(settings.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearAndResetRemoveEveryRowAndResetSeedsAgain() throws Exception {
		startSeeded();
		ImportDataActivity data = Robolectric.buildActivity(ImportDataActivity.class).setup().get();
		// Reset removes every row and then opens the main screen.
		data.findViewById(R.id.resetDatabaseButton).performClick();
		assertEquals(0, AppDriver.rowCount());
		assertEquals(TalkNow.class.getName(), startedClass(data));
		// Starting the main screen again seeds it, so the Food category is back.
		TalkNow seeded = AppDriver.startSeeded();
		assertNotNull(find(seeded.findViewById(R.id.categoryTable), "Food"));

		File picture = write("talknow/pictures/phrase" + id("Food", "Water") + ".jpg", "picture");
		// Clear removes every row and also deletes phrase picture files.
		data.findViewById(R.id.clearDatabaseButton).performClick();
		assertEquals(0, AppDriver.rowCount());
		assertFalse(picture.exists());
		assertEquals(TalkNow.class.getName(), startedClass(data));
		// After a clear, a plain start without startSeeded() shows only General, so no seeding
		// happens.
		TalkNow empty = Robolectric.buildActivity(TalkNow.class).setup().get();
		assertEquals(Arrays.asList("General"), AppDriver.texts(empty.findViewById(R.id.categoryTable)));

		// Done returns to the main screen.
		data.findViewById(R.id.doneButton).performClick();
		assertEquals(TalkNow.class.getName(), startedClass(data));
	}

	@Test
	public void feedbackAndReportOpenAnEmailChooser() throws Exception {
		Feedback feedback = Robolectric.buildActivity(Feedback.class).setup().get();
		feedback.findViewById(R.id.sendMailButton).performClick();
		// Sending mail opens a chooser that wraps an ACTION_SEND intent.
		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		write("talknow/stacktraces/stack0.txt", "trace");
		// An empty trace file sits next to a non-empty one.
		write("talknow/stacktraces/stack1.txt", "");
		ReportProblem report = Robolectric.buildActivity(ReportProblem.class).setup().get();
		report.findViewById(R.id.sendMailButton).performClick();
		Intent mail = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Only the non-empty trace is attached, as a file Uri.
		assertEquals(Arrays.asList(Uri.fromFile(storage("talknow/stacktraces/stack0.txt"))), attached);
	}

	@Test
	public void drawingFollowsTheFinger() throws Exception {
		TalkNow main = startSeeded();
		main.findViewById(R.id.drawingButton).performClick();
		CanvasDrawingActivity drawing = follow(main, CanvasDrawingActivity.class);
		// The drawing view is the first child of the activity's content frame.
		CanvasDrawingActivity.DrawingView view = (CanvasDrawingActivity.DrawingView)
				((ViewGroup) drawing.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view.mPath.isEmpty());
		long now = SystemClock.uptimeMillis();
		// A down event followed by a move event draws one segment, so the path is no longer empty.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 80, 0));
		assertFalse(view.mPath.isEmpty());
	}
}
