/*
 * Scrapes the quality variants of a video from its page. getPage fetches it with a desktop user
 * agent and returns its lines only for HTML responses. find locates the first line declaring
 * flashvar, cuts out the URL-encoded sequence value, decodes it and reads the title and the ld, sd
 * and hq addresses from it. Each address found is added as an mp4 Download under that title, in
 * that order; a parsing failure is caught, so addresses already read are still returned and the
 * rest are skipped.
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

public class DailyMotion {
	BufferedReader textreader = null;
	BufferedInputStream binaryreader = null;
	HttpGet httpget = null;
	HttpClient httpclient = null;
	HttpHost proxy = null;
	HttpHost target = null;
	HttpContext localContext = null;
	HttpResponse response = null;

	public Vector<Download> find(String url,Context context) {
		Vector<String> temp = getPage(url);
		String ld = "";
		String sd = "";
		String hq = "";
		String name = "";
		Vector<Download> vdl = new Vector<Download>();
		try {
			int pos = 0;
			// If no line declares flashvar, get runs past the end and the catch leaves all three
			// addresses empty.
			while (!temp.get(pos).contains("var flashvar")) {
				pos++;
			}
			// 11 skips the sequence marker, and the last three characters of the line are dropped
			// from the value.
			url = temp.get(pos).substring(temp.get(pos).indexOf("sequence\":\"") + 11, temp.get(pos).length() - 3);
			url = URLDecoder.decode(url, "UTF-8");
			// 13 skips videoTitle":" ; the name runs up to the title's closing quote.
			name = url.substring(url.indexOf("videoTitle\":\"") + 13);
			name = name.substring(0, name.indexOf("\""));
			ld = url.substring(url.indexOf("ldURL\":\"") + 8);
			// 8 skips the ldURL marker; every backslash is removed from the address.
			ld = ld.substring(0, ld.indexOf("\"")).replace("\\", "");
			sd = url.substring(url.indexOf("sdURL\":\"") + 8);
			sd = sd.substring(0, sd.indexOf("\"")).replace("\\", "");
			hq = url.substring(url.indexOf("hqURL\":\"") + 8);
			hq = hq.substring(0, hq.indexOf("\"")).replace("\\", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An address still empty was not reached before a failure, so only addresses that were
		// parsed are added.
		if(ld.length()>0){
			vdl.add(new Download(ld, name, 0, "mp4",context));}
		if(sd.length()>0){
			vdl.add(new Download(sd, name, 0, "mp4",context));}
		if(hq.length()>0){
			vdl.add(new Download(hq, name, 0, "mp4",context));}
		return vdl;
	}

	Vector<String> getPage(String sURL) {
		try {
			// An empty address returns null and a null one is caught here; find's loop then fails
			// on the null list and returns an empty result.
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
			// Only HTML responses are read; otherwise textreader stays unset.
			if (contentType.toLowerCase().matches("^text/html(.*)")) {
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
