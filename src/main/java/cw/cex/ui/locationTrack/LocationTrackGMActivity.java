/*
 * Shows a car's position on a Google Maps view and plays back its recorded track, with markers for
 * driving events and a real-time trail. The activity hosts the map and overlays, while
 * LocationTrackManager owns the pickers, popups and queries and calls back into this class, for
 * example historyTrackFinish after a query or carCoodinateChanage on a new position. Playback runs
 * on a background thread that walks the point arrays. For each point it posts a runnable to the
 * main Handler and then waits sleepNum × 100 ms on the thread's own monitor; the speed, stop and
 * pause controls change sleepNum or isStop and call notify. Each position is kept twice: raw for
 * satellite mode and passed through CoordinateGoogle.change for map mode. getHistoryTrackPoint or
 * getCarCoordinateList must fill those arrays before showHistoryTrack or showRealTimeCar runs.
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

import com.cwits.cex.module.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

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
 * 活动定义 历史轨迹
 */
public class LocationTrackGMActivity extends MapActivity implements View.OnClickListener, IMuiltUserListener, ILocationTrackInterface {

    private MapView mMapView = null;
    /**
     * This is the MapView's own overlay list, taken in inni, so adding, removing or clearing
     * entries changes what the map draws at the next invalidate.
     */
    private List<Overlay> overlays;
    private MapController mMapController;
    private IStatistics iStatistics;
    /**
     * Created in onCreate before inni, which calls the manager's init methods; this activity is
     * registered as its callback interface.
     */
    private LocationTrackManager historyManager;

    /**
     * The current car marker. carCoodinateChanage replaces it on every position update and reads
     * its GeoList to focus the first item.
     */
    MyItemizedOverlay myItemizedOverlay;
    /**
     * The single info bubble shared by all marker overlays; callers dismiss it and then addOverlay
     * to move it to another item.
     */
    private PopItemizedOverlay popItemizedOverlay;
    /**
     * Keys under which each map passed to getSimpleAdapter must hold its values; they are bound in
     * this order to the five text views of mileagefuel_list.
     */
    private final static String FIRST_COLUMN = "1";
    private final static String SECOND_COLUMN = "2";
    private final static String FIVTH_COLUMN = "5";
    private final static String SIXTH_COLUMN = "6";
    private final static String SEVENTH_COLUMN = "7";

    /**
     * Wait between playback steps, in units of 100 ms: 6 gives 600 ms. Pausing sets it to 99999, a
     * wait of 9,999,900 ms that only a notify or an interrupt ends early.
     */
    private int sleepNum;
    /**
     * The chosen speed that sleepNum returns to on resume. The rewind and fast-forward checks keep
     * it between 2 and 10 in steps of 2.
     */
    private int sleepTag;
    /**
     * Speed label shown with the R.string.X suffix; it always equals 6 - sleepTag / 2, so sleepTag
     * 6 shows 3, 10 shows 1 and 2 shows 5.
     */
    private int showSleep;
    /**
     * Created in inni on the main thread, so posted runnables run there. It is set to null in
     * onDestroy and on the back key, and the playback threads check for null before each post, so
     * they stop posting after that.
     */
    private static Handler mHandler;
    /**
     * The latest step runnable posted by the history playback thread. It is kept so the next step
     * can remove it first and so the manager can cancel it on destroy or back.
     */
    private Runnable map_runnable;

    /**
     * The start point in the coordinates of the mode at startup. historyTrackFinish reuses it to
     * place a plain marker when a query returns no track.
     */
    private GeoPoint mNewGeoPotint;
    private ToggleButton togBtn;
    private ToggleButton togBtnPlay;

    private TextView tvShow;

    /**
     * The current playback thread, which is also the monitor that the wait and notify calls
     * synchronize on. Starting a new one interrupts the previous one, which ends it.
     */
    private Thread thread;
    /**
     * Posted when playback reaches the last point. It shows the trip summary only if nothing has
     * stopped playback yet, then switches the play toggle to its checked (paused) state.
     */
    private Runnable updateRunnable;
    // 结束->回放
    private List<MileageFuelForDayData> historyDatas;

    // 点类型
    private GeoPoint[] pointArrSatelliteMode;
    /**
     * Parallel to pointArrSatelliteMode and historyTrackDatas, index for index: the satellite
     * array holds raw latitude/longitude × 1E6 and this one holds the CoordinateGoogle-converted
     * point.
     */
    private GeoPoint[] pointArrMapMode;

    // 卫星转成地图点类型
    private GeoPoint mGeoPoint;
    private ImageButton btnBack;

    // 暂停标志
    private boolean isStop = false;

    /**
     * True while a history track is on screen. It is passed by value to manager methods, so they
     * see its value at call time only.
     */
    private boolean isHistoryTrackShow = false;

    /**
     * Ids handed to showDialog and built in onCreateDialog. Ids other than the two start pickers
     * reach it through dialogShow.
     */
    private final static int DATEPICKER_START = 1;
    private final static int DATEPICKER_END = 2;
    private final static int TIMEPICKER_START = 3;
    private final static int TIMEPICKER_END = 4;

    private final static int NOTICE_TIMEMUSTBEFORE = 5;
    private final static int NOTICE_CHANGGETOCARCOORDINATE = 6;

    private final static int NOTICE_CHANGETOCAR = 8;
    private final static int NOTICE_CHANGETOHISTORY = 9;
    /**
     * Has the same value as RESULT_PALY, but one is a dialog id and the other an activity result
     * code, so the two never meet in the same switch.
     */
    private final static int NOTICE_CHANGETOREATIME = 10;
    // 结束标志
    private final static int RESULT_PALY = 10;
    /**
     * Result codes switched on in onActivityResult; RESULT_PALY is also passed to btnDataListener.
     */
    private final static int RESULT_BACK = 11;

    /**
     * Real-time positions accumulated by carCoodinateChanage, one per real-time update; this
     * class only appends to it and rebuilds the car arrays from it each time.
     */
    private List<CarCoordinate> locationPointList = null;
    private ImageButton btnManage;
    private ImageView ic_realTime_track;

    /**
     * Assigned only in historyTrackFinish once a non-empty track arrives. onActivityResult with
     * RESULT_PALY and cancle_HistoryTrack use it, so they rely on a track having loaded first.
     */
    private TableRow tableRowControl; // 回放的控制标签

    private ProgressBar realTimeTrackProg;
    /**
     * Copies of the real-time positions, index-aligned with carArrSatelliteMode and carArrMapMode.
     * RealTimePlay reads time, orientation and speed from it for its popup.
     */
    private List<CarCoordinate> carLocationDataList;
    /**
     * Real-time trail points: raw × 1E6 for satellite mode, with carArrMapMode holding the
     * converted points. Both are rebuilt whole in getCarCoordinateList.
     */
    private GeoPoint[] carArrSatelliteMode;
    private GeoPoint[] carArrMapMode;
    /**
     * Shared across all dialog ids; onCreateDialog returns whatever this holds after its switch.
     */
    private Dialog dialog;
    /**
     * The latest step runnable from showRealTimeCar's thread; the next step removes it, and
     * destroy and back hand it to the manager.
     */
    private Runnable realTiemMap_runnable;

    /**
     * Per-point time, direction and speed for the playback popup, index-aligned with the history
     * point arrays; the manager also gets this list for queries and the data screen.
     */
    private ArrayList<HistoryTrackData> historyTrackDatas;

