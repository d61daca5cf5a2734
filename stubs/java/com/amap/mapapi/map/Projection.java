// Stand-in for com.amap.mapapi.map.Projection (map SDK, not in this build): equirectangular, the controller's centre at
// the view's centre, 256 * 2^zoom pixels per 360 degrees.
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

import android.graphics.Point;

public class Projection {
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	private double pixelsPerE6() {
		return 256 * Math.pow(2, map.zoom) / 360e6;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double s = pixelsPerE6();
		out.x = (int) Math.round(map.getWidth() / 2.0 + (in.getLongitudeE6() - (double) map.center.getLongitudeE6()) * s);
		out.y = (int) Math.round(map.getHeight() / 2.0 - (in.getLatitudeE6() - (double) map.center.getLatitudeE6()) * s);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double s = pixelsPerE6();
		return new GeoPoint((int) Math.round(map.center.getLatitudeE6() - (y - map.getHeight() / 2.0) / s),
				(int) Math.round(map.center.getLongitudeE6() + (x - map.getWidth() / 2.0) / s));
	}
}
