/*
 * Consumes print jobs from a blocking queue and sends each one to the print service. Each job is
 * marked as sending and persisted before its file is loaded and sent. After a successful send, the
 * returned job id and the sent state are persisted. A PrintException below the retry limit
 * schedules a RetryPrintTask once the current transaction commits. Any other failure, or a
 * PrintException at the limit, persists the error state with a message. The loop in run keeps
 * taking jobs until shutdown is called or the thread is interrupted.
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

public class JobSender implements Runnable{
	private PrintServiceFacade printServiceFacade;
	private BlockingQueue<PrintJob> queue;
	private PrintJobRepository printJobRepository;
	private PrintServerParametersRepository parametersRepository;
	/**
	 * Ten core threads that time out after one idle second, so no scheduler threads stay alive
	 * when there are no retries.
	 */
	private ScheduledThreadPoolExecutor retryScheduler; 

	/**
	 * Checked only after each job, so a shutdown while take is waiting takes effect only after one
	 * more job arrives.
	 */
	private boolean canSend = true;
	private String printServerUri;
	
	public JobSender(BlockingQueue<PrintJob> queue, String printServerUri){
		this.parametersRepository = new PrintServerParametersRepository();
		
		this.queue = queue;
		this.printJobRepository = new PrintJobRepository();
		this.printServiceFacade = new PrintServiceFacade(parametersRepository.isActiveLog());
		
		this.retryScheduler = new ScheduledThreadPoolExecutor(10);
		this.retryScheduler.setKeepAliveTime(1, TimeUnit.SECONDS);
		this.retryScheduler.allowCoreThreadTimeOut(true);
		
		this.printServerUri = printServerUri;
		PrintServiceLogger.getInstance().log("Iniciando jobSender: " + printServerUri);
	}
	
	@Override
	public void run() {
		JapeSession.SessionHandle hnd = null;
		
		do {
			try {
				processPrintServiceJob();
			} catch (InterruptedException e) {
				PrintServiceLogger.getInstance().log("Consumidor parou. Reiniciando...", e);
				e.printStackTrace();
			} catch (MGEModelException e) {
				// An update failure drops the current job and the loop goes on to the next queued
				// job.
				PrintServiceLogger.getInstance().log("Não foi possível atualizar o status do job. Passando para o próximo", e);			
			} catch (Exception e) {
				PrintServiceLogger.getInstance().log("Aconteceu um problema durante o processamento do job. Reiniciando.", e);
			} finally {
				JapeSession.close(hnd);
			}
		} while(canSend && !Thread.currentThread().isInterrupted());
		
		PrintServiceLogger.getInstance().log("Finalizando JobSender: " + printServerUri);
	}
	
	public void shutdown(){
		this.canSend = false;
	}
	
	private void processPrintServiceJob() throws Exception {
		// Blocks until a job is queued.
		final PrintJob job = queue.take();
		try {
			job.changeToSendingState();
			// Persisting the sending state before the send leaves a stored record of a job that is
			// in flight.
			updateWithinTransaction(job);

			byte[] printJobFileContent = PrintjobFileUtil.getPrintJobFileContent(job);
			job.setDocument(printJobFileContent);

			PrintRequestData printRequestData = new PrintRequestData();
			printRequestData.setPrinterLocation(job.getPrinterLocation());
			printRequestData.setDocument(job.getDocument());
			printRequestData.setDocTaste(job.getDocTaste());
			printRequestData.setDocType(job.getDocType());
			printRequestData.setJobDescription(job.getDescription());
			printRequestData.setCopies(job.getCopies().intValue());
			printRequestData.setUserId(job.getUserId());
			printRequestData.setUserName(job.getUserName());

			String jobId = this.printServiceFacade.sendPrint(printRequestData);
			job.setJobId(jobId);
			job.changeToSentState();
			updateWithinTransaction(job);
		} catch (PrintException e) {
			// Example: with a maximum of 3, a job whose retry number is 3 is not requeued and goes
			// to the error state.
			boolean canRequeue = job.getRetryNumber() < parametersRepository.getMaxRetryNumber();

			if (canRequeue) {
				final Runnable retryTask = new RetryPrintTask(job);
				try {
					// Agenda a nova tentativa somente após o commit da transação
					TXManagerUtil.addOnSucessListener(new Runnable() {
						@Override
						public void run() {
							retryScheduler.schedule(retryTask, parametersRepository.getRetryTime(), TimeUnit.SECONDS);	
						}
					});
				} catch (Exception e1) {
					PrintServiceLogger.getInstance().log("Problema ao reenfileirar job", e1);
				}
			} else {
				final String message = "Não foi possível re-enviar o trabalho devido ao seguinte erro: " + e.getMessage(); 
				PrintServiceLogger.getInstance().log(message, e);
				job.changeToSendErrorState(message);
				updateWithinTransaction(job);
			}
		} catch(Exception e) {
			final String message = "Não foi possível enfileirar o trabalho devido ao seguinte erro: " + e.getMessage(); 
			PrintServiceLogger.getInstance().log(message, e);
			job.changeToSendErrorState(message);
			updateWithinTransaction(job);
		}
	}

	/**
	 * Joins the session's current transaction when there is one and otherwise opens its own, so
	 * each state change is stored either way; the handle is closed in finally.
	 */
	private void updateWithinTransaction(final PrintJob printJob) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			if (JapeSession.getCurrentSession().hasTransaction()) {
				printJobRepository.update(printJob);
			} else {
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						printJobRepository.update(printJob);
					}
				});
			}
		} finally {
			JapeSession.close(hnd);
		}
	}
}
