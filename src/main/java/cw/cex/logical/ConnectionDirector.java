/*
 * Manages one user's session with the server over a single TCP socket. A single-thread executor
 * (the business thread) runs every connect, login and request, so lines sent and replies read
 * never interleave. start posts a connect-and-login task; request methods first check the
 * logged-in state, then either post work whose result goes to a callback or wait a bounded time
 * for it. A generation counter, raised by stop, lets tasks from before a stop finish without
 * changing the state. startBackgroundThread must run first, or posting returns false and waiting
 * returns null.
 */
package cw.cex.logical;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cw.cex.data.IProtocolHelper;
import cw.cex.data.IViolationReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.CarCoordinate;
import cw.cex.integrate.IChangePassword;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.IUserRegisterListener;
import cw.cex.integrate.MileageFuelForDayData;
import cw.cex.ui.alarmManage.AlarmData;
import cw.cex.ui.alarmManage.IAlarmMessageReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 连接总控：一个业务线程拥有与 CEX 服务器的 TCP 连接，按行同步收发协议消息
 * （协议见 stubs/server/stubserver/CexServer.java 的说明）。状态变化与请求结果都在业务线程上回调。
 */
public class ConnectionDirector implements IConnectionDirector, IProtocolHelper {

	/** 连接与应答的超时(毫秒) */
	private static final int TIMEOUT = 3000;

	/**
	 * This callback runs on the business thread, so a slow implementation delays every later
	 * request of this director.
	 */
	public interface CarCoordinateReceiver {
		/** @param c 车辆最新位置；null 表示无应答或无位置 */
		void onCarCoordinate(CarCoordinate c);
	}

	/**
	 * Runs on the business thread, like every other result callback here.
	 */
	public interface HistoryTrackReceiver {
		/**
		 * @param points 轨迹点，时间从早到晚
		 * @param statistics {里程 km, 油耗 L}
		 * @param behaviourCounts 第 k-1 项为驾驶行为标志为 k (1..6) 的点数；三者都为 null 表示无应答
		 */
		void onHistoryTrack(ArrayList<MileageFuelForDayData> points, float[] statistics, int[] behaviourCounts);
	}

	/** 一条连接 */
	private static class Link {
		/**
		 * socket is set first; in and out stay null if stream setup fails, and close needs only
		 * the socket.
		 */
		Socket socket;
		BufferedReader in;
		PrintWriter out;
	}

	/**
	 * Copy-on-write lists let setState iterate while other threads add or remove entries, without
	 * a ConcurrentModificationException.
	 */
	private final List<IConnectionDirectorListener> mListeners = new CopyOnWriteArrayList<IConnectionDirectorListener>();
	private final List<IAlarmMessageReceiver> mAlarmReceivers = new CopyOnWriteArrayList<IAlarmMessageReceiver>();
	private final List<IViolationReceiver> mViolationReceivers = new CopyOnWriteArrayList<IViolationReceiver>();
	/**
	 * Holds the listeners with a change in flight; removing one cancels its callback, whether the
	 * task has not started yet or has not yet delivered its result.
	 */
	private final Set<IChangePassword> mChangePasswordListeners = ConcurrentHashMap.newKeySet();
	/**
	 * Null before startBackgroundThread and after stop; volatile so that post and call see the
	 * current executor.
	 */
	private volatile ExecutorService mThread;
	/**
	 * The current connection, replaced on each connect; request methods capture it once at call
	 * time.
	 */
	private volatile Link mLink;
	/**
	 * Guarded by the object lock and read through getConnectionState.
	 */
	private int mState = STATE_INITIAL;
	/** stop() 使之加一，旧业务线程的结果不再改变状态 */
	private volatile int mGeneration;
	private String mServerAddress;
	private int mServerPort;
	private String mUserName = "";
	private String mPassword = "";
	private String mSoftVersion = "";
	/**
	 * 0 until the first login; it is sent with each login and replaced by the id in a LOGIN_OK
	 * reply.
	 */
	private volatile int mSessionID;
	/**
	 * START_TYPE_USER_REGISTER makes the next connect register instead of logging in.
	 */
	private int mStartType = START_TYPE_DEFAULT;
	private short mLoginFailedCode;
	private Activity mMainActivity;
	private IUserRegisterListener mRegisterListener;
	private String mRegisterName;
	private String mRegisterPassword;
	/** 登录应答中的资料：CEX编号, VIN, 下次保养日期, 下次保养里程, 年审日期, 保险到期日期, 车主, 累计里程,
	 * 油耗修正系数, 里程修正系数, 累计油耗, 投保单号, 报案号, 业务电话, 分公司ID, 救援详情URL */
	private volatile String[] mProfile = new String[16];

