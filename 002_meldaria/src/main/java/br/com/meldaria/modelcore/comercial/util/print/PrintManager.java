/*
 * Coordinates the print queue through a lazily created singleton that keeps one blocking queue and
 * one JobSender per print server URI, each sender running on a cached thread pool. print and
 * reprint build a PrintJob, write its file and save it, then do one of four things: pass it to
 * putPrintJob, flag pending printing, register a local print on the service context, or mark an
 * enqueue error. putPrintJob defers the actual queue.put until the current transaction commits,
 * and getServerQueue starts a missing server on demand. The remaining methods poll the print
 * service to refresh the stored states of jobs and printers.
 */
package br.com.meldaria.modelcore.comercial.util.print;

import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.util.Log;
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
import br.com.meldaria.modelcore.util.MGECoreParameter;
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
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Seu objetivo e realizar a interface de coordenacao da FilaImpressao
 *
 */
public class PrintManager {
    /**
     * Assigned only inside the synchronized getInstance; the private constructor keeps other code
     * from creating a second manager.
     */
    private static PrintManager instance;

    private PrinterRepository printerRepository;
    private RouteRepository routeRepository;
    private PrintServerRepository printServerRepository;
    private PrintJobRepository printJobRepository;
    private PrintServerParametersRepository parametersRepository;

    /**
     * Keyed by print server URI; createPrintServer fills queues and senders together, so for a
     * started server both maps hold an entry under the same key.
     */
    private Map<String, BlockingQueue<PrintJob>> queues;
    private Map<String, JobSender> senders;
    /**
     * Each JobSender is submitted here once; a cached pool starts a new thread whenever no idle
     * one exists, so the number of servers does not limit the number of senders.
     */
    private ExecutorService executorService;
    private static final Logger logger = Logger.getLogger(PrintManager.class);

    /* ***********************************
     *  Metodo de inicializacao do Print Manager
     ************************************* */

    private PrintManager() {
        PrintServiceLogger.getInstance().log("Inicializando o PrintManager");

        // inicializa os servicos de conversao
        PrintConversionService.getInstance();

        printerRepository = new PrinterRepository();
        routeRepository = new RouteRepository();
        printServerRepository = new PrintServerRepository();
        printJobRepository = new PrintJobRepository();
        parametersRepository = new PrintServerParametersRepository();
        queues = new HashMap<String, BlockingQueue<PrintJob>>();
        senders = new HashMap<String, JobSender>();
        executorService = Executors.newCachedThreadPool();

        // Starts a queue and sender for each active server found at startup, and createPrintServer
        // also loads their stored jobs. The constructor therefore reads and updates the database,
        // which is why getInstance always runs it inside a transaction.
        Map<String, PrintServerLocation> printServers = printServerRepository.findActivePrintServers();
        for (Map.Entry<String, PrintServerLocation> entry : printServers.entrySet()) {
            createPrintServer(entry.getValue());
        }
    }

