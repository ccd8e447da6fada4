/*
 * Deletes temporary files under a "cubos" folder in the server temp directory once their lifetime
 * ends. When the class loads, leftover files are deleted, or the folder is created. watchFile
 * records a path with its due time and starts a cleaner thread when the list goes from empty to
 * one entry. That thread wakes every 30 seconds, deletes due files and ends once the list is
 * empty. expireNow marks a watched path as due at once, so the next sweep removes it.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.facades.CuboQueryExecutorBean;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class TempFileManager {
	
	private static TempFileManager instance;
	
	public static TempFileManager getInstance(){
		if(instance == null){
			instance = new TempFileManager();
		}
		return instance;
	}
	private TempFileManager(){}
	
	public static final String tempDir = System.getProperty("jboss.server.temp.dir") + File.separator + "cubos";
	private final ArrayList<FileValidityPair> filesWatched = new ArrayList<FileValidityPair>();
	private Thread cleanerThread;
	private final static Logger logger = Logger.getLogger(CuboQueryExecutorBean.class);
	static {
		File tempFolder = new File(tempDir);
		if(tempFolder.exists()) {
			File[] abandonedTempFiles = tempFolder.listFiles();
			// Each entry directly in the folder is deleted; an entry that fails is only logged,
			// and startup goes on.
			for(File abandonedFile : abandonedTempFiles) {
				try {
					if(!abandonedFile.delete()) {
						logger.error("Failed to delete temp file on startup. It may led to an accumulation of useless temp file in temp dir (" + tempDir + "). Investigate this issue ASAP.");
					}
				} catch(SecurityException e) {
					logger.error("Failed to delete temp file on startup. It may led to an accumulation of useless temp file in temp dir (" + tempDir + "). Investigate this issue ASAP.");
				}
			}
			
		} else {
			tempFolder.mkdir();
		}
	}

	private class FileValidityPair {
		public String fullFilePath;
		public long validDue;

		public FileValidityPair(String filename, long timestamp_milli) {
			this.fullFilePath = filename;
			this.validDue = timestamp_milli;
		}
	}

	private static class CleanerThread implements Runnable {

		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(30000l);
					long now = System.currentTimeMillis();
					synchronized (getInstance().filesWatched) {
						for(int i = 0; i < getInstance().filesWatched.size(); i++) {
							FileValidityPair fvp = getInstance().filesWatched.get(i);
							if(fvp.validDue < now) {
								File f = new File(fvp.fullFilePath);
								if(f.delete()) {
									// A file that cannot be deleted stays in the list and is
									// retried on the next sweep. The i-- keeps the index on the
									// element that shifted into the removed slot.
									getInstance().filesWatched.remove(i);
									i--;
								}
							}
						}
						
						// The thread ends while holding the lock, so a later watchFile sees an
						// empty list, makes it size 1 and starts a fresh thread.
						if(getInstance().filesWatched.size() == 0) {
							return;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void expireNow(String filename) {
		synchronized (getInstance().filesWatched) {
			for(int i = 0; i < getInstance().filesWatched.size(); i++) {
				FileValidityPair fvp = getInstance().filesWatched.get(i);
				if(fvp.fullFilePath.equals(filename)) {
					// Zero lies before any current time, so the next sweep treats every entry with
					// this path as due.
					fvp.validDue = 0;
				}
			}
		}
	}

	public void watchFile(String filename, long lifetimeMilliseconds) {
		long now = System.currentTimeMillis();
		// For example, a lifetime of 60000 with now = N gives validDue N+60000. The file is
		// removed by the first sweep after that, which can be up to about 30 seconds later.
		long validDue = now + lifetimeMilliseconds;
		synchronized (filesWatched) {
			FileValidityPair pair = new FileValidityPair(filename, validDue);
			filesWatched.add(pair);
			if(filesWatched.size() == 1) {
				cleanerThread = new Thread(new CleanerThread());
				cleanerThread.start();
			}
		}
	}

}
