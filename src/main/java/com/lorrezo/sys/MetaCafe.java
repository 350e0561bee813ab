/*
 * Fetches an HTML page and pulls media links from it: getPage returns the page as lines, find
 * takes the first line containing flashVars, URL-decodes it, cuts out a title and every distinct
 * mediaURL value, and wraps each in an mp4 Download. The client, request, response and reader
 * fields are overwritten on each getPage call.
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class MetaCafe {
	BufferedReader textreader=null;
	BufferedInputStream binaryreader=null;
	HttpGet httpget=null;
	HttpClient httpclient=null;
	HttpHost proxy=null;
	HttpHost target=null;
	HttpContext localContext=null;
	HttpResponse response=null;
		
	/**
	 * Any failure, including a null page or no flashVars line (get then throws at index size), is
	 * caught and returns the Downloads built so far.
	 */
	public Vector<Download> find(String sURL, Context context) {
		Vector<String> s=getPage(sURL);
		Vector<String> url=new Vector<String>();
		Vector<Download> vdl=new Vector<Download>();
		try {
			int i;
			for (i=0; i<s.size() && !s.get(i).contains("flashVars"); i++);
			String decode=URLDecoder.decode(s.get(i), "UTF-8"), name;
			// The +6 skips "title="; a decoded line holding "title=My Clip&x=1" gives name "My
			// Clip".
			name=decode.substring(decode.indexOf("title=")+6);
			name=name.substring(0, name.indexOf("&"));
			String ur;
			while (decode.indexOf("mediaURL")>=0) {
				ur=decode.substring(decode.indexOf("mediaURL\":\"")+11);
				ur=ur.substring(0, ur.indexOf("\"")).replace("\\", "");
				if (!exist(url, ur)) {
					url.add(ur);
					vdl.add(new Download(ur, name, 0, "mp4", context));
				}
				// Drops up to the end of this link, so the search goes on to the next key;
				// exist() keeps duplicates out of the result.
				decode=decode.substring(decode.indexOf("mediaURL\":\"")+11+ur.length());
			}
		}
		catch (Exception e) {e.printStackTrace();}
		return vdl;
	}
	
	/**
	 * Linear search using equals, so s must not be null and each entry is compared.
	 */
	boolean exist(Vector<String> sv, String s) {
		boolean pres=false;
		for (String str:sv)
			if (s.equals(str)) {
				pres=true;
				break;
			}
		return pres;
	}
	
	Vector<String> getPage(String sURL) {
		// A null or empty address, or one that no request can be built from, returns null, while a
		// failed request returns an empty vector.
		try {if (sURL.equals("")) return null;}
		catch (NullPointerException npe) {npe.printStackTrace(); return null;}
		try {
			Uri raw=Uri.parse(sURL);
			// The multi-argument java.net.URI constructor quotes illegal characters such as
			// spaces, and accepts the -1 port Uri gives when none is set.
			URI fine=new URI(raw.getScheme(), raw.getUserInfo(), raw.getHost(), raw.getPort(), raw.getPath(), raw.getQuery(), raw.getFragment());
			httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
			httpget=new HttpGet(fine);
			httpget.addHeader("user-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:16.0) Gecko/20100101 Firefox/16.0");
		}
		catch (Exception e) {e.printStackTrace(); return null;}
		textreader=null;
		try {
			response=httpclient.execute(httpget);
			HttpEntity entity=response.getEntity();
			// Only a Content-Type starting with text/html, in any letter case, gives a reader; a
			// missing header throws, is caught and leaves textreader null.
			if (response.getFirstHeader("Content-Type").getValue().toLowerCase().matches("^text/html(.*)")) textreader=new BufferedReader(new InputStreamReader(entity.getContent()));
		}
		catch (Exception e) {e.printStackTrace();}
		Vector<String> vs=new Vector<String>();
		// no HTML body was obtained
		if (textreader==null) return vs;
		String line;
		try {
			while ((line=textreader.readLine())!=null) vs.add(line);
		}
		catch (IOException ioe) {ioe.printStackTrace();}
		// Releases the client's connections once every line has been read.
		httpclient.getConnectionManager().shutdown();
		return vs;
	}
}
