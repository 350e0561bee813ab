/*
 * Runs an in-app browser that finds downloadable media links on the pages it shows. When a page
 * finishes loading, the WebView client injects a script that hands the page's HTML back through a
 * JavaScript prompt. The chrome client intercepts that prompt and parses the HTML on a worker
 * thread into the shared dl list, which the links button then lists. Links followed inside the
 * page are also probed on their own thread, and a media content type posts a one-link dialog
 * through the handler. The phase field drives the main button's label, and picking a link opens
 * DownloadLinkActivity with the link as its data.
 */
package com.lorrezo.crystaldownloaderweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.lorrezo.sys.Download;
import com.lorrezo.sys.SimpleConnection;
import com.lorrezo.sys.YDLinkFinder;
import com.iinmobi.adsdk.AdSdk;

import java.util.Vector;

public class Web extends Activity {

	WebView wv;
	Button btn, btnsite, btndown, btnback, btnforward;
	/**
	 * Last page HTML received from the injected script; showHTML writes it on a worker thread.
	 */
	String pageHtml;
	AutoCompleteTextView txt;
	YDLinkFinder linkFinder;
	/**
	 * Links found on the current page. showHTML replaces the whole list from a worker thread
	 * rather than editing it, and the list starts empty, so the links button shows a toast until a
	 * page has been parsed.
	 */
	Vector<Download> dl;
	// URL:=0 Loading:=1 LoadEnd:=2 ShowLink:=3
	int phase = 0;
	AlertDialog siteDialog;
	/**
	 * True from the moment the WebView follows a link until parsing starts or the user stops
	 * loading; together with linkFinder.load it picks which toast showLinks shows when no links
	 * are found.
	 */
	boolean load = false;
	/**
	 * Created in onCreate on the UI thread, so runnables posted to it from the worker threads run
	 * where views may be touched.
	 */
	Handler handler ;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		CookieSyncManager.createInstance(getApplicationContext());
		txt = (AutoCompleteTextView) findViewById(R.id.txt);
		txt.setOnKeyListener(keyListener);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, getResources().getStringArray(R.array.sites));
		txt.setAdapter(adapter);
		btn = (Button) findViewById(R.id.btn);
		btn.setOnClickListener(clickListener);
		btndown = (Button) findViewById(R.id.btndown);
		btndown.setOnClickListener(clickListener);
		btnback = (Button) findViewById(R.id.btnback);
		btnback.setOnClickListener(clickListener);
		btnforward = (Button) findViewById(R.id.btnfor);
		btnforward.setOnClickListener(clickListener);
		btnsite = (Button) findViewById(R.id.btnsite);
		btnsite.setOnClickListener(clickListener);
		wv = (WebView) findViewById(R.id.wv);
		// JavaScript is needed for the injected prompt script that returns each page's HTML.
		wv.getSettings().setJavaScriptEnabled(true);
		final MyJavaScriptInterface htmlOut = new MyJavaScriptInterface();
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				// Only prompts whose default value is the HTMLOUT tag come from the injected
				// script; any other prompt falls through to the default handling. Confirming the
				// result and returning true answers the prompt without showing a dialog.
				if ("HTMLOUT".equals(defaultValue)) {
					final String html = message;
					result.confirm();
					// Link parsing runs off the UI thread, with the URL of the page that sent the
					// prompt; showHTML posts its view work back through the handler.
					new Thread(new Runnable() {
						public void run() {
							htmlOut.showHTML(url, html);
						}
					}).start();
					return true;
				}
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		});
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Reads the page's html element and sends it back as the prompt message, tagged
				// HTMLOUT as the default value so onJsPrompt can tell it apart from the page's own
				// prompts.
				wv.loadUrl("javascript:prompt('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>','HTMLOUT');");
				txt.setText(wv.getUrl());
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txt.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
				// Phase 2 makes the main button read F5; showHTML later moves the phase to 3 once
				// the HTML arrives.
				phase = 2;
				Log.e("LOAD END", "ZZZZZZ");
				updateBtn();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				txt.setText(url);
				Log.e("LOAD START", "ZZZZZZ");
				// Marks a load in progress, so an empty link list reads as still loading rather
				// than no video, and probes the target on a Test thread in case it is itself a
				// media file.
				load=true;
				Test t = new Test(url);
				t.start();
				// The default returns false, so the WebView still loads the link itself.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		wv.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:18.0) Gecko/20100101 Firefox/18.0");
		linkFinder = new YDLinkFinder();
		CookieSyncManager.getInstance().sync();
		wv.requestFocus();
		dl = new Vector<Download>();
		handler = new Handler();
	}

	OnKeyListener keyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// The press of Enter, not its release, loads whatever is typed in the address box.
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
				load(txt.getText().toString());
				phase = 1;
				updateBtn();
				return true;
			}
			return false;
		}
	};

	public void load(String url) {
		if (!url.contains("http://") && !url.contains("https://"))
			url = "http://" + url;
		txt.setText(url);
		wv.loadUrl(url);
	}

	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The main button stops a load in progress (phase 1) and otherwise loads or reloads
			// whatever the address box holds.
			if (v.getId() == btn.getId()) {
				if (phase == 1) {
					wv.stopLoading();
					phase = 2;
					updateBtn();
					load=false;
				} else {
					load(txt.getText().toString());
					phase = 1;
					updateBtn();
				}
			}
			if (v.getId() == btndown.getId()) {
				showLinks();
			}
			if (v.getId() == btnback.getId()) {
				wv.goBack();
				txt.setText(wv.getUrl());
			}
			// This button opens DownloadLinkActivity without a link rather than moving forward in
			// history.
			if (v.getId() == btnforward.getId()){
				Intent i = new Intent(Web.this,DownloadLinkActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
			if (v.getId() == btnsite.getId()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Web.this);
				// The item index follows this array's order, 0 for Vimeo up to 4 for Nhaccuatui;
				// the address box gets the address without its scheme.
				builder.setItems(new String[] { "Vimeo", "MetaCafe", "Bing videos", "DailyMotion", "Nhaccuatui" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						if (which == 0) {
							wv.loadUrl("http://vimeo.com");
							txt.setText("vimeo.com");
						}
						if (which == 1) {
							wv.loadUrl("http://metacafe.com");
							txt.setText("metacafe.com");
						}
						if (which == 2) {
							wv.loadUrl("http://bing.com/videos");
							txt.setText("bing.com/videos");
						}
						if (which == 3) {
							wv.loadUrl("http://dailymotion.com");
							txt.setText("dailymotion.com");
						}
						if (which == 4) {
							wv.loadUrl("http://m.nhaccuatui.com");
							txt.setText("nhaccuatui.com");
						}
						// siteDialog holds the dialog built below, which lets this item listener
						// dismiss it.
						siteDialog.dismiss();
					}
				});
				siteDialog = builder.create();
				siteDialog.show();
			}
		}
	};

	/**
	 * Labels the main button by phase: > for 0, X while loading, F5 once loaded; phase 3 leaves
	 * the label as it was. The soft keyboard is hidden on every call.
	 */
	public void updateBtn() {

		if (phase == 0)
			btn.setText(">");
		if (phase == 1)
			btn.setText("X");
		if (phase == 2)
			btn.setText("F5");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txt.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		wv.stopLoading();
		CookieSyncManager.getInstance().sync();
		CookieSyncManager.getInstance().stopSync();
		super.onDestroy();
	}

	void showLinks() {
		// A new page's links replace dl from another thread, so this works on the list as it is now.
		final Vector<Download> dl = Web.this.dl;
		if (dl.size() > 0) {
			String[] items = new String[dl.size()];
			for (int i = 0; i < dl.size(); i++)
				items[i] = dl.get(i).url;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Links").setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent i = new Intent(Web.this, DownloadLinkActivity.class);
					// which indexes the same snapshot the item labels came from, so it names the
					// link that was tapped.
					i.setData(Uri.parse(dl.get(which).url));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
			});
			builder.create().show();
		} else {
			// With no links yet, a load still under way on either flag gives the loading toast;
			// only when both flags are false does it report no video.
			if (!linkFinder.load && !load) {
				Toast.makeText(this, R.string.novideo, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.loadpage, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	class Test extends Thread{
		String url="";
		public Test(String s) {
			url=s;
		}
		public void run(){
			try{
				SimpleConnection test=new SimpleConnection(url);
				test.connect();
				// Any content type mentioning audio, video, binary or octet counts as media, so
				// video/mp4 and application/octet-stream pass while text/html does not; connection
				// failures are ignored.
				if (test.type.toLowerCase().contains("audio")||test.type.toLowerCase().contains("video")||test.type.toLowerCase().contains("binary")||test.type.toLowerCase().contains("octet")){
					handler.post(new Runnable() {
						public void run(){
							showLinks(url);
						}
					});
				}
			}catch(Exception e){
				
			}
		}
	}

	/**
	 * Offers the single probed link in the same dialog form as the page links, opening
	 * DownloadLinkActivity with it as data.
	 */
	void showLinks(final String link) {
		String[] items = new String[]{link};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Links").setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent i = new Intent(Web.this, DownloadLinkActivity.class);
					i.setData(Uri.parse(link));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
			});
			builder.create().show();
	}
	
	class MyJavaScriptInterface {
		@SuppressWarnings("unused")
		public void showHTML(String url, String html) {
			pageHtml = html;
			// Phase 3 leaves the button label as set for phase 2; the update is posted because
			// this runs off the UI thread.
			phase = 3;
			handler.post(new Runnable() {
				public void run() {
					updateBtn();
				}
			});
			try {
				// Sets both flags before parsing so showLinks reports loading instead of no video
				// while getLinkFromText runs; a parse failure leaves the previous dl in place.
				linkFinder.load=true;
				load=false;
				dl = linkFinder.getLinkFromText(url,html, Web.this);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and leaves the activity only when there is none.
		if (wv.canGoBack()){
			wv.goBack();
		}else{
		super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item opens DownloadLinkActivity; a failure to start it is ignored and the
		// item still counts as handled.
		try{
		Intent i = new Intent(Web.this,DownloadLinkActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		}catch (Exception e) {
		}
		return true;
	}
	@Override 
	protected void onStart() { 
	super.onStart(); 
	AdSdk.getInstance().activityStart(this); 
	} 

	@Override 
	protected void onStop() { 
	super.onStop(); 
	AdSdk.getInstance().activityStop(this); 
	} 

	@Override 
	public boolean onTouchEvent(MotionEvent ev) { 
	// Touches the ad SDK consumes stop here; the rest get the default handling.
	if (AdSdk.getInstance().onTouchEvent(ev)) {
	return true; 
	} else { 
	return super.onTouchEvent(ev); 
	} 
	} 
	
}
