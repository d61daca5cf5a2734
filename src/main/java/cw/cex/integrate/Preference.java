/*
 * Stores one user's settings in a SharedPreferences file named after that user. When registered as
 * a director listener, it also records the session id each time that director reaches the
 * logged-in state.
 */
package cw.cex.integrate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户偏好设置，保存在该用户的 SharedPreferences 中；登录成功时保存会话ID ("main_sessionID")
 */
public class Preference implements IPreference, IConnectionDirectorListener {

	private SharedPreferences mSp;

	public Preference(Context context, String name) {
		mSp = context.getSharedPreferences("user_" + name, Context.MODE_PRIVATE);
	}

	@Override
	public Entry getPreference(final String key) {
		// The value is read once here; the returned Entry keeps that snapshot and does not see
		// later writes.
		final String value = mSp.getString(key, "");
		return new Entry() {
			@Override
			public String getValue() {
				return value;
			}
		};
	}

	@Override
	public void setPreference(String key, String value) {
		mSp.edit().putString(key, value).commit();
	}

	@Override
	public void onConnectionStateChanged(IConnectionDirector director, int state) {
		if (state == IConnectionDirector.STATE_LOGIN_OK) {
			// The id is stored as decimal text, e.g. session 42 becomes "42".
			setPreference("main_sessionID", String.valueOf(director.getSessionID()));
		}
	}
}
