/*
 * Plain data holder for one link, with string fields, a float rate and a Bitmap; the constructor
 * sets six of the thirteen fields and clone copies all thirteen.
 */
package com.lorrezo.sys;

import android.graphics.Bitmap;

public class LinkInfo {
	public String url;
	public String icon;
	public String stitle;
	public String artist;
	public String sview;
	public String view;
	public float rate;
	public String length;
	public Bitmap bicon;
	public String urltofind;
	public String durl1;
	public String durl2;
	public String id;
	
	/**
	 * The other seven fields stay null, and rate stays 0, until the caller sets them; sview comes
	 * before stitle here.
	 */
	LinkInfo(String url, String icon, String sview, String stitle, String artist, String urltofind) {
		this.url=url;
		this.icon=icon;
		this.sview=sview;
		this.stitle=stitle;
		this.artist=artist;
		this.urltofind=urltofind;
	}

	public LinkInfo clone() {
		// Strings cannot change, so the copy shares them; bicon is shared, not copied.
		LinkInfo clone = new LinkInfo(url, icon, sview, stitle, artist, urltofind);
		clone.view=view;
		clone.length=length;
		clone.rate=rate;
		clone.bicon=bicon;
		clone.durl1=durl1;
		clone.durl2=durl2;
		clone.id=id;
		return clone;
	}
}
