/*
 * Implements IGlobalConfig with one private SharedPreferences file for the user lists, the current
 * user and the map engine choice, and with app resources for the server settings. Each list is
 * stored as one comma-joined string, so user names must not contain commas. Per-user data folders
 * live under the app's files directory.
 */
package cw.cex.integrate;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cwits.cex.module.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GlobalConfig implements IGlobalConfig {

	private Context mContext;
	private SharedPreferences mSp;

	public GlobalConfig(Context context) {
		mContext = context;
		mSp = context.getSharedPreferences("global_config", Context.MODE_PRIVATE);
	}

	/**
	 * A missing or empty value gives an empty mutable list rather than [""]; otherwise "a,b" gives
	 * [a, b], which callers may change freely.
	 */
	private List<String> getList(String key) {
		String v = mSp.getString(key, "");
		return v.length() == 0 ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(v.split(",")));
	}

	private void setInList(String key, String name, boolean in) {
		List<String> list = getList(key);
		// Removing first keeps each name at most once and moves a re-added name to the end: from
		// [a, b], adding a gives [b, a].
		list.remove(name);
		if (in) {
			list.add(name);
		}
		// commit writes synchronously, so the change is on disk when the method returns.
		mSp.edit().putString(key, TextUtils.join(",", list)).commit();
	}

	@Override
	public List<String> getAutoLoginUsers() {
		return getList("auto_login_users");
	}

	@Override
	public void setAutoLoginUser(String name, boolean autoLogin) {
		setInList("auto_login_users", name, autoLogin);
	}

	@Override
	public String[] getAllDeviceUserName() {
		return getList("device_users").toArray(new String[0]);
	}

	@Override
	public void addDeviceUser(String name) {
		// The write is skipped when the name is already present, so the name keeps its place in
		// the list.
		if (!getList("device_users").contains(name)) {
			setInList("device_users", name, true);
		}
	}

	@Override
	public String getCurrentUser() {
		return mSp.getString("current_user", "");
	}

	@Override
	public void setCurrentUser(String name) {
		mSp.edit().putString("current_user", name).commit();
	}

	@Override
	public File createAllFilesForDirector(String name) {
		// Creates users/<name> under the app files directory if needed; an existing folder is
		// returned as is.
		File dir = new File(mContext.getFilesDir(), "users/" + name);
		dir.mkdirs();
		return dir;
	}

	@Override
	public Context getSavedContext() {
		return mContext;
	}

	/**
	 * This only reports the resource flag; choosing between the normal and the test address is
	 * left to the caller.
	 */
	@Override
	public boolean isTestServer() {
		return mContext.getResources().getBoolean(R.bool.is_test_server);
	}

	@Override
	public String getServerIP() {
		return mContext.getString(R.string.server_ip);
	}

	@Override
	public int getServerPort() {
		return mContext.getResources().getInteger(R.integer.server_port);
	}

	@Override
	public String getTestServerIP() {
		return mContext.getString(R.string.test_server_ip);
	}

	@Override
	public int getTestServerPort() {
		return mContext.getResources().getInteger(R.integer.test_server_port);
	}

	@Override
	public String getServiceCenterNumber() {
		return mContext.getString(R.string.service_center_number);
	}

	@Override
	public String getMapEngine() {
		// A value saved under map_engine wins over the resource default.
		return mSp.getString("map_engine", mContext.getString(R.string.map_engine_default));
	}
}
