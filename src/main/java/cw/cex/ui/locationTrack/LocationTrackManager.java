/*
 * Drives the parking-track page's events and reports results back through an
 * ILocationTrackInterface. The page calls setIHistoryTrackInterface first, because init_pop
 * already needs the page's time adapter; it then calls init_pop, initViewaandButton, initBtnHome
 * and initDetailPopu. startTime and endTime are shared by the time popup, the pickers and the
 * history query. isRealTimeTrack decides which confirmation a mode switch needs. queryToken ties
 * each reply to the latest query. Server replies are posted to the page's Handler before the page
 * is called.
 */
package cw.cex.ui.locationTrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.cwits.cex.module.R;

import cw.cex.data.NotifyManager;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.CarCoordinate;
import cw.cex.integrate.HistoryTrackData;
import cw.cex.integrate.MileageFuelForDayData;
import cw.cex.logical.ConnectionDirector;
import cw.cex.ui.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 停车轨迹页面的事件控制：时间选择弹窗、日期/时间对话框、提示对话框、位置查询、实时追踪、
 * 历史轨迹查询、底部详细信息弹窗、回放气泡的绘制。结果通过 ILocationTrackInterface 回调页面。
 */
public class LocationTrackManager {
	// 与三个页面的对话框 ID 相同
	private static final int DATEPICKER_END = 2;
	/**
	 * Passed to the page's dialogShow. timePickerStart chains to TIMEPICKER_END and
	 * dataPickerStart to DATEPICKER_END, so the page is expected to map these IDs to timePickerEnd
	 * and datePickerEnd.
	 */
	private static final int TIMEPICKER_END = 4;
	private static final int NOTICE_TIMEMUSTBEFORE = 5;
	private static final int NOTICE_CHANGGETOCARCOORDINATE = 6;
	private static final int NOTICE_CHANGETOCAR = 8;
	private static final int NOTICE_CHANGETOHISTORY = 9;
	private static final int NOTICE_CHANGETOREATIME = 10;

	/** 实时追踪时两次取位置的间隔 */
	static final long REALTIME_PERIOD = 10000;
	/** 历史轨迹查询等待应答的最长时间 */
	static final long QUERY_TIMEOUT = 30000;
	/** track_choose_times 各项的时长（小时），0 为按所选日期 */
	private static final int[] PERIOD_HOURS = { 0, 1, 6, 24 };
	/** 驾驶行为 1..6 的名称 */
	private static final int[] BEHAVIOUR_NAMES = { R.string.slowdDown, R.string.speedUp, R.string.quickTurn,
			R.string.engineighrotation, R.string.mismatch, R.string.overSpeed };
	/**
	 * Index k matches BEHAVIOUR_NAMES[k] and counts[k]; a behaviour flag f uses index f - 1.
	 */
	private static final int[] COUNT_IDS = { R.id.tvCount1, R.id.tvCount2, R.id.tvCount3, R.id.tvCount4,
			R.id.tvCount5, R.id.tvCount6 };

	/**
	 * The page; every callback and the Handler come from it, so it must be set before any other
	 * method runs.
	 */
	private ILocationTrackInterface iHistoryTrack;
	private Activity mActivity;
	private View parentView;
	/**
	 * Focusable popup for choosing the query period; it stays open when checkTimeOrder rejects a
	 * query.
	 */
	private PopupWindow pop_time;
	/**
	 * Detail popup, created in initDetailPopu and filled by showMoreInfo.
	 */
	private PopupWindow driving_pop;
	private Button btnData;
	private Button i_date, i_time, e_date, e_time;
	/**
	 * Shared by showTimes, the four pickers, the period spinner and queryHistory, which sends both
	 * times as UTC.
	 */
	private final Calendar startTime = Calendar.getInstance();
	private final Calendar endTime = Calendar.getInstance();

	/**
	 * True from startRealTime until stopRealTime or onDistoryMethod. A pending reply checks it, so
	 * clearing it drops late positions.
	 */
	private boolean isRealTimeTrack = false;
	/**
	 * Number of distinct positions accepted since startRealTime, so the first new position is 1.
	 */
	private int realTimeCount;
	/**
	 * Time string of the last accepted real-time position; a reply with the same time adds no
	 * point.
	 */
	private String lastRealTime;
	/** 最近一次历史查询的 {里程, 油耗} 与各驾驶行为次数，供 showMoreInfo 使用 */
	private float[] statistics;
	private int[] behaviourCounts;
	/**
	 * Identity of the pending history query, or null when none is pending; only a reply carrying
	 * this exact object is used.
	 */
	private Object queryToken;
	/**
	 * Timeout of the latest query, kept so it can be removed when a reply arrives or a new query
	 * starts.
	 */
	private Runnable queryTimeout;

