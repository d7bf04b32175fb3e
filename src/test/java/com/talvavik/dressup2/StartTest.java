package com.talvavik.dressup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start of the game: MainActivity loads scene sc01 and then shows its menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartTest {

	/** Starts MainActivity and waits until its loader has revealed the menu. */
	static MainActivity startGame() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This polls up to 200 x 50 ms = 10 s and returns even if the menu never appeared, so
		// callers' asserts fail instead.
		for (int i = 0; i < 200 && activity.menuRL.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void startLoadsSceneAndShowsMenu() throws Exception {
		MainActivity activity = startGame();
		GameView game = activity.mView;

		assertEquals(View.VISIBLE, activity.menuRL.getVisibility());
		assertEquals(View.INVISIBLE, activity.gmRL.getVisibility());
		assertEquals(View.INVISIBLE, activity.selectRL.getVisibility());
		for (int id : new int[] { R.id.btn_start, R.id.btn_saved, R.id.btn_options, R.id.btn_rate }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		// Every file the loader opened was parsed into at least one filled path.
		assertEquals(41, game.DrawShapesMap.size());
		for (DrawShape shape : game.DrawShapesMap.values()) {
			assertTrue(shape.name, shape.shape.size() > 0);
		}
		// The loading bar is hidden once loading ends.
		assertEquals(View.INVISIBLE, MainActivity.pbLoading.getVisibility());
	}
}
