package com.talvavik.dressup2;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Path;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an SVG asset and adds one drawElement per path, filled with the path's fill colour.
 * Path data may use the commands M, L, H, V, C and Z, absolute or relative.
 */
public class SVGParser {
	/**
	 * Commas and spaces are never matched, so they only separate tokens, and a sign starts a new
	 * number: "10-5" gives "10" and "-5".
	 */
	private static final Pattern TOKEN = Pattern.compile("[MmLlHhVvCcZz]|[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

	public SVGParser(AssetManager assets, String fname, ArrayList<drawElement> shape) {
		try {
			InputStream is = assets.open(fname);
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(is, null);
			for (int ev = xpp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xpp.next()) {
				if (ev == XmlPullParser.START_TAG && xpp.getName().equals("path")) {
					drawElement el = new drawElement(parsePath(xpp.getAttributeValue(null, "d")));
					// If fill is missing or not a colour, parseColor throws; the catch below then
					// ends the file, and paths added before it stay in shape.
					el.color = Color.parseColor(xpp.getAttributeValue(null, "fill"));
					shape.add(el);
				}
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Path parsePath(String d) {
		ArrayList<String> t = new ArrayList<String>();
		Matcher m = TOKEN.matcher(d);
		while (m.find()) t.add(m.group());

		Path path = new Path();
		// Numbers before the first letter are read as a move.
		char cmd = 'M';
		float x = 0, y = 0, startX = 0, startY = 0;
		float[] v = new float[6];
		int i = 0;
		while (i < t.size()) {
			if (Character.isLetter(t.get(i).charAt(0))) cmd = t.get(i++).charAt(0);
			// Relative commands count from the current point; a repeated command needs no letter.
			float ox = Character.isLowerCase(cmd) ? x : 0;
			float oy = Character.isLowerCase(cmd) ? y : 0;
			// This is the number count per command. Z takes none, and so does any letter the
			// switch does not handle, so such a letter draws nothing.
			int n = "MmLl".indexOf(cmd) >= 0 ? 2 : "HhVv".indexOf(cmd) >= 0 ? 1 : "Cc".indexOf(cmd) >= 0 ? 6 : 0;
			// If a command has fewer numbers than it needs, reading past the last token throws
			// IndexOutOfBoundsException.
			for (int k = 0; k < n; k++) v[k] = Float.parseFloat(t.get(i++));
			switch (Character.toUpperCase(cmd)) {
			case 'M':
				path.moveTo(startX = x = ox + v[0], startY = y = oy + v[1]);
				// Pairs after a move are lines.
				cmd = cmd == 'M' ? 'L' : 'l';
				break;
			case 'L':
				path.lineTo(x = ox + v[0], y = oy + v[1]);
				break;
			case 'H':
				path.lineTo(x = ox + v[0], y);
				break;
			case 'V':
				path.lineTo(x, y = oy + v[0]);
				break;
			case 'C':
				path.cubicTo(ox + v[0], oy + v[1], ox + v[2], oy + v[3], x = ox + v[4], y = oy + v[5]);
				break;
			case 'Z':
				path.close();
				// After Z, the current point goes back to the subpath start, so a following
				// relative command counts from there.
				x = startX;
				y = startY;
				break;
			}
		}
		return path;
	}
}
