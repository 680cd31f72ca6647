/*
 * Runs HTTP downloads one at a time on a single worker thread, writes each into the public
 * downloads folder and reports its stages by broadcast. init and start must come first, because
 * start creates the worker that download queues onto and registers a receiver that answers
 * progress requests. running maps each queued or active URL to its last percentage, and cancelled
 * flags the URLs whose transfer should stop. files keeps every URL's file name, even after its
 * download ends, for restartDownload. These maps are shared with the worker and touched only
 * inside synchronized methods or blocks.
 */
package com.oblaren.gdm.GBHFDM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP one after another into the downloads folder, and broadcasts each
 * download's stages (action.status: packageName, url, stage, progress, lastError).
 */
public class GBHttpFileDownloadManager {
	public static final String ACTION_STATUS = "com.oblaren.gdm.GBHttpFileDownloadTask.action.status";
	public static final int STAGE_ATTACHED = 0xF000;
	public static final int STAGE_CANCELLING = 1;
	public static final int STAGE_TRANSFERRING = 20;
	public static final int STAGE_ACCOMPLISH = 32;
	public static final int STAGE_ABORT = 48;
	public static final int ERROR_FAILED = -2;
	public static final int ERROR_LACK_OF_MEMORY = -4;
	public static final int ERROR_CANCELED = -20;

	/**
	 * Created once by init from the application context; getInstance returns null until then.
	 */
	private static GBHttpFileDownloadManager instance;
	private final Context context;
	private ExecutorService executor;
	private final Map<String, String> files = new HashMap<String, String>();
	private final Map<String, Integer> running = new HashMap<String, Integer>();
	private final Set<String> cancelled = new HashSet<String>();

	private GBHttpFileDownloadManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static void init(Context context) {
		if (instance == null) {
			instance = new GBHttpFileDownloadManager(context);
		}
	}

	public static GBHttpFileDownloadManager getInstance() {
		return instance;
	}

	public static File directory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	/** Starts the download thread once; later calls keep it. It also answers download requests. */
	public synchronized void start() {
		if (executor != null) {
			return;
		}
		executor = Executors.newSingleThreadExecutor();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Answers only for URLs still in running, with their last percentage; a finished
				// or unknown URL gets no reply.
				String url = intent.getStringExtra("DownloadUrl");
				Integer progress = progressOf(url);
				if (progress != null) {
					c.sendBroadcast(new Intent("com.oblaren.gbime.keybroad.download.result")
							.putExtra("DownloadUrl", url).putExtra("progress", progress));
				}
			}
		}, new IntentFilter("com.oblaren.gbime.keybroad.download.request"));
	}

	private synchronized Integer progressOf(String url) {
		return running.get(url);
	}

	/** Queues the download: 0 when queued, -1 while the same URL is still downloading. */
	public synchronized int download(final String url, String fileName) {
		// A URL already queued or downloading is refused rather than queued twice.
		if (running.containsKey(url)) {
			return -1;
		}
		files.put(url, fileName);
		running.put(url, 0);
		cancelled.remove(url);
		executor.execute(new Runnable() {
			public void run() {
				transfer(url);
			}
		});
		return 0;
	}

	public synchronized boolean cancelDownload(String url) {
		if (!running.containsKey(url)) {
			return false;
		}
		// This only flags the URL, and the worker notices at its next chunk through step, so a
		// download still waiting in the queue connects and stops after its first chunk.
		cancelled.add(url);
		broadcast(url, STAGE_CANCELLING, 0, 0);
		return true;
	}

	/** Downloads a known URL again: 0 when queued, -1 for an unknown or running one. */
	public int restartDownload(String url) {
		String fileName;
		synchronized (this) {
			fileName = files.get(url);
		}
		return fileName == null ? -1 : download(url, fileName);
	}

	/**
	 * Records the progress that the request receiver reports, and tells the worker whether a
	 * cancel has come in.
	 */
	private synchronized boolean step(String url, int progress) {
		running.put(url, progress);
		return cancelled.contains(url);
	}

	private void transfer(String url) {
		String fileName;
		synchronized (this) {
			fileName = files.get(url);
		}
		broadcast(url, STAGE_ATTACHED, 0, 0);
		// Stays ERROR_FAILED for HTTP, network and rename failures; only the space check and a
		// cancel change it.
		int error = ERROR_FAILED;
		File dir = directory();
		// Bytes go to name.tmp and replace the final file only when complete, so a failed transfer
		// leaves no partial file under the real name.
		File tmp = new File(dir, fileName + ".tmp");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try {
				dir.mkdirs();
				// The length is -1 when the server sends none; the space check then never fails
				// and progress stays 0.
				long length = conn.getContentLength();
				if (conn.getResponseCode() != 200) {
					throw new java.io.IOException("HTTP " + conn.getResponseCode());
				}
				if (length > dir.getUsableSpace()) {
					error = ERROR_LACK_OF_MEMORY;
					throw new java.io.IOException("no space");
				}
				broadcast(url, STAGE_TRANSFERRING, 0, 0);
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(tmp);
				try {
					byte[] buffer = new byte[8192];
					long done = 0;
					int last = 0;
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						done += n;
						// Percent of the declared length: 3,000 of 12,000 bytes gives 25.
						int progress = length > 0 ? (int) (done * 100 / length) : 0;
						if (step(url, progress)) {
							error = ERROR_CANCELED;
							throw new java.io.IOException("canceled");
						}
						// Broadcasting only when the percentage rises limits progress broadcasts
						// to about one per percent.
						if (progress > last) {
							last = progress;
							broadcast(url, STAGE_TRANSFERRING, progress, 0);
						}
					}
					// A stream that ends before the declared length counts as a failure.
					if (length > 0 && done < length) {
						throw new java.io.IOException("cut short");
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				conn.disconnect();
			}
			File file = new File(dir, fileName);
			file.delete();
			if (!tmp.renameTo(file)) {
				throw new java.io.IOException("rename");
			}
			// running is cleared before the final broadcast, so a listener that restarts the URL
			// on hearing it is not refused.
			finish(url);
			broadcast(url, STAGE_ACCOMPLISH, 100, 0);
		} catch (Exception e) {
			// Any failure, a cancel included, deletes the temporary file, ends the entry and
			// reports STAGE_ABORT with the error.
			tmp.delete();
			finish(url);
			broadcast(url, STAGE_ABORT, 0, error);
		}
	}

	private synchronized void finish(String url) {
		running.remove(url);
		cancelled.remove(url);
	}

	private void broadcast(String url, int stage, int progress, int lastError) {
		Intent intent = new Intent(ACTION_STATUS);
		intent.putExtra("packageName", context.getPackageName());
		intent.putExtra("url", url);
		intent.putExtra("stage", stage);
		intent.putExtra("progress", progress);
		intent.putExtra("lastError", lastError);
		context.sendBroadcast(intent);
	}
}
