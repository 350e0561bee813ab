/*
 * Runs a download manager screen with three horizontally scrolled panes (download list, link
 * finder, settings) that the tab buttons and the "fling"/"move" broadcasts switch between and
 * highlight. onCreate starts DownloadLinkServices, wires every view, and copies stored folder and
 * part-count preferences into fields and into the static settings of DownloadThread and
 * DownloadPart. It then starts a thread that, once a second, posts a refresh to the handler. The
 * refresh rebuilds downlist from DownloadLinkServices.downloadList and redraws both lists. Row
 * clicks open a dialog chosen by download state whose actions work on the service's list by index,
 * while FindLink finds links on a worker thread and posts them back into the static link list.
 */
package com.lorrezo.crystaldownloaderweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrezo.sys.Download;
import com.lorrezo.sys.DownloadPart;
import com.lorrezo.sys.DownloadThread;
import com.lorrezo.sys.YDLinkFinder;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.net.URI;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

public class DownloadLinkActivity extends Activity implements View.OnClickListener {
	/**
	 * Snapshot holding clone() of each entry of the service's list, rebuilt by getCurrentDownload;
	 * DownAdapter draws only from this vector.
	 */
	Vector<Download>downlist;
	ListView lv;
	LinkAdapter linkadapter;
	DownAdapter adapter;
	EditText edturl, edtUrllink;
	Button btndown,btnfind,tabdownload,tablink,tabsetting;
	/**
	 * Created on the UI thread in onCreate; every worker thread here routes toasts, dialog
	 * dismissal and list refreshes through it.
	 */
	Handler h;
	YDLinkFinder lf;
	/**
	 * Links found by FindLink, replaced as a whole vector (or set to null when the lookup fails);
	 * LinkAdapter rows and the link list's click handler both index into it, so their positions
	 * line up.
	 */
	static Vector<Download>links;
	ListView lvlink;
	/**
	 * Set by the find button and dismissed by FindLink's posted runnables, which null it so a
	 * second dismissal is skipped.
	 */
	ProgressDialog prog;
	
