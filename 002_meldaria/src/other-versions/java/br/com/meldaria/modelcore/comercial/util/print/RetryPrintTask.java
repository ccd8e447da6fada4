/*
 * Puts one job back in its server queue. In a new session and transaction it raises the job's
 * retry count, sets the requeued state and saves the job, then passes it to the PrintManager
 * singleton, whose putPrintJob queues it once this transaction commits.
 */
package br.com.meldaria.modelcore.comercial.util.print;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServiceLogger;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.modelcore.comercial.util.print.repository.PrintJobRepository;

final class RetryPrintTask implements Runnable {
    private final PrintJob printJob;

    RetryPrintTask(PrintJob job) {
        printJob = job;
    }

    public void run() {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    PrintJobRepository printJobRepository = new PrintJobRepository();

                    printJob.incrementRetryNumber();
                    printJob.changeToRequeuedState();
                    printJobRepository.update(printJob);

                    // Calling getInstance here can build the manager inside this transaction; the
                    // queue.put waits for the commit, so the saved retry count comes first.
                    PrintManager.getInstance().putPrintJob(printJob);
                }
            });
        } catch (Exception e) {
        	// Any failure is logged and the task ends; it does not retry itself.
        	PrintServiceLogger.getInstance().log("Aconteceu um problema durante o reprocessamento do job. Reiniciando.", e);
        } finally {
            JapeSession.close(hnd);
        }
    }
};
