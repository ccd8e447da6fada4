/*
 * Management bean that writes diagnostic text dumps (locks, connection usage, excess connections,
 * sessions, running queries) to timestamped files in a configurable directory and returns each
 * file's path. Each dump method builds a file name from a prefix and the current time, writes the
 * text produced by another component, and on failure wraps the cause in a RuntimeException
 * registered through SKError under its own error code. The directory starts as the user.home
 * property and can only be changed to an existing writable directory. A daemon task, started and
 * stopped through the registerExecSetSession setter, writes a reset dump every five minutes.
 */
package br.com.meldaria.modelcore.mbean;

import br.com.meldaria.jape.dao.ConnectionProxy;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.sql.JDBCResourcesMonitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
	 * Shared by all instances and the background task; names look like
	 * dumpLocks-yyyy-MM-dd-HH-mm-ss, so two dumps of one kind in the same second share a file name
	 * and the second overwrites the first.
	 */
	private static final SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	/**
	 * Becomes the empty string in the constructor when user.home is unset or empty, and
	 * java.io.File then resolves dump names against its default parent for an empty parent.
	 */
	private String dumpPath = StringUtils.getEmptyAsNull(System.getProperty("user.home")); //path para o dump
	private Boolean registerExecSetSession; //Indica se devem ser registrados os resets do SetSession no arquivo dumpPath
	private Thread taskDumpSetSession; 		//Usado para executar periodicamente o resets do SetSession ate a thread ser interrompida.

	public PersistenceMBeanImpl() {
		super(PersistenceMBean.class, false);
		if (dumpPath == null) dumpPath = "";
		
		// Starts false so the setter below sees a false-to-true change and starts the task when
		// the system property skw.registra.exec.setsession is true.
		registerExecSetSession = false;
		setRegisterExecSetSession(Boolean.getBoolean("skw.registra.exec.setsession"));
	}

	@Override
	public synchronized String dumpLocks() {
		String ts = sd.format(new Date());
		File fileDump = new File(dumpPath, "dumpLocks-" + ts);
		OutputStream out = null;
		
		try {
			// The dump text is built before the file is opened, so a failure there leaves no empty
			// file behind.
			String dump = EntityDAOLocator.getSingleton().buildLockDump();
			out = new FileOutputStream(fileDump);
			// getBytes encodes with the platform default charset.
			out.write(dump.getBytes());
			out.flush();
		} catch (Exception e) {
			// The registered exception returned by SKError.registry is cast back to
			// RuntimeException and thrown in place of the wrapper.
			RuntimeException re = new RuntimeException(e);
			re = (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E00295", re);
			throw re;
		} finally {
			// out stays null when the file could not be opened; close errors are ignored so they
			// never replace the returned path or the original error.
			if (out != null) {
				try { 
					out.close(); 
				}
				catch (IOException e) {} 
			}
		}
		
		return fileDump.toString();
	}
	
	@Override
	public synchronized String dumpConnectionUsage() {
		String ts = sd.format(new Date());
		File fileDump = new File(dumpPath, "dumpConnectionUsage-" + ts);
		OutputStream out = null;
		
		try {
			String dump = ConnectionProxy.dumpConnectionUsage();
			out = new FileOutputStream(fileDump);
			out.write(dump.getBytes());
			out.flush();
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e);
			re = (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E00296", re);
			throw re;
		} finally {
			if (out != null) {
				try { 
					out.close(); 
				}
				catch (IOException e) {} 
			}
		}
		
		return fileDump.toString();
	}

	@Override
	public String getDumpPath() {
		return dumpPath;
	}

	@Override
	public void setDumpPath(String dumpPath) {

		// Checks run in order null, existence, directory, writable, each throwing a registered
		// IllegalArgumentException with its own code; the field changes only when all pass.
		if (dumpPath == null) {
			IllegalArgumentException ex = new IllegalArgumentException("Path inválida !");
			ex = (IllegalArgumentException )SKError.registry(TSLevel.ERROR, "CORE_E00300", ex);
			throw ex;
		}
		
		File f = new File(dumpPath);
		if (!f.exists()) {
			IllegalArgumentException ex = new IllegalArgumentException("Diretório não existe: "+dumpPath);
			ex = (IllegalArgumentException )SKError.registry(TSLevel.ERROR, "CORE_E00297", ex);
			throw ex;
		}
		
		if (!f.isDirectory()) {
			IllegalArgumentException ex = new IllegalArgumentException(dumpPath+" deve ser um diretódio !");
			ex = (IllegalArgumentException )SKError.registry(TSLevel.ERROR, "CORE_E00298", ex);
			throw ex;
		}
		
		if (!f.canWrite()) {
			IllegalArgumentException ex = new IllegalArgumentException("Sem acesso de gravaço no diretório: "+dumpPath);
			ex = (IllegalArgumentException )SKError.registry(TSLevel.ERROR, "CORE_E00299", ex);
			throw ex;
		}
		
		this.dumpPath = dumpPath;
	}

	@Override
	public String dumpTooManyConnections() {
		String ts = sd.format(new Date());
		File fileDump = new File(dumpPath, "dumpTooManyConnections-" + ts);
		OutputStream out = null;
		
		try {
			String dump = ConnectionProxy.dumpTooManyConnections();
			out = new FileOutputStream(fileDump);
			out.write(dump.getBytes());
			out.flush();
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e);
			re = (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E00301", re);
			throw re;
		} finally {
			if (out != null) {
				try { 
					out.close(); 
				}
				catch (IOException e) {} 
			}
		}
		
		return fileDump.toString();
	}
	
	@Override
	public String dumpSessions(String sessionId, String regexFilter) {
		String ts = sd.format(new Date());
		// Empty strings for either argument become null before being passed on.
		sessionId =  StringUtils.getEmptyAsNull(sessionId);
		regexFilter =  StringUtils.getEmptyAsNull(regexFilter);

		// A session id equal to the word string, in any letter case, is also treated as absent.
		if ((sessionId != null) && (sessionId.equalsIgnoreCase("string")))
			sessionId = null;
		
			File fileDump = new File(dumpPath, "dumpSessions-" + ts);
			OutputStream out = null;
		try {
			out = new FileOutputStream(fileDump);
			Writer w = new OutputStreamWriter(out);
		
			SessionManager.dumpSessions(w, sessionId, regexFilter);
			// The writer is flushed before the stream because it buffers characters the stream has
			// not yet received; only the stream is closed below.
			w.flush();
			out.flush();
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e);
			re = (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E00302", re);
			throw re;
		} finally {
			if (out != null) {
				try { 
					out.close(); 
				}
				catch (IOException e) {} 
			}
		}
		return fileDump.toString();
	}

	@Override
	public Boolean getRegisterExecSetSession() {
		return registerExecSetSession;
	}

	@Override
	public void setRegisterExecSetSession(Boolean registerExecSetSession) {
		// Only a change of value acts: false to true starts a new daemon task, true to false
		// interrupts the running one; a null argument fails with NullPointerException when
		// unboxed.
		if (registerExecSetSession && !this.registerExecSetSession) {
		    taskDumpSetSession = new Thread(new DumpExecSetSessionTask(), "TaskDumpSetSession");
		    // Daemon, so the task does not keep the JVM alive.
		    taskDumpSetSession.setDaemon(true);
		    taskDumpSetSession.start();
		} else if (!registerExecSetSession && this.registerExecSetSession) {
		    if (taskDumpSetSession != null) taskDumpSetSession.interrupt();
		}
		this.registerExecSetSession = registerExecSetSession;
	}
	
	@Override
	public synchronized String dumpQueryUsage() {
		String text = JDBCResourcesMonitor.dumpRunningCommands();
		// When no commands are running, this message is returned and no file is written.
		if (text == null) return "sem queries ativas";
		
		String ts = sd.format(new Date());
		File fileDump = new File(dumpPath, "dumpQueryUsage-" + ts);
		OutputStream out = null;
		
		try {
			out = new FileOutputStream(fileDump);
			out.write(text.getBytes());
			out.flush();
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e);
			re = (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E00303", re);
			throw re;
		} finally {
			if (out != null) {
				try { 
					out.close(); 
				}
				catch (IOException e) {} 
			}
		}
		
		return fileDump.toString();
	}
	
	/**
	 * Task periodica de gravacao do dump do methodo de reset do SetSession.
	 * 
	 */
	private class DumpExecSetSessionTask implements Runnable {
		@Override
		public void run() {
			// Stops on interrupt or once the flag is false; a cleared flag is only noticed after
			// the current sleep ends.
			while (!Thread.currentThread().isInterrupted() && registerExecSetSession) {
				try {
					// The first dump is written five minutes after the task starts, and the same
					// gap separates later ones.
					Thread.sleep(1000 * 60 * 5); // 5 minutos
					String ts = sd.format(new Date());
					System.out.println("[-executando-]: " + ts);
					
					File fileDump = new File(dumpPath, "dumpSetSession-" + ts);
                    OutputStream out = null;
                    Writer w = null;

                    try {
						out = new FileOutputStream(fileDump);
						w = new OutputStreamWriter(out);
						
						// Execuca do dummp do reset do SetSession.
						w.write(String.valueOf(SankhyawMBeanData.getInstance().resetExecSetSession()));
						w.flush();
	                    out.flush();
					} finally {
						// Closing the writer also closes the underlying stream, so the later close
						// of out has no further effect.
						if (w != null) {
							try {w.close();}catch (Exception e) {}
						}
						
						if (out != null) {
							try {out.close();}catch (IOException e) {}
						}
					}
				} catch (InterruptedException ie) {
					// sleep clears the interrupt status when it throws, so without this break the
					// loop condition would not see the interrupt; other errors are printed and the
					// loop waits again.
					break;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
		}
	}

}
