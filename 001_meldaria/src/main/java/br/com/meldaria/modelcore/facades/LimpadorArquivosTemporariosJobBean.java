/*
 * Keeps a process-wide registry of temporary files, keyed by a string and each stored with its
 * creation time and lifetime. When the scheduler calls onSchedule, the expired files are deleted.
 * TempFileUtil is the static entry point for registering, fetching and deleting files. Every
 * change to the shared map, and the expiry sweep itself, runs while synchronized on that map.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.SessionFile;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class LimpadorArquivosTemporariosJobBean implements SessionBean {
	private SessionContext ctx;
	/**
	 * Static, so all bean instances and all TempFileUtil callers share one registry; the map
	 * object itself serves as the lock.
	 */
	private static Map<String, TempFile> tempFiles = new HashMap<String, TempFile>();

	public void onSchedule() throws MGEModelException {
		try {
			// synchronized desnecessário, mas reforçando!
			synchronized (LimpadorArquivosTemporariosJobBean.tempFiles) {
				TempFileUtil.verifyExpiredFiles();
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	public static class TempFileUtil {

		/**
		 * Returns only the SessionFile: an entry registered with a plain File yields null, and so
		 * does an unknown key.
		 */
		public static SessionFile getFile(String chave) {
			TempFile t = LimpadorArquivosTemporariosJobBean.tempFiles.get(chave);
			if (t != null) {
				return t.file;
			} else {
				return null;
			}
		}

		/**
		 * The parameter is in minutes and is clamped to at least 1, then converted to
		 * milliseconds: a value of 5 gives 5 * 60 * 1000 = 300000.
		 */
		public static void addFile(String chave, SessionFile file) throws Exception {
			long tempoExpirarArquivos = ((BigDecimal) MGECoreParameter
					.getParameter("mge.tempo.padrao.armazenar.arquivos.temporarios")).longValue();
			if (tempoExpirarArquivos < 1) {
				tempoExpirarArquivos = 1; // minimo de 1 minuto
			}
			addFile(chave, file, tempoExpirarArquivos * 60 * 1000);
		}

		/**
		 * A key already in the map is replaced, and the file of the replaced entry is not deleted
		 * by this call.
		 */
		public static void addFile(String chave, SessionFile file, long lifeTime) {
			synchronized (LimpadorArquivosTemporariosJobBean.tempFiles) {
				TempFile tempFile = new TempFile();
				tempFile.created = TimeUtils.getNow();
				tempFile.lifeTime = lifeTime;
				tempFile.file = file;
				LimpadorArquivosTemporariosJobBean.tempFiles.put(chave, tempFile);
			}
		}

		public static void addFile(String chave, File file, long lifeTime) {
			synchronized (LimpadorArquivosTemporariosJobBean.tempFiles) {
				TempFile tempFile = new TempFile();
				tempFile.created = TimeUtils.getNow();
				tempFile.lifeTime = lifeTime;
				tempFile.tempFile = file;
				LimpadorArquivosTemporariosJobBean.tempFiles.put(chave, tempFile);
			}
		}

		/**
		 * An entry expires once more than lifeTime milliseconds have passed: with lifeTime 60000
		 * and a creation time of 10:00:00, it survives a sweep at exactly 10:01:00 and is removed
		 * by any later one.
		 */
		public static void verifyExpiredFiles() {
			synchronized (LimpadorArquivosTemporariosJobBean.tempFiles) {
				Iterator<Map.Entry<String, TempFile>> ite = LimpadorArquivosTemporariosJobBean.tempFiles.entrySet()
						.iterator();
				while (ite.hasNext()) {
					Map.Entry<String, TempFile> entry = ite.next();
					TempFile tempFile = entry.getValue();
					Timestamp created = tempFile.created;
					Timestamp now = TimeUtils.getNow();

					if (now.getTime() - created.getTime() > tempFile.lifeTime) {
						if (tempFile.file != null) {
							tempFile.file.delete();
						}
						if (tempFile.tempFile != null) {
							tempFile.tempFile.delete();
						}
						// Removing through the iterator is what allows entries to be deleted while
						// the map is being iterated.
						ite.remove();
					}
				}
			}
		}

		/**
		 * An unknown key does nothing; otherwise every file the entry holds is deleted before the
		 * entry is dropped.
		 */
		public static void deleteFile(String chave) {
			synchronized (LimpadorArquivosTemporariosJobBean.tempFiles) {
				TempFile tempFile = LimpadorArquivosTemporariosJobBean.tempFiles.get(chave);
				if (tempFile != null) {
					if (tempFile.file != null) {
						tempFile.file.delete();
					}
					if (tempFile.tempFile != null) {
						tempFile.tempFile.delete();
					}
					LimpadorArquivosTemporariosJobBean.tempFiles.remove(chave);
				}
			}
		}

	}

	/**
	 * Each addFile overload sets only one of file and tempFile and leaves the other null.
	 */
	private static class TempFile {
		Timestamp created;
		long lifeTime;
		SessionFile file;
		File tempFile;
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;

	}
}
