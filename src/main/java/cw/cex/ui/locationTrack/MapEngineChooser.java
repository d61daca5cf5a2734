/*
 * Maps the configured map engine name to the activity class that shows the parking track: "baidu"
 * and "mapabc" each get their own screen, and any other value, null included, falls back to
 * LocationTrackGMActivity.
 */
package cw.cex.ui.locationTrack;

import android.content.Context;

import cw.cex.integrate.CEXContext;

/**
 * 按设置的地图引擎（google / baidu / mapabc）选择停车轨迹页面
 */
public class MapEngineChooser {
	public MapEngineChooser(Context context) {
	}

	public Class<?> getLocationTrackClass() {
		String engine = CEXContext.getGlobalConfig().getMapEngine();
		if ("baidu".equals(engine))
			return LocationTrackBMActivity.class;
		if ("mapabc".equals(engine))
			return LocationTrackMABCActivity.class;
		return LocationTrackGMActivity.class;
	}
}
