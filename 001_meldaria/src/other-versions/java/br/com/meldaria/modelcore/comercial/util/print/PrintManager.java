/*
 * A single shared instance routes print requests to one job queue per print server and writes job
 * and printer status back to the repositories. The constructor starts a queue and a JobSender
 * thread for each active print server and fills each queue with stored eligible jobs. print and
 * reprint save a job together with its file. The job is then enqueued after the surrounding
 * transaction commits, or flagged as pending, or handed to local printing, or marked as an enqueue
 * error. A queue is created on demand when a job names a server that has no queue yet. The update
 * methods poll the print service and save job and printer states.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.jdom.Element;

public class PrintManager {

	/**
	 * Created lazily by getInstance while holding the class lock.
	 */
	private static PrintManager instance;

	private PrinterRepository printerRepository;

	private RouteRepository routeRepository;

	private PrintServerRepository printServerRepository;

	private PrintJobRepository printJobRepository;

	private PrintServerParametersRepository parametersRepository;

	/**
	 * Keyed by getPrintServerUri. initializeServerQueue looks entries up by host + ":" + port, so
	 * a queue it creates is found only when that URI is exactly that string.
	 */
	private Map<String, BlockingQueue<PrintJob>> queues;

	private Map<String, JobSender> senders;

	/**
	 * A cached pool, because each JobSender keeps its thread for as long as its loop runs.
	 */
	private ExecutorService executorService;

	private PrintManager() {

		PrintServiceLogger.getInstance().log("Inicializando o PrintManager");

		PrintConversionService.getInstance();
		printerRepository = new PrinterRepository();
		routeRepository = new RouteRepository();
		printServerRepository = new PrintServerRepository();
		printJobRepository = new PrintJobRepository();
		parametersRepository = new PrintServerParametersRepository();
		queues = new HashMap<String, BlockingQueue<PrintJob>>();
		senders = new HashMap<String, JobSender>();
		executorService = Executors.newCachedThreadPool();

		// Runs inside the transaction that getInstance provides, because createPrintServer saves
		// the state of each stored job it enqueues.
		Map<String, PrintServerLocation> printServers = printServerRepository.findActivePrintServers();
		for (Map.Entry<String, PrintServerLocation> entry : printServers.entrySet()) {
			createPrintServer(entry.getValue());
		}
	}

	/**
	 * Joins the current transaction or opens one for the constructor. Any failure is wrapped in an
	 * IllegalStateException registered under an error code. instance then stays null, so the next
	 * call tries again.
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

						@Override
						public void doWithTx() throws Exception {
							instance = new PrintManager();
						}
					});
				}
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04130", new IllegalStateException(e));
			} finally {
				JapeSession.close(hnd);
			}
		}
		return instance;
	}

	public boolean print(PrintInfo printInfo) {
		BigDecimal userId = printInfo.getUserId();
		PrintJob printJob = null;
		
		try {
			PrinterLocation printerLocation = null;
			boolean userCanAccessAnExistingPrinter = true;

			// When the service is active, the printer is found through routing and access checks.
			// A failure during lookup is only logged, and the job is built with whatever location
			// was found before it, possibly null. When the service is inactive, only a substitute
			// printer is considered.
			if (this.isPrintServiceActive()) {
				try {
					printerLocation = findPrintLocation(printInfo);
					userCanAccessAnExistingPrinter = userCanAccessPrinter(userId, printerLocation);

					// A user without access loses the printer, so the job is built with no printer
					// location.
					if (!userCanAccessAnExistingPrinter) {
						printerLocation = null;
					}
				} catch (Exception e) {
					PrintServiceLogger.getInstance().log("Ocorreu um erro durante a busca por uma impressora para o print info: " + printInfo.toString(),
							e);
				}
			} else {
				printerLocation = getValidPrinterLocation(
						printerRepository.findSubstitutePrinter(printInfo.getLocalPrinterName(), userId, printInfo.getDocType()));
			}

			PrintJobBuilder converter = new PrintJobBuilder();
			printJob = converter.buildNewPrintJob(printInfo, printerLocation);

			// The file is written before the job is saved, and JobSender later reads it back.
			PrintjobFileUtil.createPrintJobFile(printJob);
			printJobRepository.save(printJob);

			// The first three outcomes return true. Only a job that fits none of them is marked as
			// an enqueue error and makes the call return false.
			if (printJob.isValidToEnqueue()) {
				putPrintJob(printJob);
				return true;
			} else if (printJob.isValidPendingPrintJob()) {
				ServiceContext.getCurrent().hasPendingPrinting();
				return true;
			} else if (printJob.isLocalPrintJob()) {
				printJob.changeToSendingState();
				printJobRepository.update(printJob);
				ServiceContext.getCurrent().addTransactionWithLocalPrint(printJob.getIdGrupoJob());
				return true;
			} else {
				printJob.changeToEnqueueErrorState();
				printJobRepository.update(printJob);
				return false;
			}
		} catch (Exception e) {
			PrintServiceLogger.getInstance().log("Ocorreu um erro durante a impressão: " + printInfo.toString(), e);
			// A job without a nujpr was never saved, so there is no row to mark; the call just
			// returns false.
			if (printJob != null && printJob.getNujpr() != null) {
				printJob.changeToSendErrorState("Não foi possível imprimir o trabalho devido ao seguinte erro: " + e.getMessage());
				printJobRepository.update(printJob);
			}

			return false;
		}
	}
	
	/**
	 * Returns the ids that could not be reprinted. For requested ids 1, 2 and 3, where 2 is not
	 * found and cloning 3 throws, it returns [2, 3]. Each clone gets its own file and row. Clones
	 * that can be enqueued are queued only after the current transaction succeeds.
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

		// List.contains makes this a nested scan, which is acceptable for the small batches a
		// reprint request carries.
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

		// Executa a tarefa de enfileirar apenas depois do processamento ser concluído com sucesso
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
					PrintServiceLogger.getInstance().log("Aconteceu um problema durante o reprocessamento do job. Reiniciando.", e);
				} finally {
					JapeSession.close(hnd);
				}
			}
		});

		return failedPrintJobs;
	}

	/**
	 * The sender is built and the queue filled with stored jobs before the thread starts, so those
	 * jobs are consumed ahead of new ones. The maps are updated before execute. A URI that is
	 * already present has its entries replaced. Any failure is wrapped in a registered
	 * IllegalStateException.
	 */
	public void createPrintServer(PrintServerLocation printServer) {
		try {
			String printServerUri = printServer.getPrintServerUri();

			PrintServiceLogger.getInstance().log("Iniciando servidor de impressão: " + printServerUri);

			BlockingQueue<PrintJob> queue = new LinkedBlockingQueue<PrintJob>();
			JobSender sender = new JobSender(queue, printServerUri);

			fillQueueWithStoredJobs(queue, printServer);

			senders.put(printServerUri, sender);
			queues.put(printServerUri, queue);

			executorService.execute(sender);
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04131", new IllegalStateException(e));
		}
	}

	/**
	 * Signals the sender to stop and drops the queue. A later putPrintJob for the same URI goes
	 * through getServerQueue and creates a new queue.
	 */
	public void removePrintServer(PrintServerLocation printServer) {
		String printServerUri = printServer.getPrintServerUri();
		JobSender jobSender = senders.get(printServerUri);

		if (jobSender != null) {
			jobSender.shutdown();
		}

		queues.remove(printServerUri);
	}

	public boolean isPrintServiceActive() {
		return parametersRepository.isPrintServiceActive();
	}

	public String getCurrentTransactionId() {
		return ServiceContext.getCurrent().getTransactionId();
	}

	public void updatePrintJobsStatus() {
		// Passes null as the user filter to the repository query.
		updatePrintJobsStatus(null);
	}

	/**
	 * For each job: no job id gives the unknown state, and no printer location puts it back to
	 * enqueued. Otherwise the server is polled. A null reply gives an enqueue error, and a reply
	 * is turned into a state from its jobStatus and jobStatusMessage children. Any exception gives
	 * the unknown state with its message. Every job is saved whatever the outcome.
	 */
	public void updatePrintJobsStatus(BigDecimal codusu) {
		PrintJobRepository jobRepository;

		jobRepository = new PrintJobRepository();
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
						// A reply without one of these children throws a NullPointerException,
						// which the catch turns into the unknown state.
						Element element = jobStatusElement.getChild("jobStatus");
						String jobStatus = element.getText();

						element = jobStatusElement.getChild("jobStatusMessage");
						String jobStatusMessage = element.getText();

						job.changeStateFromJobStatus(jobStatus, jobStatusMessage);
					}
				}
			} catch (Exception e) {
				job.changeToUnknownState(e.getMessage());
			}

			jobRepository.update(job);
		}
	}
	
	/**
	 * Returns only names that change when their accents are stripped. Returns null, not an empty
	 * set, when no active printer name has an accent.
	 */
	public Set<String> getPrinterNameContainAccent(PrintServerLocation printServerLocation) {
		Element resultErro = null;
		
		PrinterRepository	printerRepository	= new PrinterRepository();
		Collection<Printer> activePrinter		= printerRepository.findAllActivePrinters(printServerLocation);
		Set<String>			impressorasWithAccent = null;
		
		for (Printer printer : activePrinter) {
			String printerName = printer.getPrinterName();
			String printerNameWithoutAccent = StringUtils.onlyStringWithoutAccent(printerName);
			
			if (!printerName.equals(printerNameWithoutAccent)) {
				if (impressorasWithAccent == null) {
					impressorasWithAccent = new HashSet<String>();
				}
				
				impressorasWithAccent.add(printerName);
			}
		}	
		
		return impressorasWithAccent;
	}
	

	public void updatePrintersStatus() {
		updatePrintersStatus(null);
	}

	/**
	 * Each active printer gets the current timestamp and a status. A PrintException gives UNKNOWN;
	 * any other exception stops the loop, and printers not yet reached keep their old status.
	 */
	public void updatePrintersStatus(PrintServerLocation printServerLocation) {
		PrinterRepository printerRepository;

		printerRepository = new PrinterRepository();
		Collection<Printer> activePrinter = printerRepository.findAllActivePrinters(printServerLocation);
		PrintServiceFacade printServiceFacade = new PrintServiceFacade(parametersRepository.isActiveLog());
		PrinterStatus status = null;

		for (Printer printer : activePrinter) {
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
	 * The queue is found, and created if needed, right away, but the job is put only when the
	 * current transaction succeeds. If the listener cannot be registered, the job is marked as a
	 * send error. A failed put inside the listener is only logged.
	 */
	public void putPrintJob(final PrintJob job) {
		final String printServerUri = job.getPrintServerUri();
		final BlockingQueue<PrintJob> queue = this.getServerQueue(printServerUri, job.getPrinterLocation());

		if (queue == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04132",
					new IllegalStateException("Fila não encontrada para o job: " + printJobRepository));
		}

		try {
			// Executa a tarefa de enfileirar apenas depois do processamento ser concluído com sucesso
			TXManagerUtil.addOnSucessListener(new Runnable() {
				public void run() {
					try {
						queue.put(job);
					} catch (Exception e) {
						PrintServiceLogger.getInstance().log("Não foi possível enfileirar o job: " + job, e);
					}
				}
			});
		} catch (Exception e) {
			job.changeToSendErrorState("Não foi possível enfileirar o trabalho devido ao seguinte erro: " + e.getMessage());
			printJobRepository.update(job);
		}
	}

	/**
	 * Returns null at once when no printer mapping, print server or printer location exists at
	 * all. Otherwise it tries each source in turn and keeps the first valid result: the explicit
	 * URI, the printer by routed name, the printer location by routed name, the parameter mapping,
	 * the routed printer name, and then a substitute printer.
	 */
	private PrinterLocation findPrintLocation(PrintInfo printInfo) {
		if (!parametersRepository.existsPrinterMapping() && !printServerRepository.existsPrintServiceInDatabase()
				&& !printerRepository.existsPrinterLocationInDatabase()) {
			return null;
		}

		String localPrinterName = printInfo.getLocalPrinterName();
		BigDecimal userId = printInfo.getUserId();
		BigDecimal codEmp = printInfo.getCodEmp();
		String printerUri = printInfo.getPrinterUri();
		DocType docType = printInfo.getDocType();

		PrinterLocation printerLocation = null;

		PrintMappingParser parser = new PrintMappingParser();
		try {
			// A URI that cannot be parsed is ignored so the routed lookups below still run.
			printerLocation = getValidPrinterLocation(parser.parsePrinterLocation(printerUri));
		} catch (Exception e) {
			// URI inválida: segue para as buscas por rota abaixo
		}

		String routedName = routeRepository.findRoutedName(localPrinterName, userId, codEmp);

		if (printerLocation == null) {
			printerLocation = getValidPrinterLocation(printerRepository.findPrinterByRoutedName(routedName));
		}

		if (printerLocation == null) {
			printerLocation = getValidPrinterLocation(printerRepository.findPrinterLocationByRoutedName(routedName));
		}

		if (printerLocation == null) {
			printerLocation = getValidPrinterLocation(parametersRepository.getMappingByRouteName(routedName));
		}

		if (printerLocation == null) {
			printerLocation = getValidPrinterLocation(printerRepository.findPrinterByRoutedPrinterName(routedName));
		}

		if (printerLocation == null) {
			printerLocation = getValidPrinterLocation(printerRepository.findSubstitutePrinter(localPrinterName, userId, docType));
		}

		return printerLocation;
	}

	/**
	 * A null location gives false, which leads print to drop the location. Only locations that
	 * require authorization are checked against the repository.
	 */
	private boolean userCanAccessPrinter(BigDecimal userId, PrinterLocation printerLocation) {
		if (printerLocation != null) {
			if (printerLocation.requiresAuthorization()) {
				return printerRepository.userCanAccessPrinter(userId, printerLocation);
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * Synchronized so that concurrent callers cannot both create a queue and sender for the same
	 * server. A missing server ends in a registered IllegalArgumentException.
	 */
	private synchronized BlockingQueue<PrintJob> getServerQueue(String printServerUri, PrinterLocation printerLocation) {
		BlockingQueue<PrintJob> queue = queues.get(printServerUri);

		if (queue == null) {
			queue = initializeServerQueue(printerLocation.getHost(), printerLocation.getPort());

			if (queue == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04133",
						new IllegalArgumentException("Fila não encontrada: " + printServerUri));
			}
		}

		return queue;
	}

	private BlockingQueue<PrintJob> initializeServerQueue(String host, int port) {
		PrintServerLocation printServer = printServerRepository.findActivePrintServer(host, port);
		createPrintServer(printServer);

		// createPrintServer stores the queue under getPrintServerUri, so this lookup finds it only
		// when that URI equals host:port.
		return queues.get(host + ":" + port);
	}

	/**
	 * Each stored job is saved as enqueued before it is put. LinkedBlockingQueue is created
	 * without a bound, so put does not block here.
	 */
	private void fillQueueWithStoredJobs(BlockingQueue<PrintJob> queue, PrintServerLocation printServer)
			throws MGEModelException, InterruptedException {
		Collection<PrintJob> jobs = printJobRepository.findEligibleJobsToEnqueue(printServer);

		for (PrintJob printJob : jobs) {
			printJob.changeToEnqueuedState();
			printJobRepository.update(printJob);
			queue.put(printJob);
		}
	}

	/**
	 * Turns null or invalid locations into null, so findPrintLocation can simply move on to its
	 * next source whenever a result is null.
	 */
	private PrinterLocation getValidPrinterLocation(PrinterLocation printerLocation) {
		if (printerLocation != null && printerLocation.isValid()) {
			return printerLocation;
		}

		return null;
	}
}