	/** 启动业务线程 */
	public synchronized void startBackgroundThread() {
		// A second call keeps the running executor; after stop, a call creates a new one, because
		// stop clears the field.
		if (mThread == null) {
			mThread = Executors.newSingleThreadExecutor();
		}
	}

	public void setSoftVersion(String version) {
		mSoftVersion = version;
	}

	@Override
	public int createConnectionDirector() {
		// A concurrent stop raises the generation and makes this reset a no-op. The return value
		// -1 means startBackgroundThread has not run.
		setState(mGeneration, STATE_INITIAL);
		return mThread == null ? -1 : 0;
	}

	@Override
	public boolean deleteConnectionDirector() {
		// Listeners are cleared only after stop, so they still receive the STOPPED notification.
		stop();
		mListeners.clear();
		return true;
	}

	@Override
	public boolean start() {
		// The generation is captured before posting, so a later stop voids this attempt:
		// connectAndLogin then discards its socket, and its state changes are ignored.
		final int gen = mGeneration;
		setState(gen, STATE_STARTED);
		return post(new Runnable() {
			@Override
			public void run() {
				connectAndLogin(gen);
			}
		});
	}

	@Override
	public boolean stop() {
		ExecutorService thread;
		synchronized (this) {
			// Raising the generation under the lock invalidates every task already queued or
			// running, so their state changes are dropped and a socket they open is closed.
			mGeneration++;
			thread = mThread;
			mThread = null;
		}
		// Closing the socket first makes a task blocked in connect or readLine fail at once;
		// shutdownNow then interrupts the worker and discards queued tasks.
		close(mLink);
		if (thread != null) {
			thread.shutdownNow();
		}
		// This reads the new generation, so the STOPPED state is accepted even though older tasks
		// are now ignored.
		setState(mGeneration, STATE_STOPPED);
		return true;
	}

	@Override
	public void setServerAddress(String serverAddress, int serverPort) {
		// These values are read only when the next connect runs, so set them before start or
		// reLogin.
		mServerAddress = serverAddress;
		mServerPort = serverPort;
	}

