package cw.cex.integrate;

/**
 * 用户注册结果回调，回调在连接总控的业务线程上
 */
public interface IUserRegisterListener {
	/**
	 * @param name 注册的用户名
	 * @param success true 注册成功；false 用户已存在或服务器无响应
	 */
	public void onUserRegisterResult(String name, boolean success);
}
