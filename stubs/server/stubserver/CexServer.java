/*
 * Stand-in for the CEX platform (the operator's server that commands the car terminals and signs
 * users in), which cannot be had here. A small TCP server for the app's ConnectionDirector and the
 * tests. Run: java stubs/server/stubserver/CexServer.java PORT DATAFILE
 *
 * Data file (read again on every request; '#' starts a comment), fields separated by '|':
 *   USER|name|password|vin|nextMaintenanceDate|nextMaintenanceMileage|annualExamDate|insuranceExpireDate|
 *       driverName|totalMileage|fuelFactor|mileageFactor|totalFuel|insuranceSellingNo|insuranceReportNo|
 *       serviceCenterNo|subCenterId|rescueUrl
 *   P|name|time yyMMddHHmmss UTC|latitude|longitude|altitude m|speed km/h|direction deg|behaviour flag 0-6
 * The user name is the cex number. REGISTER appends a USER line, CHANGEPWD rewrites it; appending a
 * P line moves the car.
 *
 * Protocol: one line per message (UTF-8), fields separated by '|'; each request gets one answer line.
 *   LOGIN|user|password|sessionId|softVersion -> LOGIN_OK|sessionId|cexNumber|vin|...|rescueUrl
 *       (the USER fields after the password), or LOGIN_ERR|1 (unknown user) / LOGIN_ERR|2 (wrong password).
 *       A session id this server gave the user before is kept (re-login), otherwise a new one is given.
 *   REGISTER|user|password -> REGISTER_OK, or REGISTER_ERR|1 when the name exists (no login needed)
 *   The rest need a login on the same connection, else ERR|not logged in:
 *   CHANGEPWD|old|new   -> CHANGEPWD_OK, or CHANGEPWD_ERR|2 when old is wrong
 *   RESCUE|confirm      -> RESCUE_OK|confirm (0 cancel, 1 ok, 2 auto), else RESCUE_ERR
 *   RECORD|businessId   -> RECORD_OK|n, n = records of that business for the user so far (this one included)
 *   POSITION            -> POSITION_OK|time|lat|lon|altitude|speed|direction (newest point), or POSITION_NONE
 *   TRACK|start|end     -> TRACK_OK|mileageKm|fuelL|c1,c2,c3,c4,c5,c6|points
 *       points between the two times (inclusive), oldest first, ';'-separated, each
 *       time,lat,lon,altitude,speed,direction,flag. mileage = sum of great-circle (haversine) distances
 *       between consecutive points; fuel = mileage * 8 L / 100 km; ck = points with behaviour flag k.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class CexServer {

	private final File data;
	private final Map<String, Integer> sessions = new HashMap<>();
	private final Map<String, Integer> records = new HashMap<>();
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	private final Random random = new Random();
	private ServerSocket server;
	private Thread acceptThread;

	public CexServer(File data) {
		this.data = data;
	}

	public File getDataFile() {
		return data;
	}

	public void start(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
		acceptThread = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					clients.add(s);
					Thread c = new Thread(() -> serve(s), "cex-client");
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "cex-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** Closes the port and every connection; returns once the port is free again. */
	public void stop() {
		try {
			server.close();
			// the port is released only when the accepting thread has left accept()
			acceptThread.join(5000);
			for (Socket s : clients) {
				s.close();
			}
		} catch (IOException | InterruptedException e) {
			// closed
		}
	}

	public static void main(String[] args) throws Exception {
		new CexServer(new File(args[1])).start(Integer.parseInt(args[0]));
		System.out.println("CEX stub server on 127.0.0.1:" + args[0] + ", data " + args[1]);
		Thread.currentThread().join();
	}

	private void serve(Socket s) {
		String user = null;
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split("\\|", -1);
				String reply;
				synchronized (this) {
					if (f[0].equals("LOGIN")) {
						String[] u = findUser(f[1]);
						if (u == null) {
							reply = "LOGIN_ERR|1";
						} else if (!u[2].equals(f[2])) {
							reply = "LOGIN_ERR|2";
						} else {
							Integer sid = sessions.get(f[1]);
							if (sid == null || !String.valueOf(sid).equals(f[3])) {
								sid = 1 + random.nextInt(1000000);
								sessions.put(f[1], sid);
							}
							user = f[1];
							reply = "LOGIN_OK|" + sid + "|" + u[1] + line(u, 3);
						}
					} else if (f[0].equals("REGISTER")) {
						if (findUser(f[1]) != null) {
							reply = "REGISTER_ERR|1";
						} else {
							List<String> lines = readLines();
							lines.add("USER|" + f[1] + "|" + f[2] + "|||0||||0|1|1|0|||||");
							Files.write(data.toPath(), lines, StandardCharsets.UTF_8);
							reply = "REGISTER_OK";
						}
					} else if (user == null) {
						reply = "ERR|not logged in";
					} else {
						reply = answer(user, f);
					}
				}
				out.println(reply);
			}
		} catch (IOException e) {
			// client gone
		} finally {
			clients.remove(s);
		}
	}

	private String answer(String user, String[] f) throws IOException {
		switch (f[0]) {
		case "CHANGEPWD": {
			List<String> lines = readLines();
			for (int i = 0; i < lines.size(); i++) {
				String[] u = lines.get(i).split("\\|", -1);
				if (u[0].equals("USER") && u[1].equals(user)) {
					if (!u[2].equals(f[1])) {
						return "CHANGEPWD_ERR|2";
					}
					u[2] = f[2];
					lines.set(i, String.join("|", u));
				}
			}
			Files.write(data.toPath(), lines, StandardCharsets.UTF_8);
			return "CHANGEPWD_OK";
		}
		case "RESCUE":
			return f[1].matches("[012]") ? "RESCUE_OK|" + f[1] : "RESCUE_ERR";
		case "RECORD":
			return "RECORD_OK|" + records.merge(user + "/" + f[1], 1, Integer::sum);
		case "POSITION": {
			List<String[]> p = points(user, "000000000000", "999999999999");
			return p.isEmpty() ? "POSITION_NONE" : "POSITION_OK" + line(Arrays.copyOfRange(p.get(p.size() - 1), 2, 8), 0);
		}
		case "TRACK": {
			List<String[]> p = points(user, f[1], f[2]);
			double km = 0;
			int[] counts = new int[6];
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < p.size(); i++) {
				String[] q = p.get(i);
				if (i > 0) {
					String[] o = p.get(i - 1);
					km += haversine(Double.parseDouble(o[3]), Double.parseDouble(o[4]), Double.parseDouble(q[3]), Double.parseDouble(q[4]));
					sb.append(';');
				}
				int flag = Integer.parseInt(q[8]);
				if (flag >= 1 && flag <= 6) {
					counts[flag - 1]++;
				}
				sb.append(String.join(",", Arrays.copyOfRange(q, 2, 9)));
			}
			return String.format(Locale.US, "TRACK_OK|%.3f|%.3f|%d,%d,%d,%d,%d,%d|%s", km, km * 8 / 100,
					counts[0], counts[1], counts[2], counts[3], counts[4], counts[5], sb);
		}
		default:
			return "ERR|unknown request";
		}
	}

	/** '|' and the fields of f from index i on */
	private static String line(String[] f, int i) {
		StringBuilder sb = new StringBuilder();
		for (; i < f.length; i++) {
			sb.append('|').append(f[i]);
		}
		return sb.toString();
	}

	private List<String> readLines() throws IOException {
		return new ArrayList<>(Files.readAllLines(data.toPath(), StandardCharsets.UTF_8));
	}

	private String[] findUser(String name) throws IOException {
		for (String l : readLines()) {
			String[] u = l.split("\\|", -1);
			if (u[0].equals("USER") && u[1].equals(name)) {
				return u;
			}
		}
		return null;
	}

	/** the user's points with start <= time <= end, oldest first */
	private List<String[]> points(String user, String start, String end) throws IOException {
		List<String[]> p = new ArrayList<>();
		for (String l : readLines()) {
			String[] q = l.trim().split("\\|", -1);
			if (q[0].equals("P") && q[1].equals(user) && q[2].compareTo(start) >= 0 && q[2].compareTo(end) <= 0) {
				p.add(q);
			}
		}
		p.sort(Comparator.comparing(q -> q[2]));
		return p;
	}

	private static double haversine(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
