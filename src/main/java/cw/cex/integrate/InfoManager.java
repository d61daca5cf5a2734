/*
 * Appends each message as one line to the user's info file and creates the user folder on demand.
 * The method lock serialises writes made through the same instance.
 */
package cw.cex.integrate;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 用户消息保存在用户数据目录的 info.txt 中，每条一行（UTF-8）：
 * 时间毫秒 \t 类型 \t x \t y \t 内容（null 写为空，内容中的换行与制表符换为空格）
 */
public class InfoManager implements IInfoManager {

	private Context mContext;
	private String mName;

	public InfoManager(Context context, String name) {
		mContext = context;
		mName = name;
	}

	@Override
	public synchronized void addInfoManager(String content, int type, String x, String y) {
		File file = new File(CEXContext.getGlobalConfig().createAllFilesForDirector(mName), "info.txt");
		// Example: type 1 with x null, y "30.5" and content "a\nb" becomes "<millis>\t1\t\t30.5\ta
		// b\n".
		String line = System.currentTimeMillis() + "\t" + type + "\t" + (x == null ? "" : x) + "\t"
				+ (y == null ? "" : y) + "\t" + content.replaceAll("[\t\r\n]", " ") + "\n";
		try {
			// Append mode keeps earlier lines; a write failure is only logged, so the caller is
			// not told the message was lost.
			Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			w.write(line);
			w.close();
		} catch (IOException e) {
			Log.e("lxh", "save info failed: " + e);
		}
	}
}
