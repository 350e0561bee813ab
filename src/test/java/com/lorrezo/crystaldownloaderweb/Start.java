/*
 * Launches the main screen and prints its title and visible view tree to standard output.
 */
package com.lorrezo.crystaldownloaderweb;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host, Robolectric, and prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Host.reset();
		DownloadLinkActivity a = Host.launch();
		System.out.println(a.getTitle());
		print(a.findViewById(android.R.id.content), "");
	}

	/**
	 * Walks the view tree depth first and skips hidden views along with their children. Text views
	 * print their text, or their hint in brackets when the text is empty. Each group whose parent
	 * is a KHorizontalScrollView is printed as "panes:", with its children, one per pane, indented
	 * two more spaces.
	 */
	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]";
			System.out.println(indent + v.getClass().getSimpleName() + ": " + text);
		} else if (v instanceof ViewGroup) {
			if (v.getParent() instanceof KHorizontalScrollView) System.out.println(indent + "panes:");
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), v.getParent() instanceof KHorizontalScrollView ? indent + "  " : indent);
		} else
			System.out.println(indent + v.getClass().getSimpleName());
	}
}
