/* Stand-in for the ad service's request: it only keeps its keywords. */
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	Set<String> keywords = new HashSet<String>();

	public AdRequest addKeyword(String keyword) {
		keywords.add(keyword);
		return this;
	}
}
