/*
 * Registers receivers for alarm and violation messages; ConnectionDirector keeps each receiver
 * only once.
 */
package cw.cex.data;

import cw.cex.ui.alarmManage.IAlarmMessageReceiver;

/**
 * 协议处理的接收者注册：报警消息与违章消息的接收者
 */
public interface IProtocolHelper {
	public void addIAlarmMessageReceiver(IAlarmMessageReceiver receiver);

	public void addIViolationReceiver(IViolationReceiver receiver);
}
