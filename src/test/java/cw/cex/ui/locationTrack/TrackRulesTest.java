/*
 * Two checks outside the parameterized screen test. First, CoordinateGoogle.change offsets a point
 * inside China and returns one outside unchanged. Second, LocationTrackMABCActivity is asked for
 * the last hour after the stub server has stopped, and it shows the timeout toast while keeping
 * its map as it was. The second test starts and stops its own server, since this class has no
 * setup.
 */
package cw.cex.ui.locationTrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.cwits.cex.module.R;

import cw.cex.StubServer;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.ui.util.CoordinateGoogle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.CexServer;

@RunWith(RobolectricTestRunner.class)
public class TrackRulesTest {

	@Test
	public void marsOffsetAppliesInsideChinaOnly() {
		// Arguments are longitude then latitude, and the result keeps that order.
		double[] mars = CoordinateGoogle.change(116.4074, 39.9042, true);
		// Beijing moves a few hundred metres, mostly east
		assertEquals(0.0062, mars[0] - 116.4074, 0.001);
		assertEquals(0.0014, mars[1] - 39.9042, 0.001);
		// Outside China the same call returns the input exactly, compared with zero tolerance.
		assertArrayEquals(new double[] { 2.3522, 48.8566 }, CoordinateGoogle.change(2.3522, 48.8566, true), 0);
	}

	@Test
	public void aQueryWithoutAnswerLeavesTheMapAndSaysSo() throws Exception {
		CexServer server = StubServer.start();
		try {
			assertEquals(IConnectionDirector.STATE_LOGIN_OK, StubServer.login("20110001", "111111"));
			LocationTrackMABCActivity a = Robolectric.buildActivity(LocationTrackMABCActivity.class).setup().get();
			a.findViewById(R.id.btnChoose).performClick();
			// The screen's historyManager is read directly, as this test shares its package.
			PopupWindow pop = LocationTrackActivityTest.field(a.historyManager, "pop_time");
			((Spinner) pop.getContentView().findViewById(R.id.spinnerTime)).setSelection(1); // last hour
			shadowOf(Looper.getMainLooper()).idle();
			// Stopping the server after the popup is set up and before the query leaves the
			// request unanswered.
			server.stop();
			pop.getContentView().findViewById(R.id.btnQuery).performClick();
			long end = System.currentTimeMillis() + 10000;
			// Waits as waitFor does, for up to ten seconds of real time, until the timeout toast
			// appears.
			while (!a.getString(R.string.track_timeout).equals(ShadowToast.getTextOfLatestToast())) {
				assertTrue(System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			List<?> overlays = LocationTrackActivityTest.field(a, "overlays");
			// Only the one MyItemizedOverlay remains on the map.
			assertEquals("MyItemizedOverlay", overlays.get(0).getClass().getSimpleName());
			assertEquals(1, overlays.size());
			assertEquals(View.GONE, a.findViewById(R.id.tableRowControl).getVisibility());
		} finally {
			// Also stops the server when the test fails before the query.
			server.stop();
		}
	}
}
