package cw.cex;

import android.app.Application;

import cw.cex.integrate.CEXContext;
import cw.cex.logical.CreateConnectiondirector;

/**
 * The application: sets up the shared context and starts the connection of every auto-login user.
 */
public class CEXApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		CEXContext.init(this);
		new CreateConnectiondirector(this).startAllDirector(CEXContext.getGlobalConfig());
	}
}
