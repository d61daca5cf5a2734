package cw.cex.integrate;

/**
 * 监听连接总控的状态变化，回调在连接总控的业务线程上
 */
public interface IConnectionDirectorListener {
	/**
	 * @param director 状态变化的连接总控
	 * @param state 新状态 (IConnectionDirector.STATE_*)
	 */
	public void onConnectionStateChanged(IConnectionDirector director, int state);
}
