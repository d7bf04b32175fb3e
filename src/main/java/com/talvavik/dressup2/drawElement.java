/*
 * Holds one path with its fill color and an optional shader, and paints it with an anti-aliased
 * Paint.
 */
package com.talvavik.dressup2;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

public class drawElement {
	Paint paint = new Paint();
	Path path;
	int color = 0;
	int stroke_color = 0;
	Shader sh = null;

	Matrix mx = null;

	drawElement(Path in_pth) {
		path = in_pth;
		paint.setAntiAlias(true);
	}
	
	/**
	 * The shader is set or cleared on every call, so a shader never stays on the Paint from an
	 * earlier draw.
	 */
	public void draw(Canvas canvas) {
		paint.setColor(color);
		if (sh != null) {
			paint.setShader(sh);
		} else {
			paint.setShader(null);
		}
		canvas.drawPath(path, paint);
	}
}
