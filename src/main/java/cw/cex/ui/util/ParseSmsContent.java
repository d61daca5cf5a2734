package cw.cex.ui.util;

import cw.cex.ui.alarmManage.AlarmData;
import cw.cex.ui.alarmManage.SmsTextData;

import java.util.HashMap;
import java.util.Map;

/**
 * CEX 短信的解析。短信格式（字段以 # 分隔）：
 * <pre>
 * CEX#&lt;cex 编号&gt;#&lt;类型&gt;[#字段...]
 *   cex 编号：数字；类型：两个字符
 *   B0 导航      CEX#20110001#B0#地点名称#纬度#经度
 *   A1 震动报警  CEX#20110001#A1#时间#纬度#经度
 *   A0 非法启动  CEX#20110001#A0#时间#纬度#经度
 *   A2 不处理    CEX#20110001#A2[#...]
 *   C0 保险短信  CEX#20110001#C0#文字（第三个 # 之后全部为文字，可含 #）
 * </pre>
 * 时间 yyMMddHHmmss（12 位数字），纬度 -90..90、经度 -180..180 的十进制度数（如 39.9087）。
 * 字段不全或不合法时：导航返回的各值为空字符串（不导航），报警与保险返回 null。
 */
public class ParseSmsContent {

	private static final String SEP = "#";

	/**
	 * @return true 短信为 "CEX#数字#两字符类型..." 形式
	 */
	public static boolean isCEXSmsContent(String sms) {
		return sms != null && sms.matches("(?s)CEX#\\d+#\\w\\w(#.*)?");
	}

	/**
	 * @return 短信中的 cex 编号，不是 CEX 短信时为 null
	 */
	public static String getSMSCexNumber(String sms) {
		return isCEXSmsContent(sms) ? sms.split(SEP)[1] : null;
	}

	/**
	 * @return 短信类型（B0/A0/A1/A2/C0...），不是 CEX 短信时为空字符串
	 */
	public static String getSmsType(String sms) {
		return isCEXSmsContent(sms) ? sms.split(SEP)[2] : "";
	}

	/**
	 * @return 导航信息，键 name、latitude、longtitude
	 */
	public static Map<String, Object> getNaviInfo(String sms) {
		Map<String, Object> map = new HashMap<String, Object>();
		String[] f = fields(sms, 3);
		boolean ok = f != null && f[0].trim().length() > 0 && isCoordinate(f[1], f[2]);
		map.put("name", ok ? f[0].trim() : "");
		map.put("latitude", ok ? f[1].trim() : "");
		map.put("longtitude", ok ? f[2].trim() : "");
		return map;
	}

	/**
	 * @param type 1 震动报警，2 非法启动
	 * @return 报警数据，字段不合法时为 null
	 */
	public static AlarmData getAlarmSMS(String sms, int type) {
		String[] f = fields(sms, 3);
		if (f == null || !f[0].trim().matches("\\d{12}") || !isCoordinate(f[1], f[2])) {
			return null;
		}
		return new AlarmData(type, f[0].trim(), f[1].trim(), f[2].trim());
	}

	/**
	 * @return 保险短信的文字，没有文字时为 null
	 */
	public static SmsTextData getInsuranceSMS(String sms) {
		if (!isCEXSmsContent(sms)) {
			return null;
		}
		String[] p = sms.split(SEP, 4);
		if (p.length < 4 || p[3].trim().length() == 0) {
			return null;
		}
		return new SmsTextData(p[3].trim());
	}

	/** 类型之后恰好 n 个字段，否则 null */
	private static String[] fields(String sms, int n) {
		if (!isCEXSmsContent(sms)) {
			return null;
		}
		String[] p = sms.split(SEP, -1);
		if (p.length != n + 3) {
			return null;
		}
		String[] f = new String[n];
		System.arraycopy(p, 3, f, 0, n);
		return f;
	}

	private static boolean isCoordinate(String lat, String lon) {
		String num = "-?\\d{1,3}(\\.\\d+)?";
		if (!lat.trim().matches(num) || !lon.trim().matches(num)) {
			return false;
		}
		return Math.abs(Double.parseDouble(lat)) <= 90 && Math.abs(Double.parseDouble(lon)) <= 180;
	}
}
