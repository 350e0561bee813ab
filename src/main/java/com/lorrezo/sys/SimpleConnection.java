package com.lorrezo.sys;

import android.net.Uri;

import java.io.InputStream;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;

/** One GET request to a link, whole or for a byte range **/
public class SimpleConnection {
	String url;
	HttpGet httpget = null; // The http request
	public HttpClient httpclient = new DefaultHttpClient(); // The http client class
	public InputStream in = null; // The response body
	public long bytes = -1; // Content-Length, -1 when absent
	public String type = ""; // Content-Type
	public String filename = ""; // File name from Content-Disposition
	public String error = ""; // Why the connection failed

	public SimpleConnection(String url) {
		this.url = url;
	}

	/** Request the whole link; true on a 2xx answer **/
	public boolean connect() {
		return open(null);
	}

	/** Request length bytes from start; true only on 206 Partial Content **/
	public boolean connect(long start, long length) {
		return open("bytes=" + start + "-" + (start + length - 1));
	}

	boolean open(String range) {
		try {
			Uri raw = Uri.parse(url); // Replace symbols in the URI construction
			URI fine = new URI(raw.getScheme(), raw.getUserInfo(), raw.getHost(), raw.getPort(), raw.getPath(), raw.getQuery(), raw.getFragment());
			httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
			httpget = new HttpGet(fine);
			httpget.addHeader("user-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:16.0) Gecko/20100101 Firefox/16.0");
			if (range != null) httpget.addHeader("Range", range);
			HttpResponse response = httpclient.execute(httpget);
			int status = response.getStatusLine().getStatusCode();
			Header h = response.getFirstHeader("Content-Length");
			if (h != null) bytes = Long.parseLong(h.getValue().trim());
			h = response.getFirstHeader("Content-Type");
			if (h != null) type = h.getValue();
			h = response.getFirstHeader("Content-Disposition");
			if (h != null) {
				Matcher m = Pattern.compile("(?i)filename=\"?([^\";]+)").matcher(h.getValue());
				if (m.find()) filename = m.group(1).trim();
			}
			if (range == null ? status / 100 == 2 : status == 206) {
				in = response.getEntity().getContent();
				return true;
			}
			error = "HTTP " + status;
		} catch (Exception e) {
			error = why(e);
		}
		// Nothing is read from a failed connection
		httpclient.getConnectionManager().shutdown();
		return false;
	}

	/** Stop the request, which makes a blocked read throw **/
	public void abort() {
		if (httpget != null) httpget.abort();
	}

	static String why(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}
}
