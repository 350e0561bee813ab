package com.lorrezo.sys;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class Veoh {
	BufferedReader textreader = null; // Line by line text
	BufferedInputStream binaryreader = null; // Binary info by byte
	HttpGet httpget = null; // The http request
	HttpClient httpclient = null; // The http client class
	HttpHost proxy = null; // The http proxy
	HttpHost target = null; // The http target
	HttpContext localContext = null; // The http local context
	HttpResponse response = null; // The http response

	
	/** Finds the download link or links for Veoh searching for the pages source code **/
	public Vector<Download> find(String sURL, Context c) {
		// getPage returns null for an empty or null URL, which makes s.size() throw here; the
		// catch below then yields an empty list.
		Vector<String> s = getPage(sURL); // Load the webpage		
		Vector<String> url = new Vector<String>();
		Vector<Download> vdl = new Vector<Download>();
		try {
			// Search for the line with the video details
			int i;
			// If no line holds "videoDetailsJSON", i ends equal to s.size() and s.get(i) throws,
			// so the result is an empty list.
			for(i = 0; i < s.size(); i++)
				if(s.get(i).contains("videoDetailsJSON"))
					break;
			String decode1 = s.get(i);
			
			// Search for a title
			String name = decode1.substring(decode1.indexOf("title\":\"") + 8);
			// Cuts the title at its closing quote, so a title holding an escaped quote is
			// truncated there.
			name = name.substring(0, name.indexOf("\"") );
			
			// Here a match at index 0 counts, unlike the two checks below, which need a match past
			// index 0.
			if(decode1.indexOf("ipodUrl\":\"") >= 0) {
				// The offset 10 is the length of ipodUrl":"; the backslashes removed below are
				// JSON escapes such as \/ in the URL.
				String ur = decode1.substring(decode1.indexOf("ipodUrl\":\"") + 10);
				ur = ur.substring(0, ur.indexOf("\""));
				ur = ur.replace("\\", "");
				url.add(ur);
			 	vdl.add(new Download(ur, "[Small size]" + name, 0L, "mp4", c));
			}
			// Each size found adds one Download, so the list holds from zero to three entries,
			// small to large.
			if(decode1.indexOf("fullHashPathLow\":\"") > 0) {
				// The offset 18 is the length of fullHashPathLow":".
				String ur = decode1.substring(decode1.indexOf("fullHashPathLow\":\"") + 18);
				ur = ur.substring(0, ur.indexOf("\""));
				ur = ur.replace("\\", "");
				url.add(ur);
			 	vdl.add(new Download(ur, "[Medium size]" + name, 0L, "mp4", c));
			}
			if(decode1.indexOf("fullHashPathHigh\":\"") > 0) {
				// The offset 19 is the length of fullHashPathHigh":".
				String ur = decode1.substring(decode1.indexOf("fullHashPathHigh\":\"") + 19);
				ur = ur.substring(0, ur.indexOf("\""));
				ur = ur.replace("\\", "");
				url.add(ur);
				vdl.add(new Download(ur, "[Large size]" + name, 0L, "mp4", c));
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return vdl;
	}
	

	// Verify if an element is already in a vector
	boolean exist(Vector<String> sv, String s) {
		for(String item : sv) {
			if(s.equals(item))
				return true;
		}
		return false;
	}
	
	// Get the web page text
	Vector<String> getPage(String sURL) {
		try { // Empty input
			// Check input
			if (sURL.equals("")) {
				return null;
			}
		} catch (NullPointerException npe) { // Null input
			npe.printStackTrace();
			return null;
		}

		// If the URI cannot be built, no request is made and null is returned.
		try {
			// Create the http request
			Uri raw = Uri.parse(sURL); // Replace symbols in the URI construction
			URI fine = new URI(raw.getScheme(), raw.getUserInfo(), raw.getHost(), raw.getPort(), raw.getPath(), raw.getQuery(), raw.getFragment());
			httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
			httpget = new HttpGet(fine);
			httpget.addHeader("user-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:16.0) Gecko/20100101 Firefox/16.0");

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		textreader = null;
		try {
			// Try to open the link
			response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			// Only text/html responses get a reader; a response with no Content-Type header throws
			// here and is caught.
			if (response.getFirstHeader("Content-Type").getValue().toLowerCase().matches("^text/html(.*)")) {
				textreader = new BufferedReader(new InputStreamReader(entity.getContent()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String s;
		Vector<String> vs = new Vector<String>();
		// With no reader, no HTML body was obtained.
		if (textreader == null) return vs;
		try {
			// Read the web page line by line
			while ((s = textreader.readLine()) != null) {
				vs.add(s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
		return vs;
	}
}
