// Stand-in for com.baidu.mapapi.CoordinateConvert (map SDK, not in this build): WGS-84 to the BD-09 plane
// (the GCJ-02 offset for points inside China, then the BD-09 offset), packed in a Bundle as microdegrees.
package com.baidu.mapapi;

import android.os.Bundle;

/**
 * fromWgs84ToBaidu stores longitude as "x" and latitude as "y" in rounded microdegrees, applying
 * the first offset only inside its bounding box; bundleDecode turns them back into a
 * latitude-first GeoPoint.
 */
public class CoordinateConvert {
	private static final double A = 6378245.0, EE = 0.00669342162296594323, XPI = Math.PI * 3000.0 / 180.0;

	public static Bundle fromWgs84ToBaidu(GeoPoint p) {
		double lat = p.getLatitudeE6() / 1e6, lon = p.getLongitudeE6() / 1e6;
		if (lon > 72.004 && lon < 137.8347 && lat > 0.8293 && lat < 55.8271) {
			double x = lon - 105.0, y = lat - 35.0, rad = lat / 180.0 * Math.PI;
			double m = 1 - EE * Math.sin(rad) * Math.sin(rad), sm = Math.sqrt(m);
			double w = (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
			double dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + w
					+ (20 * Math.sin(y * Math.PI) + 40 * Math.sin(y / 3 * Math.PI)) * 2 / 3
					+ (160 * Math.sin(y / 12 * Math.PI) + 320 * Math.sin(y * Math.PI / 30)) * 2 / 3;
			double dLon = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + w
					+ (20 * Math.sin(x * Math.PI) + 40 * Math.sin(x / 3 * Math.PI)) * 2 / 3
					+ (150 * Math.sin(x / 12 * Math.PI) + 300 * Math.sin(x / 30 * Math.PI)) * 2 / 3;
			lat += dLat * 180 / (A * (1 - EE) / (m * sm) * Math.PI);
			lon += dLon * 180 / (A / sm * Math.cos(rad) * Math.PI);
		}
		double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * XPI);
		double t = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * XPI);
		Bundle b = new Bundle();
		b.putInt("x", (int) Math.round((z * Math.cos(t) + 0.0065) * 1e6));
		b.putInt("y", (int) Math.round((z * Math.sin(t) + 0.006) * 1e6));
		return b;
	}

	public static GeoPoint bundleDecode(Bundle b) {
		return new GeoPoint(b.getInt("y"), b.getInt("x"));
	}
}
