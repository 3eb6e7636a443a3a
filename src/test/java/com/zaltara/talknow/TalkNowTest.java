package com.zaltara.talknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class TalkNowTest {

	@Test
	public void firstStartSeedsAndRestarts() throws Exception {
		ActivityController<TalkNow> first = Robolectric.buildActivity(TalkNow.class).setup();
		Intent restart = null;
		for (int i = 0; i < 100 && restart == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			restart = shadowOf(first.get()).getNextStartedActivity();
		}
		assertEquals(TalkNow.class.getName(), restart.getComponent().getClassName());
		TalkNow second = Robolectric.buildActivity(TalkNow.class, restart).setup().get();
		TableLayout top = second.findViewById(R.id.defaultPhraseTable);
		assertTrue(top.getChildCount() > 0);
	}
}
