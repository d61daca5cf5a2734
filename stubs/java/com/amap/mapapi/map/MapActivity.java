// Stand-in for com.amap.mapapi.map.MapActivity (map SDK, not in this build): a plain Activity hosting a MapView.
package com.amap.mapapi.map;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
