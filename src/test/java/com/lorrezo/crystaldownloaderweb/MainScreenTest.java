/*
 * Exercises the main download screen under Robolectric: launch loads saved settings into its rows
 * and into the static DownloadPart.TempFolder and DownloadThread.MAXPART, swipes, tab buttons and
 * menu items pick one of three panes, and clipboard or incoming links fill both URL fields. The
 * settings test drives the folder rows through Browse and the result callback. Each test begins
 * with Host.reset, and all of them share the "folder" preferences file through sp.
 */
package com.lorrezo.crystaldownloaderweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorrezo.sys.DownloadPart;
import com.lorrezo.sys.DownloadThread;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences sp = app.getSharedPreferences("folder", 0);
	/**
	 * Background colour of the selected tab button; the test expects unselected tab buttons to be
	 * black.
	 */
	static final int LIT = Color.rgb(32, 32, 32);

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void launcherOpensThreePanesStartsServiceAndShowsFolders() throws Exception {
		// Settings are written with commit, which saves them synchronously, so they are in place
		// before the activity reads them on launch.
		sp.edit().putString("music", "/m").putString("temp", "/t").putInt("max", 4).putBoolean("notify", false).commit();
		DownloadLinkActivity a = Host.launch();
		assertNotNull(DownloadLinkServices.ins);
		assertEquals(3, ((ViewGroup) a.content.getChildAt(0)).getChildCount());
		assertEquals("/m", a.t2.getText().toString());
		// No video folder was saved, so this row shows a default path that ends in
		// /download/video.
		assertTrue(a.t4.getText().toString().endsWith("/download/video"));
		assertEquals("/t", DownloadPart.TempFolder);
		assertEquals("4", a.t10.getText().toString());
		assertEquals(4, DownloadThread.MAXPART);
		// notify was saved as false, so the notice row reads "Disabled".
		assertEquals("Disabled", a.t13.getText().toString());

		// Builds a second instance and saves its refresh thread before recreating it: the old
		// thread must end within the 5 s join, and the recreated instance must run a refresh
		// thread of its own.
		ActivityController<DownloadLinkActivity> c = Robolectric.buildActivity(DownloadLinkActivity.class, a.getIntent()).setup();
		Thread refresh = c.get().refresh;
		c.recreate();
		refresh.join(5000);
		assertFalse(refresh.isAlive());
		assertTrue(c.get().refresh.isAlive());
	}

	/**
	 * Assumes the tab button's background is a ColorDrawable; any other background makes this cast
	 * throw.
	 */
	static int color(Button b) {
		return ((ColorDrawable) b.getBackground()).getColor();
	}

	@Test
	public void tabsSwipeAndMenuSelectAndHighlightPanes() {
		DownloadLinkActivity a = Host.launch();
		long t = SystemClock.uptimeMillis();
		// A leftward drag from x=300 to x=100 over 20 ms should move from pane 0 to pane 1, and
		// idling the main looper lets posted work run before the checks.
		a.content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
		a.content.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 50, 0));
		a.content.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 50, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, a.content.currview);
		assertEquals(LIT, color(a.tablink));
		assertEquals(Color.BLACK, color(a.tabdownload));

		// A tab click selects its pane directly and swaps the highlight between the two buttons.
		a.tabdownload.performClick();
		assertEquals(0, a.content.currview);
		assertEquals(LIT, color(a.tabdownload));
		assertEquals(Color.BLACK, color(a.tablink));

		// The setting menu item selects pane 2, and the web item starts the Web activity instead
		// of changing panes.
		ShadowActivity s = shadowOf(a);
		s.clickMenuItem(R.id.setting);
		assertEquals(2, a.content.currview);
		assertEquals(LIT, color(a.tabsetting));
		s.clickMenuItem(R.id.web);
		assertEquals(Web.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resumeTakesClipboardThenLinksHandedToCatch() {
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setText("http://h/clip.mp4");
		DownloadLinkActivity a = Host.launch();
		assertEquals("http://h/clip.mp4", a.edturl.getText().toString());
		assertEquals("http://h/clip.mp4", a.edtUrllink.getText().toString());

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://h/v.mp4"));
		// The manifest must route both a VIEW of an http link and a plain-text SEND to Catch.
		assertEquals(Catch.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://h/f.zip");
		assertEquals(Catch.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		String[] expected = { "http://h/v.mp4", "http://h/f.zip" };
		Intent[] in = { view, send };
		// Each Catch finishes at once and forwards to the main screen: a VIEW passes its data URI,
		// a SEND passes its EXTRA_TEXT, and either one ends up in both URL fields.
		for (int k = 0; k < 2; k++) {
			Activity c = Robolectric.buildActivity(Catch.class, in[k]).setup().get();
			assertTrue(c.isFinishing());
			Intent forwarded = shadowOf(app).getNextStartedActivity();
			assertEquals(DownloadLinkActivity.class.getName(), forwarded.getComponent().getClassName());
			DownloadLinkActivity b = Host.launch(DownloadLinkActivity.class, forwarded);
			assertEquals(expected[k], b.edturl.getText().toString());
			assertEquals(expected[k], b.edtUrllink.getText().toString());
		}
	}

	@Test
	public void settingsRowsPickFoldersCycleMaxPartsToggleNoticeAndEmptyTemp() throws Exception {
		// Builds pick/music and pick/other, then saves a music folder that does not exist under
		// pick, so the browser opens at pick itself.
		File root = new File(app.getFilesDir(), "pick");
		File music = new File(root, "music");
		music.mkdirs();
		new File(root, "other").mkdirs();
		sp.edit().putString("music", root + "/missing").commit();
		DownloadLinkActivity a = Host.launch();
		ShadowActivity s = shadowOf(a);

		a.t1.performClick();
		ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
		assertEquals(0, r.requestCode);
		Browse b = Robolectric.buildActivity(Browse.class, r.intent).setup().get();
		assertEquals(root.getPath(), b.txtpath.getText().toString());
		// The two entries are music and other, and item 0 is music here.
		assertEquals(2, b.lvbrowser.getAdapter().getCount());
		shadowOf(b.lvbrowser).performItemClick(0);
		assertEquals(music.getPath(), b.txtpath.getText().toString());
		// Back goes up one level, to pick; item 0 is picked again before Open.
		b.btnback.performClick();
		assertEquals(root.getPath(), b.txtpath.getText().toString());
		shadowOf(b.lvbrowser).performItemClick(0);
		b.btnopen.performClick();
		assertTrue(b.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		// The browser's RESULT_OK and its result intent go back to the main screen, which stores
		// the folder under "music" and shows it in the row.
		s.receiveResult(r.intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		assertEquals(music.getPath(), sp.getString("music", null));
		assertEquals(music.getPath(), a.t2.getText().toString());

		File temp = new File(root, "temp");
		android.widget.TextView[] row = { a.t4, a.t5, a.t8 };
		String[] key = { "video", "general", "temp" };
		// Rows t4, t5 and t8 use request codes 1 to 3 and store the "folder" extra under video,
		// general and temp. The index is appended so each path is distinct (k=2 gives .../temp2),
		// and the temp row also sets DownloadPart.TempFolder.
		for (int k = 0; k < 3; k++) {
			row[k].performClick();
			r = s.getNextStartedActivityForResult();
			assertEquals(k + 1, r.requestCode);
			s.receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("folder", temp.getPath() + k));
			assertEquals(temp.getPath() + k, sp.getString(key[k], null));
		}
		assertEquals(temp.getPath() + 2, DownloadPart.TempFolder);

		// Starting from the value this launch loaded, three clicks show 32, 1 and then 2; the last
		// value is saved and applied to MAXPART.
		int[] cycle = { 32, 1, 2 };
		for (int k = 0; k < 3; k++) {
			a.t9.performClick();
			assertEquals("" + cycle[k], a.t10.getText().toString());
		}
		assertEquals(2, sp.getInt("max", 0));
		assertEquals(2, DownloadThread.MAXPART);

		// notify is unset in this test, and one click turns the notice off and saves false.
		a.t13.performClick();
		assertEquals("Disabled", a.t13.getText().toString());
		assertFalse(sp.getBoolean("notify", true));

		// Two part files go into the current temp folder; the empty-temp row should remove them
		// and toast "Completed", and waitFor polls until both conditions hold.
		File t2 = new File(temp.getPath() + 2);
		t2.mkdirs();
		new File(t2, "a.0").createNewFile();
		new File(t2, "a.1").createNewFile();
		a.t11.performClick();
		Host.waitFor(() -> t2.list().length == 0 && "Completed".equals(ShadowToast.getTextOfLatestToast()));
	}
}
