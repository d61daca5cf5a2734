/*
 * Hands off to another installed app and closes at once, never showing a layout of its own.
 * onCreate clears the Message preferences and reads the current number and its stored password. If
 * isExistEMatch finds the target package, startEmatchApp opens a custom-scheme URI carrying both
 * values; otherwise a toast is shown and the activity finishes.
 */
package cw.cex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.cwits.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IPreference;
import cw.cex.ui.ModuleManager.IModuleManager;

import java.util.List;

public class ECouponActivity extends Activity implements IModuleManager {

	private String cexNumber;
	private String cexPassword;
	private IPreference mPreference;
	private String ematchPackageName = "com.netwise.ematch.cex";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		SharedPreferences mpreferences = getSharedPreferences("Message",
				Context.MODE_PRIVATE);

		// Every entry in the Message file is removed on each launch.
		mpreferences.edit().clear().commit();

		cexNumber = CEXContext.getCurrentCexNumber();

		mPreference = CEXContext.getPreference(cexNumber);

		cexPassword = mPreference.getPreference(IPreference.KEY_PASSWORD)
				.getValue();

		if (isExistEMatch()) {
			startEmatchApp();
		} else {
			Toast.makeText(this, R.string.no_ematch, Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	@Override
	public int getImageId() {

		return R.drawable.ic_coupon;
	}

	@Override
	public String getModuleName(Context context) {

		return context.getResources().getString(R.string.ecoupon);
	}

	@Override
	public Class<?> getClassName() {
		return ECouponActivity.class;
	}

	/**
	 * Uri.encode escapes characters such as & or = in the number or password, so they cannot break
	 * the query string.
	 */
	private void startEmatchApp() {
		// 开启ematch
		Uri uri = Uri
				.parse("androidEmatch://startApp?sourceApplication=cex_app&cexnumber="
						+ Uri.encode(cexNumber) + "&password=" + Uri.encode(cexPassword));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// setPackage restricts the intent to that one package, so no other app handling the scheme
		// is chosen.
		intent.setPackage(ematchPackageName);
		startActivity(intent);
		this.finish();
	}

	/**
	 * The loop does not stop at a match; the result is only whether any installed name equals
	 * ematchPackageName.
	 */
	private boolean isExistEMatch() {
		boolean isExist = false;
		PackageManager pckManager = getPackageManager();
		List<PackageInfo> packageInfo = pckManager.getInstalledPackages(0);
		for (int i = 0; i < packageInfo.size(); i++) {

			if (packageInfo.get(i).packageName.equals(ematchPackageName)) {
				isExist = true;
			}
		}
		return isExist;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
