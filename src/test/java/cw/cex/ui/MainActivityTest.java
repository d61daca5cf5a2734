/*
 * Opens the main screen's module grid and checks its four titles and where each entry leads. The
 * first three open fixed screens; the fourth, parking track, opens one of three location-track
 * screens chosen by the map_engine value in the global_config preferences at the moment of the
 * click.
 */
package cw.cex.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.cwits.cex.module.R;

import cw.cex.ui.locationTrack.LocationTrackBMActivity;
import cw.cex.ui.locationTrack.LocationTrackGMActivity;
import cw.cex.ui.locationTrack.LocationTrackMABCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void eachEntryOpensItsScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs pending main-thread work before the grid's children are read.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) activity.findViewById(R.id.module_grid);
		Class<?>[] expected = { DrivingSecretaryActivity.class, InsuranceMainActivity.class, ECouponActivity.class };
		String[] titles = { activity.getString(R.string.drivingSecreatary), activity.getString(R.string.insurance_service),
				activity.getString(R.string.ecoupon), activity.getString(R.string.parking_track) };
		assertEquals(4, grid.getChildCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], ((TextView) grid.getChildAt(i).findViewById(R.id.module_title)).getText().toString());
		}
		// Only the first three entries have fixed targets; the fourth is checked below for each
		// engine.
		for (int i = 0; i < 3; i++) {
			grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
			assertEquals(expected[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// the parking track opens the screen of the map_engine setting
		String[] engines = { "google", "baidu", "mapabc" };
		Class<?>[] screens = { LocationTrackGMActivity.class, LocationTrackBMActivity.class,
				LocationTrackMABCActivity.class };
		for (int i = 0; i < 3; i++) {
			// commit writes before the click, so each click reads the engine just set: google,
			// baidu and mapabc lead to the GM, BM and MABC screens in that order.
			activity.getSharedPreferences("global_config", Context.MODE_PRIVATE).edit().putString("map_engine", engines[i])
					.commit();
			grid.performItemClick(grid.getChildAt(3), 3, grid.getItemIdAtPosition(3));
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
