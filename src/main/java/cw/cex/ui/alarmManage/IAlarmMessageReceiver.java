/*
 * Callback through which parsed alarms are delivered; AlarmInfoManage is one implementation.
 */
package cw.cex.ui.alarmManage;

/**
 * 报警消息的接收者
 */
public interface IAlarmMessageReceiver {

	public void onReceiveAlarmMessage(AlarmData data);
}
