/*
 * Each resume counts a visit and records its start time on the monotonic clock; the matching pause
 * adds the elapsed milliseconds. Every update reloads the whole properties file, changes one key
 * and rewrites the file, under the instance lock.
 */
package cw.cex.integrate;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Counts the visits of each screen and adds up the milliseconds spent in it, in the file
 * statistics.properties of the user's data folder (keys "<activity class>.visits" and ".time").
 */
public class Statistics implements IStatistics {
	public static final String FILE_NAME = "statistics.properties";
	private final File file;
	/**
	 * Start times of the screens currently resumed, keyed by class name, so two screens of the
	 * same class share one entry.
	 */
	private final HashMap<String, Long> resumed = new HashMap<String, Long>();

	public Statistics(Context context, String name) {
		file = new File(CEXContext.getGlobalConfig().createAllFilesForDirector(name), FILE_NAME);
	}

	@Override
	public synchronized void setOnResume(Activity activity) {
		String key = activity.getClass().getName();
		resumed.put(key, SystemClock.elapsedRealtime());
		add(key + ".visits", 1);
	}

	@Override
	public synchronized void setOnPause(Activity activity) {
		String key = activity.getClass().getName();
		// A pause with no recorded resume adds no time, e.g. after CEXContext.init has replaced
		// this instance.
		Long start = resumed.remove(key);
		if (start != null) {
			// elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes: a
			// resume at 10000 and a pause at 13500 add 3500.
			add(key + ".time", SystemClock.elapsedRealtime() - start);
		}
	}

	private void add(String key, long amount) {
		Properties p = new Properties();
		try {
			if (file.exists()) {
				FileInputStream in = new FileInputStream(file);
				p.load(in);
				in.close();
			}
			// A missing key starts from "0", so the first visit stores 1.
			p.setProperty(key, String.valueOf(Long.parseLong(p.getProperty(key, "0")) + amount));
			FileOutputStream out = new FileOutputStream(file);
			p.store(out, null);
			out.close();
		} catch (IOException e) {
			// An I/O failure drops this one update without retrying.
			Log.i("lxh", "Statistics not saved: " + e);
		}
	}
}
