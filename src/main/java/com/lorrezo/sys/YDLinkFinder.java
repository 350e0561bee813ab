package com.lorrezo.sys;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.util.Vector;

import org.apache.commons.validator.UrlValidator;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/** Download link finder for video pages **/
public class YDLinkFinder {
	// Patterns for parsing the source page
	final String ssourcecodeurl = "http://";
	/**
	 * Character class of letters, digits and the symbols % & = and dot.
	 */
	final String ssourcecodeuri = "[a-zA-Z0-9%&=\\.]";
	
	/**
	 * contains returns the first entry that matches, in this order, so ".flv" wins over ".mp4" on
	 * the same line.
	 */
	String[] typeList = {".flv", ".avi",".mkv",".mp3", ".mp3", ".mp4", ".wav", ".wma", ".wmv",".rar",
			".zip",".doc",".xml",".pdf",".prc", ".ppt", ".flac", ".apk"}; // Types of download
	String sTitle = null; // Title to show to the user
	String sVideoURL = null; // Link of download
	String s403VideoURL = null; // Alternative playback link
	Vector<Download> sNextVideoURL = new Vector<Download>(); // Download links found
	String sContentType = null; // Content type of the site
	BufferedReader textreader = null; // Line by line text
	BufferedInputStream binaryreader = null; // Binary info by byte
	HttpGet httpget = null; // The http request
	HttpClient httpclient = null; // The http client class
	HttpHost proxy = null; // The http proxy
	HttpHost target = null; // The http target
	HttpContext localContext = null; // The http local context
	HttpResponse response = null; // The http response
	Long iPercentage = -1L;
	/**
	 * Set true while links are gathered and false on every normal return; an exception escaping
	 * getLinkFromText leaves it true.
	 */
	public boolean load = false; // Identify when the get method is gathering information
	Vimeo vm = new Vimeo();
	DailyMotion dm = new DailyMotion();
	MetaCafe mc = new MetaCafe();
	Veoh vh = new Veoh();
	Bing bg = new Bing();

