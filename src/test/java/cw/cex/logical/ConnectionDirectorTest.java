/*
 * Drives login and the other connection operations end to end against the stub server under
 * Robolectric. Each test gets a fresh copy of the server data from StubServer.start(), so writes
 * such as registration, password changes or appended points do not leak into other tests. Logins
 * go either through the real multi-user screen, by typing into its views and clicking its button,
 * or straight through StubServer.login. Asynchronous answers are collected with a latch plus an
 * AtomicReference and waited on for at most 10 seconds.
 */
package cw.cex.logical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.cwits.cex.module.R;

import cw.cex.StubServer;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.CarCoordinate;
import cw.cex.integrate.IChangePassword;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IPreference;
import cw.cex.integrate.MileageFuelForDayData;
import cw.cex.ui.MainActivity;
import cw.cex.ui.multiuser.IMuiltUserListener;
import cw.cex.ui.multiuser.MuiltManageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.CexServer;

/** Log in, auto-login, users, stop, register, change password, requests, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionDirectorTest {

	/**
	 * The Robolectric application, reused for resources, strings and a second onCreate.
	 */
	private Application app;
	private CexServer server;
	/**
	 * Created lazily by screenLogin and reused by later calls in the same test, so its user list
	 * keeps growing; it stays null in tests that log in only through StubServer.
	 */
	private MuiltManageActivity screen;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Bound to the port from R.integer.server_port, which the app also uses.
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		// The recorder is removed only when a screen was built; removal of an unregistered
		// listener would simply remove nothing.
		if (screen != null) {
			MuiltManageActivity.removeListener(recorder);
		}
		// CEXContext.init runs while the stub server is still up, and the server is stopped only
		// afterwards.
		CEXContext.init(app);
		server.stop();
	}

	/** Logs in from the multi-user screen by typing into its views and pressing its login button. */
	private int screenLogin(String user, String password, boolean remember) {
		// The first call builds and resumes the screen; later calls type into the same instance.
		if (screen == null) {
			screen = Robolectric.buildActivity(MuiltManageActivity.class).setup().get();
		}
		((EditText) screen.findViewById(R.id.edit_cex_number)).setText(user);
		((EditText) screen.findViewById(R.id.edit_password)).setText(password);
		((CheckBox) screen.findViewById(R.id.check_remember)).setChecked(remember);
		screen.findViewById(R.id.btn_login).performClick();
		// Returns the state the user's director settles in, after waiting past STARTED, INITIAL
		// and STOPPED.
		return StubServer.waitForLogin(user);
	}

	private static <T> T await(AtomicReference<T> ref, CountDownLatch latch) throws InterruptedException {
		// Fails with "no answer in time" if the callback has not counted the latch down within 10
		// seconds; otherwise the value the callback stored is returned.
		assertTrue("no answer in time", latch.await(10, TimeUnit.SECONDS));
		return ref.get();
	}

	/**
	 * Records every listener call as "login name", "remember name flag" or "default name", in the
	 * order the screen sends them.
	 */
	private final List<String> calls = new ArrayList<String>();
	private final IMuiltUserListener recorder = new IMuiltUserListener() {
		public void requestUserLogin(String userName) {
			calls.add("login " + userName);
		}

		public void requestUserRememberPassword(String userName, boolean isRemember) {
			calls.add("remember " + userName + " " + isRemember);
		}

		public void requestDefaultUser(String userName) {
			calls.add("default " + userName);
		}
	};

	// Login from the screen; the profile the server sent; the session id saved; states in order
	@Test
	public void loginFromMultiUserScreenFillsProfileAndSession() {
		final List<Integer> states = new ArrayList<Integer>();
		ConnectionDirector d = (ConnectionDirector) CEXContext.getConnectionDirector("20110001");
		// Registered before the login so the full sequence STOPPED, INITIAL, STARTED, LOGIN_OK is
		// captured.
		d.addConnectionDirectorListener((director, state) -> states.add(state));

		assertEquals(IConnectionDirector.STATE_LOGIN_OK, screenLogin("20110001", "111111", false));

		assertEquals(Arrays.asList(IConnectionDirector.STATE_STOPPED, IConnectionDirector.STATE_INITIAL,
				IConnectionDirector.STATE_STARTED, IConnectionDirector.STATE_LOGIN_OK), states);
		assertEquals("20110001", d.getCexNumber());
		assertEquals("LSVAU033512345678", d.getVehicleSerialNumber());
		assertEquals("2025-09-01", d.GetNextMaintenanceDate());
		assertEquals(25000, d.GetNextMaintenanceMileage(), 0.001);
		assertEquals("2025-03-15", d.GetCarAnnualExamDate());
		assertEquals("2025-06-30", d.GetInsuranceExpireDate());
		assertEquals("Wang Lei", d.getDriverName());
		assertEquals(18230.5, d.getTotalMileage(), 0.001);
		assertEquals(1.02f, d.getFuelCorrectionFactor(), 0.0001);
		assertEquals(0.98f, d.getMileageCorrectionFactor(), 0.0001);
		assertEquals(1520.3, d.getTotalFuelComsumption(), 0.001);
		assertEquals("4006010001", d.getInsuranceSellingNumber());
		assertEquals("4006020001", d.getInsuranceReportNumber());
		assertEquals("4008001001", d.getServiceCenterNumber());
		assertEquals("SC010", d.getSubCenterID());
		assertEquals("http://127.0.0.1/rescue/20110001", d.getRescueServiceDetailURL());
		assertTrue(d.getSessionID() > 0);
		// The session id is also stored in the user's preferences under "main_sessionID" as its
		// decimal string.
		assertEquals(String.valueOf(d.getSessionID()),
				CEXContext.getPreference("20110001").getPreference("main_sessionID").getValue());
		// This user becomes current because no user was current before the login.
		assertEquals("20110001", CEXContext.getCurrentCexNumber());
	}

	// Wrong password, empty cex number, no server
	@Test
	public void loginErrorsWrongPasswordEmptyNumberNoServer() {
		assertEquals(IConnectionDirector.STATE_LOGIN_ERR_USER_PASS, screenLogin("20110002", "999999", false));
		// The failure code tells the cases apart: 2 for a known user with a wrong password here, 1
		// for the unknown number below.
		assertEquals(2, CEXContext.getConnectionDirector("20110002").getLoginFailedCode());
		assertEquals(IConnectionDirector.STATE_LOGIN_ERR_USER_PASS, screenLogin("20119876", "1", false));
		assertEquals(1, CEXContext.getConnectionDirector("20119876").getLoginFailedCode());

		((EditText) screen.findViewById(R.id.edit_cex_number)).setText("  ");
		screen.findViewById(R.id.btn_login).performClick();
		assertEquals(app.getString(R.string.cex_number_empty), ShadowToast.getTextOfLatestToast());
		// The blank number is rejected before addDeviceUser, so only the two tried names are
		// stored, in the order they were tried.
		assertEquals(Arrays.asList("20110002", "20119876"),
				Arrays.asList(CEXContext.getGlobalConfig().getAllDeviceUserName()));

		// With the server stopped, the same screen login ends in NETWORK_ERR.
		server.stop();
		assertEquals(IConnectionDirector.STATE_NETWORK_ERR, screenLogin("20110001", "111111", false));
	}

	// A server that accepts but never answers gives STATE_LOGIN_ERR_NORESPONSE
	@Test
	public void silentServerGivesNoResponse() throws Exception {
		server.stop();
		// The socket is bound on the server port with address reuse but never accepts, reads or
		// writes, so the connection attempt gets no answer and the login ends in
		// LOGIN_ERR_NORESPONSE.
		try (ServerSocket silent = new ServerSocket()) {
			silent.setReuseAddress(true);
			silent.bind(new java.net.InetSocketAddress("127.0.0.1", app.getResources().getInteger(R.integer.server_port)));
			assertEquals(IConnectionDirector.STATE_LOGIN_ERR_NORESPONSE, StubServer.login("20110001", "111111"));
		}
	}

	// A remembered user is logged in by the next application start; a forgotten one is not
	@Test
	public void rememberedUserLogsInAtNextStart() {
		assertEquals(IConnectionDirector.STATE_LOGIN_OK, screenLogin("20110001", "111111", true));
		// Only the first user is remembered; the second is logged in without remembering.
		assertEquals(IConnectionDirector.STATE_LOGIN_OK, screenLogin("20110002", "222222", false));
		int session = CEXContext.getConnectionDirector("20110001").getSessionID();

		app.onCreate(); // the application start again: CEXContext.init + startAllDirector

		assertEquals(Arrays.asList("20110001"), CEXContext.getGlobalConfig().getAutoLoginUsers());
		assertEquals(IConnectionDirector.STATE_LOGIN_OK, StubServer.waitForLogin("20110001"));
		// After the restart the remembered user is logged in again and keeps the session id it had
		// before.
		assertEquals(session, CEXContext.getConnectionDirector("20110001").getSessionID());
		// The user who was not remembered is left in INITIAL, not logged in.
		assertEquals(IConnectionDirector.STATE_INITIAL, CEXContext.getConnectionDirector("20110002").getConnectionState());
		// Logging in without remembering stored an empty password for that user.
		assertEquals("", CEXContext.getPreference("20110002").getPreference(IPreference.KEY_PASSWORD).getValue());
	}

	// Listeners hear login and remember-password; picking a user makes it current
	@Test
	public void pickingUserMakesItCurrentAndReachesListeners() {
		MuiltManageActivity.addListener(recorder);
		screenLogin("20110001", "111111", true);
		screenLogin("20110002", "222222", false);
		// The first login set the current user, and the second did not change it.
		assertEquals("20110001", CEXContext.getCurrentCexNumber());

		ListView list = (ListView) screen.findViewById(R.id.user_list);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the second name in getAllDeviceUserName(), that is "20110002", so this tap
		// makes that user current.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

		assertEquals("20110002", CEXContext.getCurrentCexNumber());
		// Each login produces one "login" and one "remember" call in that order, and the tap adds
		// one "default" call.
		assertEquals(Arrays.asList("login 20110001", "remember 20110001 true", "login 20110002",
				"remember 20110002 false", "default 20110002"), calls);
		// The list was rebuilt after the tap, so the "current" marker is now on row 1.
		assertTrue(((String) list.getAdapter().getItem(1)).contains(app.getString(R.string.user_current)));
	}

	// Leaving the home screen stops every logged-in connection
	@Test
	public void leavingHomeScreenStopsConnections() {
		// With no user logged in yet, stopAllConnection returns false.
		assertFalse(new CreateConnectiondirector(app).stopAllConnection(CEXContext.getGlobalConfig()));
		assertEquals(IConnectionDirector.STATE_LOGIN_OK, StubServer.login("20110001", "111111"));
		assertEquals(IConnectionDirector.STATE_LOGIN_OK, StubServer.login("20110002", "222222"));

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The home screen's back button is what stops all connections in this test.
		home.findViewById(R.id.btnBack).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(IConnectionDirector.STATE_STOPPED, CEXContext.getConnectionDirector("20110001").getConnectionState());
		assertEquals(IConnectionDirector.STATE_STOPPED, CEXContext.getConnectionDirector("20110002").getConnectionState());
		// A stopped director refuses a car coordinate request by returning false.
		assertFalse(((ConnectionDirector) CEXContext.getConnectionDirector("20110001")).requestCarCoordinate(c -> { }));
	}

	private boolean register(String name, String password) throws InterruptedException {
		final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
		final CountDownLatch done = new CountDownLatch(1);
		// Registration uses the director kept under the empty cex number, restarted from scratch
		// with the configured server address.
		ConnectionDirector d = (ConnectionDirector) CEXContext.getConnectionDirector("");
		d.stop();
		d.startBackgroundThread();
		d.createConnectionDirector();
		d.setServerAddress(CEXContext.getGlobalConfig().getServerIP(), CEXContext.getGlobalConfig().getServerPort());
		// The register request is queued, with the start type set, before start(), so it is sent
		// once the connection is up; the callback reports the server's yes or no.
		d.setStartType(IConnectionDirector.START_TYPE_USER_REGISTER);
		d.requestUserRegister((n, ok) -> {
			result.set(ok);
			done.countDown();
		}, name, password);
		d.start();
		return await(result, done);
	}

	// Register a new user, who can then log in; an existing name is refused
	@Test
	public void registerNewUserThenLogin() throws Exception {
		assertTrue(register("20119999", "pw9999"));
		assertEquals(IConnectionDirector.STATE_LOGIN_OK, StubServer.login("20119999", "pw9999"));
		assertFalse(register("20110001", "x"));
		assertEquals(IConnectionDirector.STATE_LOGIN_OK, StubServer.login("20110001", "111111"));
	}

	private Boolean changePassword(IConnectionDirector d, String oldPass, String newPass) throws InterruptedException {
		final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
		final CountDownLatch done = new CountDownLatch(1);
		// requestServerChangePassword returns true when the request is accepted for sending; the
		// server's verdict arrives later through the callback.
		assertTrue(d.requestServerChangePassword(ok -> {
			result.set(ok);
			done.countDown();
		}, oldPass, newPass));
		return await(result, done);
	}

	// Right old password changes it (only the new one logs in); a wrong one is refused; cancel silences
	@Test
	public void changePasswordRightWrongAndCancelled() throws Exception {
		StubServer.login("20110001", "111111");
		IConnectionDirector d = CEXContext.getConnectionDirector("20110001");
		assertFalse(changePassword(d, "000000", "abc"));
		assertTrue(changePassword(d, "111111", "abc123"));
		// After the change only the new password logs in.
		assertEquals(IConnectionDirector.STATE_LOGIN_ERR_USER_PASS, StubServer.login("20110001", "111111"));
		assertEquals(IConnectionDirector.STATE_LOGIN_OK, StubServer.login("20110001", "abc123"));

		// hold the business thread, request and cancel, then release: the listener hears nothing
		final CountDownLatch hold = new CountDownLatch(1);
		final CountDownLatch after = new CountDownLatch(1);
		final List<Boolean> heard = new ArrayList<Boolean>();
		ConnectionDirector cd = (ConnectionDirector) d;
		// This callback blocks the business thread for up to 5 seconds, so the change-password
		// request below waits behind it.
		cd.requestCarCoordinate(c -> {
			try {
				hold.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		IChangePassword listener = ok -> heard.add(ok);
		assertTrue(d.requestServerChangePassword(listener, "abc123", "zzz"));
		// Cancelled while the request is still queued behind the blocked callback.
		d.requestCancelChangePassword(listener);
		hold.countDown();
		// A second coordinate request is queued after the cancelled change; once its callback
		// fires, the change-password step has already been handled, so an empty list proves the
		// cancel silenced the listener.
		cd.requestCarCoordinate(c -> after.countDown());
		assertTrue(after.await(10, TimeUnit.SECONDS));
		assertTrue(heard.isEmpty());
	}

	// Rescue confirm, business record and re-login reach the server and return its answer
	@Test
	public void rescueBusinessRecordAndReLogin() {
		IConnectionDirector d = CEXContext.getConnectionDirector("20110002");
		// Before any login, a rescue confirm is refused and a business record request returns -1.
		assertFalse(d.requestServerRescueConfirm(IConnectionDirector.RESCUE_CONFIRM_OK));
		assertEquals(-1, d.BusinessRecordREQ((short) 3));

		StubServer.login("20110002", "222222");
		int session = d.getSessionID();
		assertTrue(d.requestServerRescueConfirm(IConnectionDirector.RESCUE_CONFIRM_OK));
		// A rescue confirm code other than RESCUE_CONFIRM_OK is refused.
		assertFalse(d.requestServerRescueConfirm(9));
		// The answer counts records per type: type 3 gives 1 and then 2, while type 4 starts again
		// at 1.
		assertEquals(1, d.BusinessRecordREQ((short) 3));
		assertEquals(2, d.BusinessRecordREQ((short) 3));
		assertEquals(1, d.BusinessRecordREQ((short) 4));
		assertTrue(d.reLogin(IConnectionDirector.START_TYPE_DEFAULT));
		// Re-login keeps the same session id and returns to LOGIN_OK.
		assertEquals(session, d.getSessionID());
		assertEquals(IConnectionDirector.STATE_LOGIN_OK, d.getConnectionState());
	}

	// Car position follows an appended point; the track gives points, mileage, fuel and behaviour counts
	@Test
	public void carPositionAndHistoryTrack() throws Exception {
		StubServer.login("20110001", "111111");
		ConnectionDirector d = (ConnectionDirector) CEXContext.getConnectionDirector("20110001");
		// The appended point is dated after the data file's points, so it becomes the car's newest
		// position.
		StubServer.appendPoint(server, "20110001", "240601120000", 40.0, 116.5, 50f, 33f, 90f, 0);
		AtomicReference<CarCoordinate> car = new AtomicReference<CarCoordinate>();
		CountDownLatch got = new CountDownLatch(1);
		assertTrue(d.requestCarCoordinate(c -> {
			car.set(c);
			got.countDown();
		}));
		CarCoordinate c = await(car, got);
		assertEquals("240601120000", c.getTime());
		assertEquals(40.0, c.getLatitude(), 1e-9);
		assertEquals(33f, c.getSpeed(), 1e-6);

		AtomicReference<Object[]> track = new AtomicReference<Object[]>();
		CountDownLatch done = new CountDownLatch(1);
		// The window from 240501010100 to 240501010300 matches three points in the data file, and
		// the callback hands over the points, statistics and six behaviour counts together.
		assertTrue(d.requestHistoryTrack("240501010100", "240501010300", (points, stats, counts) -> {
			track.set(new Object[] { points, stats, counts });
			done.countDown();
		}));
		Object[] t = await(track, done);
		@SuppressWarnings("unchecked")
		List<MileageFuelForDayData> points = (List<MileageFuelForDayData>) t[0];
		assertEquals(3, points.size());
		assertEquals("240501010100", points.get(0).getTime());
		assertEquals(3, points.get(2).getDboFlag());
		assertEquals("[1, 0, 1, 0, 0, 0]", Arrays.toString((int[]) t[2]));
	}
}
