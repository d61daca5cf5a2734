/*
 * Checks the insurance screen: its 460 by 548 background comes from the shared BitmapCache and
 * leaves it on destroy, and its two call buttons dial fallback numbers when logged out and the
 * user's own numbers from the connection director when logged in. The survey and claims buttons
 * open pop-up screens with a title, a text and a close button. The help and multi-user buttons
 * open their screens, with an empty help anchor.
 */
package cw.cex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwits.cex.module.R;

import cw.cex.StubServer;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.ui.multiuser.MuiltManageActivity;
import cw.cex.ui.util.BitmapCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.CexServer;

@RunWith(RobolectricTestRunner.class)
public class InsuranceMainActivityTest {
	private CexServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Clicks the view and returns whatever activity the click started.
	 */
	private static Intent click(InsuranceMainActivity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private static String called(InsuranceMainActivity a, int id) {
		Intent call = click(a, id);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getData().getSchemeSpecificPart();
	}

	@Test
	public void screenButtonsAndPopScreens() {
		ActivityController<InsuranceMainActivity> c = Robolectric.buildActivity(InsuranceMainActivity.class).setup();
		InsuranceMainActivity a = c.get();
		assertEquals(a.getString(R.string.insurance_service), ((TextView) a.findViewById(R.id.TextTitle)).getText());
		Bitmap bg = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.insurance_main_background_image)).getDrawable())
				.getBitmap();
		assertEquals(460, bg.getWidth());
		assertEquals(548, bg.getHeight());
		// The cache hands back this very bitmap for the same resource and size while the screen
		// lives, so the screen must have loaded it through the cache under that key.
		assertSame(bg, BitmapCache.getInstance().getBitmap(R.drawable.car_insurance_service_bg, a, 460, 548));

		// not logged in: no numbers from the server, so the fallbacks are called
		assertEquals(CEXContext.getGlobalConfig().getServiceCenterNumber(), called(a, R.id.btn_insurance_request));
		// Logged out, request dials the global config's service centre and consulting dials the
		// fixed 95519.
		assertEquals("95519", called(a, R.id.btn_insurance_consulting));

		Class<?>[] pops = { InsuranceSurveyPopActivity.class, InsuranceClaimsPopActivity.class };
		int[] buttons = { R.id.btn_insurance_survey, R.id.btn_insurance_claims };
		int[][] texts = { { R.string.insurance_survey, R.string.insurance_survey_text },
				{ R.string.insurance_claims, R.string.insurance_claims_text } };
		for (int i = 0; i < 2; i++) {
			Intent open = click(a, buttons[i]);
			assertEquals(pops[i].getName(), open.getComponent().getClassName());
			InsuranceSurveyPopActivity pop = Robolectric
					.buildActivity(pops[i].asSubclass(InsuranceSurveyPopActivity.class), open).setup().get();
			assertEquals(pop.getString(texts[i][0]), pop.getTitle().toString());
			assertEquals(pop.getString(texts[i][1]), ((TextView) pop.findViewById(R.id.pop_text)).getText().toString());
			assertFalse(pop.isFinishing());
			pop.findViewById(R.id.pop_close).performClick();
			assertTrue(pop.isFinishing());
		}

		Intent help = click(a, R.id.btnHome);
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("", help.getStringExtra("anchor"));
		assertEquals(MuiltManageActivity.class.getName(), click(a, R.id.btn_manage_muiltuser).getComponent().getClassName());

		c.destroy();
		// After destroy the cache returns a different bitmap, so the screen's entry is gone.
		assertNotSame(bg, BitmapCache.getInstance().getBitmap(R.drawable.car_insurance_service_bg, a, 460, 548));
	}

	@Test
	public void loggedInCallsTheUsersInsuranceNumbers() throws Exception {
		server = StubServer.start();
		StubServer.login("20110001", "111111");
		IConnectionDirector d = CEXContext.getConnectionDirector();
		// The test server supplies a non-empty selling number, so the calls below cannot match the
		// logged-out fallbacks by accident.
		assertFalse(d.getInsuranceSellingNumber().isEmpty());
		InsuranceMainActivity a = Robolectric.buildActivity(InsuranceMainActivity.class).setup().get();
		assertEquals(d.getInsuranceSellingNumber(), called(a, R.id.btn_insurance_request));
		assertEquals(d.getInsuranceReportNumber(), called(a, R.id.btn_insurance_consulting));
	}
}
