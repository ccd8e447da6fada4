/*
 * Provides JMX operations for persistence diagnostics. Each dump method takes a text snapshot from
 * a framework monitor (locks, connection usage, excess connections, sessions or running queries),
 * writes it to a timestamped file in dumpPath, and returns the file's path. dumpPath starts as the
 * user home directory, or as an empty string when that property is missing or empty. setDumpPath
 * accepts only an existing, writable directory. Setting registerExecSetSession to true starts a
 * daemon thread that writes the SankhyawMBeanData set-session count to a file and zeroes it every
 * five minutes; setting it to false interrupts that thread.
 */
package br.com.meldaria.modelcore.mbean;

import br.com.meldaria.jape.dao.ConnectionProxy;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.sql.JDBCResourcesMonitor;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.StandardMBean;

public class PersistenceMBeanImpl extends StandardMBean implements PersistenceMBean {
	
	/**
	 * One formatter is shared by all dump methods and gives names such as dumpLocks- followed by
	 * year-month-day-hour-minute-second. Two dumps of the same kind within one second use the same
	 * file name, and the later one overwrites the earlier.
	 */
	private static final SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	private String dumpPath = StringUtils.getEmptyAsNull(System.getProperty("user.home"));
	private Boolean registerExecSetSession;
	private Thread taskDumpSetSession;
	
	public PersistenceMBeanImpl() {
		super(PersistenceMBean.class, false);
		if (dumpPath == null) {
			// Keeps dumpPath non-null, since it is passed as the parent to new File.
			dumpPath = "";
		}
		// Set to false before the setter runs, because the setter compares the new value with this
		// field and unboxing a null field would throw.
		registerExecSetSession = false; 
		// Boolean.getBoolean is true only when the system property skw.registra.exec.setsession
		// equals true, ignoring case; in that case the recording thread starts during
		// construction.
		setRegisterExecSetSession(Boolean.getBoolean("skw.registra.exec.setsession"));
	}
	 
	
	public synchronized String dumpLocks() {
		String ts = sd.format(new Date());
		File fileDump = new File(dumpPath, "dumpLocks-"+ts);
		OutputStream out = null;
		try {
			String dump = EntityDAOLocator.getSingleton().buildLockDump();
	        out = new FileOutputStream(fileDump);
	        // getBytes uses the platform default charset.
	        out.write(dump.getBytes());
	        out.flush();
		} catch (Exception e) {
			// Checked failures are wrapped, so the JMX caller gets a RuntimeException carrying the
			// cause.
			RuntimeException re = new RuntimeException(e);
			throw re;
		} finally {
			if (out != null) {
				try {
					// Close errors are ignored, so they cannot replace the returned path or the
					// exception already thrown.
					out.close();
				} catch (IOException e) {}
			}
		}
		return fileDump.toString();
	}
	
