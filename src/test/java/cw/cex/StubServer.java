package cw.cex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cwits.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.logical.CreateConnectiondirector;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubserver.CexServer;

/**
 * Test helper: the CEX stub server on the app's settings port, over a temporary copy of
 * stubs/server/cex-data.txt. Keep the returned server and stop() it in @After.
 */
public final class StubServer {

	private StubServer() {
	}

	/** Starts the server on the settings port (127.0.0.1) over a fresh copy of the data file. */
	public static CexServer start() {
		try {
			File copy = File.createTempFile("cex-data", ".txt");
			copy.deleteOnExit();
			Files.copy(new File("stubs/server/cex-data.txt").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			CexServer server = new CexServer(copy);
			server.start(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.server_port));
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Appends a track point (time yyMMddHHmmss UTC) for the user; it becomes the car's newest position when latest. */
	public static void appendPoint(CexServer server, String user, String time, double lat, double lon, float altitude,
			float speed, float direction, int flag) {
		try (FileWriter w = new FileWriter(server.getDataFile(), true)) {
			w.write("P|" + user + "|" + time + "|" + lat + "|" + lon + "|" + altitude + "|" + speed + "|" + direction + "|" + flag + "\n");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Makes the user current, logs it in through CreateConnectiondirector.StartNewDirector and waits for the result. */
	public static int login(String user, String password) {
		CEXContext.getGlobalConfig().addDeviceUser(user);
		CEXContext.setCurrentCexNumber(user);
		new CreateConnectiondirector(RuntimeEnvironment.getApplication()).StartNewDirector(user, password);
		return waitForLogin(user);
	}

	/** Waits (idling the main looper, at most 10 s) until the user's director has left STATE_STARTED / INITIAL / STOPPED. */
	public static int waitForLogin(String user) {
		IConnectionDirector d = CEXContext.getConnectionDirector(user);
		long end = System.currentTimeMillis() + 10000;
		int state = d.getConnectionState();
		while ((state == IConnectionDirector.STATE_STARTED || state == IConnectionDirector.STATE_INITIAL
				|| state == IConnectionDirector.STATE_STOPPED) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
			state = d.getConnectionState();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return state;
	}
}
