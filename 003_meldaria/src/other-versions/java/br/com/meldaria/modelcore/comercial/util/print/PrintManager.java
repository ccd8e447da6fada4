/*
 * Routes print jobs to print servers through a lazily created singleton that keeps one blocking
 * queue and one JobSender per print server URI. Each sender runs on a cached thread pool, and each
 * queue starts filled with the stored jobs eligible for that server. print() resolves a printer
 * location, builds and saves a job, then queues it, flags pending or local printing, or records an
 * enqueue error. reprint() clones stored jobs along the same path. The status methods poll the
 * print service facade and write job and printer states back through the repositories. Queue
 * insertion is always deferred to a transaction success listener.
 */
package br.com.meldaria.modelcore.comercial.util.print;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintJobBuilder;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintMappingParser;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServiceLogger;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintjobFileUtil;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.modelcore.comercial.util.print.model.Printer;
import br.com.meldaria.modelcore.comercial.util.print.repository.PrintJobRepository;
import br.com.meldaria.modelcore.comercial.util.print.repository.PrintServerParametersRepository;
import br.com.meldaria.modelcore.comercial.util.print.repository.PrintServerRepository;
import br.com.meldaria.modelcore.comercial.util.print.repository.PrinterRepository;
import br.com.meldaria.modelcore.comercial.util.print.repository.RouteRepository;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.sps.enumeration.PrinterStatus;
import br.com.meldaria.sps.print.PrintServerLocation;
import br.com.meldaria.sps.print.PrintServiceFacade;
import br.com.meldaria.sps.print.PrinterLocation;
import br.com.meldaria.sps.print.exception.PrintException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.jdom.Element;

public class PrintManager {

	/**
	 * Assigned only inside getInstance, under its class lock.
	 */
	private static PrintManager instance;

	private PrinterRepository printerRepository;
	private RouteRepository routeRepository;
	private PrintServerRepository printServerRepository;
	private PrintJobRepository printJobRepository;
	private PrintServerParametersRepository parametersRepository;

	/**
	 * Keyed by print server URI. initializeServerQueue reads a new entry back with the key
	 * host:port, so a lazily created server is found only when its URI has exactly that form.
	 */
	private Map<String, BlockingQueue<PrintJob>> queues;
	private Map<String, JobSender> senders;
	private ExecutorService executorService;

	private PrintManager() {
		PrintServiceLogger.getInstance().log("Inicializando o PrintManager");

		// The return value is discarded; the call only makes sure the conversion service singleton
		// exists before any job is built.
		PrintConversionService.getInstance();
		this.printerRepository = new PrinterRepository();
		this.routeRepository = new RouteRepository();
		this.printServerRepository = new PrintServerRepository();
		this.printJobRepository = new PrintJobRepository();
		this.parametersRepository = new PrintServerParametersRepository();

		this.queues = new HashMap<String, BlockingQueue<PrintJob>>();
		this.senders = new HashMap<String, JobSender>();
		// A cached pool starts a new thread whenever none is idle, so every started sender runs at
		// once instead of waiting for a worker.
		this.executorService = Executors.newCachedThreadPool();

		// Every active server gets its queue and running sender during construction. A failure in
		// createPrintServer surfaces as IllegalStateException and aborts construction.
		Map<String, PrintServerLocation> printServers = this.printServerRepository.findActivePrintServers();
		for (Map.Entry<String, PrintServerLocation> entry : printServers.entrySet())
			createPrintServer(entry.getValue());
	}