	/** Find and get all possible links in the source code of a page **/
	Vector<Download> getLinkFromPage(BufferedReader textreader, Context context) throws IOException {
		// A null reader, as getPage gives for an empty URL or a non-HTML reply, returns null
		// rather than an empty list.
		load = true;
		Log.e("LOAD2 START", "ZZZZZZ");
		if (textreader == null) {
			load = false;
			return null;
		}

		String sline = "";
		// Starts a new list, so links from an earlier page are dropped.
		sNextVideoURL = new Vector<Download>();
		while (sline != null) {
			try {
				sline = textreader.readLine();
				if (sline == null) {
					break;
				}
				if (sline.length() < 8) {
					continue;
				}

				// If find the title 1
				if (sline.matches("(.*)<meta name=\"title\" content=(.*)")) {
					// Remove unused parts
					sTitle = sline.replaceFirst("<meta name=\"title\" content=", "");
					sTitle = sTitle.trim();
					sTitle = sTitle.replaceAll("&amp;", "&").replaceAll("[!\"#$%'*+,/:;<=>\\?@\\[\\]\\^`\\{|\\}~\\.]", "");
				}

				// If find the title 2
				if (sline.contains("<title>")) {
					// Remove unused parts
					sline = sline.trim().toLowerCase();
					// Only works when the whole title tag sits on one line; otherwise substring
					// throws and the line is skipped by the outer catch.
					sline = sline.substring(sline.indexOf("<title>") + 7, sline.indexOf("</title"));
					sTitle = sline;
				}

				// If find the link to play YouTube
				if (sline.matches("(.*)generate_204(.*)")) {
					// Remove unused parts
					sline = sline.replaceFirst("img.src = '?", "");
					sline = sline.replaceFirst("';", "");
					sline = sline.replaceFirst("\\\\u0026", "&");
					sline = sline.replaceAll("\\\\", "");
					sline = sline.replaceAll("\\s", "");
					s403VideoURL = sline.replaceFirst("generate_204", "videoplayback");
					sVideoURL = sline;
				}

				// If find the download link
				if (sline.matches("(.*)\"url_encoded_fmt_stream_map\":(.*)")) {
					// Remove unused parts
					sline = sline.replaceFirst(".*\"url_encoded_fmt_stream_map\": \"", "").replaceFirst("\".*", "").replace("%25", "%").replace("\\u0026", "&").replace("\\", "");
					String[] urlStrings = sline.split(",");
					for (String urlString : urlStrings) {
						String[] fmtUrlPair = urlString.split("&url=");
						fmtUrlPair[0] = fmtUrlPair[0].replaceFirst("&fmt=", "");
						// An item without "&url=" has no index 1; the inner try skips that item
						// alone.
						try {
							fmtUrlPair[1] = fmtUrlPair[1].replaceFirst("http%3A%2F%2F", "http://");
							fmtUrlPair[1] = fmtUrlPair[1].replaceAll("%3F", "?").replaceAll("%2F", "/").replaceAll("%3D", "=").replaceAll("%26", "&");
							fmtUrlPair[1] = fmtUrlPair[1].replaceFirst("&sig=", "&signature=");
							sNextVideoURL.add(new Download(fmtUrlPair[1], sTitle, 0L, "", context));
						} catch (ArrayIndexOutOfBoundsException e) {
						}
					}
					
					// Remove bad get links
					for (int x = sNextVideoURL.size() - 1; x >= 0; x--) {
						if (sNextVideoURL.get(x) == null) {
							sNextVideoURL.remove(x);
						}
					}
					// Throws when no link was added, which the outer catch turns into a skipped
					// line.
					sVideoURL = sNextVideoURL.get(0).url;

				}

				// If find a download link in the source code
				String type = contains(sline);
				if (sline.contains("http://") && type.length() > 0) {

					// Get and clean a link candidate
					int end = sline.indexOf(type);
					int st = sline.substring(0, end).lastIndexOf("http://");
					String url;
					try {
						url = sline.substring(st, type.length() + end);
						Uri raw = Uri.parse(url); // Replace symbols in the URI construction
						URI fine = new URI(raw.getScheme(), raw.getUserInfo(), raw.getHost(), raw.getPort(), raw.getPath(), raw.getQuery(), raw.getFragment());
						sNextVideoURL.add(new Download(fine.toString(), sTitle, 0L, "", context));
					} catch (Exception e) {
					}
				}
			} catch (Exception e) { // Any exception
				e.printStackTrace();
			}
		}
		
		// Remove bad links
		UrlValidator uv = new UrlValidator();
		// Removing an item shifts the rest left, so i steps back to test the item now at that
		// index.
		for(int i = 0; i < sNextVideoURL.size(); i++) {
			try{
				if(uv.isValid(sNextVideoURL.get(i).url))
					new GetInfo(sNextVideoURL.get(i)).start();
				else {
					sNextVideoURL.remove(i);
					i--;
				}
			} catch(Exception e) {
				try{
					sNextVideoURL.remove(i);
					i--;
				}catch(Exception ex) {
				}
			}
		}
		
		try {
			// httpclient is null when the page came from text, so the throw is ignored.
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
		}
		load = false;
		Log.e("LOAD2 END", "ZZZZZZ");
		return sNextVideoURL;
	}
	
