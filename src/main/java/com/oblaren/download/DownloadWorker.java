package com.oblaren.download;

/** Hands the newest progress of a download to the notifier at most twice a second. */
class DownloadWorker extends Thread {
	private final DownloadNotifier owner;
	private volatile String url;
	private volatile int progress = -1;
	private int sent = -1;
	volatile boolean stopped;

	DownloadWorker(DownloadNotifier owner) {
		this.owner = owner;
	}

	void setUrl(String url) {
		this.url = url;
	}

	void setProgress(int progress) {
		this.progress = progress;
	}

	/** Stops the worker; the progress that it sent and the main thread has not shown yet is dropped. */
	@Override
	public void interrupt() {
		stopped = true;
		super.interrupt();
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			pass();
			try {
				sleep(500);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	private void pass() {
		int p = progress;
		if (url != null && p != sent) {
			sent = p;
			owner.handler.obtainMessage(p, url).sendToTarget();
		}
	}
}
