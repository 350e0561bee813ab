package com.lorrezo.sys;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.lorrezo.crystaldownloaderweb.DownloadLinkActivity;
import com.lorrezo.crystaldownloaderweb.DownloadLinkServices;
import com.lorrezo.crystaldownloaderweb.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Downloads one link, in parts when the server takes several connections **/
public class DownloadThread extends Thread {
	public static int MAXPART = 16; // Most parts a download is split into
	public boolean multi; // True when the download is fetched in parts
	public String sspeed = ""; // Speed text, such as 12.3KB/s
	public String error = ""; // Why the download failed
	Context c;
	Download dl;
	SimpleConnection sc; // The connection that learns the size, and streams a single download
	volatile boolean stop; // Set by pause
	boolean done; // Set when run has ended
	long time, size; // Time and bytes of the last speed reading
	int id; // Notification id of the download

	public DownloadThread(Context c, Download dl) {
		this.c = c;
		this.dl = dl;
		id = System.identityHashCode(dl);
	}

	public void run() {
		if (!set(1)) return;
		try {
			// A download that has parts goes on from them
			multi = dl.part.size() > 0;
			if (!multi) {
				sc = new SimpleConnection(dl.url);
				if (!sc.connect()) throw new IOException(sc.error);
				dl.bytes = sc.bytes;
				dl.mime = sc.type.toLowerCase();
				dl.setType();
				String name = sc.filename.length() > 0 ? sc.filename : Uri.parse(dl.url).getLastPathSegment();
				if (name == null || name.length() == 0) name = "download";
				name = new File(name).getName();
				if (!name.contains(".") && dl.type.length() > 0) name += "." + dl.type;
				dl.name = name;
				dl.filepath = new File(folder(), name).getAbsolutePath();
				show(false);
				int n = dl.bytes > 0 ? new TestConnection(dl.url).test(MAXPART) : 0;
				if (n > 1) {
					sc.httpclient.getConnectionManager().shutdown();
					multi = true;
					// The last part takes the remainder
					long len = dl.bytes / n;
					for (int i = 0; i < n; i++) dl.part.add(new DownloadPart(dl, i, i * len, i < n - 1 ? len : dl.bytes - i * len));
				}
			}
			if (multi) parts();
			else single();
			end(3, "");
		} catch (Exception e) {
			end(4, SimpleConnection.why(e));
		}
		if (sc != null) sc.httpclient.getConnectionManager().shutdown();
	}

	/** The folder for the kind of file, made when missing **/
	String folder() {
		SharedPreferences sp = c.getSharedPreferences("folder", 0);
		String f;
		if (dl.mime.startsWith("audio/")) f = sp.getString("music", Environment.getExternalStorageDirectory() + "/download/music");
		else if (dl.mime.startsWith("video/")) f = sp.getString("video", Environment.getExternalStorageDirectory() + "/download/video");
		else f = sp.getString("general", Environment.getExternalStorageDirectory() + "/download");
		new File(f).mkdirs();
		return f;
	}

	/** Stream the one connection into the file **/
	void single() throws IOException {
		dl.downloaded = 0;
		time = System.currentTimeMillis();
		size = 0;
		OutputStream out = new FileOutputStream(dl.filepath);
		try {
			byte[] b = new byte[8192];
			int n;
			while (!stop && (n = sc.in.read(b)) != -1) {
				out.write(b, 0, n);
				progress(dl.downloaded + n);
			}
		} finally {
			out.close();
		}
	}

	/** Fetch the parts in parallel, then join their files in order **/
	void parts() throws Exception {
		synchronized (this) {
			if (stop) return;
			for (int i = 0; i < dl.part.size(); i++) dl.part.get(i).start();
		}
		time = System.currentTimeMillis();
		size = dl.downloaded;
		boolean all = false;
		while (!all) {
			long total = 0;
			all = true;
			for (DownloadPart p : dl.part) {
				if (p.state == 4) {
					for (DownloadPart q : dl.part) q.pause();
					throw new IOException(p.thread.error);
				}
				if (p.state != 3) all = false;
				total += p.downloaded;
			}
			if (stop) return;
			progress(total);
			if (!all) sleep(500);
		}
		if (!set(5)) return;
		OutputStream out = new FileOutputStream(dl.filepath);
		try {
			byte[] b = new byte[65536];
			for (DownloadPart p : dl.part) {
				InputStream in = new FileInputStream(p.file);
				try {
					int n;
					while (!stop && (n = in.read(b)) != -1) out.write(b, 0, n);
				} finally {
					in.close();
				}
			}
		} finally {
			out.close();
		}
		// A pause while joining keeps the parts, so a resume joins them again
		if (!stop) dl.deletePartWhenComplete();
	}

	void progress(long total) {
		dl.downloaded = total;
		if (dl.bytes > 0) dl.perc = (int) (total * 100 / dl.bytes);
		long now = System.currentTimeMillis();
		if (now - time >= 1000) {
			sspeed = Math.round((total - size) * 10000f / 1024 / (now - time)) / 10f + "KB/s";
			time = now;
			size = total;
			show(false);
		}
	}

	/** Set the state unless paused **/
	synchronized boolean set(int state) {
		if (!stop) dl.state = state;
		return !stop;
	}

	synchronized void end(int state, String why) {
		done = true;
		if (stop) return;
		error = why;
		if (state == 3) {
			dl.perc = 100;
			if (dl.bytes <= 0) dl.bytes = dl.downloaded;
		}
		dl.state = state;
		show(true);
		// finish makes a Handler, so it runs on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				DownloadLinkServices.finish();
			}
		});
	}

	/** Stop the transfer; the parts and their files are kept for a resume **/
	public synchronized void pause() {
		if (done) return;
		stop = true;
		dl.state = 2;
		if (sc != null) sc.abort();
		for (int i = 0; i < dl.part.size(); i++) dl.part.get(i).pause();
		RemoveNotify();
	}

	/** Show the progress, or the end, in the status bar **/
	synchronized void show(boolean end) {
		if (stop || !DownloadLinkActivity.notify) return;
		try {
			String text = end ? (c.getString(dl.state == 3 ? R.string.completed : R.string.failed) + " " + error).trim() : dl.perc + "% " + sspeed;
			Notification.Builder b = new Notification.Builder(c).setSmallIcon(R.drawable.stat_sys_download_anim0).setContentTitle(dl.name).setContentText(text).setOngoing(!end).setAutoCancel(end);
			if (!end) b.setProgress(100, dl.perc, dl.bytes <= 0);
			((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.build());
		} catch (Exception e) {
		}
	}

	public void RemoveNotify() {
		try {
			((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
		} catch (Exception e) {
		}
	}
}
