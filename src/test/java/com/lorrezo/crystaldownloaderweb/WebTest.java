/*
 * Exercises the Web browser screen through the Robolectric shadow of its WebView. setUp resets
 * Host and builds a fresh Web, whose shadow wv the tests use to read loaded URLs, history and the
 * two clients. The tests cover the address bar and its load/stop button, back and the site list,
 * then the path by which a finished page's HTML comes back through a JavaScript prompt. From there
 * its links, or a followed media link, are offered and open the download screen with the link as
 * data.
 */
package com.lorrezo.crystaldownloaderweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
	Web w;
	ShadowWebView wv;

	@Before
	public void setUp() {
		Host.reset();
		w = Robolectric.buildActivity(Web.class).setup().get();
		wv = shadowOf(w.wv);
	}

	/**
	 * Returns the next activity started by the application and consumes it, so consecutive calls
	 * see successive starts.
	 */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void addressBarLoadsStopsGoesBackAndOffersSites() throws Exception {
		ListAdapter sites = w.txt.getAdapter();
		((android.widget.Filterable) sites).getFilter().filter("vim");
		Host.waitFor(() -> sites.getCount() == 1);
		assertEquals("vimeo.com", sites.getItem(0));

		w.txt.setText("a.example.com");
		w.txt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("http://a.example.com", wv.getLastLoadedUrl());
		assertEquals("X", w.btn.getText().toString());
		w.btn.performClick();
		assertEquals("F5", w.btn.getText().toString());

		// An address that has a scheme loads unchanged when the button reads F5. onPageFinished
		// switches the label back from X to F5.
		w.txt.setText("https://b.example.com");
		w.btn.performClick();
		assertEquals("https://b.example.com", wv.getLastLoadedUrl());
		assertEquals("X", w.btn.getText().toString());
		wv.getWebViewClient().onPageFinished(w.wv, "https://b.example.com");
		assertEquals("F5", w.btn.getText().toString());

		// Two history entries give goBack somewhere to go, and going back copies the earlier URL
		// into the bar.
		wv.pushEntryToHistory("http://a.example.com");
		wv.pushEntryToHistory("https://b.example.com");
		w.btnback.performClick();
		assertEquals(1, wv.getGoBackInvocations());
		assertEquals("http://a.example.com", w.txt.getText().toString());

		w.btnsite.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("http://dailymotion.com", wv.getLastLoadedUrl());
		assertEquals("dailymotion.com", w.txt.getText().toString());
	}

	@Test
	public void finishedPageSendsItsHtmlBackAndItsLinksOpenTheDownloadScreen() throws Exception {
		// Local server whose put returns the URL that serves the given bytes with that content
		// type.
		Host.Server server = new Host.Server();
		String file = server.put("/files/a.mp4", "video/mp4", new byte[100]);
		String page = server.put("/page", "text/html", "<html></html>".getBytes());
		// With no page loaded the download button reports that no video was found, and once a page
		// is requested but not finished it reports that the page is still loading.
		w.btndown.performClick();
		assertEquals("No video found", ShadowToast.getTextOfLatestToast());

		WebViewClient client = wv.getWebViewClient();
		client.shouldOverrideUrlLoading(w.wv, page);
		w.btndown.performClick();
		assertEquals("The page is still loading", ShadowToast.getTextOfLatestToast());

		// Finishing a page loads a javascript: URL that calls prompt tagged HTMLOUT. The test
		// answers it by passing HTML through onJsPrompt, which must report the prompt as handled,
		// and the link in that HTML is collected into dl asynchronously.
		client.onPageFinished(w.wv, page);
		String js = wv.getLastLoadedUrl();
		assertTrue(js.startsWith("javascript:prompt(") && js.endsWith("'HTMLOUT');"));
		String html = "<html><body>\n<a href=\"" + file + "\">clip</a>\n</body></html>";
		JsPromptResult result = new JsPromptResult(r -> { });
		assertTrue(wv.getWebChromeClient().onJsPrompt(w.wv, page, html, "HTMLOUT", result));
		Host.waitFor(() -> w.dl.size() == 1);

		// Item 0 of the download dialog starts the download screen with the collected link as its
		// data.
		w.btndown.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent i = started();
		assertEquals(DownloadLinkActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(file, i.getDataString());
	}

	@Test
	public void followedMediaLinkIsOfferedForDownload() throws Exception {
		Host.Server server = new Host.Server();
		String file = server.put("/v", "video/mp4", new byte[100]);
		String page = server.put("/p", "text/html", "<html></html>".getBytes());
		// After a page is requested, following a link served as video/mp4 brings up a one-entry
		// dialog, which is awaited because it appears asynchronously.
		wv.getWebViewClient().shouldOverrideUrlLoading(w.wv, page);
		wv.getWebViewClient().shouldOverrideUrlLoading(w.wv, file);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, d.getListView().getAdapter().getCount());
		shadowOf(d).clickOnItem(0);
		assertEquals(file, started().getDataString());
	}

	@Test
	public void optionsMenuReturnsToTheDownloadManager() {
		shadowOf(w).clickMenuItem(R.id.gotodownload);
		assertEquals(DownloadLinkActivity.class.getName(), started().getComponent().getClassName());
	}
}
