/*
 * Holds process-wide state in static fields: the application context, the global config, the
 * current user name, and a map of per-user objects that are created on first lookup. init must run
 * before any getter, because the factories use the stored context and config. Calling init again
 * stops every cached connection director and drops all cached objects. Lookups share one class
 * lock with init, so each kind/name pair yields a single instance until the next init.
 */
package cw.cex.integrate;

import android.content.Context;

import cw.cex.data.NotifyManager;
import cw.cex.data.TrafficViolation;
import cw.cex.logical.ConnectionDirector;
import cw.cex.ui.alarmManage.AlarmInfoManage;
import cw.cex.ui.locationTrack.MapEngineChooser;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用的全局上下文：当前用户，以及每个用户一份的连接总控、偏好设置、消息、统计等对象（首次使用时创建）
 */
public class CEXContext {

	private static Context sContext;
	private static String sCurrent = "";
	private static IGlobalConfig sGlobalConfig;
	private static AlarmInfoManage sAlarmInfoManage;
	private static NotifyManager sNotifyManager;
	private static MapEngineChooser sMapEngineChooser;
	/**
	 * The key is the kind and user name joined by a slash, e.g. "director/u1". Values are
	 * directors, preferences, info managers, statistics, car coordinate managers or violation
	 * receivers.
	 */
	private static final Map<String, Object> sObjects = new HashMap<String, Object>();

	/**
	 * (重新)初始化：停止并丢弃所有用户的对象，从设置中读出当前用户
	 */
	public static synchronized void init(Context appContext) {
		// Each cached director is stopped before the map is cleared, so its socket and worker
		// thread do not outlive the reset.
		for (Object o : sObjects.values()) {
			if (o instanceof ConnectionDirector) {
				((ConnectionDirector) o).deleteConnectionDirector();
			}
		}
		sObjects.clear();
		sAlarmInfoManage = null;
		sNotifyManager = null;
		sMapEngineChooser = null;
		sContext = appContext;
		sGlobalConfig = new GlobalConfig(appContext);
		// Restores the saved current user, or the empty string when none was stored.
		sCurrent = sGlobalConfig.getCurrentUser();
	}

	public static synchronized String getCurrentCexNumber() {
		return sCurrent;
	}

	public static synchronized void setCurrentCexNumber(String name) {
		sCurrent = name;
		// Also persists the name, so the next init restores it.
		sGlobalConfig.setCurrentUser(name);
	}

	/** 每个用户一个对象，以类型与用户名为键 */
	private static synchronized Object get(String kind, String name) {
		String key = kind + "/" + name;
		Object o = sObjects.get(key);
		// Any kind other than the five named ones, including "violation", creates a
		// TrafficViolation.
		if (o == null) {
			if (kind.equals("director")) {
				// A new director starts with its CEX number set to the user name; a successful
				// login later replaces the whole profile, including that entry.
				ConnectionDirector d = new ConnectionDirector();
				d.setCexNumber(name);
				o = d;
			} else if (kind.equals("preference")) {
				o = new Preference(sContext, name);
			} else if (kind.equals("info")) {
				o = new InfoManager(sContext, name);
			} else if (kind.equals("statistics")) {
				o = new Statistics(sContext, name);
			} else if (kind.equals("car")) {
				o = new CarCoordinateManager(name);
			} else {
				o = new TrafficViolation();
			}
			sObjects.put(key, o);
		}
		return o;
	}

	/**
	 * The current user is resolved at call time, so after setCurrentCexNumber the same call
	 * returns another user's director.
	 */
	public static IConnectionDirector getConnectionDirector() {
		return getConnectionDirector(getCurrentCexNumber());
	}

	public static IConnectionDirector getConnectionDirector(String name) {
		return (IConnectionDirector) get("director", name);
	}

	public static IPreference getPreference(String name) {
		return (IPreference) get("preference", name);
	}

	public static IInfoManager getInfoManager(String name) {
		return (IInfoManager) get("info", name);
	}

	public static IStatistics getIStatistics(String name) {
		return (IStatistics) get("statistics", name);
	}

	public static CarCoordinateManager getCarCoordinate(String name) {
		return (CarCoordinateManager) get("car", name);
	}

	public static TrafficViolation getTrafficViolation(String name) {
		return (TrafficViolation) get("violation", name);
	}

	public static synchronized AlarmInfoManage getAlarmInfoManage() {
		// This object is shared by all users and built with the application context saved by init.
		if (sAlarmInfoManage == null) {
			sAlarmInfoManage = new AlarmInfoManage(sContext);
		}
		return sAlarmInfoManage;
	}

	public static synchronized IGlobalConfig getGlobalConfig() {
		return sGlobalConfig;
	}

	public static synchronized NotifyManager getNotifyManager() {
		if (sNotifyManager == null) {
			sNotifyManager = new NotifyManager(sContext);
		}
		return sNotifyManager;
	}

	public static synchronized MapEngineChooser getMapEngineChooser() {
		if (sMapEngineChooser == null) {
			sMapEngineChooser = new MapEngineChooser(sContext);
		}
		return sMapEngineChooser;
	}
}
