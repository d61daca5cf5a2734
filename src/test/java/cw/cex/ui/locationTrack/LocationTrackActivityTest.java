/*
 * Drives each of the three track screens through Robolectric, one run per activity class. Before
 * every test a stub server is started and logged in, and after every test it is stopped. Tests
 * read the screen's private state by reflection through field and call: the overlays list, the
 * historyManager popups and the replay thread. Overlays are told apart by their simple class
 * names. Background work is awaited by waitFor, which drains the main looper and sleeps in real
 * time until a condition holds or ten seconds pass. Each test calls open first, and tearDown
 * destroys the screen before stopping the server.
 */
package cw.cex.ui.locationTrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cwits.cex.module.R;

import cw.cex.StubServer;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.HistoryTrackData;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.ui.multiuser.MuiltManageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubserver.CexServer;

/** Jobs 1-7 of the parking track on each map engine's screen, against the stub server (user 20110001). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LocationTrackActivityTest {
	/**
	 * Account whose stored points the track queries read; the real-time test also appends a point
	 * for it.
	 */
	private static final String USER = "20110001";
	// 2024-05-01 00:59..01:10 UTC holds the user's 8 points, 5 of them with a behaviour flag (1, 3, 4, 2, 6)
	private static final String FROM = "240501005900", TO = "240501011000";

	/**
	 * The {0} pattern names each run after the activity class, which the runner passes to the
	 * constructor.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { LocationTrackGMActivity.class }, { LocationTrackBMActivity.class },
				{ LocationTrackMABCActivity.class } });
	}

	private final Class<? extends Activity> screen;
	private CexServer server;
	/**
	 * Set by open; tearDown destroys it, so a test that destroys the screen itself sets it to null
	 * first.
	 */
	private ActivityController<? extends Activity> controller;
	/**
	 * The screen every helper below reads from and clicks on; replaced by each open.
	 */
	private Activity a;

	public LocationTrackActivityTest(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		// The server must be up before login; a login result other than STATE_LOGIN_OK fails the
		// test before any screen opens.
		server = StubServer.start();
		assertEquals(IConnectionDirector.STATE_LOGIN_OK, StubServer.login(USER, "111111"));
	}

	@After
	public void tearDown() {
		// The finally stops the server even when destroying the screen throws.
		try {
			if (controller != null)
				controller.pause().stop().destroy();
		} finally {
			if (server != null)
				server.stop();
		}
	}

	// ------------------------------------------------------------------ helpers

	private void open() {
		// setup() takes the activity through create, start and resume; the idle after it runs the
		// tasks those steps posted.
		controller = Robolectric.buildActivity(screen).setup();
		a = controller.get();
		idle();
	}

	private static void idle() {
		// Runs the main-looper tasks due now without moving Robolectric's clock, so timed work
		// stays queued until idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sleeps in real time (SystemClock.sleep would move Robolectric's clock on instead). */
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static void waitFor(BooleanSupplier condition) {
		// Deadline of ten seconds of wall-clock time; Robolectric's clock is never moved here.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only after a failed check, so a condition already true
			// returns at once, without idling.
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			sleep(10);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		// Walks from the runtime class up through the superclasses, so a private field of a base
		// activity is found; the nearest class declaring the name wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	static Object call(Object o, String name, Object... args) {
		// getMethods sees public methods only, inherited ones included; the first one matching
		// name and argument count is invoked, so same-count overloads are not told apart by type.
		for (Method m : o.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(o, args);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static int[] e6(Object geoPoint) {
		// Returns {latitude, longitude} in microdegrees by reflection, so any map engine's point
		// class works.
		return new int[] { (Integer) call(geoPoint, "getLatitudeE6"), (Integer) call(geoPoint, "getLongitudeE6") };
	}

	private List<?> overlays() {
		return field(a, "overlays");
	}

	private List<Object> overlaysOf(String simpleName) {
		List<Object> found = new ArrayList<Object>();
		// Loops over a copy of the overlays list and matches the exact simple class name, so
		// subclasses with other names are not counted.
		for (Object o : new ArrayList<Object>(overlays()))
			if (o.getClass().getSimpleName().equals(simpleName))
				found.add(o);
		return found;
	}

	private View view(int id) {
		return a.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	private LocationTrackManager manager() {
		return field(a, "historyManager");
	}

	private PopupWindow popup(String name) {
		return field(manager(), name);
	}

	private static void ok(DialogInterface d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click runs whatever the button's listener posted to the main thread.
		idle();
	}

	private void confirm(int message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert must carry exactly the given message before it is accepted.
		assertEquals(a.getString(message), shadowOf(d).getMessage().toString());
		ok(d);
	}

	private static Calendar local(String utc) throws Exception {
		// Parses yyMMddHHmmss as UTC into a Calendar in the default time zone, so the picker
		// fields are local: 00:59 UTC becomes 08:59 on the pickers in a UTC+8 zone.
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar c = Calendar.getInstance();
		c.setTime(f.parse(utc));
		return c;
	}

	/** Fills the open time popup through its date and time pickers (start pickers lead on to the end ones). */
	private void setPeriod(String from, String to) throws Exception {
		View pop = popup("pop_time").getContentView();
		Calendar s = local(from), e = local(to);
		// Each pass reads the latest dialog anew, so the second pass sets the picker opened by
		// accepting the first.
		pop.findViewById(R.id.i_date).performClick();
		idle();
		for (Calendar c : new Calendar[] { s, e }) {
			DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
			d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			ok(d);
		}
		// Only hour and minute reach the time pickers, so the seconds in the strings are dropped.
		pop.findViewById(R.id.e_time).performClick();
		idle();
		for (Calendar c : new Calendar[] { s, e }) {
			TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
			d.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			ok(d);
		}
	}

	private void queryTrack() throws Exception {
		click(R.id.btnChoose);
		assertTrue(popup("pop_time").isShowing());
		setPeriod(FROM, TO);
		popup("pop_time").getContentView().findViewById(R.id.btnQuery).performClick();
		// Done when the map holds one WholeLineOverLay and five MyItemOverLay, one per flagged
		// point of the period.
		waitFor(() -> overlaysOf("WholeLineOverLay").size() == 1 && overlaysOf("MyItemOverLay").size() == 5);
		assertFalse(popup("pop_time").isShowing());
		assertEquals(View.VISIBLE, view(R.id.tableRowControl).getVisibility());
	}

	private int playIndex() {
		// Throws IndexOutOfBoundsException when no PlayOverLay is on the map, which ends any
		// waitFor using it.
		return (Integer) field(overlaysOf("PlayOverLay").get(0), "currentIndex");
	}

	private int trailLength() {
		Object[] trail = field(a, "carArrSatelliteMode");
		// Zero unless exactly one WholeLineCar overlay is shown and the trail array is set, so a
		// trail left behind after the map was cleared counts as empty.
		return overlaysOf("WholeLineCar").size() == 1 && trail != null ? trail.length : 0;
	}

	private void waitForCarMarker() {
		// The bubble's mOverlayItem is checked too, so the wait ends only once the bubble has an
		// item to show.
		waitFor(() -> overlaysOf("MyItemizedOverlay").size() == 1 && overlaysOf("PopItemizedOverlay").size() == 1
				&& field(overlaysOf("PopItemizedOverlay").get(0), "mOverlayItem") != null);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void opensOnTheLastSavedPositionOrTheDefaultWithTheStartMarker() {
		open();
		int[] start = e6(field(a, "mNewGeoPotint"));
		// The start point is compared in degrees within 0.02, while the map centre below must
		// equal it in microdegrees.
		assertEquals(22.55585, start[0] / 1e6, 0.02);
		assertEquals(113.941117, start[1] / 1e6, 0.02);
		assertEquals(Arrays.toString(start), Arrays.toString(e6(field(view(R.id.MapView02), "center"))));
		List<?> items = field(overlaysOf("MyItemizedOverlay").get(0), "GeoList");
		// Nothing but the start marker is on the map at first.
		assertEquals(1, overlays().size());
		assertEquals(a.getString(R.string.location_ok), call(items.get(0), "getTitle"));

		manager().setLastSavedLatLong(39930500, 116446000);
		// The first screen is destroyed here because open replaces controller and tearDown only
		// destroys the newest one.
		controller.pause().stop().destroy();
		open();
		int[] saved = e6(field(a, "mGeoPoint"));
		assertEquals(39930500, saved[0], 1);
		assertEquals(116446000, saved[1], 1);
		assertEquals(39.9305, e6(field(a, "mNewGeoPotint"))[0] / 1e6, 0.02);
	}

	@Test
	public void getPositionShowsTheNewestPositionWithItsBubbleAndSavesIt() {
		open();
		click(R.id.btnGetPosition);
		waitForCarMarker();
		List<?> items = field(overlaysOf("MyItemizedOverlay").get(0), "GeoList");
		// Marker title and bubble both show the newest point's time run through formatTime.
		assertEquals(LocationTrackManager.formatTime("240501010700"), call(items.get(0), "getTitle"));
		TextView bubble = field(overlaysOf("PopItemizedOverlay").get(0), "tvTitle");
		assertEquals(LocationTrackManager.formatTime("240501010700"), bubble.getText().toString());
		// The position is saved in microdegrees, the same pair the first test restores.
		assertEquals("[39930500, 116446000]", Arrays.toString(manager().getLastSavedLatLong()));
	}

	@Test
	public void historyTrackPlaysWithControlsSummaryAndBehaviourBubbles() throws Exception {
		open();
		// an end before the start shows the notice
		click(R.id.btnChoose);
		setPeriod("240501020000", "240501010000");
		assertEquals(a.getString(R.string.NOTICE_TIMEMUSTBEFORE),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(R.id.btnChoose);
		queryTrack();

		TextView label = (TextView) view(R.id.tvShow);
		// Traced: fast forward goes 4x, 5x and stays at 5x; rewind steps down to 1x and stays
		// there; so the speed is clamped at both ends.
		String[] expected = { "4x", "5x", "5x", "4x", "3x", "2x", "1x", "1x", "2x", "3x", "4x", "5x" };
		int[] presses = { R.id.btnFf, R.id.btnFf, R.id.btnFf, R.id.btnRew, R.id.btnRew, R.id.btnRew, R.id.btnRew,
				R.id.btnRew, R.id.btnFf, R.id.btnFf, R.id.btnFf, R.id.btnFf };
		for (int i = 0; i < presses.length; i++) {
			click(presses[i]);
			assertEquals(expected[i], label.getText().toString());
		}

		// the moving marker draws its box with the point's time, direction and speed
		waitFor(() -> playIndex() >= 1);
		HistoryTrackData point = ((List<HistoryTrackData>) field(a, "historyTrackDatas")).get(playIndex());
		final List<String> texts = new ArrayList<String>();
		// This canvas skips every bitmap and records each drawText string, so the box text can be
		// checked.
		view(R.id.MapView02).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
				a.getString(R.string.track_time, LocationTrackManager.formatTime(point.getTrackTime())),
				a.getString(R.string.track_direction, (int) point.getTrackDirection()),
				a.getString(R.string.track_speed, (int) point.getTrackSpeed()))));

		// pause holds the marker, play moves it on
		click(R.id.togBtnPlay);
		// The sleep and idle let a step already underway finish before the held index is read; 600
		// ms later it must be unchanged.
		sleep(400);
		idle();
		int held = playIndex();
		sleep(600);
		idle();
		assertEquals(held, playIndex());
		click(R.id.togBtnPlay);
		waitFor(() -> playIndex() > held);

		// stop shows the summary: mileage and fuel, counts per behaviour, one row per behaviour point
		click(R.id.btnStop);
		assertTrue(popup("driving_pop").isShowing());
		View summary = popup("driving_pop").getContentView();
		// Only the km unit is checked in the mileage line; tvCount1 must count one, tvCount5 zero,
		// and the list holds one row per flagged point, five in all.
		assertTrue(((TextView) summary.findViewById(R.id.tvMileageFuel)).getText().toString().contains("km"));
		assertEquals(a.getString(R.string.track_count, a.getString(R.string.slowdDown), 1),
				((TextView) summary.findViewById(R.id.tvCount1)).getText().toString());
		assertEquals(a.getString(R.string.track_count, a.getString(R.string.mismatch), 0),
				((TextView) summary.findViewById(R.id.tvCount5)).getText().toString());
		assertEquals(5, ((ListView) summary.findViewById(R.id.lvBehaviour)).getAdapter().getCount());

		// tapping the first behaviour marker (flag 1) shows its bubble
		View map = view(R.id.MapView02);
		// The first behaviour point is projected with the screen's own projection.
		Object item = ((List<?>) field(overlaysOf("MyItemOverLay").get(0), "GeoPointList")).get(0);
		Object projection = call(map, "getProjection");
		android.graphics.Point p = (android.graphics.Point) call(projection, "toPixels", call(item, "getPoint"), null);
		// Only an ACTION_UP is sent, five pixels above the projected point; downTime, eventTime
		// and meta state are zero.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		idle();
		TextView title = field(overlaysOf("PopItemizedOverlay").get(0), "tvTitle");
		assertEquals(a.getString(R.string.slowdDown), title.getText().toString());

		// a period without points shows the no-data notice
		click(R.id.btnChoose);
		// A period where the user has no points.
		setPeriod("240401000000", "240401010000");
		popup("pop_time").getContentView().findViewById(R.id.btnQuery).performClick();
		waitFor(() -> a.getString(R.string.no_historyData).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, view(R.id.tableRowControl).getVisibility());
	}

	@Test
	public void dataScreenListsPointsItsPlayRestartsAndItsBackResumes() throws Exception {
		open();
		queryTrack();
		waitFor(() -> playIndex() >= 1);
		ShadowActivity shadow = shadowOf(a);
		// The first pass leaves the data screen by back, the second by play.
		for (boolean play : new boolean[] { false, true }) {
			Object playing = overlaysOf("PlayOverLay").get(0);
			// The replay thread is read before the data screen opens, so the play pass can check
			// that this older thread ends.
			Thread replay = field(a, "thread");
			click(R.id.btnData);
			// The toggle is checked while the data screen is up and unchecked once its result is
			// delivered.
			assertTrue(((ToggleButton) view(R.id.togBtnPlay)).isChecked());
			Intent intent = shadow.getNextStartedActivityForResult().intent;
			// Robolectric starts no activity by itself, so the data screen is built from the
			// recorded intent.
			TrackDataActivity data = Robolectric.buildActivity(TrackDataActivity.class, intent).setup().get();
			assertEquals(8, ((ListView) data.findViewById(R.id.lvTrackData)).getAdapter().getCount());
			data.findViewById(play ? R.id.btnPlayData : R.id.btnBack).performClick();
			assertTrue(data.isFinishing());
			// Index before the result arrives; back must let the replay step past it.
			int at = playIndex();
			// Hands the data screen's result code to the track screen's onActivityResult.
			shadow.receiveResult(intent, shadowOf(data).getResultCode(), null);
			idle();
			assertFalse(((ToggleButton) view(R.id.togBtnPlay)).isChecked());
			if (play) {
				// Play puts a new PlayOverLay on the map; once waitFor sees its index at 0 or
				// more, it must be exactly 0.
				assertNotSame(playing, overlaysOf("PlayOverLay").get(0));
				waitFor(() -> playIndex() >= 0);
				assertEquals(0, playIndex());
				// the replay paused for the data screen ends, so it can't step on later
				replay.join(2000);
				assertFalse(replay.isAlive());
			} else {
				// Back keeps the same overlay on the map, and the replay goes on.
				assertTrue(overlays().contains(playing));
				waitFor(() -> playIndex() > at);
			}
		}

		// a replay paused when the screen is left ends its thread
		click(R.id.togBtnPlay);
		Thread replay = field(a, "thread");
		controller.pause().stop().destroy();
		controller = null;
		replay.join(2000);
		assertFalse(replay.isAlive());
	}

	@Test
	public void realTimeTrackingDrawsAGrowingRedTrailUntilSwitchedOff() throws Exception {
		open();
		click(R.id.btnRealtime_track);
		assertEquals(View.VISIBLE, view(R.id.realTrackProg).getVisibility());
		waitFor(() -> trailLength() == 1);
		// tracking goes on after the screen was paused and resumed
		controller.pause().resume();
		// A newer point for the user, which the next periodic request should find.
		StubServer.appendPoint(server, USER, "240501010800", 39.9312, 116.4475, 44, 20, 90, 0);
		// idleFor moves Robolectric's clock by one REALTIME_PERIOD, so the periodic request runs
		// without waiting that long in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationTrackManager.REALTIME_PERIOD));
		waitFor(() -> trailLength() == 2);
		// an unchanged newest position adds no point
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationTrackManager.REALTIME_PERIOD));
		// Real sleep and idle give an answer time to arrive before the length is checked.
		sleep(500);
		idle();
		assertEquals(2, trailLength());

		click(R.id.btnRealtime_track);
		// Switching off hides the indicator and clears every overlay.
		assertEquals(View.INVISIBLE, view(R.id.realTrackProg).getVisibility());
		assertEquals(0, overlays().size());
	}

	@Test
	public void askingForAnotherModeAsksFirstThenSwitches() throws Exception {
		// Covers each switch that asks first: real time to car, real time to history, history to
		// car, and history to real time.
		open();
		click(R.id.btnRealtime_track);
		waitFor(() -> trailLength() > 0);
		click(R.id.btnGetPosition);
		confirm(R.string.NOTICE_CHANGETOCAR);
		waitForCarMarker();
		assertEquals(View.INVISIBLE, view(R.id.realTrackProg).getVisibility());

		click(R.id.btnRealtime_track);
		waitFor(() -> trailLength() > 0);
		click(R.id.btnChoose);
		confirm(R.string.NOTICE_CHANGETOHISTORY);
		assertTrue(popup("pop_time").isShowing());
		assertEquals(View.INVISIBLE, view(R.id.realTrackProg).getVisibility());
		// Closed so queryTrack can open it again with its own click.
		popup("pop_time").dismiss();

		queryTrack();
		click(R.id.btnGetPosition);
		confirm(R.string.NOTICE_CHANGGETOCARCOORDINATE);
		waitForCarMarker();
		assertEquals(View.GONE, view(R.id.tableRowControl).getVisibility());

		queryTrack();
		click(R.id.btnRealtime_track);
		confirm(R.string.NOTICE_CHANGETOREATIME);
		assertEquals(View.GONE, view(R.id.tableRowControl).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.realTrackProg).getVisibility());
		waitFor(() -> trailLength() > 0);
	}

	@Test
	public void mapSatelliteToggleAndPickingAnotherUserClearsTheMap() {
		open();
		View map = view(R.id.MapView02);
		ToggleButton toggle = (ToggleButton) view(R.id.togBtn);
		// the AMap screen has no map/satellite toggle
		assertEquals(screen != LocationTrackMABCActivity.class, toggle != null);
		if (toggle != null) {
			toggle.performClick();
			// isSatellite is called by reflection because each engine has its own map view class.
			assertTrue((Boolean) call(map, "isSatellite"));
			toggle.performClick();
			assertFalse((Boolean) call(map, "isSatellite"));
		}

		click(R.id.btnGetPosition);
		waitForCarMarker();
		// the screen was left and come back to before
		controller.pause().stop().restart().resume();
		CEXContext.getGlobalConfig().addDeviceUser("20110002");
		click(R.id.btn_manage_muiltuser);
		Intent intent = shadowOf(a).getNextStartedActivity();
		MuiltManageActivity users = (MuiltManageActivity) Robolectric.buildActivity(MuiltManageActivity.class, intent)
				.setup().get();
		// beneath the users window the track screen is paused, and stopped too if that window does not float
		TypedArray theme = users.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsFloating });
		boolean floating = theme.getBoolean(0, false);
		theme.recycle();
		controller.pause();
		if (!floating)
			controller.stop();
		ListView list = (ListView) users.findViewById(R.id.user_list);
		// The row is the user's index in getAllDeviceUserName, on the understanding that the list
		// follows that order.
		int row = Arrays.asList(CEXContext.getGlobalConfig().getAllDeviceUserName()).indexOf("20110002");
		// No row view is passed; position and id are both the row index.
		list.performItemClick(null, row, row);
		idle();
		assertEquals("20110002", CEXContext.getCurrentCexNumber());
		users.finish();
		if (!floating)
			controller.restart();
		// The track screen then comes back as it would after the users window closes.
		controller.resume();
		idle();
		// The car marker shown before the switch is gone.
		assertEquals(0, overlays().size());
	}
}
