/*
 * Immutable holder for one message body: the constructor sets it once and it is only read
 * afterwards.
 */
package cw.cex.ui.alarmManage;

/**
 * 短信中的文字消息（保险短信）
 */
public class SmsTextData {

	private String content;

	public SmsTextData(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
