package cw.cex.integrate;

import android.app.Activity;

/**
 * Per-user usage statistics: each screen reports when it comes to the front and when it leaves.
 */
public interface IStatistics {
	void setOnResume(Activity activity);

	void setOnPause(Activity activity);
}