	/** 实时追踪：取一次位置，并在 REALTIME_PERIOD 后再来 */
	private final Runnable realTimeRunnable = new Runnable() {
		// Each run sends one request and schedules the next; the chain stops once isRealTimeTrack
		// is false or the page has no Handler. Replies arrive separately, so a slow reply may come
		// after the next request has been sent.
		public void run() {
			Handler handler = iHistoryTrack.gethandle();
			if (isRealTimeTrack && handler != null) {
				requestPosition(true);
				handler.postDelayed(this, REALTIME_PERIOD);
			}
		}
	};

	public void setIHistoryTrackInterface(ILocationTrackInterface i) {
		iHistoryTrack = i;
	}

	/** 时间选择弹窗：开始/结束日期和时间、时段下拉框、查询和取消按钮（点击交给页面） */
	public void init_pop(Activity activity, View.OnClickListener listener) {
		// Kept for prefs, notifyText, showPosition and btnChoose, which all need an Activity.
		mActivity = activity;
		View v = LayoutInflater.from(activity).inflate(R.layout.track_time_pop, null);
		// Focusable, so the popup takes touches and keys while the user chooses times.
		pop_time = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		i_date = (Button) v.findViewById(R.id.i_date);
		i_time = (Button) v.findViewById(R.id.i_time);
		e_date = (Button) v.findViewById(R.id.e_date);
		e_time = (Button) v.findViewById(R.id.e_time);
		// All six buttons go to the page's listener, which decides which dialog or action follows.
		for (int id : new int[] { R.id.i_date, R.id.i_time, R.id.e_date, R.id.e_time, R.id.btnQuery, R.id.btnCancel })
			v.findViewById(id).setOnClickListener(listener);
		// 默认：今天零点到现在
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE, 0);
		startTime.set(Calendar.SECOND, 0);
		// Zeroing the seconds puts both ends on whole minutes, matching the HH:mm shown on the
		// buttons.
		endTime.set(Calendar.SECOND, 0);
		// Needs the four buttons looked up above.
		showTimes();
		Spinner spinner = (Spinner) v.findViewById(R.id.spinnerTime);
		// The adapter's item positions must line up with PERIOD_HOURS.
		spinner.setAdapter(iHistoryTrack.getTimeAdapter());
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 leaves the picked dates untouched. Position 2 (6 hours) sets end to
				// now, cut to the minute, and start 6 × 3,600,000 = 21,600,000 ms earlier; the
				// long literal keeps the product in long arithmetic.
				if (PERIOD_HOURS[position] > 0) {
					endTime.setTimeInMillis(System.currentTimeMillis());
					endTime.set(Calendar.SECOND, 0);
					startTime.setTimeInMillis(endTime.getTimeInMillis() - PERIOD_HOURS[position] * 3600000L);
					showTimes();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void initViewaandButton(Activity activity, View.OnClickListener listener) {
		mActivity = activity;
		for (int id : new int[] { R.id.btnGetPosition, R.id.btnChoose, R.id.btnData, R.id.btnStop, R.id.btnRew,
				R.id.btnFf, R.id.btnRealtime_track })
			activity.findViewById(id).setOnClickListener(listener);
		// Kept so queryFinished and closeHistoryTrack can hand it back to the page.
		btnData = (Button) activity.findViewById(R.id.btnData);
	}

	/** layoutId 为页面的根布局，弹窗显示在它上面；主页按钮回到主界面 */
	public void initBtnHome(final Activity activity, int layoutId) {
		// Anchor view for both popups, so this must run before showTimePop or showMoreInfo.
		parentView = activity.findViewById(layoutId);
		View btnHome = activity.findViewById(R.id.btnHome);
		btnHome.setVisibility(View.VISIBLE);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CLEAR_TOP brings the existing home screen forward and removes the activities
				// above it; this page also finishes itself.
				activity.startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				activity.finish();
			}
		});
	}

	/** 底部详细信息弹窗：里程油耗、各驾驶行为次数、驾驶行为列表 */
	public void initDetailPopu(Activity activity) {
		View v = LayoutInflater.from(activity).inflate(R.layout.track_more_pop, null);
		// Not focusable, so the page stays usable while it is shown; btnClosePop,
		// closeHistoryTrack's page callback and onDistoryMethod close it.
		driving_pop = new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		v.findViewById(R.id.btnClosePop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				driving_pop.dismiss();
			}
		});
	}

	private SharedPreferences prefs() {
		// One private preferences file shared by all users; the keys below carry the user number.
		return mActivity.getSharedPreferences("locationTrack", Context.MODE_PRIVATE);
	}

	/** @return 当前用户上次保存的位置 {纬度×1E6, 经度×1E6}，没有时为 {0, 0} */
	public int[] getLastSavedLatLong() {
		String user = CEXContext.getCurrentCexNumber();
		// Values are millionths of a degree; for example, 31.5° is stored as 31,500,000.
		return new int[] { prefs().getInt("latE6" + user, 0), prefs().getInt("lonE6" + user, 0) };
	}

	public void setLastSavedLatLong(int latE6, int lonE6) {
		String user = CEXContext.getCurrentCexNumber();
		// apply writes to disk in the background; a getLastSavedLatLong right after already sees
		// the new values.
		prefs().edit().putInt("latE6" + user, latE6).putInt("lonE6" + user, lonE6).apply();
	}

	// ---------------------------------------------------------------- 当前位置 / 实时追踪

	public void btnGetLocation(Context context, ILocationTrackInterface i, Handler handler,
			boolean isHistoryTrackShow, TableRow tableRowControl) {
		// Checks in order: while a history track is shown or real-time tracking runs, the page
		// shows a confirmation first, and its OK action ends that mode and then requests.
		// Otherwise the request goes out at once.
		if (isHistoryTrackShow)
			iHistoryTrack.dialogShow(NOTICE_CHANGGETOCARCOORDINATE);
		else if (isRealTimeTrack)
			iHistoryTrack.dialogShow(NOTICE_CHANGETOCAR);
		else
			requestPosition(false);
	}

	/**
	 * The same button turns real-time tracking off when it is on; while a history track is shown
	 * it asks for confirmation first.
	 */
	public void btnrealtimetrack(Context context, ImageView icon, ProgressBar progress, boolean isHistoryTrackShow) {
		if (isHistoryTrackShow)
			iHistoryTrack.dialogShow(NOTICE_CHANGETOREATIME);
		else if (isRealTimeTrack)
			stopRealTime();
		else
			startRealTime(progress, icon);
	}

	/**
	 * Resetting the counter and the last time makes the first new position count as 1. Posting at
	 * once sends the first request now, and later ones follow every REALTIME_PERIOD.
	 */
	private void startRealTime(ProgressBar progress, ImageView icon) {
		isRealTimeTrack = true;
		realTimeCount = 0;
		lastRealTime = null;
		progress.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.switch_on);
		Handler handler = iHistoryTrack.gethandle();
		if (handler != null)
			handler.post(realTimeRunnable);
	}

	private void stopRealTime() {
		// The flag is cleared first, so a reply still on its way is dropped by showPosition and a
		// running realTimeRunnable does not reschedule itself.
		isRealTimeTrack = false;
		Handler handler = iHistoryTrack.gethandle();
		if (handler != null)
			handler.removeCallbacks(realTimeRunnable);
		iHistoryTrack.cancelReatime_track(pop_time);
	}

	/** 向服务器要车辆最新位置，应答在页面的 Handler 上交给 carCoodinateChanage */
	private void requestPosition(final boolean realTime) {
		// Only one-off requests are gated by checkRequestEnable; real-time polling skips that
		// check.
		if (!realTime && !CEXContext.getNotifyManager().checkRequestEnable())
			return;
		((ConnectionDirector) CEXContext.getConnectionDirector())
				.requestCarCoordinate(new ConnectionDirector.CarCoordinateReceiver() {
					@Override
					public void onCarCoordinate(final CarCoordinate c) {
						// The reply may arrive off the UI thread, so it is posted to the page's
						// Handler; with no Handler at that moment the reply is dropped.
						Handler handler = iHistoryTrack.gethandle();
						if (handler != null)
							handler.post(new Runnable() {
								@Override
								public void run() {
									showPosition(c, realTime);
								}
							});
					}
				});
	}

	private void showPosition(CarCoordinate c, boolean realTime) {
		// A null coordinate means no position came back; only a one-off request shows the timeout
		// notice, while real-time tracking waits for the next round.
		if (c == null) {
			if (!realTime)
				notifyText(R.string.track_timeout);
			return;
		}
		// 实时追踪只在服务器的最新位置变了时加一个点
		if (realTime) {
			// Three polls that return times A, A and then B add points 1 and 2; the repeated A is
			// skipped and the counter does not grow.
			if (!isRealTimeTrack || c.getTime().equals(lastRealTime))
				return;
			lastRealTime = c.getTime();
			realTimeCount++;
		}
		// Speed and orientation are truncated to whole numbers for the snippet.
		String snippet = mActivity.getString(R.string.track_speed, (int) c.getSpeed()) + "  "
				+ mActivity.getString(R.string.track_direction, (int) c.getOrientation());
		// For a one-off request realTime is false and the count is whatever the counter holds.
		iHistoryTrack.carCoodinateChanage(c, snippet, realTimeCount, realTime, formatTime(c.getTime()));
	}

	// ---------------------------------------------------------------- 历史轨迹

	public void btnChoose(Context context, ToggleButton togBtnPlay, ILocationTrackInterface i,
			boolean isHistoryTrackShow) {
		// Real-time tracking must end first; changeToHistoryTrack's OK does that and opens the
		// time popup.
		if (isRealTimeTrack) {
			iHistoryTrack.dialogShow(NOTICE_CHANGETOHISTORY);
			return;
		}
		// 选时间时回放暂停（页面同时把间隔设为 99999）；查询结果到来时取消选中即开始回放
		((ToggleButton) mActivity.findViewById(R.id.togBtnPlay)).setChecked(true);
		showTimePop();
	}

	private void showTimePop() {
		// Needs pop_time from init_pop and parentView from initBtnHome.
		pop_time.showAtLocation(parentView, Gravity.CENTER, 0, 0);
	}

	public void btnPop_timeCancle() {
		pop_time.dismiss();
	}

	private void showTimes() {
		// Shown in the device's local time; queryHistory converts the same Calendars to UTC
		// separately.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
		i_date.setText(date.format(startTime.getTime()));
		i_time.setText(time.format(startTime.getTime()));
		e_date.setText(date.format(endTime.getTime()));
		e_time.setText(time.format(endTime.getTime()));
	}

	/** 结束时间不在开始时间之后时提示 */
	private boolean checkTimeOrder() {
		// Strictly after: equal start and end, for example both 08:00, are rejected with the
		// notice.
		if (endTime.after(startTime))
			return true;
		iHistoryTrack.dialogShow(NOTICE_TIMEMUSTBEFORE);
		return false;
	}

	/** 开始日期选好后接着选结束日期 */
	public Dialog dataPickerStart(Context context) {
		// Setting the start date keeps its hour and minute, then asks the page for DATEPICKER_END
		// so the end date is chosen next; DatePicker months are 0-based, as in Calendar.
		return new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int y, int m, int d) {
				startTime.set(y, m, d);
				showTimes();
				iHistoryTrack.dialogShow(DATEPICKER_END);
			}
		}, startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DAY_OF_MONTH));
	}

	public Dialog datePickerEnd(Context context) {
		// The order check runs only after the end is set, so a start chosen after the old end is
		// accepted until then.
		return new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int y, int m, int d) {
				endTime.set(y, m, d);
				showTimes();
				checkTimeOrder();
			}
		}, endTime.get(Calendar.YEAR), endTime.get(Calendar.MONTH), endTime.get(Calendar.DAY_OF_MONTH));
	}

	/** 开始时间选好后接着选结束时间 */
	public Dialog timePickerStart(Context context) {
		// Uses the 24-hour view; setting the start time asks the page for TIMEPICKER_END next.
		return new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int h, int min) {
				startTime.set(Calendar.HOUR_OF_DAY, h);
				startTime.set(Calendar.MINUTE, min);
				showTimes();
				iHistoryTrack.dialogShow(TIMEPICKER_END);
			}
		}, startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), true);
	}

	public Dialog timePickerEnd(Context context) {
		return new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int h, int min) {
				endTime.set(Calendar.HOUR_OF_DAY, h);
				endTime.set(Calendar.MINUTE, min);
				showTimes();
				checkTimeOrder();
			}
		}, endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE), true);
	}

	public Dialog noticeTimeMustBefore(Context context) {
		return new AlertDialog.Builder(context).setMessage(R.string.NOTICE_TIMEMUSTBEFORE)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	/**
	 * 查询所选时段的历史轨迹；应答（或 QUERY_TIMEOUT 内无应答时的超时）在 handler 上交给
	 * historyTrackFinish。驾驶行为列表是带行为标志的那些点。
	 */
	public void queryHistory(Context context, final Handler handler, ILocationTrackInterface i,
			boolean isHistoryTrackShow, ArrayList<HistoryTrackData> historyTrackDatas) {
		// Returns early with no Handler, with a bad time order (the notice shows and the popup
		// stays open), or when requests are not allowed; only then is the popup closed.
		if (handler == null || !checkTimeOrder() || !CEXContext.getNotifyManager().checkRequestEnable())
			return;
		pop_time.dismiss();
		// Any shown track is closed before the new query, so playback of the old one cannot mix
		// with the new result.
		if (isHistoryTrackShow)
			closeHistoryTrack();
		// A new token makes replies and timeouts of earlier queries stale.
		final Object token = new Object();
		queryToken = token;
		// The previous query's timeout is removed so it cannot fire against the new token.
		handler.removeCallbacks(queryTimeout);
		queryTimeout = new Runnable() {
			@Override
			public void run() {
				queryFinished(token, handler, null, null, null);
			}
		};
		// Posted before the request goes out, so even a fast reply finds a timeout to remove.
		handler.postDelayed(queryTimeout, QUERY_TIMEOUT);
		// Times go out as 12-character UTC yyMMddHHmmss, the form formatTime reads back.
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		((ConnectionDirector) CEXContext.getConnectionDirector()).requestHistoryTrack(utc.format(startTime.getTime()),
				utc.format(endTime.getTime()),
				new ConnectionDirector.HistoryTrackReceiver() {
					@Override
					public void onHistoryTrack(final ArrayList<MileageFuelForDayData> points, final float[] stats,
							final int[] counts) {
						// The reply is moved to the page's Handler together with the token
						// captured for this query.
						handler.post(new Runnable() {
							@Override
							public void run() {
								queryFinished(token, handler, points, stats, counts);
							}
						});
					}
				});
	}

	private void queryFinished(Object token, Handler handler, ArrayList<MileageFuelForDayData> points, float[] stats,
			int[] counts) {
		if (token != queryToken)
			return; // 已有应答或超时，或已有新的查询
		// Cleared before anything else, so a later timeout or duplicate reply for the same query
		// is ignored.
		queryToken = null;
		handler.removeCallbacks(queryTimeout);
		// A null points list means no reply within QUERY_TIMEOUT; a reply with null points is
		// treated the same way.
		boolean timeout = points == null;
		if (timeout) {
			notifyText(R.string.track_timeout);
			// An empty list gives the page a non-null track even on timeout.
			points = new ArrayList<MileageFuelForDayData>();
		}
		// Stored even when null; showMoreInfo then falls back to zeros.
		statistics = stats;
		behaviourCounts = counts;
		List<MileageFuelForDayData> behaviours = new ArrayList<MileageFuelForDayData>();
		// Any nonzero flag counts as a behaviour point here; showMoreInfo later lists only flags 1
		// to 6.
		for (MileageFuelForDayData p : points)
			if (p.getDboFlag() != 0)
				behaviours.add(p);
		iHistoryTrack.historyTrackFinish(points, behaviours, stats, counts, timeout, btnData);
	}

	/**
	 * 关闭正在显示的历史轨迹。先按“结束”让回放线程（可能停在暂停的长等待里）走完，
	 * 以免它在下一次回放开始时被唤醒，再清掉轨迹。
	 */
	private void closeHistoryTrack() {
		// performClick runs the page's btnStop handler immediately, before the track is cleared.
		mActivity.findViewById(R.id.btnStop).performClick();
		iHistoryTrack.cancle_HistoryTrack(driving_pop, btnData);
	}

	/** 打开轨迹数据页面；回放暂停，页面返回 resultCode（播放）或 resultCode + 1（返回） */
	public void btnDataListener(Activity activity, Context context, ToggleButton togBtnPlay, int resultCode,
			ArrayList<HistoryTrackData> historyTrackDatas) {
		// Playback is paused while the data page is open.
		if (togBtnPlay != null)
			togBtnPlay.setChecked(true);
		Intent intent = new Intent(activity, TrackDataActivity.class);
		// resultCode is both the extra and the request code; as the doc above notes, the data page
		// answers with resultCode to play or resultCode + 1 to go back.
		intent.putExtra(TrackDataActivity.EXTRA_CODE, resultCode);
		intent.putExtra(TrackDataActivity.EXTRA_POINTS, historyTrackDatas);
		activity.startActivityForResult(intent, resultCode);
	}

	/** 底部弹窗：里程油耗、各驾驶行为次数与每个驾驶行为点 */
	public void showMoreInfo(List<MileageFuelForDayData> list, Context context) {
		View v = driving_pop.getContentView();
		// Zeros are used before any query has finished or when the last query timed out.
		float[] s = statistics != null ? statistics : new float[2];
		int[] counts = behaviourCounts != null ? behaviourCounts : new int[6];
		((TextView) v.findViewById(R.id.tvMileageFuel)).setText(context.getString(R.string.track_mileage_fuel, s[0], s[1]));
		for (int k = 0; k < 6; k++)
			((TextView) v.findViewById(COUNT_IDS[k])).setText(
					context.getString(R.string.track_count, context.getString(BEHAVIOUR_NAMES[k]), counts[k]));
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		if (list != null) {
			for (MileageFuelForDayData d : list) {
				// Flags outside 1 to 6 are skipped, and rows are numbered by kept rows only: flags
				// 2, 0, 7 and 5 give rows 1 (speed up) and 2 (flag 5).
				if (d.getDboFlag() < 1 || d.getDboFlag() > 6)
					continue;
				HashMap<String, Object> row = new HashMap<String, Object>();
				row.put("1", String.valueOf(rows.size() + 1));
				row.put("2", context.getString(BEHAVIOUR_NAMES[d.getDboFlag() - 1]));
				row.put("5", formatTime(d.getTime()));
				row.put("6", (int) d.getSpeed() + " km/h");
				row.put("7", (int) d.getDirection() + "°");
				rows.add(row);
			}
		}
		((ListView) v.findViewById(R.id.lvBehaviour)).setAdapter(iHistoryTrack.getSimpleAdapter(rows));
		// Shown once; later calls refresh the contents of the open popup in place.
		if (!driving_pop.isShowing())
			driving_pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
	}

	/** 在点 p 画标记图，旁边画一个写着时间、方向、速度的框 */
	public void drawRealtimePopu(Context context, String time, float direction, int speed, Canvas canvas, int unused,
			Point p, Bitmap bmp) {
		// The bitmap is centred horizontally on p, with its bottom edge on p, so the marker's foot
		// sits on the point.
		canvas.drawBitmap(bmp, p.x - bmp.getWidth() / 2f, p.y - bmp.getHeight(), null);
		String[] lines = { context.getString(R.string.track_time, formatTime(time)),
				context.getString(R.string.track_direction, (int) direction),
				context.getString(R.string.track_speed, speed) };
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// 12 sp, scaled with the user's font size setting.
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
		// pad is half the text size, each line takes one font spacing, and width is the widest of
		// the three lines.
		float pad = paint.getTextSize() / 2, lineHeight = paint.getFontSpacing(), width = 0;
		for (String line : lines)
			width = Math.max(width, paint.measureText(line));
		// The box starts at the marker's right edge, with its top aligned to the marker's top.
		float left = p.x + bmp.getWidth() / 2f, top = p.y - bmp.getHeight();
		// With text size 24 px, pad is 12; three lines of spacing 28 give a height of 3 × 28 + 2 ×
		// 12 = 108.
		RectF box = new RectF(left, top, left + width + 2 * pad, top + lines.length * lineHeight + 2 * pad);
		// Fill, then outline of the same rectangle, then text; drawn in the other order, the fill
		// would cover the outline or the text.
		paint.setColor(0xE6FFFFFF);
		canvas.drawRoundRect(box, pad, pad, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF455A64);
		canvas.drawRoundRect(box, pad, pad, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF263238);
		for (int k = 0; k < lines.length; k++)
			canvas.drawText(lines[k], left + pad, top + pad + (k + 1) * lineHeight - paint.descent(), paint);
	}

	// ---------------------------------------------------------------- 模式切换提示

	private Dialog confirm(Context context, int message, DialogInterface.OnClickListener ok) {
		// Cancel only closes the dialog; OK runs the given action.
		return new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, ok)
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	/** 历史轨迹显示中要看当前位置 */
	public Dialog notice_trackToCarCoodinate(Context context, ILocationTrackInterface i) {
		return confirm(context, R.string.NOTICE_CHANGGETOCARCOORDINATE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int w) {
				// The shown track is closed before the position request, so the position is not
				// drawn over the old track.
				closeHistoryTrack();
				requestPosition(false);
			}
		});
	}

	/** 实时追踪中要看当前位置 */
	public Dialog realTimeToCarCoodinate(Context context, ILocationTrackInterface i, Handler handler) {
		return confirm(context, R.string.NOTICE_CHANGETOCAR, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int w) {
				// Polling stops before the one-off request, so its reply takes the non-real-time
				// path.
				stopRealTime();
				requestPosition(false);
			}
		});
	}

	/** 实时追踪中要查历史轨迹 */
	public Dialog changeToHistoryTrack(Context context, ILocationTrackInterface i) {
		return confirm(context, R.string.NOTICE_CHANGETOHISTORY, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int w) {
				// Opens the time popup directly once tracking has stopped.
				stopRealTime();
				showTimePop();
			}
		});
	}

	/** 历史轨迹显示中要实时追踪 */
	public Dialog changeToRealtime(Context context, final ProgressBar progress, final ImageView icon) {
		return confirm(context, R.string.NOTICE_CHANGETOREATIME, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int w) {
				// The track is closed first, and then polling starts with a fresh counter.
				closeHistoryTrack();
				startRealTime(progress, icon);
			}
		});
	}

	// ---------------------------------------------------------------- 生命周期

	public void onPauseMethod() {
		// isRealTimeTrack stays set, so onResumeMethod can restart polling.
		Handler handler = iHistoryTrack.gethandle();
		if (handler != null)
			handler.removeCallbacks(realTimeRunnable);
	}

	public void onResumeMethod() {
		Handler handler = iHistoryTrack.gethandle();
		if (isRealTimeTrack && handler != null) {
			// Removing before posting keeps a single polling chain running.
			handler.removeCallbacks(realTimeRunnable);
			handler.post(realTimeRunnable);
		}
	}

	public void onStopMethod() {
		onPauseMethod();
	}

	/** 停掉实时追踪、查询超时和两个回放步骤，关闭弹窗 */
	public void onDistoryMethod(Runnable map_runnable, Runnable realTime_runnable) {
		// Clearing the flag and the token makes any reply that lands later a no-op.
		isRealTimeTrack = false;
		queryToken = null;
		Handler handler = iHistoryTrack.gethandle();
		if (handler != null) {
			// Null entries are skipped, such as queryTimeout before the first query.
			for (Runnable r : new Runnable[] { map_runnable, realTime_runnable, realTimeRunnable, queryTimeout })
				if (r != null)
					handler.removeCallbacks(r);
		}
		// Either popup may never have been created.
		if (pop_time != null)
			pop_time.dismiss();
		if (driving_pop != null)
			driving_pop.dismiss();
	}

	public void onKeyBackMethod(Runnable map_runnable, Runnable realTime_runnable) {
		onDistoryMethod(map_runnable, realTime_runnable);
	}

	// ---------------------------------------------------------------- 工具

	private void notifyText(int resId) {
		CEXContext.getNotifyManager().showNotifyMessage(NotifyManager.TYPE_INFO, mActivity.getString(resId),
				NotifyManager.SHOWTIME_SHORT);
	}

	/** yyMMddHHmmss（UTC）转成本地时间 yyyy-MM-dd HH:mm:ss；其他文字原样返回 */
	static String formatTime(String time) {
		// Strict parsing rejects out-of-range fields such as month 13; the result is formatted in
		// the device's default time zone.
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		utc.setLenient(false);
		try {
			// Null, a length other than 12, or text that does not parse comes back unchanged; for
			// example, null returns null.
			if (time != null && time.length() == 12)
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(utc.parse(time));
		} catch (ParseException e) {
		}
		return time;
	}
}
