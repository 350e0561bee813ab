/*
 * Stands in for the Android system and a web host in tests. launch builds an activity through its
 * full lifecycle and then hands over any service intents it started. deliver creates one
 * DownloadLinkServices controller for the first intent and feeds it every intent in order, and
 * waitFor polls a condition while running the main looper so posted work can run. The static
 * service field outlives each test, so reset must run first.
 */
package com.lorrezo.crystaldownloaderweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the host's part: launches activities as the system does, hands each started service
 * intent to DownloadLinkServices, and serves files over HTTP on this machine.
 */
class Host {
	static ServiceController<DownloadLinkServices> service;

	static void reset() {
		// These statics of DownloadLinkServices would otherwise keep an earlier test's downloads.
		DownloadLinkServices.downloadList = null;
		DownloadLinkServices.ins = null;
		service = null;
	}

	static DownloadLinkActivity launch() {
		Intent i = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return launch(DownloadLinkActivity.class, i);
	}

	static <T extends Activity> T launch(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		deliver();
		return a;
	}

	static void deliver() {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Later intents reuse the same service instance, as on a device where a running
			// service gets each new command.
			if (service == null) service = Robolectric.buildService(DownloadLinkServices.class, i).create();
			// Passes flags 0 and start id 1 to the service for each intent.
			service.withIntent(i).startCommand(0, 1);
		}
	}

	/** Runs the main thread's queue until the condition holds, for at most 20 seconds. */
	static void waitFor(Callable<Boolean> c) throws Exception {
		// The looper is idled before each check so work posted from download threads runs first;
		// 400 rounds of 50 ms gives the 20 seconds.
		for (int t = 0; t < 400; t++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.call()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** An HTTP server on this machine: path to body and content type; ranged answers ranges. */
	static class Server {
		HttpServer http;
		Map<String, byte[]> body = new ConcurrentHashMap<String, byte[]>();
		Map<String, String> type = new ConcurrentHashMap<String, String>();
		boolean ranged = true;
		int slow; // milliseconds between 4 KB writes

		Server() throws Exception {
			// Port 0 lets the system pick a free port, which url reads back.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", ex -> {
				byte[] b = body.get(ex.getRequestURI().getPath());
				String range = ex.getRequestHeaders().getFirst("Range");
				if (b == null) {
					// A length of -1 sends the 404 with no body.
					ex.sendResponseHeaders(404, -1);
					return;
				}
				ex.getResponseHeaders().set("Content-Type", type.get(ex.getRequestURI().getPath()));
				int from = 0, to = b.length - 1;
				if (ranged && range != null) {
					// substring(6) skips "bytes=", so "bytes=65536-131071" gives from 65536 and to
					// 131071, a length of 65536; only the from-to form is parsed.
					String[] r = range.substring(6).split("-");
					from = Integer.parseInt(r[0]);
					to = Integer.parseInt(r[1]);
					ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
				}
				ex.sendResponseHeaders(ranged && range != null ? 206 : 200, to - from + 1);
				try (OutputStream o = ex.getResponseBody()) {
					// Writes in 4096-byte chunks, sleeping slow milliseconds after each; an error
					// such as a closed client connection ends the body quietly.
					for (int i = from; i <= to; i += 4096) {
						o.write(b, i, Math.min(4096, to + 1 - i));
						Thread.sleep(slow);
					}
				} catch (Exception e) {
				}
			});
			// A cached pool serves the parallel range requests of a split download at the same
			// time.
			http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			http.start();
		}

		String put(String path, String contentType, byte[] b) {
			body.put(path, b);
			type.put(path, contentType);
			return url(path);
		}

		String url(String path) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + path;
		}
	}
}
