/*
 * Lists the device's users with each one's connection state, logs a typed user in, and makes a
 * tapped user current. Listeners are registered in a static list shared by all instances and hear
 * each login and each pick. refresh() reloads the names from the global config into mUsers and
 * registers this screen with each user's connection director. A state change then arrives on any
 * thread and is posted to the main looper to rebuild the list. Names in mUsers are also used to
 * unregister from the directors in onDestroy.
 */
package cw.cex.ui.multiuser;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cwits.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.IGlobalConfig;
import cw.cex.integrate.IPreference;
import cw.cex.logical.CreateConnectiondirector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 多用户管理：列出本设备的用户及其连接状态，登录用户（可记住密码，记住的用户启动时自动登录），
 * 点选用户使之成为当前用户。每个操作都通知所有 IMuiltUserListener。
 */
public class MuiltManageActivity extends Activity implements IConnectionDirectorListener {

	/**
	 * Static and copy-on-write, so listeners registered by other components outlive this screen
	 * and can be added or removed while a notification loop is iterating.
	 */
	private static final List<IMuiltUserListener> sListeners = new CopyOnWriteArrayList<IMuiltUserListener>();

	private ListView mUserList;
	private EditText mCexNumber;
	private EditText mPassword;
	private CheckBox mRemember;
	/**
	 * Parallel to the list rows: position n of the adapter is mUsers[n], which is how a tapped row
	 * finds its user name.
	 */
	private String[] mUsers = new String[0];
	/**
	 * Bound to the main looper so director callbacks from other threads touch views only on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static void addListener(IMuiltUserListener l) {
		// A listener that is already registered is not added again, so it is never notified twice
		// for one event.
		if (!sListeners.contains(l)) {
			sListeners.add(l);
		}
	}

	public static void removeListener(IMuiltUserListener l) {
		sListeners.remove(l);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.muilt_manage);
		((TextView) findViewById(R.id.TextTitle)).setText(R.string.muilt_user_title);
		findViewById(R.id.btn_manage_muiltuser).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mUserList = (ListView) findViewById(R.id.user_list);
		mCexNumber = (EditText) findViewById(R.id.edit_cex_number);
		mPassword = (EditText) findViewById(R.id.edit_password);
		mRemember = (CheckBox) findViewById(R.id.check_remember);
		mUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes mUsers as filled by the last refresh(), which is also what the
				// adapter rows were built from.
				String name = mUsers[position];
				CEXContext.setCurrentCexNumber(name);
				for (IMuiltUserListener l : sListeners) {
					l.requestDefaultUser(name);
				}
				// Rebuilt so the "current" marker moves to the tapped row.
				refresh();
			}
		});
		findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onDestroy() {
		// Only users present at the last refresh() are unregistered.
		for (String name : mUsers) {
			CEXContext.getConnectionDirector(name).removeConnectionDirectorListener(this);
		}
		super.onDestroy();
	}

	private void login() {
		String name = mCexNumber.getText().toString().trim();
		String password = mPassword.getText().toString();
		boolean remember = mRemember.isChecked();
		// The name is trimmed first, so a name of only spaces is rejected here before anything is
		// stored.
		if (name.length() == 0) {
			Toast.makeText(this, R.string.cex_number_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		IGlobalConfig config = CEXContext.getGlobalConfig();
		config.addDeviceUser(name);
		config.createAllFilesForDirector(name);
		// The remember flag decides both auto-login and, on the next line, whether the password is
		// saved; when it is false an empty string overwrites any saved password.
		config.setAutoLoginUser(name, remember);
		CEXContext.getPreference(name).setPreference(IPreference.KEY_PASSWORD, remember ? password : "");
		// The first user logged in on a device with no current user becomes current; later logins
		// leave the current user alone.
		if (CEXContext.getCurrentCexNumber().length() == 0) {
			CEXContext.setCurrentCexNumber(name);
		}
		new CreateConnectiondirector(this).StartNewDirector(name, password);
		// Each listener hears the login, then the remember choice, for this one name.
		for (IMuiltUserListener l : sListeners) {
			l.requestUserLogin(name);
			l.requestUserRememberPassword(name, remember);
		}
		refresh();
	}

	/** 重新列出用户：用户名、是否当前用户、连接状态 */
	private void refresh() {
		// Reloaded every time so users added by login() appear in the list.
		mUsers = CEXContext.getGlobalConfig().getAllDeviceUserName();
		List<String> rows = new ArrayList<String>();
		for (String name : mUsers) {
			IConnectionDirector director = CEXContext.getConnectionDirector(name);
			director.addConnectionDirectorListener(this);
			// Each row reads "name  state" with "  (current)" appended for the current user.
			String row = name + "  " + getString(stateText(director.getConnectionState()));
			if (name.equals(CEXContext.getCurrentCexNumber())) {
				row += "  (" + getString(R.string.user_current) + ")";
			}
			rows.add(row);
		}
		mUserList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	private int stateText(int state) {
		switch (state) {
		case IConnectionDirector.STATE_LOGIN_OK:
			return R.string.state_login_ok;
		case IConnectionDirector.STATE_STARTED:
			return R.string.state_logging_in;
		case IConnectionDirector.STATE_LOGIN_ERR_USER_PASS:
			return R.string.state_user_pass_err;
		case IConnectionDirector.STATE_LOGIN_ERR_NORESPONSE:
			return R.string.state_no_response;
		case IConnectionDirector.STATE_NETWORK_ERR:
			return R.string.state_network_err;
		// Any state not listed, such as initial or stopped, reads as offline.
		default:
			return R.string.state_offline;
		}
	}

	@Override
	public void onConnectionStateChanged(IConnectionDirector director, int state) {
		// Posted because the director may call back off the main thread; the refresh runs later on
		// the UI thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The posted task can run after the screen is gone, so it skips the refresh then.
				if (!isDestroyed()) {
					refresh();
				}
			}
		});
	}
}
