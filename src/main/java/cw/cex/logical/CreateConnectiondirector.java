/*
 * Brings up per-user connection directors from CEXContext and stops the ones that are logged in.
 * Each start path keeps one order: stop any running session, register the user's preference object
 * as a state listener, start the background thread and create the director. It then picks the test
 * or production server from the global config, and sets credentials, session ID and software
 * version before calling start(). stopAllConnection only stops directors whose state is logged in
 * or rejected for user name and password.
 */
package cw.cex.logical;

import android.content.Context;
import android.util.Log;

import com.cwits.cex.module.R;

import cw.cex.data.IProtocolHelper;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.IGlobalConfig;
import cw.cex.integrate.IPreference;

import java.util.ArrayList;
import java.util.List;

public class CreateConnectiondirector {

	/**
	 * Used only to read the version_name string resource that is passed to each director.
	 */
	private Context mcontext;
	
	public CreateConnectiondirector(Context context) {
		mcontext = context;
	}
	
	/**
	 * With no auto-login users, only the current CEX number's director is set up: it is wired and
	 * given a server, but it gets no user name, password or start() call here. Otherwise each
	 * auto-login user gets its per-user files created and a director that is fully set up and
	 * started.
	 */
	public void startAllDirector(IGlobalConfig gConfig) {
		List<String> auto_list  = gConfig.getAutoLoginUsers();
		Log.i("lxh", "Auto Login User size is :"+auto_list.size());
		if(auto_list.size() == 0) {
			String name = CEXContext.getCurrentCexNumber();
			IConnectionDirector director = CEXContext.getConnectionDirector(name);
			director.stop();
			IPreference pref = CEXContext.getPreference(name);
			CEXContext.getInfoManager(name);
			CEXContext.getMapEngineChooser();
			// The preference object is cast to a listener, so the IPreference implementation must
			// also implement IConnectionDirectorListener or this throws ClassCastException.
			director.addConnectionDirectorListener((IConnectionDirectorListener)pref);
			((ConnectionDirector)director).startBackgroundThread();
			director.createConnectionDirector();
			if(gConfig.isTestServer()) {
				director.setServerAddress(gConfig.getTestServerIP(), gConfig.getTestServerPort());
			}
			else {
				director.setServerAddress(gConfig.getServerIP(), gConfig.getServerPort());
			}
			((ConnectionDirector)director).setSoftVersion(mcontext.getString(R.string.version_name));
		} else {
			for(int i=0; i<auto_list.size(); i++) {
				
				String userName = auto_list.get(i);
				IConnectionDirector director = CEXContext.getConnectionDirector(userName);
				gConfig.createAllFilesForDirector(userName);
				director.stop();
				IPreference pref = CEXContext.getPreference(userName);
				CEXContext.getMapEngineChooser();
				((IProtocolHelper)director).addIAlarmMessageReceiver(CEXContext.getAlarmInfoManage());
				((IProtocolHelper)director).addIViolationReceiver(CEXContext.getTrafficViolation(userName));
		    	director.addConnectionDirectorListener((IConnectionDirectorListener)pref);
				((ConnectionDirector)director).startBackgroundThread();
				director.createConnectionDirector();
				if(gConfig.isTestServer()) {
					director.setServerAddress(gConfig.getTestServerIP(), gConfig.getTestServerPort());
				}
				else {
					director.setServerAddress(gConfig.getServerIP(), gConfig.getServerPort());
				}
				director.setUserName(userName);
				director.setPassword(pref.getPreference(IPreference.KEY_PASSWORD).getValue());
		    	// Any exception while reading or parsing the stored session ID leaves sid at 0;
		    	// for example a stored "abc" gives 0 and "42" gives 42.
		    	int sid= 0;
				try{
					sid = Integer.parseInt(pref.getPreference("main_sessionID").getValue());
				}
				catch(Exception e)
				{
					// 会话ID无效时使用0
				}
		    	director.setSessionID(sid);
				((ConnectionDirector)director).setSoftVersion(mcontext.getString(R.string.version_name));
		    	director.start();
			}
		}
	}
	
	/**
	 * Same sequence as one pass of the auto-login loop, except that the password comes from the
	 * caller instead of the stored preference and no per-user files are created first.
	 */
	public void StartNewDirector(String name, String password) {
		IConnectionDirector director = CEXContext.getConnectionDirector(name);
		director.stop();
		IPreference pref = CEXContext.getPreference(name);
		CEXContext.getInfoManager(name);
		((IProtocolHelper)director).addIAlarmMessageReceiver(CEXContext.getAlarmInfoManage());
		((IProtocolHelper)director).addIViolationReceiver(CEXContext.getTrafficViolation(name));
		director.addConnectionDirectorListener((IConnectionDirectorListener)pref);
		((ConnectionDirector)director).startBackgroundThread();
		director.createConnectionDirector();
		if(CEXContext.getGlobalConfig().isTestServer()) {
			director.setServerAddress(CEXContext.getGlobalConfig().getTestServerIP(),
					CEXContext.getGlobalConfig().getTestServerPort());
		}
		else {
			director.setServerAddress(CEXContext.getGlobalConfig().getServerIP(), CEXContext.getGlobalConfig().getServerPort());
		}
		director.setUserName(name);
		director.setPassword(password);
    	int sid= 0;
		try{
			sid = Integer.parseInt(pref.getPreference("main_sessionID").getValue());
		}
		catch(Exception e)
		{
			// 会话ID无效时使用0
		}
    	director.setSessionID(sid);
		((ConnectionDirector)director).setSoftVersion(mcontext.getString(R.string.version_name));
    	director.start();
	}
	
	/**
	 * Returns true only if at least one director was stopped. A null or empty user list, or no
	 * user in STATE_LOGIN_OK or STATE_LOGIN_ERR_USER_PASS, returns false, and directors in other
	 * states such as STATE_NETWORK_ERR are not stopped.
	 */
	public boolean stopAllConnection(IGlobalConfig globCongig) {
		String[] allUserName = globCongig.getAllDeviceUserName();
		List<String> onLineUser = new ArrayList<String>(); 
		boolean ret = false;
		if(allUserName != null && allUserName.length > 0) {
			for(int i=0; i<allUserName.length; i++) {
				int state = CEXContext.getConnectionDirector(allUserName[i]).getConnectionState();
				if(state == IConnectionDirector.STATE_LOGIN_OK ||
				    state == IConnectionDirector.STATE_LOGIN_ERR_USER_PASS) {
					onLineUser.add(allUserName[i]);
				}
			}
		}
		if(onLineUser != null && onLineUser.size() > 0) {
			for(int i=0; i<onLineUser.size(); i++) {
				CEXContext.getConnectionDirector(onLineUser.get(i)).stop();
				ret = true;
			}
			return ret;
		}
		else {
			return ret;
		}
	}
	
	public class User {
		public String mUserName = "";
		public int mStatusFlag = 0;
	}
}
