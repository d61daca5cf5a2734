// Stand-in for com.google.android.maps.MapActivity (map SDK add-on): a plain Activity hosting a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
