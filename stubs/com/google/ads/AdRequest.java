/* Stand-in for the ad service's request: it takes keywords and keeps nothing. */
package com.google.ads;

public class AdRequest {
	public AdRequest addKeyword(String keyword) {
		return this;
	}
}
