/*
 * Scrapes video links from a page. getPage fetches it with a desktop user agent and returns its
 * lines only when the response is HTML. find takes the first line carrying the link marker,
 * URL-decodes it and pulls out the title and every distinct link after it, each as an mp4
 * Download. Any failure, including a null page or a missing marker, ends in the catch, so find
 * returns whatever it had collected, possibly an empty list.
 */
package com.lorrezo.sys;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class Bing {

	BufferedReader textreader = null;
	BufferedInputStream binaryreader = null;
	HttpGet httpget = null;
	HttpClient httpclient = null;
	HttpHost proxy = null;
	HttpHost target = null;
	HttpContext localContext = null;
	HttpResponse response = null;

	public Vector<Download> find(String sURL,Context context) {
		Vector<String> temp = getPage(sURL);
		Vector<String> urls = new Vector<String>();
		Vector<Download> vdl = new Vector<Download>();
		try {
			int linepos = 0;
			String url = "";
			String name = "";
			// Stops at the first line holding the link marker; if no line has it, get runs past
			// the end and the catch returns an empty list.
			while (!temp.get(linepos).contains(", url\\x3a \\x27")) {
				linepos++;
			}
			url = URLDecoder.decode(temp.get(linepos), "UTF-8");
			// 16 skips the title marker; the name is taken once and given to every link on the
			// line.
			name = url.substring(url.indexOf(", title\\x3a \\x27") + 16);
			name = name.substring(0, name.indexOf("\\x27"));
			while (url.indexOf(", url\\x3a \\x27") >= 0) {
				// 14 skips the link marker and the link ends at the next closing escape, so a line
				// with the marker three times yields up to three links.
				String link = url.substring(url.indexOf(", url\\x3a \\x27") + 14);
				link = link.substring(0, link.indexOf("\\x27"));
				// A link already collected from this line is not added again.
				if (!exist(urls, link)) {
					urls.add(link);
					vdl.add(new Download(link, name, 0, "mp4",context));
				}
				// Trims past this match and its link, which moves the search on to the next match.
				url = url.substring(url.indexOf(", url\\x3a \\x27") + 14 + link.length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vdl;
	}

	boolean exist(Vector<String> urls, String url) {
		boolean exist = false;
		for (String string : urls) {
			if (url.equals(string)) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	/**
	 * Returns null for an empty or null URL, or one that no request can be built from, and an
	 * empty list when the response is not HTML.
	 */
	Vector<String> getPage(String sURL) {
		try {
			if (sURL.equals("")) {
				return null;
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			return null;
		}
		try {
			Uri raw = Uri.parse(sURL);
			// Rebuilding through the multi-argument URI constructor quotes characters such as
			// spaces that the single-string constructor would reject.
			URI fine = new URI(raw.getScheme(), raw.getUserInfo(), raw.getHost(), raw.getPort(), raw.getPath(), raw.getQuery(), raw.getFragment());
			httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BEST_MATCH);
			httpget = new HttpGet(fine);
			httpget.addHeader("user-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:16.0) Gecko/20100101 Firefox/16.0");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		textreader = null;
		try {
			response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			// Without a Content-Type header this is null, and the general catch leaves textreader
			// null.
			String contentType = response.getFirstHeader("Content-Type").getValue();
			// Only HTML responses are read; for others textreader stays unset.
			if (contentType.toLowerCase().matches("^text/html(.*)")) {
				// text/html; charset=UTF-8 also passes because the pattern allows anything after
				// text/html.
				textreader = new BufferedReader(new InputStreamReader(entity.getContent()));
			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Vector<String> lines = new Vector<String>();
		// no HTML body was obtained
		if (textreader == null) return lines;
		String line;
		try {
			while ((line = textreader.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
		return lines;
	}

}
