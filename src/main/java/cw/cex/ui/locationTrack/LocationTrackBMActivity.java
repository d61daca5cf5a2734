/*
 * Shows a vehicle on a map in three modes: its current position, a replay of a queried history
 * track, and a growing live-tracking trail. A LocationTrackManager instance handles queries,
 * dialogs and popups and is given this activity as its callback. Query results come in through
 * public methods that convert WGS84 latitude and longitude into map coordinates and store them in
 * parallel GeoPoint arrays and record lists. Replay and live tracking each run a background thread
 * that walks those arrays. Each step is posted as a runnable to the static main-thread handler,
 * with a wait of sleepNum × 100 ms between points. The play toggle, stop and speed buttons steer
 * that thread through the shared fields isStop and sleepNum, and through notify on the thread
 * object, which is also the monitor it waits on.
 */
package cw.cex.ui.locationTrack;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.cwits.cex.module.R;

import cw.cex.data.NotifyManager;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.CarCoordinate;
import cw.cex.integrate.HistoryTrackData;
import cw.cex.integrate.IStatistics;
import cw.cex.integrate.MileageFuelForDayData;
import cw.cex.ui.multiuser.IMuiltUserListener;
import cw.cex.ui.multiuser.MuiltManageActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The activity is handed to its LocationTrackManager in onCreate. It also registers itself as a
 * multi-user listener, so its public methods can be called from outside this class.
 */
