/*
 * Builds the home grid from the modules array. Each entry gives an icon resource and a title,
 * which become one map per cell for a SimpleAdapter; a tap starts the activity class of the entry
 * at that position. The title-bar back button and system Back both go through onBackPressed, which
 * stops all connections of the global configuration before the screen closes.
 */
package cw.cex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cwits.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.logical.CreateConnectiondirector;
import cw.cex.ui.ModuleManager.IModuleManager;
import cw.cex.ui.multiuser.MuiltManageActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Home screen: one grid cell per module (icon, title); a tap opens the module's screen. Leaving it
 * stops every logged-in connection.
 */
public class MainActivity extends Activity {
	/**
	 * Array order is grid order: onItemClick indexes this array by position, so adding or
	 * reordering entries changes which screen each cell opens. The three activities are built here
	 * only as IModuleManager descriptors, not started.
	 */
	private final IModuleManager[] modules = { new DrivingSecretaryActivity(), new InsuranceMainActivity(),
			new ECouponActivity(), new IModuleManager() {
				@Override
				public int getImageId() {
					return R.drawable.ic_parking_track;
				}

				@Override
				public String getModuleName(Context context) {
					return context.getString(R.string.parking_track);
				}

				@Override
				public Class<?> getClassName() {
					// Resolved on each tap, so the track screen follows whichever map engine the
					// chooser reports at that moment.
					return CEXContext.getMapEngineChooser().getLocationTrackClass();
				}
			} };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		((TextView) findViewById(R.id.TextTitle)).setText(R.string.app_name);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routing through onBackPressed means this button also stops the connections.
				onBackPressed();
			}
		});
		findViewById(R.id.btn_manage_muiltuser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MuiltManageActivity.class));
			}
		});
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for (IModuleManager m : modules) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			// The icon is an Integer resource ID, which SimpleAdapter sets on module_icon; the
			// title string goes to module_title.
			item.put("icon", m.getImageId());
			item.put("title", m.getModuleName(this));
			items.add(item);
		}
		GridView grid = (GridView) findViewById(R.id.module_grid);
		grid.setAdapter(new SimpleAdapter(this, items, R.layout.main_item, new String[] { "icon", "title" },
				new int[] { R.id.module_icon, R.id.module_title }));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(MainActivity.this, modules[position].getClassName()));
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Connections are stopped before super.onBackPressed finishes the activity.
		new CreateConnectiondirector(this).stopAllConnection(CEXContext.getGlobalConfig());
		super.onBackPressed();
	}
}