	/** Find the download link for a source code, specifying the URL of the webpage **/
	public Vector<Download> getLinkFromText(String url, String s, Context c) {
		try {
			if(url.contains("vimeo")) {
				load = true;
				Log.e("LOAD2 START", "ZZZZZZ");
				Vector<Download> v = vm.find(url, "video", s, c);
				Log.e("LOAD2 END", "ZZZZZZ");
				load = false;
				return v;
			} else if (url.contains("dailymotion")) {
				load = true;
				Log.e("LOAD2 START", "ZZZZZZ");
				Vector<Download> vdl = dm.find(url, c);
				Log.e("LOAD2 END", "ZZZZZZ");
				load = false;
				return vdl;
			} else if (url.contains("metacafe")) {
				load = true;
				Log.e("LOAD2 START", "ZZZZZZ");
				Vector<Download> vdl = mc.find(url, c);
				Log.e("LOAD2 END", "ZZZZZZ");
				load = false;
				return vdl;
			} else if (url.contains("veoh")) {
				load = true;
				Log.e("LOAD2 START", "ZZZZZZ");
				Vector<Download> vdl = vh.find(url, c);
				Log.e("LOAD2 END", "ZZZZZZ");
				load = false;
				return vdl;
			} else if (url.contains("bing")) {
				load = true;
				Log.e("LOAD2 START", "ZZZZZZ");
				Vector<Download> vdl = bg.find(url, c);
				load = false;
				Log.e("LOAD2 END", "ZZZZZZ");
				return vdl;
			} else
				return getLinkFromPage(new BufferedReader(new StringReader(s)), c);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Download the source code for a web page **/
	BufferedReader getPage(String sURL) {
		try {
			// Check input
			if (sURL.equals("")) {
				return null;
			}
		} catch (NullPointerException npe) {
			// Catch null exception
			npe.printStackTrace();
			return null;
		}
		
		try {
			// YouTube links are cut down to the 11 characters after "v="; a shorter id makes
			// substring throw, the request is not built and null is returned.
			if(sURL.contains("youtube") && sURL.contains("v=")) {
				// Get only the video id
				if(!sURL.contains("m.youtube")) {
					int ind = sURL.indexOf("v=");
					sURL = "http://www.youtube.com/watch?v=" + sURL.substring(ind + 2, ind + 13);
				}
			}
			// Create the http request
			Uri raw = Uri.parse(sURL); // Replace symbols in the URI construction
			URI fine = new URI(raw.getScheme(), raw.getUserInfo(), raw.getHost(), raw.getPort(), raw.getPath(), raw.getQuery(), raw.getFragment());
			httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
			httpget = new HttpGet(fine);
			httpget.addHeader("user-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:16.0) Gecko/20100101 Firefox/16.0");

		} catch (Exception e) {
			// Catch any exception
			e.printStackTrace();
			return null;
		}
		textreader = null;
		try {
			// Try to open the link
			response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			if (response.getFirstHeader("Content-Type").getValue().toLowerCase().matches("^text/html(.*)")) {
				textreader = new BufferedReader(new InputStreamReader(entity.getContent()));
			}
		} catch (Exception e) {
			// Catch any exception
			e.printStackTrace();
		}
		// On failure, or for a reply that is not HTML, this returns null.
		return textreader;
	}

	/** Download and find the direct download link from an URL **/
	public Vector<Download> getLink(String url, Context c) {
		try {
			if(url.contains("vimeo"))
				return vm.FindLinkInfo(url, c);
			else if (url.contains("dailymotion"))
				return dm.find(url, c);
			else if (url.contains("metacafe"))
				return mc.find(url, c);
			else if (url.contains("veoh"))
				return vh.find(url, c);
			else if (url.contains("bing"))
				return bg.find(url, c);
			else
				return getLinkFromPage(getPage(url), c);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Find any type of link from a page source code
	String contains(String s) {
		for (int i = 0; i < typeList.length; i++) {
			if (s.contains(typeList[i])) {
				return typeList[i];
			}
		}
		return "";
	}

	/** Class for obtaining the content type and size of a link **/
	class GetInfo extends Thread {
		String sContentType = null; // Content type of the site
		BufferedReader textreader = null; // Line by line text
		BufferedInputStream binaryreader = null; // Binary info by byte
		HttpGet httpget = null; // The http request
		HttpClient httpclient = null; // The http client class
		HttpHost proxy = null; // The http proxy
		HttpHost target = null; // The http target
		HttpContext localContext = null; // The http local context
		HttpResponse response = null; // The http response
		Long iBytesMax = 0L; // Size in bytes of the checked link
		Download l;

		// Create the thread
		public GetInfo(Download link) {
			l = link;
		}

		// Run the thread
		@Override
		public void run() {
			String sURL = l.url;
			URI fine = null;
			try {
				// Empty input
				if (sURL.equals("")) {
					return;
				}
			} catch (NullPointerException e) { // Null input
				return;
			}
			
			try {
				// Create the http request
				Uri raw = Uri.parse(sURL); // Replace symbols in the URI construction
				fine = new URI(raw.getScheme(), raw.getUserInfo(), raw.getHost(), raw.getPort(), raw.getPath(), raw.getQuery(), raw.getFragment());
				httpclient = new DefaultHttpClient();
				httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
				httpget = new HttpGet(fine);
				httpget.addHeader("user-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:16.0) Gecko/20100101 Firefox/16.0");
				httpget.addHeader("accept-language", "en-us,en;q=0.5");

			} catch (Exception e) {
			}
			
			try {
				// Try to open the link
				response = httpclient.execute(httpget);
				
				// Get the bytes size, -1 when the reply gives none
				iBytesMax = response.getEntity().getContentLength();
				
				// Get the content type
				l.mime = response.getFirstHeader("Content-Type").getValue().toLowerCase();
				l.bytes = iBytesMax;
				l.setType();

				// Get the correct name
				Header location = response.getFirstHeader("Location");
				// A redirect's Location gives the name; otherwise the request path is used.
				if (location != null) {
					l.name = location.getValue();
				} else {
					l.name = fine.getPath();
				}

			} catch (Exception e) {
			}

			try {
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
		}
	}
}
