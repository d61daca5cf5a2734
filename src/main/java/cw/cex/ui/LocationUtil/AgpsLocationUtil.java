/*
 * Runs one GPS fix on the main looper. initAgpsLocation ends any running session and fetches the
 * location service, registerListener asks for GPS updates, and registerHandler arms a timeout.
 * Whichever comes first, the first fix or the timeout, calls stop, which removes both the listener
 * and the pending timeout. All state is static, so one session exists per process.
 */
package cw.cex.ui.LocationUtil;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Switches GPS location updates on for a call to the service centre, so the phone has a fresh
 * position, and off again after the first fix or after TIME_LIMIT ms, whichever comes first.
 */
public class AgpsLocationUtil {
	public static final long TIME_LIMIT = 60000;
	private static LocationManager manager;
	private static Handler handler;

	private static final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.i("lxh", "AGPS first fix: " + location.getLatitude() + "," + location.getLongitude());
			stop();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private static final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Log.i("lxh", "AGPS time limit reached");
			stop();
		}
	};

	public static void initAgpsLocation(Context context) {
		// stop runs before manager is replaced, so an earlier session's listener is removed from
		// the manager it was registered with.
		stop();
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static void registerListener() {
		try {
			// Asks for an update every 1000 ms with no minimum distance, delivered on the main
			// looper, which is the same thread as the timeout. A refused request is only logged;
			// the timeout still ends the session.
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, Looper.getMainLooper());
		} catch (RuntimeException e) {
			Log.i("lxh", "GPS updates refused: " + e);
		}
	}

	public static void registerHandler() {
		handler = new Handler(Looper.getMainLooper());
		// The timeout is posted on a new main-looper Handler; stop removes it only through the
		// handler stored here.
		handler.postDelayed(timeout, TIME_LIMIT);
	}

	static void stop() {
		if (handler != null) {
			handler.removeCallbacks(timeout);
		}
		if (manager != null) {
			manager.removeUpdates(listener);
		}
	}
}
