/*
 * Callbacks that the parking-track page implements for LocationTrackManager. The page gets query
 * results and new positions, clears or cancels modes, and shows dialogs by ID. In return it
 * supplies the Handler and adapters the manager uses. Results reach the page through that Handler.
 */
package cw.cex.ui.locationTrack;

import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import cw.cex.integrate.CarCoordinate;
import cw.cex.integrate.MileageFuelForDayData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 停车轨迹页面（各地图引擎一个）交给 LocationTrackManager 回调的方法
 */
public interface ILocationTrackInterface {
	/** 历史轨迹查询结束：轨迹点、驾驶行为点、{里程, 油耗}、各行为次数、是否超时 */
	void historyTrackFinish(ArrayList<MileageFuelForDayData> datas, List<MileageFuelForDayData> list,
			float[] mileageFuel, int[] count, boolean timeout, Button btnData);

	/** 得到车辆新位置；isRealTimeTrack 时加入实时轨迹，count 为实时追踪中的第几个位置 */
	void carCoodinateChanage(CarCoordinate carCoordinate, String snippet, int count, boolean isRealTimeTrack, String time);

	void getCarCoordinateList(List<CarCoordinate> carCoordinateList);

	void getHistoryTrackPoint(List<MileageFuelForDayData> historyTrackData);

	void showHistoryTrack();

	void showBadBehavior(List<MileageFuelForDayData> tracklist);

	void showRealTimeCar(int point);

	void cancelReatime_track(PopupWindow pop_time);

	void cancle_HistoryTrack(PopupWindow driving_pop, Button btnData);

	void dialogShow(int id);

	void clearOverlay();

	/**
	 * May return null; the manager then skips polling, drops position replies and ends
	 * queryHistory early.
	 */
	Handler gethandle();

	ArrayAdapter<String> getTimeAdapter();

	/**
	 * Gets the showMoreInfo rows, keyed "1", "2", "5", "6" and "7"; the adapter must bind exactly
	 * those keys.
	 */
	SimpleAdapter getSimpleAdapter(List<HashMap<String, Object>> list);
}
