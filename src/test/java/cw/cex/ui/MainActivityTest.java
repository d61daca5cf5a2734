package cw.cex.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.cwits.cex.module.R;

import cw.cex.StubServer;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.CexServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private CexServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void eachEntryOpensItsScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) activity.findViewById(R.id.module_grid);
		Class<?>[] expected = { DrivingSecretaryActivity.class, InsuranceMainActivity.class, ECouponActivity.class,
				CEXContext.getMapEngineChooser().getLocationTrackClass() };
		String[] titles = { activity.getString(R.string.drivingSecreatary), activity.getString(R.string.insurance_service),
				activity.getString(R.string.ecoupon), activity.getString(R.string.parking_track) };
		assertEquals(4, grid.getChildCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], ((TextView) grid.getChildAt(i).findViewById(R.id.module_title)).getText().toString());
			grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
			assertEquals(expected[i].getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void leavingStopsTheLoggedInConnections() throws Exception {
		server = StubServer.start();
		StubServer.login("20110001", "111111");
		IConnectionDirector director = CEXContext.getConnectionDirector("20110001");
		assertEquals(IConnectionDirector.STATE_LOGIN_OK, director.getConnectionState());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onBackPressed();
		assertEquals(IConnectionDirector.STATE_STOPPED, director.getConnectionState());
	}
}
