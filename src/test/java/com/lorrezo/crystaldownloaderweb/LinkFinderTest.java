/*
 * Checks the link-finder tab. find types a page address, clicks the find button and returns the
 * toast that reports the result, and row reads one cell of the found-links list. One test covers a
 * refused connection, a page with no links, and a page of plain file links plus an encoded stream
 * map. The other serves pages whose path holds a site word and checks how many links are found and
 * which comes first.
 */
package com.lorrezo.crystaldownloaderweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkFinderTest {
	Host.Server server;
	DownloadLinkActivity a;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		server = new Host.Server();
		a = Host.launch();
	}

	String find(String url) throws Exception {
		// Reset first, so a toast from an earlier search cannot end the wait.
		ShadowToast.reset();
		a.edtUrllink.setText(url);
		a.btnfind.performClick();
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	String row(int i, int id) {
		View v = a.lvlink.getAdapter().getView(i, null, a.lvlink);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	String page(String path, String html) {
		return server.put(path, "text/html", html.getBytes());
	}

	@Test
	public void genericScanFindsFileLinksAndStreamMapWithTypeAndSize() throws Exception {
		// Port 1 on loopback refuses, which must be reported as "No connection".
		assertEquals("No connection", find("http://127.0.0.1:1/page"));
		assertEquals("No video found", find(page("/empty", "<html><body>nothing to fetch here</body></html>")));

		// Sizes chosen for the row text: 1572864 / 1048576 is 1.5 MB, 2097152 is 2.0 MB, and 10
		// bytes rounds to 0.0 MB.
		server.put("/files/a.mp4", "video/mp4", new byte[1572864]);
		server.put("/files/stream", "audio/mpeg", new byte[2097152]);
		server.put("/files/c.pdf", "application/pdf", new byte[10]);
		String port = "127.0.0.1:" + server.http.getAddress().getPort();
		// Four candidate links; the test expects three results, with the percent-encoded
		// stream-map url decoded to /files/stream.
		String url = page("/page", "<html><head><title>Clip</title></head><body>\n"
				+ "<a href=\"http://" + port + "/files/a.mp4\">a</a>\n"
				+ "<a href=\"http://localhost/files/b.mp4\">b</a>\n"
				+ "\"url_encoded_fmt_stream_map\": \"fmt=18&url=http%3A%2F%2F" + port + "%2Ffiles%2Fstream\"\n"
				+ "<a href=\"http://" + port + "/files/c.pdf\">c</a>\n</body></html>\n");
		assertEquals("Click a link to download it", find(url));
		assertEquals(3, DownloadLinkActivity.links.size());
		// Polls because the type and size text of each row appear only later.
		Host.waitFor(() -> row(0, R.id.downloading).equals("mp4 1.5MB") && row(1, R.id.downloading).equals("mpeg 2.0MB")
				&& row(2, R.id.downloading).equals("pdf 0.0MB"));
		assertEquals("/files/a.mp4", row(0, R.id.name));
		assertEquals("/files/stream", row(1, R.id.name));

		// After a link is clicked, the test expects its address in edturl, content switched to
		// view 0 and a request time recorded.
		a.tabsetting.performClick();
		shadowOf(a.lvlink).performItemClick(1);
		assertEquals("http://" + port + "/files/stream", a.edturl.getText().toString());
		assertEquals(0, a.content.currview);
		assertTrue(a.lastrequest > 0);
		assertEquals("No connection", find("http://127.0.0.1:1/page"));
	}

	@Test
	public void siteParsersPickTheirLinksByTheUrlsWord() throws Exception {
		String esc = "http:\\/\\/h\\/";
		String[][] sites = {
				{ "/vimeo/1", "{\"id\":4242,\"timestamp\":1357000000,\"signature\":\"0123456789abcdef0123456789abcdef\"}",
						"http://player.vimeo.com/play_redirect?clip_id=4242&sig=0123456789abcdef0123456789abcdef&time=1357000000" },
				{ "/dailymotion/1", "var flashvars = {\"sequence\":\"" + URLEncoder.encode("{\"videoTitle\":\"Clip\",\"ldURL\":\""
						+ esc + "ld.mp4\",\"sdURL\":\"" + esc + "sd.mp4\",\"hqURL\":\"" + esc + "hq.mp4\"}", "UTF-8") + "\"};",
						"http://h/ld.mp4" },
				{ "/metacafe/1", "flashVars=\"" + URLEncoder.encode("title=Clip&mediaData={\"mediaURL\":\"" + esc + "mc.mp4\"}", "UTF-8") + "\"",
						"http://h/mc.mp4" },
				{ "/veoh/1", "videoDetailsJSON = {\"title\":\"Clip\",\"ipodUrl\":\"" + esc + "i.mp4\",\"fullHashPathLow\":\""
						+ esc + "l.mp4\",\"fullHashPathHigh\":\"" + esc + "hi.mp4\"}", "http://h/i.mp4" },
				{ "/bing/1", "var v = {id\\x3a 1, url\\x3a \\x27http://h/b.mp4\\x27, title\\x3a \\x27Clip\\x27};", "http://h/b.mp4" },
				{ "/bing/2", "var v = {id\\x3a 1, url\\x3a \\x27http://h/b.mp4\\x27, title\\x3a \\x27Clip\\x27, url\\x3a \\x27\\x27};", "http://h/b.mp4" } };
		// Number of links expected for each page, in the same order as sites.
		int[] count = { 2, 3, 1, 3, 1, 2 };
		// A URL with a site word on a refused port is expected to report "No video found", not "No
		// connection".
		for (String word : new String[] { "dailymotion", "veoh", "bing" })
			assertEquals("No video found", find("http://127.0.0.1:1/" + word));
		for (int k = 0; k < sites.length; k++) {
			assertEquals("Click a link to download it", find(page(sites[k][0], "<html>\n" + sites[k][1] + "\n</html>")));
			assertEquals(count[k], DownloadLinkActivity.links.size());
			assertEquals(sites[k][2], DownloadLinkActivity.links.get(0).url);
			if (sites[k][0].startsWith("/dailymotion")) assertEquals("Clip", row(0, R.id.name));
		}
		// row now reads the last page, /bing/2, whose first link is named Clip and shows "mp4 0
		// MB".
		assertEquals("Clip", row(0, R.id.name));
		assertEquals("mp4 0 MB", row(0, R.id.downloading));
	}
}
