package com.zaltara.talknow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs TalkNow under Robolectric, lets the first-start seeding finish and prints what
 * the main screen shows. Not a test; the README runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class StartTalkNow {

	@Test
	public void start() throws Exception {
		TalkNow main = AppDriver.startSeeded();
		System.out.println("Top row: " + AppDriver.texts(main.findViewById(R.id.defaultPhraseTable)));
		System.out.println("Categories: " + AppDriver.texts(main.findViewById(R.id.categoryTable)));
		System.out.println("Phrases: " + AppDriver.texts(main.findViewById(R.id.dynamicPhraseTable)));
	}
}