	@Override
	public boolean reLogin(int startType) {
		setStartType(startType);
		final int gen = mGeneration;
		// Runs the connect on the business thread and waits up to 3 × 3000 = 9000 ms. A timeout
		// returns false but leaves the task running, so the state may still change afterwards.
		Boolean ok = call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				setState(gen, STATE_STARTED);
				return connectAndLogin(gen);
			}
		}, 3 * TIMEOUT);
		return ok != null && ok;
	}

	@Override
	public void setStartType(int startType) {
		mStartType = startType;
	}

	@Override
	public boolean requestUserRegister(IUserRegisterListener listener, String name, String password) {
		// This only stores the details. Registration happens on the next connect whose start type
		// is START_TYPE_USER_REGISTER, and the listener is called from there.
		mRegisterListener = listener;
		mRegisterName = name;
		mRegisterPassword = password;
		return true;
	}

	@Override
	public boolean requestServerChangePassword(final IChangePassword listener, final String oldpass, final String newpass) {
		// The link is captured now; if a reconnect closes it before the task runs, the read fails
		// and the result is false.
		final Link link = loggedInLink();
		if (link == null) {
			return false;
		}
		mChangePasswordListeners.add(listener);
		return post(new Runnable() {
			@Override
			public void run() {
				// If the request was cancelled before the task ran, nothing is sent.
				if (!mChangePasswordListeners.contains(listener)) {
					return;
				}
				String[] r = ask(link, "CHANGEPWD|" + oldpass + "|" + newpass);
				// Any reply other than CHANGEPWD_OK counts as failure, and so does no reply within
				// the socket timeout.
				boolean ok = r != null && r[0].equals("CHANGEPWD_OK");
				if (ok) {
					// Keeping the new password makes later logins and reLogin calls use it.
					mPassword = newpass;
				}
				// remove returns false if requestCancelChangePassword ran meanwhile, so a
				// cancelled caller never gets a callback.
				if (mChangePasswordListeners.remove(listener)) {
					listener.onChangePasswordResult(ok);
				}
			}
		});
	}

	@Override
	public void requestCancelChangePassword(IChangePassword listener) {
		mChangePasswordListeners.remove(listener);
	}

	@Override
	public boolean requestServerRescueConfirm(int confirm) {
		// Blocks the caller for up to 6000 ms while the business thread sends the request; returns
		// false when not logged in.
		String[] r = request("RESCUE|" + confirm);
		return r != null && r[0].equals("RESCUE_OK");
	}

	@Override
	public int BusinessRecordREQ(short bid) {
		String[] r = request("RECORD|" + bid);
		// The second field of a RECORD_OK reply is the result, e.g. "RECORD_OK|7" gives 7; any
		// failure gives -1.
		return r != null && r[0].equals("RECORD_OK") ? Integer.parseInt(r[1]) : -1;
	}

	@Override
	public void setMainActivity(Activity mainActivity) {
		mMainActivity = mainActivity;
	}

	@Override
	public void setUserName(String userName) {
		mUserName = userName;
	}

	@Override
	public void setPassword(String password) {
		mPassword = password;
	}

	@Override
	public int getSessionID() {
		return mSessionID;
	}

	@Override
	public void setSessionID(int sessionID) {
		// A value set before start is sent in the next LOGIN line.
		mSessionID = sessionID;
	}

	@Override
	public String getCexNumber() {
		// Profile index 0 holds the user name given at creation until a login reply replaces it.
		return text(0);
	}

	@Override
	public void setCexNumber(String cex) {
		// This writes into the current profile array; the next successful login replaces the whole
		// array, including this entry.
		mProfile[0] = cex;
	}

	@Override
	public String getVehicleSerialNumber() {
		return text(1);
	}

	@Override
	public String GetNextMaintenanceDate() {
		return text(2);
	}

	@Override
	public double GetNextMaintenanceMileage() {
		// Numeric profile entries fall back to 0 when they are missing or not a number.
		return number(3);
	}

	@Override
	public String GetCarAnnualExamDate() {
		return text(4);
	}

	@Override
	public String GetInsuranceExpireDate() {
		return text(5);
	}

	@Override
	public String getDriverName() {
		return text(6);
	}

	@Override
	public double getTotalMileage() {
		return number(7);
	}

	@Override
	public float getFuelCorrectionFactor() {
		return (float) number(8);
	}

	@Override
	public float getMileageCorrectionFactor() {
		return (float) number(9);
	}

	@Override
	public double getTotalFuelComsumption() {
		return number(10);
	}

	@Override
	public String getInsuranceSellingNumber() {
		return text(11);
	}

	@Override
	public String getInsuranceReportNumber() {
		return text(12);
	}

	@Override
	public String getServiceCenterNumber() {
		return text(13);
	}

	@Override
	public String getSubCenterID() {
		return text(14);
	}

	@Override
	public String getRescueServiceDetailURL() {
		return text(15);
	}

	@Override
	public void getSmsMessageForAlarm(AlarmData smsTextData) {
		// Delivers the alarm to each registered receiver on the caller's thread.
		for (IAlarmMessageReceiver r : mAlarmReceivers) {
			r.onReceiveAlarmMessage(smsTextData);
		}
	}

	@Override
	public void getSmsMessageForNavi(Map<String, Object> naviMap) {
		// Saves the last navigation target in the shared preferences file naviSp. Each value is
		// stored as text, so a missing map key is saved as "null".
		SharedPreferences sp = CEXContext.getGlobalConfig().getSavedContext()
				.getSharedPreferences("naviSp", Context.MODE_PRIVATE);
		sp.edit().putString("name", String.valueOf(naviMap.get("name")))
				.putString("latitude", String.valueOf(naviMap.get("latitude")))
				.putString("longtitude", String.valueOf(naviMap.get("longtitude"))).commit();
	}

	@Override
	public boolean addConnectionDirectorListener(IConnectionDirectorListener l) {
		// The contains check keeps each listener only once; a duplicate returns false.
		return !mListeners.contains(l) && mListeners.add(l);
	}

	@Override
	public boolean removeConnectionDirectorListener(IConnectionDirectorListener l) {
		return mListeners.remove(l);
	}

	@Override
	public synchronized int getConnectionState() {
		return mState;
	}

	@Override
	public short getLoginFailedCode() {
		return mLoginFailedCode;
	}

	@Override
	public void addIAlarmMessageReceiver(IAlarmMessageReceiver receiver) {
		if (!mAlarmReceivers.contains(receiver)) {
			mAlarmReceivers.add(receiver);
		}
	}

	@Override
	public void addIViolationReceiver(IViolationReceiver receiver) {
		if (!mViolationReceivers.contains(receiver)) {
			mViolationReceivers.add(receiver);
		}
	}

	/**
	 * 请求车辆最新位置，应答在业务线程上交给 r
	 * @return 未登录时 false
	 */
	public boolean requestCarCoordinate(final CarCoordinateReceiver r) {
		// When not logged in, this returns false at once and makes no callback. Otherwise the
		// callback receives null when the reply is missing or is not POSITION_OK.
		final Link link = loggedInLink();
		return link != null && post(new Runnable() {
			@Override
			public void run() {
				// Reply fields: POSITION_OK|time|latitude|longitude|altitude|speed|heading.
				String[] a = ask(link, "POSITION");
				CarCoordinate c = null;
				if (a != null && a[0].equals("POSITION_OK")) {
					c = new CarCoordinate();
					c.setTime(a[1]);
					c.setLatitude(Double.parseDouble(a[2]));
					c.setLongitude(Double.parseDouble(a[3]));
					c.setAltitude(Float.parseFloat(a[4]));
					c.setSpeed(Float.parseFloat(a[5]));
					c.setOrientation(Float.parseFloat(a[6]));
				}
				r.onCarCoordinate(c);
			}
		});
	}

	/**
	 * 请求两个时间(yyMMddHHmmss, UTC)之间的轨迹，应答在业务线程上交给 r
	 * @return 未登录时 false
	 */
	public boolean requestHistoryTrack(final String start, final String end, final HistoryTrackReceiver r) {
		final Link link = loggedInLink();
		return link != null && post(new Runnable() {
			@Override
			public void run() {
				// Reply layout: TRACK_OK|mileage|fuel|six comma-separated counts|points, with
				// points separated by ';' and each point's seven fields by ','.
				String[] a = ask(link, "TRACK|" + start + "|" + end);
				if (a == null || !a[0].equals("TRACK_OK")) {
					r.onHistoryTrack(null, null, null);
					return;
				}
				float[] statistics = { Float.parseFloat(a[1]), Float.parseFloat(a[2]) };
				int[] counts = new int[6];
				String[] c = a[3].split(",");
				// Exactly six counts are read; index i holds the count for behaviour flag i+1.
				for (int i = 0; i < 6; i++) {
					counts[i] = Integer.parseInt(c[i]);
				}
				ArrayList<MileageFuelForDayData> points = new ArrayList<MileageFuelForDayData>();
				for (String p : a[4].split(";")) {
					// Skips empty pieces, such as the single empty string split returns for an
					// empty point list, or the gap in "p1;;p2".
					if (p.length() == 0) {
						continue;
					}
					String[] f = p.split(",");
					MileageFuelForDayData d = new MileageFuelForDayData();
					d.setTime(f[0]);
					d.setLatitude(Double.parseDouble(f[1]));
					d.setLongitude(Double.parseDouble(f[2]));
					d.setAltitude(Float.parseFloat(f[3]));
					d.setSpeed(Float.parseFloat(f[4]));
					d.setDirection(Float.parseFloat(f[5]));
					d.setDboFlag(Integer.parseInt(f[6]));
					points.add(d);
				}
				r.onHistoryTrack(points, statistics, counts);
			}
		});
	}

	/** 业务线程上：连接，然后登录或注册（按启动类型） */
	private boolean connectAndLogin(int gen) {
		// Any previous connection is closed before a new one opens, so mLink refers to at most one
		// live socket.
		close(mLink);
		Link link = new Link();
		try {
			link.socket = new Socket();
			// The connect and every later readLine each give up after 3000 ms.
			link.socket.connect(new InetSocketAddress(mServerAddress, mServerPort), TIMEOUT);
			link.socket.setSoTimeout(TIMEOUT);
			link.in = new BufferedReader(new InputStreamReader(link.socket.getInputStream(), "UTF-8"));
			// Autoflush makes println send each line at once, which ask relies on before it blocks
			// in readLine.
			link.out = new PrintWriter(new OutputStreamWriter(link.socket.getOutputStream(), "UTF-8"), true);
		} catch (IOException e) {
			Log.i("lxh", "connect failed: " + e);
			close(link);
			// The network error is reported only if this attempt's generation is still current.
			setState(gen, STATE_NETWORK_ERR);
			return false;
		}
		synchronized (this) {
			// If a stop ran during connect, the generation has changed: the new socket is closed
			// here instead of being published, so stop cannot miss it.
			if (gen != mGeneration) {
				close(link);
				return false;
			}
			mLink = link;
		}
		// Registration uses a short-lived connection, which is closed, with the state set to
		// STOPPED, whatever the result.
		if (mStartType == START_TYPE_USER_REGISTER) {
			String[] r = ask(link, "REGISTER|" + mRegisterName + "|" + mRegisterPassword);
			boolean ok = r != null && r[0].equals("REGISTER_OK");
			close(link);
			setState(gen, STATE_STOPPED);
			if (mRegisterListener != null) {
				mRegisterListener.onUserRegisterResult(mRegisterName, ok);
			}
			return ok;
		}
		// The fields go in the order user, password, session id, software version; the session id
		// is 0 on the first login.
		String[] r = ask(link, "LOGIN|" + mUserName + "|" + mPassword + "|" + mSessionID + "|" + mSoftVersion);
		if (r == null) {
			setState(gen, STATE_LOGIN_ERR_NORESPONSE);
			return false;
		}
		if (r[0].equals("LOGIN_OK")) {
			// For example, "LOGIN_OK|42|..." sets session 42 and copies reply fields 2 to 17 into
			// the 16 profile slots. A shorter reply pads the copy with nulls, which the getters
			// turn into "" or 0.
			mSessionID = Integer.parseInt(r[1]);
			mProfile = Arrays.copyOfRange(r, 2, 18);
			mLoginFailedCode = 0;
			setState(gen, STATE_LOGIN_OK);
			return true;
		}
		// Any other first field is a rejection, and its second field is the numeric failure code.
		mLoginFailedCode = Short.parseShort(r[1]);
		setState(gen, STATE_LOGIN_ERR_USER_PASS);
		return false;
	}

	/** 发送一行并等待一行应答；无应答时为 null */
	private String[] ask(Link link, String line) {
		try {
			link.out.println(line);
			String reply = link.in.readLine();
			// Splitting with limit -1 keeps trailing empty fields, so "A|" gives ["A", ""] and
			// index 1 exists.
			return reply == null ? null : reply.split("\\|", -1);
		} catch (IOException e) {
			// A timeout, a closed socket and a read error all count as no reply.
			return null;
		}
	}

	/** 在业务线程上发送请求并等待应答；未登录或无应答时为 null */
	private String[] request(final String line) {
		final Link link = loggedInLink();
		// Waits 6000 ms, twice the socket timeout. A request queued behind other work may return
		// null here while it still runs later.
		return link == null ? null : call(new Callable<String[]>() {
			@Override
			public String[] call() {
				return ask(link, line);
			}
		}, 2 * TIMEOUT);
	}

	private Link loggedInLink() {
		// Only a logged-in director hands out its link; callers capture it once, so a later
		// reconnect does not switch sockets in the middle of a request.
		return getConnectionState() == STATE_LOGIN_OK ? mLink : null;
	}

	private boolean post(Runnable r) {
		try {
			// Without an executor, the NullPointerException becomes false, and so does a rejection
			// by a shut-down executor.
			mThread.execute(r);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private <T> T call(Callable<T> c, int timeout) {
		try {
			// Any failure becomes null: a timeout, an interruption, an exception in the task or a
			// missing executor. A task that times out is not cancelled.
			return mThread.submit(c).get(timeout, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			return null;
		}
	}

	private void close(Link link) {
		try {
			// Null links and links without a socket are ignored, which lets callers close mLink
			// before any connect.
			if (link != null && link.socket != null) {
				link.socket.close();
			}
		} catch (IOException e) {
			// 已关闭
		}
	}

	/** 状态变化在锁内通知所有监听者，因此 getConnectionState() 返回新状态时监听者都已收到 */
	private synchronized void setState(int gen, int state) {
		// Calls from an old generation and repeats of the current state are ignored, so listeners
		// see each change once.
		if (gen != mGeneration || mState == state) {
			return;
		}
		mState = state;
		Log.i("lxh", "director " + getCexNumber() + " state " + state);
		for (IConnectionDirectorListener l : mListeners) {
			// Listeners run while the object lock is held, so they must not wait on another thread
			// that needs this director's lock.
			l.onConnectionStateChanged(this, state);
		}
	}

	private String text(int i) {
		String s = mProfile[i];
		// A missing profile entry reads as the empty string.
		return s == null ? "" : s;
	}

	private double number(int i) {
		try {
			// parseDouble throws on null and on non-numeric text, and both cases map to 0.
			return Double.parseDouble(mProfile[i]);
		} catch (Exception e) {
			return 0;
		}
	}
}
