/*
 * Shows the progress of the newest download in the service's list: a header with its name, state
 * text and percentage, plus one row for each part. onCreate fills the header once and starts an
 * Update thread. That thread posts update() to the main thread every 500 ms, which rebuilds the
 * part rows and refreshes the header. The download for the header is reached through its last
 * part. onDestroy interrupts the thread to end its loop, and any exception in onCreate closes the
 * screen.
 */
package com.lorrezo.crystaldownloaderweb;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrezo.sys.Download;
import com.lorrezo.sys.DownloadPart;

public class PartInfo extends Activity {
	LinearLayout lllist;
	TextView t1;
	TextView t2;
	TextView t3;
	LinearLayout l1;
	ProgressBar s1;
	Update u;
	Handler h;
	int iid;
	/**
	 * Codes compared with Download.state and DownloadPart.state; 3 is also the completed value
	 * DownloadLinkServices gives scanned files.
	 */
	final int STATUS_FAILED=4;
	final int STATUS_PAUSED=2;
	final int STATUS_PENDING=0;
	final int STATUS_RUNNING=1;
	final int STATUS_SUCCESSFUL=3;
    final int STATUS_MERGING=5;
	protected void onCreate(Bundle savedInstanceState) {
		try{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.partinfo);
		lllist=(LinearLayout)findViewById(R.id.lllist);
		t1=(TextView)findViewById(R.id.name);
		t2=(TextView)findViewById(R.id.downloading);
		t3=(TextView)findViewById(R.id.txtperc);
		l1=(LinearLayout)findViewById(R.id.detail);
		s1=(ProgressBar)findViewById(R.id.seek);
		// Uses the last entry and keeps its index, so later updates read whatever sits at that
		// index. An empty list throws here, and the catch finishes the activity.
		Download dl=DownloadLinkServices.downloadList.get(DownloadLinkServices.downloadList.size()-1);
		iid=DownloadLinkServices.downloadList.size()-1;
		
		t1.setText(dl.name+" "+dl.type);
		if (dl.state==STATUS_RUNNING) {
			t2.setText(getText(R.string.downloading)+"\t"+size(dl.downloaded)+"/"+size(dl.bytes)+"\t"+dl.thread.sspeed);
		}
		else if (dl.state==STATUS_SUCCESSFUL) {
			t2.setText(getText(R.string.downloaded)+" "+dl.filepath);
		}
		else if (dl.state==STATUS_FAILED) {
			if (dl.downloaded>0) t2.setText("ERROR: "+dl.thread.error+dl.perc+" / "+size(dl.bytes)+" "+dl.type); 
			else t2.setText("ERROR: "+dl.thread.error);
		}
		else if (dl.state==STATUS_PENDING) {
			t2.setText(getText(R.string.pending)+" "+dl.name);
		}
		if (dl.state==STATUS_PAUSED) {
			t2.setText(getText(R.string.paused)+"\t"+size(dl.downloaded)+"/"+size(dl.bytes));
		}
		l1.setVisibility(View.VISIBLE);
		t3.setText(dl.perc+"%");
		// A negative perc leaves the bar where it was.
		if (dl.perc>=0) s1.setProgress(dl.perc);
		h=new Handler();
		u=new Update();
		u.start();
		}catch(Exception e){finish();}
	}
	protected void onDestroy(){
		super.onDestroy();
		try{
			u.interrupt();
		}catch(Exception e){}
	}
	/**
	 * Maps a state code to its label; an unknown code gives an empty string.
	 */
	String status(int s){ //get status in string
		String ss="";
		switch (s){
		case STATUS_RUNNING: ss=getString(R.string.receiving);break;
		case STATUS_FAILED: ss=getString(R.string.failed);break;
		case STATUS_PAUSED: ss=getString(R.string.paused);break;
		case STATUS_PENDING: ss=getString(R.string.pending);break;
		case STATUS_SUCCESSFUL: ss=getString(R.string.completed);break;
        case STATUS_MERGING: ss=getString(R.string.merging);break;
		}
		return ss;
	}
	/**
	 * Loops until interrupted: the interrupt makes sleep throw and the catch ends run. Posting
	 * through h, which onCreate made on the main thread, keeps view changes on that thread.
	 */
	class Update extends Thread
	{	
		public void run()
		{
			try{
				while (true) 
				{
					h.post(new Runnable()
					{
						public void run()
						{
						  update();
						}
					});
					Thread.sleep(500);
				}
			}catch(Exception e){};
		}
	}
	void update()
	{
		DownloadPart part=null;
		// Rows are cleared and inflated again for every part on each tick, so they always match
		// the current part list.
		lllist.removeAllViews();
		try{
            if (DownloadLinkServices.downloadList!=null)
			{
				LayoutInflater li=LayoutInflater.from(this);
				for (int i=0;i<DownloadLinkServices.downloadList.get(iid).part.size();i++)
				{
					part=DownloadLinkServices.downloadList.get(iid).part.get(i);
					View llt=li.inflate(R.layout.partinfoitem,null);
					TextView id=(TextView)llt.findViewById(R.id.txtid);
					TextView status=(TextView)llt.findViewById(R.id.txtstatus);
					TextView dld=(TextView)llt.findViewById(R.id.txtdownloaded);
					
					id.setText("Part "+part.idPart);
					// The status label is followed directly by the part thread's error text, with
					// no separator.
					status.setText(status(part.state)+part.thread.error);
					
					dld.setText(part.downloaded+"/"+part.bytes);
					lllist.addView(llt);
				}
				// part ends on the last part; with no parts it stays null, the exception is caught, and
				// the header is not updated.
				t1.setText(part.dl.name+" "+part.dl.type);
				if (part.dl.state==STATUS_RUNNING) {
					t2.setText(getText(R.string.downloading)+"\t"+size(part.dl.downloaded)+"/"+size(part.dl.bytes)+"\t\t"+part.dl.thread.sspeed);
				}
				else if (part.dl.state==STATUS_SUCCESSFUL) {
					t2.setText(getText(R.string.downloaded)+" "+part.dl.filepath);
				}
				else if (part.dl.state==STATUS_FAILED) {
					if (part.dl.downloaded>0) t2.setText("ERROR: "+part.dl.thread.error+part.dl.perc+" / "+size(part.dl.bytes)+" "+part.dl.type); 
					else t2.setText("ERROR: "+part.dl.thread.error);
				}
				else if (part.dl.state==STATUS_PENDING) {
					t2.setText(getText(R.string.pending)+" "+part.dl.name);
				}
				if (part.dl.state==STATUS_PAUSED) {
					t2.setText(getText(R.string.paused)+"\t"+size(part.dl.downloaded)+"/"+size(part.dl.bytes));
				}
				l1.setVisibility(View.VISIBLE);
				t3.setText(part.dl.perc+"%");
				if (part.dl.perc>=0) s1.setProgress(part.dl.perc);
				s1.invalidate();
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	
	/**
	 * Formats a byte count as megabytes with one decimal; zero or negative sizes give "0 MB".
	 */
	String size(long b){
		String s="0 MB";
		try{
			if (b<=0) return "0 MB";
			// Whole tenths of a megabyte, cut rather than rounded: 1572864 bytes gives "1.500"
			// and then "1.5MB", 10 bytes "0.000" and then "0.0MB".
			s=(b*10/1024/1024)/10f+"00";
			s=s.substring(0,s.indexOf(".")+2)+"MB";
		}catch(Exception e){}
		return s;
	}
}
