/*
 * Records JVM diagnostics into a timestamped folder on disk, using background daemon threads.
 * Depending on the sysmon.* system properties, these threads append heap and CPU load samples to
 * hourly binary files, write periodic thread dumps, and sample the stacks of registered operations
 * into per-operation call trees with an hourly binary index; a cleaner deletes files past their
 * age limit. startMonitoring builds the single instance and starts the enabled tasks. An
 * application thread calls registryThread when a unit of work begins and unregistryThread when it
 * ends; in between, its thread-local operation collects properties and JDBC timing messages. The
 * sampler fills each operation's sample list under the list's lock, and the dumper drains it,
 * merges it into the tree, writes the dump and removes finished operations from both maps.
 */
package br.com.meldaria.modelcore.monitoring;

import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.UIDGenerator;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import com.meldaria.util.message.MessageReceiver;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class SnkFlightRecorder {

    /**
     * clearObsoleteWorkFolders parses folder names back with this same pattern in order to sort
     * them by age. The time part is written as HH_mm_ss, with underscores instead of colons.
     */
    private static final String FOLDER_DATEFORMAT = "yyyy-MM-dd'T'HH'_'mm'_'ss"; 
    /**
     * This is how many existing work folders survive pruning at startup, 2 by default. The new
     * folder is created after pruning, so up to this count plus one folders exist afterwards.
     */
    private static final int WORKFOLDER_QTD_MANTIDA = Integer.parseInt(System.getProperty("sysmon.workfolders.to.keep", "2")); 

	/**
	 * This is the parent under which the "sysmon" folder is created; it is set once by the
	 * constructor.
	 */
	private File baseFolder;
	/**
	 * Holds the folder for this start; every enabled task writes into a subfolder of it.
	 */
	private File workFolder;
	/**
	 * This stays null unless CPU/memory monitoring is enabled. startTasks and the cleaner use the
	 * null checks to decide what to start and what to scan.
	 */
	private File cpuWorkFolder;
	private File memWorkFolder;
	/**
	 * This is non-null only when thread dumps are enabled.
	 */
	private File tdumpWorkFolder;
	/**
	 * This is non-null only when long-operation monitoring is enabled. The dumper also creates an
	 * "index" subfolder inside it.
	 */
	private File tlongOpWorkFolder;
	
	/**
	 * Like every property-backed static below, this is read once when the class loads; changing
	 * the property later has no effect.
	 */
	private static boolean TDUMP_ACTIVE = Boolean.parseBoolean( System.getProperty("sysmon.tdump.active", "false"));
	private static boolean LONGOP_ACTIVE = Boolean.parseBoolean(System.getProperty("sysmon.longop.active", "false"));
	private static boolean CPUMEM_ACTIVE = Boolean.parseBoolean( System.getProperty("sysmon.cpumem.active", "false"));
	
	/**
	 * Gives the sleep in milliseconds between two heap/CPU samples.
	 */
	private static long CPU_MEM_INTERVAL = Long.parseLong(System.getProperty("sysmon.cpumem.interval", "5000"));
	/**
	 * Gives the pause between thread dumps when the CPU and memory averages stay below their
	 * marks. With the defaults, the overload interval below is the same, so overload changes
	 * nothing unless one of them is set.
	 */
	private static long PROCESSES_NORMAL_INTERVAL = Long.parseLong(System.getProperty("sysmon.processes.interval.normal", "60000"));
	private static long PROCESSES_OVERLOAD_INTERVAL = Long.parseLong(System.getProperty("sysmon.processes.interval.overload", "60000"));
	/**
	 * Sets the retention in hours for .cpu and .mem files, applied by HistoryCleanerTask through
	 * the file modification time.
	 */
	private static int CPU_MEM_MAX_AGE_HOURS = Integer.parseInt(System.getProperty("sysmon.cpumem.maxage.hours", "24"));
	/**
	 * Sets the retention for .tdump files in fractional hours; the cleaner converts it to whole
	 * minutes.
	 */
	private static double PROCESSES_MAX_AGE_HOURS = Double.parseDouble(System.getProperty("sysmon.processes.maxage.hours", "6"));
	/**
	 * ThreadsMonitor compares the average of instantMemoryUse against this mark, and the average
	 * of instantCPUUse against the CPU mark below.
	 */
	private static double MEMORY_OVERLOAD_MARK = Double.parseDouble(System.getProperty("sysmon.mem.overload.mark", "0.95"));
	private static double CPU_OVERLOAD_MARK = Double.parseDouble(System.getProperty("sysmon.cpu.overload.mark", "0.8"));
	/**
	 * Sets the length of both ring arrays, which is the number of recent samples that are
	 * averaged.
	 */
	private static int INSTANT_AVG_SIZE = Integer.parseInt(System.getProperty("sysmon.average.intervals", "20"));
    /**
     * An operation is written to disk only once its elapsed time reaches this many milliseconds.
     */
    private static long LONG_OP_MIN_TIME_ELAPSED = Long.parseLong(System.getProperty("sysmon.long_op.min.time", "5000"));
    /**
     * Periodic dumps of a still-running operation begin after this age and then repeat at most
     * every LONG_OP_DUMP_INTERVAL milliseconds.
     */
    private static long LONG_OP_START_DUMP_AFTER = Long.parseLong(System.getProperty("sysmon.long_op.start.dump.after", "30000"));
    private static long LONG_OP_DUMP_INTERVAL = Long.parseLong(System.getProperty("sysmon.long_op.dump.interval", "10000"));
    /**
     * Once an operation is older than this, sampling stops and the dumper closes it with status
     * TIME_LIMIT.
     */
    private static long LONG_OP_STOP_MONITORING_AFTER = Long.parseLong(System.getProperty("sysmon.long_op.stop.monitoring.after", "600000"));
    /**
     * Sets the sleep of the stack sampler between passes. It is also, roughly, the time credited
     * to each sample after the first.
     */
    private static long LONG_OP_SAMPLING_INTERVAL= Long.parseLong(System.getProperty("sysmon.long_op.sampling.interval", "100"));
    private static long LONG_OP_DUMPER_CYCLE_INTERVAL= Long.parseLong(System.getProperty("sysmon.long_op.dumper.cycle.interval", "5000"));
    private static int LONG_OP_MAX_AGE_HOURS = Integer.parseInt(System.getProperty("sysmon.long_op.maxage.hours", "48"));
    /**
     * Holds a semicolon-separated list of service names. Only "http" operations whose
     * "service-name" property is in this list are sampled.
     */
    private static String MONITORED_SERVICES = System.getProperty("sysmon.monitored.services", ""); 
    /**
     * When false, registryThread ignores operations of type "job" entirely, and no thread-local
     * operation is set for them.
     */
    private static boolean JOB_MONITOR_ACTIVE = Boolean.parseBoolean(System.getProperty("sysmon.job.monitor.active", "false"));  


    private static boolean RUNTIME_INFO_SQL = Boolean.valueOf( System.getProperty("sysmon.log.runtimeinfo.sql", "true"));
    
	/**
	 * These are ring buffers with the newest value at index 0, written by MemoryCPUMonitor and
	 * averaged by ThreadsMonitor. Slots stay null until enough samples have arrived.
	 */
	private Double [] instantMemoryUse = new Double[INSTANT_AVG_SIZE];
	private Double [] instantCPUUse = new Double[INSTANT_AVG_SIZE];
	/**
	 * Maps operations by id. registryThread fills it only when LONGOP_ACTIVE. The sampler reads
	 * it, and the dumper removes entries after their final dump.
	 */
	private Map<String, MonitoredOperation> monitoredOperations = new ConcurrentHashMap<String, SnkFlightRecorder.MonitoredOperation>();
    private DatabaseStatisticsMessageReceiver dbStats;   
    private OperationInfoMessageReceiver opInfoMessageRequest;
    /**
     * Keyed by "threadName:threadId" so that a thread dump entry can be matched to the operation
     * its thread is running.
     */
    private Map<String, MonitoredOperation> operationsByThread = new ConcurrentHashMap<String, SnkFlightRecorder.MonitoredOperation>(); 
	
	private static SnkFlightRecorder singleton;
	
	/**
	 * Names the platform OperatingSystem MBean whose CPU load attributes getCPULoadInfo reads. It
	 * stays null if creating the name fails.
	 */
	private static ObjectName operatingSystemMBeanName;

	
	static {
		try {
			operatingSystemMBeanName = new ObjectName( "java.lang:type=OperatingSystem"); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The constructor is private; instances come only from startMonitoring.
	 */
	private SnkFlightRecorder( File baseFolder) {
		this.baseFolder = baseFolder;
	}
	
	/** Inicia o Meldaria Flight Recorder de modo assincrono.
	 * @param baseFolder - Onde a pasta de monitoramento deve ser criada
	 */
	public synchronized static void startMonitoring( File baseFolder) {
		// The method is synchronized, so concurrent first calls create one instance. Later calls
		// with a different folder are ignored.
		if (singleton==null) {
			singleton = new SnkFlightRecorder(baseFolder);
			singleton.startTasks();
		}
	}
	
	/** Instância do Flight Recorder, ou null se o monitoramento não foi iniciado
	 * @return
	 */
	public static SnkFlightRecorder getSingleton() {
		// Callers must handle null, because nothing is created until startMonitoring has run.
		return singleton;
	}

	/**
	 * Holds the state of one unit of work on one thread: its identity and timing, raw stack
	 * samples waiting to be merged, the merged call tree, collected properties and database
	 * timings.
	 */
	private static class MonitoredOperation {
	    private String opId;
	    private long tid;
	    private long startTime;
	    /**
	     * Written by disable, which can run on the application thread, the sampler or the dumper,
	     * so the value is atomic.
	     */
	    private AtomicLong endTime = new AtomicLong();
	    /**
	     * Holds the wall-clock time of the previous sample. At 0, the next sample is credited with
	     * no time.
	     */
	    private long lastSample;
	    /**
	     * Accumulates nanoseconds spent taking samples; the dump reports it in milliseconds.
	     */
	    private long samplingOverhead;
	    /**
	     * Every access happens inside synchronized on this list: the sampler appends, and the
	     * dumper copies and clears.
	     */
	    private List<ThreadSampleItem> samples = new ArrayList<SnkFlightRecorder.ThreadSampleItem>();
	    /**
	     * Cleared by disable. While true, dumpOperation measures elapsed time up to "now" rather
	     * than up to endTime.
	     */
	    private AtomicBoolean active = new AtomicBoolean( true);
	    /**
	     * Built lazily by mergeSamples from the first merged sample. hasSamples tests this field,
	     * not the raw list.
	     */
	    private MethodProfileItem profileRootItem;
	    private String type;
	    /**
	     * Created at the first dump, named after the operation id; every later dump rewrites the
	     * whole file.
	     */
	    private File dumpFile;
	    /**
	     * Starts at 0, so the dump-interval test passes as soon as the start delay has elapsed.
	     */
	    private long lastDump;
	    /**
	     * Stays null while the operation runs; it is set to one of the FinalStatus values when the
	     * operation stops.
	     */
	    private String finalStatus;
	    /**
	     * Counts samples taken by the sampler and serves as the denominator of the percentages in
	     * dumpItem.
	     */
	    private int nbrOfSamples;
	    private Map<String, Object> opProperties = new ConcurrentHashMap<String, Object>();
	    private String tname;
	    private DatabaseStatistics dbStats = new DatabaseStatistics();
	    /**
	     * The sampler polls this thread's isAlive, so an operation whose thread died without
	     * unregistering is still closed.
	     */
	    private Thread ownerThread;
	    
	    /**
	     * Gives the possible values of finalStatus. NORMAL comes from unregistryThread, FINALIZED
	     * from the sampler on a dead or terminated thread, and TIME_LIMIT from the dumper.
	     */
	    private static interface FinalStatus {
	      public static final String NORMAL = "normal";
	      public static final String FINALIZED = "finalized";
	      public static final String TIME_LIMIT="timeup";
	    }
	    
        public MonitoredOperation(String opId, long tid, String type, Thread t) {
            this.opId = opId;
            this.tid = tid;
            // A null type becomes "general". That value never passes isFiltered, so such
            // operations are not sampled.
            this.type = type!=null ? type : "general";
            this.startTime = System.currentTimeMillis();
            // The name comes from the calling thread, not from t. The two match because
            // registryThread passes the current thread, and the dumper removes operationsByThread
            // entries with this name.
            this.tname = Thread.currentThread().getName();
            this.ownerThread = t;
        }
        
        private void disable() {
            active.set( false);
            endTime.set( System.currentTimeMillis());
        }

        /**
         * Returns the call tree as nested XML-like elements, or a fixed notice when nothing has
         * been merged yet.
         */
        public String dumpSamples() {
            StringBuilder buf = new StringBuilder();
            if (hasSamples()) {
                dumpItem(buf, profileRootItem, 0);
            } else {
                buf.append( "no sample yet");
            }
            return buf.toString();
        }
        
        private boolean hasSamples() {
            return profileRootItem!=null;
        }
        
        private void dumpItem( StringBuilder buf, MethodProfileItem item, int depth) {
            // Computes the node's share of all samples as a percentage with two decimals; for
            // example, 30 of 120 samples gives 25.00.
            BigDecimal perc = BigDecimal.valueOf(((double)item.samples / (double)nbrOfSamples) * 100.0).setScale( 2, RoundingMode.HALF_UP);
            // Each element starts on a new line, indented one space per tree level.
            buf.append( '\n');
            for (int i = 0; i < depth; i++) {
                buf.append(' ');
            }
            buf.append( "<e m='").append( item.name).append("' t='").append( item.time).append("' s='")
            .append(item.samples).append("' p='").append( perc);
            // A leaf closes itself; a node with children stays open until its children are written
            // and a matching closing tag follows.
            if (item.children.isEmpty()) {
                buf.append("'/>");
            } else {
                buf.append("'>");
            }
            
            int nDepth = depth+1;
            // The children are copied into a list so they can be sorted by descending sample count
            // without touching the HashMap. Subtraction is a valid comparison here because counts
            // are non-negative ints.
            List<MethodProfileItem> children = new ArrayList<SnkFlightRecorder.MethodProfileItem>( item.children.values());
            Collections.sort( children, new Comparator<SnkFlightRecorder.MethodProfileItem>() {
                public int compare(MethodProfileItem o1, MethodProfileItem o2) {
                    return o2.samples - o1.samples;
                }
            });
            for (MethodProfileItem child : children) {
                dumpItem( buf, child, nDepth);
            }
            
            if (!item.children.isEmpty()) {
                buf.append('\n');
                for (int i = 0; i < depth; i++) {
                    buf.append(' ');
                }
                buf.append("</e>");
            }
        }
        
	}
	
	/**
	 * The properties are merged into the calling thread's operation and are silently dropped when
	 * this thread has no registered operation.
	 */
	public void addOperationProperty( Map<String, Object> prop) {
	    MonitoredOperation mop = thisOperation.get();
	    if (mop!=null) {
	        mop.opProperties.putAll( prop);
	    }
	}
	
	public void addOperationProperty( Object[] props) {
        // An odd-length array cannot form key/value pairs. The error is registered through SKError
        // and the returned exception is thrown.
        if (props.length % 2 > 0) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04285",
                    new IllegalStateException("addOperationProperty deve receber um array com largura par"));
        }
        MonitoredOperation mop = thisOperation.get();
        if (mop != null) {
            // Reads the array as key, value, key, value. A key that is not a String throws
            // ClassCastException, and pairs with a null key or value are skipped.
            for (int i = 0; i < props.length; i += 2) {
                String key = (String) props[i];
                Object value = props[i + 1];
                if (key!=null && value!=null) {
                    mop.opProperties.put(key, value);
                }
            }
	    }
	}
	
    /**
     * Adds each numeric value to the existing property of the same key. The first value is stored
     * as given, and later sums become Double; for example, 3 then 2 leaves 5.0. Nulls are not
     * skipped here, and ConcurrentHashMap rejects a null key or value with NullPointerException.
     */
    public void incrementOperationProperty(Object[] props) {
        if (props.length % 2 > 0) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04286",
                    new IllegalStateException("addOperationProperty deve receber um array com largura par"));
        }
        MonitoredOperation mop = thisOperation.get();
        if (mop != null) {
            for (int i = 0; i < props.length; i += 2) {
                String key = (String) props[i];
                Number n = (Number) props[i + 1];
                Number old = (Number) mop.opProperties.get(key);
                if (old==null) {
                    mop.opProperties.put(key, n);
                } else {
                    mop.opProperties.put(key, old.doubleValue() + n.doubleValue());
                }
            }
        }
    }
	
	/**
	 * This is static and per thread, so the property methods and both message receivers always act
	 * on the operation of the thread that calls them.
	 */
	private static ThreadLocal<MonitoredOperation> thisOperation = new ThreadLocal<SnkFlightRecorder.MonitoredOperation>();
	/**
	 * Guards only the hand-off that wakes the sampler: registryThread signals under this lock, and
	 * the sampler awaits under it while the map is empty.
	 */
	private final Lock monitoringLock = new ReentrantLock();
	private final Condition workAvalaibleCondition = monitoringLock.newCondition();
	/**
	 * Filled by loadMonitoredServices and read by isFiltered.
	 */
	private Collection<String> monitoredServices = new ArrayList<String>();
	
	/**
	 * Registers with a fresh id from UIDGenerator and no type, so the operation becomes "general".
	 */
	public void registryThread() {
	    registryThread( UIDGenerator.getNextID(), null);
	}
	
    public void registryThread(String txId) {
        registryThread( txId, null);
    }

	/**
	 * Must run on the thread doing the work, because the thread-local binding and the owner thread
	 * both come from the current thread. The matching unregistryThread has to be called from the
	 * same thread.
	 */
	public void registryThread(String txId, String type) {
	    if ("job".equals( type) && !JOB_MONITOR_ACTIVE) {
	        return;
	    }
		Thread t = Thread.currentThread();
        MonitoredOperation mop = new MonitoredOperation(txId, t.getId(), type, t);
        // A second registration on the same thread replaces the thread-local binding. The earlier
        // operation stays in the maps until the dumper or sampler closes it.
        thisOperation.set( mop);
        // The put and the signal happen under the lock so that the sampler, if it is waiting for
        // work, wakes and finds the new entry.
        if (LONGOP_ACTIVE) {
            try {
                monitoringLock.lock();
                monitoredOperations.put( txId, mop);
                workAvalaibleCondition.signal();
            } finally {
                monitoringLock.unlock();
            }
        }
        // The key format "name:id" must match the lookup in ThreadsMonitor and the removal in
        // unregistryThread and the dumper.
        operationsByThread.put( t.getName() + ":" +t.getId(), mop);
	}

	/**
	 * Marks the operation NORMAL and disabled but leaves it in monitoredOperations. The dumper
	 * then writes its final dump and removes it on its next cycle.
	 */
	public void unregistryThread() {
		MonitoredOperation mtx = thisOperation.get();
        if (mtx!=null) {
            mtx.disable();
            mtx.finalStatus = MonitoredOperation.FinalStatus.NORMAL;
        }
		// Removing the binding keeps a pooled thread from carrying this operation into its next
		// unit of work.
		thisOperation.remove();
		// The key is rebuilt from the current thread's name, so the entry is removed only if the
		// thread was not renamed since registration.
		operationsByThread.remove( Thread.currentThread().getName() + ":" +Thread.currentThread().getId());
	}
	
	/**
	 * Appends every entry from splitting on ";". Calling it again adds duplicates, which does not
	 * change the result of contains.
	 */
	public void loadMonitoredServices() {
	    if (MONITORED_SERVICES!=null) {
	        String[] services = MONITORED_SERVICES.split(";");
            for (String service : services) {
                monitoredServices.add(service);
            }
	    }
	}
	
	/**
	 * The order matters: old folders are pruned before the new one is created, so the current
	 * run's folder is never among those deleted.
	 */
	private void startTasks() {
        opInfoMessageRequest = new OperationInfoMessageReceiver();
        // From here on, "request.operation.info" messages on the "sysmon" channel are answered by
        // OperationInfoMessageReceiver.
        MessageBroadcaster.getSingleton().addReceiver("sysmon", "request.operation.info", opInfoMessageRequest);
        loadMonitoredServices();
                
	    SimpleDateFormat sdf = new SimpleDateFormat( FOLDER_DATEFORMAT);
	    File root = new File( baseFolder, "sysmon");
	    clearObsoleteWorkFolders(root, sdf);
	    
		//Monta a pasta que deverá ser utilizada como destino dos vários arquivos de monitoramento
		workFolder = new File( root, sdf.format( new Date()));
		// mkdirs also creates "sysmon" and any missing parents.
		workFolder.mkdirs();
        
		log( "Iniciando tarefas de monitoramento. Pasta de dump: " + workFolder.toString());
		
		if (CPUMEM_ACTIVE) {
    		cpuWorkFolder = new File(workFolder, "cpu");
    		cpuWorkFolder.mkdirs();
    		memWorkFolder = new File(workFolder, "mem");
    		memWorkFolder.mkdirs();
    		// Every task thread is a daemon, so none of them keeps the JVM alive at shutdown.
    		Thread tcpu = new Thread(new MemoryCPUMonitor(), "Meldaria Flight Recorder [Mem/CPU]");
    		tcpu.setDaemon(true);
    		tcpu.start();
		}
		
		if (TDUMP_ACTIVE) {
    		tdumpWorkFolder = new File( workFolder, "tdump");
    		tdumpWorkFolder.mkdirs();
    		Thread tprc = new Thread( new ThreadsMonitor(), "Meldaria Flight Recorder [Threads]");
    		tprc.setDaemon( true);
    		tprc.start();
		}
		
		if (LONGOP_ACTIVE) {
		    // One receiver handles all seven JDBC statistic topics and tells them apart by message
		    // id.
		    dbStats = new DatabaseStatisticsMessageReceiver();
		    MessageBroadcaster.getSingleton().addReceiver( "jape", "jdbc.statistics.dml", dbStats);
		    MessageBroadcaster.getSingleton().addReceiver( "jape", "jdbc.statistics.query", dbStats);
		    MessageBroadcaster.getSingleton().addReceiver( "jape", "jdbc.statistics.metadata", dbStats);
		    MessageBroadcaster.getSingleton().addReceiver( "jape", "jdbc.statistics.proc_call", dbStats);
		    MessageBroadcaster.getSingleton().addReceiver( "jape", "jdbc.statistics.prepare", dbStats);
		    MessageBroadcaster.getSingleton().addReceiver( "jape", "jdbc.statistics.keygen", dbStats);
		    MessageBroadcaster.getSingleton().addReceiver( "jape", "jdbc.statistics.ds.wait", dbStats);
		    tlongOpWorkFolder = new File( workFolder, "tlong_ops");
		    tlongOpWorkFolder.mkdirs();
            // Two threads share monitoredOperations: the first takes stack samples, and the second
            // merges them, writes dumps and removes finished operations.
            Thread tlopMonitor = new Thread( new LongOperationsMonitorTask(), "Meldaria Flight Recorder [Long ops monitor]");
            tlopMonitor.setDaemon( true);
            tlopMonitor.start();
            Thread tlopDumper = new Thread( new LongOperationsDumperTask(), "Meldaria Flight Recorder [Long ops dumper]");
            tlopDumper.setDaemon( true);
            tlopDumper.start();
		}
		
		//Se alguma task foi configurada, inicia o recolhedor de lixo
		if (cpuWorkFolder!=null || memWorkFolder!=null || tdumpWorkFolder!=null || tlongOpWorkFolder!=null) {
		    Thread tcln = new Thread(new HistoryCleanerTask(), "Meldaria Flight Recorder [Cleaner]");
	        tcln.setDaemon(true);
	        tcln.start();
		}

	}
	
	/**
	 * Keeps the newest WORKFOLDER_QTD_MANTIDA entries of root and deletes the rest. For example,
	 * with one unparseable name and three dated folders and a count of 2, the order is
	 * unparseable, oldest, middle, newest, and the first two are deleted.
	 */
	private void clearObsoleteWorkFolders(File root, final SimpleDateFormat sdf) {
		if (!root.exists() || !root.isDirectory()) {
			return;
		}
		
        File[] oldWorkFolders = root.listFiles();
       
	    if (oldWorkFolders != null) {
	    	
	    	// Both names are parsed on every comparison, so a malformed name can be reported many
	    	// times. Malformed names sort before any dated one and are therefore deleted first.
	    	Arrays.sort( oldWorkFolders, new Comparator<File>() {

				public int compare(File f1, File f2) {
					Date d1 = null;
					try {
						d1 = sdf.parse( f1.getName());
					}catch (Exception e) {
						System.out.println( "Pasta de Flight Record com formato incorreto: " + f1.getName());
					}
					
					Date d2 = null;
					try {
						d2 = sdf.parse( f2.getName());
					}catch (Exception e) {
						System.out.println( "Pasta de Flight Record com formato incorreto: " + f2.getName());
					}
					
					if (d1==null && d2==null) {
						return 0;
					} else if (d1==null) { 
						return -1;
					} else if (d2==null) {
						return 1;
					} else {
						return d1.compareTo( d2);
					}
				}
			});
	    	
	        // When there are no more entries than the count kept, the bound is zero or negative
	        // and nothing is deleted.
	        for( int i=0; i < oldWorkFolders.length - WORKFOLDER_QTD_MANTIDA; i++){
	        	System.out.println( "Deletando Flight Record obsoletos: " + oldWorkFolders[i]);
	            FileUtil.delete( oldWorkFolders[i]);
	        }
	           
	      } else {
	    	// listFiles returned null, so the folder could not be listed; the problem is only
	    	// reported on the console.
	    	StringBuilder msg = new StringBuilder();
	    	msg.append( "Não foi possível efetuar a limpeza das pastas de Flight Record do sistema, ");
	    	msg.append( "isto pode gerar um consumo desnecessário de espaço em disco. ");
	    	msg.append( "Por favor, verifique as permissões da pasta: '");
	    	msg.append( root.getAbsolutePath());
	    	System.out.println( msg.toString());
	      }
	}

	private void log( String msg) {
		System.out.println( "[" + getClass().getName() + "] " + msg);
	}
	
	/**
	 * Shifts every element one slot toward the end, drops the last one and puts the new value at
	 * index 0; for example, [a, b, c] with x becomes [x, a, b].
	 */
	private void addToCicleList( double value, Double[] v) {
		Double change = Double.valueOf( value);
		// Locks on the array itself, because MemoryCPUMonitor writes while ThreadsMonitor reads
		// through getAverageValue.
		synchronized( v) {
			for( int i=0; i < v.length; i++) {
				Double d = v[i];
				v[i] = change;
				change = d;
			}
		}
	}
	
	/**
	 * Averages only the filled slots; for example, [10.0, 20.0, null] gives 15.0. With every slot
	 * null the result is 0.0/0 as a double, which is NaN, and every comparison against the marks
	 * is then false.
	 */
	private double getAverageValue( Double[] v) {
		int qtd=0;
		double sum =0;
		synchronized( v) {
			for( Double d : v) {
				if (d!=null) {
					sum += d.doubleValue();
					qtd++;
				}
			}
		}
		return sum / qtd;
	}
	
	/****************************************************************************************************
	 * Tasks
	 *****************************************************************************************************/
	
	private class MemoryCPUMonitor implements Runnable {

		
		/**
		 * Each pass takes one CPU and heap reading, pushes it into the ring arrays and appends it
		 * to the current hour's binary files. The loop ends only on interruption or on an
		 * exception outside the inner try, such as an interrupt during the sleep.
		 */
		public void run() {
		    try {
                MBeanServer mxServer = ManagementFactory.getPlatformMBeanServer();
                MemoryMXBean memMBean = ManagementFactory.getMemoryMXBean();
                
                String timeWindow = null;
                SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHH");
                RandomAccessFile cpuRaf=null;
                RandomAccessFile memRaf=null;
                // Probed once: if the MBean returns no attributes, CPU load is never read,
                // procLoad stays 0.0 in the ring, and no .cpu file is opened.
                boolean hasCPUInfo = getCPULoadInfo(mxServer)!=null;
                
                while( !Thread.currentThread().isInterrupted()) {
                    try {
                        double procLoad =0.0;
                        double sysLoad =0.0;
                        
                        if (hasCPUInfo) {
                            double vcpu[] = getCPULoadInfo(mxServer);
                            procLoad = vcpu[0];
                            sysLoad = vcpu[1];
                        }
    
    					MemoryUsage mu = memMBean.getHeapMemoryUsage();
    					// Heap use is a percentage of the larger of max and committed, so an
    					// undefined max of -1 falls back to committed. For example, 512 MB used of
    					// a 2048 MB max gives 25.0.
    					double memoryUsage = ((double)mu.getUsed() / (double)Math.max( mu.getMax(), mu.getCommitted())) * 100;
    
    					// The CPU ring receives the process load as returned by the MBean, while
    					// the memory ring receives the percentage computed above.
    					addToCicleList( procLoad, instantCPUUse);
    					addToCicleList( memoryUsage, instantMemoryUse);
    					
       					// Files are grouped by hour: the first pass opens files for the current
       					// hour, and a change of hour syncs and closes them and opens new ones.
       					String thisTime = sdf.format( new Date());
    					if (timeWindow==null) {
    					    timeWindow = thisTime;
    					    if (hasCPUInfo) {
    					        cpuRaf = createFile( cpuWorkFolder, timeWindow + ".cpu");
                            }
					        memRaf = createFile( memWorkFolder, timeWindow + ".mem");
    					} else if (!thisTime.equals( timeWindow)) {
    						//Fecha os arquivos corrente e abre novos
    					    timeWindow = thisTime;
    					    if (hasCPUInfo) {
        			            // cpuRaf exists only when hasCPUInfo is true, so it is synced and
        			            // closed under the same test.
        			            cpuRaf.getFD().sync();
        			            cpuRaf.close();
        			            cpuRaf = createFile( cpuWorkFolder, timeWindow + ".cpu");
    					    }
    					    
    			            memRaf.getFD().sync();
    						memRaf.close();
    						memRaf = createFile( memWorkFolder, timeWindow + ".mem");
    					}
    					
    					long now = System.currentTimeMillis();
    					// A CPU record is an 8-byte time followed by two 8-byte doubles (process
    					// and system load), 24 bytes in all. A negative load is not written.
    					if (cpuRaf!=null && cpuRaf.getFD().valid() && procLoad>=0 && sysLoad >=0) {
    						// Seeking to the end appends, because "rw" mode opens at position 0
    						// without truncating.
    						cpuRaf.seek( cpuRaf.length());
    						cpuRaf.writeLong(now);
    						cpuRaf.writeDouble( procLoad);
    						cpuRaf.writeDouble( sysLoad);
    						cpuRaf.getFD().sync();
    					}
    							
    					// A memory record is an 8-byte time and an 8-byte percentage, 16 bytes in
    					// all.
    					if (memRaf.getFD().valid()) {
	    					memRaf.seek( memRaf.length());
	    					memRaf.writeLong(now);
	    					memRaf.writeDouble( memoryUsage);
	    					memRaf.getFD().sync();
    					}
                    } catch (Exception e) {
                        // Any failure inside one pass is printed and the loop carries on. The
                        // sleep is outside this try, so a failing pass still waits for the full
                        // interval.
                        e.printStackTrace();
                    }
    				
    				Thread.sleep( CPU_MEM_INTERVAL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                System.out.println( Thread.currentThread().getName() + " stopped.");
            }
		}
		
	    /**
	     * Asks for ProcessCpuLoad and SystemCpuLoad together and returns them as [process, system]
	     * in that order. It returns null when the list comes back null or empty.
	     */
	    private double[] getCPULoadInfo(MBeanServer mxServer) throws Exception {
            double vr[] = null;
            AttributeList attList = mxServer.getAttributes(operatingSystemMBeanName, new String[] { "ProcessCpuLoad", "SystemCpuLoad" } );
            if (attList != null && !attList.isEmpty()) {
                vr = new double[2];
                vr[0] = Double.valueOf( ((Attribute)attList.get( 0)).getValue().toString());
                vr[1] = Double.valueOf( ((Attribute)attList.get( 1)).getValue().toString());
            }
            return vr;
        }
	    
		private RandomAccessFile createFile( File baseFolder, String name) throws Exception{
			File dumpFile = new File( baseFolder,name);
			// createNewFile leaves an existing file untouched; together with the append-by-seek in
			// run, this means earlier records are kept.
			dumpFile.createNewFile();
			return new RandomAccessFile( dumpFile, "rw");
		}
	}
	
	
	private class ThreadsMonitor implements Runnable {
		/**
		 * Each pass writes one .tdump file, named down to the second, listing every live thread
		 * with its stack, lock details and, when the thread has a registered operation, its id and
		 * age.
		 */
		public void run() {
			try {
				ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
				
				SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss");
				
				while(true) {
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					try {
					
						long[] threadIds = threadMXBean.getAllThreadIds();
							
						// Stacks come back at full depth, along with locked monitors and
						// synchronizers. Threads that died after getAllThreadIds yield null
						// entries, which are skipped below.
						ThreadInfo threadInfos[] = threadMXBean.getThreadInfo(threadIds, true, true);
						
						// Pairs each ThreadInfo with its stack and replaces a null stack with an
						// empty array, so the sort by depth never fails.
						class ThreadStack {
							ThreadInfo xti;
							StackTraceElement[] xstack;
							
							ThreadStack( ThreadInfo ti) {
								xti = ti;
								xstack = ti.getStackTrace();
								if (xstack==null) {
	                                xstack = new StackTraceElement[0];
								}
							}
						}
						
						List<ThreadStack> tList = new ArrayList<ThreadStack>();
						
						for( ThreadInfo ti : threadInfos) {
	                        if (ti != null) {
	                            tList.add( new ThreadStack( ti));
	                        }
	                        // The 50 ms pause applies to every id, including null entries, which
	                        // spreads the cost out; for example, 200 threads take about 10 s to
	                        // collect.
	                        Thread.sleep( 50);
						}
						
						//Só cria arquivo se houver algo a registrar
						if( !tList.isEmpty()) {
							File f = new File( tdumpWorkFolder, sdf.format( new Date()) + ".tdump");
							f.createNewFile();
							FileOutputStream fout = null;
							PrintWriter pout=null;
							try {
							    fout = new FileOutputStream(f);
							    pout = new PrintWriter(fout);
								
								// The deepest stacks come first in the file.
								Collections.sort( tList, new Comparator<ThreadStack>() {
									public int compare(ThreadStack o1, ThreadStack o2) {
										return o2.xstack.length - o1.xstack.length;
									}
								});
								
							    pout.println( "## Total threads: " + tList.size());
							    pout.println();
							    
							    long now = System.currentTimeMillis();
							    
								for(ThreadStack ts : tList) {
								    
								    pout.println( "tname: " + ts.xti.getThreadName());
								    pout.println( "tid: " + ts.xti.getThreadId());
								    pout.println( "tstate: " + ts.xti.getThreadState().toString());
								    
								    // Uses the same "name:id" key that registryThread stores, so
								    // threads without a registered operation show no opid line.
								    MonitoredOperation mop = operationsByThread.get( ts.xti.getThreadName() + ":" + ts.xti.getThreadId());
								    if (mop!=null) {
	                                    pout.println( "opid: " + mop.opId);
	                                    pout.println( "op time: " + (now - mop.startTime) + " ms");
								    }
								    
								    pout.println();
	                                for (StackTraceElement elem : ts.xstack) {
	                                    pout.print('\t');
	                                    pout.println(elem.toString());
	                                }
								    
								    ts.xstack = null; //Liberar o quanto antes 
								    
								    // Lists the monitors this thread holds, with the frame and
								    // depth at which each was locked.
								    MonitorInfo[] vMonitors = ts.xti.getLockedMonitors();
                                    if (vMonitors != null && vMonitors.length > 0) {
                                        pout.println( "Locked monitors: " + vMonitors.length);
                                        for (MonitorInfo mi : vMonitors) {
                                            pout.println( "\toid:" + mi.getIdentityHashCode() + ", stack: " + mi.getLockedStackFrame().toString() + " [ depth: " + mi.getLockedStackDepth() + "]");
                                        }
                                    }
                                    
									LockInfo[] vSynchonizers = ts.xti.getLockedSynchronizers();
									if (vSynchonizers!=null && vSynchonizers.length>0) {
										pout.println( "Locked synchronizers: " + vSynchonizers.length);
										for(LockInfo li : vSynchonizers) {
											pout.println( "\t" + li.toString());
										}
									}
									
									// A non-null blocker means the thread is waiting on a lock;
									// its owner's name and id are printed.
									LockInfo blocker = ts.xti.getLockInfo();
									if (blocker!=null) {
										pout.println( "Blocker: " + blocker.toString() + " / owner: " + ts.xti.getLockOwnerName() + " [" + ts.xti.getLockOwnerId() + "]");
									}

                                    pout.println( "-------------------------------------");
                                    pout.flush();

                                    // Pausing again per written thread spreads the I/O of a large
                                    // dump over time.
                                    Thread.sleep( 50);
								}
							} finally {
							    if (pout!=null) {
							        try {
	                                    pout.flush();
							        }catch (Exception e) {
							        }
							        try {
							            pout.close();
                                    } catch (Exception e) {
                                    }
							    }
							    if (fout!=null) {
							        try {
							            fout.flush();
							        }catch (Exception e) {
							        }
							        try {
                                        fout.close();
                                    } catch (Exception e) {
                                    }
							    }
							}
						}
					} catch( Exception ex) {
						ex.printStackTrace();
					}
					
					//Calcula período para o próximo ciclo
					double cpuAvg = getAverageValue( instantCPUUse);
					double memAvg = getAverageValue( instantMemoryUse);

					long sleepTime = PROCESSES_NORMAL_INTERVAL;
					if (cpuAvg>= CPU_OVERLOAD_MARK || memAvg>= MEMORY_OVERLOAD_MARK) {
						sleepTime = PROCESSES_OVERLOAD_INTERVAL;
					}
					
					Thread.sleep( sleepTime);
				}
			} catch( Exception ex) {
				ex.printStackTrace();	
			} finally {
                System.out.println( Thread.currentThread().getName() + " stopped.");
            }
		}
	}
	
    /**
     * Samples the stack of each active, filtered operation every LONG_OP_SAMPLING_INTERVAL ms. It
     * also closes operations whose thread has died or terminated.
     */
    private class LongOperationsMonitorTask implements Runnable {
        public void run() {
            try {
                ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

                // Only the first failure in a run of consecutive failures is printed; a successful
                // pass re-enables printing.
                boolean logError = true;
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // When the map is empty, the task blocks on the condition until
                        // registryThread signals. The do-while re-checks emptiness under the lock,
                        // so a wake-up with nothing added waits again.
                        if (monitoredOperations.isEmpty()) {
                            try {
                                monitoringLock.lock();
                                do {
                                    workAvalaibleCondition.await();
                                } while (monitoredOperations.isEmpty());
                            } finally {
                                monitoringLock.unlock();
                            }
                        }
                        
                        // Iterating a copy lets the dumper remove entries at the same time without
                        // disturbing this pass.
                        Collection<MonitoredOperation> monitoredOpLocalCopy = new ArrayList<MonitoredOperation>( monitoredOperations.values());
                        
                        long now = System.currentTimeMillis();
                        if (monitoredOpLocalCopy!=null && !monitoredOpLocalCopy.isEmpty()) {
                            for (MonitoredOperation mop : monitoredOpLocalCopy) {
                                // An owner thread that is no longer alive ends the operation as
                                // FINALIZED; the dumper writes it out and removes it later.
                                if (!mop.ownerThread.isAlive()) {
                                    mop.disable();
                                    mop.finalStatus = MonitoredOperation.FinalStatus.FINALIZED;
                                    continue; 
                                }
                                // Sampling requires three things: the operation is still active,
                                // it passes the service filter, and it is younger than the stop
                                // limit. Operations that fail the filter never get samples, so
                                // dumpOperation never writes them.
                                if (mop.active.get() && isFiltered( mop) && (now - mop.startTime) <= LONG_OP_STOP_MONITORING_AFTER) {
                                    long samplingStart = System.nanoTime();
                                    // Integer.MAX_VALUE asks for the whole stack, which
                                    // mergeSamples needs to build paths down from the outermost
                                    // frame.
                                    ThreadInfo threadInfo = threadMXBean.getThreadInfo( mop.tid, Integer.MAX_VALUE);
                                    // A sample is taken only while the thread with this id still
                                    // has the owner's name.
                                    if (threadInfo != null && threadInfo.getThreadName().equals( mop.ownerThread.getName())) {
                                        if (threadInfo.getThreadState().equals( Thread.State.TERMINATED)) {
                                            mop.disable();
                                            mop.finalStatus = MonitoredOperation.FinalStatus.FINALIZED;
                                        } else {
                                            ThreadSampleItem tsi = new ThreadSampleItem();
                                            tsi.stackState = threadInfo.getStackTrace();
                                            mop.nbrOfSamples++;
                                            tsi.timeAmount = 0;
                                            // The first sample is credited with 0 ms; each later
                                            // one gets the wall time since the previous sample,
                                            // about 100 ms with the default interval.
                                            if (mop.lastSample > 0) {
                                                tsi.timeAmount = now - mop.lastSample;
                                            }
                                            mop.lastSample = now;
    
                                            // Appending under the list's lock keeps it consistent
                                            // with the dumper's copy-and-clear.
                                            synchronized (mop.samples) {
                                                mop.samples.add(tsi);
                                            }
                                        }
                                    }
    
                                    // The sampling cost is added even when no sample was taken,
                                    // for example when the thread name did not match.
                                    mop.samplingOverhead += (System.nanoTime() - samplingStart);
                                }
                            }
                        }

                        logError = true;
                    } catch (Exception e) {
                        if (logError) {
                            e.printStackTrace();
                            logError = false;
                        }
                    }
                    Thread.sleep( LONG_OP_SAMPLING_INTERVAL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                System.out.println( Thread.currentThread().getName() + " stopped.");
            }
        }
        
        /**
         * Accepts only "http" operations whose "service-name" property appears in
         * monitoredServices; every other type, including "general" and "job", is rejected.
         */
        private boolean isFiltered( MonitoredOperation mop) {
            if ("http".equals( mop.type)) {
                String serviceName = (String) mop.opProperties.get("service-name");
                if (serviceName!=null && monitoredServices.contains( serviceName)) {
                    return true;
                }
            } 
            return false;
        }
    }
	
	/**
	 * Every LONG_OP_DUMPER_CYCLE_INTERVAL ms, merges fresh samples into each operation's tree,
	 * dumps long-running operations periodically, and gives finished or timed-out ones a final
	 * dump before removing them.
	 */
	private class LongOperationsDumperTask implements Runnable {
	    /**
	     * Holds the index file for the current hour. It stays open across cycles and is swapped in
	     * dumpOperation when the hour changes.
	     */
	    private RandomAccessFile indexDumpFile;
	    private String curTimeWindow;
	    /**
	     * Produces the hour window of the index file name; it is used only by this thread.
	     */
	    SimpleDateFormat hourFormat = new SimpleDateFormat( "yyyyMMddHH");
	    
        public void run() {
            try {
               boolean logError = true;
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        if (!monitoredOperations.isEmpty()) {
                            Collection<MonitoredOperation> monitoredOpLocalCopy = new ArrayList<MonitoredOperation>( monitoredOperations.values());
                            
                            long now = System.currentTimeMillis();
                            if (!monitoredOpLocalCopy.isEmpty()) {
                                Collection<MonitoredOperation> toRemove = null;
                                for (MonitoredOperation mOp : monitoredOpLocalCopy) {
                                    List<ThreadSampleItem> samples = null;
                                    // Samples are drained under the list's lock and merged outside
                                    // it, so the sampler is blocked only for the copy.
                                    synchronized (mOp.samples) {
                                        if (mOp.samples!=null && !mOp.samples.isEmpty()) {
                                            samples = new ArrayList<SnkFlightRecorder.ThreadSampleItem>( mOp.samples);
                                            mOp.samples.clear();
                                        }
                                    }
                                    
                                    if (samples!=null) {
                                        mergeSamples( mOp, samples);
                                    }
                                    
                                    // Each operation takes one of three outcomes. An inactive one
                                    // is queued for removal. One past the stop limit is disabled
                                    // as TIME_LIMIT and queued. Otherwise it is dumped if older
                                    // than the start delay and not dumped within the interval;
                                    // with the defaults, an operation 45 s old and last dumped 12
                                    // s ago is dumped.
                                    if (!mOp.active.get()) {
                                        //A operação com o amostrador já desativado
                                        if (toRemove==null) {
                                            toRemove = new ArrayList<SnkFlightRecorder.MonitoredOperation>();
                                        }
                                        toRemove.add( mOp);
                                    } else if ((now - mOp.startTime) > LONG_OP_STOP_MONITORING_AFTER) {
                                        //A operação eh considerada terminada  
                                        if (toRemove==null) {
                                            toRemove = new ArrayList<SnkFlightRecorder.MonitoredOperation>();
                                        }
                                        toRemove.add( mOp);
                                        mOp.disable();
                                        mOp.finalStatus = MonitoredOperation.FinalStatus.TIME_LIMIT;
                                    } else 
                                        if ((now - mOp.startTime) > LONG_OP_START_DUMP_AFTER && (now - mOp.lastDump) > LONG_OP_DUMP_INTERVAL) {
                                        //Dumpeia mas deixa monitorando  
                                        dumpOperation( mOp, now);
                                    }
                                    
                                    // Yields between operations so the dumper does not hold the
                                    // CPU while other threads run.
                                    Thread.yield();
                                }
                                
                                // Every removed operation is dumped one last time first, so its
                                // final status and full tree reach disk before it disappears from
                                // both maps.
                                if (toRemove!=null) {
                                    for (MonitoredOperation mop : toRemove) {
                                        //Força um dump final antes de remover a entrada
                                        dumpOperation( mop, now);
                                        Thread.yield();
                                    }

                                    for (MonitoredOperation mop : toRemove) {
                                        monitoredOperations.remove( mop.opId);
                                    }

                                    for (MonitoredOperation mop : toRemove) {
                                        // Rebuilds the key from the name and id captured at
                                        // registration, matching the key registryThread stored.
                                        operationsByThread.remove( mop.tname + ":" + mop.tid);
                                    }
                                }
                            }
                        }
                        
                        logError = true;
                    } catch (Exception e) {
                        if (logError) {
                            e.printStackTrace();
                            logError = false;
                        }
                    }
                    
                    Thread.sleep( LONG_OP_DUMPER_CYCLE_INTERVAL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // On exit, the open index file is synced and closed, and any errors from that are
                // ignored.
                if (indexDumpFile!=null) {
                    try {
                        indexDumpFile.getFD().sync();
                    } catch (Exception e) {
                    }
                    try {
                        indexDumpFile.close();
                    } catch (Exception e) {
                    }
                }
                System.out.println( Thread.currentThread().getName() + " stopped.");
            }
        }
        
        /**
         * Writes the operation's header, database wait, properties and call tree to its .sam file,
         * then appends one record to the hourly index. An operation is skipped while its elapsed
         * time is below LONG_OP_MIN_TIME_ELAPSED or nothing has been merged yet.
         */
        private void dumpOperation( MonitoredOperation mop, long now) throws Exception {
            // For a finished operation, elapsed time stops at endTime; for example, one that ended
            // 8000 ms after starting reports 8000 no matter when it is dumped.
            long elapsedTime = (mop.active.get() ? now : mop.endTime.get()) - mop.startTime; 
            if (elapsedTime >= LONG_OP_MIN_TIME_ELAPSED && mop.hasSamples()) {
                // Set only when a dump really happens, so a skipped operation is tried again on
                // the next cycle.
                mop.lastDump = System.currentTimeMillis();
                if (mop.dumpFile==null) {
                    mop.dumpFile = new File(tlongOpWorkFolder, mop.opId + ".sam");
                    mop.dumpFile.createNewFile();
                }
                
                FileOutputStream fout=null;
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss");
                    // Opening a FileOutputStream truncates the file, so each dump replaces the
                    // previous content rather than adding to it.
                    fout = new FileOutputStream(mop.dumpFile);
                    PrintWriter pw = new PrintWriter(fout);
                    pw.println( "Thread: " + mop.tname + " (" + mop.tid + ")");
                    pw.println( "Operation ID: " + mop.opId);
                    pw.println( "Type: " + mop.type);
                    pw.println( "Start: " + sdf.format( new Date( mop.startTime)));
                    pw.println( "Elapsed time: " + elapsedTime + " ms");
                    pw.println( "Total samples: " + mop.nbrOfSamples);
                    pw.println( "Overhead: " + (mop.samplingOverhead / 1000000L) + " ms");
                    pw.println( "Active: " + mop.active.get());
                    pw.println( "Final status: " + mop.finalStatus);
                    
                 
                    //DBWAIT
                    DatabaseStatistics dbStats = mop.dbStats;
                    long dbTotalTime =0;
                    // filled becomes true when the first JDBC message arrives for this operation;
                    // without one, the database section is left out and dbTotalTime stays 0 in the
                    // index.
                    if (dbStats.filled) {
                        // The data-source wait is printed but not counted in the total. For
                        // example, a total of 3000 ms over an elapsed time of 12000 ms prints
                        // 25.00%.
                        dbTotalTime = dbStats.queryTime + dbStats.dmlTime + dbStats.metaTime + dbStats.procCallTime + dbStats.prepareTime;
                        BigDecimal perc = BigDecimal.valueOf((double)dbTotalTime/(double)elapsedTime * 100.0).setScale( 2, RoundingMode.HALF_UP);
                        pw.println( "database wait (ms):");
                        pw.println( "\tQuery: " + dbStats.queryTime);
                        pw.println( "\tDML: " + dbStats.dmlTime);
                        pw.println( "\tProc call: " + dbStats.procCallTime);
                        pw.println( "\tMetadata: " + dbStats.metaTime);
                        pw.println( "\tPrepare: " + dbStats.prepareTime);
                        pw.println( "\tDs wait: " + dbStats.dsWait);
                        pw.println( "\tTotal: " + dbTotalTime + " (" + perc  + "% of elapsed time) ");
                        
                        //KEYGEN
                        if (!dbStats.keygenTime.isEmpty()) {
                            pw.println( "keygen (ms):");
                            for (Map.Entry<String, AtomicLong> entry : dbStats.keygenTime.entrySet()) {
                                pw.println( "\t" + entry.getKey() + ": " + entry.getValue());
                            }
                        }
                    }
                    
                    //EXTRA INFO
                    pw.println( "\nProperties: " + mop.opProperties.size());
                    if (!mop.opProperties.isEmpty()) {
                        for (Map.Entry<String, Object> entry : mop.opProperties.entrySet()) {
                            pw.println( "\t" + entry.getKey() + ": [" + entry.getValue()+ "]");
                        }
                    }
                    
                    //SAMPLING
                    pw.println( "\nSampling: ");
                    pw.println( mop.dumpSamples());
                    pw.flush();
                    // Closing the PrintWriter also closes fout; the flush and close in finally
                    // then only guard the error paths.
                    pw.close();
                    
                    //INDEX
                    String curTime = hourFormat.format( new Date());
                    // When the hour has changed since the index was opened, the old index is
                    // synced and closed so that a new file is started below.
                    if (indexDumpFile!=null && !curTime.equals(curTimeWindow)) {
                        //Fecha o indice dump para mudar de janela
                        indexDumpFile.getFD().sync();
                        indexDumpFile.close();
                        indexDumpFile = null;
                    }
                    
                    if (indexDumpFile==null) {
                        curTimeWindow = curTime;
                        File idxFolder = new File(tlongOpWorkFolder, "index");
                        idxFolder.mkdirs();
                        File f = new File( idxFolder, curTime + ".idx");
                        f.createNewFile();
                        indexDumpFile = new RandomAccessFile( f, "rw");
                    }

                    // An index record holds four writeUTF strings (id, thread name, description or
                    // "none", type), then three longs (start, elapsed, database total) and one int
                    // user id, with -1 when unknown. Readers must use this exact order.
                    String opDescription = (String) mop.opProperties.get("@op.description");
                    Number userId = (Number) mop.opProperties.get("@op.userid");
                    indexDumpFile.seek( indexDumpFile.length());
                    indexDumpFile.writeUTF( mop.opId);
                    indexDumpFile.writeUTF( mop.tname);
                    indexDumpFile.writeUTF( opDescription!=null ? opDescription : "none");
                    indexDumpFile.writeUTF( mop.type);
                    indexDumpFile.writeLong( mop.startTime);
                    indexDumpFile.writeLong( elapsedTime);
                    indexDumpFile.writeLong( dbTotalTime);
                    indexDumpFile.writeInt( userId!=null ? userId.intValue() : -1);
                    indexDumpFile.getFD().sync();
                } finally {
                    if (fout!=null) {
                        try {
                            fout.flush();
                        }catch (Exception e) {
                        }
                        try {
                            fout.close();
                        } catch (Exception e) {
                        }
                    }
                }
                
                
            }
        }

        /**
         * Turns each raw stack into a path from the outermost frame down to the top frame, adding
         * one sample and the sample's time to every node on the path.
         */
        private void mergeSamples(MonitoredOperation mop, Collection<ThreadSampleItem> samples) {
            for (ThreadSampleItem tsi : samples) {
                StackTraceElement[] ste = tsi.stackState;
                int itemIdx = ste.length - 1;
                // The root is named after the outermost frame of the first merged sample; later
                // samples are counted into the same root whatever their outermost frame.
                if (mop.profileRootItem == null) {
                    mop.profileRootItem = new MethodProfileItem();
                    mop.profileRootItem.name = MethodProfileItem.buildItemDescription(ste[itemIdx], 0);
                }
                mop.profileRootItem.time += tsi.timeAmount;
                mop.profileRootItem.samples += 1;

                MethodProfileItem parent = mop.profileRootItem;
                for (itemIdx = itemIdx - 1; itemIdx >= 0; itemIdx--) {
                    // A node is named after its class and method plus the line of the caller
                    // frame, which is the call site. For the stack [C.c, B.b at 20, A.a at 10],
                    // the path is A.a(0), then B.b(10), then C.c(20), so one method called from
                    // two lines forms two nodes.
                    String name = MethodProfileItem.buildItemDescription(ste[itemIdx], ste[itemIdx + 1].getLineNumber());
                    MethodProfileItem item = parent.children.get(name);
                    if (item == null) {
                        item = new MethodProfileItem();
                        item.name = name;
                        parent.children.put(name, item);
                    }
                    item.samples += 1;
                    item.time += tsi.timeAmount;

                    parent = item;
                }
            }
        }
    }

	/**
	 * Every 10 s, deletes data files whose modification time is older than each task's retention
	 * limit, scanning only the folders of tasks that were started.
	 */
	private class HistoryCleanerTask implements Runnable {
		public void run() {
			try {
				while (true) {
					if (Thread.currentThread().isInterrupted()) {
						break;
					}

					try {

						Calendar c = new GregorianCalendar();
						FileFilter ff = null;
						File[] vfCpu = null;
						File[] vfMem = null;
						File[] vfPrc = null;
						File[] vfLOpsIdx = null;
						File[] vfLOpsDat = null;

						// Accepts a file if its last modification time is at or before the cutoff.
						class FilesOlderThanFilter implements FileFilter {
							private long limit;

							FilesOlderThanFilter(long limit) {
								this.limit = limit;
							}

							public boolean accept(File f) {
								return f.lastModified() <= limit;
							}
						}

						if (cpuWorkFolder!=null && memWorkFolder!=null) {
    						// The cutoff is now minus the CPU/memory retention in hours.
    						c.add(Calendar.HOUR_OF_DAY, -CPU_MEM_MAX_AGE_HOURS);
    						ff = new FilesOlderThanFilter(c.getTimeInMillis());
    						vfCpu = cpuWorkFolder.listFiles(ff);
    						vfMem = memWorkFolder.listFiles(ff);
						}
						
						if (tdumpWorkFolder!=null) {
    						// Each folder starts from a fresh calendar, so the cutoffs do not
    						// accumulate.
    						c = new GregorianCalendar();
    						// Fractional hours become whole minutes, truncated; for example, 6
    						// gives -360 minutes and 1.5 gives -90.
    						c.add(Calendar.MINUTE, (int) -(PROCESSES_MAX_AGE_HOURS * 60.0));
    						ff = new FilesOlderThanFilter(c.getTimeInMillis());
    						vfPrc = tdumpWorkFolder.listFiles(ff);
						}
						
						if (tlongOpWorkFolder!=null) {
						    c = new GregorianCalendar();
                            c.add(Calendar.HOUR_OF_DAY, -LONG_OP_MAX_AGE_HOURS);
                            ff = new FilesOlderThanFilter(c.getTimeInMillis());
                            // listFiles returns null while the index folder does not exist yet;
                            // that null is replaced with an empty array below.
                            vfLOpsIdx = new File( tlongOpWorkFolder, "index").listFiles(ff);
                            // This listing also contains the "index" directory itself, which the
                            // isFile test below skips.
                            vfLOpsDat = tlongOpWorkFolder.listFiles(ff);
                        }

						if (vfCpu == null) {
							vfCpu = new File[] {};
						}
						if (vfMem == null) {
							vfMem = new File[] {};
						}
						if (vfPrc == null) {
							vfPrc = new File[] {};
						}
						if (vfLOpsIdx == null) {
						    vfLOpsIdx = new File[] {};
						}
						if (vfLOpsDat == null) {
                            vfLOpsDat = new File[] {};
						}

						if (vfCpu.length + vfMem.length + vfPrc.length + vfLOpsIdx.length + vfLOpsDat.length > 0) {
							List<File> vAll = new ArrayList<File>();
							vAll.addAll( Arrays.asList(vfCpu));
							vAll.addAll( Arrays.asList(vfMem));
							vAll.addAll( Arrays.asList(vfPrc));
                            vAll.addAll( Arrays.asList(vfLOpsIdx));
                            vAll.addAll( Arrays.asList(vfLOpsDat));
							
							for (File f : vAll) {
								// Directories and files that have vanished since the listing are
								// skipped instead of being deleted.
								if (!f.exists() || !f.isFile()) {
	                                continue;
								}
								if (!f.delete()) {
									log("Não foi possível remover arquivo do historico: " + f.toString());
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					Thread.sleep(10000l);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				System.out.println( Thread.currentThread().getName() + " stopped.");
			}
		}
	}    

    /**
     * Holds one raw stack sample and the wall time credited to it, which is 0 for an operation's
     * first sample.
     */
    private static class ThreadSampleItem {
        private long timeAmount;
        private StackTraceElement[] stackState;
    }

	/**
	 * A node in the merged call tree. Children are keyed by their description, so repeated samples
	 * along the same path add to existing nodes. Only the dumper thread builds the tree, and the
	 * dumper and the other dump writers read it.
	 */
	private static class MethodProfileItem {
	    private String name;
	    private Map<String, MethodProfileItem> children = new HashMap<String, SnkFlightRecorder.MethodProfileItem>();
	    private int samples;
	    private long time;
	    
	    /**
	     * Builds "class.method(line)", where line is the caller's line number, or 0 for the root.
	     */
	    private static String buildItemDescription(StackTraceElement ste, int parentLine) {
            StringBuilder buf = new StringBuilder();
            buf.append(ste.getClassName());
            buf.append( ".");
            buf.append( ste.getMethodName());
            buf.append( "(").append( parentLine).append( ")");
            return buf.toString();
        }
	}

	/**
	 * Accumulates the database time of one operation per category. The receiver adds to these
	 * fields on the operation's own thread, and dumpOperation reads them on the dumper thread.
	 */
	private static class DatabaseStatistics {
        private int queryTime;
        private int metaTime;
        private int dmlTime;
        private int procCallTime;
        private int dsWait;
        private int prepareTime;
        private boolean filled;
        private Map<String, AtomicLong> keygenTime= new ConcurrentHashMap<String, AtomicLong>();
    }
	
	/**
	 * Attributes each JDBC statistic to thisOperation, so a message counts only when receive runs
	 * on a thread that has a registered operation.
	 */
	private class DatabaseStatisticsMessageReceiver implements MessageReceiver {
        @Override
        public void receive(Message msg) {
            MonitoredOperation mop = thisOperation.get();
            if (mop!=null) {
                DatabaseStatistics dbi = mop.dbStats;
                // Marking the statistics filled on any message makes dumpOperation print the
                // database section even if only keygen times arrived.
                dbi.filled=true;
                // Keygen messages carry a map with "table" and "time" and are summed per table;
                // every other topic carries a bare Long that is added to its own field.
                if ("jdbc.statistics.keygen".equals( msg.getId())) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> msgData = (Map<String, Object>) msg.getData();
                    String tname = (String) msgData.get("table");
                    Number n = (Number) msgData.get("time");
                    AtomicLong t = dbi.keygenTime.get( tname);
                    if (t==null) {
                        // The first time seen for a table creates its counter; later times are
                        // added to it atomically.
                        dbi.keygenTime.put(tname, t= new AtomicLong(n.longValue()));
                    } else {
                        t.addAndGet( n.longValue());
                    }
                } else {
                    long time = ((Long)msg.getData()).longValue();
                    if ("jdbc.statistics.query".equals( msg.getId())) {
                        dbi.queryTime += time;
                    } else if ("jdbc.statistics.dml".equals( msg.getId())) {
                        dbi.dmlTime += time;
                    } else if ("jdbc.statistics.metadata".equals( msg.getId())) {
                        dbi.metaTime += time;
                    } else if ("jdbc.statistics.proc_call".equals( msg.getId())) {
                        dbi.procCallTime += time;
                    } else if ("jdbc.statistics.ds.wait".equals( msg.getId())) {
                        // The data-source wait has its own field and stays out of the total
                        // printed in dumpOperation.
                        dbi.dsWait += time;
                    } else if ("jdbc.statistics.prepare".equals( msg.getId())) {
                        dbi.prepareTime += time;
                    }
                }
            }
        }
    }
	
	/**
	 * Answers a request for the calling thread's operation properties with a "name: value" text,
	 * one line per property sorted by name. It replies only when the sender is a Message.Result.
	 */
	private class OperationInfoMessageReceiver implements MessageReceiver {
        @Override
        public void receive(Message msg) {
            if ("request.operation.info".equals( msg.getId())) {
                MonitoredOperation mop = thisOperation.get();
                if (mop!=null && (msg.getSender() instanceof Message.Result)) {
                    Map<String, Object> prop = null;
                    if (!mop.opProperties.isEmpty()) {
                        // Copying into a TreeMap orders the lines by property name.
                        prop = new TreeMap<String, Object>( mop.opProperties);
                    }
                    if (prop!=null) {
                        //Monta o buffer a ser enviado 
                        StringBuffer buf = new StringBuffer();
                        for (Map.Entry<String, Object> entry : prop.entrySet()) {
                           String name = entry.getKey();
                           // Properties whose names start with "!" are left out, as is the user
                           // id.
                           if (!name.startsWith( "!") && !name.equals("@op.userid")) {
                               if (buf.length() > 0) {
                                   buf.append( "\n");
                               }
                               buf.append( name).append( ": ").append( entry.getValue());
                           }
                        }
                        // An empty text is never sent, so a request for an operation whose
                        // properties are all excluded gets no reply.
                        if (buf.length() > 0) {
                            ((Message.Result)msg.getSender()).send( buf.toString());
                        }
                    }
                }
            }
        }
	}
	
	/**
	 * Starts monitoring under the user's home folder and keeps a busy thread running, waiting up
	 * to 60 s for it so the tasks have time to write. That thread never registers an operation.
	 */
	public static void main( String[] s) {
		SnkFlightRecorder.startMonitoring( new File( System.getProperty("user.home")));
		
		Thread t = new Thread( new Runnable() {
            public void run() {
                while (true) {
                    char[] v = new char[1024];
                    try {
                        Thread.sleep( (long) ((double)1000.0 * Math.random()));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                
            }
        });
		
		t.start();
		
		try {
            t.join( 60000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
	}
	
}
