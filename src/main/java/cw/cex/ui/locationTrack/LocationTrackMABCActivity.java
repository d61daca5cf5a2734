/*
 * Shows a vehicle on an AMap map in one of three ways: a single current-position marker, a replay
 * of a historical route, or a growing real-time trail. LocationTrackManager runs the queries,
 * popups and dialogs, and calls back into the interface methods here. Those methods turn the
 * received points into GeoPoint arrays and swap the map's overlay list. Playback runs on a
 * background Thread that walks the arrays, posts one UI Runnable per point through the shared
 * static Handler, and waits on its own monitor between points. The toggle, stop, fast-forward and
 * rewind buttons steer that thread through isStop, sleepNum and notify().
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
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;
import com.cwits.cex.module.R;

import cw.cex.data.NotifyManager;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.CarCoordinate;
import cw.cex.integrate.HistoryTrackData;
import cw.cex.integrate.IStatistics;
import cw.cex.integrate.MileageFuelForDayData;
import cw.cex.ui.multiuser.IMuiltUserListener;
import cw.cex.ui.multiuser.MuiltManageActivity;
import cw.cex.ui.util.CoordinateGoogle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Added as a MuiltManageActivity listener in onCreate and removed again in onDestroy. The
 * ILocationTrackInterface methods below are what historyManager calls back into once
 * setIHistoryTrackInterface(this) has run.
 */
public class LocationTrackMABCActivity extends MapActivity  implements View.OnClickListener,ILocationTrackInterface, IMuiltUserListener {

	/**
	 * Compared against the resultCode, not the requestCode, in onActivityResult. RESULT_PLAY_MABC
	 * is also handed to historyManager.btnDataListener when the data screen is opened.
	 */
	private static final int RESULT_PLAY_MABC = 12;
	private static final int RESULT_BACK_MABC = 13;
	private ToggleButton togBtnPlay;

	
	/**
	 * Dialog ids passed to showDialog, either from the date and time buttons in onClick or from
	 * historyManager through dialogShow, and built in onCreateDialog.
	 */
	private static final int TIMEPICKER_START = 3;
	private static final int TIMEPICKER_END = 4;
	private static final int DATEPICKER_START = 1;
	private static final int DATEPICKER_END = 2;
	private static final int NOTICE_TIMEMUSTBEFORE = 5;
	private static final int NOTICE_CHANGGETOCARCOORDINATE = 6; 
	private static final int NOTICE_CHANGETOCAR = 8;
	private static final int NOTICE_CHANGETOHISTORY = 9;
	private static final int NOTICE_CHANGETOREATIME = 10;


	private Dialog dialog;
	private ImageView ic_realTime_track;

	private  ProgressBar realTimeTrackProg;

	  private TextView tvShow;
	/**
	 * Speed multiplier shown in tvShow. It moves opposite to sleepTag, from 1 at the slowest step
	 * (sleepTag 10) to 5 at the fastest (sleepTag 2).
	 */
	private int showSleep;
	/**
	 * Static and shared by every playback thread. It is created on the UI thread in inni, so
	 * runnables posted to it run on the UI thread. It is set to null on back and in onDestroy; the
	 * playback loops check it before each post, so they stop posting.
	 */
	private static Handler mHandler;

	/**
	 * Copies of the real-time points, index-aligned with carArrMapMode and carArrSatelliteMode.
	 * RealTimePlay reads the time, heading and speed shown beside the marker from here.
	 */
	private List<CarCoordinate> carLocationDataList;
	private ArrayList<HistoryTrackData> historyTrackDatas;
	private Thread thread;
	/**
	 * sleepNum is the current per-point wait in tenths of a second, because the threads wait
	 * sleepNum * 100 ms. sleepTag remembers the chosen speed step, so a pause can replace sleepNum
	 * with a huge value and a resume can restore it.
	 */
	private int sleepNum, sleepTag;
	/**
	 * Map keys for getSimpleAdapter, bound in order to the five TextViews of the mileagefuel_list
	 * row.
	 */
	private final static String FIRST_COLUMN = "1";
	private final static String SECOND_COLUMN = "2";
	private final static String FIVTH_COLUMN = "5";
	private final static String SIXTH_COLUMN = "6";
	private final static String SEVENTH_COLUMN = "7";

	private ImageButton btnBack; 

	private TableRow tableRowControl;

	/**
	 * While true, the playback loops skip their wait and run straight to the end. The toggle
	 * listener also reads it to decide between restarting a finished replay and waking a paused
	 * one.
	 */
	private boolean isStop = false;
	private boolean isHistoryTrackShow = false;

	/**
	 * Parallel arrays with one entry per history point. Satellite mode holds the raw latitude and
	 * longitude times 1E6; map mode holds the CoordinateGoogle-converted pair. Both stay null
	 * until the first non-empty getHistoryTrackPoint call.
	 */
	private GeoPoint[] pointArrSatelliteMode;
	private GeoPoint[] pointArrMapMode;
	/**
	 * Same pairing as the history arrays, but for the real-time trail; getCarCoordinateList
	 * rebuilds them in full each time a point is added.
	 */
	private GeoPoint[] carArrSatelliteMode;
	private GeoPoint[] carArrMapMode;
	private MapController mMapController;
	
	private MapView mMapView;
	LocationTrackManager historyManager;
	/**
	 * mGeoPoint is the latest car position from carCoodinateChanage. mNewGeoPotint is the start-up
	 * position, and the fallback the map returns to when a history query finds nothing.
	 */
	private GeoPoint mGeoPoint, mNewGeoPotint;
	/**
	 * The latest pending UI step of each playback loop. It is kept so the loop can cancel an unrun
	 * step before posting the next one, and so both can be handed to historyManager on back and on
	 * destroy.
	 */
	private Runnable map_runnable;
	private Runnable realTimeMap_runnable;


	/**
	 * Track records from the last finished history query. showBadBehavior draws markers from them
	 * and historyManager.showMoreInfo summarises them.
	 */
	private List<MileageFuelForDayData> historyDatas;

	/**
	 * Real-time points collected across carCoodinateChanage calls. Each real-time call appends one
	 * point and rebuilds the car arrays from the whole list.
	 */
	private List<CarCoordinate> locationPointList=null;;

	/**
	 * True when the last position parsed in carCoodinateChanage was less than ten minutes old. It
	 * chooses between the moving and the stopped marker icon.
	 */
	boolean isNewPos = false;

