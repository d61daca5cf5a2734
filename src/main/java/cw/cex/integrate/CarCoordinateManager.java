/*
 * Returns a user's last cached position at once while asking that user's director for a fresh one.
 * The reply arrives later on the director's thread through onCarCoordinate and replaces the cache
 * for the next call.
 */
package cw.cex.integrate;

import java.util.HashMap;
import java.util.Map;

import cw.cex.logical.ConnectionDirector;

/**
 * 一个用户的车辆位置：保留最近一次得到的位置，并向该用户的连接总控要新的位置
 */
public class CarCoordinateManager implements ConnectionDirector.CarCoordinateReceiver {
	/**
	 * Static, so the cache is shared by all instances and keyed by user name; every access locks
	 * the map.
	 */
	private static final Map<String, CarCoordinate> lastKnown = new HashMap<String, CarCoordinate>();
	private final String name;

	public CarCoordinateManager(String name) {
		this.name = name;
	}

	/**
	 * @return 最近一次的位置（可能为 null）；同时请求新的位置
	 */
	public CarCoordinate getCarCoordinate() {
		// A null or empty user name yields null without contacting any director.
		if (name == null || name.length() == 0)
			return null;
		IConnectionDirector director = CEXContext.getConnectionDirector(name);
		if (director instanceof ConnectionDirector)
			((ConnectionDirector) director).requestCarCoordinate(this);
		synchronized (lastKnown) {
			return lastKnown.get(name);
		}
	}

	public void onCarCoordinate(CarCoordinate c) {
		// A null reply (no answer, or a reply other than POSITION_OK) keeps the previous position.
		if (c != null) {
			synchronized (lastKnown) {
				lastKnown.put(name, c);
			}
		}
	}
}
