/*
 * Keeps one process-wide map of scaled bitmaps keyed by resource and target size, so a resource is
 * decoded and scaled once per width and height. Later calls with the same three values return the
 * same Bitmap object until clearCache() empties the map.
 */
package cw.cex.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

/**
 * Keeps decoded, scaled bitmaps so a resource is decoded once per size.
 */
public class BitmapCache {
	private static BitmapCache instance;
	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static synchronized BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	public synchronized Bitmap getBitmap(int resId, Context context, int width, int height) {
		// The key combines resource and size, so resource 7 at 64 by 48 gives "7:64x48" and the
		// same resource at another size is decoded again.
		String key = resId + ":" + width + "x" + height;
		Bitmap bitmap = cache.get(key);
		if (bitmap == null) {
			Bitmap decoded = BitmapFactory.decodeResource(context.getResources(), resId);
			// Filtered scaling to exactly the requested size; the aspect ratio is not kept.
			bitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
			cache.put(key, bitmap);
		}
		return bitmap;
	}

	public synchronized void clearCache() {
		cache.clear();
	}
}