    // 如果是这个点是最新点显示的图片是常规图，否则显示静止点。
    boolean isNewPos = false;

    /**
     * 活动重建
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, which is why the title is dropped
        // here, ahead of the layout.
        super.onCreate(savedInstanceState);
        // 取消标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The manager must exist and have its callback before inni, because inni calls several
        // manager init methods.
        historyManager = new LocationTrackManager();
        historyManager.setIHistoryTrackInterface(this);

        // The layout is set before inni so that its findViewById calls find the views.
        setContentView(R.layout.historytrack);
        // 得到车辆当前位置
        CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).getCarCoordinate();

        // Registers for user-switch callbacks such as requestDefaultUser; the listener is removed
        // in onStop, added again in onResume and removed again in onDestroy.
        MuiltManageActivity.addListener(this);

        inni();
        btnManage = (ImageButton) findViewById(R.id.btn_manage_muiltuser);
        btnManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user-management screen; a change of default user comes back through
                // requestDefaultUser.
                showMuiltUserWindow();
            }
        });
    }

    /**
     * Builds the screen state in a fixed order. It creates the data lists, has the manager set up
     * popups and buttons, and finds the views. It then centers the map on the last saved position
     * or a default one, adds the start marker, sets the speed to its middle value, wires the
     * map-mode toggle, and creates the Handler, the end-of-playback runnable and the bubble
     * overlay.
     */
    private void inni() {
        // 初始化点类型
        historyTrackDatas = new ArrayList<HistoryTrackData>();

        historyDatas = new ArrayList<MileageFuelForDayData>();

        // Popup setup is delegated to the manager, which gets this activity for context and
        // callbacks.
        historyManager.init_pop(this, this);

        tvShow = (TextView) findViewById(R.id.tvShow);
        tvShow.setShadowLayer(3.0f, 3.0f, 3.0f, Color.GRAY);// 文本阴影

        historyManager.initViewaandButton(this, this);

        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        carLocationDataList = new ArrayList<CarCoordinate>();
        locationPointList = new ArrayList<CarCoordinate>();
        // Hidden until real-time tracking is switched on.
        realTimeTrackProg = (ProgressBar) findViewById(R.id.realTrackProg);
        realTimeTrackProg.setVisibility(View.INVISIBLE);
        ic_realTime_track = (ImageView) findViewById(R.id.ic_realTime_track);

        historyManager.initBtnHome(this, R.id.historytrack_google_linear);

        TextView tv = (TextView) findViewById(R.id.TextTitle);
        tv.setText(getResources().getString(R.string.parking_track));
        mMapView = (MapView) findViewById(R.id.MapView02);
        overlays = mMapView.getOverlays();
        mMapController = mMapView.getController();

        mMapView.setEnabled(true);
        mMapView.setClickable(true);
        mMapView.setBuiltInZoomControls(true);

        // Default center as {longitude, latitude}, the order CoordinateGoogle.change takes and
        // returns, with index 0 as longitude and index 1 as latitude.
        double[] gp = new double[]{
                113.941117, 22.55585
        };

        // The manager returns {latitude × 1E6, longitude × 1E6}; a zero in either slot counts as
        // nothing saved and keeps the default.
        int[] lastLatLong = historyManager.getLastSavedLatLong();

        if (lastLatLong[0] != 0 && lastLatLong[1] != 0) {
            // The indexes swap here: saved latitude 30000000 becomes gp[1] = 30.0, and saved
            // longitude goes to gp[0].
            gp[1] = lastLatLong[0] / 1E6;
            gp[0] = lastLatLong[1] / 1E6;
        }

        // mGeoPoint keeps the raw point; GeoPoint takes latitude first, each as an int scaled by
        // 1E6.
        mGeoPoint = new GeoPoint((int) (gp[1] * 1E6), (int) (gp[0] * 1E6));

        // Only map mode shows converted coordinates, so the point is shifted when the map starts
        // outside satellite mode; satellite mode uses the raw values.
        if (!mMapView.isSatellite()) {
            gp = CoordinateGoogle.change(gp[0], gp[1], true);
        }

        mNewGeoPotint = new GeoPoint((int) (gp[1] * 1E6), (int) (gp[0] * 1E6));

        // Centers at once and then animates, ending at zoom level 14.
        mMapController.setCenter(mNewGeoPotint);
        // 设置动画
        mMapController.animateTo(mNewGeoPotint);
        // 地图缩放级别
        mMapController.setZoom(14);

        // 标识点图片
        Drawable markDrawable = getResources().getDrawable(R.drawable.map_mark_stop);

        // Start marker with the stop icon: a single item titled location_ok with snippet
        // morenweizhi.
        myItemizedOverlay = new MyItemizedOverlay(markDrawable, this);

        OverlayItem item = new OverlayItem(mNewGeoPotint,
                getResources().getString(R.string.location_ok),
                getResources().getString(R.string.morenweizhi));
        myItemizedOverlay.addOverlay(item);

        overlays.add(myItemizedOverlay);

        // Speed starts at 6: 600 ms per step, label 3.
        sleepNum = 6;
        sleepTag = sleepNum;
        showSleep = 3;
        tvShow.setText(showSleep + getString(R.string.X));

        /** 卫星和地图两种方式 */
        togBtn = (ToggleButton) this.findViewById(R.id.togBtn);
        // Checked means satellite. The background shows the drawable for the other mode.
        if (mMapView.isSatellite()) {
            togBtn.setChecked(true);
            togBtn.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.map_mode));
        } else {
            togBtn.setChecked(false);
            togBtn.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.satellite_mode));
        }
        togBtn
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Only the map mode changes here. Track overlays pick their array again on
                        // every draw, so lines and playback markers follow the new mode on the
                        // next redraw.
                        if (isChecked) {
                            mMapView.setSatellite(true);
                            togBtn
                                    .setBackgroundDrawable(getResources()
                                            .getDrawable(R.drawable.map_mode));

                        } else {
                            mMapView.setSatellite(false);
                            togBtn.setBackgroundDrawable(getResources()
                                    .getDrawable(R.drawable.satellite_mode));
                        }
                    }
                });

        // Runnables posted to this Handler run on the main thread, which is where the overlay
        // index and map camera are changed during playback.
        mHandler = new Handler();
        updateRunnable = new Runnable() {
            public void run() {
                // If btnStop or a cancel has already set isStop, the summary is skipped so it is
                // not shown twice. Checking the toggle then fires its listener, which sets
                // sleepNum to 99999.
                if (!isStop) {
                    isStop = true;
                    historyManager.showMoreInfo(historyDatas, LocationTrackGMActivity.this);
                }
                togBtnPlay.setChecked(true);
            }
        };

        // Used only in onPause and onResume to report this screen's lifecycle.
        iStatistics = CEXContext.getIStatistics(CEXContext.getCurrentCexNumber());

        // Created once and added to overlays only when a bubble is needed; it lifts the bubble by
        // the map_mark icon's height.
        popItemizedOverlay = new PopItemizedOverlay(getResources().getDrawable(R.drawable.map_mark), this);
        historyManager.initDetailPopu(this);
    }

    /** 场景进入后台 */
    protected void onPause() {
        // The manager's pause hook runs before super.onPause, and the statistics hook runs after
        // it.
        historyManager.onPauseMethod();
        super.onPause();
        iStatistics.setOnPause(this);
    }

    /** 场景被调出 */
    protected void onResume() {
        historyManager.onResumeMethod();
        MuiltManageActivity.addListener(this);
        super.onResume();
        iStatistics.setOnResume(this);
    }

    /** 场景被停止 */
    protected void onStop() {
        // Stops the manager's work and drops the user-switch listener before the activity is
        // stopped.
        historyManager.onStopMethod();
        MuiltManageActivity.removeListener(this);
        super.onStop();
    }

    /** 场景被销毁 */
    protected void onDestroy() {
        // Teardown order: clear map views and overlays, let the manager cancel both step
        // runnables, end the playback thread, remove the end runnable, then null the Handler so
        // any playback thread still looping has nowhere to post.
        if (mMapView != null) {
            mMapView.removeAllViews();
            if (overlays != null && overlays.size() != 0) {
                overlays.remove(myItemizedOverlay);
                overlays.clear();

            }
        }
        historyManager.onDistoryMethod(map_runnable, realTiemMap_runnable);
        if (thread != null) {
            thread.interrupt();
        }

        if (mHandler != null && updateRunnable != null) {
            mHandler.removeCallbacks(updateRunnable);
        }
        mHandler = null;
        if (togBtn != null) {
            // Unchecking fires the mode listener, which switches the map out of satellite mode.
            togBtn.setChecked(false);
        }
        MuiltManageActivity.removeListener(this);
        super.onDestroy();
    }

    /**
     * Dispatches on the clicked view's id. Ids other than btnBack are wired up by the manager's
     * setup methods with this activity as the listener.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnGetPosition) {
            // isHistoryTrackShow and tableRowControl go over as their current values;
            // tableRowControl is still null if no track has loaded.
            historyManager.btnGetLocation(this, this, mHandler, isHistoryTrackShow, tableRowControl);
        } else if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.btnHome) {
        } else if (id == R.id.e_date || id == R.id.i_date) {
            // The e_ and i_ date ids both open the start date picker; the time ids below likewise
            // share the start time picker.
            showDialog(DATEPICKER_START);
        } else if (id == R.id.e_time || id == R.id.i_time) {
            showDialog(TIMEPICKER_START);
        } else if (id == R.id.btnQuery) {
            // The query result comes back asynchronously through historyTrackFinish.
            historyManager.queryHistory(this, mHandler, this, isHistoryTrackShow, historyTrackDatas);
        } else if (id == R.id.btnCancel) {
            historyManager.btnPop_timeCancle();
        } else if (id == R.id.btnChoose) {
            historyManager.btnChoose(this, togBtnPlay, this, isHistoryTrackShow);
            // Raising sleepNum to 99999 holds a running playback at its next wait until a notify
            // or resume.
            sleepNum = 99999;
        } else if (id == R.id.btnData) {
            // Opens the data screen; its RESULT_PALY or RESULT_BACK result is handled in
            // onActivityResult.
            historyManager.btnDataListener(this, this, togBtnPlay, RESULT_PALY, historyTrackDatas);
        }
// **** 回放控制 开始*****//
        // 结束
        else if (id == R.id.btnStop) {
            // Needs a loaded track, since it reads pointArrSatelliteMode and synchronizes on
            // thread. With isStop set, the woken thread skips all later waits and runs straight to
            // the last point. Each step removes the previous one, so mostly the final position is
            // drawn, and the end runnable then skips the summary shown here.
            isStop = true;
            togBtnPlay.setChecked(true);

            // Centers on the raw last point whatever the current map mode.
            mMapController.setCenter(pointArrSatelliteMode[pointArrSatelliteMode.length - 1]);
            mMapController.animateTo(pointArrSatelliteMode[pointArrSatelliteMode.length - 1]);
            synchronized (thread) {
                thread.notify();
            }
            // 结束时车辆情况！！
            historyManager.showMoreInfo(historyDatas, this);
        } else if (id == R.id.btnRew) {
            // 慢放
            if (!(sleepTag >= 10)) {// 极限
                // slow down!
                sleepNum = sleepNum + 2;
                // Slower: from sleepTag 6, sleepNum goes 600 → 800 ms and the label goes 3 → 2. It
                // stops at sleepTag 10, label 1. While paused, sleepNum moves off 99999 but is
                // reset to sleepTag on resume.
                sleepTag = sleepTag + 2;
                showSleep--;
                tvShow.setText(showSleep + getString(R.string.X));
            }
        } else if (id == R.id.btnFf) {
            // 快放
            if (sleepTag > 2) {// 极限
                // 快放哟。speed up
                sleepNum = sleepNum - 2;
                // Faster: from sleepTag 6, sleepNum goes 600 → 400 ms and the label goes 3 → 4. It
                // stops at sleepTag 2, label 5. The new wait applies from the next step, because a
                // step already waiting finishes its old wait.
                sleepTag = sleepTag - 2;
                showSleep++;
                tvShow.setText(showSleep + getString(R.string.X));
            }

            // **** 回放控制 结束*****//
        } else if (id == R.id.btnRealtime_track) {
            // The manager switches real-time tracking and updates its icon and progress bar;
            // positions then arrive through carCoodinateChanage.
            historyManager.btnrealtimetrack(this, ic_realTime_track, realTimeTrackProg, isHistoryTrackShow);
        }
    }

    /**
     * Switches on resultCode alone; requestCode is not checked.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_PALY:
                // isStop is set before the toggle is unchecked so that its listener takes the
                // restart branch: a new playback from the first point plus fresh event markers. If
                // the toggle was already unchecked, no listener fires.
                isStop = true;
                tableRowControl.setVisibility(View.VISIBLE);
                togBtnPlay.setChecked(false);
                isHistoryTrackShow = true;
                break;
            case RESULT_BACK:
                // Playback was only paused, so unchecking the toggle makes its listener restore
                // the speed and notify the waiting thread to carry on.
                if (!isStop) {
                    togBtnPlay.setChecked(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The framework calls this once per id and reuses the built dialog on later showDialog calls
     * with the same id, so each picker keeps its values between openings.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATEPICKER_START:
                dialog = historyManager.dataPickerStart(this);
                break;
            case DATEPICKER_END:
                dialog = historyManager.datePickerEnd(this);
                break;
            case TIMEPICKER_START:
                dialog = historyManager.timePickerStart(this);
                break;
            case TIMEPICKER_END:
                dialog = historyManager.timePickerEnd(this);
                break;
            case NOTICE_TIMEMUSTBEFORE:
                dialog = historyManager.noticeTimeMustBefore(this);
                break;
            // 当前的点
            case NOTICE_CHANGGETOCARCOORDINATE:
                dialog = historyManager.notice_trackToCarCoodinate(this, this);
                break;
            case NOTICE_CHANGETOHISTORY:
                dialog = historyManager.changeToHistoryTrack(this, this);
                break;
            // 停止历史轨迹
            case NOTICE_CHANGETOREATIME:
                dialog = historyManager.changeToRealtime(this, realTimeTrackProg, ic_realTime_track);
                break;// 停止
            case NOTICE_CHANGETOCAR:
                dialog = historyManager.realTimeToCarCoodinate(this, this, mHandler);
                break;// 显示实时导航，还原设置
        }
        return dialog;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Replaces every overlay with the green full-track line and a moving marker, in that order so
     * the marker draws on top. It then starts a thread that steps the marker through every point.
     * Earlier event markers are cleared too, so callers add showBadBehavior afterwards.
     */
    public void showHistoryTrack() {
        final PlayOverLay playOverLay = new PlayOverLay(this);

        if (mMapView != null && overlays != null
                && overlays.size() != 0) {
            overlays.clear();
        }
        WholeLineOverLay wholeLine = new WholeLineOverLay();
        overlays.add(wholeLine);
        overlays.add(playOverLay);

        if (thread != null) {
            thread.interrupt();
        }
        thread = new Thread() {
            @Override
            public void run() {
                // With no points the thread ends at once, and the end runnable is never posted.
                if (pointArrSatelliteMode == null
                        || pointArrSatelliteMode.length == 0) {
                    return;
                }
                for (int i = 0; i < pointArrSatelliteMode.length; i++) {
                    final int index = i;
                    // Dropping the previous step first keeps at most one pending step when the
                    // main thread lags, so only the newest index is applied.
                    if (mHandler != null && map_runnable != null)
                        mHandler.removeCallbacks(map_runnable);
                    map_runnable = new Runnable() {
                        public void run() {
                            playOverLay.nextIndex(index);

                            // isOut uses the screen position from the previous draw: the map
                            // recenters once the marker has left the middle band of the screen.
                            if (playOverLay.isOut()) {
                                mMapController
                                        .setCenter(playOverLay.curPoint);
                                mMapController
                                        .animateTo(playOverLay.curPoint);
                            }
                            // Invalidating makes the overlays draw again and read the new index.
                            mMapView.invalidate();
                        }
                    };

                    if (mHandler != null && map_runnable != null) {
                        mHandler.post(map_runnable);
                    }

                    // Waits sleepNum × 100 ms, e.g. 600 ms at sleepTag 6, or until notify from
                    // btnStop or the play toggle. With isStop set it skips the wait, so the loop
                    // runs through its remaining points without pausing. An interrupt (a newer
                    // playback or onDestroy) ends the thread.
                    synchronized (this) {
                        try {
                            if (!isStop) {
                                wait(sleepNum * 100);
                            }
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // After the last point's wait, the end runnable shows the summary unless
                    // playback was stopped, and it flips the play toggle.
                    if (i == pointArrSatelliteMode.length - 1) {
                        try {
                            if (mHandler != null) {
                                mHandler.removeCallbacks(updateRunnable);
                                mHandler.post(updateRunnable);// 结束->回放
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

    /**
     * Required by MapActivity; this screen reports that it shows no route.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * 实时车辆移动轨迹
     */
    public void showRealTimeCar(int point) {
        // Replaces all overlays with the red real-time line and a car marker, then starts a
        // thread. It is called with the last index, so the loop runs once: it posts one step
        // moving the marker to that index, then waits sleepNum × 100 ms unless isStop is set.
        final RealTimePlay playOverLay = new RealTimePlay(this);
        overlays.clear();
        WholeLineCar wholeLine = new WholeLineCar();
        overlays.add(wholeLine);
        overlays.add(playOverLay);
        if (thread != null) {
            thread.interrupt();
        }
        thread = new Thread() {
            @Override
            public void run() {
                for (int i = point; i < carArrSatelliteMode.length; i++) {
                    if (mHandler != null && realTiemMap_runnable != null)
                        mHandler.removeCallbacks(realTiemMap_runnable);
                    realTiemMap_runnable = new Runnable() {
                        public void run() {
                            // Every step uses point, the index given to the method, rather than
                            // the loop counter.
                            playOverLay.nextIndex(point);

                            if (playOverLay.isOut()) {
                                mMapController
                                        .setCenter(playOverLay.curPoint);
                                mMapController
                                        .animateTo(playOverLay.curPoint);
                            }
                            mMapView.invalidate();
                        }
                    };
                    if (mHandler != null && realTiemMap_runnable != null) {
                        mHandler.post(realTiemMap_runnable);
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

    /**
     * 切换到当前位置就停了就取消
     */
    public void cancelReatime_track(PopupWindow pop_time) {
        // isStop makes a waiting playback thread skip its later waits. Clearing overlays removes
        // the trail and the car marker.
        isStop = true;
        realTimeTrackProg.setVisibility(View.INVISIBLE);
        ic_realTime_track.setImageResource(R.drawable.switch_off);
        if (pop_time != null && pop_time.isShowing()) {
            pop_time.dismiss();
        }

        overlays.clear();
        mMapView.invalidate();
    }

    /**
     * 历史轨迹取消按钮
     */
    public void cancle_HistoryTrack(PopupWindow driving_pop, Button btnData) {
        // Stops the history view. isStop makes the thread skip its remaining waits, and checking
        // the toggle sets sleepNum to 99999. The overlays are already cleared, so the steps still
        // posted draw nothing, and the end runnable skips the summary.
        isStop = true;
        // 清空图片
        overlays.clear();
        mMapView.invalidate();
        // 回放按钮为播放模式
        togBtnPlay.setChecked(true);
        // 控制栏不可见
        tableRowControl.setVisibility(View.GONE);
        // 取消时回到实时页面
        isHistoryTrackShow = false;
        // 取消时backTo当前用户状态
        btnData.setVisibility(View.INVISIBLE);
        findViewById(R.id.track_data_icon).setVisibility(View.INVISIBLE);
        if (driving_pop != null && driving_pop.isShowing()) {
            driving_pop.dismiss();
        }
    }

    /**
     * 返回键时停止回放
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels the pending steps through the manager and removes the end runnable. It then
        // nulls the Handler so running playback threads post nothing more before super handles the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            historyManager.onKeyBackMethod(map_runnable, realTiemMap_runnable);

            if (mHandler != null && updateRunnable != null) {
                mHandler.removeCallbacks(updateRunnable);
            }

            mHandler = null;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 坏习惯图
     */
    public void showBadBehavior(List<MileageFuelForDayData> tracklist) {

        GeoPoint newPoint;
        MyItemOverLay itemOverLay;
        double[] gp;
        for (int i = 0; i < tracklist.size(); i++) {
            // Takes longitude then latitude and returns them in the same order, which is why index
            // 1 becomes latitude below.
            gp = CoordinateGoogle.change(
                    tracklist.get(i).getLongitude(),
                    tracklist.get(i).getLatitude(), true);

            // 纬度
            int latitude = (int) (gp[1] * 1E6);
            // 经度
            int longitude = (int) (gp[0] * 1E6);
            // 创建坐标点
            newPoint = new GeoPoint(latitude, longitude);

            // 低速行驶
            if (tracklist.get(i).getDboFlag() == 1) {
                // Each event gets its own overlay instance holding a single item.
                itemOverLay = new MyItemOverLay(getResources().getDrawable(R.drawable.red), this);
                OverlayItem item = new OverlayItem(newPoint, getResources().getString(R.string.slowdDown), tracklist.get(i).getTime());
                itemOverLay.addOverlay(item);
                overlays.add(itemOverLay);
            }
            // 急加速
            else if (tracklist.get(i).getDboFlag() == 2) {
                itemOverLay = new MyItemOverLay(getResources().getDrawable(R.drawable.blue), this);
                OverlayItem item = new OverlayItem(newPoint, getResources().getString(R.string.speedUp), tracklist.get(i).getTime());
                itemOverLay.addOverlay(item);
                overlays.add(itemOverLay);
            }
            // 急拐弯
            else if (tracklist.get(i).getDboFlag() == 3) {
                itemOverLay = new MyItemOverLay(getResources().getDrawable(R.drawable.green), this);
                OverlayItem item = new OverlayItem(newPoint, getResources().getString(R.string.quickTurn), tracklist.get(i).getTime());
                itemOverLay.addOverlay(item);
                overlays.add(itemOverLay);
            }
            // 发动机超转
            else if (tracklist.get(i).getDboFlag() == 4) {
                itemOverLay = new MyItemOverLay(getResources().getDrawable(R.drawable.cambridge_blue), this);
                OverlayItem item = new OverlayItem(newPoint, getResources().getString(R.string.engineighrotation), tracklist.get(i).getTime());
                itemOverLay.addOverlay(item);
                overlays.add(itemOverLay);
            } else if (tracklist.get(i).getDboFlag() == 5) {
                // Flag 5 uses the purple marker and the mismatch title.
                itemOverLay = new MyItemOverLay(getResources().getDrawable(R.drawable.purple), this);
                OverlayItem item = new OverlayItem(newPoint, getResources().getString(R.string.mismatch), tracklist.get(i).getTime());
                itemOverLay.addOverlay(item);
                overlays.add(itemOverLay);
            }
            // 长时间超速
            else if (tracklist.get(i).getDboFlag() == 6) {
                itemOverLay = new MyItemOverLay(getResources().getDrawable(R.drawable.yellow), this);
                OverlayItem item = new OverlayItem(newPoint, getResources().getString(R.string.overSpeed), tracklist.get(i).getTime());
                itemOverLay.addOverlay(item);
                overlays.add(itemOverLay);
            }
        }
    }

    /**
     * 坏习惯Listener
     */
    class MyItemOverLay extends ItemizedOverlay<OverlayItem> {

        /**
         * Items of this overlay; in showBadBehavior it always holds one event.
         */
        private List<OverlayItem> GeoPointList = new ArrayList<OverlayItem>();
        private Context mContext;

        public MyItemOverLay(Drawable marker, Context context) {
            // boundCenterBottom anchors the marker's bottom-center on the point, so the pin's tip
            // sits on the location.
            super(boundCenterBottom(marker));
            mContext = context;
        }

        /**
         * ItemizedOverlay reads items through size and createItem during populate, so the list and
         * populate must stay in step.
         */
        protected OverlayItem createItem(int i) {
            return GeoPointList.get(i);
        }

        public int size() {
            return GeoPointList.size();
        }

        LinearLayout mPopView;
        TextView tvTitle;
        TextView tvMsg;

        /**
         * 弹出窗口
         */
        public boolean onTap(int i) {
            // 获得自定义View 加载资源
            mPopView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.history_detail_pop, null);
            // 获得id
            tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
            tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);
            // 添加值
            tvTitle.setText(GeoPointList.get(i).getTitle());
            tvMsg.setText(GeoPointList.get(i).getSnippet());

            // 加载显示的层
            popItemizedOverlay.dismiss();
            OverlayItem item = GeoPointList.get(i);
            setFocus(item);

            popItemizedOverlay.addOverlay(item);
            overlays.remove(popItemizedOverlay);
            overlays.add(popItemizedOverlay);
            return true;
        }

        /**
         * Null items are ignored. populate must follow every add so the base class sees the new
         * size.
         */
        public void addOverlay(OverlayItem overlay) {
            if (overlay != null) {
                GeoPointList.add(overlay);
                populate();
            }
        }
    }

    /**
     * 切换用户
     */
    public void showMuiltUserWindow() {
        // Starts the user-management screen; its callbacks arrive through the IMuiltUserListener
        // methods below.
        Intent it = new Intent(this, MuiltManageActivity.class);
        startActivity(it);
    }

    public void requestUserLogin(String userName) {

    }

    public void requestUserRememberPassword(String userName, boolean isRemember) {

    }

    /**
     * On a change of default user, the car coordinate is read for the new user and the result
     * discarded. Playback is stopped and every overlay is cleared, so nothing of the previous
     * user's track stays on the map.
     */
    public void requestDefaultUser(String usreName) {
        CEXContext.getCarCoordinate(usreName).getCarCoordinate();

        isStop = true;
        overlays.clear();
        mMapView.invalidate();
    }

    // 历史轨迹位置转换
    public void getHistoryTrackPoint(List<MileageFuelForDayData> historyTrackData) {
        // A null or empty list returns early and leaves the previous arrays and historyTrackDatas
        // untouched.
        if (historyTrackData == null || historyTrackData.size() == 0)
            return;
        // Builds three index-aligned structures from one pass: popup data, converted map-mode
        // points and raw satellite-mode points. PlayOverLay reads all three with the same index.
        pointArrSatelliteMode = new GeoPoint[historyTrackData.size()];
        pointArrMapMode = new GeoPoint[historyTrackData.size()];
        historyTrackDatas.clear();
        for (int i = 0; i < historyTrackData.size(); i++) {
            HistoryTrackData trackData = new HistoryTrackData();
            trackData.setTrackTime(historyTrackData.get(i).getTime());
            trackData.setTrackLatitude(historyTrackData.get(i).getLatitude());
            trackData.setTrackLongitude(historyTrackData.get(i).getLongitude());
            trackData.setTrackSpeed(historyTrackData.get(i).getSpeed());
            trackData.setTrackDirection(historyTrackData.get(i).getDirection());
            trackData.setTrackElevation(historyTrackData.get(i).getAltitude());
            historyTrackDatas.add(trackData);
            double[] gp = CoordinateGoogle.change(
                    historyTrackData.get(i).getLongitude(),
                    historyTrackData.get(i).getLatitude(), true);

            int latitude = (int) (gp[1] * 1E6);
            int longitude = (int) (gp[0] * 1E6);
            pointArrMapMode[i] = new GeoPoint(latitude, longitude);
            // Satellite mode uses the raw coordinates, latitude first, each × 1E6.
            pointArrSatelliteMode[i] = new GeoPoint((int) (historyTrackData.get(i).getLatitude() * 1E6),
                    (int) (historyTrackData.get(i).getLongitude() * 1E6));
        }
    }

    /**
     * Spinner adapter over the track_choose_times string array.
     */
    public ArrayAdapter<String> getTimeAdapter() {
        String[] items = getResources().getStringArray(
                R.array.track_choose_times);

        return new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, items);
    }

    /**
     * Each map in the list becomes one row. The values under keys "1", "2", "5", "6" and "7" fill
     * FirstText_m through SeventhText_m, matched by position in the two arrays.
     */
    public SimpleAdapter getSimpleAdapter(List<HashMap<String, Object>> list) {
        SimpleAdapter adapter = new SimpleAdapter(this, // 显示区域
                list, // 一条数据
                R.layout.mileagefuel_list, // 显示数据格式
                new String[]{
                        FIRST_COLUMN,
                        SECOND_COLUMN,
                        FIVTH_COLUMN,
                        SIXTH_COLUMN,
                        SEVENTH_COLUMN
                },
                new int[]{
                        R.id.FirstText_m,
                        R.id.SecondText_m,
                        R.id.FifthText_m,
                        R.id.SixthText_m,
                        R.id.SeventhText_m
                });
        return adapter;
    }

    /**
     * 实时跟踪的值
     */
    public void getCarCoordinateList(List<CarCoordinate> carCoordinateList) {
        // Rebuilds both car arrays and the copy list from the whole input on every call, so the
        // arrays always match the list in length; an empty list yields empty arrays.
        carArrSatelliteMode = new GeoPoint[carCoordinateList.size()];
        carArrMapMode = new GeoPoint[carCoordinateList.size()];
        carLocationDataList.clear();
        for (int i = 0; i < carCoordinateList.size(); i++) {
            CarCoordinate carData = new CarCoordinate();
            carData.setAltitude((carCoordinateList.get(i).getAltitude()));
            carData.setLatitude(carCoordinateList.get(i).getLatitude());
            carData.setLongitude(carCoordinateList.get(i).getLongitude());
            carData.setSpeed(carCoordinateList.get(i).getSpeed());
            carData.setOrientation(carCoordinateList.get(i).getOrientation());
            carData.setTime(carCoordinateList.get(i).getTime());
            carData.setPrecision(carCoordinateList.get(i).getPrecision());
            carLocationDataList.add(carData);

            double[] gp = CoordinateGoogle.change(
                    carCoordinateList.get(i).getLongitude(),
                    carCoordinateList.get(i).getLatitude(), true);

            int latitude = (int) (gp[1] * 1E6);
            int longitude = (int) (gp[0] * 1E6);
            carArrMapMode[i] = new GeoPoint(latitude, longitude);
            carArrSatelliteMode[i] = new GeoPoint((int) (carCoordinateList.get(i).getLatitude() * 1E6),
                    (int) (carCoordinateList.get(i).getLongitude() * 1E6));
        }
    }

    /**
     * 车辆位置变化时更新地图
     */
    public void carCoodinateChanage(CarCoordinate carCoordinate, String snippet, int count,
                                    boolean isRealTimeTrack, String time) {
        // Handles a new car position. It clears overlays, decides from the fix time whether the
        // position is fresh, centers on it in the current mode and saves it. It then puts a new
        // marker with its bubble on the map, and in real-time mode it adds the point to
        // the trail and plays it.
        if (mMapView != null) {
            if (overlays != null && overlays.size() != 0) {
                overlays.clear();
            }

            // The time is read as a 12-digit stamp, yyMMddHHmmss in UTC. A fix 5 minutes old gives
            // deltaTime 300000, under 600000, so isNewPos is true and the moving icon is used. An
            // unparsable time leaves isNewPos as it was.
            SimpleDateFormat sdfUTC = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
            sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date carDate = sdfUTC.parse(carCoordinate.getTime());
                Date currentTime = new Date();

                long deltaTime = currentTime.getTime() - carDate.getTime(); // 毫秒

                isNewPos = deltaTime < 600000; // 10 * 60 * 1000 十分钟
            } catch (ParseException e1) {
                e1.printStackTrace();
            }

            // The raw point is kept for saving; newPoint is what gets shown in the current mode.
            mGeoPoint = new GeoPoint((int) (carCoordinate.getLatitude() * 1E6),
                    (int) (carCoordinate.getLongitude() * 1E6));

            GeoPoint newPoint;

            if (mMapView.isSatellite()) {
                newPoint = mGeoPoint;
            } else {
                double[] gp = CoordinateGoogle.change(carCoordinate.getLongitude(), carCoordinate.getLatitude(), true);
                // 纬度6
                int latitude = (int) (gp[1] * 1E6);
                // 经度6
                int longitude = (int) (gp[0] * 1E6);
                // 创建坐标点
                newPoint = new GeoPoint(latitude, longitude);
            }

            if (mGeoPoint != null && newPoint != null) {
                mMapController.setCenter(newPoint);
                mMapController.animateTo(newPoint);
            }

            // Saved as raw latitude/longitude × 1E6, which inni reads back on the next start.
            historyManager.setLastSavedLatLong(mGeoPoint.getLatitudeE6(), mGeoPoint.getLongitudeE6());

            // A fresh marker overlay per update, with the moving icon for a recent fix and the
            // stop icon otherwise.
            myItemizedOverlay = new MyItemizedOverlay(getResources().getDrawable(isNewPos ? R.drawable.map_mark :
                                                                                 R.drawable.map_mark_stop),
                                                      this);
            // The title is the time and the snippet the given text; the bubble shows both.
            OverlayItem item = new OverlayItem(newPoint, time, snippet);
            myItemizedOverlay.addOverlay(item);

            try {
                overlays.add(myItemizedOverlay);
                overlays.add(popItemizedOverlay);
                // Puts the bubble on the only item so the latest position opens with its details
                // shown.
                if (myItemizedOverlay.GeoList.size() != 0) {
                    item = myItemizedOverlay.GeoList.get(0);
                    myItemizedOverlay.setFocus(item);
                    popItemizedOverlay.dismiss();
                    popItemizedOverlay.addOverlay(item);

                    // In this mode each update appends a copy of the point to locationPointList.
                    // When count is at least 1, it rebuilds the car arrays, centers on the newest
                    // point and plays only that last index.
                    if (isRealTimeTrack) {
                        // 此处是 car
                        CarCoordinate carData = new CarCoordinate();
                        carData.setLatitude(carCoordinate.getLatitude());
                        carData.setAltitude(carCoordinate.getAltitude());
                        carData.setLongitude(carCoordinate.getLongitude());
                        carData.setOrientation(carCoordinate.getOrientation());
                        carData.setPrecision(carCoordinate.getPrecision());
                        carData.setTime(time);
                        carData.setSpeed(carCoordinate.getSpeed());
                        locationPointList.add(carData);
                        if (locationPointList != null && locationPointList.size() > 0 && count >= 1) {
                            getCarCoordinateList(locationPointList);
                            if (mMapView.isSatellite()) {
                                mMapController
                                        .setCenter(
                                                carArrSatelliteMode[carArrSatelliteMode.length - 1]);
                                mMapController
                                        .animateTo(
                                                carArrSatelliteMode[carArrSatelliteMode.length - 1]);
                                showRealTimeCar(carArrSatelliteMode.length - 1);
                            } else {
                                mMapController
                                        .setCenter(
                                                carArrMapMode[carArrMapMode.length - 1]);
                                mMapController
                                        .animateTo(
                                                carArrMapMode[carArrMapMode.length - 1]);
                                showRealTimeCar(carArrMapMode.length - 1);
                            }
                        }
                    }
                    // 设置卫星中心点
                    else {
                        // Outside real-time mode the map only animates to the new marker.
                        mMapController.animateTo(item.getPoint());
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 清空画布
     */
    public void clearOverlay() {
        // Removes every overlay, including markers, lines and the bubble, and redraws.
        overlays.clear();
        mMapView.invalidate();
    }

    /**
     * Returns null after onDestroy or the back key.
     */
    public Handler gethandle() {
        return mHandler;
    }

    /**
     * Callback after a history query; on timeout nothing changes. With points, it shows the
     * playback controls and prepares the arrays. It centers on the first point, starts playback
     * and draws the event markers. Without points, it restores a plain marker at the start
     * position and reports that there is no data.
     */
    public void historyTrackFinish(ArrayList<MileageFuelForDayData> datas, List<MileageFuelForDayData> list,
                                   float[] mileageInLPK, int[] count, boolean timeout, Button btnData) {
        if (!timeout) {
            if (datas.size() != 0) {
                // 关闭标签
                isStop = false;
                // 回放进度控制条
                tableRowControl = (TableRow) findViewById(R.id.tableRowControl);
                tableRowControl.setVisibility(View.VISIBLE);
                // 初始图片
                initTogBtnPlay();
                // 点击后为暂停图片
                togBtnPlay.setChecked(false);
                isHistoryTrackShow = true;

                btnData.setVisibility(View.VISIBLE);
                findViewById(R.id.track_data_icon).setVisibility(View.VISIBLE);
                // 得到历史轨迹的点（path）
                getHistoryTrackPoint(datas);
                mMapController.setCenter(pointArrSatelliteMode[0]);
                mMapController.animateTo(pointArrSatelliteMode[0]);
                // showHistoryTrack clears all overlays, so the event markers are added after it.
                showHistoryTrack(); // 显示
                showBadBehavior(list); // 显示坏习惯
                // Kept for the end-of-playback summary and for showBadBehavior when playback
                // restarts.
                historyDatas = list;
            } else {
                if (list == null || list.size() == 0) {
                    // 显示通知并自动消失
                    CEXContext.getNotifyManager().showNotifyMessage(NotifyManager.TYPE_INFO,
                            getString(R.string.no_historyData),
                            NotifyManager.SHOWTIME_SHORT);
                }

                // Overlays are not cleared on this path, so the plain marker is added on top of
                // whatever is already shown.
                if (mNewGeoPotint != null) {
                    mMapController.setCenter(mNewGeoPotint);
                    // 设置动画
                    mMapController.animateTo(mNewGeoPotint);

                    // 标识点图片
                    Drawable markDrawable = getResources().getDrawable(R.drawable.map_mark);

                    myItemizedOverlay = new MyItemizedOverlay(markDrawable, this);

                    OverlayItem item = new OverlayItem(mNewGeoPotint,
                            "", "");
                    myItemizedOverlay.addOverlay(item);

                    overlays.add(myItemizedOverlay);
                    Toast.makeText(this, R.string.no_historyData, Toast.LENGTH_LONG).show();
                    historyTrackDatas.clear();
                }
            }
        }
    }

    /**
     * Lets the manager open dialogs by id; they are built in onCreateDialog.
     */
    public void dialogShow(int id) {
        showDialog(id);
    }

    /**
     * Moving marker for history playback. It draws the marker with a popup at the point chosen by
     * nextIndex and remembers its screen position for isOut.
     */
    class PlayOverLay extends Overlay {

        /**
         * -1 means no step has been posted yet, and draw shows nothing.
         */
        private int currentIndex = -1;
        /**
         * Screen position from the last draw, read by isOut.
         */
        private Point p;
        private GeoPoint curPoint;
        private Context context;
        private GeoPoint[] pointArr;

        public PlayOverLay(Context context) {
            this.context = context;
        }

        public void nextIndex(int nextIndex) {
            currentIndex = nextIndex;
        }

        /**
         * True when the last drawn point lies outside the middle 60% of the screen on either axis.
         * On a 480-pixel-wide screen, x < 96 or x > 384 counts as out. Before the first draw p is
         * null and the result is false.
         */
        public boolean isOut() {
            boolean flag = false;
            Display display = getWindowManager().getDefaultDisplay();
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();
            if (p != null) {
                if ((screenWidth * 4 / 5 < p.x) || (screenWidth / 5 > p.x)
                        || (screenHeight * 4 / 5 < p.y)
                        || (screenHeight / 5 > p.y)) {
                    flag = true;
                }
            }
            return flag;
        }

        /**
         * Picks the point array for the current mode on every draw, so the marker follows mode
         * changes. It reads popup text from historyTrackDatas at the same index and has the
         * manager draw the marker bitmap and popup at the projected point.
         */
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
            super.draw(canvas, mapView, shadow);

            // A null MapView falls back to the satellite array; the drawing below is skipped.
            if (mapView != null && !mapView.isSatellite()) {
                pointArr = pointArrMapMode;
            } else {
                pointArr = pointArrSatelliteMode;
            }

            Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.map_mark);
            if (mapView != null) {
                if (mapView != null) {
                    Projection projection = mapView.getProjection();
                    // An index beyond the array draws nothing and returns false.
                    if (currentIndex != -1
                            && currentIndex < pointArr.length) {
                        curPoint = pointArr[currentIndex];
                        p = new Point();

                        projection.toPixels(curPoint,
                                p);
                    } else {
                        return false;
                    }
                }
                String time = historyTrackDatas.get(currentIndex).getTrackTime();
                float direction = historyTrackDatas.get(currentIndex).getTrackDirection();
                int speed = (int) historyTrackDatas.get(currentIndex).getTrackSpeed();

                // Popup drawing errors are printed so one failed frame does not break the map's
                // draw.
                try {
                    historyManager.drawRealtimePopu(context,
                            time,
                            direction,
                            speed,
                            canvas,
                            speed,
                            p,
                            bmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return false;
        }
    }

    /**
     * Green polyline through all history points for the current mode. Each segment is added to one
     * path as moveTo plus lineTo, so n points give n - 1 strokes; zero or one point draws an empty
     * path.
     */
    class WholeLineOverLay extends Overlay {
        private GeoPoint[] pointArr;

        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
            super.draw(canvas, mapView, shadow);

            if (!mapView.isSatellite()) {
                pointArr = pointArrMapMode;
            } else {
                pointArr = pointArrSatelliteMode;
            }

            // A 6-pixel stroke with round joins and caps.
            Paint paint = new Paint();
            paint.setColor(Color.GREEN);
            paint.setDither(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(6);
            // 地图部分
            Projection projection = mapView.getProjection();
            GeoPoint one;
            GeoPoint two;
            Path path = new Path();
            for (int i = 0; i < pointArr.length - 1; i++) {
                one = pointArr[i];
                two = pointArr[i + 1];

                Point p1 = new Point();
                projection.toPixels(one, p1);
                path.moveTo(p1.x, p1.y);
                Point p2 = new Point();
                projection.toPixels(two, p2);
                path.lineTo(p2.x, p2.y);
            }

            canvas.drawPath(path, paint);
            return true;
        }
    }

    /**
     * Info bubble built from the history_detail_pop layout: the view is rendered to a bitmap and
     * set as the marker of a single item, raised above the car marker.
     */
    class PopItemizedOverlay extends ItemizedOverlay<OverlayItem> {
        Context mContext;
        LinearLayout mPopView;
        TextView tvTitle;
        TextView tvMsg;
        Paint mPaint;
        int height;
        OverlayItem mOverlayItem;

        public PopItemizedOverlay(Drawable marker, Context context) {
            super(boundCenterBottom(marker));

            mContext = context;

            mPopView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.history_detail_pop, null);

            tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
            tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);

            // Height of the marker given to the constructor; the bubble's bottom edge is placed
            // this far above the point so it clears that marker.
            height = marker.getIntrinsicHeight();

            // ItemizedOverlay requires populate before it is drawn or tapped, even with no items.
            populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            return mOverlayItem;
        }

        /**
         * Reporting zero items keeps the base class from drawing or hit-testing the bubble;
         * drawing is done by this class's own draw through mOverlayItem.
         */
        @Override
        public int size() {
            return 0;
        }

        /**
         * Sets the texts, measures the view at its natural size and lays it out. It snapshots the
         * view as a bitmap and anchors that above the point. Example: a 200×80 bitmap with height
         * 40 gets bounds (-100, -120, 100, -40), centered horizontally and ending 40 pixels above
         * the point.
         */
        public void addOverlay(OverlayItem overlay) {
            if (overlay != null) {
                tvTitle.setText(overlay.getTitle());
                tvMsg.setText(overlay.getSnippet());

                mPopView.setDrawingCacheEnabled(true);
                mPopView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                mPopView.layout(0, 0, mPopView.getMeasuredWidth(), mPopView.getMeasuredHeight());

                mPopView.buildDrawingCache();
                Bitmap bitmap = mPopView.getDrawingCache();

                Drawable d = new BitmapDrawable(bitmap);
                d.setBounds(-bitmap.getWidth() / 2, -bitmap.getHeight() - height,
                        bitmap.getWidth() / 2, -height);

                mOverlayItem = new OverlayItem(overlay.getPoint(), "", "");
                mOverlayItem.setMarker(d);

                populate();
            }
        }

        /**
         * Draws only the current bubble item at its projected screen position; with no item
         * nothing is drawn.
         */
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            if (mOverlayItem != null) {

                Projection projection = mapView.getProjection();
                Point point = projection.toPixels(mOverlayItem.getPoint(), null);

                drawAt(canvas, mOverlayItem.getMarker(0), point.x, point.y, false);
            }
        }

        /**
         * Hides the bubble, releases the view's drawing cache and resets focus; the next
         * addOverlay rebuilds the bitmap.
         */
        public void dismiss() {
            mOverlayItem = null;

            mPopView.setDrawingCacheEnabled(false);

            setLastFocusedIndex(-1);
            populate();
        }
    }

    /**
     * Car position marker; tapping it opens the shared bubble and centers the map on it.
     */
    class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

        private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();

        public MyItemizedOverlay(Drawable marker, Context context) {
            super(boundCenterBottom(marker));
        }

        protected OverlayItem createItem(int i) {
            return GeoList.get(i);
        }

        public int size() {
            return GeoList.size();
        }

        /**
         * Moves the shared bubble to the tapped item and centers the map there.
         */
        protected boolean onTap(int i) {
            popItemizedOverlay.dismiss();

            OverlayItem item = GeoList.get(i);
            setFocus(item);
            popItemizedOverlay.addOverlay(item);

            mMapController.setCenter(item.getPoint());
            mMapController.animateTo(item.getPoint());

            return true;
        }

        /**
         * Null items are ignored, and populate runs after each add.
         */
        public void addOverlay(OverlayItem overlay) {
            if (overlay != null) {
                GeoList.add(overlay);
                populate();
            }
        }

        /**
         * The base class calls onTap(int) when an item is hit; otherwise it returns false and the
         * bubble is closed. The method always returns true, so every tap on the map is reported as
         * handled.
         */
        public boolean onTap(GeoPoint point, MapView mapView) {
            if (!super.onTap(point, mapView)) {
                popItemizedOverlay.dismiss();
            }

            return true;
        }
    }

    /**
     * Car marker for the real-time trail; it works like PlayOverLay but reads the car arrays and
     * carLocationDataList.
     */
    class RealTimePlay extends Overlay {
        private int currentIndex = -1;
        private Point p;
        private GeoPoint curPoint;
        private Context context;
        private GeoPoint[] pointArr;

        public RealTimePlay(Context context) {
            this.context = context;
        }

        public void nextIndex(int nextIndex) {
            currentIndex = nextIndex;
        }

        /**
         * Same middle-band test as PlayOverLay.isOut: more than a fifth of the screen from any
         * edge counts as inside.
         */
        public boolean isOut() {
            boolean flag = false;
            Display display = getWindowManager().getDefaultDisplay();
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();
            if (p != null) {
                if ((screenWidth * 4 / 5 < p.x) || (screenWidth / 5 > p.x)
                        || (screenHeight * 4 / 5 < p.y)
                        || (screenHeight / 5 > p.y))
                    flag = true;
            }
            return flag;
        }

        /**
         * Draws the marker with the moving or stop icon depending on isNewPos, with a popup from
         * carLocationDataList at the same index, and returns true once drawn.
         */
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
                            long when) {
            super.draw(canvas, mapView, shadow);

            if (!mapView.isSatellite()) {
                pointArr = carArrMapMode;
            } else {
                pointArr = carArrSatelliteMode;
            }

            Bitmap bmp = BitmapFactory.decodeResource(
                    getResources(), isNewPos ? R.drawable.map_mark : R.drawable.map_mark_stop);

            Projection projection = mapView.getProjection();

            // No posted step yet, or an index past the array, draws nothing.
            if (currentIndex != -1
                    && currentIndex < pointArr.length) {
                curPoint = pointArr[currentIndex];
                p = new Point();

                projection.toPixels(curPoint,
                        p);

            } else {
                return false;
            }

            String time = carLocationDataList.get(currentIndex).getTime();
            float direction = carLocationDataList.get(currentIndex).getOrientation();
            int speed = (int) carLocationDataList.get(currentIndex).getSpeed();

            historyManager.drawRealtimePopu(context,
                    time,
                    direction,
                    speed,
                    canvas,
                    speed,
                    p,
                    bmp);

            return true;
        }

    }

    // 实时车辆轨迹组建
    class WholeLineCar extends Overlay {
        private GeoPoint[] pointArr;

        public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
                            long when) {
            super.draw(canvas, mapView, shadow);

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
            // 地图部分
            Projection projection = mapView.getProjection();
            GeoPoint one;
            GeoPoint two;
            Path path = new Path();
            for (int i = 0; i < pointArr.length - 1; i++) {
                one = pointArr[i];
                two = pointArr[i + 1];

                Point p1 = new Point();
                projection.toPixels(one, p1);
                path.moveTo(p1.x, p1.y);
                Point p2 = new Point();
                projection.toPixels(two, p2);
                path.lineTo(p2.x, p2.y);
            }

            canvas.drawPath(path, paint);
            return true;
        }
    }

    /**
     * Wires the play toggle. Checked means paused or ended, with sleepNum at 99999. Unchecking
     * either restarts playback from the first point, when isStop shows it had ended or stopped, or
     * restores the chosen speed and wakes the waiting thread.
     */
    private void initTogBtnPlay() {
        togBtnPlay = (ToggleButton) findViewById(R.id.togBtnPlay);
        togBtnPlay.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.play_pause_selector));
        togBtnPlay
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // 为循环播放状态图片
                            togBtnPlay.setBackgroundDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.play_play_selector));
                            // A wait of 9,999,900 ms holds the thread at its next wait until a
                            // notify.
                            sleepNum = 99999;

                        } else {
                            // 暂停
                            togBtnPlay.setBackgroundDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.play_pause_selector));
                            // After a stop or the end, the old thread has finished its loop, so a
                            // new playback starts. showHistoryTrack clears the event markers, so
                            // they are drawn again.
                            if (isStop) {// 结束之前
                                sleepNum = sleepTag;
                                isStop = false;// 故继续
                                showHistoryTrack();

                                showBadBehavior(historyDatas);
                            } else {
                                // Restores the speed and wakes the paused thread, so it moves to
                                // the next point at once and then waits at the restored speed.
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
