// Stand-in for com.google.android.maps.ItemizedOverlay (map SDK add-on): populate() takes size()/createItem,
// draw puts each item's marker (or the default one) at its projected point, the focused one last, and a tap
// within a marker's bounds (plus SLOP pixels) calls onTap(index) of the item nearest the tap.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	static final int SLOP = 12;
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private int focused = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Bounds the marker so its bottom centre sits on the point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
		if (focused >= items.size())
			focused = -1;
	}

	public void setFocus(Item item) {
		focused = items.indexOf(item);
	}

	protected void setLastFocusedIndex(int i) {
		focused = i;
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable d = item.getMarker(0);
		return d != null ? d : defaultMarker;
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection pr = mapView.getProjection();
		for (int n = 0; n < items.size(); n++) {
			int i = focused < 0 ? n : (focused + 1 + n) % items.size();
			Point p = pr.toPixels(items.get(i).getPoint(), null);
			drawAt(canvas, markerOf(items.get(i)), p.x, p.y, shadow);
		}
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection pr = mapView.getProjection();
		Point t = pr.toPixels(p, null);
		int best = -1;
		long bestD = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			Point q = pr.toPixels(items.get(i).getPoint(), null);
			Rect b = markerOf(items.get(i)).getBounds();
			int dx = t.x - q.x, dy = t.y - q.y;
			long d = (long) dx * dx + (long) dy * dy;
			if (dx >= b.left - SLOP && dx <= b.right + SLOP && dy >= b.top - SLOP && dy <= b.bottom + SLOP && d < bestD) {
				best = i;
				bestD = d;
			}
		}
		return best >= 0 && onTap(best);
	}
}
