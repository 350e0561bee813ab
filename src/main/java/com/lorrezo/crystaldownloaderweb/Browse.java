/*
 * Lets the user walk the folder tree and pick one folder. onCreate resolves the starting folder
 * and wires the list and both buttons, and every move goes through show, which sets current,
 * rewrites the path label and rebuilds the subfolder list. current and folders are the shared
 * state; a list click indexes folders by position, so they must come from the same show call as
 * the adapter. Confirm returns current's absolute path.
 */
package com.lorrezo.crystaldownloaderweb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

/**
 * Folder picker: starts at the "folder" extra, or its nearest existing parent, and returns the
 * folder shown as the "folder" extra with RESULT_OK on confirm.
 */
public class Browse extends Activity {
	TextView txtpath;
	Button btnback, btnopen;
	ListView lvbrowser;
	File current;
	Vector<String> folders;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folderpick);
		setTitle(R.string.choosedirectory);
		txtpath = (TextView) findViewById(R.id.txtpath);
		btnback = (Button) findViewById(R.id.btnback);
		btnopen = (Button) findViewById(R.id.btnopen);
		lvbrowser = (ListView) findViewById(R.id.lvbrowser);
		// The "" + prefix turns an absent extra into the text "null" rather than throwing,
		// getAbsoluteFile resolves it against the working directory, and the loop climbs to the
		// first ancestor that is a directory, stopping at the root either way.
		File f = new File("" + getIntent().getStringExtra("folder")).getAbsoluteFile();
		while (!f.isDirectory() && f.getParentFile() != null) f = f.getParentFile();
		show(f);
		lvbrowser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// pos matches folders because show set the adapter over this same vector.
				show(new File(current, folders.get(pos)));
			}
		});
		btnback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At the root getParentFile is null, so Back does nothing there.
				if (current.getParentFile() != null) show(current.getParentFile());
			}
		});
		btnopen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("folder", current.getAbsolutePath());
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}

	// Shows f and lists its subfolders by name.
	void show(File f) {
		current = f;
		txtpath.setText(f.getAbsolutePath());
		folders = new Vector<String>();
		// listFiles gives null for an unreadable folder or a non-folder, which leaves the list
		// empty instead of failing.
		File[] list = f.listFiles();
		if (list != null)
			for (File d : list)
				if (d.isDirectory()) folders.add(d.getName());
		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(folders);
		lvbrowser.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, folders));
	}
}
