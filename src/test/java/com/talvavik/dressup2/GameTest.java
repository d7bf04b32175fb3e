/*
 * Robolectric tests of GameView's three screens, where game_state is 0 on the face screen, 1 on
 * clothes and 2 on the picture screen. They also test SVGParser's path bounds. Each test starts
 * the game and presses btn_start before it begins. touch sends a one-finger MotionEvent at a
 * screen point, and tap presses and releases it at a shape's centre. Variant and background
 * changes load on a worker thread, so waitFor polls the main looper until the expected file name
 * is shown and loading has ended. shows matches a shape by the end of its asset name and by its
 * visibility.
 */
package com.talvavik.dressup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The face, clothes and picture screens, played from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class GameTest {
	MainActivity activity;
	GameView game;

	@Before
	public void playFromMenu() throws Exception {
		activity = StartTest.startGame();
		game = activity.mView;
		activity.findViewById(R.id.btn_start).performClick();
	}

	static void touch(GameView game, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal and no meta keys are held, which is enough for
		// GameView to treat it as a single-finger touch.
		game.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Presses and releases a finger at the middle of the shape as it lies on the screen. */
	static void tap(GameView game, DrawShape shape) {
		PointF pt = shape.getCenter(true);
		touch(game, MotionEvent.ACTION_DOWN, pt.x, pt.y);
		touch(game, MotionEvent.ACTION_UP, pt.x, pt.y);
	}

	/** Waits until the game's worker thread has finished and the condition holds. */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 20 ms, about 4 seconds, before the test fails.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// show_loading is checked as well, so the next tap does not land while the worker is
			// still busy.
			if (done.getAsBoolean() && !game.show_loading) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	boolean shows(DrawShape shape, String file) {
		// The leading slash makes the whole file name match, so "f1_1.svg" does not match a name
		// ending in "af1_1.svg".
		return shape.name.endsWith("/" + file) && shape.visible;
	}

	@Test
	public void faceScreenPicksPartsAndVariants() throws Exception {
		assertEquals(0, game.game_state);
		// Slot 4 holds the fifth face part, whose variants are the f5_ files.
		DrawShape hat = game.Face.get(4);
		assertFalse(hat.visible);
		tap(game, game.Btn_face.get(4));
		assertTrue(hat.visible);
		assertSame(hat, game.selectedShape);

		// Variants wrap at faceMax: back from the first gives the tenth, forward again the first.
		tap(game, game.Btn_shape_prev);
		// The lambda rereads slot 4 each time because a variant change puts a new shape in that
		// slot.
		waitFor(() -> shows(game.Face.get(4), "f5_10.svg"));
		assertSame(game.Face.get(4), game.selectedShape);
		tap(game, game.Btn_shape_next);
		waitFor(() -> shows(game.Face.get(4), "f5_1.svg"));

		// Tapping a shown part hides it.
		tap(game, game.Face.get(4));
		assertFalse(game.Face.get(4).visible);
		tap(game, game.Face.get(3));
		assertFalse(game.Face.get(3).visible);
	}

	@Test
	public void clothesScreenDressesAndUndresses() throws Exception {
		tap(game, game.Btn_next);
		assertEquals(1, game.game_state);
		ArrayList<DrawShape> ware = game.Ware;

		tap(game, game.Btn_ware.get(1));
		assertTrue(ware.get(1).visible);
		// Each clothes button shows its own piece and hides pieces that clash with it.
		assertFalse(ware.get(2).visible || ware.get(3).visible);

		tap(game, game.Btn_ware.get(3));
		// Button 3 shows pieces 2 and 3 together and hides piece 1.
		assertFalse(ware.get(1).visible);
		assertTrue(ware.get(2).visible && ware.get(3).visible);

		tap(game, game.Btn_shape_next);
		waitFor(() -> shows(ware.get(3), "w4_2.svg"));

		// Taking the top off brings the default top back.
		tap(game, ware.get(3));
		assertSame(game.defaultWareUP, ware.get(3));
		assertTrue(game.defaultWareUP.visible);
	}

	@Test
	public void pictureScreenMovesZoomsAndSaves() throws Exception {
		tap(game, game.Btn_next);
		tap(game, game.Btn_next);
		assertEquals(2, game.game_state);
		assertEquals(View.INVISIBLE, MainActivity.adRL.getVisibility());

		// Starting from bg1, fourteen taps step through bg2 to bg15. At the last background the
		// next button is hidden, and one step back shows it again.
		for (int bg = 2; bg <= 15; bg++) {
			tap(game, game.Btn_bg_next);
			String file = "bg" + bg + ".svg";
			waitFor(() -> game.mainShape.name.endsWith(file));
		}
		assertFalse(game.Btn_bg_next.visible);
		tap(game, game.Btn_bg_prev);
		waitFor(() -> game.mainShape.name.endsWith("bg14.svg"));
		assertTrue(game.Btn_bg_next.visible);

		PointF center = game.bodyShape.getCenter(true);
		tap(game, game.Btn_plus);
		// Plus multiplies the scale by 1.1 while the body stays centred within 1 px; minus brings
		// it back to scW.
		assertEquals(game.scW * 1.1f, game.bodyShape.ScaleW, 1e-4);
		PointF zoomed = game.bodyShape.getCenter(true);
		assertEquals(center.x, zoomed.x, 1);
		assertEquals(center.y, zoomed.y, 1);
		tap(game, game.Btn_minus);
		assertEquals(game.scW, game.bodyShape.ScaleW, 1e-4);

		float x = game.bodyShape.Xpos;
		// A drag from x 300 to 400 in two 50 px moves shifts the body by the full 100 px.
		touch(game, MotionEvent.ACTION_DOWN, 300, 600);
		touch(game, MotionEvent.ACTION_MOVE, 350, 600);
		touch(game, MotionEvent.ACTION_MOVE, 400, 600);
		touch(game, MotionEvent.ACTION_UP, 400, 600);
		assertEquals(x + 100, game.bodyShape.Xpos, 1);

		// Saving writes one PNG named sc01_ plus hex digits and shows its path in a toast.
		tap(game, game.Btn_done);
		File[] saved = new File(Environment.getExternalStorageDirectory(), util.SAVED_FOLDER).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("sc01_[0-9a-f]+\\.png"));
		assertEquals(saved[0].getPath(), ShadowToast.getTextOfLatestToast());

		// Going back to clothes restores the ad banner and the next button and hides done.
		tap(game, game.Btn_prev);
		assertEquals(1, game.game_state);
		assertEquals(View.VISIBLE, MainActivity.adRL.getVisibility());
		assertTrue(game.Btn_next.visible);
		assertFalse(game.Btn_done.visible);
	}

	@Test
	public void hiddenButtonIgnoresTouches() {
		// On the face screen the previous button is hidden, so a tap on it must not change the
		// screen.
		assertFalse(game.Btn_prev.visible);
		tap(game, game.Btn_prev);
		assertEquals(0, game.game_state);
	}

	@Test
	public void pathCommandsGiveTheirBounds() {
		// Each case gives an asset and its expected bounds as left, top, right, bottom; the notes
		// name the path command the asset uses.
		String[][] cases = {
				{ "bg1.svg", "0 0 1280 800" }, // absolute H, V
				{ "face.svg", "600 60 680 160" }, // absolute C
				{ "bust.svg", "590 160 690 300" }, // absolute L
				{ "btn_plus.svg", "1180 40 1260 120" }, // relative h, v
				{ "btn_prev.svg", "20 680 120 780" }, // relative l
				{ "f1_1.svg", "612 92 668 104" }, // relative c
		};
		for (String[] c : cases) {
			ArrayList<drawElement> shape = new ArrayList<drawElement>();
			new SVGParser(activity.getAssets(), "svg/sc01/" + c[0], shape);
			// Each of these assets must yield exactly one filled path.
			assertEquals(c[0], 1, shape.size());
			RectF bounds = new RectF();
			shape.get(0).path.computeBounds(bounds, true);
			String[] want = c[1].split(" ");
			assertEquals(c[0], new RectF(Float.parseFloat(want[0]), Float.parseFloat(want[1]),
					Float.parseFloat(want[2]), Float.parseFloat(want[3])), bounds);
		}
	}
}
