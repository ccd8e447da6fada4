/*
 * Removes print jobs older than 48 hours on a schedule. A cutoff 48 hours before now is computed
 * once. Inside a transaction, the TrabalhoImpressao entities whose DHINC is before the cutoff are
 * removed, and the existing files they name are collected. After the transaction those files are
 * deleted. The print-job directory is then swept for any file last modified before the same
 * cutoff. Failures outside the per-item handlers are rethrown through MGEModelException.throwMe,
 * and the session is closed in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServiceLogger;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintjobFileUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class OldPrintJobCleanerJobBean implements SessionBean {
	private static final long serialVersionUID = 4781946283746308519L;
	/**
	 * The negative value makes Calendar.add move the clock back, in hours: a run at 12:00 yields a
	 * cutoff of 12:00 two days earlier.
	 */
	private static final int PRINT_JOB_MAX_LIFETIME = -48;
	private SessionContext ctx;

	public void onSchedule() throws MGEModelException {
		PrintServiceLogger.getInstance()
				.log("[OldPrintJobCleanerJobBean] Executando limpeza de trabalhos de impressão antigos...");
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Files are only collected inside the transaction and deleted after execWithTX
			// returns. If the transaction block throws, control jumps to the outer catch and no
			// file is deleted.
			final Collection<File> filesToRemove = new ArrayList<File>();
			Calendar limit = Calendar.getInstance();
			limit.add(Calendar.HOUR, OldPrintJobCleanerJobBean.PRINT_JOB_MAX_LIFETIME);
			// The same cutoff is used both for the DHINC query and for the later lastModified
			// sweep.
			final Timestamp limitDate = new Timestamp(limit.getTime().getTime());
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
					FinderWrapper finder = new FinderWrapper("TrabalhoImpressao", "this.DHINC < ?",
							new Object[] { limitDate });
					finder.setMaxResults(-1);
					Collection<PersistentLocalEntity> expiredJobs = entityFacade.findByDynamicFinder(finder);
					File printJobFile = null;
					for (PersistentLocalEntity entity : expiredJobs) {
						// Each job has its own try, so one bad row is printed and skipped instead
						// of aborting the whole loop.
						try {
							DynamicVO vo = (DynamicVO) entity.getValueObject();
							printJobFile = PrintjobFileUtil.getPrintJobFile(vo.asString("FILENAME"));
							// The file is queued only if remove() did not throw, so a job whose
							// row stays keeps its file here.
							entity.remove();
							if (printJobFile.exists()) {
								filesToRemove.add(printJobFile);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			if (filesToRemove != null && filesToRemove.size() > 0)
				for (File f : filesToRemove) {
					try {
						f.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			// a logica abaixo eh uma garantia eventual atraves do eventual lastModified
			File printJobFilesDir = PrintjobFileUtil.getPrintJobFilesDir();
			// listFiles returns null if the path is not a directory or cannot be read, hence the
			// null check.
			File[] listFiles = printJobFilesDir.listFiles();
			if (listFiles != null && listFiles.length > 0) {
				Timestamp modifiedDate = null;
				for (File file : listFiles) {
					// lastModified is 0 for a file that vanished meanwhile, which also falls
					// before the cutoff.
					modifiedDate = new Timestamp(file.lastModified());
					if (modifiedDate.before(limitDate))
						try {
							file.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

}
