// Stand-in for com.baidu.mapapi.MapController (map SDK, not in this build): moves the centre at once, no animation.
package com.baidu.mapapi;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint p) {
		map.center = p;
		map.postInvalidate();
	}

	public void animateTo(GeoPoint p) {
		setCenter(p);
	}

	public int setZoom(int level) {
		map.zoom = Math.max(1, Math.min(level, 21));
		map.postInvalidate();
		return map.zoom;
	}
}
