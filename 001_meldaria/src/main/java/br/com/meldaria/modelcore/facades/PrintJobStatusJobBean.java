/*
 * Scheduled job that refreshes the status of print jobs. onSchedule logs a start message, opens a
 * JapeSession and runs PrintManager.updatePrintJobsStatus inside a transaction block through
 * execWithTX. Any exception is rethrown as MGEModelException via throwMe, and the session is
 * closed in finally whether or not the update succeeded. The container-supplied SessionContext is
 * stored in ctx.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServiceLogger;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class PrintJobStatusJobBean implements SessionBean {

  private static final long serialVersionUID = 8924926409715570554L;
  private SessionContext ctx;

  public void onSchedule() throws MGEModelException {
    PrintServiceLogger
        .getInstance()
        .log(
            "[PrintJobStatusJobBean] Executando atualização de status de trabalhos de impressão...");
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      hnd.execWithTX(new JapeSession.TXBlock() {
        @Override
        public void doWithTx() throws Exception {
          PrintManager.getInstance().updatePrintJobsStatus();
        }
      });
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  @Override
  public void setSessionContext(SessionContext ctx)
      throws EJBException, RemoteException {
    this.ctx = ctx;

  }

}
