/*
 * Robolectric tests of options, sound, rating and the back button. prefs is the app's default
 * SharedPreferences, which the tests write before starting the game so that MainActivity reads
 * those values. They check that the three options default to on and drive music, the tap sound and
 * vibration, and that turning them off silences all three. They also check that the rate button
 * and the rate prompt lead to the store link, and how the start count and never_ask_rate decide
 * when the prompt appears. The last test checks that back returns to the menu first and then needs
 * two presses within a short time to leave.
 */
package com.talvavik.dressup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Options, rating and leaving the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SettingsTest {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void anyMusicPlays() {
		// Robolectric's media player needs media info for a data source before it will play, so
		// every source gets empty info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@Test
	public void optionsTurnSoundsOn() throws Exception {
		MainActivity activity = StartTest.startGame();
		activity.findViewById(R.id.btn_options).performClick();
		// The options button starts PreferencesActivity, which is then built from that very
		// intent.
		Intent options = shadowOf(activity).getNextStartedActivity();
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, options).setup().get();
		// The screen holds exactly the three options, each checked by default.
		assertEquals(3, settings.getPreferenceScreen().getPreferenceCount());
		for (String key : new String[] { "play_music", "play_snd", "vibrate" }) {
			assertTrue(((CheckBoxPreference) settings.findPreference(key)).isChecked());
		}

		// With music on, MainActivity plays its looping music as soon as it starts.
		assertTrue(activity.mMediaPlayer.isPlaying());
		assertTrue(activity.mMediaPlayer.isLooping());
		activity.findViewById(R.id.btn_start).performClick();
		// Going to the next screen is the tap that plays the puk sound and vibrates for 10 ms.
		GameTest.tap(activity.mView, activity.mView.Btn_next);
		assertTrue(shadowOf(activity.mView.soundPool).wasResourcePlayed(R.raw.puk));
		assertEquals(10, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void optionsTurnSoundsOff() throws Exception {
		prefs.edit().putBoolean("play_music", false).putBoolean("play_snd", false).putBoolean("vibrate", false).commit();
		MainActivity activity = StartTest.startGame();
		// With music off no media player is created at all.
		assertNull(activity.mMediaPlayer);
		activity.findViewById(R.id.btn_start).performClick();
		GameTest.tap(activity.mView, activity.mView.Btn_next);
		// The tap still changes the screen even though no sound plays and nothing vibrates.
		assertEquals(1, activity.mView.game_state);
		assertFalse(shadowOf(activity.mView.soundPool).wasResourcePlayed(R.raw.puk));
		assertEquals(0, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void rateButtonOpensStorePage() throws Exception {
		MainActivity activity = StartTest.startGame();
		activity.findViewById(R.id.btn_rate).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.rate_link)), store.getData());
	}

	@Test
	public void everyThirtiethStartAsksToRate() throws Exception {
		// With 28 stored, the first start brings no prompt and the second starts RateActivity.
		prefs.edit().putInt("start_count", 28).commit();
		MainActivity activity = StartTest.startGame();
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity = StartTest.startGame();
		Intent ask = shadowOf(activity).getNextStartedActivity();
		assertEquals(RateActivity.class.getName(), ask.getComponent().getClassName());

		// 59 is one start before the next multiple of thirty, but never_ask_rate keeps the prompt
		// away.
		prefs.edit().putInt("start_count", 59).putBoolean("never_ask_rate", true).commit();
		activity = StartTest.startGame();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Builds a fresh RateActivity, presses one of its buttons and expects it to close.
	 */
	RateActivity answer(int button) {
		RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
		rate.findViewById(button).performClick();
		assertTrue(rate.isFinishing());
		return rate;
	}

	@Test
	public void rateAnswersAreKept() {
		answer(R.id.btn_later);
		// Later closes the prompt without setting never_ask_rate.
		assertFalse(prefs.getBoolean("never_ask_rate", false));

		answer(R.id.btn_never);
		assertTrue(prefs.getBoolean("never_ask_rate", false));

		// Clearing first shows that the rate button sets never_ask_rate by itself.
		prefs.edit().clear().commit();
		RateActivity rate = answer(R.id.btn_rate);
		assertTrue(prefs.getBoolean("never_ask_rate", false));
		Intent store = shadowOf(rate).getNextStartedActivity();
		assertEquals(Uri.parse(rate.getString(R.string.rate_link)), store.getData());
	}

	@Test
	public void backReturnsToMenuThenLeaves() throws Exception {
		MainActivity activity = StartTest.startGame();
		activity.findViewById(R.id.btn_saved).performClick();
		// Back from the gallery or from the game returns to the menu and hides that screen.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, activity.menuRL.getVisibility());
		assertEquals(View.INVISIBLE, activity.selectRL.getVisibility());
		activity.findViewById(R.id.btn_start).performClick();
		activity.onBackPressed();
		assertEquals(View.VISIBLE, activity.menuRL.getVisibility());
		assertEquals(View.INVISIBLE, activity.gmRL.getVisibility());

		// A second back after 2 seconds only asks again; one within 2 seconds closes the game.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.exit_ask), ShadowToast.getTextOfLatestToast());
		// 2300 ms is past the 2 second window, so the next press counts as a first press again.
		Thread.sleep(2300);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// The two toasts are the first question and the one repeated after the window.
		assertEquals(2, ShadowToast.shownToastCount());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