	/**
	 * Sends the URL to DownloadLinkServices as the intent data, with dl.filepath as the "filename"
	 * extra, then opens PartInfo; any exception in parsing or starting shows the urlerror toast
	 * instead.
	 */
	void download(Download dl)
	{
		Uri raw = Uri.parse(dl.url);
		try {
			// re-encode the URL so that it only contains ASCII characters
			URI fine = new URI(raw.getScheme(), raw.getUserInfo(),
					raw.getHost(), raw.getPort(), raw.getPath(),
					raw.getQuery(), raw.getFragment());
			raw = Uri.parse(fine.toASCIIString());
			Intent i = new Intent(DownloadLinkActivity.this,DownloadLinkServices.class);
			
			i.setData(raw);
			i.putExtra("name", "name");
			i.putExtra("filename", ""+dl.filepath);
			startService(i);
			Intent it = new Intent(DownloadLinkActivity.this,PartInfo.class);
			// Always index 0 here, whereas the running-download dialog passes the clicked row's
			// index.
			it.putExtra("iddl",0);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
			startActivity(it);
		} catch (Exception ex) {
			 h.post(new Runnable(){
				 public void run(){
			 try{
				 Toast.makeText(DownloadLinkActivity.this, R.string.urlerror, Toast.LENGTH_SHORT).show();

			  }
				 catch(Exception e){} 
				 }
				 });
			ex.printStackTrace();
		}

	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started with no data, so the service is running even before any download is requested.
        Intent i = new Intent(DownloadLinkActivity.this, DownloadLinkServices.class);
        startService(i);
        setContentView(R.layout.main);
        // Fills downlist before DownAdapter exists, so the first draw already has rows.
        getCurrentDownload();
        welcome();
        lv  = (ListView)findViewById(R.id.lv);
        
        
        
        edturl = (EditText)findViewById(R.id.url);
        edturl.clearFocus();
        btndown = (Button)findViewById(R.id.btndown);
         h = new Handler();
         lf  = new YDLinkFinder();
         // Each new activity instance starts with an empty link list, discarding links left in the
         // static field.
         links = new Vector<Download>();
        
        edtUrllink = (EditText)findViewById(R.id.urllink);
        lvlink = (ListView) findViewById(R.id.lvlink);
        btnfind = (Button) findViewById(R.id.btnfind);
        
        linkadapter = new LinkAdapter();
        lvlink.setAdapter(linkadapter);
        btnfind.setOnClickListener(new View.OnClickListener(){
        	
			public void onClick(View arg0) {
				try{
				// The progress dialog is assigned after the thread starts, but FindLink dismisses
				// it only through runnables posted to the UI thread, which cannot run until this
				// click handler has returned and prog is set.
				new FindLink().start();
		            	    		
                prog = ProgressDialog.show(DownloadLinkActivity.this, "", getString(R.string.pleasewait));
		
                InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(edtUrllink.getWindowToken(), 0);
				
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			         
         });
        tabdownload = (Button) findViewById(R.id.tabDownload);
		tablink = (Button) findViewById(R.id.tabLink);
		tabsetting = (Button) findViewById(R.id.tabSetting);
		tabdownload.setOnClickListener(this);
		tablink.setOnClickListener(this);
		tabsetting.setOnClickListener(this);
		// Its currview is 0, 1 or 2 for the download, link and setting panes, the same numbering
		// onClick and the fling receiver use.
		content = (KHorizontalScrollView)findViewById(R.id.content);

        // The "folder" preferences hold the four folder paths plus "notify" and "max"; each
        // default is a path under external storage.
        sp = getSharedPreferences("folder", 0);
        musicfolder   = sp.getString("music",Environment.getExternalStorageDirectory()+"/download/music");
        videofolder  = sp.getString("video", Environment.getExternalStorageDirectory()+"/download/video");
        generalfolder = sp.getString("general", Environment.getExternalStorageDirectory()+"/download");
        tempfolder = sp.getString("temp", Environment.getExternalStorageDirectory()+"/.idmTemp");
        
        notify= sp.getBoolean("notify", true);
        maxPart = sp.getInt("max", 16);
        // Pushes the stored part count into the static limit read by DownloadThread.
        DownloadThread.MAXPART = maxPart;
        
        t1 = (TextView)findViewById(R.id.txt1);
        t2 = (TextView)findViewById(R.id.txt2);
        t3 = (TextView)findViewById(R.id.txt3);
        t4 = (TextView)findViewById(R.id.txt4);
        t5 = (TextView)findViewById(R.id.txt5);
        t6 = (TextView)findViewById(R.id.txt6);
        t7 = (TextView)findViewById(R.id.txt7);
        t8 = (TextView)findViewById(R.id.txt8);
        t9 = (TextView)findViewById(R.id.txt9);
        t10 = (TextView)findViewById(R.id.txt10);
        t11 = (TextView)findViewById(R.id.txt11);
        t12 = (TextView)findViewById(R.id.txt12);
        t13 = (TextView)findViewById(R.id.txt13);
        
        t2.setText(musicfolder);
        t4.setText(videofolder);
        t6.setText(generalfolder);
        t8.setText(tempfolder);
        t13.setText(""+(notify?(getText(R.string.enable)):(getText(R.string.disable))));
        DownloadPart.setTempFolder(tempfolder);
        t10.setText(""+maxPart);
    
   	 ad = (AdView)findViewById(R.id.ad);
    	 
        // Each setting row is a label/value pair of TextViews and either one triggers the same
        // action; the request codes 0 to 3 select which preference onActivityResult writes.
        View.OnClickListener click= new View.OnClickListener() {

            
            
			public void onClick(View v) {
				if(v.getId()==t1.getId()||v.getId()==t2.getId())
				{
					Intent i = new Intent(DownloadLinkActivity.this,Browse.class);
					i.putExtra("folder", ""+musicfolder);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(i, 0);
				}
				if(v.getId()==t3.getId()||v.getId()==t4.getId())
				{
					Intent i = new Intent(DownloadLinkActivity.this,Browse.class);
					i.putExtra("folder", ""+videofolder);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

					startActivityForResult(i, 1);

				}
				if(v.getId()==t5.getId()||v.getId()==t6.getId())
				{
					Intent i = new Intent(DownloadLinkActivity.this,Browse.class);
					i.putExtra("folder", ""+generalfolder);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

					startActivityForResult(i, 2);
				}
				if(v.getId()==t7.getId()||v.getId()==t8.getId())
				{
					Intent i = new Intent(DownloadLinkActivity.this,Browse.class);
					i.putExtra("folder", ""+tempfolder);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

					startActivityForResult(i, 3);
				}
				if(v.getId()==t9.getId()||v.getId()==t10.getId())
				{
					// cycles through 1, 2, 4, ... 32 parts
					maxPart *= 2;
					// The new value is applied to DownloadThread and saved at once, so it holds
					// after a restart.
					if(maxPart>32)maxPart = 1;
					t10.setText(""+maxPart);
					  DownloadThread.MAXPART = maxPart;
					  sp.edit().putInt("max", maxPart).commit();
				}
				
				if(v.getId()==t12.getId()||v.getId()==t13.getId())
				{
					notify = !notify;
					t13.setText(""+(notify?(getText(R.string.enable)):(getText(R.string.disable))));
					sp.edit().putBoolean("notify", notify).commit();
				}
				if(v.getId()==t11.getId())
				{
					// listFiles returns null when the folder does not exist, and the resulting
					// exception is swallowed here; the deletion below runs either way.
					try
					{
						String s = DownloadPart.TempFolder;
						File f = new File(s);
						if(f.listFiles().length>10)
							Toast.makeText(DownloadLinkActivity.this, "....", Toast.LENGTH_SHORT).show();
					}
					catch(Exception e){}
					// clears the temp folder in the background
					Runnable o = new Runnable() {
						
					
						public void run() {
							try{
							
							File f = new File(DownloadPart.TempFolder);
							// Deletes only the folder's direct entries; File.delete fails on a
							// subdirectory that still has contents, and any failure skips the
							// completed toast.
							for(File fn : f.listFiles())
							{
								fn.delete();
							}
							h.post(new Runnable(){
							public void run()	{
								try{
								Toast.makeText(DownloadLinkActivity.this, R.string.completed, Toast.LENGTH_SHORT).show();
								}catch(Exception e){}
								}
							});
							}catch(Exception e){}
						}
					};
					new Thread(o).start();
					
				}
				
			}
        };
        t1.setOnClickListener(click);
        t2.setOnClickListener(click);
        t3.setOnClickListener(click);
        t4.setOnClickListener(click);
        t5.setOnClickListener(click);
        t6.setOnClickListener(click);
        t7.setOnClickListener(click);
        t8.setOnClickListener(click);
        t9.setOnClickListener(click);
        t10.setOnClickListener(click);
        t11.setOnClickListener(click);
        t12.setOnClickListener(click);
        t13.setOnClickListener(click);
        
        // Copies the chosen link's URL into the download field, switches to the download pane
        // through the activity's own onClick, and requests an ad keyed on the link name.
        lvlink.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				edturl.setText(links.get(pos).url);
				onClick(tabdownload);
				requestAd(links.get(pos).name);
				
			}
          
        });        
      
