/*
 * Opens the coupon screen with and without the eMatch package installed. With it, the screen
 * passes the current CEX number and that number's stored password to eMatch in a view URI and
 * finishes at once; without it, nothing starts, the no_ematch toast shows and the screen still
 * finishes.
 */
package cw.cex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.cwits.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ECouponActivityTest {

	@Before
	public void setUp() {
		// The screen reads both the current number and that number's password preference, so both
		// are set before each build.
		CEXContext.setCurrentCexNumber("20110001");
		CEXContext.getPreference("20110001").setPreference(IPreference.KEY_PASSWORD, "111111");
	}

	@Test
	public void opensEMatchWithTheUsersAccountAndCloses() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.netwise.ematch.cex";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		ECouponActivity a = Robolectric.buildActivity(ECouponActivity.class).setup().get();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("com.netwise.ematch.cex", open.getPackage());
		assertEquals("androidEmatch://startApp?sourceApplication=cex_app&cexnumber=20110001&password=111111",
				open.getDataString());
		assertTrue(a.isFinishing());

		// a password with characters that a query reserves reaches eMatch as it is
		CEXContext.getPreference("20110001").setPreference(IPreference.KEY_PASSWORD, "a&b=c#d+e");
		a = Robolectric.buildActivity(ECouponActivity.class).setup().get();
		assertEquals("a&b=c#d+e", shadowOf(a).getNextStartedActivity().getData().getQueryParameter("password"));
	}

	@Test
	public void withoutEMatchNothingOpensAndItSaysSo() {
		ECouponActivity a = Robolectric.buildActivity(ECouponActivity.class).setup().get();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(a.getString(R.string.no_ematch), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
