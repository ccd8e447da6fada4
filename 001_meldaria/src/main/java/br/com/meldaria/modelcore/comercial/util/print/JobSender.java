/*
 * Consumes print jobs from one print server's queue on its own thread and forwards each one to the
 * print service facade, saving the job's state around the send. run calls processPrintServiceJob
 * in a loop. That method blocks on take, marks the job as sending, loads the stored file, builds a
 * PrintRequestData and records the returned job id as sent. A failed send is rescheduled on the
 * retry executor while the job's retry count is below the configured maximum; after that the job
 * gets an error state. Every state change goes through updateWithinTransaction.
 */
package br.com.meldaria.modelcore.comercial.util.print;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServiceLogger;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintjobFileUtil;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.modelcore.comercial.util.print.repository.PrintJobRepository;
import br.com.meldaria.modelcore.comercial.util.print.repository.PrintServerParametersRepository;
import br.com.meldaria.sps.print.PrintRequestData;
import br.com.meldaria.sps.print.PrintServiceFacade;
import br.com.meldaria.sps.print.exception.PrintException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class JobSender implements Runnable
{
    private PrintServiceFacade printServiceFacade;
    private BlockingQueue<PrintJob> queue;
    private PrintJobRepository printJobRepository;
    private PrintServerParametersRepository parametersRepository;
    /**
     * Has ten core threads that may time out after one idle second, so retry threads exist only
     * while delayed retries are waiting.
     */
    private ScheduledThreadPoolExecutor retryScheduler;
    /**
     * Cleared by shutdown. The run loop reads it only after a job has been handled, so a sender
     * blocked in take keeps waiting until another job arrives.
     */
    private boolean canSend = true;
    private String printServerUri;

    public JobSender(BlockingQueue<PrintJob> queue, String printServerUri) {
        this.parametersRepository = new PrintServerParametersRepository();
        this.queue = queue;
        this.printJobRepository = new PrintJobRepository();
        // Whether the facade logs is read once, here, from the server parameters; later changes to
        // that parameter do not reach an existing sender.
        this.printServiceFacade = new PrintServiceFacade(this.parametersRepository.isActiveLog());

        retryScheduler = new ScheduledThreadPoolExecutor(10);
        retryScheduler.setKeepAliveTime(1, TimeUnit.SECONDS);
        retryScheduler.allowCoreThreadTimeOut(true);

        this.printServerUri = printServerUri;

        PrintServiceLogger.getInstance().log("Iniciando jobSender: " + printServerUri);
    }

    /**
     * Each pass of the loop handles one job, and every exception is logged so the loop goes on.
     * Catching InterruptedException clears the thread's interrupt status, so the loop condition
     * then sees the thread as not interrupted.
     */
    public void run() {
        JapeSession.SessionHandle hnd = null;

        do
        {
            try
            {
                processPrintServiceJob();
            }
            catch (InterruptedException e)
            {
                PrintServiceLogger.getInstance().log("Consumidor parou. Reiniciando...", e);
                e.printStackTrace();
            } catch (MGEModelException e)
            {
                // Raised by a status update; the job is left in whatever state was last saved.
                PrintServiceLogger.getInstance().log("Não foi possível atualizar o status do job. Passando para o próximo", e);
            } catch (Exception e)
            {
                PrintServiceLogger.getInstance().log("Aconteceu um problema durante o processamento do job. Reiniciando.", e);
            } finally
            {
                JapeSession.close(hnd);
            }
        } while (canSend && !Thread.currentThread().isInterrupted());

        PrintServiceLogger.getInstance().log("Finalizando JobSender: " + printServerUri);
    }

    public void shutdown() {
        canSend = false;
    }

    /**
     * Blocks until a job is available, then takes it through sending to sent, or to retry
     * scheduling or an error state. An exception thrown by the status update inside either catch
     * block goes up to run.
     */
    private void processPrintServiceJob() throws Exception
    {
        final PrintJob job = queue.take();

        try
        {
            // The sending state is saved before the network call, so a job that is still in flight
            // already shows as sending to status queries.
            job.changeToSendingState();
            updateWithinTransaction(job);

            // Reads back the file that PrintManager wrote with createPrintJobFile before the job
            // was queued.
            byte[] printJobFileContent = PrintjobFileUtil.getPrintJobFileContent(job);
            job.setDocument(printJobFileContent);


            PrintRequestData printRequestData = new PrintRequestData();
            printRequestData.setPrinterLocation(job.getPrinterLocation());
            printRequestData.setDocument(job.getDocument());
            printRequestData.setDocTaste(job.getDocTaste());
            printRequestData.setDocType(job.getDocType());
            printRequestData.setJobDescription(job.getDescription());
            // A null copy count throws here; the general catch below then marks the job as a send
            // error.
            printRequestData.setCopies(job.getCopies().intValue());
            printRequestData.setUserId(job.getUserId());
            printRequestData.setUserName(job.getUserName());

            // The returned id is saved with the job so that PrintManager.updatePrintJobsStatus can
            // later ask the server about it.
            String jobId = printServiceFacade.sendPrint(printRequestData);

            job.setJobId(jobId);
            job.changeToSentState();
            updateWithinTransaction(job);
        }
        catch (PrintException e)
        {
            // With a maximum of 3, a job at retry number 2 is rescheduled and a job at retry
            // number 3 gets the error state.
            boolean canRequeue = job.getRetryNumber() < parametersRepository.getMaxRetryNumber();

            if (canRequeue)
            {
                Runnable retryTask = new RetryPrintTask(job);
                try
                {
                    // Inside an active transaction the retry is scheduled only after commit, so it
                    // cannot act on state that is later rolled back. Outside one it is scheduled
                    // at once. The delay is read in seconds from the parameters when the retry is
                    // scheduled.
                    if (TXManagerUtil.hasActiveTX())
                    {
                        // Executa o retry apenas depois da transação do jape terminar com sucesso
                        TXManagerUtil.addOnSucessListener(new Runnable() {
                            public void run() {
                                retryScheduler.schedule(retryTask, parametersRepository.getRetryTime(), TimeUnit.SECONDS);
                            }
                        });
                    } else {
                        retryScheduler.schedule(retryTask, parametersRepository.getRetryTime(), TimeUnit.SECONDS);
                    }
                }
                catch (Exception e1)
                {
                    PrintServiceLogger.getInstance().log("Problema ao reenfileirar job", e1);
                }
            }
            else
            {
                String message = "Não foi possível re-enviar o trabalho devido ao seguinte erro: " + e.getMessage();
                PrintServiceLogger.getInstance().log(message, e);
                job.changeToSendErrorState(message);
                updateWithinTransaction(job);
            }
        }
        catch (Exception e)
        {
            String message = "Não foi possível enfileirar o trabalho devido ao seguinte erro: " + e.getMessage();
            PrintServiceLogger.getInstance().log(message, e);
            job.changeToSendErrorState(message);
            updateWithinTransaction(job);
        }
    }

    /**
     * Joins the current Jape transaction when there is one, so the update commits or rolls back
     * with it. Otherwise the update runs in a transaction of its own. The session handle is closed
     * in every case.
     */
    private void updateWithinTransaction(final PrintJob printJob) throws Exception
    {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            if (JapeSession.getCurrentSession().hasTransaction())
            {
                printJobRepository.update(printJob);
            }
            else
            {
                hnd.execWithTX(new JapeSession.TXBlock()
                {
                    public void doWithTx() throws Exception
                    {
                        printJobRepository.update(printJob);
                    }
                });
            }
        } finally {
            JapeSession.close(hnd);
        }
    }
}
