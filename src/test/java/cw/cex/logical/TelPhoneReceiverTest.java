/*
 * Feeds the telephony receiver SMS_RECEIVED broadcasts built from hand-made SMS-DELIVER PDUs, and
 * PHONE_STATE broadcasts backed by a shadowed call state, then checks what each message left
 * behind. A navigation message is saved to the naviSp preferences, and a later idle call state
 * turns it into spoken text, a map launch and a prompt sound. Alarm and insurance messages become
 * toasts and lines in the user's info.txt. Everything runs on Robolectric's paused main looper,
 * where time moves only through idle, so the tests can pin the exact 2 s launch delay and the 300
 * ms sound.
 */
package cw.cex.logical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cwits.cex.module.R;

import cw.cex.StubServer;
import cw.cex.integrate.CEXContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.CexServer;

/** TelPhoneReceiver fed real GSM deliver PDUs and phone-state broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class TelPhoneReceiverTest {

	private static final String USER = "20110001";
	private Application app;
	private CexServer server;
	/**
	 * Every MediaPlayer made during a test, gathered by the create listener set in setUp, so a
	 * test can count prompt sounds and inspect the first one.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The receiver compares the number inside each message with this one, so texts addressed
		// to 20110002 count as foreign.
		CEXContext.setCurrentCexNumber(USER);
		// Gives every media source a 300 ms duration and no preparation delay; the first test
		// relies on this to find the prompt still playing 200 ms in and finished 100 ms later.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/** An SMS-DELIVER PDU (no SMSC, UCS-2 text) from the given number. */
	private static byte[] pdu(String from, String text) {
		// Bytes in order: an empty SMSC field, the first octet, the sender's digit count, its
		// address type, the packed digits, protocol id, data coding for UCS-2, a fixed 7-byte time
		// stamp, then the user-data length and the text.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		b.write(0x04);
		// The address length counts digits, not bytes, so an 11-digit number writes 11 although
		// its digits fill 6 bytes.
		b.write(from.length());
		b.write(0x81);
		// Digits go two per byte with the second one in the high nibble; an odd count is padded
		// with F, so "13912345678" becomes "13912345678F" and its first two bytes are 0x31 and
		// 0x19.
		String d = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < d.length(); i += 2) {
			b.write(Character.digit(d.charAt(i + 1), 16) << 4 | Character.digit(d.charAt(i), 16));
		}
		b.write(0);
		b.write(0x08);
		b.writeBytes(new byte[] {0x31, 0x50, 0x21, (byte) 0x80, 0x03, 0x00, 0x00});
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		// This is the UTF-16BE byte count, two per character for the text used here, and write
		// keeps only its low 8 bits, so a part must stay under 128 characters.
		b.write(ud.length);
		b.writeBytes(ud);
		return b.toByteArray();
	}

	/** An SMS from the given number, in one PDU per part. */
	private void smsFrom(String from, String... parts) {
		// Each part gets its own PDU from the same sender; the first test splits a place name
		// across two parts to show the receiver joins them in order.
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			pdus[i] = pdu(from, parts[i]);
		}
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
		// A zero-length idle runs the broadcast delivery already queued on the paused main looper
		// without moving the clock.
		idle(Duration.ZERO);
	}

	private void sms(String text) {
		smsFrom(app.getString(R.string.cex_sms_number), text);
	}

	private void callState(int state) {
		// The broadcast carries no state extra, so the shadowed TelephonyManager must hold the new
		// state before it is sent.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		idle(Duration.ZERO);
	}

	private static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	private SharedPreferences navi() {
		return app.getSharedPreferences("naviSp", Context.MODE_PRIVATE);
	}

	private void installMap(int versionCode) {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.autonavi.minimap";
		p.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	/** What the speech stand-in did, in order. */
	private static List<String> speech() {
		List<String> l = new ArrayList<String>();
		// Each message under this tag is one speech event, such as "playText: ...", "percent 0",
		// "pause", "resume" or "end".
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("iflytek-stub")) {
			l.add(i.msg);
		}
		return l;
	}

	private List<String> infoLines() throws Exception {
		File f = new File(CEXContext.getGlobalConfig().createAllFilesForDirector(USER), "info.txt");
		// A missing file reads as no lines, so the negative test can assert emptiness when nothing
		// was ever stored.
		return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
	}

	private void login() {
		server = StubServer.start();
		StubServer.login(USER, "111111");
	}

	@Test
	public void naviSmsThenCallEndSpeaksAndOpensAmapWithPromptSound() {
		installMap(300);
		// a long SMS comes in parts
		smsFrom(app.getString(R.string.cex_sms_number), "CEX#20110001#B0#Tian", "anmen#39.9087#116.3975");
		assertEquals("Tiananmen", navi().getString("name", ""));
		assertEquals("39.9087", navi().getString("latitude", ""));
		assertEquals("116.3975", navi().getString("longtitude", ""));

		// Off-hook then idle models a call that has just ended; the idle state is what sets
		// navigation going.
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		callState(TelephonyManager.CALL_STATE_IDLE);
		// The map opens exactly 2000 ms after the idle state: nothing at 1900 ms, the intent at
		// 2000 ms.
		idle(Duration.ofMillis(1900));
		assertNull(shadowOf(app).getNextStartedActivity());
		idle(Duration.ofMillis(100));
		Intent nav = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		assertEquals("com.autonavi.minimap", nav.getPackage());
		assertEquals("androidamap://navi?sourceApplication=" + app.getString(R.string.app_name)
				+ "&lat=39.9087&lon=116.3975&dev=0&style=1", nav.getDataString());
		assertTrue(speech().get(0).startsWith("playText: Tiananmen"));
		// Once used, the saved place is blanked, so a later idle state cannot navigate to it
		// again.
		assertEquals("", navi().getString("latitude", "x"));

		// first progress report (0 %) pauses speech and plays navi_record
		idle(Duration.ofMillis(100));
		assertEquals(Arrays.asList("percent 0", "pause"), speech().subList(1, 3));
		assertEquals(1, players.size());
		assertEquals(R.raw.navi_record, shadowOf(players.get(0)).getSourceResId());
		assertTrue(players.get(0).isPlaying());
		// At 200 ms into the 300 ms sound, speech is still paused and has logged nothing new.
		idle(Duration.ofMillis(200));
		assertEquals(3, speech().size());
		// the sound ends: speech resumes and runs to its end
		idle(Duration.ofMillis(100));
		assertEquals("resume", speech().get(3));
		// After resuming, 2 s is enough for speech to reach 100 percent and end, with no second
		// prompt sound on the way.
		idle(Duration.ofSeconds(2));
		List<String> s = speech();
		assertEquals("percent 100", s.get(s.size() - 2));
		assertEquals("end", s.get(s.size() - 1));
		assertEquals(1, players.size());
	}

	@Test
	public void withoutAmap300CallEndShowsNoMap() {
		installMap(299);
		sms("CEX#20110001#B0#Tiananmen#39.9087#116.3975");
		// An idle state alone, with no off-hook before it, is enough to act on the saved place.
		callState(TelephonyManager.CALL_STATE_IDLE);
		idle(Duration.ofSeconds(3));
		assertEquals(app.getString(R.string.no_map), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(speech().isEmpty());
		// the place was used up: the next idle state does nothing
		ShadowToast.reset();
		callState(TelephonyManager.CALL_STATE_IDLE);
		idle(Duration.ofSeconds(3));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void alarmSmsesReachAlarmInfoManageAndA2IsIgnored() throws Exception {
		login();
		sms("CEX#20110001#A1#130512083000#39.9#116.4");
		assertEquals("Vibration alarm at 2013-05-12 08:30:00", ShadowToast.getTextOfLatestToast());
		sms("CEX#20110001#A0#130512223015#-33.5#151.25");
		assertEquals("Illegal start alarm at 2013-05-12 22:30:15", ShadowToast.getTextOfLatestToast());
		List<String> lines = infoLines();
		assertEquals(2, lines.size());
		// Each line ends with the info type, longitude, latitude and text, longitude before
		// latitude; the time 130512083000 is read as yyMMddHHmmss, giving 2013-05-12 08:30:00.
		assertTrue(lines.get(0).endsWith("\t1\t116.4\t39.9\tVibration alarm at 2013-05-12 08:30:00"));
		assertTrue(lines.get(1).endsWith("\t2\t151.25\t-33.5\tIllegal start alarm at 2013-05-12 22:30:15"));

		ShadowToast.reset();
		sms("CEX#20110001#A2#130512083000#39.9#116.4");
		assertNull(ShadowToast.getLatestToast());
		assertEquals(2, infoLines().size());
	}

	@Test
	public void insuranceSmsIsStoredAsInfoType11() throws Exception {
		login();
		sms("CEX#20110001#C0#Policy #88 expires 2013-06-30, call 95500");
		List<String> lines = infoLines();
		assertEquals(1, lines.size());
		// Type 11 leaves both coordinate fields empty, and the '#' inside the text survives, so
		// everything after the type code is kept whole.
		assertTrue(lines.get(0).endsWith("\t11\t\t\tPolicy #88 expires 2013-06-30, call 95500"));
	}

	@Test
	public void foreignOrMalformedSmsChangesNothing() throws Exception {
		login();
		installMap(300);
		// Each string breaks one rule: no or lowercase prefix, another user's number, a non-digit
		// number, missing or empty fields, latitude 91 or longitude 181, a hex float, a 10-digit
		// time, an extra field, a blank text.
		for (String s : new String[] {
				"Hello, see you at 8", "cex#20110001#B0#Home#39.9#116.4",
				"CEX#20110002#B0#Home#39.9#116.4", "CEX#20110002#A1#130512083000#39.9#116.4",
				"CEX#20110002#C0#Policy renewed", "CEX#2011x001#B0#Home#39.9#116.4", "CEX#20110001",
				"CEX#20110001#B0#Home#91#116.4", "CEX#20110001#B0#Home#39.9", "CEX#20110001#B0##39.9#116.4",
				"CEX#20110001#B0#Home#0x1p3#116.4", "CEX#20110001#A1#1305120830#39.9#116.4",
				"CEX#20110001#A0#130512083000#39.9#181", "CEX#20110001#A1#130512083000#39.9#116.4#x",
				"CEX#20110001#C0#  "}) {
			sms(s);
			// The case itself is the assertion message, so a failure names the string that slipped
			// through.
			assertEquals(s, "", navi().getString("latitude", ""));
		}
		// a right SMS from another number than the platform's
		smsFrom("13912345678", "CEX#20110001#B0#Home#39.9#116.4");
		smsFrom("13912345678", "CEX#20110001#C0#Policy renewed");
		assertEquals("", navi().getString("latitude", ""));
		callState(TelephonyManager.CALL_STATE_IDLE);
		idle(Duration.ofSeconds(3));
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(infoLines().isEmpty());
	}
}
