/*
 * Counts how many connections to one URL succeed: a first connect, then up to max-1 more with two
 * derived size arguments.
 */
package com.lorrezo.sys;

import java.util.Vector;

public class TestConnection {
	String url;
	Vector<SimpleConnection> conn;
	public String error;
	public int state;
	
	public TestConnection(String url) {
		this.url=url;
		conn=new Vector<SimpleConnection>();
	}
	
	/**
	 * Returns 0 if the first connect fails; max 4 with one later failure gives 3.
	 */
	public int test(int max) {
		int connections=0;
		SimpleConnection sc=new SimpleConnection(url);
		if (sc.connect()) {
			long bytes=sc.bytes;
			conn.add(sc); connections++;
			for (int i=1; i<max; i++) {
				sc=new SimpleConnection(url);
				// For bytes 101 the arguments are 50 and 51.
				if (sc.connect(bytes/2, bytes-bytes/2)) connections++;
				conn.add(sc);
			}
			shutdown();
			return connections;
		}
		else return 0;
	}
	
	public void shutdown() {
		for (int i=0; i<conn.size(); i++) conn.get(i).httpclient.getConnectionManager().shutdown();
	}
}
