/*
 * Opens the help screen, which on first use unpacks the bundled help pages into CWCEX/cex_help
 * behind a progress dialog, then loads the page for the default locale with the intent's anchor
 * appended: cex_help.html for Chinese, cex_help_en.html for English. When cex_help.html already
 * exists, no unpacking happens and no dialog appears. Unpacking runs off the main thread, so the
 * tests poll with short sleeps and main-looper idles.
 */
package cw.cex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.cwits.cex.module.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	/**
	 * Locale.setDefault changes the whole JVM, so the default is saved here and restored after
	 * each test.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	private static File helpDir() {
		return new File(RuntimeEnvironment.getApplication().getDir("CWCEX", Context.MODE_PRIVATE), "cex_help");
	}

	@Test
	public void firstOpeningUnpacksAndLoadsThePageAtTheAnchor() throws Exception {
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("anchor",
				"#driving_assistant");
		HelpActivity a = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		WebView web = (WebView) a.findViewById(R.id.cex_help_webView);
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting instanceof ProgressDialog);
		// Polls up to 500 times at 20 ms, about 10 s, until the unpacked page has been loaded on
		// the main thread.
		for (int i = 0; i < 500 && shadowOf(web).getLastLoadedUrl() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		File page = new File(helpDir(), "cex_help.html");
		assertEquals("file://" + page.getAbsolutePath() + "#driving_assistant", shadowOf(web).getLastLoadedUrl());
		assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("id=\"driving_assistant\""));
		assertTrue(new File(helpDir(), "cex_help_en.html").exists());
		// No zip is left in the directory once the pages are out.
		assertFalse(new File(helpDir(), "cex_help.zip").exists());
		assertFalse(waiting.isShowing());
		// getArgs is the anchor without its '#'.
		assertEquals("driving_assistant", a.getArgs());
		assertEquals(a.getString(R.string.cex_help), ((android.widget.TextView) a.findViewById(R.id.TextTitle)).getText());
		assertNull(a.findViewById(R.id.btn_manage_muiltuser)); // Help has no users button
	}

	@Test
	public void laterEnglishOpeningLoadsWithoutUnpacking() throws Exception {
		Locale.setDefault(Locale.ENGLISH);
		// Only the Chinese page is created, and that alone counts as already unpacked; its "kept"
		// content shows nothing overwrote it.
		helpDir().mkdirs();
		File zh = new File(helpDir(), "cex_help.html");
		Files.write(zh.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
		WebView web = (WebView) a.findViewById(R.id.cex_help_webView);
		assertEquals("file://" + new File(helpDir(), "cex_help_en.html").getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("kept", new String(Files.readAllBytes(zh.toPath()), StandardCharsets.UTF_8));
		// With no anchor extra, getArgs is empty and the URL has no fragment.
		assertEquals("", a.getArgs());

		// the missing English page is not loaded again on its error
		String failing = shadowOf(web).getLastLoadedUrl();
		web.loadUrl("about:blank");
		// An error for the page just loaded must not reload it; the last loaded URL stays
		// about:blank.
		shadowOf(web).getWebViewClient().onReceivedError(web, -1, "not found", failing);
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void backWhileUnpackingClosesTheScreen() throws Exception {
		// Only create runs, so the screen is still unpacking when back is pressed.
		HelpActivity a = Robolectric.buildActivity(HelpActivity.class).create().get();
		Dialog waiting = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.btnBack).performClick();
		assertTrue(a.isFinishing());
		// The dialog closes only after the background work returns, so it is polled the same way.
		for (int i = 0; i < 500 && waiting.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(waiting.isShowing());
	}
}
