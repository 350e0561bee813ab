package com.lorrezo.sys;

import android.content.Context;

import java.util.Vector;

/** The record of one download **/
public class Download implements Cloneable {
	public String url = ""; // Link to download
	public String name = ""; // File name
	public String type = ""; // File extension, such as mp4
	public String mime = ""; // Content type given by the server
	public String filepath = ""; // Where the file is saved
	public long bytes, downloaded; // Size and bytes received
	// perc is 0 to 100; state is 0 pending, 1 downloading, 2 paused, 3 succeeded, 4 failed, 5 merging
	public int perc, state;
	public DownloadThread thread; // The thread doing the transfer
	public Vector<DownloadPart> part = new Vector<DownloadPart>(); // Parts, empty for one connection

	public Download(Context c) {
	}

	public Download(String url, String name, long bytes, String type, Context c) {
		this.url = url;
		this.name = name;
		this.bytes = bytes;
		this.type = type;
	}

	/** A copy for drawing; it shares thread and part with this download **/
	public Download clone() {
		try {
			return (Download) super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/** Set the file extension from the content type **/
	public void setType() {
		String m = mime.toLowerCase();
		if (m.indexOf(";") >= 0) m = m.substring(0, m.indexOf(";"));
		m = m.trim();
		// Types whose extension is not the subtype
		if (m.equals("application/msword")) type = "doc";
		else if (m.equals("application/x-mobipocket")) type = "prc";
		else if (m.equals("application/vnd.android.package-archive")) type = "apk";
		else if (m.equals("video/matroska")) type = "mkv";
		else type = m.substring(m.indexOf("/") + 1);
	}

	/** Delete the temporary files of the parts **/
	public void deletePartWhenComplete() {
		for (int i = 0; i < part.size(); i++) part.get(i).file.delete();
	}
}
