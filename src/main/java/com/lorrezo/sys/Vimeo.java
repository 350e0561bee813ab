package com.lorrezo.sys;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;

public class Vimeo {	
	/** Finds the download link or links for Vimeo searching for the pages source code **/
	public Vector<Download> find(String url, String n, String s, Context c) {
		Vector<Download> vdl = new Vector<Download>();
		try {
			String clip_id="0";
			// The loop runs at most once: it either finds an id and leaves, or breaks on an
			// exception, leaving the id "0".
			while(clip_id.equals("0")) {
				try {
					clip_id = s.substring(s.indexOf("\"id\":") + 5);
					clip_id = clip_id.substring(0, clip_id.indexOf(","));
				}catch(Exception e) {
					break;
				}
			}
			int st = s.indexOf("\"timestamp\"");
			if (st < 0) return vdl;
			// The offset 12 skips "timestamp": and the value is read as exactly 10 characters.
			String ts = s.substring(st + 12, st + 22);
			
			st = s.indexOf("\"signature\"");
			if (st < 0) return vdl;
			// The offset 13 skips "signature":" and the value is read as exactly 32 characters.
			String sig = s.substring(st + 13, st + 45);
			
			String urld = "http://player.vimeo.com/play_redirect?clip_id=" + clip_id+"&sig="+sig+"&time="+ts;
			System.out.println(s);
			System.out.println(urld);
			Download dl = new Download(urld, n + " SD", 0L, "flv", c);
			vdl.add(dl);
			// The HD link is the SD link plus a quality parameter; both are added whether or not
			// the page offers HD.
			Download dl1 = new Download(urld + "&quality=hd", n + " HD", 0L, "flv", c);
			vdl.add(dl1);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return vdl;
	}
	
	/** Loads lines of a web page and gets to the find method.**/
	public Vector<Download> FindLinkInfo(String url, Context c) {
		// On any fetch error the text read so far, possibly empty, is still passed to find.
		StringBuffer content = new StringBuffer();
		try {
			// Load the web page
			Uri raw = Uri.parse(url); // Replace symbols in the URI construction
			URI fine = new URI(raw.getScheme(), raw.getUserInfo(), raw.getHost(), raw.getPort(), raw.getPath(), raw.getQuery(), raw.getFragment());
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
			HttpGet httpget = new HttpGet(fine);
			httpget.addHeader("user-agent", "Mozilla/5.0 (Linux; U; Android 2.3.3) Gecko/20100101 Firefox/8.0");
			httpget.addHeader("accept-language", "en-us,en;q=0.5");
			// Try to open the link
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			BufferedReader textreader = new BufferedReader(new InputStreamReader(entity.getContent()));
			String buffer;
			// Read the web page line by line
			while (null != (buffer = textreader.readLine())) {
				// Lines are joined again with newlines so find can search the whole page as one
				// string.
				content.append(buffer + "\n");
			}
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			// Catch any exception
			e.printStackTrace();
		}
		return find(url, "video", content.toString(), c);
	}
	
	// Clean data from the web page source code
	String wellForm(String text) {
		// Appending an empty string turns a null argument into the text "null" instead of
		// throwing.
		text += "";
		return text.replaceAll("&", "").replaceAll("data-noajax", "");
	}
}
