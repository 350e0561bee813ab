package com.lorrezo.sys;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** One byte range of a download, fetched into its own temporary file **/
public class DownloadPart {
	public static String TempFolder = Environment.getExternalStorageDirectory() + "/.idmTemp"; // Folder of the part files
	public int idPart; // Index of the part in the download
	public int state; // Same codes as Download.state
	public long downloaded, bytes; // Bytes received and size of the range
	public Download dl; // The download this part belongs to
	public Part thread; // The thread of the last start
	long start; // Offset of the range in the file
	File file; // Temporary file holding the range

	public static void setTempFolder(String folder) {
		TempFolder = folder;
	}

	DownloadPart(Download dl, int idPart, long start, long bytes) {
		this.dl = dl;
		this.idPart = idPart;
		this.start = start;
		this.bytes = bytes;
		file = new File(TempFolder, dl.name + "_" + System.identityHashCode(dl) + "_" + idPart);
		file.delete(); // A file left by an earlier run would be appended to
		thread = new Part();
	}

	/** Fetch what is missing of the range, going on from the end of the file **/
	void start() {
		downloaded = file.length();
		thread = new Part();
		if (downloaded >= bytes) state = 3;
		else {
			state = 1;
			file.getParentFile().mkdirs();
			thread.start();
		}
	}

	void pause() {
		thread.stop = true;
		thread.sc.abort();
	}

	public class Part extends Thread {
		public String error = ""; // Why the part failed
		volatile boolean stop; // Set by pause
		SimpleConnection sc = new SimpleConnection(dl.url);

		public void run() {
			try {
				if (!sc.connect(start + downloaded, bytes - downloaded)) throw new IOException(sc.error);
				FileOutputStream out = new FileOutputStream(file, true);
				try {
					byte[] b = new byte[8192];
					int n;
					while (!stop && downloaded < bytes && (n = sc.in.read(b, 0, (int) Math.min(b.length, bytes - downloaded))) != -1) {
						out.write(b, 0, n);
						downloaded += n;
					}
				} finally {
					out.close();
				}
				if (!stop && downloaded < bytes) throw new IOException("Connection closed");
			} catch (Exception e) {
				if (!stop) error = SimpleConnection.why(e);
			}
			sc.httpclient.getConnectionManager().shutdown();
			state = downloaded >= bytes ? 3 : stop ? 2 : 4;
		}
	}
}
