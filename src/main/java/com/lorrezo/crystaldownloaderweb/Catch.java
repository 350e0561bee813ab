/*
 * Forwards the incoming intent's data URI and shared text to DownloadLinkActivity in a new task,
 * without launching a second copy if one is already on top, then closes itself so no screen of its
 * own remains.
 */
package com.lorrezo.crystaldownloaderweb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Catch extends Activity {
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		Intent i=new Intent(this,DownloadLinkActivity.class);
		i.setData(getIntent().getData());
		try {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_TEXT));
		} catch (Exception e) {
		}
		startActivity(i);
		
		finish();
		
	}
}
