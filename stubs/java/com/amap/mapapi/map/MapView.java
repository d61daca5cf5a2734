// Stand-in for com.amap.mapapi.map.MapView (map SDK, not in this build): no tiles; a plain light background, then
// the overlays in list order through the Projection. A touch ending (ACTION_UP)
// becomes a tap: its GeoPoint goes to each overlay's onTap, topmost first, until one returns true.
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MAP_COLOR = 0xFFEFE9D8;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	/** Zoom buttons are not drawn by this stand-in. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** This stand-in has map mode only. */
	public boolean isSatellite() {
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(MAP_COLOR);
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this, false, getDrawingTime());
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = projection.fromPixels((int) e.getX(), (int) e.getY());
			List<Overlay> list = new ArrayList<Overlay>(overlays);
			for (int i = list.size() - 1; i >= 0 && !list.get(i).onTap(p, this); i--)
				;
			invalidate();
		}
		return true;
	}
}
