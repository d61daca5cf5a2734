/*
 * Opens the driving-assistant screen under four AutoNavi package states, none, 299, 300 and 301,
 * and checks that the navigation and nearby-search rows are enabled only from version 300,
 * otherwise greyed out beside an install or update notice. With the map present, a click needs a
 * login. Once logged in, each row calls the service centre, blanks the saved navigation place and
 * asks for GPS updates that stop at the first location or after one minute. The last test also
 * follows the help and multi-user buttons and reads the visit count and time the screen writes to
 * the statistics file on pause.
 */
package cw.cex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cwits.cex.module.R;

import cw.cex.StubServer;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.Statistics;
import cw.cex.ui.multiuser.MuiltManageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Properties;

import stubserver.CexServer;

@RunWith(RobolectricTestRunner.class)
public class DrivingSecretaryActivityTest {
	private static final String AUTONAVI = "com.autonavi.minimap";
	/**
	 * Opaque grey that disabled rows are drawn in; an enabled row must show any other colour.
	 */
	private static final int DISABLED_GREY = 0xFF757575;
	private CexServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	private static void installAutoNavi(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = AUTONAVI;
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Clicks the button, requires the next started activity to be a call, and returns the data URI
	 * without its scheme, which is the bare number.
	 */
	private static String calledNumber(DrivingSecretaryActivity a, int buttonId) {
		a.findViewById(buttonId).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getData().getSchemeSpecificPart();
	}

	@Test
	public void withoutAutoNaviNavigationIsOffAndNoticeOpensDownload() {
		DrivingSecretaryActivity a = Robolectric.buildActivity(DrivingSecretaryActivity.class).setup().get();
		assertEquals(a.getString(R.string.drivingSecreatary), ((TextView) a.findViewById(R.id.TextTitle)).getText());
		// both rows off, and drawn grey
		for (int row : new int[] { R.id.one_btn_navi_layout, R.id.surrounding_search_layout }) {
			assertFalse(a.findViewById(row).isEnabled());
			// getCurrent resolves a state-dependent background to the drawable shown for the row's
			// present state, so the colour checked is the one actually displayed.
			assertEquals(DISABLED_GREY, ((ColorDrawable) a.findViewById(row).getBackground().getCurrent()).getColor());
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.notify_navi_layout).getVisibility());
		assertEquals(a.getString(R.string.notice_to_installMapABC),
				((TextView) a.findViewById(R.id.noticeAppText)).getText().toString());
		a.findViewById(R.id.notify_navi_layout).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The notice opens the gaode_url resource string with a view intent.
		assertEquals(a.getString(R.string.gaode_url), view.getDataString());
	}

	@Test
	public void oldAutoNaviVersionShowsUpdateNotice() {
		installAutoNavi(299);
		DrivingSecretaryActivity a = Robolectric.buildActivity(DrivingSecretaryActivity.class).setup().get();
		assertFalse(a.findViewById(R.id.one_btn_navi_layout).isEnabled());
		assertEquals(a.getString(R.string.notNewAutoNavi_Version),
				((TextView) a.findViewById(R.id.noticeAppText)).getText().toString());
	}

	@Test
	public void navigationNeedsLogin() {
		installAutoNavi(300);
		DrivingSecretaryActivity a = Robolectric.buildActivity(DrivingSecretaryActivity.class).setup().get();
		assertTrue(a.findViewById(R.id.one_btn_navi_layout).isEnabled());
		assertNotEquals(DISABLED_GREY,
				((ColorDrawable) a.findViewById(R.id.one_btn_navi_layout).getBackground().getCurrent()).getColor());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.notify_navi_layout).getVisibility());
		a.findViewById(R.id.one_btn_navi_layout).performClick();
		// Idles before checking, so any work the click posted to the main thread has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.notify_not_login), ShadowToast.getTextOfLatestToast());
		// Without a login nothing is dialled and no GPS request is made.
		assertNull(shadowOf(a).getNextStartedActivity());
		ShadowLocationManager gps = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
		assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void loggedInNavigationSwitchesGpsOnAndCallsServiceCentre() throws Exception {
		installAutoNavi(301);
		server = StubServer.start();
		StubServer.login("20110001", "111111");
		String centre = CEXContext.getConnectionDirector().getServiceCenterNumber();
		assertFalse(centre.isEmpty());
		SharedPreferences navi = RuntimeEnvironment.getApplication().getSharedPreferences("naviSp", Context.MODE_PRIVATE);
		// Seeds an old place so a click can be seen to blank it; the keys are set to empty strings
		// rather than removed, which is why the checks use a null default.
		navi.edit().putString("name", "old place").putString("latitude", "39.9").commit();
		ActivityController<DrivingSecretaryActivity> c = Robolectric.buildActivity(DrivingSecretaryActivity.class).setup();
		DrivingSecretaryActivity a = c.get();
		ShadowLocationManager gps = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));

		// Navigation dials the number the server gave at login.
		assertEquals(centre, calledNumber(a, R.id.one_btn_navi_layout));
		assertEquals("", navi.getString("name", null));
		assertEquals("", navi.getString("latitude", null));
		assertEquals(1, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		gps.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// A single location is enough to end the updates.
		assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

		// no fix: the updates end at the time limit
		assertEquals(centre, calledNumber(a, R.id.surrounding_search_layout));
		assertEquals(1, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
		// One minute of looper time reaches the limit for updates that never get a location.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

		// The reservation row dials a fixed number from resources rather than the server's centre.
		assertEquals(a.getString(R.string.service_resevation_phoneNum), calledNumber(a, R.id.service_resevation_layout));
		assertEquals(centre, calledNumber(a, R.id.more_service_layout));

		// the help button shows the info art
		ImageButton explain = (ImageButton) a.findViewById(R.id.btnHome);
		assertEquals(R.drawable.ic_title_btn_info, shadowOf(explain.getDrawable()).getCreatedFromResId());
		explain.performClick();
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// The anchor keeps its leading '#'; HelpActivity strips it for getArgs.
		assertEquals("#driving_assistant", help.getStringExtra("anchor"));
		a.findViewById(R.id.btn_manage_muiltuser).performClick();
		assertEquals(MuiltManageActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// statistics: one visit, and the time until the pause
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		c.pause();
		Properties stats = new Properties();
		File file = new File(CEXContext.getGlobalConfig().createAllFilesForDirector("20110001"), Statistics.FILE_NAME);
		try (FileInputStream in = new FileInputStream(file)) {
			stats.load(in);
		}
		String key = DrivingSecretaryActivity.class.getName();
		assertEquals("1", stats.getProperty(key + ".visits"));
		// 60000 ms plus 5000 ms gives the lower bound of 65000.
		assertTrue(Long.parseLong(stats.getProperty(key + ".time")) >= 65000);
	}
}
