/*
 * Exercises the main screen under Robolectric: seeding on first start, speaking or playing
 * phrases, switching categories, the picture viewer, the battery button, the volume popup, crash
 * trace files, and restoring volume and the wake lock. Speech is read from the latest
 * ShadowTextToSpeech instance and playback from players collected through ShadowMediaPlayer's
 * create listener. Navigation is checked through the next intent on an activity's shadow. Where
 * the app posts work to the main thread, the test idles the main Looper before its assertions.
 */
package com.zaltara.talknow;

import static com.zaltara.talknow.AppDriver.find;
import static com.zaltara.talknow.AppDriver.follow;
import static com.zaltara.talknow.AppDriver.id;
import static com.zaltara.talknow.AppDriver.phraseButton;
import static com.zaltara.talknow.AppDriver.startSeeded;
import static com.zaltara.talknow.AppDriver.storage;
import static com.zaltara.talknow.AppDriver.texts;
import static com.zaltara.talknow.AppDriver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class TalkNowTest {

	/**
	 * Returns every text queued on the most recent speech engine, in order, so the list grows
	 * across clicks on the same screen.
	 */
	private static List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	@Test
	public void firstStartSeedsOnceAndShowsTheButtons() throws Exception {
		TalkNow main = startSeeded();
		assertEquals(Arrays.asList("Yes", "No", "Help"), texts(main.findViewById(R.id.defaultPhraseTable)));
		assertEquals(Arrays.asList("General", "Food", "Feelings"), texts(main.findViewById(R.id.categoryTable)));
		assertEquals(Arrays.asList("Hello", "Thank you", "Wait"), texts(main.findViewById(R.id.dynamicPhraseTable)));
		// The row count after seeding is kept so a second start can be shown to add nothing.
		int rows = AppDriver.rowCount();

		TalkNow again = Robolectric.buildActivity(TalkNow.class).setup().get();
		// The sleep gives work on other threads time to finish, and idling runs whatever it posted
		// back; a second start must open no activity and add no rows.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals(rows, AppDriver.rowCount());
	}

	@Test
	public void tapSpeaksThePhraseOrPlaysItsRecording() throws Exception {
		TalkNow main = startSeeded();
		phraseButton(main, "Wait").performClick();
		// "Wait" is spoken as three parts: a single space, the title, then the phrase text with a
		// leading space.
		assertEquals(Arrays.asList(" ", "Wait", " I am thinking."), spoken());
		phraseButton(main, "Thank you").performClick();
		// "Thank you" has no phrase text, so its title is spoken.
		assertEquals("Thank you", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		phraseButton(main, "Help").performClick();
		// "Help" speaks its phrase text rather than its title.
		assertEquals("Please help me.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// A recording file named after the phrase id makes a tap play it; General phrases are
		// looked up with an empty category.
		write("talknow/recordings/phrase" + id("", "Hello") + ".3gp", "sound");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		int spokenBefore = spoken().size();
		phraseButton(main, "Hello").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// When a recording exists nothing more is spoken, and exactly one player is created and
		// playing.
		assertEquals(spokenBefore, spoken().size());
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void tapCategoryShowsItsPhrases() throws Exception {
		TalkNow main = startSeeded();
		find(main.findViewById(R.id.categoryTable), "Food").performClick();
		assertEquals(Arrays.asList("Water", "Bread", "Apple"), texts(main.findViewById(R.id.dynamicPhraseTable)));
		// The chosen category is also kept in the static TalkNow.mCurrentCategory.
		assertEquals("Food", TalkNow.mCurrentCategory);
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void smallPortraitScreenChoosesTheCategoryFromAList() throws Exception {
		TalkNow main = startSeeded();
		// At this small size the category table is left empty, and tapping the category label
		// opens CategoryListActivity instead.
		assertEquals(0, ((android.view.ViewGroup) main.findViewById(R.id.categoryTable)).getChildCount());
		find(main.findViewById(R.id.categoryLabel), "General").performClick();
		CategoryListActivity list = follow(main, CategoryListActivity.class);

		// Picking Feelings returns to the main screen with that category's phrases and updates the
		// label.
		find(list.getWindow().getDecorView(), "Feelings").performClick();
		TalkNow back = follow(list, TalkNow.class);
		assertEquals(Arrays.asList("Happy", "Tired"), texts(back.findViewById(R.id.dynamicPhraseTable)));
		assertNotNull(find(back.findViewById(R.id.categoryLabel), "Feelings"));
	}

	@Test
	public void longPressOnAPictureShowsItAndSpeaks() throws Exception {
		TalkNow main = startSeeded();
		find(main.findViewById(R.id.categoryTable), "Food").performClick();
		// A picture file for Bread makes a long press open the viewer.
		write("talknow/pictures/phrase" + id("Food", "Bread") + ".jpg", "picture");

		// performLongClick returns true when the press is handled.
		assertTrue(phraseButton(main, "Bread").performLongClick());
		ViewPicture view = follow(main, ViewPicture.class);
		// The engine reports that it is ready, as the device's would.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Once the engine is ready, the viewer speaks the phrase text.
		assertTrue(spoken().contains("I would like some bread."));
		// A tap on the picture finishes the viewer.
		view.findViewById(R.id.pictureView).performClick();
		assertTrue(view.isFinishing());
	}

	@Test
	public void pictureViewerFitsALargePictureAndPlaysTheRecordingAlone() throws Exception {
		TalkNow main = startSeeded();
		find(main.findViewById(R.id.categoryTable), "Food").performClick();
		String bread = id("Food", "Bread");
		// A 1700x2600 JPEG is larger than the 800x1280 test screen in both dimensions.
		ImageIO.write(new BufferedImage(1700, 2600, BufferedImage.TYPE_INT_RGB), "jpg",
				storage("talknow/pictures/phrase" + bread + ".jpg"));
		write("talknow/recordings/phrase" + bread + ".3gp", "sound");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		assertTrue(phraseButton(main, "Bread").performLongClick());
		ViewPicture view = follow(main, ViewPicture.class);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView picture = view.findViewById(R.id.pictureView);
		// Decoded at half size to fit the 800x1280 screen.
		assertEquals(850, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		assertTrue(players.get(0).isPlaying());
		// With a recording present, the latest speech engine's init listener is not the viewer, so
		// nothing is spoken.
		assertNotSame(view, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener());

		// A row that is gone still opens the viewer, which a tap closes.
		ViewPicture gone = AppDriver.open(ViewPicture.class, new Intent(view, ViewPicture.class)
				.setData(ContentUris.withAppendedId(PhraseData.PhraseColumns.CONTENT_URI, 9999)));
		gone.findViewById(R.id.pictureView).performClick();
		assertTrue(gone.isFinishing());
	}

	@Test
	public void batteryButtonSpeaksAndBlinksWhenLow() throws Exception {
		TalkNow main = startSeeded();
		Button battery = main.findViewById(R.id.chargeBatteryButton);
		battery.performClick();
		// A tap speaks the fixed battery phrase.
		assertEquals("Please charge my battery.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		Context app = RuntimeEnvironment.getApplication();
		// Level 12 on a scale of 100 becomes 12 percent in the button label.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 12).putExtra(BatteryManager.EXTRA_SCALE, 100));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		// Ten seconds after the low-battery broadcast, the label shows the percentage and the
		// background is a plain color.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Battery\n(12%)", battery.getText().toString());
		assertTrue(battery.getBackground() instanceof ColorDrawable);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// After another ten seconds the plain color is gone, so the low state alternates over
		// time.
		assertFalse(battery.getBackground() instanceof ColorDrawable);
	}

	@Test
	public void volumeButtonOpensTheOptionsThatReachEachScreen() throws Exception {
		TalkNow main = startSeeded();
		// A phrase is tapped before the popup areas are tried.
		phraseButton(main, "Hello").performClick();
		int[] areas = { R.id.addPhraseArea, R.id.editPhraseArea, R.id.addCategoryArea, R.id.editCategoryArea,
				R.id.volumeArea, R.id.preferencesArea };
		Class<?>[] screens = { PhraseEditor.class, PhraseEditor.class, CategoryEditor.class, CategoryEditor.class,
				VolumeControlActivity.class, PreferenceSettings.class };
		// Each popup area is paired by index with the screen it must start; the popup is dismissed
		// so the next button click shows a fresh one.
		for (int i = 0; i < areas.length; i++) {
			main.findViewById(R.id.volumeButton).performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			popup.getContentView().findViewById(areas[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			popup.dismiss();
		}

		// The options menu also reaches the settings screen.
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(PreferenceSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void crashTraceGoesToTheOldestOfFiveSlots() throws Exception {
		// The default handler is saved here and restored in finally so later tests keep it.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> passedOn = new ArrayList<Throwable>();
		// This recording handler is installed before the app starts, so the app's handler has it
		// to pass crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
		try {
			for (int i = 0; i < 5; i++) {
				File slot = write("talknow/stacktraces/stack" + i + ".txt", "old " + i);
				// Slot i gets a modified time of 1000000 * (10 + i), except slot 2, which gets
				// 1000000; so stack2, at 1,000,000 against 10,000,000 to 14,000,000, is the
				// oldest.
				slot.setLastModified(1000000L * (i == 2 ? 1 : 10 + i));
			}
			TalkNow main = startSeeded();
			RuntimeException crash = new RuntimeException("boom");
			// Calls the app's installed handler directly, as a crash on this thread would.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			String trace = new String(Utils.readFile(storage("talknow/stacktraces/stack2.txt")), "UTF-8");
			// The trace goes into the oldest slot, stack2, and stack3 keeps its old content.
			assertTrue(trace.contains("java.lang.RuntimeException: boom"));
			assertEquals("old 3", new String(Utils.readFile(storage("talknow/stacktraces/stack3.txt")), "UTF-8"));
			// The crash is still passed on to the handler that was installed before.
			assertTrue(passedOn.contains(crash));

			// A free slot is taken before the oldest one.
			storage("talknow/stacktraces/stack1.txt").delete();
			Robolectric.buildActivity(TalkNow.class).setup();
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertTrue(storage("talknow/stacktraces/stack1.txt").length() > 0);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void savedVolumeAndKeepScreenOnHoldWhileShown() throws Exception {
		AppDriver.reset();
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// The stream starts at 3 so the restore on pause can be seen.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		PreferenceSettings settings = Robolectric.buildActivity(PreferenceSettings.class).setup().get();
		((android.preference.ListPreference) settings.findPreference(TalkNow.PREFS_USE_WAKE_LOCK)).setValue("true");
		RuntimeEnvironment.getApplication().getSharedPreferences(TalkNow.PREFS, 0).edit()
				.putLong(TalkNow.PREFS_VOLUME, 40L).commit();

		ActivityController<TalkNow> controller = Robolectric.buildActivity(TalkNow.class).setup();
		// The saved 40 is applied as a percentage of the maximum; for a maximum of 15 this is 15 *
		// 40 / 100 = 6.
		assertEquals(max * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		android.os.PowerManager.WakeLock lock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		// Pausing puts the stream back to 3 and releases the wake lock.
		controller.pause();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(lock.isHeld());
	}
}
