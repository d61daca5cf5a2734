package cw.cex.ui.multiuser;

/**
 * 多用户管理界面的操作通知
 */
public interface IMuiltUserListener {
	/** 用户在多用户界面上登录 */
	public void requestUserLogin(String userName);

	/** 用户登录时是否记住密码 */
	public void requestUserRememberPassword(String userName, boolean isRemember);

	/** 用户被选为当前用户 */
	public void requestDefaultUser(String userName);
}
