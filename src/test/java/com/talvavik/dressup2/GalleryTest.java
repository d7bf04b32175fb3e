/*
 * Robolectric tests of the saved-pictures gallery. Before each test two blank 640x400 PNG pictures
 * are written to the saved folder, the game is started and the gallery grid is looked up.
 * openGallery presses btn_saved and runs the work posted to the main looper. tapFirstPicture
 * clicks the first cell and returns the newest alert dialog, which is the picture menu. The tests
 * check that thumbnails replace the placeholder and that an empty or missing folder lists nothing.
 * They also check that the menu opens or sends the picture as a PNG file URI, and that deleting
 * needs a confirmation.
 */
package com.talvavik.dressup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The saved pictures gallery, opened with btn_saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class GalleryTest {
	MainActivity activity;
	GridView grid;
	/**
	 * Same folder GameView saves into, so the gallery lists these files.
	 */
	File folder = new File(Environment.getExternalStorageDirectory(), util.SAVED_FOLDER);

	@Before
	public void savePictures() throws Exception {
		folder.mkdirs();
		for (String name : new String[] { "sc01_1.png", "sc01_2.png" }) {
			FileOutputStream out = new FileOutputStream(new File(folder, name));
			Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		// The pictures are written before the game starts, so they are already on disk when the
		// gallery is opened.
		activity = StartTest.startGame();
		grid = activity.findViewById(R.id.savepictView);
	}

	void openGallery() {
		activity.findViewById(R.id.btn_saved).performClick();
		// Runs the clicks' posted work before the test looks at the grid.
		shadowOf(Looper.getMainLooper()).idle();
	}

	ShadowAlertDialog tapFirstPicture() {
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void galleryShowsThumbnails() throws Exception {
		openGallery();
		assertEquals(View.VISIBLE, activity.selectRL.getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
		ImageView cell = (ImageView) grid.getChildAt(0);
		// ImageDownloader decodes on its own thread and posts the result, so this waits up to 100
		// rounds of 20 ms, idling the looper each time to run that post.
		for (int i = 0; i < 100 && ((BitmapDrawable) cell.getDrawable()).getBitmap() == MainActivity.bm_imgfile; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Bitmap thumb = ((BitmapDrawable) cell.getDrawable()).getBitmap();
		assertNotSame(MainActivity.bm_imgfile, thumb);
		// The thumbnail should fill sampleW exactly and stay within sampleH.
		assertEquals(MainActivity.sampleW, thumb.getWidth());
		assertTrue(thumb.getHeight() <= MainActivity.sampleH);
	}

	@Test
	public void emptyOrMissingFolderShowsNothing() {
		// Covers both an empty folder and, after it is deleted, a folder that no longer exists.
		for (File f : folder.listFiles()) f.delete();
		openGallery();
		assertEquals(0, grid.getAdapter().getCount());
		folder.delete();
		openGallery();
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void menuOpensAndSendsPicture() {
		openGallery();
		ShadowAlertDialog menu = tapFirstPicture();
		assertEquals(activity.getString(R.string.menu_title), menu.getTitle());
		assertEquals(3, menu.getAdapter().getCount());
		String[] titles = { "Open", "Send", "Delete" };
		for (int i = 0; i < 3; i++) {
			View item = menu.getAdapter().getView(i, null, grid);
			assertEquals(titles[i], ((TextView) item).getText().toString());
		}
		// ImageDownloader stores the picture's path as the cell's tag.
		String path = (String) grid.getChildAt(0).getTag();

		menu.clickOnItem(0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(new File(path)), open.getData());
		assertEquals("image/png", open.getType());

		// Picking an item closes the menu, so a fresh menu is opened before choosing Send.
		tapFirstPicture().clickOnItem(1);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("image/png", send.getType());
	}

	@Test
	public void deleteAsksFirst() {
		openGallery();
		File picture = new File((String) grid.getChildAt(0).getTag());
		tapFirstPicture().clickOnItem(2);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.delete_image_ask), shadowOf(ask).getMessage());
		// Cancel must close the question and keep the file.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertTrue(picture.exists());

		tapFirstPicture().clickOnItem(2);
		// Confirming deletes the file and the grid is rebuilt from the one picture left.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(picture.exists());
		assertEquals(1, grid.getAdapter().getCount());
	}
}
