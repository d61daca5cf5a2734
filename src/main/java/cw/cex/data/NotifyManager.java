/*
 * Shows toast messages to the user from any thread by posting them to the main looper. It also
 * checks, before a server request, whether the current user's connection director is logged in,
 * and tells the user why not when it isn't.
 */
package cw.cex.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cwits.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;

/**
 * 向用户提示消息（Toast，在主线程显示）
 */
public class NotifyManager {

	public static final int TYPE_INFO = 0;
	public static final int TYPE_ALARM = 1;
	/**
	 * These are the Toast durations themselves and are passed straight through to Toast.makeText.
	 */
	public static final int SHOWTIME_SHORT = Toast.LENGTH_SHORT;
	public static final int SHOWTIME_LONG = Toast.LENGTH_LONG;

	private Context mContext;

	public NotifyManager(Context context) {
		mContext = context;
	}

	public void showNotifyMessage(int type, final String text, final int showTime) {
		// Toasts must be created on a thread with a looper, so the work is posted to the main
		// thread and the caller returns at once.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, text, showTime).show();
			}
		});
	}

	/**
	 * @return true 当前用户已登录，否则提示原因并返回 false
	 */
	public boolean checkRequestEnable() {
		// This reads the state of the current user's director through CEXContext. For example,
		// STATE_STARTED shows the logging-in text, while any state other than login OK, network
		// error or started shows the not-logged-in text.
		int state = CEXContext.getConnectionDirector().getConnectionState();
		if (state == IConnectionDirector.STATE_LOGIN_OK) {
			return true;
		}
		int why;
		if (state == IConnectionDirector.STATE_NETWORK_ERR) {
			why = R.string.notify_network_err;
		} else if (state == IConnectionDirector.STATE_STARTED) {
			why = R.string.notify_logging_in;
		} else {
			why = R.string.notify_not_login;
		}
		showNotifyMessage(TYPE_INFO, mContext.getString(why), SHOWTIME_SHORT);
		return false;
	}
}
