/*
 * Records a JVM's behaviour to disk while the sysmon.active property is true. It writes heap and
 * CPU load samples into hourly binary files, periodic full thread dumps, and stack-sampled
 * profiles of operations that worker threads register around their work. startMonitoring builds
 * the single instance; if monitoring is active, startTasks subscribes message receivers for JDBC
 * timings and info requests, creates a timestamped work folder with cpu, mem, tdump and tlong_ops
 * subfolders, and launches five daemon threads. A worker calls registryThread before an operation
 * and unregistryThread after it; a thread-local id ties those calls to monitoredOperations, which
 * a sampler thread fills with stacks and a dumper thread drains into call trees and files. The
 * CPU/memory thread fills rolling arrays whose averages set the thread dumper's sleep interval,
 * and a cleaner thread deletes files past their configured ages.
 */
package br.com.meldaria.modelcore.monitoring;

import br.com.meldaria.skw.environment.utils.FileUtil;

import com.meldaria.util.message.Message;
import com.meldaria.util.message.Message.Result;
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
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class SnkFlightRecorder {

	/**
	 * Pattern used both to name this run's work folder and to parse existing folder names when old
	 * ones are pruned; underscores separate the time fields instead of colons.
	 */
	private static final String FOLDER_DATEFORMAT = "yyyy-MM-dd'T'HH'_'mm'_'ss"; 
	
	/**
	 * Parent directory under which a "sysmon" folder holds one work folder per start.
	 */
	private File baseFolder;
	/**
	 * This run's work folder and its subfolders are assigned only by startTasks, so they stay null
	 * when monitoring is inactive.
	 */
	private File workFolder;
	private File cpuWorkFolder;
	private File memWorkFolder;
	private File tdumpWorkFolder;
	private File tlongOpWorkFolder;
	
	/**
	 * Settings parsed once from system properties at class initialization; a non-numeric value
	 * makes the parse throw and class initialization fail. Intervals are in milliseconds and max
	 * ages in hours. When SYSMON_ACTIVE is false, startMonitoring starts no task and every public
	 * operation method returns without doing anything.
	 */
	private static boolean SYSMON_ACTIVE = Boolean.parseBoolean(System.getProperty("sysmon.active", "false"));
	private static long CPU_MEM_INTERVAL = Long.parseLong(System.getProperty("sysmon.cpumem.interval", "5000"));
	private static long PROCESSES_NORMAL_INTERVAL = Long.parseLong(System.getProperty("sysmon.processes.interval.normal", "60000"));
	private static long PROCESSES_OVERLOAD_INTERVAL = Long.parseLong(System.getProperty("sysmon.processes.interval.overload", "60000"));
	private static int CPU_MEM_MAX_AGE_HOURS = Integer.parseInt(System.getProperty("sysmon.cpumem.maxage.hours", "24"));
	/**
	 * A double so fractional hours work; the cleaner converts it to whole minutes, e.g. 6 gives
	 * 360 and 1.5 gives 90.
	 */
	private static double PROCESSES_MAX_AGE_HOURS = Double.parseDouble(System.getProperty("sysmon.processes.maxage.hours", "6"));
	/**
	 * Both marks are compared by ThreadsMonitor against the averages of the rolling arrays to pick
	 * its sleep interval.
	 */
	private static double MEMORY_OVERLOAD_MARK = Double.parseDouble(System.getProperty("sysmon.mem.overload.mark", "0.95"));
	private static double CPU_OVERLOAD_MARK = Double.parseDouble(System.getProperty("sysmon.cpu.overload.mark", "0.8"));
	/**
	 * Number of recent samples kept per rolling array; at the default 5000 ms interval, 20 samples
	 * cover about 100 seconds.
	 */
	private static int INSTANT_AVG_SIZE = Integer.parseInt(System.getProperty("sysmon.average.intervals", "20"));
	
	/**
	 * With the defaults, operations shorter than 5 s are not written, dumping starts at 30 s and
	 * repeats every 10 s, monitoring stops at 10 minutes, stacks are sampled every 100 ms and the
	 * dumper cycles every 3 s.
	 */
	private static long LONG_OP_MIN_TIME_ELAPSED = Long.parseLong(System.getProperty("sysmon.long_op.min.time", "5000"));
	private static long LONG_OP_START_DUMP_AFTER = Long.parseLong(System.getProperty("sysmon.long_op.start.dump.after", "30000"));
	private static long LONG_OP_DUMP_INTERVAL = Long.parseLong(System.getProperty("sysmon.long_op.dump.interval", "10000"));
	private static long LONG_OP_STOP_MONITORING_AFTER = Long.parseLong(System.getProperty("sysmon.long_op.stop.monitoring.after", "600000"));
	private static long LONG_OP_SAMPLING_INTERVAL = Long.parseLong(System.getProperty("sysmon.long_op.sampling.interval", "100"));
	private static long LONG_OP_DUMPER_CYCLE_INTERVAL = Long.parseLong(System.getProperty("sysmon.long_op.dumper.cycle.interval", "3000"));
	private static int LONG_OP_MAX_AGE_HOURS = Integer.parseInt(System.getProperty("sysmon.long_op.maxage.hours", "48"));
	
	/**
	 * clearObsoleteWorkFolders keeps only this many existing folders before the new one is
	 * created, so with the default 2 there are at most three after a start.
	 */
	private static final int WORKFOLDER_QTD_MANTIDA = Integer.parseInt(System.getProperty("sysmon.workfolders.to.keep", "2"));
	
	/**
	 * Rolling windows of the latest heap percentage and process CPU load, newest at index 0; slots
	 * stay null until filled. They are written by MemoryCPUMonitor and read by ThreadsMonitor,
	 * each access locking the array itself.
	 */
	private Double[] instantMemoryUse = new Double[INSTANT_AVG_SIZE];
	private Double[] instantCPUUse = new Double[INSTANT_AVG_SIZE];
	/**
	 * Live operations keyed by operation id. The lock on this map guards it and is also the
	 * monitor the sampler and dumper wait on until an operation is registered.
	 */
	private Map<String, MonitoredOperation> monitoredOperations = new HashMap<String, MonitoredOperation>();
	/**
	 * Per-operation JDBC timing totals keyed by operation id. DatabaseStatisticsMessageReceiver
	 * fills it and the dumper removes entries together with their operations.
	 */
	private Map<String, DatabaseStatistics> dbStatistics = new HashMap<String, DatabaseStatistics>();
	private DatabaseStatisticsMessageReceiver dbStats;
	private OperationInfoMessageReceiver opInfoMessageRequest;
	/**
	 * The same operations keyed "threadName:threadId", so the thread dump can show which operation
	 * each thread is running.
	 */
	private Map<String, MonitoredOperation> operationsByThread = Collections.synchronizedMap(new HashMap<String, MonitoredOperation>());
	
	/**
	 * Name of the platform operating-system MBean, queried for ProcessCpuLoad and SystemCpuLoad;
	 * it stays null if the name cannot be built.
	 */
	private static ObjectName operatingSystemMBeanName;
	static {
		try {
			operatingSystemMBeanName = new ObjectName("java.lang:type=OperatingSystem");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Operation id of the calling thread. registryThread sets it, the property methods and message
	 * receivers read it on that same thread, and unregistryThread clears it.
	 */
	private static ThreadLocal<String> thisOperationID = new ThreadLocal<String>();
	/**
	 * Assigned once by startMonitoring; getSingleton returns null before that.
	 */
	private static SnkFlightRecorder singleton = null; 
  
	/**
	 * Only stores the folder; nothing is created on disk until startTasks runs.
	 */
	private SnkFlightRecorder(File baseFolder) {
		this.baseFolder = baseFolder;
	}
	
	/**
	 * Inicia o monitoramento do JVM Server
	 */
	public static synchronized void startMonitoring(File baseFolder) {
		// Synchronized, so concurrent first calls create one instance; later calls keep the first
		// baseFolder and do not start the tasks again.
		if (singleton == null) {
			singleton = new SnkFlightRecorder(baseFolder);
			if (SYSMON_ACTIVE) {
				singleton.startTasks();
			}
		}
	}
	
	/**
	 * Not synchronized; callers before startMonitoring get null.
	 */
	public static SnkFlightRecorder getSingleton() {
		return singleton;
	}
	
	/**
	 * Estrutura para monitorar execuções demoradas iniciadas pelo Thread de trabalho.
	 */
	static class MonitoredOperation {
		/**
		 * Key in monitoredOperations and dbStatistics, and the base name of the .sam dump file.
		 */
		private String opId; 
		/**
		 * Thread id used by the sampler to fetch this thread's ThreadInfo.
		 */
		private long tid;
		private long startTime;
		private long endTime;
		/**
		 * Time of the previous stack sample; 0 before the first, so the first sample is credited
		 * with no time.
		 */
		private long lastSample;
		/**
		 * Nanoseconds spent taking samples; the dump divides by 1,000,000 to report milliseconds.
		 */
		private long samplingOverhead;
		/**
		 * Pending raw samples. The sampler appends and the dumper copies and clears them, both
		 * holding the list's lock, then merges them into profileRootItem.
		 */
		private List<ThreadSampleItem> samples = new ArrayList<ThreadSampleItem>();
		/**
		 * Cleared by disable, which runs on unregistry, when the sampler sees a terminated thread,
		 * or when the dumper hits the time limit; atomic because several threads read it.
		 */
		private AtomicBoolean active = new AtomicBoolean(true);
		/**
		 * Root of the merged call tree, built and read on the dumper thread.
		 */
		private MethodProfileItem profileRootItem;
		private String type;
		private File dumpFile;
		/**
		 * Time of the last write; starting at 0 lets the first periodic dump happen as soon as the
		 * start-dump delay has passed.
		 */
		private long lastDump;
		/**
		 * Null while the operation runs; set to one of the FinalStatus strings when it ends.
		 */
		private String finalStatus;
		/**
		 * Sample count incremented by the sampler and used as the denominator for the percentages
		 * in dumpSamples.
		 */
		private int nbrOfSamples;
		/**
		 * Free-form properties, guarded by their own lock in the property methods and the info
		 * receiver.
		 */
		private Map<String, Object> opProperties = new HashMap<String, Object>();
		/**
		 * Captured from the current thread, so the constructor must run on the monitored thread,
		 * as registryThread does.
		 */
		private String tname;
		
		
		public MonitoredOperation(String opId, long tid, String type) {
			this.opId = opId;
			this.tid = tid;
			// A null type is recorded as "general".
			this.type = (type != null) ? type : "general";
			startTime = System.currentTimeMillis();
			tname = Thread.currentThread().getName();
		}
		
		/**
		 * Stores the end time; afterwards dumpOperation measures elapsed time as endTime minus
		 * startTime instead of up to now.
		 */
		private void disable() {
			active.set(false);
			endTime = System.currentTimeMillis();
		}
		
		/**
		 * Strings written on the dump's "Final status" line: ended by unregistry, thread
		 * terminated, or stopped at the monitoring time limit.
		 */
		private interface FinalStatus {
			String NORMAL = "normal";
			String FINALIZED = "finalized";
			String TIME_LIMIT = "timeup";
		}
		
		/**
		 * Renders the merged call tree as nested <e> elements, or a placeholder text before the
		 * first merge.
		 */
		public String dumpSamples() {
			StringBuilder buf = new StringBuilder();
			
			if (profileRootItem != null) {
				dumpItem(buf, profileRootItem, 0);
			} else {
				buf.append("no sample yet");
			}
			return buf.toString();
		}
		
		private void dumpItem(StringBuilder buf, final MethodProfileItem item, int depth) {
			// Share of all samples that passed through this node, rounded to two decimals; e.g. 37
			// of 200 samples gives 18.50.
			BigDecimal perc = BigDecimal.valueOf(((double)item.samples/(double)nbrOfSamples) * 100.0).setScale(2, RoundingMode.HALF_UP);
			buf.append('\n');
			for (int i = 0; i < depth; i++) {
				buf.append(' ');
			}

			// Attributes are m for the frame description, t for accumulated milliseconds, s for
			// the sample count and p for the percentage; leaves close themselves.
			buf.append("<e m='").append(item.name).append("' t='").append(item.time).append("' s='")
				.append(item.samples).append("' p='").append(perc);
			if (item.children.isEmpty()) {
				buf.append("'/>");
			} else {
				buf.append("'>");
			}
			int nDepth = depth + 1;
			List<MethodProfileItem> children = new ArrayList<MethodProfileItem>(item.children.values());
			// Children are sorted by descending sample count so the busiest paths print first;
			// subtraction works because counts are non-negative.
			Collections.sort(children, new Comparator<MethodProfileItem>() {

				@Override
				public int compare(MethodProfileItem o1, MethodProfileItem o2) {
					return o2.samples - o1.samples;
				}
				
			});
			for (MethodProfileItem child : children) {
				dumpItem(buf, child, nDepth);	
			}
			// Nodes with children get a closing tag on its own line at the same indentation as the
			// opening tag.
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
	 * Adiciona propriedades para a operação atual
	 * @param prop
	 */
	public void addOperationProperty(Map<String, Object> prop) {
		// Merges the map into the properties of the operation registered on the calling thread.
		// Without a registered operation the lookup uses a null key, finds nothing and the call
		// does nothing.
		if (SYSMON_ACTIVE) {
			MonitoredOperation mop = null;
			synchronized (monitoredOperations) {
				mop = monitoredOperations.get(thisOperationID.get());
			}
			if (mop != null) {
				synchronized(mop.opProperties) {
					mop.opProperties.putAll(prop);
				}
			}
		}
	}
	
	/**
	 * Adiciona propriedades para a operação atual
	 * @param props
	 */
	public void addOperationProperty(Object[] props) {
		if (SYSMON_ACTIVE) {
			// Expects alternating key/value pairs and rejects an odd length before the lookup;
			// e.g. {"a", 1, "b", "x"} stores a→1 and b→"x". Keys must be Strings or the cast
			// throws.
			if ((props.length % 2) > 0) {
				throw new IllegalStateException("addOperationProperty deve receber um array com largura par");
			}
			MonitoredOperation mop = null;
			synchronized (monitoredOperations) {
				mop = monitoredOperations.get(thisOperationID.get());
			}
			if (mop != null) {
				synchronized(mop.opProperties) {
					for (int i = 0; i < props.length; i+=2) {
						mop.opProperties.put((String)props[i], props[i+1]);
					}
				}
			}
		}
	}
	
	/**
	 * Calcula o acumulado da propriedade na operação atual
	 * @param props
	 */
	public void incrementOperationProperty(Object[] props) {
		// Sums numbers per key: the first value is stored as given, later ones are added as
		// doubles; e.g. 2 then 3 leaves Double 5.0. A non-Number value already stored under the
		// key makes the cast throw.
		if (SYSMON_ACTIVE) {
			if ((props.length % 2) > 0) {
				throw new IllegalStateException("addOperationProperty deve receber um array com largura par");
			}
			MonitoredOperation mop = null;
			synchronized (monitoredOperations) {
				mop = monitoredOperations.get(thisOperationID.get());
			}
			if (mop != null) {
				synchronized(mop.opProperties) {
					for (int i = 0; i < props.length; i+=2) {
						String key = (String)props[i];
						Number n = (Number)props[i+1];
						Number old = (Number)mop.opProperties.get(key);
						if (old == null) {
							mop.opProperties.put(key, n);
						} else {
							mop.opProperties.put(key, old.doubleValue() + n.doubleValue());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Registra uma thread de monitoramento de operações demoradas
	 */
	public void registryThread() {
		// Uses a random UUID as the operation id.
		registryThread(UUID.randomUUID().toString(), null);
	}
	
	/**
	 * Registra uma thread de monitoramento de operações demoradas
	 */
	public void registryThread(String txId) {
		registryThread(txId, null);
	}	

	/**
	 * Registra uma thread de monitoramento de operações demoradas e define um texto de categoria
	 */
	public void registryThread(String txId, String type) {
		// The operation is created on the current thread and stored under the map lock. notifyAll
		// wakes the sampler and dumper waiting on an empty map. Registering an id already present
		// replaces its entry.
		if (SYSMON_ACTIVE) {
			Thread t = Thread.currentThread();
			MonitoredOperation mop = new MonitoredOperation(txId, t.getId(), type);
			synchronized (monitoredOperations) {
				thisOperationID.set(txId);
				monitoredOperations.put(txId, mop);
				monitoredOperations.notifyAll();	
			}
			// Thread-keyed entry used only to annotate thread dumps; the map is synchronized on
			// its own.
			operationsByThread.put(t.getName() + ":" + t.getId(), mop);
		}
	}
	
	/**
	 * Desregistra uma thread de monitoramento de operações demoradas
	 */
	public void unregistryThread() {
		// Marks the operation as ended normally but leaves it in monitoredOperations; the dumper
		// writes its final dump and removes it on its next cycle.
		if (SYSMON_ACTIVE) {
			synchronized (monitoredOperations) {
				MonitoredOperation mtx = monitoredOperations.get(thisOperationID.get());
				if (mtx != null) {
					mtx.disable();
					mtx.finalStatus = MonitoredOperation.FinalStatus.NORMAL;
				}
			}
			thisOperationID.remove();
			operationsByThread.remove(Thread.currentThread().getName() + ":" + Thread.currentThread().getId());
		}
	}	
	
	private void startTasks() {
		// One receiver gathers all JDBC timing message ids; the other answers requests for the
		// current operation's info.
		dbStats = new DatabaseStatisticsMessageReceiver();
		opInfoMessageRequest = new OperationInfoMessageReceiver();
		MessageBroadcaster.getSingleton().addReceiver("jape", "jdbc.statistics.dml", dbStats);
		MessageBroadcaster.getSingleton().addReceiver("jape", "jdbc.statistics.query", dbStats);
		MessageBroadcaster.getSingleton().addReceiver("jape", "jdbc.statistics.metadata", dbStats);
		MessageBroadcaster.getSingleton().addReceiver("jape", "jdbc.statistics.proc_call", dbStats);
		MessageBroadcaster.getSingleton().addReceiver("jape", "jdbc.statistics.prepare", dbStats);
		MessageBroadcaster.getSingleton().addReceiver("jape", "jdbc.statistics.keygen", dbStats);
		MessageBroadcaster.getSingleton().addReceiver("jape", "jdbc.statistics.ds.wait", dbStats);
		MessageBroadcaster.getSingleton().addReceiver("sysmon", "request.operation.info", opInfoMessageRequest);
		
		final SimpleDateFormat sdf = new SimpleDateFormat(FOLDER_DATEFORMAT);
		
		// Old folders are pruned before the new one exists, so the new folder is not counted among
		// those kept.
		File root = new File(baseFolder, "sysmon");
		clearObsoleteWorkFolders(root, sdf);
		workFolder = new File(root, sdf.format(new Date()));
		workFolder.mkdirs();
		log("Iniciando tarefas de monitoramento. Pasta de dump: " + workFolder.toString());
		
		cpuWorkFolder = new File(workFolder, "cpu");
		cpuWorkFolder.mkdirs();
		memWorkFolder = new File(workFolder, "mem");
		memWorkFolder.mkdirs();
		tdumpWorkFolder = new File(workFolder, "tdump");
		tdumpWorkFolder.mkdirs();
		tlongOpWorkFolder = new File(workFolder, "tlong_ops");
		tlongOpWorkFolder.mkdirs();

		// Daemon threads do not keep the JVM alive; each loops until interrupted.
		Thread tcpu = new Thread(new MemoryCPUMonitor(), "Meldaria Flight Recorder [Mem/CPU]");
		tcpu.setDaemon(true);
		tcpu.start();
		
		Thread tprc = new Thread(new ThreadsMonitor(), "Meldaria Flight Recorder [Threads]");
		tprc.setDaemon(true);
		tprc.start();
		
		Thread tlop = new Thread(new LongOperationsMonitorTask(), "Meldaria Flight Recorder [Long ops monitor]");
		tlop.setDaemon(true);
		tlop.start();

		Thread tlopd = new Thread(new LongOperationsDumperTask(), "Meldaria Flight Recorder [Long ops dumper]");
		tlopd.setDaemon(true);
		tlopd.start();

		Thread tcln = new Thread(new HistoryCleanerTask(), "Meldaria Flight Recorder [Cleaner]");
		tcln.setDaemon(true);
		tcln.start();
	}
	
	//-------------------------------------
	// Tarefa de limpeza dos dumps antigos
	//-------------------------------------
	private class HistoryCleanerTask implements Runnable {

		/**
		 * Every 10 s, deletes files whose last-modified time is at or before a cutoff:
		 * CPU_MEM_MAX_AGE_HOURS for cpu and mem files, PROCESSES_MAX_AGE_HOURS for thread dumps,
		 * LONG_OP_MAX_AGE_HOURS for long-operation index and .sam files. A failed pass is printed
		 * and the loop goes on; an interrupt during sleep ends the thread.
		 */
		@Override
		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						Calendar c = new GregorianCalendar();
						// The cutoff is now minus the age; e.g. at 12:00 with 24 hours it is 12:00
						// of the previous day.
						c.add(Calendar.HOUR_OF_DAY, -CPU_MEM_MAX_AGE_HOURS);
						
						class FilesOlderThanFilter implements FileFilter {
	
							private long limit;
							
							FilesOlderThanFilter(long limit) {
								this.limit = limit;
							}
							
							@Override
							public boolean accept(File f) {
								if (f.lastModified() <= limit) {
									return true;
								} else {
									return false;
								}
							}
						
						}
						FileFilter filter = new FilesOlderThanFilter(c.getTimeInMillis());
						File[] cpuFiles = cpuWorkFolder.listFiles(filter);
						File[] memFiles = memWorkFolder.listFiles(filter);
						
						c = new GregorianCalendar();
						// Converted to minutes and truncated to an int, so 0.01 hours becomes 0
						// minutes.
						c.add(Calendar.MINUTE, (int)-(PROCESSES_MAX_AGE_HOURS * 60.0));
						filter = new FilesOlderThanFilter(c.getTimeInMillis());
						File[] prcFiles = tdumpWorkFolder.listFiles(filter);
						
						c = new GregorianCalendar();
						c.add(Calendar.HOUR_OF_DAY, -LONG_OP_MAX_AGE_HOURS);
						filter = new FilesOlderThanFilter(c.getTimeInMillis());
						// The index folder may not exist yet; listFiles then returns null, which
						// is replaced by an empty array below.
						File[] longOpsIdxFiles = new File(tlongOpWorkFolder, "index").listFiles(filter);
						File[] longOpsDatFiles = tlongOpWorkFolder.listFiles(filter);
						
						if (cpuFiles == null) {
							cpuFiles = new File[0];
						}
						if (memFiles == null) {
							memFiles = new File[0];
						}
						if (prcFiles == null) {
							prcFiles = new File[0];
						}

						if (longOpsIdxFiles == null) {
							longOpsIdxFiles = new File[0];
						}
						if (longOpsDatFiles == null) {
							longOpsDatFiles = new File[0];
						}
						
						if (cpuFiles.length + memFiles.length + prcFiles.length + 
							longOpsIdxFiles.length + longOpsDatFiles.length > 0) {
							
							List<File> allFiles = new ArrayList<File>();
							allFiles.addAll(Arrays.asList(cpuFiles));
							allFiles.addAll(Arrays.asList(memFiles));
							allFiles.addAll(Arrays.asList(prcFiles));
							allFiles.addAll(Arrays.asList(longOpsIdxFiles));
							allFiles.addAll(Arrays.asList(longOpsDatFiles));
							
							for (File f : allFiles) {
								// The isFile check skips directories, such as an old index folder
								// listed with the .sam files.
								if (f.exists() && f.isFile()) {
									if (!f.delete()) {
										log("Não foi possível remover arquivo do historico: " + f.toString());
									}
								}
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					Thread.sleep(10000);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				System.out.println(Thread.currentThread().getName() + " stopped.");
			}
		}
		
	}
	
	//--------------------------------------
	// Estruturas de amostragem das operações demoradas
	//--------------------------------------
	private static class ThreadSampleItem {
		/**
		 * Milliseconds since the previous sample, credited to every frame of this stack when
		 * merged.
		 */
		private long timeAmount;
		private StackTraceElement[] stackState;
		
	}
	
	/**
	 * Node of a sampled call tree, keyed in its parent by method and calling line, with
	 * accumulated sample count and time.
	 */
	static class MethodProfileItem {
		
		private String name;
		private MethodProfileItem() {}
		private Map<String, MethodProfileItem> children = new HashMap<String, MethodProfileItem>();
		int samples;
		private long time;
		

		/**
		 * Builds "Class.method(line)", where line is the caller frame's line number, so one method
		 * called from two lines becomes two nodes; the root uses 0.
		 */
		private static String buildItemDescription(StackTraceElement ste, int parentLine) {
			StringBuilder buf = new StringBuilder();
			buf.append(ste.getClassName());
			buf.append(".");
			buf.append(ste.getMethodName());
			buf.append("(").append(parentLine ).append(")");
			return buf.toString();
		}
	}	
	
	private class LongOperationsDumperTask implements Runnable {

		/**
		 * Append-only binary index for the current hour, kept open across cycles, reopened when
		 * the hour changes, and synced and closed when the thread ends.
		 */
		private RandomAccessFile indexDumpFile;
		private String curTimeWindow;
		SimpleDateFormat hourFormat = new SimpleDateFormat("yyyyMMddHH");
		/**
		 * Each cycle waits until an operation exists, copies the operations and drains each one's
		 * pending samples into its tree. Then an inactive operation gets a final dump and is
		 * removed; one past the monitoring limit is disabled with status timeup, dumped and
		 * removed; any other gets a periodic dump once it is old enough and its dump interval has
		 * passed.
		 */
		@Override
		public void run() {
			try {
				// Only the first of a run of failing cycles is printed; a successful cycle
				// re-enables printing.
				boolean logError = true;
				while (!Thread.currentThread().isInterrupted()) {
					try {
						Collection<MonitoredOperation> monitoredOpLocalCopy = null;
						synchronized (monitoredOperations) {
							// The loop rechecks after each wakeup; wait releases the lock so
							// registryThread can add entries.
							while (monitoredOperations.isEmpty()) {
								monitoredOperations.wait();
							}
							monitoredOpLocalCopy = new ArrayList<MonitoredOperation>(monitoredOperations.values());
						}
						long now = System.currentTimeMillis();						
						if (monitoredOpLocalCopy != null && !monitoredOpLocalCopy.isEmpty()) {
							Collection<MonitoredOperation> toRemove = null;
							for (MonitoredOperation mOp : monitoredOpLocalCopy) {
								List<ThreadSampleItem> samples = null;
								// Copying and clearing under the list lock means samples the
								// sampler adds meanwhile stay for the next cycle instead of being
								// lost.
								synchronized (mOp.samples) {
									if (mOp.samples != null && !mOp.samples.isEmpty()) {
										samples = new ArrayList<SnkFlightRecorder.ThreadSampleItem>(mOp.samples);
										mOp.samples.clear();
									}
								}
								if (samples != null) {
									mergeSamples(mOp, samples);
								}
								if (!mOp.active.get()) {
									if (toRemove == null) {
										toRemove = new ArrayList<SnkFlightRecorder.MonitoredOperation>();
									}
									toRemove.add(mOp);
								} else if (now - mOp.startTime > LONG_OP_STOP_MONITORING_AFTER) {
									if (toRemove == null) {
										toRemove = new ArrayList<SnkFlightRecorder.MonitoredOperation>();
									}
									toRemove.add(mOp);
									
									mOp.disable();
									mOp.finalStatus = MonitoredOperation.FinalStatus.TIME_LIMIT;
								} else if (now - mOp.startTime > LONG_OP_START_DUMP_AFTER && (now - mOp.lastDump) > LONG_OP_DUMP_INTERVAL) {
									dumpOperation(mOp, now);
								}
							}
							// Final dumps are written before removal, so the operation's database
							// statistics are still in dbStatistics when they are printed.
							if (toRemove != null) {
								for (MonitoredOperation mop : toRemove) {
									dumpOperation(mop, now);
								}
								synchronized (monitoredOperations) {
									for (MonitoredOperation mop : toRemove) {
										monitoredOperations.remove(mop.opId);
									}
								}
								synchronized (dbStatistics) {
									for (MonitoredOperation mop : toRemove) {
										dbStatistics.remove(mop.opId);
									}
								} 
								synchronized (operationsByThread) {
									for (MonitoredOperation mop : toRemove) {
										operationsByThread.remove(mop.tname + ":" + mop.tid);
									}
								}
							}
						}
						logError = true;
					} catch(Exception e) {
						if (logError) {
							e.printStackTrace();
							logError = false;
						}
					}
					// An interrupt during this sleep leaves the loop through the outer catch, and
					// the finally block then closes the index.
					Thread.sleep(LONG_OP_DUMPER_CYCLE_INTERVAL);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if (indexDumpFile != null) {
					try {
						indexDumpFile.getFD().sync();
					} catch (Exception e) {}
					try {
						indexDumpFile.close();
					} catch (Exception e) {}
				}
				System.out.println(Thread.currentThread().getName() + " stopped.");
			}
		}

		private void dumpOperation(MonitoredOperation mop, long now) throws Exception {
			
			// Live operations are measured up to now and ended ones up to endTime. Operations
			// below LONG_OP_MIN_TIME_ELAPSED get neither a .sam file nor an index record; e.g. one
			// that ended after 3000 ms with the default 5000.
			long elapsedTime = (mop.active.get()) ? now - mop.startTime : mop.endTime - mop.startTime; 
			if (elapsedTime < LONG_OP_MIN_TIME_ELAPSED) {
				return;
			}
			mop.lastDump = System.currentTimeMillis();
			// One .sam file per operation, created on the first dump. The stream is opened without
			// append, so each dump rewrites the whole file with the current state.
			if (mop.dumpFile == null) {
				mop.dumpFile = new File(SnkFlightRecorder.this.tlongOpWorkFolder, mop.opId + ".sam");
				mop.dumpFile.createNewFile();
			}
			FileOutputStream fout = null;
			try {
				
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				fout = new FileOutputStream(mop.dumpFile);
				PrintWriter pw = new PrintWriter(fout);
				
				pw.println("Thread: " + mop.tname + " (" + mop.tid + ")");
				pw.println("Operation ID: " + mop.opId);
				pw.println("Type: " + mop.type);
				pw.println("Start: " + sdf.format(new Date(mop.startTime)));
				pw.println("Elapsed time: " + elapsedTime + " ms");
				pw.println("Total samples: " + mop.nbrOfSamples);
				pw.println("Overhead: " + (mop.samplingOverhead / 1000000) + " ms");
				pw.println("Active: " + mop.active.get());
				pw.println("Final status: " + mop.finalStatus);
				
				DatabaseStatistics dbStats = null;
				synchronized (dbStatistics) {
					dbStats = dbStatistics.get(mop.opId);
				}
				long dbTotalTime = 0;
				if (dbStats != null) {
					// The total leaves out data source wait and key generation, which are listed
					// separately; e.g. 1500 ms of database time over 6000 ms elapsed prints
					// 25.00%.
					dbTotalTime = dbStats.queryTime + dbStats.dmlTime + dbStats.metaTime + dbStats.procCallTime + 
							dbStats.prepareTime;
					BigDecimal perc = BigDecimal.valueOf(((double)dbTotalTime/(double)elapsedTime) * 100.0).setScale(2, RoundingMode.HALF_UP);
					pw.println("database wait (ms):");
					pw.println("\tQuery: " + dbStats.queryTime);
					pw.println("\tDML: " + dbStats.dmlTime);
					pw.println("\tProc call: " + dbStats.procCallTime);
					pw.println("\tMetadata: " + dbStats.metaTime);
					pw.println("\tPrepare: " + dbStats.prepareTime);
					pw.println("\tDs wait: " + dbStats.dsWait);
					pw.println("\tTotal: " + dbTotalTime + " (" + perc + "% of elapsed time) ");
					
					// Locks the key generation map because the JDBC receiver may be adding to it.
					synchronized (dbStats.keygenTime) {
						if (!dbStats.keygenTime.isEmpty()) {
							pw.println("keygen (ms):");
							for (Entry<String, Number> entry : dbStats.keygenTime.entrySet()) {
								pw.println("\t" + entry.getKey() + ": " + entry.getValue());
							}
						}
					}
				}
				
				pw.println("\nProperties: " + mop.opProperties.size());
				if (!mop.opProperties.isEmpty()) {
					for (Entry<String, Object> entry: mop.opProperties.entrySet()) {
						pw.println("\t" + entry.getKey() + ": [" + entry.getValue() + "]");
					}
				}
				
				pw.println("\nSampling: ");
				pw.println(mop.dumpSamples());
				
				pw.flush();
				pw.close();
				
				// The index rotates hourly: when the yyyyMMddHH key changes, the open file is
				// synced and closed and a new one is opened. Every dump appends a record, so an
				// operation dumped periodically appears several times.
				String curTime = hourFormat.format(new Date());
				if (indexDumpFile != null && !curTime.equals(curTimeWindow)) {
					indexDumpFile.getFD().sync();
					indexDumpFile.close();
					indexDumpFile = null;
				}
				
				if (indexDumpFile == null) {
					curTimeWindow = curTime;
					
					File idxFolder = new File(tlongOpWorkFolder, "index");
					idxFolder.mkdirs();
					
					File f = new File(idxFolder, curTime + ".idx");
					f.createNewFile();
					indexDumpFile = new RandomAccessFile(f, "rw");
				}
				
				// Values set through addOperationProperty under these keys feed the index record;
				// a value of another type makes the cast throw.
				String opDescription = (String)mop.opProperties.get("@op.description");
				Number userId = (Number)mop.opProperties.get("@op.userid");
				
				// Record layout: UTF operation id, thread name, description or "none", type; then
				// long start, elapsed and database time; then an int user id or -1. Readers must
				// use the same order. A sync follows each record.
				indexDumpFile.seek(indexDumpFile.length());
				indexDumpFile.writeUTF(mop.opId);
				indexDumpFile.writeUTF(mop.tname);
				indexDumpFile.writeUTF((opDescription != null) ? opDescription : "none");
				indexDumpFile.writeUTF(mop.type);
				indexDumpFile.writeLong(mop.startTime);
				indexDumpFile.writeLong(elapsedTime);
				indexDumpFile.writeLong(dbTotalTime);
				indexDumpFile.writeInt((userId != null) ? userId.intValue() : -1);
				indexDumpFile.getFD().sync();
				
			} finally {
				// Closes the stream even if writing the index fails; on success the PrintWriter
				// has already closed it.
				if (fout != null) {
					try {
						fout.flush();
					} catch (Exception e) {}
					try {
						fout.close();
					} catch (Exception e) {}
				}
			}
		}

		private void mergeSamples(MonitoredOperation mop, Collection<ThreadSampleItem> samples) {
			// Folds each stack into the tree from its outermost frame, the last array element,
			// inward. Every node on the sample's path gains one sample and its timeAmount; e.g.
			// stack [c, b, a] gives root a, child b named with a's line, then c under b.
			for (ThreadSampleItem tsi: samples) {
				StackTraceElement[] ste = tsi.stackState;
				int itemIdx = ste.length - 1;
				
				// The root is named from the first sample's outermost frame; later samples add to
				// this root whatever their own outermost frame is.
				if (mop.profileRootItem == null) {
					mop.profileRootItem = new MethodProfileItem();
					mop.profileRootItem.name = MethodProfileItem.buildItemDescription(ste[itemIdx], 0);
				}
				
				MethodProfileItem item = mop.profileRootItem;
				item.time +=  tsi.timeAmount;
				item.samples++;

				MethodProfileItem parent = mop.profileRootItem;
				itemIdx--;
				for (; itemIdx >= 0;itemIdx--) {
					
					// A child's name carries the line number of the frame just outside it, the
					// line from which it was called.
					String name = MethodProfileItem.buildItemDescription(ste[itemIdx], ste[itemIdx+1].getLineNumber());
					MethodProfileItem item2 = parent.children.get(name);
					if (item2 == null) {
						item2 = new MethodProfileItem();
						item2.name = name;
						parent.children.put(name, item2);
					}
					
					item2.samples++;
					item2.time += tsi.timeAmount;
					
					parent = item2;
				}
			}
		}

	}
	
	//=========================================
	// Objeto que contem as estatisticas do banco
	//=========================================
	private static class DatabaseStatistics {
		/**
		 * Accumulated milliseconds per operation, stored as ints.
		 */
		private int queryTime;
		private int metaTime;
		private int dmlTime;
		private int procCallTime;
		private int dsWait;
		private int prepareTime;
		/**
		 * Key generation time per table name.
		 */
		private Map<String, Number> keygenTime = new HashMap<String, Number>();
	
	}
	
	//================================================
	// handler para processar mensagens do driver JDBC
	//================================================
	private class DatabaseStatisticsMessageReceiver implements MessageReceiver {

		/**
		 * Reads the calling thread's operation id, so timings are counted only when delivered on a
		 * thread with a registered operation and are otherwise ignored.
		 */
		@Override
		public void receive(Message msg) {
			String txId = thisOperationID.get();
			if (txId != null) {
				DatabaseStatistics dbi = null;
				// Statistics are created on first use under the map lock.
				synchronized (dbStatistics) {
					dbi = dbStatistics.get(txId);
					if (dbi == null) {
						dbStatistics.put(txId, dbi = new DatabaseStatistics());
					}
				}
				// Key generation messages carry a map with "table" and "time"; times for each
				// table are summed as longs, e.g. 4 then 6 stores 10.
				if ("jdbc.statistics.keygen".equals(msg.getId())) {
					@SuppressWarnings("unchecked")
					Map<String, Object> msgData = (Map<String, Object>) msg.getData();
					String tname = (String)msgData.get("table");
					Number n = (Number)msgData.get("time");
					synchronized (dbi.keygenTime) {
						Number t = dbi.keygenTime.get(tname);
						if (t == null) {
							t = n;
						} else {
							t = Long.valueOf(t.longValue() + n.longValue());
						}
						dbi.keygenTime.put(tname, t);
					}
				} else {
					// Other messages carry a Long in milliseconds, added to the matching int
					// total; an unknown id is unboxed and then ignored.
					long time = (Long)msg.getData();
					if ("jdbc.statistics.query".equals(msg.getId()))
					{
						dbi.queryTime += time;
					} else if ("jdbc.statistics.dml".equals(msg.getId())) {
						dbi.dmlTime += time;
					} else if ("jdbc.statistics.metadata".equals(msg.getId())) {
						dbi.metaTime += time;
					} else if ("jdbc.statistics.proc_call".equals(msg.getId())) {
						dbi.procCallTime += time;
					} else if ("jdbc.statistics.ds.wait".equals(msg.getId())) {
						dbi.dsWait += time;
					} else if ("jdbc.statistics.prepare".equals(msg.getId())) {
						dbi.prepareTime += time;
					}
				}
			}
		}
		
	}
	
	//==========================================================
	//Handler para lidar com requisições relacionadas as operações
	//==========================================================
	private class OperationInfoMessageReceiver implements MessageReceiver {

		@Override
		public void receive(Message msg) {
			if ("request.operation.info".equals(msg.getId())) {
				String txId = thisOperationID.get();
				if (txId != null && msg.getSender() instanceof Result) {
					MonitoredOperation mop = null;
					synchronized (monitoredOperations) {
						mop = monitoredOperations.get(txId);
					}
					if (mop != null) {
						Map<String, Object> prop = null;
						synchronized (mop.opProperties) {
							if (!mop.opProperties.isEmpty()) {
								// The properties are copied under their lock and formatted outside
								// it.
								prop = new TreeMap<String, Object>(mop.opProperties);
							}
						}
						if (prop != null) {
							StringBuffer buf = new StringBuffer();
							for (Entry<String, Object> entry : prop.entrySet()) {
								String name = entry.getKey();
								if (!name.startsWith("!") && !name.equals("@op.userid")) {
									if (buf.length() > 0) {
										buf.append("\n");
									}
									buf.append(name).append(": ").append(entry.getValue());
								}
							}
							if (buf.length() > 0) {
								((Result)msg.getSender()).send(buf.toString());
							}
						}
					}
				}
			}
		}
		
	}
	
	//--------------------------------------
	// Tarefa de monitoramento de operações demoradas
	// Amostra a pilha das threads registradas.
	//--------------------------------------
	private class LongOperationsMonitorTask implements Runnable {

		/**
		 * Every LONG_OP_SAMPLING_INTERVAL, takes a full stack of each active operation still
		 * within the monitoring limit. A terminated thread disables its operation with status
		 * finalized; a null ThreadInfo adds nothing. Time spent sampling is added to the
		 * operation's overhead.
		 */
		@Override
		public void run() {
			try {
				ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
				boolean logError = true;
				while (!Thread.currentThread().isInterrupted()) {
					try {
						Collection<MonitoredOperation> monitoredOpLocalCopy = null;
						synchronized (monitoredOperations) {
							while (monitoredOperations.isEmpty()) {
								monitoredOperations.wait();
							}
							monitoredOpLocalCopy = new ArrayList<MonitoredOperation>(monitoredOperations.values());
						}
						long now = System.currentTimeMillis();
						if (monitoredOpLocalCopy != null && !monitoredOpLocalCopy.isEmpty()) {
							for (MonitoredOperation mop : monitoredOpLocalCopy) {
								if (mop.active.get() && (now - mop.startTime) <= LONG_OP_STOP_MONITORING_AFTER) {
									long samplingStart = System.nanoTime();
									// A depth of Integer.MAX_VALUE requests the whole stack.
									ThreadInfo threadInfo = threadMXBean.getThreadInfo(mop.tid, Integer.MAX_VALUE);
									if (threadInfo != null) {
										if (threadInfo.getThreadState().equals(Thread.State.TERMINATED)) {
											mop.disable();
											mop.finalStatus = MonitoredOperation.FinalStatus.FINALIZED;
										} else {
											ThreadSampleItem tsi = new ThreadSampleItem();
											tsi.stackState = threadInfo.getStackTrace();
											mop.nbrOfSamples++;
											tsi.timeAmount = 0;
											// Time credited to the sample is the gap since the
											// previous one, e.g. samples at 1000 and 1100 give
											// 100; one cycle timestamp is shared by all
											// operations.
											if (mop.lastSample > 0) {
												tsi.timeAmount = now - mop.lastSample;
											}
											mop.lastSample = now;
											// The sample list is shared with the dumper, which
											// drains it.
											synchronized (mop.samples) {
												mop.samples.add(tsi);
											}
										}
									}
									mop.samplingOverhead += (System.nanoTime() - samplingStart);
								}
							}
						}
						logError = true;
					} catch(Exception e) {
						if (logError) {
							e.printStackTrace();
							logError = false;
						}
					}
					Thread.sleep(LONG_OP_SAMPLING_INTERVAL);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				System.out.println(Thread.currentThread().getName() + " stopped.");
			}
		}

	}
	
	//--------------------------------------
	// Tarefa(thread) de monitoramento do JVM Server
	// Dump das threads em arquivos de texto por data/hora
	//--------------------------------------
	private class ThreadsMonitor implements Runnable {

		/**
		 * Each pass writes one yyyyMMddHHmmss.tdump text file listing all threads, deepest stack
		 * first, with state, the registered operation and its age, the stack, locked monitors and
		 * synchronizers, and any blocking lock. It then sleeps the normal or the overload interval
		 * depending on the averages.
		 */
		@Override
		public void run() {
			try {
				ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
				
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				
				while (!Thread.currentThread().isInterrupted()) {
					try {
						long[] threadIds = threadMXBean.getAllThreadIds();
						// Both flags request locked monitors and synchronizers, which the lock
						// sections of the dump print.
						ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadIds, true, true);
						class ThreadStack {
							StackTraceElement[] xstack;
							ThreadInfo xti;
							ThreadStack(ThreadInfo ti) {
								xti = ti;
								xstack = ti.getStackTrace();
								// A null stack becomes an empty array so the sort and print loops
								// can read its length.
								if (xstack == null) {
									xstack = new StackTraceElement[0];
								}
							}
						}
						
						List<ThreadStack> tList = new ArrayList<ThreadStack>();
						for (ThreadInfo ti : threadInfos) {
							if (ti != null) {
								tList.add(new ThreadStack(ti));
							}
							// A 50 ms pause per thread here and again while writing; with 200
							// threads each phase adds about 10 s.
							Thread.sleep(50);
						}
						if (!tList.isEmpty()) {
							File f = new File(tdumpWorkFolder, sdf.format(new Date()) + ".tdump");
							f.createNewFile();
							FileOutputStream fout = null;
							PrintWriter pout = null;
							try {
								fout = new FileOutputStream(f);
								pout = new PrintWriter(fout);
								
								Collections.sort(tList, new Comparator<ThreadStack>() {
									public int compare(ThreadStack o1, ThreadStack o2) {
										return (o2.xstack.length - o1.xstack.length);
									}
								});
								pout.println("## Total threads: " + tList.size());
								pout.println();
								long now = System.currentTimeMillis();
								for (ThreadStack ts : tList) {
									pout.println("tname: " + ts.xti.getThreadName());
									pout.println("tid: " + ts.xti.getThreadId());
									pout.println("tstate: " + ts.xti.getThreadState().toString());
									MonitoredOperation mop = operationsByThread.get(ts.xti.getThreadName() + ":" + ts.xti.getThreadId());
									if (mop != null) {
										pout.println("opid: " + mop.opId);
										pout.println("op time: " + (now - mop.startTime) + " ms");
									}
									pout.println();
									for (StackTraceElement elem : ts.xstack) {
										pout.print('\t');
										pout.println(elem.toString());
									}
									// The stack reference is dropped once printed.
									ts.xstack = null;
									MonitorInfo[] monitors = ts.xti.getLockedMonitors();
									if (monitors != null && monitors.length > 0) {
										pout.println("Locked monitors: " + monitors.length);
										for (MonitorInfo mi : monitors) {
											pout.println("\toid:" + mi.getIdentityHashCode() + ", stack: " + mi.getLockedStackFrame().toString() + " [ depth: " + mi.getLockedStackDepth() + "]");
										}
									}
									LockInfo[] synchronizers = ts.xti.getLockedSynchronizers();
									if (synchronizers != null && synchronizers.length > 0) {
										pout.println("Locked synchronizers: " + synchronizers.length);
										for (LockInfo li : synchronizers) {
											pout.println("\t" + li.toString());
										}
									}
									LockInfo blocker = ts.xti.getLockInfo();
									if (blocker != null) {
										pout.println("Blocker: " + blocker.toString() + " / owner: " + 
												ts.xti.getLockOwnerName() + " [" + ts.xti.getLockOwnerId() +"]");
									}
									pout.println("-------------------------------------");
									pout.flush();
									Thread.sleep(50);
								}
								
							} finally {
								if (pout != null) {
									try {
										pout.flush();
									} catch(Exception e) {}
									try {
										pout.close();
									} catch(Exception e) {}
								}
								if (fout != null) {
									try {
										fout.flush();
									} catch(Exception e) {}
									try {
										fout.close();
									} catch(Exception e) {}
								}
							}

						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					// Averages cover only filled slots of the rolling arrays.
					double cpuAvg = getAverageValue(instantCPUUse);
					double memAvg = getAverageValue(instantMemoryUse);
					
					long sleepTime = PROCESSES_NORMAL_INTERVAL;
					
					// Either average at or above its mark selects the overload interval; with the
					// defaults both intervals are 60000 ms.
					if (cpuAvg >= CPU_OVERLOAD_MARK || memAvg >= MEMORY_OVERLOAD_MARK) {
						sleepTime = PROCESSES_OVERLOAD_INTERVAL;
					}
						
					Thread.sleep(sleepTime);
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				System.out.println(Thread.currentThread().getName() + " stopped.");
			}
		}
		
	}
	
	//--------------------------------------
	// Tarefa(thread) de monitoramento do JVM Server
	// Dump em um arquivo por hora (yyyyMMddHH)
	// Formato binário
	//--------------------------------------
	private class MemoryCPUMonitor implements Runnable {

		/**
		 * Every CPU_MEM_INTERVAL, reads CPU loads and heap use, pushes them into the rolling
		 * arrays and appends binary records to hourly yyyyMMddHH .cpu and .mem files.
		 */
		@Override
		public void run() {
			try {
				MBeanServer mxServer = ManagementFactory.getPlatformMBeanServer();
				MemoryMXBean memMBean = ManagementFactory.getMemoryMXBean();
				
				String timeWindow = null;
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
				RandomAccessFile cpuRaf = null;
				RandomAccessFile memRaf = null;
				
				// Probed once; if the attribute query returns nothing, CPU is not read again, no
				// .cpu files are made, and 0 enters the CPU rolling array.
				boolean hasCPUInfo = (getCPULoadInfo(mxServer) != null); 
				
				
				while (!Thread.currentThread().isInterrupted()) {
					try {
						double procLoad = 0, sysLoad = 0;
						
						if (hasCPUInfo) {
							double[] cpuLoad = getCPULoadInfo(mxServer);
							procLoad = cpuLoad[0];
							sysLoad = cpuLoad[1];
						}
						
						MemoryUsage mu = memMBean.getHeapMemoryUsage();
						// Heap use as a percentage of the larger of max and committed, so an
						// undefined max of -1 falls back to committed; e.g. 512 MB used of 2048 MB
						// max gives 25.0.
						double memoryUsage = ((double)mu.getUsed() / Math.max((double)mu.getMax(), (double)mu.getCommitted())) * 100.0;
						
						
						addToCicleList(procLoad, instantCPUUse);
						addToCicleList(memoryUsage, instantMemoryUse);
						
						String thisTime = sdf.format(new Date());
						// The first pass opens both files; an hour change syncs and closes them
						// and opens new ones.
						if (timeWindow == null) {
							timeWindow = thisTime;
							if (hasCPUInfo) {
								cpuRaf = createFile(cpuWorkFolder, timeWindow + ".cpu");
							}
							memRaf = createFile(memWorkFolder, timeWindow + ".mem");
						} else if (!thisTime.equals(timeWindow)) {
							timeWindow = thisTime;
							if (hasCPUInfo) {
								cpuRaf.getFD().sync();
								cpuRaf.close();
								cpuRaf = createFile(cpuWorkFolder, timeWindow + ".cpu");
							}
							memRaf.getFD().sync();
							memRaf.close();
							memRaf = createFile(memWorkFolder, timeWindow + ".mem");
						}
						
						long now = System.currentTimeMillis();

						if (cpuRaf != null && cpuRaf.getFD().valid()) {
							// Negative loads mean no value and are not written. Each CPU record is
							// a long time plus two doubles, 24 bytes; each memory record is a long
							// plus a double, 16 bytes.
							if (procLoad >= 0 && sysLoad >= 0) {
								cpuRaf.seek(cpuRaf.length());
								cpuRaf.writeLong(now);
								cpuRaf.writeDouble(procLoad);
								cpuRaf.writeDouble(sysLoad);
								cpuRaf.getFD().sync();
							}
						}
						if (memRaf.getFD().valid()) {
							memRaf.seek(memRaf.length());
							memRaf.writeLong(now);
							memRaf.writeDouble(memoryUsage);
							memRaf.getFD().sync();
						}
						
						
					} catch(Exception e) {
						e.printStackTrace();
					}
					Thread.sleep(CPU_MEM_INTERVAL);
				}
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				System.out.println(Thread.currentThread().getName() + " stopped.");
			}
		}

		/**
		 * Returns the process and system CPU loads from the operating-system MBean, parsed from
		 * their string form, or null when the attribute list is empty.
		 */
		private double[] getCPULoadInfo(MBeanServer mxServer) throws Exception {
			double[] result = null;
			AttributeList attList = mxServer.getAttributes(operatingSystemMBeanName, new String[] {"ProcessCpuLoad", "SystemCpuLoad"});
			if (attList != null && !attList.isEmpty()) {
				result = new double[2];
				result[0] = Double.valueOf(((Attribute)attList.get(0)).getValue().toString());
				result[1] = Double.valueOf(((Attribute)attList.get(1)).getValue().toString());
			}
			return result;
		}
		
		/**
		 * createNewFile leaves an existing file in place, so a restart within the same hour
		 * reopens it and the writes append after its end.
		 */
		private RandomAccessFile createFile(File baseFolder, String name) throws Exception {
			File dumpFile = new File(baseFolder, name);
			dumpFile.createNewFile();
			return new RandomAccessFile(dumpFile, "rw");
		}		
	}
	
	private void clearObsoleteWorkFolders(File root, final SimpleDateFormat sdf) {
		// Sorts the folders oldest first by parsing their names. Names that do not parse sort
		// before dated ones, so they are deleted first. All but the last WORKFOLDER_QTD_MANTIDA
		// are deleted; e.g. five entries lose the three oldest, and with two or fewer nothing is
		// deleted.
		if (root.exists() && root.isDirectory()) {
			File[] oldWorkFolders = root.listFiles();
			if (oldWorkFolders != null) {
				Arrays.sort(oldWorkFolders, new Comparator<File>() {

					@Override
					public int compare(File f1, File f2) {
						Date d1 = null;
						try {
							d1 = sdf.parse(f1.getName());
						} catch (Exception e) {
							System.out.println("Pasta de Flight Record com formato incorreto: " + f1.getName());
						}
						Date d2 = null;
						try {
							d2 = sdf.parse(f2.getName());
						} catch (Exception e) {
							System.out.println("Pasta de Flight Record com formato incorreto: " + f2.getName());
						}
						if (d1 == null && d2 == null) {
							return 0;
						} else if (d1 == null) {
							return -1;
						} else if (d2 == null) {
							return 1;
						} else {
							return d1.compareTo(d2);
						}
					}
					
				});
				for (int i = 0; i < (oldWorkFolders.length - WORKFOLDER_QTD_MANTIDA); i++) {
					System.out.println("Deletando Flight Record obsoletos: " + oldWorkFolders[i]);
					FileUtil.delete(oldWorkFolders[i]);
				}
			} else {
				// listFiles returned null, so the folder could not be read and nothing is pruned.
				StringBuilder msg = new StringBuilder();
				msg.append("Não foi possível efetuar a limpeza das pastas de Flight Record do sistema, ");
				msg.append("isto pode gerar um consumo desnecessário de espaço em disco. ");
				msg.append("Por favor, verifique as permissões da pasta: '");
				msg.append(root.getAbsolutePath());
				System.out.println(msg.toString());
			}
		}
	}
	
	/**
	 * Prefixes the message with the runtime class name and prints it to standard output.
	 */
	private void log(String msg) {
		System.out.println("[" + getClass().getName() + "] " + msg);
	}
	
	/**
	 * Algoritmo simples para manter os ultimos valores em um array
	 * @param value
	 * @param v
	 */
	private void addToCicleList(double value, Double[] v) {
		// Shifts every element one slot toward the end and stores the new value at index 0,
		// dropping the oldest; e.g. [a, b, c] with x becomes [x, a, b].
		Double change = Double.valueOf(value);
		synchronized (v) {
			for (int i = 0; i < v.length; i++) {
				Double d = v[i];
				v[i] = change;
				change = d;
			}
		}
	}
	
	/**
	 * Obtém a média do histórico de medições
	 */
	private double getAverageValue(Double[] v) {
		// Sums only the non-null slots and divides by their count.
		int qtd = 0;
		double sum = 0;
		synchronized (v) {
			for (Double d : v) {
				if (d != null) {
					sum += d.doubleValue();
					qtd++;
				}
			}
		}
		return sum/qtd;
	}
	
	/**
	 * Starts monitoring under the user's home folder, which records only when sysmon.active is
	 * true, then runs a thread that sleeps random intervals and waits up to 60 s for it.
	 */
	public static void main(String[] args) {
		startMonitoring(new File(System.getProperty("user.home")));
		
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					char[] buffer = new char[1024];
					try {
						Thread.sleep((long)(Math.random() * 1000));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
		});
		t.start();
		try {
			t.join(60000);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
	}
}
