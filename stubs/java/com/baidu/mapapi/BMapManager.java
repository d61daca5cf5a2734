// Stand-in for com.baidu.mapapi.BMapManager (map SDK, not in this build): the SDK engine's life cycle; this
// stand-in has no engine, so init/start/destroy do nothing (the key is not checked, the listener never called).
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean init(String key, Object generalListener) {
		return true;
	}

	public boolean start() {
		return true;
	}

	public void destroy() {
	}
}
