package com.talvavik.dressup2;

import android.content.Context;

/**
 * Shared helpers: the context MainActivity sets, dp conversion and the folder of saved pictures.
 */
public class util {
	/**
	 * This must be set before convertDpToPixel is called, or that call throws
	 * NullPointerException.
	 */
	public static Context c;

	// Folder on external storage that GameView.SaveImage writes and the gallery lists.
	public static final String SAVED_FOLDER = "DressUp2";

	public static float convertDpToPixel(float dp) {
		// For example, 10 dp at density 2 gives 20 px.
		return dp * c.getResources().getDisplayMetrics().density;
	}
}
