// Stand-in for com.google.android.maps.Overlay (map SDK add-on): MapView draws each overlay once per
// frame (shadow false) through draw(Canvas, MapView, boolean, long) and offers taps to onTap.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** Draws the drawable with its bounds taken relative to (x, y); no shadows here. */
	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		if (shadow || drawable == null)
			return;
		canvas.save();
		canvas.translate(x, y);
		drawable.draw(canvas);
		canvas.restore();
	}
}
