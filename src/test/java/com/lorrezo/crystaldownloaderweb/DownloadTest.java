/*
 * Drives the download screen end to end under Robolectric. Each test launches the activity through
 * Host, enters a link served by a local Host.Server, delivers the started service intents and
 * polls until the Download record reaches the wanted state. It then checks the saved bytes, the
 * list rows and the dialogs they open. setUp points the folder preferences at app-private folders,
 * with a "max" of 4 and notices off, and fills data with seeded random bytes so saved files can be
 * compared byte for byte.
 */
package com.lorrezo.crystaldownloaderweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorrezo.sys.Download;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences sp = app.getSharedPreferences("folder", 0);
	ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	Host.Server server;
	DownloadLinkActivity a;
	File dir;
	byte[] data = new byte[262144];

	@Before
	public void setUp() throws Exception {
		// Clears the static download list and service so no test sees another's downloads.
		Host.reset();
		// Seed 1 gives the same 262144 bytes on every run.
		new Random(1).nextBytes(data);
		dir = new File(app.getFilesDir(), "dl");
		sp.edit().putString("music", dir + "/music").putString("video", dir + "/video").putString("general", dir + "/general")
				.putString("temp", dir + "/temp").putInt("max", 4).putBoolean("notify", false).commit();
		server = new Host.Server();
	}

	/**
	 * Assumes each click appends exactly one Download, so the last element is the new one.
	 */
	Download download(String url) {
		a.edturl.setText(url);
		a.btndown.performClick();
		Host.deliver();
		return DownloadLinkServices.downloadList.lastElement();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	String row(int i, int id) {
		a.getCurrentDownload();
		// A null convertView makes the adapter build a fresh row from the current data.
		return text(a.lv.getAdapter().getView(i, null, a.lv), id);
	}

	/** Clicks a row, then an item of the dialog it opens; returns the dialog's items. */
	String choose(int row, int item) {
		// Item indexes follow the order of the returned labels, for example 2 is "Remove from
		// list" for a finished row.
		shadowOf(a.lv).performItemClick(row);
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		String items = String.join(",", d.getItems());
		d.clickOnItem(item);
		return items;
	}

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void downloadButtonFetchesPartsIntoTheVideoFolderAndPartInfoShowsThem() throws Exception {
		a = Host.launch();
		// 262144 bytes in 4 parts gives 65536 bytes each, which is why the last part shows
		// 65536/65536.
		Download d = download(server.put("/v/clip.mp4", "video/mp4", data));
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(PartInfo.class.getName(), info.getComponent().getClassName());
		Host.waitFor(() -> d.state == 3);
		assertTrue(d.thread.multi);
		assertEquals(4, d.part.size());
		assertEquals(new File(dir, "video/clip.mp4").getPath(), d.filepath);
		assertArrayEquals(data, read(d.filepath));
		// The merged download must leave no part files behind in the temp folder.
		assertEquals(0, new File(dir, "temp").list().length);
		assertEquals("100%(4parts)", row(0, R.id.txtperc));
		assertEquals("Downloaded " + d.filepath, row(0, R.id.downloading));
		// Polls until layout has given the list a height, so getChildAt returns a laid-out row.
		Host.waitFor(() -> a.lv.getHeight() > 0 && a.lv.getChildCount() == 1);
		assertEquals("100%(4parts)", text(a.lv.getChildAt(0), R.id.txtperc));

		ActivityController<PartInfo> c = Robolectric.buildActivity(PartInfo.class, info).setup();
		PartInfo p = c.get();
		Host.waitFor(() -> p.lllist.getChildCount() == 4);
		View last = p.lllist.getChildAt(3);
		assertEquals("Part 3", text(last, R.id.txtid));
		assertEquals("Completed", text(last, R.id.txtstatus));
		assertEquals("65536/65536", text(last, R.id.txtdownloaded));
		assertEquals("clip.mp4 mp4", p.t1.getText().toString());
		assertEquals("100%", p.t3.getText().toString());
		c.destroy();
	}

	@Test
	public void oneConnectionFilesGoToTheFolderOfTheirTypeAndABadUrlIsRefused() throws Exception {
		// The server now ignores Range and always answers 200 with the whole body, and the test
		// expects neither download to be split.
		server.ranged = false;
		a = Host.launch();
		Download song = download(server.put("/a/song", "audio/mpeg", data));
		Download zip = download(server.put("/b/pack.zip", "application/zip", data));
		Host.waitFor(() -> song.state == 3 && zip.state == 3);
		assertFalse(song.thread.multi);
		assertTrue(song.part.isEmpty());
		// The link "song" has no dot, so the extension comes from the type: "audio/mpeg" gives
		// "mpeg", making song.mpeg, and the audio/ prefix sends it to the music folder.
		assertArrayEquals(data, read(dir + "/music/song.mpeg"));
		assertArrayEquals(data, read(dir + "/general/pack.zip"));
		// Notices are off in setUp, so no notification may appear.
		assertEquals(0, nm.size());

		// Removing a row from the list must leave its file on disk.
		assertEquals("Open,Delete file,Remove from list", choose(0, 2));
		assertEquals(1, DownloadLinkServices.downloadList.size());
		assertTrue(new File(song.filepath).exists());

		ShadowToast.reset();
		// The space in the host makes the link invalid before any request is made.
		a.edturl.setText("http://bad host/x.zip");
		a.btndown.performClick();
		Host.waitFor(() -> "The URL is not valid".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void runningRowPausesAndResumesIntoTheSameFileAndOpensPartInfo() throws Exception {
		// With 50 ms after every 4 KB write, each 65536-byte part takes at least 16 writes, or 800
		// ms, leaving time to pause in the middle.
		server.slow = 50;
		a = Host.launch();
		Download d = download(server.put("/v/slow.mp4", "video/mp4", data));
		shadowOf(a).getNextStartedActivity();
		Host.waitFor(() -> d.part.size() == 4 && d.part.get(0).downloaded > 0);
		assertEquals("Pause,Remove,Part info", choose(0, 2));
		assertEquals(PartInfo.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Item 0 of a running row is Pause.
		choose(0, 0);
		assertEquals(2, d.state);
		Thread old = d.thread;
		// Both the old DownloadThread and the part's thread must end before the partial size is
		// checked.
		Host.waitFor(() -> !old.isAlive() && !d.part.get(0).thread.isAlive());
		assertTrue(d.part.get(0).downloaded < d.part.get(0).bytes);
		assertEquals(2, d.state);

		server.slow = 0;
		// Resume must start a new DownloadThread that continues from the kept part files and
		// writes the same file.
		assertEquals("Resume,Remove", choose(0, 0));
		Host.waitFor(() -> d.state == 3);
		assertNotSame(old, d.thread);
		assertArrayEquals(data, read(d.filepath));
	}

	@Test
	public void failedPendingAndFinishedRowsResumeRemoveOpenAndDelete() throws Exception {
		a = Host.launch();
		// Nothing is put at this path yet, so the first attempt gets a 404; the body is added
		// before the resume.
		Download d = download(server.url("/late.zip"));
		Host.waitFor(() -> d.state == 4);
		assertEquals("ERROR: HTTP 404", row(0, R.id.downloading));
		server.put("/late.zip", "application/zip", data);
		assertEquals("Resume,Remove", choose(0, 0));
		Host.waitFor(() -> d.state == 3);
		assertArrayEquals(data, read(d.filepath));

		// Port 1 on loopback refuses the connection.
		Download refused = download("http://127.0.0.1:1/x.zip");
		Host.waitFor(() -> refused.state == 4);
		assertTrue(refused.thread.error.contains("refused"));
		choose(1, 1);
		// A Download built with only a context stays in state 0 and offers only Remove.
		DownloadLinkServices.downloadList.add(new Download(app));
		assertEquals("Remove", choose(1, 0));
		assertEquals(1, DownloadLinkServices.downloadList.size());

		// With activity checking on, an intent that no activity can handle fails, which leads to
		// the toast.
		shadowOf(app).checkActivities(true);
		choose(0, 0);
		assertEquals("No application can open this file", ShadowToast.getTextOfLatestToast());
		shadowOf(app).checkActivities(false);
		choose(0, 0);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(d.filepath)), view.getData());
		assertEquals("application/zip", view.getType());

		// Delete file must remove the file and the row.
		choose(0, 1);
		assertFalse(new File(d.filepath).exists());
		assertTrue(DownloadLinkServices.downloadList.isEmpty());
	}

	@Test
	public void serviceListsFilesAlreadyInTheFoldersAsComplete() throws Exception {
		// Of these five files, three are expected in the list, with the video at index 1 and b.zip
		// at index 2.
		String[] files = { "music/e.flac", "video/a.b.mp4", "general/b.zip", "general/c.mp3", "general/d.tar.gz" };
		for (String f : files) {
			new File(dir, f).getParentFile().mkdirs();
			Files.write(new File(dir, f).toPath(), new byte[10]);
		}
		a = Host.launch();
		assertEquals(3, DownloadLinkServices.downloadList.size());
		Download v = DownloadLinkServices.downloadList.get(1);
		assertEquals("a.b.mp4", v.name);
		assertEquals("video/mp4", v.mime);
		assertEquals(3, v.state);
		assertEquals(100, v.perc);
		assertEquals(10, v.downloaded);
		assertEquals("Downloaded " + new File(dir, "general/b.zip"), row(2, R.id.downloading));
	}

	@Test
	public void noticeFollowsADownloadRemovalCancelsItAndTheServiceStopsWhenAllAreComplete() throws Exception {
		sp.edit().putBoolean("notify", true).commit();
		server.slow = 50;
		a = Host.launch();
		Download d = download(server.put("/v/slow.mp4", "video/mp4", data));
		Host.waitFor(() -> nm.size() == 1);
		assertEquals("slow.mp4", nm.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		// Removing a running row must cancel its notice and remove its partly written file.
		choose(0, 1);
		assertEquals(0, nm.size());
		assertTrue(DownloadLinkServices.downloadList.isEmpty());
		Host.waitFor(() -> !d.thread.isAlive());
		assertFalse(new File(d.filepath).exists());

		server.slow = 0;
		Download e = download(server.put("/b/pack.zip", "application/zip", data));
		Host.waitFor(() -> !e.thread.isAlive());
		// Right after the download ends the service must not yet have stopped; only after five
		// more seconds of main-looper time must it have stopped itself.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(Host.service.get()).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(shadowOf(Host.service.get()).isStoppedBySelf());
		assertTrue(nm.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT).startsWith("Completed"));
	}
}
