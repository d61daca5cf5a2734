/*
 * Contract for app-wide settings used by CEXContext and the connection code: the device's user
 * lists, the current user, per-user data folders, server addresses and the map engine.
 */
package cw.cex.integrate;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * 全局设置：服务器地址等来自 res/values/config.xml，设备用户与自动登录用户保存在应用的 SharedPreferences 中
 */
public interface IGlobalConfig {
	/** @return 记住密码、启动时自动登录的用户 */
	public List<String> getAutoLoginUsers();

	/**
	 * Adds the name to the auto-login list or removes it from that list, depending on autoLogin.
	 */
	public void setAutoLoginUser(String name, boolean autoLogin);

	/** @return 在本设备上登录过的用户 */
	public String[] getAllDeviceUserName();

	/**
	 * In GlobalConfig, adding a name that is already present changes nothing.
	 */
	public void addDeviceUser(String name);

	/** @return 当前用户，没有时为空串 */
	public String getCurrentUser();

	public void setCurrentUser(String name);

	/** 创建并返回该用户的数据目录 */
	public File createAllFilesForDirector(String name);

	public Context getSavedContext();

	/**
	 * Tells whether the test server settings are meant to be used instead of the normal ones.
	 */
	public boolean isTestServer();

	public String getServerIP();

	public int getServerPort();

	public String getTestServerIP();

	public int getTestServerPort();

	public String getServiceCenterNumber();

	/** @return "google" | "baidu" | "mapabc" */
	public String getMapEngine();
}
