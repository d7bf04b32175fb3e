package com.talvavik.dressup2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Puts thumbnails of saved pictures into grid cells. The key is "saved" followed by the picture's
 * path; the cell shows MainActivity.bm_imgfile until the thumbnail is decoded off the UI thread.
 */
public class ImageDownloader {

	public void download(String key, final ImageView imageView) {
		// The key must start with "saved"; for example, "saved/pics/a.png" gives the path
		// "/pics/a.png".
		final String path = key.substring("saved".length());
		// A recycled cell may be asked for another picture before this one is ready.
		imageView.setTag(path);
		imageView.setImageBitmap(MainActivity.bm_imgfile);
		new Thread(new Runnable() {
			public void run() {
				final Bitmap thumb = decodeThumbnail(path, MainActivity.sampleW, MainActivity.sampleH);
				imageView.post(new Runnable() {
					public void run() {
						// If the cell now holds another path, or decoding failed, the cell keeps
						// its current bitmap.
						if (thumb != null && path.equals(imageView.getTag())) imageView.setImageBitmap(thumb);
					}
				});
			}
		}).start();
	}

	// Decodes at the largest power-of-two reduction that still covers the thumbnail, then scales
	// to fit within width x height.
	private static Bitmap decodeThumbnail(String path, int width, int height) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;
		// For example, a 1000x600 file with a 160x100 thumbnail gives min(6, 6) = 6. The decoder
		// uses 4, so it reads 250x150, and scaling by 0.64 then gives 160x96.
		opt.inSampleSize = Math.max(1, Math.min(opt.outWidth / width, opt.outHeight / height));
		opt.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(path, opt);
		float scale = Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight());
		// Pictures are never enlarged.
		if (scale >= 1) return bm;
		return Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * scale), Math.round(bm.getHeight() * scale), true);
	}
}
