/*
 * Immutable value handed to an IAlarmMessageReceiver: the constructor sets all four fields once
 * and they are only read back. Coordinates stay text, so no number conversion happens here.
 */
package cw.cex.ui.alarmManage;

/**
 * 短信中解析出的报警：类型 1 震动报警，2 非法启动；时间 yyMMddHHmmss；报警位置
 */
public class AlarmData {

	/**
	 * AlarmInfoManage shows any type other than TYPE_VIBRATE with the illegal-start text.
	 */
	public static final int TYPE_VIBRATE = 1;
	public static final int TYPE_ILLEGAL_START = 2;

	private int type;
	private String time;
	private String latitude;
	private String longitude;

	public AlarmData(int type, String time, String latitude, String longitude) {
		this.type = type;
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getType() {
		return type;
	}

	public String getTime() {
		return time;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}
}