	/**
	 * Construction reads repositories, so it runs inside a transaction: the current one when the
	 * session already has it, otherwise one opened through execWithTX. On failure, instance stays
	 * null and the exception is rethrown as IllegalStateException, so the next call tries again.
	 */
	public static synchronized PrintManager getInstance() {
		if (instance == null) {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				if (JapeSession.getCurrentSession().hasTransaction()) {
					instance = new PrintManager();
				} else {
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							instance = new PrintManager();
						}
					});
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			} finally {
				JapeSession.close(hnd);
			}
		}

		return instance;
	}

	/**
	 * Returns true when the job was queued, left pending or handed to local printing. Returns
	 * false on an enqueue error or any exception.
	 */
	public boolean print(final PrintInfo printInfo) {
		BigDecimal userId = printInfo.getUserId();
		PrintJob printJob = null;

		try {
			PrinterLocation printerLocation = null;
			if (this.isPrintServiceActive()) {
				try {

					printerLocation = findPrintLocation(printInfo);

					// A location the user is not authorized for is discarded, so the job is then
					// built without a printer.
					boolean userCanAccessAnExistingPrinter = userCanAccessPrinter(userId, printerLocation);
					if (!userCanAccessAnExistingPrinter) {
						printerLocation = null;
					}
				} catch (Exception e) {
					PrintServiceLogger.getInstance()
					        .log(new StringBuilder("Ocorreu um erro durante a busca por uma impressora para o print info: ")
					                .append(printInfo.toString()).toString(), e);
				}
			} else {
				// With the print service inactive, only a substitute printer for the local printer
				// name, user and document type is tried.
				printerLocation = getValidPrinterLocation(this.printerRepository.findSubstitutePrinter(printInfo.getLocalPrinterName(),
				        userId, printInfo.getDocType()));
			}

			PrintJobBuilder converter = new PrintJobBuilder();
			printJob = converter.buildNewPrintJob(printInfo, printerLocation);
			PrintjobFileUtil.createPrintJobFile(printJob);

			this.printJobRepository.save(printJob);
			// The first predicate that holds decides the outcome. A job that is neither queueable,
			// validly pending nor local is marked as an enqueue error.
			if (printJob.isValidToEnqueue()) {
				putPrintJob(printJob);
			} else if (printJob.isValidPendingPrintJob()) {
				ServiceContext.getCurrent().hasPendingPrinting();
			} else if (printJob.isLocalPrintJob()) {
				printJob.changeToSendingState();
				this.printJobRepository.update(printJob);
				ServiceContext.getCurrent().addTransactionWithLocalPrint(printJob.getIdGrupoJob());
			} else {
				printJob.changeToEnqueueErrorState();
				this.printJobRepository.update(printJob);

				return false;
			}
			return true;
		} catch (Exception e) {
			PrintServiceLogger.getInstance()
			        .log(new StringBuilder("Ocorreu um erro durante a impressão: ").append(printInfo.toString()).toString(), e);

			// Only a job that already has a nujpr is updated with the send error. A failure before
			// that point is only logged.
			if (printJob != null && printJob.getNujpr() != null) {
				printJob.changeToSendErrorState(
				        new StringBuilder("Não foi possível imprimir o trabalho devido ao seguinte erro: ")
				                .append(e.getMessage()).toString());
				this.printJobRepository.update(printJob);
			}

		}
		return false;
	}

	/**
	 * Returns the ids that could not be reprinted: those the repository did not find plus those
	 * whose cloning or saving threw. For example, with ids 1, 2 and 3, if only 1 and 3 are found
	 * and cloning 3 throws, the result is [2, 3]. Queueable clones are collected and put on their
	 * queues only after the current transaction succeeds.
	 */
	public Collection<BigDecimal> reprint(Collection<BigDecimal> printJobIds) throws Exception {

		PrintJobRepository printJobRepository = new PrintJobRepository();
		Collection<PrintJob> printJobsToReprint = printJobRepository.findJobsByJobIds(printJobIds);
		PrintJobBuilder printJobBuilder = new PrintJobBuilder();
		PrintJob printJobToReprint = null;
		List<BigDecimal> failedPrintJobs = new ArrayList<BigDecimal>();
		List<BigDecimal> foundPrintJobs = new ArrayList<BigDecimal>();

		for (PrintJob printJob : printJobsToReprint) {
			foundPrintJobs.add(printJob.getNujpr());
		}

		for (BigDecimal printJobId : printJobIds) {
			if (!foundPrintJobs.contains(printJobId)) {
				failedPrintJobs.add(printJobId);
			}
		}

		final Collection<PrintJob> toRequeue = new ArrayList<PrintJob>();

		for (PrintJob printJob : printJobsToReprint) {
			try {
				printJobToReprint = printJobBuilder.clonePrintJob(printJob);
				PrintjobFileUtil.createPrintJobFile(printJobToReprint);

				printJobRepository.save(printJobToReprint);
				if (printJobToReprint.isValidToEnqueue()) {
					toRequeue.add(printJobToReprint);
				} else if (printJobToReprint.isValidPendingPrintJob()) {
					ServiceContext.getCurrent().hasPendingPrinting();
				} else if (printJobToReprint.isLocalPrintJob()) {
					printJobToReprint.changeToSendingState();
					printJobRepository.update(printJobToReprint);
					ServiceContext.getCurrent().addTransactionWithLocalPrint(printJobToReprint.getIdGrupoJob());
				} else {
					printJobToReprint.changeToEnqueueErrorState();
					printJobRepository.update(printJobToReprint);
				}

			} catch (Exception e) {
				failedPrintJobs.add(printJob.getNujpr());
			}

		}

		// The listener opens its own session and transaction. Because putPrintJob registers yet
		// another success listener, each clone is queued only once that inner transaction also
		// succeeds.
		TXManagerUtil.addOnSucessListener(new Runnable() {
			public void run() {
				JapeSession.SessionHandle hnd = null;
				try {
					hnd = JapeSession.open();
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							for (PrintJob job : toRequeue) {
								putPrintJob(job);
							}
						}
					});
				} catch (Exception e) {
					PrintServiceLogger.getInstance()
					        .log("Aconteceu um problema durante o reprocessamento do job. Reiniciando.", e);
				} finally {
					JapeSession.close(hnd);
				}
			}
		});

		return failedPrintJobs;
	}

	/**
	 * Stored eligible jobs are marked enqueued and put into the new queue before the sender
	 * starts. Both maps are written only after that fill, so a failure leaves no entry for the URI
	 * and is rethrown as IllegalStateException.
	 */
	public void createPrintServer(PrintServerLocation printServer) {
		try {
			String printServerUri = printServer.getPrintServerUri();

			PrintServiceLogger.getInstance()
			        .log(new StringBuilder("Iniciando servidor de impressão: ").append(printServerUri).toString());

			BlockingQueue<PrintJob> queue = new LinkedBlockingQueue<PrintJob>();
			JobSender sender = new JobSender(queue, printServerUri);

			fillQueueWithStoredJobs(queue, printServer);

			this.senders.put(printServerUri, sender);
			this.queues.put(printServerUri, queue);
			this.executorService.execute(sender);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Shuts down the sender if one is registered and drops the queue, so a later putPrintJob for
	 * the same URI goes through lazy server creation again.
	 */
	public void removePrintServer(PrintServerLocation printServer) {
		String printServerUri = printServer.getPrintServerUri();

		JobSender jobSender = this.senders.get(printServerUri);
		if (jobSender != null) {
			jobSender.shutdown();
		}

		this.queues.remove(printServerUri);
	}

	public boolean isPrintServiceActive() {
		return this.parametersRepository.isPrintServiceActive();
	}

	public String getCurrentTransactionId() {
		return ServiceContext.getCurrent().getTransactionId();
	}

	public void updatePrintJobsStatus() {
		updatePrintJobsStatus(null);
	}

	/**
	 * A null codusu is passed straight to findJobsToUpdateStatus. Each job is saved whatever
	 * happens: no jobId sets the unknown state, no printer location sets enqueued, a null status
	 * element sets enqueue error, and any exception sets unknown with its message.
	 */
	public void updatePrintJobsStatus(BigDecimal codusu) {
		PrintJobRepository jobRepository = new PrintJobRepository();
		Collection<PrintJob> jobs = jobRepository.findJobsToUpdateStatus(codusu);

		for (PrintJob job : jobs) {
			String jobId = job.getJobId();

			try {
				if (jobId == null) {
					job.changeToUnknownState();
				} else if (job.getPrinterLocation() == null) {
					job.changeToEnqueuedState();
				} else {
					PrintServiceFacade printServiceFacade = new PrintServiceFacade();
					Element jobStatusElement = printServiceFacade.getJobStatus(job.getPrinterLocation(), jobId);

					if (jobStatusElement == null) {
						job.changeToEnqueueErrorState();
					} else {
						// getChild returns null for a missing element, so a reply without these
						// children throws here and the job ends in the unknown state.
						String jobStatus = jobStatusElement.getChild("jobStatus").getText();
						String jobStatusMessage = jobStatusElement.getChild("jobStatusMessage").getText();

						job.changeStateFromJobStatus(jobStatus, jobStatusMessage);
					}
				}
			} catch (Exception e) {
				job.changeToUnknownState(e.getMessage());
			}

			jobRepository.update(job);
		}
	}
	
	public void updatePrintersStatus() {
		updatePrintersStatus(null);
	}
	
	/**
	 * A null location is passed on to findAllActivePrinters. A PrintException sets the status to
	 * UNKNOWN, and every printer gets its status time set to now. Any other exception propagates
	 * and stops the loop.
	 */
	public void updatePrintersStatus(PrintServerLocation printServerLocation) {
		PrinterRepository printerRepository = new PrinterRepository();
		Collection<Printer> activePrinter = printerRepository.findAllActivePrinters(printServerLocation);
		PrintServiceFacade printServiceFacade = new PrintServiceFacade(this.parametersRepository.isActiveLog());
		PrinterStatus status = null;
		
			for(Printer printer:activePrinter) {
			
					try {
						status = printServiceFacade.getPrinterStatus(printer);
					} catch (PrintException e) {
						status = PrinterStatus.UNKNOWN;
					}
					printer.setDhStatus(new Date());
					printer.setStatus(status.toString());
					printerRepository.updatePrinterStatus(printer);
				
			
		}
	}

	/**
	 * The queue lookup may create the server on first use. The put itself runs only when the
	 * current transaction succeeds, so a sender never sees a job whose state was rolled back. A
	 * failed put is only logged. If registering the listener fails, the job is marked as a send
	 * error instead.
	 */
	public void putPrintJob(PrintJob job) {
		String printServerUri = job.getPrintServerUri();

		final BlockingQueue<PrintJob> queue = getServerQueue(printServerUri, job.getPrinterLocation());
		if (queue == null) {
			throw new IllegalStateException(new StringBuilder("Fila não encontrada para o job: ").append(this.printJobRepository)
			        .toString());
		}

		try {
			final PrintJob printJob = job;
			TXManagerUtil.addOnSucessListener(new Runnable() {
				public void run() {
					try {
						queue.put(printJob);
					} catch (Exception e) {
						PrintServiceLogger.getInstance()
						        .log(new StringBuilder("Não foi possível enfileirar o job: ").append(printJob).toString(),
						                e);
					}
				}
			});

		} catch (Exception e) {
			job.changeToSendErrorState(
			        new StringBuilder("Não foi possível enfileirar o trabalho devido ao seguinte erro: ").append(e.getMessage())
			                .toString());
			this.printJobRepository.update(job);
		}
	}

	/**
	 * Returns null at once when the database has no printer mapping, print server or printer
	 * location. Otherwise the first valid location wins, tried in this order: the explicit printer
	 * URI, printer by routed name, printer location by routed name, parameter mapping by route
	 * name, printer by routed printer name, and finally a substitute printer.
	 */
	private PrinterLocation findPrintLocation(PrintInfo printInfo) {
		if (!this.parametersRepository.existsPrinterMapping() && !this.printServerRepository.existsPrintServiceInDatabase()
		        && !this.printerRepository.existsPrinterLocationInDatabase()) {
			return null;
		}

		String localPrinterName = printInfo.getLocalPrinterName();
		BigDecimal userId = printInfo.getUserId();
		BigDecimal codEmp = printInfo.getCodEmp();
		String printerUri = printInfo.getPrinterUri();
		DocType docType = printInfo.getDocType();

		PrintMappingParser parser = new PrintMappingParser();

		PrinterLocation printerLocation = null;
		try {
			// A printer URI that fails to parse is ignored, and the routed lookups below are tried
			// instead.
			printerLocation = getValidPrinterLocation(parser.parsePrinterLocation(printerUri));
		} catch (Exception e) {
		}
		
		// Derived from the local printer name, user and company. It is looked up even when the URI
		// already gave a location.
		String routedName = this.routeRepository.findRoutedName(localPrinterName, userId, codEmp);

		if (printerLocation == null) {
			printerLocation = getValidPrinterLocation(this.printerRepository.findPrinterByRoutedName(routedName));
		}
		
		if (printerLocation == null) {
			printerLocation = getValidPrinterLocation(this.printerRepository.findPrinterLocationByRoutedName(routedName));
		}

		if (printerLocation == null) {
			printerLocation = getValidPrinterLocation(this.parametersRepository.getMappingByRouteName(routedName));
		}

		if (printerLocation == null) {
			printerLocation = getValidPrinterLocation(this.printerRepository.findPrinterByRoutedPrinterName(routedName));
		}

		if (printerLocation == null) {
			printerLocation = getValidPrinterLocation(this.printerRepository.findSubstitutePrinter(localPrinterName, userId, docType));
		}

		return printerLocation;
	}

	/**
	 * A null location denies access. A location that does not require authorization is open to any
	 * user.
	 */
	private boolean userCanAccessPrinter(BigDecimal userId, PrinterLocation printerLocation) {
		if (printerLocation != null) {
			if (printerLocation.requiresAuthorization()) {
				return this.printerRepository.userCanAccessPrinter(userId, printerLocation);
			}
			return true;
		}
		return false;
	}

	/**
	 * Synchronized so that two threads missing the same URI do not both create a server. When no
	 * queue exists, printerLocation must be non-null, since its host and port are read.
	 */
	private synchronized BlockingQueue<PrintJob> getServerQueue(String printServerUri, PrinterLocation printerLocation) {
		BlockingQueue<PrintJob> queue = this.queues.get(printServerUri);
		if (queue == null) {
			queue = initializeServerQueue(printerLocation.getHost(), printerLocation.getPort());
			if (queue == null) {
				throw new IllegalArgumentException(new StringBuilder("Fila não encontrada: ").append(printServerUri).toString());
			}
		}

		return queue;
	}

	private BlockingQueue<PrintJob> initializeServerQueue(String host, int port) {
		PrintServerLocation printServer = this.printServerRepository.findActivePrintServer(host, port);
		createPrintServer(printServer);

		// For example, host "srv" and port 8080 give the key "srv:8080".
		return this.queues.get(new StringBuilder(String.valueOf(host)).append(":").append(port).toString());
	}

	/**
	 * Each job is saved as enqueued before it is put. LinkedBlockingQueue is unbounded here, so
	 * the put does not block.
	 */
	private void fillQueueWithStoredJobs(BlockingQueue<PrintJob> queue, PrintServerLocation printServer)
	        throws MGEModelException, InterruptedException {
		Collection<PrintJob> jobs = this.printJobRepository.findEligibleJobsToEnqueue(printServer);

		for (PrintJob printJob : jobs) {
			printJob.changeToEnqueuedState();
			this.printJobRepository.update(printJob);

			queue.put(printJob);
		}
	}

	/**
	 * Turns an invalid location into null, so the null-check chains in callers move on to their
	 * next lookup.
	 */
	private PrinterLocation getValidPrinterLocation(PrinterLocation printerLocation) {
		if ((printerLocation != null) && (printerLocation.isValid())) {
			return printerLocation;
		}

		return null;
	}

}
