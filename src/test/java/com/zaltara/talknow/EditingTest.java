/*
 * Robolectric tests that run the editing screens end to end against the seeded store: the phrase
 * and category editors, their context-menu entries, the protected categories and the recorder.
 * Each test starts from AppDriver.startSeeded and moves between activities by following the
 * intents they start. Results are checked through Utils lookups and row counts. Pictures and
 * recordings are written under external storage as phrase<id>.jpg and phrase<id>.3gp, so deletes
 * can be checked by their absence.
 */
package com.zaltara.talknow;

import static com.zaltara.talknow.AppDriver.find;
import static com.zaltara.talknow.AppDriver.follow;
import static com.zaltara.talknow.AppDriver.id;
import static com.zaltara.talknow.AppDriver.open;
import static com.zaltara.talknow.AppDriver.phraseButton;
import static com.zaltara.talknow.AppDriver.startSeeded;
import static com.zaltara.talknow.AppDriver.storage;
import static com.zaltara.talknow.AppDriver.texts;
import static com.zaltara.talknow.AppDriver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/**
 * At 800 by 1280 dp the screen is portrait, and its shorter side of 800 dp is at least 600, so
 * Sizes treats it as not small.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class EditingTest {

	private static Uri row(String id) {
		return ContentUris.withAppendedId(PhraseData.PhraseColumns.CONTENT_URI, Long.valueOf(id));
	}

	private static Intent edit(Class<?> editor, String id) {
		// The same edit intent opens PhraseEditor, CategoryEditor or PhraseRecorder on a row uri.
		return new Intent(RuntimeEnvironment.getApplication(), editor).setAction(Intent.ACTION_EDIT).setData(row(id));
	}

	private static void type(android.app.Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/**
	 * Confirms the latest dialog, then idles the main looper so that work posted by the click runs
	 * before the next assertion.
	 */
	private static void clickYes() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void phraseEditorAddsEditsAndDeletesAPhrase() throws Exception {
		TalkNow main = startSeeded();
		// The editor's category field comes from the current category, so this click is what makes
		// it read Food.
		find(main.findViewById(R.id.categoryTable), "Food").performClick();
		main.optionsDispatch(R.id.menu_addPhrase);
		PhraseEditor add = follow(main, PhraseEditor.class);
		assertEquals("Food", ((EditText) add.findViewById(R.id.category)).getText().toString());
		type(add, R.id.title, "Soup");
		type(add, R.id.phrase, "Some soup please.");
		add.findViewById(R.id.saveButton).performClick();
		// Save starts TalkNow with CLEAR_TOP, and following it shows the new phrase in its
		// category's table.
		TalkNow shown = follow(add, TalkNow.class);
		assertTrue(texts(shown.findViewById(R.id.dynamicPhraseTable)).contains("Soup"));

		String soup = id("Food", "Soup");
		PhraseEditor edit = open(PhraseEditor.class, edit(PhraseEditor.class, soup));
		assertEquals("Some soup please.", ((EditText) edit.findViewById(R.id.phrase)).getText().toString());
		type(edit, R.id.phrase, "Hot soup please.");
		edit.findViewById(R.id.saveButton).performClick();
		// Save writes through the provider at once, so the store is checked without following the
		// started activity.
		assertEquals("Hot soup please.", Utils.getPhrase("Food", "Soup").getPhrase());

		File picture = write("talknow/pictures/phrase" + soup + ".jpg", "picture");
		File recording = write("talknow/recordings/phrase" + soup + ".3gp", "sound");
		PhraseEditor delete = open(PhraseEditor.class, edit(PhraseEditor.class, soup));
		delete.findViewById(R.id.deleteButton).performClick();
		// The row and its files are removed by TalkNow handling ACTION_DELETE, so that activity
		// must be opened before the checks.
		follow(delete, TalkNow.class);
		assertNull(Utils.getPhrase("Food", "Soup"));
		assertFalse(picture.exists());
		assertFalse(recording.exists());
	}

	@Test
	public void cancelAfterAddLeavesNoRow() throws Exception {
		TalkNow main = startSeeded();
		int rows = AppDriver.rowCount();
		main.optionsDispatch(R.id.menu_addPhrase);
		PhraseEditor add = follow(main, PhraseEditor.class);
		// Insert adds a blank row as the editor is created, making one more row than before, and
		// cancel deletes it again.
		assertEquals(rows + 1, AppDriver.rowCount());
		add.findViewById(R.id.cancelButton).performClick();
		assertEquals(rows, AppDriver.rowCount());
		assertTrue(add.isFinishing());
	}

	@Test
	public void longPressOffersEditAndDelete() throws Exception {
		TalkNow main = startSeeded();
		String hello = id("", "Hello");
		phraseButton(main, "Hello").performLongClick();
		// The menu item is dispatched directly, and the long press decides which row it acts on.
		assertTrue(main.onContextItemSelected(new RoboMenuItem(R.id.context_edit)));
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(PhraseEditor.class.getName(), editor.getComponent().getClassName());
		assertEquals(row(hello), editor.getData());

		find(main.findViewById(R.id.categoryTable), "Feelings").performLongClick();
		main.onContextItemSelected(new RoboMenuItem(R.id.context_edit));
		editor = shadowOf(main).getNextStartedActivity();
		// A category button leads to CategoryEditor on the category's own row, not to
		// PhraseEditor.
		assertEquals(CategoryEditor.class.getName(), editor.getComponent().getClassName());
		assertEquals(row(Utils.getCategory("Feelings").getId()), editor.getData());

		phraseButton(main, "Hello").performLongClick();
		main.onContextItemSelected(new RoboMenuItem(R.id.context_delete));
		// Delete from the context menu also works through a started TalkNow.
		follow(main, TalkNow.class);
		assertNull(Utils.getPhrase("", "Hello"));
	}

	@Test
	public void categoryEditorAddsRenamesAndDeletes() throws Exception {
		TalkNow main = startSeeded();
		int rows = AppDriver.rowCount();
		main.optionsDispatch(R.id.menu_addCategory);
		CategoryEditor cancelled = follow(main, CategoryEditor.class);
		cancelled.findViewById(R.id.cancelButton).performClick();
		// Cancel on a new category leaves the row count unchanged.
		assertEquals(rows, AppDriver.rowCount());

		main.optionsDispatch(R.id.menu_addCategory);
		CategoryEditor add = follow(main, CategoryEditor.class);
		type(add, R.id.category, "Pets");
		add.findViewById(R.id.saveButton).performClick();
		TalkNow shown = follow(add, TalkNow.class);
		assertNotNull(find(shown.findViewById(R.id.categoryTable), "Pets"));

		// Saving an empty name writes nothing; the delete action removes the row and closes.
		String pets = Utils.getCategory("Pets").getId();
		CategoryEditor blank = open(CategoryEditor.class, edit(CategoryEditor.class, pets));
		type(blank, R.id.category, "");
		blank.findViewById(R.id.saveButton).performClick();
		assertNotNull(Utils.getCategory("Pets"));
		// Only create runs, since the delete action finishes the editor during onCreate.
		CategoryEditor deleteAction = Robolectric.buildActivity(CategoryEditor.class,
				edit(CategoryEditor.class, pets).setAction(Intent.ACTION_DELETE)).create().get();
		assertTrue(deleteAction.isFinishing());
		assertNull(Utils.getCategory("Pets"));

		CategoryEditor rename = open(CategoryEditor.class, edit(CategoryEditor.class, Utils.getCategory("Feelings").getId()));
		type(rename, R.id.category, "Mood");
		rename.findViewById(R.id.saveButton).performClick();
		// Renaming moves the category's phrases, so Happy and Tired now show under Mood and keep
		// their text.
		assertEquals(Arrays.asList("Happy", "Tired").toString(), texts(follow(rename, TalkNow.class)
				.findViewById(R.id.dynamicPhraseTable)).toString());
		assertEquals("I am happy.", Utils.getPhrase("Mood", "Happy").getPhrase());
		assertNull(Utils.getCategory("Feelings"));

		String water = id("Food", "Water");
		File picture = write("talknow/pictures/phrase" + water + ".jpg", "picture");
		File recording = write("talknow/recordings/phrase" + water + ".3gp", "sound");
		CategoryEditor delete = open(CategoryEditor.class, edit(CategoryEditor.class, Utils.getCategory("Food").getId()));
		delete.findViewById(R.id.deleteButton).performClick();
		// Deleting a category asks first, and the yes button carries out the delete.
		clickYes();
		follow(delete, TalkNow.class);
		assertNull(Utils.getCategory("Food"));
		// The category's phrases and their files go with it.
		assertTrue(Utils.getPhrases("Food").isEmpty());
		assertFalse(picture.exists());
		assertFalse(recording.exists());
	}

	@Test
	public void generalAndTopRowCategoriesAreProtected() throws Exception {
		startSeeded();
		for (String category : new String[] { "", TalkNow.mDefaultButtonsCategory }) {
			// For the general category, whose name is empty, the editor is opened on the Hello
			// phrase row instead.
			String marker = category.isEmpty() ? id("", "Hello") : Utils.getCategory(category).getId();
			CategoryEditor editor = open(CategoryEditor.class, edit(CategoryEditor.class, marker));
			// The warning appears as soon as the editor opens.
			AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(editor.getString(R.string.editGeneralCategoryWarning), shadowOf(warning).getMessage().toString());
			editor.findViewById(R.id.deleteButton).performClick();
			// Delete opens no second dialog while the warning is up, so the same dialog is still
			// the latest.
			assertTrue(warning == ShadowAlertDialog.getLatestAlertDialog());
			clickYes();
			assertTrue(editor.isFinishing());
		}
		// Confirming only closes the editor, and the top row category still exists.
		assertNotNull(Utils.getCategory(TalkNow.mDefaultButtonsCategory));
	}

	@Test
	public void phraseRecorderRecordsPlaysAndUsesAFile() throws Exception {
		startSeeded();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO);
		// Every source reports a 100 ms length and no preparation delay, and each created player
		// is collected in order.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// A file under talknow/audio_files is what the recorder lists for selection.
		write("talknow/audio_files/bell.3gp", "bell");
		String water = id("Food", "Water");
		File recording = storage("talknow/recordings/phrase" + water + ".3gp");

		PhraseEditor editor = open(PhraseEditor.class, edit(PhraseEditor.class, water));
		editor.findViewById(R.id.recordButton).performClick();
		PhraseRecorder recorder = follow(editor, PhraseRecorder.class);
		recorder.findViewById(R.id.startButton).performClick();
		// No toast means starting the recording raised no complaint.
		assertNull(ShadowToast.getLatestToast());
		recorder.findViewById(R.id.stopButton).performClick();

		View file = find(recorder.findViewById(R.id.fileTable), "bell.3gp");
		file.performClick();
		recorder.findViewById(R.id.useSelectedFileButton).performClick();
		// Using the selected file copies its bytes to the phrase's recording path.
		assertEquals("bell", new String(Utils.readFile(recording), "UTF-8"));
		recorder.findViewById(R.id.playSelectedFileButton).performClick();
		recorder.findViewById(R.id.playButton).performClick();
		// Exactly two players exist, one for each play button, and the second one, from the play
		// button, is playing.
		assertEquals(2, players.size());
		assertTrue(players.get(1).isPlaying());

		recorder.findViewById(R.id.deleteButton).performClick();
		// Delete removes the recording and closes the recorder.
		assertFalse(recording.exists());
		assertTrue(recorder.isFinishing());

		// Leaving the screen while recording releases the microphone.
		ActivityController<PhraseRecorder> leaving = Robolectric.buildActivity(PhraseRecorder.class,
				edit(PhraseRecorder.class, water)).setup();
		leaving.get().findViewById(R.id.startButton).performClick();
		// Reflection reaches the live MediaRecorder inside the screen's AudioRecorder, so its
		// state can be checked after destroy.
		java.lang.reflect.Field audio = PhraseRecorder.class.getDeclaredField("recorder");
		java.lang.reflect.Field mic = AudioRecorder.class.getDeclaredField("mRecorder");
		audio.setAccessible(true);
		mic.setAccessible(true);
		MediaRecorder microphone = (MediaRecorder) mic.get(audio.get(leaving.get()));
		leaving.pause().stop().destroy();
		// Destroying the screen in the middle of a recording must leave the MediaRecorder
		// released.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microphone).getState());
		// Save and cancel each close a freshly opened recorder.
		for (int button : new int[] { R.id.saveButton, R.id.cancelButton }) {
			PhraseRecorder again = open(PhraseRecorder.class, edit(PhraseRecorder.class, water));
			again.findViewById(button).performClick();
			assertTrue(again.isFinishing());
		}
	}

	@Test
	public void phraseRecorderWithoutFilesOrPermission() throws Exception {
		startSeeded();
		String water = id("Food", "Water");
		// No permissions are granted yet, so save and delete are hidden.
		PhraseRecorder denied = open(PhraseRecorder.class, edit(PhraseRecorder.class, water));
		assertEquals(View.GONE, denied.findViewById(R.id.saveButton).getVisibility());
		assertEquals(View.GONE, denied.findViewById(R.id.deleteButton).getVisibility());
		denied.findViewById(R.id.cancelButton).performClick();
		assertTrue(denied.isFinishing());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PhraseRecorder empty = open(PhraseRecorder.class, edit(PhraseRecorder.class, water));
		// With storage allowed but no audio files, the list holds only the not-found text and the
		// selection buttons are hidden.
		assertEquals(Arrays.asList(empty.getString(R.string.noFilesFound)), texts(empty.findViewById(R.id.fileTable)));
		assertEquals(View.GONE, empty.findViewById(R.id.selectFileButtons).getVisibility());
		empty.findViewById(R.id.startButton).performClick();
		// Without RECORD_AUDIO, start shows the missing-permission toast.
		assertEquals(empty.getString(R.string.microphonePermissionMissing), ShadowToast.getTextOfLatestToast());
	}
}
