// Replacement for br.com.meldaria.skw.environment.utils.FileDownloader (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import br.com.meldaria.skw.environment.upd.MsgHandler;

/**
 * Downloads a URL (given by the caller's settings) to a file on its own thread, with progress.
 */
public class FileDownloader {

	public enum StatusDl {
		sucess, error, canceled;

		private String message;

		public String getMessage() {
			return message;
		}
	}

	/**
	 * Told when the download ends, whatever the outcome.
	 */
	public interface FinishDownloadHandler {
		void onFinish(File destFile, StatusDl statusDl);
	}

	private final String url;
	private final File dest;
	private final MsgHandler msgHandler;
	private FinishDownloadHandler finishHandler;
	private volatile boolean canceled;
	private volatile long total = -1;
	private volatile long done;
	private volatile long startedAt;
	private Thread thread;

	public FileDownloader(String url, File dest, MsgHandler msgHandler) {
		this.url = url;
		this.dest = dest;
		this.msgHandler = msgHandler;
	}

	public void setFinishHandler(FinishDownloadHandler finishHandler) {
		this.finishHandler = finishHandler;
	}

	public synchronized void start() {
		if (thread != null) {
			return;
		}
		startedAt = System.currentTimeMillis();
		thread = new Thread(new Runnable() {
			public void run() {
				download();
			}
		}, "FileDownloader " + dest.getName());
		thread.setDaemon(true);
		thread.start();
	}

	public void cancel() {
		canceled = true;
	}

	private void download() {
		StatusDl status;
		String message = null;
		try {
			URLConnection con = new URL(url).openConnection();
			total = con.getContentLengthLong();
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buf = new byte[16384];
				int n;
				while (!canceled && (n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					done += n;
				}
			} finally {
				out.close();
				in.close();
			}
			status = canceled ? StatusDl.canceled : StatusDl.sucess;
		} catch (Exception e) {
			status = StatusDl.error;
			message = "Download of " + url + " failed: " + e.getMessage();
			if (msgHandler != null) {
				msgHandler.showMsg(MsgHandler.MsgType.ERROR, message, e);
			}
		}
		if (status != StatusDl.sucess) {
			dest.delete();
		}
		status.message = message;
		if (finishHandler != null) {
			finishHandler.onFinish(dest, status);
		}
	}

	/** Percent done (0 while the size is unknown). */
	public int getPercentDownload() {
		return total > 0 ? (int) (done * 100 / total) : 0;
	}

	public String getFormattedElapsedTime() {
		return format(startedAt == 0 ? 0 : System.currentTimeMillis() - startedAt);
	}

	public String getFormattedEstimatedTime() {
		long elapsed = startedAt == 0 ? 0 : System.currentTimeMillis() - startedAt;
		if (done <= 0 || total <= 0) {
			return "--:--:--";
		}
		return format(elapsed * (total - done) / done);
	}

	private static String format(long millis) {
		long s = millis / 1000;
		return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}
}
