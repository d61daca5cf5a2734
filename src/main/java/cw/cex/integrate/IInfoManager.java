package cw.cex.integrate;

/**
 * 用户消息管理
 */
public interface IInfoManager {

	/**
	 * 为用户保存一条消息
	 * @param content 消息内容
	 * @param type 消息类型（1 震动报警，2 非法启动，11 保险短信）
	 * @param x 经度，可为 null
	 * @param y 纬度，可为 null
	 */
	public void addInfoManager(String content, int type, String x, String y);
}
