/*
 * Shows every point of a history track as one list row and reports through the activity result how
 * the track screen should go on. The result code arrives in the intent extra; leaving by the back
 * button or the system back key returns that code plus one, and only the play button returns the
 * code unchanged.
 */
package cw.cex.ui.locationTrack;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cwits.cex.module.R;

import cw.cex.integrate.HistoryTrackData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 轨迹数据页面：列出历史轨迹的每个点。播放按钮返回打开时给的结果码（从头回放），
 * 返回按钮（及返回键）返回结果码 + 1（继续回放）。
 */
public class TrackDataActivity extends Activity implements View.OnClickListener {
	public static final String EXTRA_CODE = "resultCode";
	public static final String EXTRA_POINTS = "points";
	private int resultCode;

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.track_data);
		resultCode = getIntent().getIntExtra(EXTRA_CODE, 0);
		// Set before any click so that leaving by the system back key, which reaches no handler
		// here, also yields code + 1; with code 4 the caller gets 5.
		setResult(resultCode + 1);
		((TextView) findViewById(R.id.TextTitle)).setText(R.string.track_data);
		findViewById(R.id.btn_manage_muiltuser).setVisibility(View.GONE);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnPlayData).setOnClickListener(this);

		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		// A missing extra leaves the list empty instead of failing.
		ArrayList<HistoryTrackData> points = (ArrayList<HistoryTrackData>) getIntent().getSerializableExtra(EXTRA_POINTS);
		if (points != null) {
			for (HistoryTrackData d : points) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				// Row numbers count from 1 and are taken from the number of rows already added.
				row.put("1", String.valueOf(rows.size() + 1));
				row.put("2", LocationTrackManager.formatTime(d.getTrackTime()));
				row.put("5", String.format(Locale.US, "%.5f, %.5f", d.getTrackLatitude(), d.getTrackLongitude()));
				// The int casts truncate, so a speed of 33.9 shows as "33 km/h" and a direction of
				// 89.6 as "89°".
				row.put("6", (int) d.getTrackSpeed() + " km/h");
				row.put("7", (int) d.getTrackDirection() + "°");
				rows.add(row);
			}
		}
		((ListView) findViewById(R.id.lvTrackData)).setAdapter(new SimpleAdapter(this, rows, R.layout.mileagefuel_list,
				new String[] { "1", "2", "5", "6", "7" }, new int[] { R.id.FirstText_m, R.id.SecondText_m,
						R.id.FifthText_m, R.id.SixthText_m, R.id.SeventhText_m }));
	}

	public void onClick(View v) {
		// Only the play button replaces the preset code + 1; every click then finishes the screen.
		if (v.getId() == R.id.btnPlayData)
			setResult(resultCode);
		finish();
	}
}
