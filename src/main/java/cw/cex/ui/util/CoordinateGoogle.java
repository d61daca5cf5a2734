/*
 * Converts a longitude and latitude between WGS-84 and GCJ-02, returning {longitude, latitude}.
 * Points outside a fixed rectangle come back unchanged. toMars adds the offset computed by
 * offset() at the point itself, and the reverse direction has no closed form, so it is found by
 * iteration.
 */
package cw.cex.ui.util;

/**
 * WGS-84 与中国地图用的 GCJ-02（"火星"坐标）之间的换算，用公开的偏移公式；中国以外的点不变
 */
public class CoordinateGoogle {
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	/**
	 * @param toMars true：WGS-84 → GCJ-02；false：GCJ-02 → WGS-84（迭代求逆）
	 * @return {经度, 纬度}
	 */
	public static double[] change(double lon, double lat, boolean toMars) {
		// Outside this longitude and latitude rectangle no offset is applied in either direction.
		if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271)
			return new double[] { lon, lat };
		if (toMars) {
			double[] d = offset(lon, lat);
			return new double[] { lon + d[0], lat + d[1] };
		}
		// Fixed-point iteration from the given point: each pass sets the guess to the input minus
		// the offset computed at the current guess, so that after six passes the guess shifted by
		// its own offset lands close to the input.
		double x = lon, y = lat;
		for (int i = 0; i < 6; i++) {
			double[] d = offset(x, y);
			x = lon - d[0];
			y = lat - d[1];
		}
		return new double[] { x, y };
	}

	private static double[] offset(double lon, double lat) {
		double x = lon - 105.0, y = lat - 35.0, pi = Math.PI;
		double common = (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + common
				+ (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + common
				+ (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * pi;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		// Turns the raw offsets into degrees using the ellipsoid radius of curvature at this
		// latitude; the longitude term divides by cos(latitude).
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * pi);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * pi);
		return new double[] { dLon, dLat };
	}
}