	MyItemizedOverlay myItemizedOverlay;
	private List<Overlay> overlays;
	private IStatistics iStatistics;
	private PopItemizedOverlay popItemizedOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.historytrack_mabc);
		CEXContext.getCarCoordinate(CEXContext
				.getCurrentCexNumber()).getCarCoordinate();
		// Paired with removeListener in onDestroy, so user-switch events reach requestDefaultUser.
		MuiltManageActivity.addListener(this);
		historyManager = new LocationTrackManager();
		// Makes this activity the target of the manager's callbacks, such as historyTrackFinish
		// and carCoodinateChanage.
		historyManager.setIHistoryTrackInterface(this);	
		inni();
		
		btnManage=(ImageButton)findViewById(R.id.btn_manage_muiltuser);
		btnManage.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showMuiltUserWindow();
			}
		});
	}
	private ImageButton btnManage;

	private void inni() {
		historyManager.init_pop(this, this);
		historyTrackDatas = new ArrayList<HistoryTrackData>();
		historyDatas = new ArrayList<MileageFuelForDayData>();
		carLocationDataList = new ArrayList<CarCoordinate>();
		locationPointList=new ArrayList<CarCoordinate>();

		realTimeTrackProg = (ProgressBar) findViewById(R.id.realTrackProg);
		realTimeTrackProg.setVisibility(View.INVISIBLE);
		ic_realTime_track = (ImageView) findViewById(R.id.ic_realTime_track);

		// 播放速度
		  tvShow = (TextView) findViewById(R.id.tvShow);
		  tvShow.setShadowLayer(3, 3, 3, Color.GRAY);



		historyManager.initViewaandButton( this, this);

		btnBack = (ImageButton) findViewById(R.id.btnBack);

		historyManager.initBtnHome(this,R.id.historytrack_mabc_linear);



		// 画底部详细信息的pop
		historyManager.initDetailPopu(this);	
		TextView textTitle=(TextView) findViewById(R.id.TextTitle);
		textTitle.setText(getResources().getString(R.string.parking_track));

		mMapView = (MapView) findViewById(R.id.MapView02);
		overlays = mMapView.getOverlays();

		mMapController = mMapView.getController();
		mMapView.setEnabled(true);
		mMapView.setClickable(true);
		mMapView.setBuiltInZoomControls(true);
		// 显示最后一次保存的位置


		double[] longLat={113.941117, 22.55585};// 默认经纬度

		// Restores the position saved through setLastSavedLatLong as {latitude E6, longitude E6}.
		// longLat is ordered {longitude, latitude}, hence the crossed indexes.
		int[] lastPoint=historyManager.getLastSavedLatLong();
		// A zero in either coordinate keeps the built-in default pair, so a first run with nothing
		// saved still gets a centre.
		if(lastPoint[0]!=0&lastPoint[1]!=0){
			longLat[1]=lastPoint[0]/1E6;
			longLat[0]=lastPoint[1]/1E6;
		}
		// GeoPoint takes microdegrees: latitude 30.5 becomes (int)(30.5 * 1E6) = 30500000.
		// Dividing by 1E6 above and multiplying here turns the saved integers back into the same
		// values.
		mGeoPoint = new GeoPoint((int) (longLat[1]* 1E6),
				(int) (longLat[0] * 1E6));

		mNewGeoPotint = new GeoPoint((int) (longLat[1]* 1E6),
				(int) (longLat[0] * 1E6));
		mMapController.setCenter(mNewGeoPotint);
		mMapController.animateTo(mNewGeoPotint);
		mMapController.setZoom(13);

		// Placeholder marker at the start-up position. It stays the only overlay until a query or
		// a live update replaces the overlay list.
		myItemizedOverlay = new MyItemizedOverlay(getResources().getDrawable(
				R.drawable.map_mark_stop), this);
		myItemizedOverlay.addOverlay(new OverlayItem(mNewGeoPotint,
				getResources().getString(R.string.location_ok),
				getResources().getString(R.string.morenweizhi)));
		overlays.add(myItemizedOverlay);





		// init sleep
		sleepNum = 6;
		// Default speed step: sleepNum 6 makes each point wait 600 ms. sleepTag only moves in
		// steps of 2 between 2 and 10, so the waits range from 200 ms to 1000 ms.
		sleepTag = sleepNum;

		// Paired with sleepTag 6. Fast-forward twice gives sleepTag 2 and multiplier 5; rewind
		// twice gives sleepTag 10 and multiplier 1.
		showSleep=3;
	
		tvShow.setText(showSleep+getString(R.string.X));


		btnBack.setOnClickListener(this);


		mHandler = new Handler();
		// Posted by the history playback thread at its last point. It marks playback finished and
		// shows the track's detail popup once. It then checks the toggle, whose listener switches
		// to the play icon and a pause-length sleepNum.
		updateRunnable = new Runnable() {

			public void run() {

				if (!isStop) {
					isStop = true;
					// 底部显示最后一点的详细信息
					historyManager.showMoreInfo(historyDatas, LocationTrackMABCActivity.this);
				}
				togBtnPlay.setChecked(true);
			}
		};

		// Fetched once for the current device number and told about each pause and resume below.
		iStatistics = CEXContext.getIStatistics(CEXContext.getCurrentCexNumber());
		// Single shared info-bubble overlay. Both marker overlay types show their tapped item
		// through it, so it must exist before any marker can be tapped.
		popItemizedOverlay = new PopItemizedOverlay(getResources().getDrawable(
				R.drawable.map_mark), this);

	}

	@Override
	protected void onPause() {
		historyManager.onPauseMethod();
		super.onPause();
		iStatistics.setOnPause(this);
	}

	@Override
	protected void onResume() {
		historyManager.onResumeMethod();
		super.onResume();
		iStatistics.setOnResume(this);
	}

	@Override
	protected void onStop() {
		historyManager.onStopMethod();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drops every overlay, then hands the runnables to historyManager, ends the playback thread
		// and cancels updateRunnable. Nulling mHandler afterwards stops any still-running playback
		// thread from posting further steps.
		if (mMapView != null) {
			mMapView.removeAllViews();
			if (overlays != null && overlays.size() != 0) {
				overlays.remove(myItemizedOverlay);
				overlays.clear();
			}
		}
		historyManager.onDistoryMethod(map_runnable, realTimeMap_runnable);
		if (thread != null)
			thread.interrupt();
		if (mHandler != null && updateRunnable != null)
			mHandler.removeCallbacks(updateRunnable);
		mHandler = null;
		MuiltManageActivity.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Dispatches every button wired with this listener, several of which are set up inside
		// historyManager.
		int id = v.getId();
		if (id == R.id.btnGetPosition) {
			historyManager.btnGetLocation(this, this,  mHandler, isHistoryTrackShow, 
					tableRowControl);

		} else if (id == R.id.btnBack) {
			finish();

			// 日期
		} else if (id == R.id.e_date || id == R.id.i_date) {
			showDialog(DATEPICKER_START);

			// 时间
		} else if (id == R.id.e_time || id == R.id.i_time) {
			showDialog(TIMEPICKER_START);

		} else if (id == R.id.btnQuery) {
			historyManager.queryHistory(this, mHandler, this,isHistoryTrackShow, historyTrackDatas);
			//对话框的取消按钮
		} else if (id == R.id.btnCancel) {
			historyManager.btnPop_timeCancle();
			//对话框的选择按钮，并进行相关处理
		} else if (id == R.id.btnChoose) {
			historyManager.btnChoose(this, togBtnPlay, this,isHistoryTrackShow);
			// With sleepNum 99999 the next playback wait is 9,999,900 ms, so a running replay
			// holds until a toggle or stop notifies the thread.
			sleepNum = 99999;

		} else if (id == R.id.btnData) {
			historyManager.btnDataListener(this,this, togBtnPlay, RESULT_PLAY_MABC, historyTrackDatas);

		} else if (id == R.id.btnStop) {
			// Stop jumps the view to the last history point and sets isStop, so once notify wakes
			// the thread, the loop runs the remaining points without waiting. A history replay
			// must already have started, since this reads pointArrSatelliteMode and locks thread.
			isStop = true;
			togBtnPlay.setChecked(true);
			mMapController
			.setCenter(pointArrSatelliteMode[pointArrSatelliteMode.length - 1]);
			mMapController
			.animateTo(pointArrSatelliteMode[pointArrSatelliteMode.length - 1]);
			// notify must hold the thread's own monitor, the same object the playback loop waits
			// on.
			synchronized (thread) {
				thread.notify();
			}
			historyManager.showMoreInfo(historyDatas, this);

		} else if (id == R.id.btnRew) {

			// Rewind slows playback by two tenths of a second per point, up to sleepTag 10. From
			// the default 6 it goes to 8 (multiplier 2), then to 10 (multiplier 1), then stops
			// changing. While paused, sleepTag decides the speed restored on resume.
			if (sleepTag < 10) {
				sleepNum = sleepNum + 2;
				sleepTag = sleepTag + 2;
				showSleep = showSleep - 1;
				tvShow.setText(showSleep+getString(R.string.X));

			} else {
				// 已经到最小速度了
			}

		} else if (id == R.id.btnFf) {

			// Fast-forward mirrors rewind, down to sleepTag 2: from 6 to 4 (multiplier 4), then to
			// 2 (multiplier 5).
			if (sleepTag > 2) {
				sleepNum = sleepNum - 2;
				sleepTag = sleepTag - 2;
				showSleep=showSleep+1;

				tvShow.setText(showSleep+getString(R.string.X));
			} else {
				// 已经到最大速度了
			}
			
		} else if (id == R.id.btnRealtime_track) {
			historyManager.btnrealtimetrack(this, ic_realTime_track,  realTimeTrackProg, isHistoryTrackShow);
		}

	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (resultCode) {

		case RESULT_PLAY_MABC:
			// Returning with RESULT_PLAY_MABC marks playback stopped, shows the controls and
			// unchecks the toggle. Because isStop is true, the toggle listener restarts the replay
			// from the first point.
			isStop = true;
			tableRowControl.setVisibility(View.VISIBLE);
			togBtnPlay.setChecked(false);
			isHistoryTrackShow=true;
			break;
		case RESULT_BACK_MABC:
			 // Any other return resumes playback only if it was not stopped, by unchecking the
			 // toggle so its listener wakes the waiting thread.
			 if(!isStop)togBtnPlay.setChecked(false);
			break;

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each case asks historyManager to build the dialog. Activity keeps what this returns for
		// each id, so a dialog is built once and shown again on later showDialog calls.
		switch (id) {
		// 选择开始日期
		case DATEPICKER_START:
			dialog = historyManager.dataPickerStart(this);

			break;
			// 选择结束日期
		case DATEPICKER_END:
			dialog = historyManager.datePickerEnd(this);
			break;
		case TIMEPICKER_START:
			dialog = historyManager.timePickerStart( this);
			break;

		case TIMEPICKER_END:
			dialog = historyManager.timePickerEnd( this);
			break;

		case NOTICE_TIMEMUSTBEFORE:
			dialog = historyManager.noticeTimeMustBefore(this);
			break;

			// 点击位置跳到位置裁决状态
		case NOTICE_CHANGGETOCARCOORDINATE:
			dialog = historyManager.notice_trackToCarCoodinate(this, this);
			break;

		case NOTICE_CHANGETOCAR:
			dialog = historyManager.realTimeToCarCoodinate(this, this, mHandler);
			break;


		case NOTICE_CHANGETOHISTORY :
			dialog=historyManager.changeToHistoryTrack(this, this);
			break;
		case NOTICE_CHANGETOREATIME:
			dialog=historyManager.changeToRealtime(this,  realTimeTrackProg,ic_realTime_track);
			break;
		}// end of switch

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
		// Back runs the same playback teardown as onDestroy, before the default handling closes
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			historyManager.onKeyBackMethod(map_runnable, realTimeMap_runnable);
			if (mHandler != null && updateRunnable != null)
				mHandler.removeCallbacks(updateRunnable);
			mHandler = null;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showMuiltUserWindow() {
		Intent it = new Intent(this, MuiltManageActivity.class);
		startActivity(it);
	}

	@Override
	public void requestUserLogin(String userName) {

	}

	@Override
	public void requestUserRememberPassword(String userName, boolean isRemember) {

	}

	@Override
	public void requestDefaultUser(String userName) {
		// Switching the default user stops playback and wipes every overlay, leaving a bare map
		// until a new query or position arrives.
		CEXContext.getCarCoordinate(userName).getCarCoordinate();
		isStop = true;

		overlays.clear();
		mMapView.invalidate();


	}

	/**
	 * togBtnPlay is looked up only here, and this is called from historyTrackFinish. Until a
	 * history query has returned data, togBtnPlay is null.
	 */
	private void initTogBtnPlay() {

		togBtnPlay = (ToggleButton) findViewById(R.id.togBtnPlay);
		togBtnPlay.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.play_pause_selector));
		togBtnPlay
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Checked means paused: the play icon is shown and sleepNum becomes 999999. The
				// playback thread's next wait is then 99,999,900 ms, and it lasts until notify
				// wakes the thread.
				if (isChecked) {
					togBtnPlay.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.play_play_selector));

					sleepNum = 999999;

				} else {
					togBtnPlay.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.play_pause_selector));

					// Unchecking after a stop or a finished replay starts a new playback thread
					// from the first point. The event markers are redrawn because showHistoryTrack
					// clears the overlay list.
					if (isStop) {
						sleepNum = sleepTag;
						isStop = false;
						showHistoryTrack();
						showBadBehavior(historyDatas);
					} else {
						// Unchecking during a pause restores the chosen speed and wakes the
						// waiting thread at once.
						sleepNum = sleepTag;
						if (thread != null) {
							synchronized (thread) {
								thread.notify();
							}
						}
					}// end of if(stop)
				}
			}
		});

	}




	@Override
	public void getHistoryTrackPoint(List<MileageFuelForDayData> historyTrackData) {
		// Null or empty input returns without touching the previous arrays or historyTrackDatas.
		// Otherwise both point arrays are reallocated to the input size and historyTrackDatas is
		// refilled in the same order, so index i names the same record in all three.
		if(historyTrackData==null||historyTrackData.size()==0)return;
		pointArrSatelliteMode = new GeoPoint[historyTrackData.size()];
		pointArrMapMode = new GeoPoint[historyTrackData.size()];
		historyTrackDatas.clear();

		for (int i = 0; i < historyTrackData.size(); i++) {


			HistoryTrackData data=new HistoryTrackData();
			data.setTrackTime(historyTrackData.get(i).getTime());
			data.setTrackLatitude(historyTrackData.get(i).getLatitude());  
			data.setTrackLongitude(historyTrackData.get(i).getLongitude());  
			data.setTrackSpeed(historyTrackData.get(i).getSpeed());
			data.setTrackDirection(historyTrackData.get(i).getDirection());
			data.setTrackElevation(historyTrackData.get(i).getAltitude());
			historyTrackDatas.add(data);

			// Map mode uses CoordinateGoogle's converted pair, read back as [longitude, latitude].
			double[] coordinate = CoordinateGoogle.change(historyTrackData
					.get(i).getLongitude(),historyTrackData
					.get(i).getLatitude(),true);
			int latitude = (int) (coordinate[1] * 1E6);
			int longitude = (int) (coordinate[0] * 1E6);
			pointArrMapMode[i] = new GeoPoint(latitude, longitude);
			// Satellite mode keeps the raw values. The (int) cast truncates toward zero, so
			// 114.1234567 * 1E6 gives 114123456.
			pointArrSatelliteMode[i] = new GeoPoint(
					(int) (historyTrackData.get(i).getLatitude() * 1E6),
					(int) (historyTrackData.get(i).getLongitude() * 1E6));

		}

	}

	@Override
	public ArrayAdapter<String> getTimeAdapter() {
		// Labels come from the track_choose_times array resource, shown with the platform's simple
		// spinner row.
		String[] items = getResources().getStringArray(R.array.track_choose_times);
		return new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
	}

	@Override
	public SimpleAdapter getSimpleAdapter(List<HashMap<String, Object>> list) {
		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.mileagefuel_list, new String[] { FIRST_COLUMN,
				SECOND_COLUMN, FIVTH_COLUMN, SIXTH_COLUMN, SEVENTH_COLUMN },
				new int[] { R.id.FirstText_m, R.id.SecondText_m,
				R.id.FifthText_m, R.id.SixthText_m, R.id.SeventhText_m });
		return adapter;
	}

	@Override
	public void showBadBehavior(List<MileageFuelForDayData> tracklist) {
		// Adds one overlay per event point, placed with the converted map-mode coordinates. Each
		// marker is titled with the event label and uses the record time as its snippet. Overlays
		// are appended, so callers that want a fresh map clear the list first.
		for (int i = 0; i < tracklist.size(); i++) {
			double[] coordinate = CoordinateGoogle.change(tracklist.get(i)
					.getLongitude(), tracklist.get(i).getLatitude(), true);
			int latitude = (int) (coordinate[1] * 1E6);
			int longitude = (int) (coordinate[0] * 1E6);
			GeoPoint newPoint = new GeoPoint(latitude, longitude);

			// dboFlag values 1 to 6 each pick a colour and a label; any other value adds no
			// marker.
			if (tracklist.get(i).getDboFlag() == 1) {
				MyItemOverLay itemOverLay = new MyItemOverLay(getResources()
						.getDrawable(R.drawable.red), this);
				itemOverLay.addOverlay(new OverlayItem(newPoint, getResources()
						.getString(R.string.slowdDown), tracklist.get(i)
						.getTime()));
				overlays.add(itemOverLay);
			} else if (tracklist.get(i).getDboFlag() == 2) {
				MyItemOverLay itemOverLay = new MyItemOverLay(getResources()
						.getDrawable(R.drawable.blue), this);
				itemOverLay.addOverlay(new OverlayItem(newPoint, getResources()
						.getString(R.string.speedUp), tracklist.get(i)
						.getTime()));

				overlays.add(itemOverLay);
			} else if (tracklist.get(i).getDboFlag() == 3) {
				MyItemOverLay itemOverLay = new MyItemOverLay(getResources()
						.getDrawable(R.drawable.green), this);
				itemOverLay.addOverlay(new OverlayItem(newPoint, getResources()
						.getString(R.string.quickTurn), tracklist.get(i)
						.getTime()));
				overlays.add(itemOverLay);
			} else if (tracklist.get(i).getDboFlag() == 4) {
				MyItemOverLay itemOverLay = new MyItemOverLay(getResources()
						.getDrawable(R.drawable.cambridge_blue), this);
				itemOverLay.addOverlay(new OverlayItem(newPoint, getResources()
						.getString(R.string.engineighrotation), tracklist.get(
								i).getTime()));
				overlays.add(itemOverLay);
			} else if (tracklist.get(i).getDboFlag() == 5) {
				MyItemOverLay itemOverLay = new MyItemOverLay(getResources()
						.getDrawable(R.drawable.purple), this);
				itemOverLay.addOverlay(new OverlayItem(newPoint, getResources()
						.getString(R.string.mismatch), tracklist.get(i)
						.getTime()));
				overlays.add(itemOverLay);
			} else if (tracklist.get(i).getDboFlag() == 6) {
				MyItemOverLay itemOverLay = new MyItemOverLay(getResources()
						.getDrawable(R.drawable.yellow), this);
				itemOverLay.addOverlay(new OverlayItem(newPoint, getResources()
						.getString(R.string.overSpeed), tracklist.get(i)
						.getTime()));

				overlays.add(itemOverLay);
			}
		}

	}

	/**
	 * 画历史轨迹完整的路线
	 */
	class WholeLineOverLay extends Overlay {
		private GeoPoint[] pointArr;

		/**
		 * Picks the array for the current view mode at every draw, so toggling satellite view
		 * redraws the route in matching coordinates. The history arrays must be set, because the
		 * loop reads pointArr.length.
		 */
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);

			if (!mapView.isSatellite())
				pointArr = pointArrMapMode;
			else
				pointArr = pointArrSatelliteMode;

			Paint p = new Paint();
			p.setColor(Color.GREEN);
			p.setDither(true);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeJoin(Paint.Join.ROUND);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setStrokeWidth(4);
			Projection projection = mapView.getProjection();
			Path path = new Path();
			// Each segment adds its own moveTo/lineTo pair, projected to screen pixels at draw
			// time so the line follows pans and zooms. n points give n-1 segments, and a single
			// point draws nothing.
			for (int i = 0; i < pointArr.length - 1; i++) {
				GeoPoint pV = pointArr[i];
				GeoPoint pN = pointArr[i + 1];
				Point p1 = new Point();
				projection.toPixels(pV, p1);
				path.moveTo(p1.x, p1.y);

				Point p2 = new Point();
				projection.toPixels(pN, p2);
				path.lineTo(p2.x, p2.y);
			}

			canvas.drawPath(path, p);
			return true;
		}
	}

	/**
	 * Moving marker for the real-time trail. The playback thread sets its index through nextIndex,
	 * and the UI-thread runnable reads isOut and curPoint to recentre the map.
	 */
	class RealTimePlay extends Overlay {
		private GeoPoint[] pointArr;
		private int currentIndex = -1;
		private Point p;
		private Context context;
		private GeoPoint curPoint;

		public RealTimePlay(Context context) {
			this.context = context;
		}

		public void nextIndex(int nextIndex) {
			currentIndex = nextIndex;
		}

		/**
		 * True once the last drawn marker lies outside the middle three-fifths of the display. On
		 * a 480-pixel-wide screen that means x below 96 or above 384. Before the first successful
		 * draw p is null, so this returns false.
		 */
		public boolean isOut() {
			boolean out = false;
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			if (p != null) {
				if (width * 4 / 5 < p.x || width / 5 > p.x
						|| height * 4 / 5 < p.y || height / 5 > p.y) {
					out = true;
				}
			}
			return out;
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);

			if (!mapView.isSatellite())
				pointArr = carArrMapMode;
			else
				pointArr = carArrSatelliteMode;

			// Recent positions get the moving icon; older ones get the stopped icon.
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					isNewPos ?  R.drawable.map_mark:R.drawable.map_mark_stop );
			Projection projection = mapView.getProjection();

			// Nothing is drawn until nextIndex has set an index inside the array.
			// carLocationDataList is indexed in step with the car arrays.
			if (currentIndex != -1 && currentIndex < pointArr.length) {
				curPoint = pointArr[currentIndex];
				p = new Point();
				projection.toPixels(curPoint, p);
				String time=carLocationDataList.get(currentIndex).getTime();
				float direction=carLocationDataList.get(currentIndex).getOrientation();
				int speed=(int) carLocationDataList.get(currentIndex).getSpeed();

				historyManager.drawRealtimePopu( context,  time,
						 direction, speed, canvas,currentIndex, p, bmp);
				return true;
			}
			return false;
		}
	}

	// 实时追踪播放图层
	@Override
	public void showRealTimeCar(final int point) {
		// Replaces every overlay with the red full trail and a fresh moving marker. It then starts
		// a new thread that steps from the given index to the end of the car arrays.
		RealTimePlay playOverLay = new RealTimePlay(this);

		overlays.clear();
		
		WholeLineCar wholeLineOverLay = new WholeLineCar();
		overlays.add(wholeLineOverLay);
		overlays.add(playOverLay);
		if (thread != null)
			thread.interrupt();
		thread = new Thread() {
			@Override
			public void run() {
				for (int i = point;i<carArrSatelliteMode.length;i++) {
					// Cancelling the previous unrun step before posting keeps at most one pending
					// update from this loop in the Handler queue.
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
					if (mHandler != null && realTimeMap_runnable != null)
						mHandler.post(realTimeMap_runnable);
					// Waiting on the thread's own monitor lets stop and resume cut the wait short
					// with notify. When isStop is set, the loop posts its remaining steps without
					// pausing. An interrupt (a newer playback or onDestroy) ends the thread.
					synchronized (this) {
						try {
							if (!isStop) {
								wait(sleepNum * 100);
							}
						} catch (InterruptedException e) {
							return;
						}// end of try
					}// end of synchronized
				}// end of for
			}// end of run
		};
		thread.start();
	}


	/**
	 * 画完整的路线
	 */
	class WholeLineCar extends Overlay {
		private GeoPoint[] pointArr;

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);

			if (!mapView.isSatellite())
				pointArr = carArrMapMode;
			else
				pointArr = carArrSatelliteMode;

			Paint p = new Paint();
			p.setColor(Color.RED);
			p.setDither(true);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeJoin(Paint.Join.ROUND);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setStrokeWidth(6);
			Projection projection = mapView.getProjection();
			Path path = new Path();
			for (int i = 0; i < pointArr.length - 1; i++) {
				GeoPoint pV = pointArr[i];
				GeoPoint pN = pointArr[i + 1];
				Point p1 = new Point();
				// 现将经纬度转换成地图上的坐标
				projection.toPixels(pV, p1);
				path.moveTo(p1.x, p1.y);

				Point p2 = new Point();
				projection.toPixels(pN, p2);
				path.lineTo(p2.x, p2.y);
			}

			canvas.drawPath(path, p);// 画线
			return true;
		}
	}

	// 历史播放图层
	@Override
	public void showHistoryTrack() {
		// Clears the map, adds the green full route and a new marker, and starts a thread that
		// posts one marker step per history point. The thread field is replaced each time, so stop
		// and resume reach the newest thread; the previous one is interrupted, which ends it.
		PlayOverLay playOverLay = new PlayOverLay(this);
		if (mMapView != null) {
			if (overlays != null && overlays.size() != 0) {
				overlays.clear();
			}
		}
		WholeLineOverLay wholeLineOverLay = new WholeLineOverLay();
		overlays.add(wholeLineOverLay);
		overlays.add(playOverLay);
		if (thread != null)
			thread.interrupt();
		thread = new Thread() {
			@Override
			public void run() {

				// Returns at once if no history points have been loaded.
				if (pointArrSatelliteMode == null || pointArrSatelliteMode.length == 0)
					return;
				for (int i = 0; i < pointArrSatelliteMode.length; i++) {
					final int index = i;
					if (mHandler != null && map_runnable != null) {
						mHandler.removeCallbacks(map_runnable);
					}
					// index is a final copy of i, so each runnable shows the point that was
					// current when it was created.
					map_runnable = new Runnable() {
						public void run() {
							playOverLay.nextIndex(index);
							if (playOverLay.isOut()) {
								mMapController.setCenter(playOverLay.curPoint);
								mMapController.animateTo(playOverLay.curPoint);
							}
							mMapView.invalidate();
						}
					};
					if (mHandler != null && map_runnable != null)
						mHandler.post(map_runnable);
					// The wait lasts sleepNum * 100 ms (600 ms at the default speed) unless a
					// notify ends it early. With isStop true, the remaining points are posted back
					// to back. An interrupt (a newer playback or onDestroy) ends the thread.
					synchronized (this) {
						try {
							if (!isStop) {
								wait(sleepNum * 100);
							}
						} catch (InterruptedException e) {
							return;
						}// end of try
					}// end of synchronized

					// 最后一点
					if (i == pointArrSatelliteMode.length - 1) {
						// After the last point, updateRunnable runs the end-of-playback steps on
						// the UI thread. removeCallbacks first stops a duplicate from being
						// queued.
						try {
							if (mHandler != null) {
								mHandler.removeCallbacks(updateRunnable);
								mHandler.post(updateRunnable);
							}// end of if
						} catch (Exception e) {
							e.printStackTrace();
						}
					}// end of if
				}// end of for

			}// end of run
		};
		thread.start();
	}

	/**
	 * Created in inni; cancelled in onDestroy and on back.
	 */
	private Runnable updateRunnable;

	/**
	 * 画历史轨迹
	 */
	class PlayOverLay extends Overlay {
		private GeoPoint[] pointArr;
		/**
		 * Stays -1 until the first nextIndex call, which keeps draw from reading any array before
		 * playback starts.
		 */
		private int currentIndex = -1;
		private Point p;
		private Context context;
		private GeoPoint curPoint;

		public PlayOverLay(Context context) {
			this.context = context;
		}

		public void nextIndex(int nextIndex) {
			currentIndex = nextIndex;
		}

		/**
		 * Same centre-band test as RealTimePlay.isOut: true when the marker leaves the middle
		 * three-fifths of the display.
		 */
		public boolean isOut() {
			boolean out = false;
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			if (p != null) {
				if (width * 4 / 5 < p.x || width / 5 > p.x
						|| height * 4 / 5 < p.y || height / 5 > p.y) {
					out = true;
				}
			}
			return out;
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);
			// Chooses route coordinates for the current view mode, matching WholeLineOverLay.
			if (null != mapView && !mapView.isSatellite())
				pointArr = pointArrMapMode;
			else
				pointArr = pointArrSatelliteMode;

			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.map_mark);

			if (mapView != null) {
				// 获取地图的投影信息
				if (mapView != null) {
					// 获得当前地图的投影
					Projection projection = mapView.getProjection();
					// 确保是有效的位置
					if (currentIndex != -1 && currentIndex < pointArr.length) {
						// curPoint and p are kept so the playback runnable can test isOut and
						// recentre on the same point that was drawn.
						curPoint = pointArr[currentIndex];
						p = new Point();
						// 现将经纬度转换成地图上的坐标
						projection.toPixels(curPoint, p);
					} else {
						return false;
					}
				}


				// Time, heading and speed come from historyTrackDatas at the same index;
				// historyManager then draws the marker and its info bubble.
				String time=historyTrackDatas.get(currentIndex).getTrackTime();
				float direction=historyTrackDatas.get(currentIndex).getTrackDirection();
				int speed=(int) historyTrackDatas.get(currentIndex).getTrackSpeed();

				historyManager.drawRealtimePopu( context,  time,
						 direction, speed, canvas,speed, p, bmp);
				return true;
			}
			return false;
		}
	};

	/**
	 * 占位标记点
	 * 
	 * 
	 */

	class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

		/**
		 * Items in insertion order; createItem and size read this list after populate.
		 */
		private List<OverlayItem> GeoList = new ArrayList<OverlayItem>(); // 存放一组标注的列表

		public MyItemizedOverlay(Drawable marker, Context mcontext) {
			// boundCenterBottom anchors the marker's bottom centre on the point, so the pin tip
			// marks the location.
			super(boundCenterBottom(marker));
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
			// A tap on an item closes any open bubble, focuses the item, reopens the bubble over
			// it and centres the map on it.
			popItemizedOverlay.dismiss();
			OverlayItem item = GeoList.get(i);
			setFocus(item);
			popItemizedOverlay.addOverlay(item);
			mMapController.setCenter(item.getPoint());
			mMapController.animateTo(item.getPoint());
			return true;
		}

		/**
		 * 添加自定义的图层
		 * 
		 * @param overlay
		 */
		public void addOverlay(OverlayItem overlay) {
			// populate must follow each addition so ItemizedOverlay re-reads size and createItem.
			// Null items are ignored.
			if (overlay != null) {
				GeoList.add(overlay);
				this.populate();
			}
		}

		@Override
		public boolean onTap(GeoPoint geoPoint, MapView mapView) {
			// A tap that hits no item closes the bubble. Returning true always consumes the tap.
			if (!super.onTap(geoPoint, mapView)) {
				popItemizedOverlay.dismiss();
			}
		
			return true;
		}

	}

	/**
	 * Info bubble shown above a tapped marker. It renders the history_detail_pop layout into a
	 * bitmap and draws that bitmap itself.
	 */
	class PopItemizedOverlay extends ItemizedOverlay<OverlayItem> {

		Context mContext; // 上下文
		LinearLayout mPopView; // pop的布局文件
		OverlayItem mOverlayItem; // 一个点

		int height;
		TextView tvTitle, tvMsg; // 文字
		Paint mPaint;

		public PopItemizedOverlay(Drawable drawable, Context context) {
			super(boundCenterBottom(drawable));
			mContext = context;
			mPopView = (LinearLayout) LayoutInflater.from(context).inflate(
					R.layout.history_detail_pop, null);
			tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
			tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			// Height of the marker the bubble sits on, used to lift the bubble clear of the pin.
			height = drawable.getIntrinsicHeight();

			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlayItem;
		}

		@Override
		public int size() {
			// Reporting no items keeps the base class from drawing or hit-testing the bubble; the
			// overridden draw renders mOverlayItem instead.
			return 0;
		}

		public void addOverlay(OverlayItem overlayItem) {

			if (overlayItem != null) {
				tvTitle.setText(overlayItem.getTitle());
				tvMsg.setText(overlayItem.getSnippet());

				mPopView.setDrawingCacheEnabled(true);

				// The view is not attached to a window. It is therefore measured with UNSPECIFIED
				// specs, giving its natural size, and laid out by hand before its drawing cache is
				// read as a bitmap.
				int w = android.view.View.MeasureSpec.makeMeasureSpec(0,
						android.view.View.MeasureSpec.UNSPECIFIED);
				int h = android.view.View.MeasureSpec.makeMeasureSpec(0,
						android.view.View.MeasureSpec.UNSPECIFIED);

				mPopView.measure(w, h);
				mPopView.layout(0, 0, mPopView.getMeasuredWidth(),
						mPopView.getMeasuredHeight());
				mPopView.buildDrawingCache();
				Bitmap mBitmap = mPopView.getDrawingCache();
				Drawable d = new BitmapDrawable(mBitmap);

				// Bounds are relative to the anchor point: centred horizontally and ending height
				// pixels above it. For a 200x80 bubble over a 40-pixel marker they are (-100,
				// -120, 100, -40).
				d.setBounds(-mBitmap.getWidth() / 2, -mBitmap.getHeight()
						- height, mBitmap.getWidth() / 2, -height);

				// A new item at the same point carries the bubble bitmap as its marker.
				mOverlayItem = new OverlayItem(overlayItem.getPoint(), "", "");
				mOverlayItem.setMarker(d);

				populate();
			}

		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Nothing is drawn after dismiss or before the first addOverlay.
			if (null == mOverlayItem)
				return;

			Projection projection = mapView.getProjection();

			Point ptPoint = null;
			GeoPoint geoPoint = mOverlayItem.getPoint();
			ptPoint = projection.toPixels(geoPoint, ptPoint);

			drawAt(canvas, (mOverlayItem.getMarker(0)), ptPoint.x, ptPoint.y,
					false);
		}

		public void dismiss() // pop消失的方法
		{
			// Clears the bubble item, turns off the drawing cache and resets the focus; populate
			// then refreshes the base state.
			mOverlayItem = null;
			mPopView.setDrawingCacheEnabled(false);

			this.setLastFocusedIndex(-1);

			populate();
		}
	}

	/**
	 * Per-event marker overlay; showBadBehavior builds one instance per event.
	 */
	class MyItemOverLay extends ItemizedOverlay<OverlayItem> {

		private List<OverlayItem> GeoPointList = new ArrayList<OverlayItem>();
		private Context mContext;
		LinearLayout mPopView;
		TextView tvTitle, tvMsg;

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
		public boolean onTap(int i) {
			mPopView = (LinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.history_detail_pop, null);
			tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
			tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);
			tvTitle.setText(GeoPointList.get(i).getTitle());
			tvMsg.setText(GeoPointList.get(i).getSnippet());


			// Shows the shared bubble over the tapped event and puts it in the overlay list once.
			// showHistoryTrack clears that list without adding the bubble back.
			popItemizedOverlay.dismiss();
			OverlayItem item = GeoPointList.get(i);
			setFocus(item);
			popItemizedOverlay.addOverlay(item);
			overlays.remove(popItemizedOverlay);
			overlays.add(popItemizedOverlay);

			return true;
		}

		public void addOverlay(OverlayItem overlayItem) {

			if (overlayItem != null) {

				GeoPointList.add(overlayItem);
				this.populate();

			}

		}

	}

	/**
	 * 历史轨迹接口完成
	 */
	@Override
	public void historyTrackFinish(ArrayList<MileageFuelForDayData> datas,
			List<MileageFuelForDayData> tracklist, float[] mileageFuel,
			int[] count, boolean timeout, Button btnData) {
		// A timed-out query returns without changing the map.
		if(timeout)return;
		// With no track points, the notify message appears only if there are no event records
		// either. The map then returns to the start-up position with a marker and a toast, and the
		// old history records are cleared.
		if(datas.size()==0){
			if (tracklist == null || tracklist.size() == 0) {

				CEXContext.getNotifyManager().showNotifyMessage(
						NotifyManager.TYPE_INFO,
						getString(R.string.no_historyData),
						NotifyManager.SHOWTIME_SHORT);
			}
			if (mNewGeoPotint != null) {// 没查询到数据
				mMapController.setCenter(mNewGeoPotint);
				mMapController.animateTo(mNewGeoPotint);

				myItemizedOverlay = new MyItemizedOverlay(getResources()
						.getDrawable(R.drawable.map_mark), this);
				myItemizedOverlay.addOverlay(new OverlayItem(mNewGeoPotint, "",
						""));
				overlays.add(myItemizedOverlay);
				Toast.makeText(this, R.string.no_historyData,
						Toast.LENGTH_LONG).show();
				historyTrackDatas.clear();
			}
			return;
		}
		// With data, the replay is marked running and the controls row and toggle are set up.
		// Unchecking the toggle here selects the pause icon.
		isStop=false;
		
		tableRowControl = (TableRow) findViewById(R.id.tableRowControl);
		tableRowControl.setVisibility(View.VISIBLE);
		initTogBtnPlay();
		togBtnPlay.setChecked(false);
		isHistoryTrackShow=true;
		
		//数据按钮
		btnData.setVisibility(View.VISIBLE);
		findViewById(R.id.track_data_icon).setVisibility(View.VISIBLE);


		// Points must be converted before centring, because pointArrSatelliteMode[0] is read right
		// after. datas is non-empty here, so index 0 exists.
		getHistoryTrackPoint(datas);  
		mMapController.setCenter(pointArrSatelliteMode[0]);	
		mMapController.animateTo(pointArrSatelliteMode[0]);
		showHistoryTrack();
		showBadBehavior(tracklist);
		// Kept for updateRunnable, btnStop and the toggle restart, which summarise and redraw the
		// same events.
		historyDatas=tracklist;
	
	}
	@Override
	public void getCarCoordinateList(List<CarCoordinate> carCoordinateList) {
		// Rebuilds both car arrays and carLocationDataList from scratch in the same order, so
		// RealTimePlay can use one index for both position and details.
		carArrSatelliteMode = new GeoPoint[carCoordinateList.size()];
		carArrMapMode = new GeoPoint[carCoordinateList.size()];
		carLocationDataList.clear();
		for (int i = 0; i < carCoordinateList.size(); i++) {
			// Each point is copied field by field into a new CarCoordinate.
			CarCoordinate carCoordinate=new CarCoordinate();
			carCoordinate.setAltitude(carCoordinateList.get(i).getAltitude());
			carCoordinate.setLatitude(carCoordinateList.get(i).getLatitude());
			carCoordinate.setLongitude(carCoordinateList.get(i).getLongitude());
			carCoordinate.setSpeed(carCoordinateList.get(i).getSpeed());
			carCoordinate.setOrientation(carCoordinateList.get(i).getOrientation());
			carCoordinate.setTime(carCoordinateList.get(i).getTime());
			carCoordinate.setPrecision(carCoordinateList.get(i).getPrecision());
			carLocationDataList.add(carCoordinate);	
			double[] coordinate = CoordinateGoogle.change(carCoordinateList
					.get(i).getLongitude(), carCoordinateList.get(i)
					.getLatitude(), true);
			int latitude = (int) (coordinate[1] * 1E6);
			int longitude = (int) (coordinate[0] * 1E6);
			carArrMapMode[i] = new GeoPoint(latitude, longitude);
			carArrSatelliteMode[i] = new GeoPoint(
					(int) (carCoordinateList.get(i).getLatitude() * 1E6),
					(int) (carCoordinateList.get(i).getLongitude() * 1E6));

		}
		
	}

	@Override
	public void  carCoodinateChanage(CarCoordinate carCoordinate,String snpetTime,
			int count, boolean isRealTime_Track,String timeString) {
		if (mMapView != null) {
			if (overlays != null && overlays.size() != 0) {
				overlays.clear();
			}
			// Position times are yyMMddHHmmss strings read as UTC. A time five minutes before now
			// gives delta 300000, which is under 600000, so isNewPos is true. A parse failure
			// leaves the previous value.
			SimpleDateFormat sdfUTC = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
			sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date d;
			try {
				d = sdfUTC.parse(carCoordinate.getTime());
				long timeUTC=d.getTime();
				Date date = new Date();				
				long delta=  date.getTime()-timeUTC;
				isNewPos=delta<10*60*1000;

			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			// The marker uses raw coordinates, like the satellite arrays.
			mGeoPoint = new GeoPoint((int) (carCoordinate.getLatitude() * 1E6),
					(int) (carCoordinate.getLongitude() * 1E6));
			GeoPoint point = mGeoPoint;
			if (mGeoPoint != null && point != null) {
				mMapController.setCenter(point);
				mMapController.animateTo(point);
				
			}//end of if
			// Saved so the next onCreate opens on this position.
			historyManager.setLastSavedLatLong(mGeoPoint.getLatitudeE6(), mGeoPoint.getLongitudeE6());

			myItemizedOverlay = new MyItemizedOverlay(
					getResources()
							.getDrawable(isNewPos?R.drawable.map_mark:R.drawable.map_mark_stop),
							this);

			try {
				myItemizedOverlay.addOverlay(new OverlayItem(point,
						timeString,
						snpetTime));
				overlays.add(myItemizedOverlay);
				overlays.add(popItemizedOverlay);

				// The new overlay holds exactly one item here, so the bubble opens over it
				// straight away.
				if (myItemizedOverlay.GeoList.size() != 0) {
					OverlayItem item = myItemizedOverlay.GeoList.get(0);
					myItemizedOverlay.setFocus(item);
					popItemizedOverlay.dismiss();
					popItemizedOverlay.addOverlay(item);
					// In real-time mode each update is appended to locationPointList. When count
					// is at least 1, the car arrays are rebuilt from all collected points, the map
					// centres on the newest one, and a playback thread starts at that last index
					// with the red trail.
					if(isRealTime_Track ){
						
						CarCoordinate carData=new CarCoordinate();
						carData.setLatitude(carCoordinate.getLatitude());
						carData.setAltitude(carCoordinate.getAltitude());
						carData.setLongitude(carCoordinate.getLongitude());
						carData.setOrientation(carCoordinate.getOrientation());
						carData.setPrecision(carCoordinate.getPrecision());
						carData.setTime(timeString);
						carData.setSpeed(carCoordinate.getSpeed());
						if (carData != null) {
							locationPointList.add(carData);// 位置裁决点信息
						}
						if (locationPointList != null&& locationPointList.size() > 0 && count >= 1) {
							
							getCarCoordinateList(locationPointList);
							 mMapController
								.setCenter(carArrSatelliteMode[carArrSatelliteMode.length - 1]);
							 mMapController
								.animateTo(carArrSatelliteMode[carArrSatelliteMode.length - 1]);
							
							showRealTimeCar(carArrSatelliteMode.length - 1);
							
						}
					
					}else{
						// Otherwise the map only pans to the single marker.
						mMapController.animateTo(item.getPoint());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void cancelReatime_track(PopupWindow pop_time) {
		// Ends real-time tracking: stops playback, resets the progress bar and switch icon, closes
		// the time popup if it is open, and clears the map.
		isStop = true;
		realTimeTrackProg.setVisibility(View.INVISIBLE);
		ic_realTime_track.setImageResource(R.drawable.switch_off);
		if (pop_time != null && pop_time.isShowing())
			pop_time.dismiss();
		overlays.clear();
		mMapView.invalidate();
	}
	
	@Override
	public void cancle_HistoryTrack(PopupWindow driving_pop, Button btnData) {
		// Ends history mode: stops playback and clears the map. Checking the toggle shows the play
		// icon and gives any thread a pause-length wait. The controls and data button are then
		// hidden and the driving popup is closed.
		isStop=true;
		
		overlays.clear();
		mMapView.invalidate();
		
		togBtnPlay.setChecked(true);
		tableRowControl.setVisibility(View.GONE);
		isHistoryTrackShow=false;
		
		//数据按钮
		btnData.setVisibility(View.INVISIBLE);
		findViewById(R.id.track_data_icon).setVisibility(View.INVISIBLE);
		
		if (driving_pop != null && driving_pop.isShowing())
			driving_pop.dismiss();
	}
	@Override
	public void dialogShow(int id) {
		// Lets historyManager open the managed dialogs built in onCreateDialog.
		showDialog(id);
	}
	@Override
	public void clearOverlay() {
		overlays.clear();
		mMapView.invalidate();
	}
	@Override
	public Handler gethandle() {
		// Gives historyManager the shared handler, which is null after back or onDestroy.
		return mHandler;
	}
}
