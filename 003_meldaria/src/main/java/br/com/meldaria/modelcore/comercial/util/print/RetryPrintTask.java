/*
 * Runnable that sends one stored print job around again. Inside a fresh session and transaction it
 * raises the job's retry count, marks it requeued, saves that state and passes the job to the
 * print manager to be queued. Any failure is only logged, and the session handle is closed whether
 * or not the work succeeded.
 */
package br.com.meldaria.modelcore.comercial.util.print;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServiceLogger;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.modelcore.comercial.util.print.repository.PrintJobRepository;

final class RetryPrintTask implements Runnable {

	private final PrintJob printJob;

	RetryPrintTask(PrintJob job) {
		this.printJob = job;
	}

	public void run() {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					PrintJobRepository printJobRepository = new PrintJobRepository();
					RetryPrintTask.this.printJob.incrementRetryNumber();
					RetryPrintTask.this.printJob.changeToRequeuedState();
					printJobRepository.update(RetryPrintTask.this.printJob);

					// putPrintJob registers the queue insertion as a success listener, so the job
					// reaches its server queue only after this transaction has committed the
					// requeued state.
					PrintManager.getInstance().putPrintJob(RetryPrintTask.this.printJob);
				}
			});
		} catch (Exception e) {
			PrintServiceLogger.getInstance()
			        .log("Aconteceu um problema durante o reprocessamento do job. Reiniciando.", e);
		} finally {
			// hnd is still null here if open() threw.
			JapeSession.close(hnd);
		}
	}

}
