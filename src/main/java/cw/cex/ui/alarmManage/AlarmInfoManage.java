/*
 * Turns each alarm into one formatted sentence, stores it in the current user's info list, and
 * raises a long alarm notification with the same text.
 */
package cw.cex.ui.alarmManage;

import android.content.Context;

import com.cwits.cex.module.R;

import cw.cex.data.NotifyManager;
import cw.cex.integrate.CEXContext;

/**
 * 报警管理：每条报警存入当前用户的消息（类型即报警类型，x/y 为经度/纬度），并提示用户
 */
public class AlarmInfoManage implements IAlarmMessageReceiver {

	private Context mContext;

	public AlarmInfoManage(Context context) {
		mContext = context;
	}

	@Override
	public void onReceiveAlarmMessage(AlarmData data) {
		// Needs at least 12 characters; a shorter string makes substring throw. The two-digit year
		// gets "20" in front, so yyMMddHHmmss becomes 20yy-MM-dd HH:mm:ss.
		String t = data.getTime();// yyMMddHHmmss
		// Any type other than TYPE_VIBRATE takes the illegal-start text.
		String text = mContext.getString(data.getType() == AlarmData.TYPE_VIBRATE
				? R.string.alarm_vibrate : R.string.alarm_illegal_start,
				"20" + t.substring(0, 2) + "-" + t.substring(2, 4) + "-" + t.substring(4, 6) + " "
				+ t.substring(6, 8) + ":" + t.substring(8, 10) + ":" + t.substring(10, 12));
		CEXContext.getInfoManager(CEXContext.getCurrentCexNumber()).addInfoManager(text,
				data.getType(), data.getLongitude(), data.getLatitude());
		CEXContext.getNotifyManager().showNotifyMessage(NotifyManager.TYPE_ALARM, text,
				NotifyManager.SHOWTIME_LONG);
	}
}