	public synchronized String dumpConnectionUsage() {
		String ts = sd.format(new Date());
		File fileDump = new File(dumpPath, "dumpConnectionUsage-"+ts);
		OutputStream out = null;
		try {
			String dump = ConnectionProxy.dumpConnectionUsage();
	        out = new FileOutputStream(fileDump);
	        out.write(dump.getBytes());
	        out.flush();
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e);
			throw re;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
		}
		return fileDump.toString();
	}
	
	public String getDumpPath() {
		return dumpPath;
	}

	/**
	 * Checks run in order: null, existence, directory, write access. The first failing check
	 * throws IllegalArgumentException and leaves the previous path in place.
	 */
	public void setDumpPath(String dumpPath) {
		if (dumpPath == null) {
			throw new IllegalArgumentException("Path inválida !");
		}
		File f = new File(dumpPath);
		if (!f.exists()) {
			throw new IllegalArgumentException("Diretório não existe: " + dumpPath);
		}
		if (!f.isDirectory()) {
			throw new IllegalArgumentException(dumpPath + " deve ser um diretódio !");
		}
		if (!f.canWrite()) {
			throw new IllegalArgumentException("Sem acesso de gravaço no diretório: " + dumpPath);
		}
		this.dumpPath = dumpPath;
	}
	
	public String dumpTooManyConnections() {
		String ts = sd.format(new Date());
		File fileDump = new File(dumpPath, "dumpTooManyConnections-"+ts);
		OutputStream out = null;
		try {
			String dump = ConnectionProxy.dumpTooManyConnections();
	        out = new FileOutputStream(fileDump);
	        out.write(dump.getBytes());
	        out.flush();
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e);
			throw re;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
		}
		return fileDump.toString();
	}


	public String dumpSessions(String sessionId, String regexFilter) {
		String ts = sd.format(new Date());
		sessionId = StringUtils.getEmptyAsNull(sessionId);
		regexFilter = StringUtils.getEmptyAsNull(regexFilter);
		// An empty id, or an id equal to "string" in any case, counts as absent; null id and null
		// filter are passed as-is to SessionManager.
		if (sessionId != null && sessionId.equalsIgnoreCase("string")) {
			sessionId = null;
		}
		File fileDump = new File(dumpPath, "dumpSessions-"+ts);
		OutputStream out = null;
		try {
	        out = new FileOutputStream(fileDump);
	        Writer w = new OutputStreamWriter(out);
	        SessionManager.dumpSessions(w, sessionId, regexFilter);
	        // The writer is flushed before the stream so its buffered characters reach the file;
	        // only the underlying stream is closed afterwards.
	        w.flush();
	        out.flush();
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e);
			throw re;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
		}
		return fileDump.toString();
	}

	public Boolean getRegisterExecSetSession() {
		return registerExecSetSession;
	}

	public void setRegisterExecSetSession(Boolean registerExecSetSession) {
		// A thread starts only on a change from false to true and is interrupted only on a change
		// from true to false, so setting the same value again does nothing. A null argument fails
		// when it is unboxed.
		if(registerExecSetSession && !this.registerExecSetSession) {
			// inicia a thread 
			taskDumpSetSession = new Thread(new DumpExecSetSessionTask(), "TaskDumpSetSession");
			taskDumpSetSession.setDaemon(true);
			taskDumpSetSession.start();
		} else if(!registerExecSetSession && this.registerExecSetSession) {
			// para a thread
			if(taskDumpSetSession != null) {
				// The interrupt wakes the thread from its sleep, and its InterruptedException
				// handler leaves the loop.
				taskDumpSetSession.interrupt();
			}
		}
		this.registerExecSetSession = registerExecSetSession;
	}

	public synchronized String dumpQueryUsage() {
		// A null result returns a message instead of writing a file.
		String text = JDBCResourcesMonitor.dumpRunningCommands();
		if(text == null) {
			return "sem queries ativas";
		}
		String ts = sd.format(new Date());
		File fileDump = new File(dumpPath, "dumpQueryUsage-"+ts);
		OutputStream out = null;
		try {
	        out = new FileOutputStream(fileDump);
	        out.write(text.getBytes());
	        out.flush();
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e);
			throw re;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
		}
		return fileDump.toString();
	}
	
	private class DumpExecSetSessionTask implements Runnable {

		@Override
		public void run() {
			// Loops while the thread is not interrupted and recording is still on.
			while(!Thread.currentThread().isInterrupted() && registerExecSetSession){
				try {
					// Sleeps first, 5 × 60 × 1000 = 300000 ms, so the first file appears five
					// minutes after start.
					Thread.sleep(5 * 60 * 1000);
					String ts = sd.format(new Date());

					System.out.println("[-executando-]: " + ts);

					File fileDump = new File(dumpPath, "dumpSetSession-"+ts);
					OutputStream out = null;
					Writer w = null;
					try {
						out = new FileOutputStream(fileDump);
						w = new OutputStreamWriter(out);
						// Reads and zeroes the counter in one call, so each file holds the count
						// for the interval just ended.
						w.write(String.valueOf(SankhyawMBeanData.getInstance().resetExecSetSession()));
				        w.flush();
				        out.flush();
				        
					} finally {
						if  (w != null) {
							try {
								// Closing the writer also closes out; closing a FileOutputStream
								// that is already closed has no effect.
								w.close();
							} catch (Exception e2) {}
						}
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {}
						}
					}
				} catch(InterruptedException ie){
					break;
				} catch (Exception e) {
					// Other failures, such as file errors, are printed and the loop goes on to the
					// next interval.
					e.printStackTrace();
				}
			}
		}
		
	}
}
