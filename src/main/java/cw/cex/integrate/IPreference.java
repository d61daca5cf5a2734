/*
 * Per-user string settings, read through an Entry snapshot and written by key.
 */
package cw.cex.integrate;

/**
 * 每个用户的偏好设置
 */
public interface IPreference {
	/**
	 * Key name for the password setting.
	 */
	public String KEY_PASSWORD = "password";

	public interface Entry {
		/** @return 保存的值，未设置时为空串 */
		public String getValue();
	}

	public Entry getPreference(String key);

	public void setPreference(String key, String value);
}
