// Stand-in for com.baidu.mapapi.MapActivity (map SDK, not in this build): a plain Activity hosting a MapView;
// initMapActivity needs nothing more.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	public boolean initMapActivity(BMapManager manager) {
		return true;
	}

	protected abstract boolean isRouteDisplayed();
}