        // Builds a Download with only its url set and hands it to download(), then hides the
        // keyboard.
        btndown.setOnClickListener(new View.OnClickListener(){

        	public void onClick(View arg0) {
				Download dl = new Download(getApplicationContext());
				dl.url = edturl.getText().toString();
				download(dl);
                InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(edturl.getWindowToken(), 0);

			}
 
        });
        
        adapter = new DownAdapter();
        lv.setAdapter(adapter);
       
        // Rows are drawn from the downlist snapshot, but every action here indexes
        // DownloadLinkServices.downloadList with the same position, so the two lists are assumed
        // to be in the same order.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, final int i,
					long id) {
				edturl.setText(DownloadLinkServices.downloadList.get(i).url);
				AlertDialog.Builder build = new AlertDialog.Builder(DownloadLinkActivity.this);
				build.setTitle(getString(R.string.action));
				getCurrentDownload();
				switch (DownloadLinkServices.downloadList.get(i).state) {
				case 1: // downloading
				{
					String[] d = DownloadLinkActivity.this.getResources().getStringArray(R.array.actiondownloading);
					build.setItems(d, new DialogInterface.OnClickListener() {
					       // The instance initializer captures the clicked position into pos for
					       // use when a dialog item is chosen later.
					       int pos;
						{
							pos = i;
						}
						public void onClick(DialogInterface dialog, int item) {
					        // Item 0 pauses the running thread, item 1 removes the download, and
					        // any other item opens PartInfo for this position.
					        if(item ==0)
					            		try {
											DownloadLinkServices.downloadList.get(pos).thread.pause();
										} catch (Exception e) {
											e.printStackTrace();
										}
					            else if(item ==1)
										try {
											DownloadLinkServices.remove(DownloadLinkServices.downloadList.get(pos));
										} catch (Exception e) {
											e.printStackTrace();
										}
					           else {
					        	   try{
								Intent i = new Intent(DownloadLinkActivity.this,PartInfo.class);
								i.putExtra("iddl", pos);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

								startActivity(i);
								}catch(Exception e)
								{
									e.printStackTrace();
								}	
					        }
					            // Rebuilds the snapshot and posts a redraw, so the list reflects
					            // the action without waiting for the one-second refresh.
					            getCurrentDownload();
					            updateLayout();
						    }
						});
						
					   AlertDialog alert = build.create();
					   alert.show();
					break;
				}
					
				case 0: // pending
				{
					String[] d = DownloadLinkActivity.this.getResources().getStringArray(R.array.actionpending);
					build.setItems(d, new DialogInterface.OnClickListener() {
					       int pos;
						{
							pos = i;
						}
						public void onClick(DialogInterface dialog, int item) {
					            // Every item of the pending dialog removes the download.
					            try {
									DownloadLinkServices.remove(DownloadLinkServices.downloadList.get(pos));
								} catch (Exception e) {
									e.printStackTrace();
							}
					            getCurrentDownload();
					            updateLayout();
						    }
						});
						
					   AlertDialog alert = build.create();
					   alert.show();
				
				break;
				}
				
				case 4: // failed
				case 2: // paused
				{
					String[] d;
					if(DownloadLinkServices.downloadList.get(i).state==4)
						d = DownloadLinkActivity.this.getResources().getStringArray(R.array.actionfail);
					else d= DownloadLinkActivity.this.getResources().getStringArray(R.array.actionpaused);
					build.setItems(d, new DialogInterface.OnClickListener() {
					       int pos;
						{
							pos = i;
						}
						public void onClick(DialogInterface dialog, int item) {
					        		// Item 0 resumes by building a fresh DownloadThread for the
					        		// same Download, since a Java Thread cannot be started twice;
					        		// any other item removes it.
					        		if(item == 0)
					        		{
					        			try{
					        				DownloadLinkServices.downloadList.get(pos).thread = new DownloadThread(getApplicationContext(), DownloadLinkServices.downloadList.get(pos));
					        				DownloadLinkServices.downloadList.get(pos).thread.start();
					        			}
					        			catch(Exception e)
					        			{}
					        		}
									else try {
										DownloadLinkServices.remove(DownloadLinkServices.downloadList.get(pos));
									} catch (Exception e) {
										e.printStackTrace();
									}
							
					            getCurrentDownload();
					            updateLayout();
						    }
						});
						
					   AlertDialog alert = build.create();
					   alert.show();
					break;
				}
					
				case 3: // succeeded
				{
					String[] d = DownloadLinkActivity.this.getResources().getStringArray(R.array.actionsuccessful);
					build.setItems(d, new DialogInterface.OnClickListener() {
					       int pos;
						{
							pos = i;
						}
						public void onClick(DialogInterface dialog, int item) {
					        // Item 0 opens the file with ACTION_VIEW and the stored mime type,
					        // showing the noapp toast when no activity can handle it; item 1
					        // deletes through the service and item 2 only removes it from the
					        // list.
					        if(item==0)
					        	try{
					        		File f = new File(DownloadLinkServices.downloadList.get(pos).filepath);
						            Intent install = new Intent(Intent.ACTION_VIEW);
						            install.setDataAndType(Uri.fromFile(f),DownloadLinkServices.downloadList.get(pos).mime);
						            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

						            startActivity(install);
					        	}catch(Exception e)
					        	{
					        		 Toast.makeText(DownloadLinkActivity.this, R.string.noapp, Toast.LENGTH_SHORT).show();

					        	}
							if(item==1)
								try {
									DownloadLinkServices.delete(DownloadLinkServices.downloadList.get(pos));
									
								} catch (Exception e) {
								}
							if(item==2)
								try {
									DownloadLinkServices.remove(DownloadLinkServices.downloadList.get(pos));
								} catch (Exception e) {
									e.printStackTrace();
								}
					            getCurrentDownload();
					            updateLayout();
						    }
						});
						
					   AlertDialog alert = build.create();
					   alert.show();
					break;
				}
				}
				
			}
           
        }); 
        // The refresh thread loops until onDestroy interrupts it.
        (refresh = new updateLayout()).start();
        // Both receivers are registered here and unregistered in onDestroy; the two calls must
        // stay paired.
        registerReceiver(fling, new IntentFilter("fling"));
        registerReceiver(move, new IntentFilter("move"));
    }
    KHorizontalScrollView content;
    updateLayout refresh;
    TextView t1,t2,t3,t4,t5,t6,t7,t8,t9,t10,t11,t12,t13;
    AdView ad;
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflate = getMenuInflater();
		inflate.inflate(R.menu.menu, menu);
		return true;
	}
	
	/**
	 * The web item opens Web; the setting item selects pane 2 and highlights its tab the same way
	 * the setting tab does.
	 */
	public boolean onOptionsItemSelected(MenuItem arg0) {
		switch (arg0.getItemId()) {
		
		case R.id.web:
			try{
				Intent i = new Intent(DownloadLinkActivity.this,Web.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
			catch(Exception e){}
			break;
		case R.id.setting:
			tabdownload.setBackgroundColor(Color.BLACK);
			tablink.setBackgroundColor(Color.BLACK);
			content.setCurrview(2);
			tabsetting.setBackgroundColor(Color.rgb(32, 32, 32));
			break;
		}
		
		return true;
	}
	/**
	 * Clears all tab highlights while the pane is being moved; fling sets the highlight again once
	 * a pane is settled.
	 */
	BroadcastReceiver move = new BroadcastReceiver()
	{
		public void onReceive(Context arg0, Intent arg1) {
			tabdownload.setBackgroundColor(Color.BLACK);
			tablink.setBackgroundColor(Color.BLACK);
			tabsetting.setBackgroundColor(Color.BLACK);
		}
	};
	BroadcastReceiver fling = new BroadcastReceiver()
	{
		public void onReceive(Context arg0, Intent arg1) {
			tabdownload.setBackgroundColor(Color.BLACK);
			tablink.setBackgroundColor(Color.BLACK);
			tabsetting.setBackgroundColor(Color.BLACK);
			
			// Highlights the tab matching the pane the scroll view settled on.
			if(content.currview==0)tabdownload.setBackgroundColor(Color.rgb(32, 32, 32));
			if(content.currview==1)tablink.setBackgroundColor(Color.rgb(32, 32, 32));
			if(content.currview==2)tabsetting.setBackgroundColor(Color.rgb(32, 32, 32));
		
		}
	};
	/**
	 * Last text put into the URL fields; onResume compares against it so an unchanged clipboard or
	 * intent does not overwrite what the user typed.
	 */
	String lasturl = "";
	String lastUrl;
	String name;
	@Override
	protected void onResume() {
		super.onResume();
		ClipboardManager cb  = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		try{
		// getText can return null on an empty clipboard, and the resulting exception skips only
		// this source.
		String s = cb.getText().toString();
		if(!lasturl.equals(s))
		{
			edturl.setText(s);
			edtUrllink.setText(s);
			lasturl = s;
		}
		}catch(Exception e){}
		Uri u;
		try{
		u=getIntent().getData();
		if(u!=null&&!u.toString().equals(lasturl))
		{
			edturl.setText(u.toString());
			edtUrllink.setText(u.toString());
			lasturl = u.toString();
			// Clearing the data stops the same intent from refilling the fields on a later resume.
			getIntent().setData(null);
			
		}}catch(Exception e){}
		
		try {
			 
			String sub = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			if(sub!=null&&!sub.equals(lasturl))
			{
				edturl.setText(sub);
				edtUrllink.setText(sub);
				lasturl = sub;
				getIntent().removeExtra(Intent.EXTRA_TEXT);
			}
		}catch(Exception e){}
	
	}
	
		@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	    static boolean first=false;
	 /**
	  * Toggled from the settings pane and saved under "notify".
	  */
	 public static boolean notify;
	    
	    int maxPart;
	    SharedPreferences sp;
		String musicfolder,videofolder,generalfolder, tempfolder;

		
		protected void onDestroy() {
			super.onDestroy();
			unregisterReceiver(fling);
			unregisterReceiver(move);
			refresh.interrupt();
		}
		
		/**
		 * Always builds a new vector, left empty when the service's list is null, so the adapter
		 * never sees a half-updated snapshot.
		 */
		void getCurrentDownload(){
		downlist = new Vector<Download>();
			if(DownloadLinkServices.downloadList!=null)
			for(int i=0;i<DownloadLinkServices.downloadList.size();i++)downlist.add(DownloadLinkServices.downloadList.get(i).clone());
		}
		/**
		 * Rows come only from downlist; getItem and getItemId are constants because click handling
		 * works with positions.
		 */
		class DownAdapter extends BaseAdapter{
		LayoutInflater li;
		
		TextView t1,t2,t3;
		LinearLayout l1;
		ProgressBar s1;
		public DownAdapter(){
			li = LayoutInflater.from(DownloadLinkActivity.this);
		}
		
		
		public int getCount() {
			return downlist==null?0:downlist.size();
		}

		
		public Object getItem(int arg0) {
			return null;
		}

		
		public long getItemId(int arg0) {
			return 0;
		}

		
		public View getView(int i, View arg1, ViewGroup arg2) {
			if(arg1 == null)
			{
				arg1 = li.inflate(R.layout.downloaditem, null);
			}
			try{
			 t1 = (TextView)arg1.findViewById(R.id.name);
			 t2 = (TextView)arg1.findViewById(R.id.downloading);
			 t3 = (TextView)arg1.findViewById(R.id.txtperc);
			 l1 = (LinearLayout) arg1.findViewById(R.id.detail); 
			 s1 = (ProgressBar)arg1.findViewById(R.id.seek);
			 t1.setText(""+downlist.get(i).name+" "+downlist.get(i).type);
			 // states: 0 pending, 1 downloading, 2 paused, 3 succeeded, 4 failed
			 if(downlist.get(i).state==1)
			 t2.setText(getText(R.string.downloading)+"\t"+size(downlist.get(i).downloaded)+"/"+size(downlist.get(i).bytes)+"\t\t"+downlist.get(i).thread.sspeed);
			 else if(downlist.get(i).state==3)
				 t2.setText(getText(R.string.downloaded)+" "+downlist.get(i).filepath);
			 else if(downlist.get(i).state==4)
			 {
				 if(downlist.get(i).downloaded>0)
					 t2.setText("ERROR: "+downlist.get(i).thread.error + downlist.get(i).perc+" / "+size(downlist.get(i).bytes)+" "+downlist.get(i).type);
				 else t2.setText("ERROR: "+downlist.get(i).thread.error);
			 }
			
			else if(downlist.get(i).state==0)
			 t2.setText(getText(R.string.pending)+" "+downlist.get(i).name);
			else if(downlist.get(i).state==2)
			 t2.setText(getText(R.string.paused)+"\t"+size(downlist.get(i).downloaded)+"/"+size(downlist.get(i).bytes));
			 	
			l1.setVisibility(View.VISIBLE);
			// For example, 45 percent with four parts shows as "45%(4parts)"; the parts suffix is
			// left out when the part list is empty.
			t3.setText(""+downlist.get(i).perc+"%"+(downlist.get(i).part.size()>0?("("+downlist.get(i).part.size()+"parts)"):""));
			// A negative percentage leaves the bar at its previous value.
			if(downlist.get(i).perc>=0)s1.setProgress(downlist.get(i).perc);
			
			s1.invalidate();
			}
			catch(Exception e)
			{
				// An exception, for example from a missing thread, leaves the row partly filled
				// but still returns it.
				e.printStackTrace();
			}
			
			return arg1;
			
			
		}}
		
		
		
		/**
		 * Formats bytes as megabytes with one decimal place; for example 1572864 gives 1.5, padded
		 * to "1.500", cut after one digit past the point to "1.5", and returned as "1.5MB".
		 */
		String size(long b)
		{
			 String s="0 MB";
			    
		    	if(b<=0)s="0 MB";
		    	else
		    	try{
		    		// Whole tenths of a megabyte, cut rather than rounded; appending "00" ensures
		    		// there is a digit after the decimal point for the substring to take.
		    		s = (b*10/(1024*1024))/10f+"00";
		    		s = s.substring(0,s.indexOf(".")+2);
		    		s+="MB";
		    		}catch(Exception e){}
		    	return s;
			
		}
		/**
		 * Its call to updateLayout() resolves to the activity's method, because Thread has no
		 * method of that name.
		 */
		class updateLayout extends Thread{
			public void run(){
			try{
			while(true){
				Thread.sleep(1000);
				updateLayout();
			}
			} catch(Exception e){}
			}
		}
		
		/**
		 * Only posts to the handler, so it is callable from the refresh thread; the snapshot and
		 * both adapters are then touched on the UI thread.
		 */
		void updateLayout()
		{
		
			h.post(new Runnable(){
            	
        		public void run(){
        			try{
        				getCurrentDownload();
        				adapter.notifyDataSetChanged();
        				linkadapter.notifyDataSetChanged();
        			}catch(Exception e)
        			{
        				
        			}
			
			}
			});
			
			
		}
		
		
		/**
		 * Stores the chosen folder under the key picked by request code (0 music, 1 video, 2
		 * general, 3 temp), then reloads all four paths, refreshes the labels and resets the temp
		 * folder; a null folder returns before that reload.
		 */
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
				if(resultCode==RESULT_OK){
					String s= data.getStringExtra("folder");
					
					if(s==null)return;
					SharedPreferences sp = getSharedPreferences("folder", 0);
					SharedPreferences.Editor e= sp.edit();
					if(requestCode ==0)
						e.putString("music", ""+s);
					else
						if(requestCode==1)
							e.putString("video", ""+s);
						else
							if(requestCode==2)
								e.putString("general", ""+s);
							else if(requestCode==3)
								e.putString("temp", ""+s);
					e.commit();
					}
					SharedPreferences sp = getSharedPreferences("folder", 0);
			        musicfolder   = sp.getString("music",Environment.getExternalStorageDirectory()+"/download/music");
			        videofolder  = sp.getString("video", Environment.getExternalStorageDirectory()+"/download/video");
			        generalfolder = sp.getString("general", Environment.getExternalStorageDirectory()+"/download");
			        tempfolder = sp.getString("temp", Environment.getExternalStorageDirectory()+"/.idmTemp");
					t2.setText(musicfolder);
			        t4.setText(videofolder);
			        t6.setText(generalfolder);
			        t8.setText(tempfolder);
					DownloadPart.setTempFolder(tempfolder);
	
			
			
		}
		
		/**
		 * Resets all three tabs, then highlights the clicked one and scrolls to its pane, using
		 * the same 0 to 2 numbering as the fling receiver.
		 */
		public void onClick(View arg0) {
			tabdownload.setBackgroundColor(Color.BLACK);
			tablink.setBackgroundColor(Color.BLACK);
			tabsetting.setBackgroundColor(Color.BLACK);
				if(arg0.getId()==tabdownload.getId())
				{
				
					content.setCurrview(0);
					tabdownload.setBackgroundColor(Color.rgb(32, 32, 32));
					
					
				}
				if(arg0.getId()==tablink.getId())
				{
					content.setCurrview(1);
					tablink.setBackgroundColor(Color.rgb(32, 32, 32));

				}
				if(arg0.getId()==tabsetting.getId())
				{
					
					content.setCurrview(2);
					tabsetting.setBackgroundColor(Color.rgb(32, 32, 32));

				}
				
			
				
	}
		
		/**
		 * Reads the static links on every call, so a replaced vector shows up once a new adapter is
		 * set or the list is refreshed.
		 */
		class LinkAdapter extends BaseAdapter{
			LayoutInflater li;
			TextView t1,t2;
			public LinkAdapter(){
				li = LayoutInflater.from(DownloadLinkActivity.this);
			}
			
			
			public int getCount() {
				return links==null?0:links.size();
			}

			
			public Object getItem(int arg0) {
				return null;
			}

			
			public long getItemId(int arg0) {
				return 0;
			}

			
			public View getView(int arg0, View arg1, ViewGroup arg2) {
				if(arg1==null){
					arg1 = li.inflate(R.layout.downloaditem,null);
				}
				t1 = (TextView)
				arg1.findViewById(R.id.name);
				t2 = (TextView)
				arg1.findViewById(R.id.downloading);
				
				t1.setText(links.get(arg0).name);
				t2.setText(links.get(arg0).type+" "+DownloadLinkActivity.this.size(links.get(arg0).bytes));
				return arg1;
			}
			
		}
		
		
		/**
		 * The no-argument form, the only one the find button uses, looks up the URL typed in the
		 * link field; the body form passes the text with an empty first argument.
		 */
		class FindLink extends Thread
		{
			String body=null;
			public FindLink(){
				
			}
			public FindLink(String body){
				this.body = body;
			}
			public void run(){
				final Vector<Download> v;
				if(body== null)v = lf.getLink(edtUrllink.getText().toString(), getApplicationContext());
				else 
					
				v = lf.getLinkFromText("", body, getApplicationContext());
				// The dismissal is posted before the result checks, so the dialog closes on every
				// outcome.
				h.post(new Runnable(){
					public void run(){
						// The list is handed over here, on the UI thread that draws it.
						links = v;
						try{
		            	if(prog!=null&&prog.isShowing())
		          	  	{
		                  prog.dismiss();
		                  prog = null;
		          	  	}}catch(Exception e){}
		   	    	  }
		                });
				
				// Null is reported as a connection failure, an empty vector as no video found, and
				// anything else installs a new LinkAdapter over the fresh vector.
				if(v==null)
				{
					h.post(new Runnable(){
						public void run(){
							 try{
								 Toast.makeText(DownloadLinkActivity.this, R.string.noconnection, Toast.LENGTH_SHORT).show();

							  }
								 catch(Exception e){}	
							 
						}
					});
					return;
				}
				else if(v.size()<=0){
					h.post(new Runnable(){
						public void run(){
							 try{
								 Toast.makeText(DownloadLinkActivity.this, R.string.novideo, Toast.LENGTH_SHORT).show();

							  }
								 catch(Exception e){}	
							 
						}
					});
					return;
				}
				else {
					h.post(new Runnable(){
						public void run(){
							 try{
								 Toast.makeText(DownloadLinkActivity.this, R.string.clicktodown, Toast.LENGTH_SHORT).show();
								 linkadapter = new LinkAdapter();
							        lvlink.setAdapter(linkadapter);
								 
								 if(prog!=null&&prog.isShowing())
								   {
							            prog.dismiss();
							            prog = null;
								   }
							  }
								 catch(Exception e){
									 e.printStackTrace();
								 }
								 
						}
					});
				}
			}
		}
		
		/**
		 * lastrequest starts at 0, so the first request always passes the time check.
		 */
		void requestAd(String s){
			// at most one ad request every three seconds
			if(System.currentTimeMillis()-lastrequest>3000)
			{
				AdRequest adr = new AdRequest();
				adr.addKeyword(""+s);
				ad.loadAd(adr);
				lastrequest = System.currentTimeMillis();
			}
			
		}
		
		long lastrequest;
		/**
		 * Only within a fixed three-day calendar window does this show one of two toasts, chosen
		 * by the sign-agnostic parity of a random int (an odd negative value gives -1, which also
		 * falls to the second toast); outside it nothing happens.
		 */
		void welcome(){
			Calendar c =Calendar.getInstance();
			Random r = new Random(System.currentTimeMillis());
			       c.setTimeInMillis(System.currentTimeMillis());
			       if(c.get(Calendar.DAY_OF_MONTH)>=23&&c.get(Calendar.DAY_OF_MONTH)<=25&&c.get(Calendar.MONTH)==0&&c.get(Calendar.YEAR)==2012)
				{
					if(r.nextInt()%2==0)Toast.makeText(this, "Happy lunar new year eve!", Toast.LENGTH_SHORT).show();
					else Toast.makeText(this, "2012 - year of the Dragon!", Toast.LENGTH_SHORT).show();
				}
			
		}
}
