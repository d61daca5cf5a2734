package cw.cex.ui.ModuleManager;

import android.content.Context;

/**
 * A module entry of the home screen: its icon, its title and the screen it opens.
 */
public interface IModuleManager {
	int getImageId();

	String getModuleName(Context context);

	Class<?> getClassName();
}
