package cw.cex.integrate;

/**
 * 修改密码结果回调，回调在连接总控的业务线程上
 */
public interface IChangePassword {
	/**
	 * @param success true 修改成功；false 原密码错误或服务器无响应
	 */
	public void onChangePasswordResult(boolean success);
}