    public static synchronized PrintManager getInstance() {
        if (instance == null) {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                // Reuses the caller's open transaction when there is one, otherwise builds the
                // instance inside a new one.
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
            	// A failed construction leaves instance null, so the next call tries again from
            	// the start.
            	throw SKError.registry(TSLevel.ERROR, "CORE_E04130", new IllegalStateException(e));
            } finally {
                JapeSession.close(hnd);
            }
        }
        return instance;
    }

    /**
     * Metodo principal de adição de um novo Print job na fila de impressão.
     * Ainda que não efetivamente enviado para o serviço de impressão (Print Server),
     * pode ser interpretado como a realização da impressão.
     *
     * @param printInfo com os dados necessários para a impressão
     */
    public boolean print(PrintInfo printInfo) {
    	BigDecimal userId = printInfo.getUserId();
        PrintJob printJob = null;
        
        try {
        	// Read once per call; when true, every branch below writes a trace line to the log.
        	boolean registraLog = br.com.meldaria.modelcore.util.MGECoreParameter.getParameterAsBoolean("mge.log.rotina.impressao");	
        	PrinterLocation printerLocation = null;
        	
        	if(registraLog)
        		logger.info("[LOG_ROTINA_IMPRESSAO - PrintManager] - this.isPrintServiceActive(): " + this.isPrintServiceActive() + "\n" );
        	
            // checa se o servico esta ativo
            if (this.isPrintServiceActive()) {
                // checa se o usuario possui restricao de acesso a impressoras e busca a impressora de fato
            	try {
            		// Lookup errors are only logged: printerLocation stays null, and the job is
            		// still built, saved and routed by the checks further down.
            		printerLocation = this.findPrintLocation(printInfo);

            		boolean userCanAccessAnExistingPrinter = userCanAccessPrinter(userId, printerLocation);
            		if (registraLog)
            			logger.info("[LOG_ROTINA_IMPRESSAO - PrintManager] - userCanAccessAnExistingPrinter: " + userCanAccessAnExistingPrinter + "\n" );
            		
					// A printer the user may not use is dropped, so the job is built as if no
					// printer had been found.
					if (!userCanAccessAnExistingPrinter) {
						printerLocation = null;
					}

            	} catch(Exception e) {
            		PrintServiceLogger.getInstance().log("Ocorreu um erro durante a busca por uma impressora para o print info: " + printInfo.toString(), e);
            	}
            } else { // servico inativo, checar se existem regras de substituicao de impressora
            	// With the service inactive, only substitution rules are tried, and
            	// getValidPrinterLocation turns an invalid result into null.
            	printerLocation = this.getValidPrinterLocation(printerRepository.findSubstitutePrinter(printInfo.getLocalPrinterName(), userId, printInfo.getDocType()));
            }
            
            PrintJobBuilder converter = new PrintJobBuilder();
            printJob = converter.buildNewPrintJob(printInfo, printerLocation);

            // The file and the database row are written before any routing decision, so rejected
            // jobs are stored too.
            PrintjobFileUtil.createPrintJobFile(printJob);
            printJobRepository.save(printJob);

            // se o servidor a ser utilizado existe, entao enfileirar o job para envio
        	if (printJob.isValidToEnqueue()) {
        		if (registraLog) 
        			logger.info("[LOG_ROTINA_IMPRESSAO - PrintManager] - Validação 1 - [printJob.isValidToEnqueue()]" + "\n");
                // The job reaches the server queue only after the current transaction commits (see
                // putPrintJob).
                this.putPrintJob(printJob);

            } else if (printJob.isValidPendingPrintJob()) { // job inválido devido a não conferência de status copls
            	if (registraLog) 
    				logger.info("[LOG_ROTINA_IMPRESSAO - PrintManager] - Validação 2 - [printJob.isValidPendingPrintJob()]" + "\n");
                ServiceContext.getCurrent().hasPendingPrinting();

            } else if (printJob.isLocalPrintJob()) { // impressao local
            	if (registraLog)
            		logger.info("[LOG_ROTINA_IMPRESSAO - PrintManager] - Validação 3 - [printJob.isLocalPrintJob()]" + "\n");
                // Local jobs skip the queue. They go straight to the sending state, and their
                // group id is recorded on the service context.
                printJob.changeToSendingState();
                printJobRepository.update(printJob);
                ServiceContext.getCurrent().addTransactionWithLocalPrint(printJob.getIdGrupoJob());
            } else {
            	if (registraLog)
            		logger.info("[LOG_ROTINA_IMPRESSAO - PrintManager] - Validação 4 - [else]" + "\n");
                // No check matched, so the job is kept with an enqueue error and the caller gets
                // false.
                printJob.changeToEnqueueErrorState();
                printJobRepository.update(printJob);
                return false;

            }
        	
        } catch (Exception e) {
        	PrintServiceLogger.getInstance().log("Ocorreu um erro durante a impressão: " + printInfo.toString(), e);
        	// The update runs only if the job was built and has an id; if buildNewPrintJob throws,
        	// printJob is still null.
        	if (printJob != null && printJob.getNujpr() != null) {
        		printJob.changeToSendErrorState("Não foi possível imprimir o trabalho devido ao seguinte erro: " + e.getMessage());
                printJobRepository.update(printJob);
        	}
        	return false;
        }
        
        return true;
    }

    /**
     * Clones each stored job and routes the clone as print does, but collects the jobs to queue
     * and puts them all in one after-commit listener. Returns ids not found plus ids whose clone
     * failed; for ids 1, 2, 3 where 3 is missing and cloning 2 throws, the result is [3, 2].
     */
    public Collection<BigDecimal> reprint(Collection<BigDecimal> printJobIds) throws Exception {
    	// This local repository is used throughout reprint instead of the field of the same name.
    	PrintJobRepository printJobRepository = new PrintJobRepository();

        Collection<PrintJob> printJobsToReprint = printJobRepository.findJobsByJobIds(printJobIds);

        PrintJobBuilder printJobBuilder = new PrintJobBuilder();
        PrintJob printJobToReprint = null;

        List<BigDecimal> failedPrintJobs = new ArrayList<BigDecimal>();

        List<BigDecimal> foundPrintJobs = new ArrayList<BigDecimal>();
        for (PrintJob printJob : printJobsToReprint) {
        	foundPrintJobs.add(printJob.getNujpr());
        }

        // List.contains compares with BigDecimal.equals, which takes scale into account, so an id
        // of 1.0 does not match a stored 1.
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

                } else if (printJobToReprint.isValidPendingPrintJob()) { // job inválido devido a não conferência de status copls
                	ServiceContext.getCurrent().hasPendingPrinting();

                } else if (printJobToReprint.isLocalPrintJob()) { // impressão local, não enfileirar o job
                    printJobToReprint.changeToSendingState();
                    printJobRepository.update(printJobToReprint);
                    ServiceContext.getCurrent().addTransactionWithLocalPrint(printJobToReprint.getIdGrupoJob());

                } else {
                    printJobToReprint.changeToEnqueueErrorState();
                    printJobRepository.update(printJobToReprint);
                }

            } catch (Exception e) {
                // A failure affects only this job; the loop goes on with the rest, and the id is
                // reported to the caller.
                failedPrintJobs.add(printJob.getNujpr());
            }
        }

        // Runs after the caller's transaction commits, outside it, so it opens its own session and
        // transaction. putPrintJob, called inside, again defers each queue.put through
        // TXManagerUtil.addOnSucessListener.
        TXManagerUtil.addOnSucessListener(new Runnable() {
            @Override
            public void run() {
                JapeSession.SessionHandle hnd = null;
                try {
                    hnd = JapeSession.open();
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            for (PrintJob job : toRequeue) {
                                PrintManager.this.putPrintJob(job);
                            }

                        }
                    });
                } catch (Exception e) {
                	// Errors are only logged; jobs not yet queued keep the state they were saved
                	// with.
                	PrintServiceLogger.getInstance().log("Aconteceu um problema durante o reprocessamento do job. Reiniciando.", e);
                } finally {
                    JapeSession.close(hnd);
                }
            }
        });

        return failedPrintJobs;
    }

    /**
     * Cria uma nova fila para a impressora e dispara uma nova thread para processar os Print Jobs.
     *
     * @param printServer
     */
    public void createPrintServer(PrintServerLocation printServer) {
        try {
            String printServerUri = printServer.getPrintServerUri();

            PrintServiceLogger.getInstance().log("Iniciando servidor de impressão: " + printServerUri);

            BlockingQueue<PrintJob> queue = new LinkedBlockingQueue<PrintJob>();
            JobSender sender = new JobSender(queue, printServerUri);

            // Stored jobs go into the queue before it is registered and before the sender starts,
            // so they come ahead of any new job.
            fillQueueWithStoredJobs(queue, printServer);

            // A second call for the same URI replaces both map entries.
            senders.put(printServerUri, sender);
            queues.put(printServerUri, queue);

            executorService.execute(sender);
        } catch (Exception e) {
        	// Any failure, including a missing server that gives a NullPointerException, becomes a
        	// registered error; nothing is then registered for that URI.
        	throw SKError.registry(TSLevel.ERROR, "CORE_E04131", new IllegalStateException(e));
        }
    }

    public void removePrintServer(PrintServerLocation printServer) {
        String printServerUri = printServer.getPrintServerUri();
        JobSender jobSender = senders.get(printServerUri);
        if (jobSender != null) {
            // The sender is stopped and the queue entry dropped. A later job for this URI finds no
            // queue in getServerQueue, which starts the server again.
            jobSender.shutdown();
        }
        queues.remove(printServerUri);
    }

    /**
     * Verifica se o serviço de impressão está ativo ou não.
     *
     * @return boolean se o serviço está ativo
     */
    public boolean isPrintServiceActive() {
        return parametersRepository.isPrintServiceActive();
    }

    public String getCurrentTransactionId() {
        return ServiceContext.getCurrent().getTransactionId();
    }

    /**
     * Procura os jobs na base de dados que estão com algum estado considerado não final e
     * atualiza-os de acordo com o estado retornado no serviço de impressão.
     */
    public void updatePrintJobsStatus() {
    	this.updatePrintJobsStatus(null);
    }
    
    /**
     * For each job in an intermediate state: with no jobId the state becomes unknown; with no
     * printer location it goes back to enqueued; otherwise the print service's reply sets it, and
     * a null reply means an enqueue error. Every job is updated, even after an exception.
     */
    public void updatePrintJobsStatus(BigDecimal codusu) {
        // lista de print jobs com estados intermediários
        PrintJobRepository jobRepository = new PrintJobRepository();
        Collection<PrintJob> jobs = jobRepository.findJobsToUpdateStatus(codusu);

        for (PrintJob job : jobs) {
            String jobId = job.getJobId();

            try {
                if (jobId == null) {
                    // sem identificador no servidor de impressão, o estado fica desconhecido
                    job.changeToUnknownState();

                } else if (job.getPrinterLocation() == null) {
                    job.changeToEnqueuedState();

                } else  {
                    PrintServiceFacade printServiceFacade = new PrintServiceFacade();
                    Element jobStatusElement = printServiceFacade.getJobStatus(job.getPrinterLocation(), jobId);

                    if (jobStatusElement == null) {
                        job.changeToEnqueueErrorState();

                    } else {
                        // JDOM getChild returns null for a missing child, so a reply without
                        // either element throws NullPointerException, which the catch turns into
                        // the unknown state.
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
    
    /**
     * Returns the names of active printers that change once accents are stripped. When no name
     * changes, it returns null, not an empty set.
     */
    public Set<String> getPrinterNameContainAccent(PrintServerLocation printServerLocation){
    	Element resultErro = null;
    	PrinterRepository printerRepository = new PrinterRepository();
    	
    	Collection<Printer> activePrinter = printerRepository.findAllActivePrinters(printServerLocation);
    	Set<String> impressorasWithAccent = null;
    	
        for (Printer printer : activePrinter) {
        	String printerName = printer.getPrinterName(); 
        	String printerNameWithoutAccent = StringUtils.onlyStringWithoutAccent(printerName);
        	if(!printerName.equals(printerNameWithoutAccent)){
        		if (impressorasWithAccent == null){
        			impressorasWithAccent = new HashSet<String>();
        		}
        		impressorasWithAccent.add(printerName);
        	}
        }
        
        return impressorasWithAccent;
    }
    
    public void updatePrintersStatus(){
    	updatePrintersStatus(null);
    }

    /**
     * Stamps each active printer with the current time and its status. A PrintException sets
     * UNKNOWN, so one unreachable printer does not stop the loop, but any other exception ends the
     * loop.
     */
    public void updatePrintersStatus(PrintServerLocation printServerLocation){
    	PrinterRepository printerRepository = new PrinterRepository();

        Collection<Printer> activePrinter = printerRepository.findAllActivePrinters(printServerLocation);

        // The log flag from the parameters controls whether the facade logs its calls.
        PrintServiceFacade printServiceFacade = new PrintServiceFacade(parametersRepository.isActiveLog());
        PrinterStatus status = null;

        for (Printer printer : activePrinter) {
        	try{
	        	status = printServiceFacade.getPrinterStatus(printer);
	        } catch(PrintException e) {
	        	status = PrinterStatus.UNKNOWN;
	        }
	        	
	    	printer.setDhStatus(new Date());
	    	printer.setStatus(status.toString());
	    	printerRepository.updatePrinterStatus(printer);
        }
    }
    
    /**
     * Tenta colocar o Print Job no fila de impressão.
     * @param job
     */
    public void putPrintJob(final PrintJob job) {
        String printServerUri = job.getPrintServerUri();
        // If no queue exists for this URI, getServerQueue creates the server, which also loads its
        // stored jobs.
        final BlockingQueue<PrintJob> queue = this.getServerQueue(printServerUri, job.getPrinterLocation());
        if (queue == null) {
        	// The error is registered and thrown before any listener is added, so the job's state
        	// is left unchanged.
        	throw SKError.registry(TSLevel.ERROR, "CORE_E04132", new IllegalStateException("Fila não encontrada para o job: " + printJobRepository));
        }

        try {
            // The put is deferred until the current transaction commits, so the job reaches its
            // sender only after its saved state is committed. If registering the listener itself
            // throws, the job is marked with a send error instead.
            TXManagerUtil.addOnSucessListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        // LinkedBlockingQueue is created unbounded here, so put does not wait for
                        // space; any failure is only logged.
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

    /* ***********************************
     *  Metodos auxiliares
     ************************************* */

    private PrinterLocation findPrintLocation(PrintInfo printInfo) {
        // Nao existe mapeamento nem servicos cadastrados
        if (!parametersRepository.existsPrinterMapping() && !printServerRepository.existsPrintServiceInDatabase() && !printerRepository.existsPrinterLocationInDatabase()) {
            return null;
        }

        // Lookups run in a fixed order of priority: the explicit printer URI, then four lookups by
        // routed name, then substitution rules. The first location that passes isValid is used.
        String localPrinterName = printInfo.getLocalPrinterName();
        BigDecimal userId = printInfo.getUserId();
        BigDecimal codEmp = printInfo.getCodEmp();
        String printerUri = printInfo.getPrinterUri();
        DocType docType = printInfo.getDocType();
        PrintMappingParser parser = new PrintMappingParser();
        PrinterLocation printerLocation = null;

        try {
            // Parse errors are swallowed, so a malformed URI counts as no location.
            printerLocation = this.getValidPrinterLocation(parser.parsePrinterLocation(printerUri));
        } catch (Exception e) {
            // Ocorrência de erros não identificáveis devem ser silenciados.
        }

        // The routed name is looked up even when the URI has already given a location.
        String routedName = routeRepository.findRoutedName(localPrinterName, userId, codEmp);

        // Busca pela impressora roteada
        if (printerLocation == null) {
            printerLocation = this.getValidPrinterLocation(printerRepository.findPrinterByRoutedName(routedName));
        }

        if (printerLocation == null) {
            printerLocation = this.getValidPrinterLocation(printerRepository.findPrinterLocationByRoutedName(routedName));
        }

        // Considera o mapeamento definido nos parâmetros
        if (printerLocation == null) {
            printerLocation = this.getValidPrinterLocation(parametersRepository.getMappingByRouteName(routedName));
        }

        if (printerLocation == null) {
            printerLocation = this.getValidPrinterLocation(printerRepository.findPrinterByRoutedPrinterName(routedName));
        }

        // Por fim, considera as regras de substituição de impressora
        if (printerLocation == null) {
            printerLocation = this.getValidPrinterLocation(printerRepository.findSubstitutePrinter(localPrinterName, userId, docType));
        }

        return printerLocation;
    }

    /**
     * A null location means no access; the repository is only asked for printers that require
     * authorization.
     */
    private boolean userCanAccessPrinter(BigDecimal userId, PrinterLocation printerLocation) {
        if (printerLocation != null) {
	        if (printerLocation.requiresAuthorization()) {
	            return printerRepository.userCanAccessPrinter(userId, printerLocation);
	        }

	        return true;
        }

        return false;
    }

    /**
     * Synchronized, so two threads missing the same URI cannot both start its server.
     * printerLocation must be non-null when the URI has no queue, otherwise a NullPointerException
     * is thrown.
     */
    private synchronized BlockingQueue<PrintJob> getServerQueue(String printServerUri, PrinterLocation printerLocation) {
        BlockingQueue<PrintJob> queue = queues.get(printServerUri);
        if (queue == null) {
            queue = initializeServerQueue(printerLocation.getHost(), printerLocation.getPort());
            if (queue == null) {
	            throw SKError.registry(TSLevel.ERROR, "CORE_E04133", new IllegalArgumentException("Fila não encontrada: " + printServerUri));
            }
        }
        return queue;
    }

    private BlockingQueue<PrintJob> initializeServerQueue(String host, int port) {
        PrintServerLocation printServer = printServerRepository.findActivePrintServer(host, port);
        createPrintServer(printServer);
        // The new queue is found only if the server's URI equals host + ":" + port; otherwise this
        // returns null and getServerQueue throws.
        return queues.get(host + ":" + port);
    }

    /**
     * In a cluster that is not ready, waits for the client to initialize; if it does not in time,
     * returns without loading and leaves stored jobs to another node. Loading runs under a cluster
     * lock keyed by server URI.
     */
    private void fillQueueWithStoredJobs(BlockingQueue<PrintJob> queue, PrintServerLocation printServer) throws MGEModelException, InterruptedException {
        String lockKey = "PrintManager.lock:" + printServer.getPrintServerUri();
        boolean enqueueJobs = true;
        try {
            if (ClusterFactory.isClusterConfigured() && !ClusterFactory.getClientInstance().isInitialized()) {
                int qtd = 0;
                while (!ClusterFactory.getClientInstance().isInitialized()) {
                    Log.info("aguardando inicializacao do cluster");
                    // qtd is raised before each check: checks 1 to 60 each sleep one second, and
                    // the 61st unready check gives up, about 60 seconds in total.
                    if (++qtd > 60) { // wait for 60s in cluster
                        enqueueJobs = false;
                        break;
                    }
                    TimeUnit.SECONDS.sleep(1);
                }
                if (!enqueueJobs) {
                    Log.info("Jobs de impressão pendentes serão carregados em outro nó. Cluster não inicializado em tempo hábil.");
                    return;
                }
            }
        } catch (Exception e) {
            // Wraps any failure, including an interrupted sleep, as an MGEModelException for the
            // caller.
            MGEModelException.throwMe(e);
        }

        try {
            if (ClusterFactory.isClusterConfigured()) {
                ClusterFactory.getClientLock().lock(lockKey);
            }

            Collection<PrintJob> jobs= printJobRepository.findEligibleJobsToEnqueue(printServer);
            for (PrintJob printJob : jobs) {
                // Each job is marked enqueued and saved before it is put, so the stored state
                // matches the queue.
                printJob.changeToEnqueuedState();
                printJobRepository.update(printJob);
                queue.put(printJob);
            }
        } finally {
            // The lock is released even if loading throws, so other nodes are not blocked on this
            // key.
            if (ClusterFactory.isClusterConfigured()) {
                ClusterFactory.getClientLock().release(lockKey);
            }
        }
    }

    /**
     * Turns an invalid location into null, so callers only need a null check.
     */
    private PrinterLocation getValidPrinterLocation(PrinterLocation printerLocation) {
        if (printerLocation != null && printerLocation.isValid()) {
            return printerLocation;
        }

        return null;
    }
}
