/*
 * Keeps one process-wide list of downloads in a static Vector shared with other screens, filled
 * once by scanning three configured folders for finished files. Each start intent that carries a
 * data URI adds a new Download to the list and starts its DownloadThread. The static finish,
 * remove and delete methods work without a service reference: finish stops the service once every
 * entry is complete (state 3), and remove and delete drop a single entry. They reach the running
 * service only through ins, which onCreate and onStartCommand set and onDestroy clears.
 */
package com.lorrezo.crystaldownloaderweb;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lorrezo.sys.Download;
import com.lorrezo.sys.DownloadThread;

import java.io.File;
import java.util.Vector;

public class DownloadLinkServices extends Service 
{	
	/**
	 * Static, so the list outlives a single service instance and is rebuilt only when null; state
	 * 3 marks a finished entry throughout this class.
	 */
	static Vector<Download> downloadList;
	static DownloadLinkServices ins;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	public void onCreate() 
	{
		
		Log.e("START","START");
		// The null check keeps a recreated service from scanning again and adding duplicate
		// entries for files already listed.
		if (downloadList==null){
			downloadList=new Vector<Download>();
			scan(); //scan download directory
		}
		ins=this;
		super.onCreate();

	}

	void scan(){ //scan download directory for downloaded files
		// Each folder path comes from the "folder" preferences and defaults to a directory under
		// external storage; listFiles returns null for a missing folder, and scanf skips a null
		// array.
		SharedPreferences sp=getSharedPreferences("folder",0);
		String musicfolder=sp.getString("music",Environment.getExternalStorageDirectory()+"/download/music");
		String videofolder=sp.getString("video",Environment.getExternalStorageDirectory()+"/download/video");
		String generalfolder=sp.getString("general",Environment.getExternalStorageDirectory()+"/download"); 
		File f=new File(musicfolder);
		File[] f1=f.listFiles();
		scanf(f1);
		f=new File(videofolder);
		f1=f.listFiles();
		scanf(f1);
		f=new File(generalfolder);
		f1=f.listFiles();
		scanf(f1);
	}
	void scanf(File[] f){
		if (f!=null)
		for (int i=0;i<f.length;i++)
		{

			if (f[i].isFile()){
				// Takes everything after the last dot, so "a.b.mp4" yields "mp4"; a name without a
				// dot yields the whole name.
				String name=f[i].getName().substring(f[i].getName().lastIndexOf(".")+1).toLowerCase();
				String type="";
				if (name.equals("mp3")) type="";
				if (name.equals("flv")) type="video/flv";
				if (name.equals("avi")) type="video/avi";
				if (name.equals("mkv")) type="video/matroska";
				if (name.equals("mp4")) type="video/mp4";
				if (name.equals("wav")) type="audio/wav";
				if (name.equals("wma")) type="audio/wma";
				if (name.equals("wmv")) type="video/wmv";

				if (name.equals("rar")) type="application/rar";
				if (name.equals("zip")) type="application/zip";
				if (name.equals("doc")) type="application/msword";
				if (name.equals("docx")) type="application/msword";
				if (name.equals("xml")) type="text/xml";
				if (name.equals("pdf")) type="application/pdf";
				if (name.equals("prc")) type="application/x-mobipocket";
				if (name.equals("ppt")) type="application/msword";
				if (name.equals("pptx")) type="application/msword";


				if (name.equals("png")) type="image/png";
				if (name.equals("jpg")) type="image/jpg";
				if (name.equals("jpeg")) type="image/jpg";
				if (name.equals("flac")) type="audio/flac";
				if (name.equals("plain")) type="text/plain";
				if (name.equals("apk")) type="application/vnd.android.package-archive";

				// Only files whose extension matched the table above are added, as completed
				// entries with downloaded equal to the file length; subfolders are not scanned.
				if (type.length()>0){
					Download d=new Download("",f[i].getName(),f[i].length(),type,null);
					d.downloaded=f[i].length();
					d.filepath=f[i].getAbsolutePath();
					d.mime=type;
					d.perc=100;
					d.state=3;
					downloadList.add(d);
				}
			}
		}

	}

	@Override
	public int onStartCommand(Intent i,int flags,int startId) 
	{
		//add new download
		if (i!=null&&i.getData()!=null){
			Download dl=new Download(this.getApplicationContext());
			dl.url=i.getData().toString();	
			downloadList.add(dl);
			if (dl.thread==null) dl.thread=new DownloadThread(this, dl);
			dl.thread.start();
		}
		if (downloadList==null){ //scan all download complete
			downloadList=new Vector<Download>();
			scan();
		}
		// Refreshed on every start so the static methods reach the current instance.
		ins=this;
		return super.onStartCommand(i, flags, startId);
	}
	/**
	 * Schedules stopSelf five seconds later when every entry has state 3, and an empty list counts
	 * as all complete. new Handler() binds to the calling thread's Looper, so the caller needs
	 * one.
	 */
	public static void finish(){ //if all download complete then stop service
		if (downloadList==null){
			Handler h=new Handler();
			h.postDelayed(new Runnable(){
				public void run() {
					if (ins!=null) ins.stopSelf();
				}
			}, 5000);
		}
		boolean all=true;
		for (int i=0; i<downloadList.size();i++)
		{
			if (downloadList.get(i).state!=3) all=false;
		}
		if (all){
			Handler h=new Handler();
			h.postDelayed(new Runnable(){
				public void run() {

					// An earlier call may have stopped the service already.
					if (ins!=null) ins.stopSelf();
				}

			}, 5000);
		}
	}
	public void onDestroy(){
		ins=null;
		super.onDestroy();
	}
	/**
	 * Pauses a live thread, clears its notification and, for a multi-part download, has the
	 * Download remove its parts when complete. An unfinished file (state other than 3) is deleted
	 * from disk, a finished file is kept, and the entry leaves the list. Each step catches its own
	 * exceptions, so a failure in one step does not skip the later steps.
	 */
	public static void remove(Download dl){ //cancel download
		try{
			if (dl.thread!=null&&dl.thread.isAlive()) 
				dl.thread.pause();
			if (dl.thread!=null){
				dl.thread.RemoveNotify();
				if (dl.thread.multi) dl.deletePartWhenComplete();
			}
		}catch(Exception e){};
		if (dl.state!=3){
			try{
				File f=new File(dl.filepath);
				f.delete();
			}catch(Exception e){};
		}
		try{
			downloadList.remove(dl);
		}catch(Exception e){};
	}
	/**
	 * Same steps as remove, except the file at filepath is deleted whatever the state, so finished
	 * downloads are erased too.
	 */
	public static void delete(Download dl){ //delete downloaded file
		try{
			if (dl.thread!=null&&dl.thread.isAlive()) 
				dl.thread.pause();
			if (dl.thread!=null){
				dl.thread.RemoveNotify();
				if (dl.thread.multi) dl.deletePartWhenComplete();
			}
		}catch(Exception e){};
		try{
			File f=new File(dl.filepath);
			f.delete();
		}catch(Exception e){};
		try{
			downloadList.remove(dl);
		}catch(Exception e){};
	}
}