public class LocationTrackBMActivity extends MapActivity implements View.OnClickListener, IMuiltUserListener,
		ILocationTrackInterface {
	private static final int DATEPICKER_START = 1;// 开始日期“，弹出dialog的ID根据弹出顺序”
	private static final int DATEPICKER_END = 2;// 结束日期“，弹出dialog的ID根据弹出顺序”

	private static final int TIMEPICKER_START = 3;// 开始时间“，弹出dialog的ID根据弹出顺序”
	private static final int TIMEPICKER_END = 4;// 结束时间“，弹出dialog的ID根据弹出顺序”

	private static final int NOTICE_TIMEMUSTBEFORE = 5;//结束日期必须在开始日期之后
	/**
	 * These dialog ids are passed to showDialog, either directly or through dialogShow.
	 * onCreateDialog maps each one to a builder on the manager.
	 */
	private static final int NOTICE_CHANGGETOCARCOORDINATE = 6;
	private static final int NOTICE_CHANGETOCAR = 8;
	private static final int NOTICE_CHANGETOHISTORY = 9;
	private static final int NOTICE_CHANGETOREATIME = 10;

	/**
	 * These are the row-map keys for getSimpleAdapter. Each key is bound, in the same order, to
	 * one text view of the mileagefuel_list row layout.
	 */
	private static final String FIRST_COLUMN = "1";
	private static final String SECOND_COLUMN = "2";
	private static final String FIVTH_COLUMN = "5";
	private static final String SIXTH_COLUMN = "6";
	private static final String SEVENTH_COLUMN = "7";

	/**
	 * Result codes checked in onActivityResult. RESULT_PLAY_BM is also passed to the manager's
	 * btnDataListener.
	 */
	private static final int RESULT_PLAY_BM = 14;
	private static final int RESULT_BACK_BM = 15;

	private PopupWindow pop_time;
	private Dialog dialog;

	private TextView tvShow;
	private ImageButton btnManage;
	/**
	 * Live-tracking trail, rebuilt by getCarCoordinateList. Both arrays receive the same converted
	 * point, and the drawing code chooses one by the map's satellite flag.
	 */
	private GeoPoint[] carArrMapMode, carArrSatelliteMode;

	private ProgressBar realTimeTrackProg;
	private ImageButton btnBack;
	private IStatistics iStatistics;

	/**
	 * The current playback thread. Its run body waits on the thread object itself, so
	 * synchronized(thread){thread.notify();} on the UI side cuts a pending wait short.
	 */
	private Thread thread;
	private MapView mMapView;
	private MapController mMapController;
	/**
	 * mGeoPoint holds raw WGS84 values in millionths of a degree. mNewGeoPotint is the converted
	 * start-up centre, which historyTrackFinish reuses when a query returns no track.
	 */
	private GeoPoint mGeoPoint, mNewGeoPotint;
	MyItemizedOverlay myItemizedOverlay;
	private PopItemizedOverlay popItemizedOverlay;
	/**
	 * This is the MapView's own overlay list. Changes made here take effect at the next redraw,
	 * and overlays draw in list order.
	 */
	private List<Overlay> overlays;

	/**
	 * The latest step posted by each playback thread. It is kept so the next step can cancel one
	 * not yet run, and so the manager can remove it on back and on destroy.
	 */
	private Runnable realTimeMap_runnable, map_runnable;
	

	/**
	 * Copies of the live fixes, index-aligned with carArrMapMode and carArrSatelliteMode.
	 */
	private List<CarCoordinate> carLocationDataList;
	/**
	 * Records behind the bad-behaviour markers and the summary that showMoreInfo displays. Replay
	 * reuses this list.
	 */
	private List<MileageFuelForDayData> historyDatas;
	/**
	 * Index-aligned with pointArrMapMode and pointArrSatelliteMode: entry i gives the time, speed
	 * and direction of point i.
	 */
	private ArrayList<HistoryTrackData> historyTrackDatas;

	private TableRow tableRowControl;
	private GeoPoint[] pointArrSatelliteMode, pointArrMapMode;
	private LocationTrackManager historyManager;// 事件控制管理类
	private ImageView ic_realTime_track;
	private ToggleButton togBtn, togBtnPlay;

	/**
	 * Static handler bound to the main thread. It is set to null in onDestroy and on Back, after
	 * which the playback threads' null checks stop them from posting.
	 */
	private static Handler mHandler;
	/**
	 * When true, the playback thread stops waiting between points and runs through the rest at
	 * once. It also tells the play toggle to restart from the first point instead of resuming.
	 */
	private boolean isStop = false;
	private boolean isHistoryTrackShow = false;

	/**
	 * sleepNum is the wait per point in 100 ms units, read by the thread at each step. sleepTag
	 * keeps the chosen speed while sleepNum holds 99999 for pause. showSleep is the figure shown
	 * as the speed. For example, starting at 6/6/3, one fast-forward gives 4/4/4, which is 400 ms
	 * per point.
	 */
	private int sleepNum, sleepTag, showSleep;

	private Runnable updateRunnable;
	private BMapManager mBMapMan = null;
	/**
	 * Set by carCoodinateChanage. It picks the moving or stopped marker used by that method and by
	 * RealTimePlay.
	 */
	boolean isNewPos = false;
	/**
	 * Gains one fix per live-tracking update and is never trimmed here, so the live trail is
	 * always rebuilt from every fix so far.
	 */
	private List<CarCoordinate> locationPointList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.historytrack_bm);// 设置主页面
		CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).getCarCoordinate();
		// onStop and onDestroy remove this registration, and onResume adds it again.
		MuiltManageActivity.addListener(this);
		// The manager must exist and hold this callback before inni runs, because inni calls into
		// it.
		historyManager = new LocationTrackManager();
		historyManager.setIHistoryTrackInterface(LocationTrackBMActivity.this);
		inni();// 数据初始化
		btnManage = (ImageButton) findViewById(R.id.btn_manage_muiltuser);
		btnManage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMuiltUserWindow();
			}
		});
	}
	// 数据初始化
	private void inni() {
		// The map manager must be initialised and started before initMapActivity hands it to the
		// base class. Until then the MapView is not ready for use.
		mBMapMan = new BMapManager(getApplication());
		mBMapMan.init("YOUR_BAIDU_MAP_KEY", null);
		mBMapMan.start();
		super.initMapActivity(mBMapMan);
		historyManager.init_pop(LocationTrackBMActivity.this, this);

		historyTrackDatas = new ArrayList<HistoryTrackData>();
		historyDatas = new ArrayList<MileageFuelForDayData>();
		carLocationDataList = new ArrayList<CarCoordinate>();
		locationPointList = new ArrayList<CarCoordinate>();
		realTimeTrackProg = (ProgressBar) findViewById(R.id.realTrackProg);
		realTimeTrackProg.setVisibility(View.INVISIBLE);
		ic_realTime_track = (ImageView) findViewById(R.id.ic_realTime_track);
		tvShow = (TextView) findViewById(R.id.tvShow);
		tvShow.setShadowLayer(3, 3, 3, Color.GRAY);

		historyManager.initViewaandButton(LocationTrackBMActivity.this, this);
		historyManager.initBtnHome(LocationTrackBMActivity.this, R.id.historytrack_baidu_linear);

		((TextView) findViewById(R.id.TextTitle)).setText(getResources().getString(R.string.parking_track));

		// 初始化地图
		mMapView = (MapView) findViewById(R.id.MapView02);
		overlays = mMapView.getOverlays();
		mMapController = mMapView.getController();

		mMapView.setEnabled(true);
		// 设置启用内置的缩放控件
		mMapView.setClickable(true);
		mMapView.setBuiltInZoomControls(true);

		// 默认经纬度，若有上次保存的位置则使用该位置
		double p[] = { 113.941117, 22.55585 };
		// The saved position is two ints in millionths of a degree: last[0] is latitude and
		// last[1] is longitude. p holds longitude at index 0 and latitude at index 1. For example,
		// {22555850, 113941117} becomes p = {113.941117, 22.55585}. If either value is 0, the
		// default is kept.
		int[] last = historyManager.getLastSavedLatLong();
		if (last[0] != 0 && last[1] != 0) {
			p[1] = last[0] / 1000000D;
			p[0] = last[1] / 1000000D;
		}

		// Goes back to millionths of a degree, e.g. 22.55585 gives 22555850.
		mGeoPoint = new GeoPoint((int) (p[1] * 1000000), (int) (p[0] * 1000000));
		// 插入百度坐标系的算法
		mNewGeoPotint = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(mGeoPoint));
		mMapController.setCenter(mNewGeoPotint);

		mMapController.animateTo(mNewGeoPotint);
		mMapController.setZoom(14);// 设置地图缩放级别
		// --用给定的Drawable,创建Itemozedoverlay
		myItemizedOverlay = new MyItemizedOverlay(getResources().getDrawable(R.drawable.map_mark_stop), this);

		OverlayItem overlayitem = new OverlayItem(mNewGeoPotint, getResources().getString(R.string.location_ok),
				getResources().getString(R.string.morenweizhi));
		// --向Drawable添加item
		myItemizedOverlay.addOverlay(overlayitem);
		// --在MapView中添加ItemizedOverlay
		overlays.add(myItemizedOverlay);
		// The default speed is 600 ms per point, shown to the user as 3.
		sleepNum = 6;
		sleepTag = sleepNum;
		showSleep = 3;
		tvShow.setText(showSleep + getString(R.string.X));
		// 设置地图显示类型
		togBtn = (ToggleButton) findViewById(R.id.togBtn);
		// Checked means satellite mode. The background shows the mode a press would switch to.
		if (mMapView.isSatellite()) {
			togBtn.setChecked(true);
			togBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_mode));
		} else {
			togBtn.setChecked(false);
			togBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.satellite_mode));
		}
		togBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					mMapView.setSatellite(false);
					togBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.satellite_mode));

				} else {
					mMapView.setSatellite(true);
					togBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_mode));
				}

			}
		});

		/* 实例化启动点击按钮 */
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		// 设置按钮的监听事件
		btnBack.setOnClickListener(this);// 返回按钮
		iStatistics = CEXContext.getIStatistics(CEXContext.getCurrentCexNumber());

		// One bubble overlay shared by every marker. It is not added to overlays here;
		// carCoodinateChanage and MyItemOverLay.onTap add it.
		popItemizedOverlay = new PopItemizedOverlay(getResources().getDrawable(R.drawable.map_mark), this);
		historyManager.initDetailPopu(this);
		mHandler = new Handler();
		// Posted by the history thread after its last point. The isStop guard makes the summary
		// show at most once per run. Checking the toggle gives the paused look, so the next press
		// of play, with isStop true, restarts from the first point.
		updateRunnable = new Runnable() {
			public void run() {
				if (!isStop) {
					isStop = true;
					historyManager.showMoreInfo(historyDatas, LocationTrackBMActivity.this);

				}
				togBtnPlay.setChecked(true);
			}
		};

	}

	@Override
	protected void onPause() {
		historyManager.onPauseMethod();
		super.onPause();
		iStatistics.setOnPause(this);
	}

	@Override
	protected void onResume() {
		// mBMapMan is null only after onDestroy.
		if (mBMapMan != null) {
			mBMapMan.start();
		}
		historyManager.onResumeMethod();
		MuiltManageActivity.addListener(this);
		super.onResume();
		iStatistics.setOnResume(this);
	}

	@Override
	protected void onStop() {
		historyManager.onStopMethod();
		
		MuiltManageActivity.removeListener(this);
		super.onStop();
	}

	

	@Override
	protected void onDestroy() {
		// Releases the map manager first, then empties the overlay list so no overlay is drawn
		// again.
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}
		if (mMapView != null) {
			mMapView.removeAllViews();
			if (overlays != null && overlays.size() != 0) {
				overlays.remove(myItemizedOverlay);
				overlays.clear();
			}
		}
		// Hands the latest step runnables to the manager for removal before the handler reference
		// is dropped below.
		historyManager.onDistoryMethod(map_runnable, realTimeMap_runnable);
		// Ends a playback thread that still waits, e.g. one left paused.
		if (thread != null) {
			thread.interrupt();
		}
		if (mHandler != null && updateRunnable != null) {
			mHandler.removeCallbacks(updateRunnable);
		}
		// A playback thread still running after this point finds a null handler and posts nothing
		// more.
		mHandler = null;
		MuiltManageActivity.removeListener(this);
		if (togBtn != null) {
			togBtn.setChecked(false);
		}
		super.onDestroy();
	}

	public void onClick(View v) {
		int id = v.getId();
		// Passes the current isHistoryTrackShow and tableRowControl, so the manager sees whether a
		// replay is on screen.
		if (id == R.id.btnGetPosition) { // 获取位置
			historyManager.btnGetLocation(this, LocationTrackBMActivity.this, mHandler, isHistoryTrackShow,
					tableRowControl);
		} else if (id == R.id.btnBack) { // 返回上一页。
			finish();
		} else if (id == R.id.btnHome) {
		} else if (id == R.id.e_date // 结束日期。
				|| id == R.id.i_date) { // 开始日期。
			// Both date fields open the DATEPICKER_START dialog. Activity calls onCreateDialog
			// only the first time an id is shown and reuses that dialog afterwards.
			showDialog(DATEPICKER_START);
		} else if (id == R.id.e_time // 结束时间
				|| id == R.id.i_time) { // 开始时间
			showDialog(TIMEPICKER_START);
		} else if (id == R.id.btnQuery) { // 查询
			historyManager.queryHistory(this, mHandler, this, isHistoryTrackShow, historyTrackDatas);
		} else if (id == R.id.btnCancel) {
			historyManager.btnPop_timeCancle();
		} else if (id == R.id.btnChoose) {
			// 99999 × 100 ms makes the playback thread's next wait last about 10,000 s, so it
			// holds until notified.
			historyManager.btnChoose(this, togBtnPlay, LocationTrackBMActivity.this, isHistoryTrackShow);
			sleepNum = 99999;
		} else if (id == R.id.btnData) {
			historyManager.btnDataListener(this, this, togBtnPlay, RESULT_PLAY_BM, historyTrackDatas);
		} else if (id == R.id.btnStop) {
			// isStop is set before the thread is woken, so the woken loop does not wait again and
			// runs through the remaining points. setChecked(true) runs the toggle listener, which
			// shows the play icon. This branch needs a loaded track, because pointArrSatelliteMode
			// and thread are read.
			isStop = true;

			togBtnPlay.setChecked(true);
			mMapController.setCenter(pointArrSatelliteMode[pointArrSatelliteMode.length - 1]);
			mMapController.animateTo(pointArrSatelliteMode[pointArrSatelliteMode.length - 1]);
			synchronized (thread) {
				thread.notify();
			}
			historyManager.showMoreInfo(historyDatas, this);
		} else if (id == R.id.btnRew) {
			// Slower: each press adds 200 ms per point, up to sleepTag 10 (1000 ms, shown as 1).
			// While paused, sleepNum only moves within its large value, and play replaces it with
			// sleepTag.
			if (sleepTag < 10) {
				sleepNum += 2;
				sleepTag += 2;
				showSleep=showSleep-1;
				tvShow.setText(showSleep + getString(R.string.X));
			}
		} else if (id == R.id.btnFf) {
			// Faster: each press removes 200 ms, down to sleepTag 2 (200 ms, shown as 5).
			if (sleepTag > 2) {
				sleepNum -= 2;
				sleepTag -= 2;
				showSleep=showSleep+1;
				tvShow.setText(showSleep + getString(R.string.X));
			}
		} else if (id == R.id.btnRealtime_track) { // 实时追踪
			historyManager.btnrealtimetrack(this, ic_realTime_track, realTimeTrackProg, isHistoryTrackShow);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This switches on resultCode, not requestCode, so any launched activity returning 14 or
		// 15 triggers these branches.
		switch (resultCode) {
		case RESULT_PLAY_BM:
			// isStop is set first so that unchecking the toggle takes the listener's restart
			// branch. Replay then begins again from the first point, with the bad-behaviour
			// markers, if the toggle was checked.
			isStop = true;
			tableRowControl.setVisibility(View.VISIBLE);
			togBtnPlay.setChecked(false);
			isHistoryTrackShow = true;
			break;
		case RESULT_BACK_BM:
			// Only while a replay is still running: unchecking makes the listener restore the
			// speed and notify the waiting thread.
			if (!isStop) {
				togBtnPlay.setChecked(false);
			}
			break;
		}
	}

	/**
	 * 根据Dialog的ID动态建立不同相应的Dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog field keeps the last dialog built here, and that value is what is returned.
		switch (id) {
		case DATEPICKER_START:// 开始日期
			dialog = historyManager.dataPickerStart(this);
			break;
		case DATEPICKER_END:// 结束日期。
			dialog = historyManager.datePickerEnd(this);
			break;
		case TIMEPICKER_START:
			dialog = historyManager.timePickerStart(this);
			break;
		case TIMEPICKER_END:
			dialog = historyManager.timePickerEnd(this);
			break;
		case NOTICE_TIMEMUSTBEFORE:
			dialog=historyManager.noticeTimeMustBefore(this);
			break;
		case NOTICE_CHANGGETOCARCOORDINATE:
			dialog = historyManager.notice_trackToCarCoodinate(this, LocationTrackBMActivity.this);
			break;
		case NOTICE_CHANGETOCAR:
			dialog = historyManager.realTimeToCarCoodinate(this, LocationTrackBMActivity.this, mHandler);
			break;
		case NOTICE_CHANGETOHISTORY:
			dialog = historyManager.changeToHistoryTrack(this, this);
			break;
		case NOTICE_CHANGETOREATIME:
			dialog = historyManager.changeToRealtime(this, realTimeTrackProg, ic_realTime_track);

		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops the pending map steps and the summary runnable, then drops the handler before
		// the base class finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			historyManager.onKeyBackMethod(map_runnable, realTimeMap_runnable);
			if (mHandler != null && updateRunnable != null) {
				mHandler.removeCallbacks(updateRunnable);
			}
			mHandler = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showMuiltUserWindow() {

		Intent intent = new Intent(this, MuiltManageActivity.class);

		startActivity(intent);
	}

	public void requestUserLogin(String username) {

	}

	public void requestUserRememberPassword(String username, boolean bIsRemberPassword) {

	}

	public void requestDefaultUser(String username) {
		// 更新默认车辆
		CEXContext.getCarCoordinate(username).getCarCoordinate();
		// Switching vehicles sets isStop so any playback stops waiting, then removes every overlay
		// from the map.
		isStop = true;
		overlays.clear();
		mMapView.invalidate();
	}

	/** -----------------------历史轨迹相关 由轨迹点组成的经纬度 */
	public void getHistoryTrackPoint(List<MileageFuelForDayData> historyTrackData) {
		// Null or empty input leaves the previous arrays and historyTrackDatas as they were.
		if (historyTrackData == null || historyTrackData.size() == 0) {
			return;
		}
		// Three structures of equal length are built, and index i refers to the same fix in each
		// of them.
		pointArrSatelliteMode = new GeoPoint[historyTrackData.size()];
		pointArrMapMode = new GeoPoint[historyTrackData.size()];
		historyTrackDatas.clear();
		for (int i = 0; i < historyTrackData.size(); i++) {
			HistoryTrackData data = new HistoryTrackData();
			data.setTrackTime(historyTrackData.get(i).getTime());
			data.setTrackLatitude(historyTrackData.get(i).getLatitude());
			data.setTrackLongitude(historyTrackData.get(i).getLongitude());
			data.setTrackSpeed(historyTrackData.get(i).getSpeed());
			data.setTrackDirection(historyTrackData.get(i).getDirection());
			data.setTrackElevation(historyTrackData.get(i).getAltitude());
			historyTrackDatas.add(data);
			// Degrees become millionths by truncation, e.g. 22.5558509 gives 22555850.
			GeoPoint gPoint = new GeoPoint((int) (historyTrackData.get(i).getLatitude() * 1e6), (int) (historyTrackData
					.get(i).getLongitude() * 1e6));
			pointArrMapMode[i] = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(gPoint));
			pointArrSatelliteMode[i] = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(gPoint));
		}
	}

	public ArrayAdapter<String> getTimeAdapter() {
		// Items for a spinner of track time choices, in the simple_spinner_item layout.
		String[] items = getResources().getStringArray(R.array.track_choose_times);
		return new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
	}

	public SimpleAdapter getSimpleAdapter(List<HashMap<String, Object>> list) {
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.mileagefuel_list, new String[] { FIRST_COLUMN,
				SECOND_COLUMN, FIVTH_COLUMN, SIXTH_COLUMN, SEVENTH_COLUMN }, new int[] { R.id.FirstText_m,
				R.id.SecondText_m, R.id.FifthText_m, R.id.SixthText_m, R.id.SeventhText_m });
		return adapter;
	}

	// 显示不良行为
	public void showBadBehavior(List<MileageFuelForDayData> tracklist) {

		// Adds one marker overlay for each record whose flag is 1 to 6. The flag picks the colour
		// and title, and the snippet is the record's time. Other flags are skipped. Overlays are
		// appended, so this must run after any call that clears the list.
		for (int i = 0; i < tracklist.size(); i++) {

			GeoPoint aPoint = new GeoPoint((int) (tracklist.get(i).getLatitude() * 1e6), (int) (tracklist.get(i)
					.getLongitude() * 1e6));
			GeoPoint newPoint = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(aPoint));
			if (tracklist.get(i).getDboFlag() == 1) {
				MyItemOverLay aLocationOverLay = new MyItemOverLay(getResources().getDrawable(R.drawable.red), this);
				OverlayItem aItem = new OverlayItem(newPoint, getResources().getString(R.string.slowdDown), tracklist
						.get(i).getTime());
				aLocationOverLay.addOverlay(aItem);
				overlays.add(aLocationOverLay);
			} else if (tracklist.get(i).getDboFlag() == 2) {
				MyItemOverLay aLocationOverLay = new MyItemOverLay(getResources().getDrawable(R.drawable.blue), this);
				OverlayItem aItem = new OverlayItem(newPoint, getResources().getString(R.string.speedUp), tracklist.get(
						i).getTime());
				aLocationOverLay.addOverlay(aItem);
				overlays.add(aLocationOverLay);
			} else if (tracklist.get(i).getDboFlag() == 3) {
				MyItemOverLay aLocationOverLay = new MyItemOverLay(getResources().getDrawable(R.drawable.green), this);
				OverlayItem aItem = new OverlayItem(newPoint, getResources().getString(R.string.quickTurn), tracklist
						.get(i).getTime());
				aLocationOverLay.addOverlay(aItem);
				overlays.add(aLocationOverLay);
			} else if (tracklist.get(i).getDboFlag() == 4) {
				MyItemOverLay aLocationOverLay = new MyItemOverLay(getResources().getDrawable(R.drawable.cambridge_blue), this);
				OverlayItem aItem = new OverlayItem(newPoint, getResources().getString(R.string.engineighrotation),
						tracklist.get(i).getTime());
				aLocationOverLay.addOverlay(aItem);
				overlays.add(aLocationOverLay);
			} else if (tracklist.get(i).getDboFlag() == 5) {
				MyItemOverLay aLocationOverLay = new MyItemOverLay(getResources().getDrawable(R.drawable.purple), this);
				OverlayItem aItem = new OverlayItem(newPoint, getResources().getString(R.string.mismatch), tracklist.get(
						i).getTime());
				aLocationOverLay.addOverlay(aItem);
				overlays.add(aLocationOverLay);
			} else if (tracklist.get(i).getDboFlag() == 6) {
				MyItemOverLay aLocationOverLay = new MyItemOverLay(getResources().getDrawable(R.drawable.yellow), this);
				OverlayItem aItem = new OverlayItem(newPoint, getResources().getString(R.string.overSpeed), tracklist
						.get(i).getTime());
				aLocationOverLay.addOverlay(aItem);
				overlays.add(aLocationOverLay);
			}

		}
	}

	// 打点显示历史轨迹
	public void showHistoryTrack() {
		// The track line is added before the moving marker, so the marker draws on top.
		final PlayOverLay playOverLay = new PlayOverLay(this);
		if (mMapView != null && overlays != null && overlays.size() != 0) {
			overlays.clear();
		}
		WholeLineOverLay wholeLineOverLay = new WholeLineOverLay();// 创建WholeLineOverLay对象
		overlays.add(wholeLineOverLay);
		overlays.add(playOverLay);
		// Ends the previous playback thread, which may still wait paused.
		if (thread != null) {
			thread.interrupt();
		}
		thread = new Thread() {

			@Override
			public void run() {
				// With no points the thread ends at once and never posts updateRunnable.
				if (pointArrSatelliteMode == null || pointArrMapMode.length == 0) {
					return;
				}
				for (int i = 0; i < pointArrSatelliteMode.length; i++) {
					// The loop index is copied into a final so each posted step marks its own
					// point.
					final int index = i;
					if (mHandler != null && map_runnable != null) {
						// Removing the step not yet run means a loop that outruns the UI, once
						// isStop is set, leaves only the newest step pending.
						mHandler.removeCallbacks(map_runnable);
					}
					map_runnable = new Runnable() {

						public void run() {
							playOverLay.nextIndex(index);

							// isOut tests the pixel position from the previous draw, so the map
							// pans when the last drawn marker has left the central area.
							if (playOverLay.isOut()) {
								mMapController.animateTo(playOverLay.curPoint);
							}
							mMapView.invalidate();
						}
					};

					if (mHandler != null && map_runnable != null) {
						mHandler.post(map_runnable);
					}
					synchronized (this) {
						try {
							if (!isStop) {
								// Waits sleepNum × 100 ms per point. The default 6 gives 600 ms;
								// the pause value 99999 gives about 10,000 s, which holds the loop
								// until something calls notify on this thread. When isStop is set,
								// the wait is skipped and the remaining points are stepped through
								// at once. An interrupt (a newer playback or onDestroy) ends it.
								wait(sleepNum * 100);
							}
						} catch (InterruptedException e) {
							return;
						}
					}
					// After the last point, the summary runnable is posted; any earlier copy is
					// removed first so it runs only once.
					if (i == pointArrSatelliteMode.length - 1) {
						try {
							if (mHandler != null) {
								mHandler.removeCallbacks(updateRunnable);
								mHandler.post(updateRunnable);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
		};
		thread.start();
	}

	/** ---------------------------实时追踪 */
	// 获取车辆的组成经纬度的list()
	public void getCarCoordinateList(List<CarCoordinate> carCoordinateList) {
		// Fresh arrays sized to the list replace the old ones. Each fix is copied, and its
		// position is converted as in getHistoryTrackPoint.
		carArrSatelliteMode = new GeoPoint[carCoordinateList.size()];
		carArrMapMode = new GeoPoint[carCoordinateList.size()];
		carLocationDataList.clear();

		for (int i = 0; i < carCoordinateList.size(); i++) {
			CarCoordinate carCoordinate = new CarCoordinate();
			carCoordinate.setAltitude(carCoordinateList.get(i).getAltitude());
			carCoordinate.setLatitude(carCoordinateList.get(i).getLatitude());
			carCoordinate.setLongitude(carCoordinateList.get(i).getLongitude());
			carCoordinate.setSpeed(carCoordinateList.get(i).getSpeed());
			carCoordinate.setOrientation(carCoordinateList.get(i).getOrientation());
			carCoordinate.setTime(carCoordinateList.get(i).getTime());
			carCoordinate.setPrecision(carCoordinateList.get(i).getPrecision());

			carLocationDataList.add(carCoordinate);

			GeoPoint gPoint = new GeoPoint((int) (carCoordinateList.get(i).getLatitude() * 1e6), (int) (carCoordinateList
					.get(i).getLongitude() * 1e6));
			carArrMapMode[i] = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(gPoint));
			carArrSatelliteMode[i] = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(gPoint));
		}
	}

	// 实时追踪
	public void showRealTimeCar(final int point) {
		Log.i("lxh", "\ufffd\ufffd\u02bc\u0579\u02be\ufffd\ucf23");
		// Works like showHistoryTrack, but for the live trail: a red line, the live marker, and
		// the car arrays.
		final RealTimePlay playOverLay = new RealTimePlay(this);
		overlays.clear();
		WholeLineCar wholeLineCar = new WholeLineCar();// 创建WholeLineOverLay对象
		overlays.add(wholeLineCar);
		overlays.add(playOverLay);
		// Ends the previous playback thread, which may still wait paused.
		if (thread != null) {
			thread.interrupt();
		}
		thread = new Thread() {

			@Override
			public void run() {
				// carCoodinateChanage passes the last index, so the loop runs once. Every step it
				// posts marks entry `point`.
				for (int i = point; i < carArrSatelliteMode.length; i++) {
					if (mHandler != null && realTimeMap_runnable != null) {
						mHandler.removeCallbacks(realTimeMap_runnable);
					}
					realTimeMap_runnable = new Runnable() {

						public void run() {
							playOverLay.nextIndex(point);

							if (playOverLay.isOut()) {
								mMapController.setCenter(playOverLay.curPoint);
								mMapController.animateTo(playOverLay.curPoint);
							}
							mMapView.invalidate();
						}
					};

					if (mHandler != null && realTimeMap_runnable != null) {
						mHandler.post(realTimeMap_runnable);
					}
					synchronized (this) {
						try {
							if (!isStop) {
								wait(sleepNum * 100);
							}
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		};
		thread.start();
	}

	public void carCoodinateChanage(CarCoordinate carCoordinate, String snippet, int callCount, boolean realtime_track,
			String time) {
		// Replaces every overlay with a single car marker plus the bubble. Nothing happens before
		// the MapView exists.
		if (mMapView != null) {
			if (overlays != null && overlays.size() != 0) {
				overlays.clear();
			}
			// The fix time is parsed as yyMMddHHmmss in UTC and its age compared with now. An age
			// of 300000 ms (5 minutes) counts as new; 900000 ms does not. If parsing fails,
			// isNewPos keeps its previous value.
			SimpleDateFormat sdfUTC = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
			sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date d;
			try {
				d = sdfUTC.parse(carCoordinate.getTime());
				// 10分钟内的定位视为新位置
				isNewPos = (new Date().getTime() - d.getTime()) < 600000;
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			
			mGeoPoint = new GeoPoint((int) (carCoordinate.getLatitude() * 1e6),
					(int) (carCoordinate.getLongitude() * 1e6));
			GeoPoint newPoint = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(mGeoPoint));
			if (mGeoPoint != null && newPoint != null) {
				mMapController.setCenter(newPoint);
				mMapController.animateTo(newPoint);
			}
			
			// Saves the raw WGS84 values, not the converted point, so inni can convert them again
			// at the next start.
			historyManager.setLastSavedLatLong(mGeoPoint.getLatitudeE6(), mGeoPoint.getLongitudeE6());

			myItemizedOverlay = new MyItemizedOverlay(getResources().getDrawable(
					isNewPos ? R.drawable.map_mark : R.drawable.map_mark_stop), this);
			try {
				myItemizedOverlay.addOverlay(new OverlayItem(newPoint, time, snippet));
				overlays.add(myItemizedOverlay);
				overlays.add(popItemizedOverlay);
				// Only one item was added, so the first item is the car. Focusing it and passing
				// it to the bubble overlay shows its time and text straight away.
				if (myItemizedOverlay.GeoList.size() != 0) {
					OverlayItem focusedItem = myItemizedOverlay.GeoList.get(0);
					myItemizedOverlay.setFocus(focusedItem);
					popItemizedOverlay.dismiss();
					popItemizedOverlay.addOverlay(focusedItem);
					// In live tracking each update adds one fix carrying the given time. The trail
					// is rebuilt and replayed only when callCount is 1 or more; at 0 the fix is
					// only stored.
					if (realtime_track) {
						CarCoordinate carData = new CarCoordinate();
						
						carData.setLatitude(carCoordinate.getLatitude());// 纬度
						carData.setAltitude(carCoordinate.getAltitude());// 海拔
						carData.setLongitude(carCoordinate.getLongitude());// 经度
						carData.setOrientation(carCoordinate.getOrientation());// 方位
						
						carData.setPrecision(carCoordinate.getPrecision());// HDOP

						carData.setTime(time);// 時間
						carData.setSpeed(carCoordinate.getSpeed());// 速度

						if (carData != null) {
							locationPointList.add(carData);
						}
						if (locationPointList != null && locationPointList.size() > 0 && callCount >= 1) {
							getCarCoordinateList(locationPointList);
							mMapController.setCenter(carArrSatelliteMode[carArrSatelliteMode.length - 1]);
							mMapController.animateTo(carArrSatelliteMode[carArrSatelliteMode.length - 1]);
							showRealTimeCar(carArrSatelliteMode.length - 1);
						}
					} else {
						// Without live tracking the map just animates to the single car marker.
						mMapController.animateTo(focusedItem.getPoint());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void historyTrackFinish(ArrayList<MileageFuelForDayData> track, List<MileageFuelForDayData> list,
			float[] mileageFuel, int[] driverBehavior, boolean timeout, Button btnData) {
		// A timed-out query changes nothing.
		if (!timeout) {
			// Order matters here. Points are built before pointArrSatelliteMode[0] is read.
			// Markers are added after showHistoryTrack, which clears the overlays.
			if (track.size() != 0) {
				isStop = false;

				// tableRowControl is looked up here. cancle_HistoryTrack and onActivityResult use
				// it later, so they depend on this having run.
				tableRowControl = (TableRow) findViewById(R.id.tableRowControl);
				tableRowControl.setVisibility(View.VISIBLE);
				// The listener is registered before setChecked(false). Because isStop was just
				// cleared, a change from checked runs the resume branch, which restores sleepNum
				// from sleepTag.
				initTogBtnPlay();
				togBtnPlay.setChecked(false);
				isHistoryTrackShow = true;
				btnData.setVisibility(View.VISIBLE);
				findViewById(R.id.track_data_icon).setVisibility(View.VISIBLE);
				getHistoryTrackPoint(track);
				mMapController.setCenter(pointArrSatelliteMode[0]);
				mMapController.animateTo(pointArrSatelliteMode[0]);
				showHistoryTrack();
				showBadBehavior(list);
				// Kept for the summary in updateRunnable and for redrawing the markers on replay.
				historyDatas = list;
			} else {
				// With no track, a message appears only if the behaviour list is empty too. The
				// default marker is then added on top of whatever is drawn, and the track records
				// are emptied.
				if (list == null || list.size() == 0) {
					CEXContext.getNotifyManager().showNotifyMessage(NotifyManager.TYPE_INFO,
							getString(R.string.no_historyData), NotifyManager.SHOWTIME_SHORT);
				}
				if (mNewGeoPotint != null) {
					mMapController.setCenter(mNewGeoPotint);
					mMapController.animateTo(mNewGeoPotint);
					// --用给定的Drawable,创建Itemozedoverlay
					myItemizedOverlay = new MyItemizedOverlay(getResources().getDrawable(R.drawable.map_mark), this);
					OverlayItem overlayitem = new OverlayItem(mNewGeoPotint, "", "");
					// --向Drawable添加item
					myItemizedOverlay.addOverlay(overlayitem);
					// --在MapView中添加ItemizedOverlay
					overlays.add(myItemizedOverlay);
					historyTrackDatas.clear();
				}
			}
		}
	}

	public void cancelReatime_track(PopupWindow pop_time) {

		// isStop makes the live thread skip its waits. Clearing the overlays removes its line and
		// marker, so its remaining steps draw nothing.
		isStop = true;
		clearOverlay();
		realTimeTrackProg.setVisibility(View.INVISIBLE);
		ic_realTime_track.setImageResource(R.drawable.switch_off);
		if (pop_time != null && pop_time.isShowing()) {
			pop_time.dismiss();
		}

	}

	public void cancle_HistoryTrack(PopupWindow driving_pop, Button btnData) {
		// isStop is set before the toggle is checked, so the listener only swaps the icon and sets
		// sleepNum, and the thread runs out without waiting. The pop_time that is dismissed is the
		// field, not a parameter.
		isStop = true;

		clearOverlay();
		tableRowControl.setVisibility(View.GONE);
		togBtnPlay.setChecked(true);
		isHistoryTrackShow = false;

		btnData.setVisibility(View.INVISIBLE);

		findViewById(R.id.track_data_icon).setVisibility(View.INVISIBLE);
		if (pop_time != null && pop_time.isShowing()) {
			pop_time.dismiss();
		}
		if (driving_pop != null && driving_pop.isShowing()) {
			driving_pop.dismiss();
		}
	}

	public void dialogShow(int id) {
		// Lets the manager open the dialogs defined in onCreateDialog by id.
		showDialog(id);

	}

	public void clearOverlay() {
		// Also removes the shared bubble and the car marker, not only the track overlays.
		overlays.clear();
		mMapView.invalidate();
	}

	public Handler gethandle() {
		// Returns null after onDestroy or Back.
		return mHandler;
	}


	
	/** ---------------------------轨迹回放 */
	class WholeLineOverLay extends Overlay {

		GeoPoint pointArr[];

		// 绘制出所有标识点的轨迹
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			super.draw(canvas, mapView, shadow);

			// The source array is chosen at every draw, so switching satellite mode takes effect
			// at the next redraw.
			if (!mapView.isSatellite()) {
				pointArr = pointArrMapMode;
			} else {
				pointArr = pointArrSatelliteMode;
			}
			Paint paint = new Paint();
			paint.setColor(Color.GREEN);
			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(6);

			Projection projection = mapView.getProjection();
			Path path = new Path();
			// n points give n−1 segments, each drawn as its own subpath. With zero or one point
			// the path is empty and nothing is drawn.
			for (int i = 0; i < pointArr.length - 1; i++) {
				GeoPoint geo1 = pointArr[i];
				GeoPoint geo2 = pointArr[i + 1];

				Point point1 = new Point();
				projection.toPixels(geo1, point1);
				path.moveTo(point1.x, point1.y);
				Point point2 = new Point();
				projection.toPixels(geo2, point2);
				path.lineTo(point2.x, point2.y);
			}
			canvas.drawPath(path, paint);
			return true;
		}
	}

	/**
	 * Moving marker for history replay. The posted step sets the index, and draw projects that
	 * point to pixels, stores it in p for isOut, and has the manager draw the marker with its
	 * time, direction and speed.
	 */
	class PlayOverLay extends Overlay {

		/**
		 * At -1, draw shows nothing until the first step arrives.
		 */
		private int currentIndex = -1;
		private GeoPoint[] pointArr;
		private GeoPoint curPoint;
		private Point p;
		private Context context;

		public PlayOverLay(Context context) {

			this.context = context;
		}

		public void nextIndex(int nextIndex) {
			currentIndex = nextIndex;
		}

		/**
		 * The point counts as out when it leaves the central three-fifths of the screen. On a
		 * 480×800 display, x must stay within 96 to 384 and y within 160 to 640. Before the first
		 * draw, p is null and the result is false.
		 */
		public boolean isOut() {
			boolean isOutMapView = false;
			Display display = getWindowManager().getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			if (p != null
					&& (screenWidth * 4 / 5 < p.x || screenWidth / 5 > p.x || screenHeight * 4 / 5 < p.y || screenHeight / 5 > p.y)) {
				isOutMapView = true;
			}
			return isOutMapView;
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			super.draw(canvas, mapView, shadow);
			if (mapView != null && !mapView.isSatellite()) {
				pointArr = pointArrMapMode;
			} else {
				pointArr = pointArrSatelliteMode;
			}
			// 被选中的item的圆点图标
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.map_mark);
			if (mapView != null) {
				if (mapView != null) {
					Projection projection = mapView.getProjection();
					// An index outside the current array draws nothing and returns false.
					if (currentIndex == -1 || currentIndex >= pointArr.length) {
						return false;
					}
					curPoint = pointArr[currentIndex];
					p = new Point();
					projection.toPixels(curPoint, p);
				}
				// Safe to index because historyTrackDatas and the point arrays are built together
				// with the same length.
				String time = historyTrackDatas.get(currentIndex).getTrackTime();
				float direction = historyTrackDatas.get(currentIndex).getTrackDirection();
				int speed = (int) historyTrackDatas.get(currentIndex).getTrackSpeed();
				historyManager.drawRealtimePopu(context, time, direction, speed, canvas, speed, p, bmp);
				return true;
			}

			return false;
		}
	}

	// 打点
	class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

		/**
		 * The items shown. size and createItem read from this list.
		 */
		private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();

		public MyItemizedOverlay(Drawable defaultMarker, Context mcontext) {
			// boundCenterBottom anchors the marker's bottom centre on its point.
			super(boundCenterBottom(defaultMarker));
		}

		@Override
		protected OverlayItem createItem(int i) {

			return GeoList.get(i);
		}

		@Override
		public int size() {

			return GeoList.size();
		}

		@Override
		protected boolean onTap(int i) {
			// A tapped item replaces the bubble's content and is centred on the map.
			popItemizedOverlay.dismiss();
			OverlayItem focusedItem = GeoList.get(i);
			setFocus(focusedItem);
			popItemizedOverlay.addOverlay(focusedItem);
			mMapController.setCenter(focusedItem.getPoint());
			mMapController.animateTo(focusedItem.getPoint());
			return true;
		}

		/**
		 * populate runs after every add so the base class reads size and createItem again. A null
		 * item is ignored.
		 */
		public void addOverlay(OverlayItem overlay) {
			if (overlay != null) {
				GeoList.add(overlay);
				populate();
			}

		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			// super returns true only when an item was hit, and that item's tap has already been
			// handled. A miss closes the bubble. Returning true always consumes the tap.
			boolean tappedOne = super.onTap(pt, mapView);
			if (!tappedOne) {
				popItemizedOverlay.dismiss();
			}
			return true;
		}

	}

	// 弹出对话框
	class PopItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		// 用MapView 和GeoPoint 构建多点数据 X 和 Y ，用于定位View在Mapview上的位置
		Context mContext;
		LinearLayout mPopView;
		TextView tvTitle;
		TextView tvMsg;
		/**
		 * The marker's height, used to lift the bubble so it sits above the pin.
		 */
		int height;
		
		OverlayItem mOverlayItem;
		Paint        mPaint;

		@Override
		protected OverlayItem createItem(int arg0) {
			return mOverlayItem;
		}

		@Override
		public int size() {
			// Reporting 0 items stops the base class from drawing or hit-testing anything. The
			// draw override below renders mOverlayItem directly instead.
			return 0;
		}

		public PopItemizedOverlay(Drawable defaultMarker, Context context) {
			super(boundCenterBottom(defaultMarker));
			
			mContext = context;
			mPopView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.history_detail_pop, null);
			tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
			tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			height = defaultMarker.getIntrinsicHeight();
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			// Draws only while a bubble is set, at the item's pixel position, with the bounds set
			// in addOverlay.
			if (mOverlayItem != null) {
				Projection projection = mapView.getProjection();
				Point point = projection.toPixels(mOverlayItem.getPoint(), null);
				drawAt(canvas, mOverlayItem.getMarker(0), point.x, point.y, false);
			}

		}

		public void addOverlay(OverlayItem overlay) {
			if (overlay != null) {
				tvTitle.setText(overlay.getTitle());
				tvMsg.setText(overlay.getSnippet());
				mPopView.setDrawingCacheEnabled(true);
				// Measuring with UNSPECIFIED gives the view its natural size. Layout and the
				// drawing cache then turn it into a bitmap.
				mPopView.measure(
				    View.MeasureSpec.makeMeasureSpec(0,
				    View.MeasureSpec.UNSPECIFIED), 
				    View.MeasureSpec.makeMeasureSpec(0, 
				    View.MeasureSpec.UNSPECIFIED));
				mPopView.layout(0, 0,
				    mPopView.getMeasuredWidth(),
				    mPopView.getMeasuredHeight());
				mPopView.buildDrawingCache();
				Bitmap bitmap = mPopView.getDrawingCache();
				Drawable d = new BitmapDrawable(bitmap);
				// For example, a 200×80 bitmap with height 40 gets bounds (−100, −120, 100, −40):
				// centred horizontally, with its bottom edge 40 px above the point.
				d.setBounds(-bitmap.getWidth() / 2, -bitmap.getHeight() - height,
				    bitmap.getWidth() / 2, -height);
				// A new item at the same point carries the bitmap as its marker, so the title and
				// snippet are shown only inside the image.
				mOverlayItem=new OverlayItem(overlay.getPoint(),"","");
				mOverlayItem.setMarker(d);
				populate();
			}
		}

		public void dismiss() {
			// Clearing the item hides the bubble. setLastFocusedIndex(-1) makes the next tap on
			// the same marker count as new.
			mOverlayItem = null;
			mPopView.setDrawingCacheEnabled(false);
			setLastFocusedIndex(-1);
			populate();
		}

	}

	// 不良行为标记点
	class MyItemOverLay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> GeoPointList = new ArrayList<OverlayItem>();

		private Context mContext;
		LinearLayout mPopView;
		TextView tvTitle;
		TextView tvMsg;

		public MyItemOverLay(Drawable defaultMarker, Context context) {
			super(boundCenterBottom(defaultMarker));
			mContext = context;

		}

		@Override
		protected OverlayItem createItem(int i) {
			return GeoPointList.get(i);
		}

		@Override
		public int size() {
			return GeoPointList.size();
		}

		@Override
		public boolean onTap(final int i) {
			// A new view is inflated on each tap. The bubble on screen is rendered from
			// popItemizedOverlay's own view, filled by its addOverlay.
			mPopView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.history_detail_pop, null);
			tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
			tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);
			tvTitle.setText(GeoPointList.get(i).getTitle());
			tvMsg.setText(GeoPointList.get(i).getSnippet());
			popItemizedOverlay.dismiss();
			OverlayItem focusedItem = GeoPointList.get(i);
			setFocus(focusedItem);
			popItemizedOverlay.addOverlay(focusedItem);
			// Removing and adding again moves the bubble to the end of the list, so it draws above
			// every marker and is never added twice.
			overlays.remove(popItemizedOverlay);
			overlays.add(popItemizedOverlay);
			return true;
		}

		public void addOverlay(OverlayItem overlay) {
			if (overlay != null) {
				GeoPointList.add(overlay);
				populate();
			}

		}

	}

	// 实时追踪
	class RealTimePlay extends Overlay {

		/**
		 * Same steps as PlayOverLay, but it reads the car arrays and carLocationDataList, and
		 * picks the marker by isNewPos.
		 */
		private int currentIndex = -1;
		private GeoPoint[] pointArr;
		private GeoPoint curPoint;
		private Point p;
		private Context context;

		public RealTimePlay(Context context) {

			this.context = context;
		}

		public void nextIndex(int nextIndex) {
			currentIndex = nextIndex;
		}

		public boolean isOut() {
			boolean isOutMapView = false;
			Display display = getWindowManager().getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			if (p != null
					&& (screenWidth * 4 / 5 < p.x || screenWidth / 5 > p.x || screenHeight * 4 / 5 < p.y || screenHeight / 5 > p.y)) {
				isOutMapView = true;
			}
			return isOutMapView;
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			super.draw(canvas, mapView, shadow);
			if (!mapView.isSatellite()) {
				pointArr = carArrMapMode;
			} else {
				pointArr = carArrSatelliteMode;
			}
			// 被选中的item的圆点图标
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), isNewPos ? R.drawable.map_mark : R.drawable.map_mark_stop);
			Projection projection = mapView.getProjection();
			// The index is aligned with carLocationDataList, because getCarCoordinateList builds
			// both from the same list.
			if (currentIndex == -1 || currentIndex >= pointArr.length) {
				return false;
			}
			curPoint = pointArr[currentIndex];
			p = new Point();
			projection.toPixels(curPoint, p);
			String time = carLocationDataList.get(currentIndex).getTime();
			float direction = carLocationDataList.get(currentIndex).getOrientation();
			int speed = (int) carLocationDataList.get(currentIndex).getSpeed();
			historyManager.drawRealtimePopu(context, time, direction, speed, canvas, speed, p, bmp);
			return true;

		}
	}

	// 实时追踪绘制轨迹
	class WholeLineCar extends Overlay {

		GeoPoint pointArr[];

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			Log.i("lxh", "\ufffd\ufffd\u02bc\ufffd\ufffd\ufffd\ucf23\ufffd\ufffd");
			super.draw(canvas, mapView, shadow);
			// Same line drawing as WholeLineOverLay, in red, over the live trail.
			if (!mapView.isSatellite()) {
				pointArr = carArrMapMode;
			} else {
				pointArr = carArrSatelliteMode;
			}

			Paint paint = new Paint();
			paint.setColor(Color.RED);
			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(6);

			Projection projection = mapView.getProjection();
			Path path = new Path();
			for (int i = 0; i < pointArr.length - 1; i++) {
				GeoPoint geo1 = pointArr[i];
				GeoPoint geo2 = pointArr[i + 1];

				Point point1 = new Point();
				projection.toPixels(geo1, point1);
				path.moveTo(point1.x, point1.y);
				Point point2 = new Point();
				projection.toPixels(geo2, point2);
				path.lineTo(point2.x, point2.y);
			}
			canvas.drawPath(path, paint);
			return true;
		}
	}

	// 初始化播放按钮
	private void initTogBtnPlay() {
		togBtnPlay = (ToggleButton) findViewById(R.id.togBtnPlay);
		togBtnPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_pause_selector));
		// This listener replaces any one set by an earlier call, which historyTrackFinish makes on
		// every non-empty result.
		togBtnPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means paused. 99999 makes the playback thread's next wait last about
				// 10,000 s.
				if (isChecked) {
					togBtnPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_play_selector));
					sleepNum = 99999;
				} else {
					togBtnPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_pause_selector));
					// After a stop or a finished run, play restarts the replay from the first
					// point and redraws the markers, because showHistoryTrack clears them.
					if (isStop) {
						sleepNum = sleepTag;
						isStop = false;
						showHistoryTrack();
						showBadBehavior(historyDatas);
					} else {
						// During a run, play restores the chosen speed and notifies the thread so
						// its long pause wait ends now.
						sleepNum = sleepTag;
						if (thread != null) {
							synchronized (thread) {
								thread.notify();
							}
						}
					}
				}

			}
		});

	}
}
