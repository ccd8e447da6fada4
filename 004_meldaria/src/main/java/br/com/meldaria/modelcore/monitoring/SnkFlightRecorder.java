/*
 * Keeps one process-wide recorder that, after startMonitoring receives a base folder, loads
 * long-operation configs from the database and starts daemon threads. Those threads write CPU and
 * memory samples and thread dumps, sample the stacks of registered operations, dump them as call
 * trees with an hourly index, and purge old history. An application thread brackets its work with
 * registryThread and unregistryThread, and a ThreadLocal ties property and JDBC statistic updates
 * to that thread's MonitoredOperation. Operations reach the sampler only while at least one config
 * is loaded, and a lock with a condition wakes the sampler when one arrives. Sampled stacks pass
 * through a per-operation list that the dumper drains and merges into a profile tree; a JSON map
 * under sysmon links config ids to sample files.
 */
package br.com.meldaria.modelcore.monitoring;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.telemetry.DataBase;
import br.com.meldaria.modelcore.telemetry.SampleElement;
import br.com.meldaria.modelcore.telemetry.SampleInfo;
import br.com.meldaria.modelcore.telemetry.SamplesMap;
import br.com.meldaria.modelcore.telemetry.StateLongOpsConfig;
import br.com.meldaria.modelcore.util.TelemetryCacheManager;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import com.meldaria.util.message.MessageReceiver;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Gerenciador de dumps de thread e sistema do Meldaria.
 */
@SuppressWarnings("unused")
public class SnkFlightRecorder {
  /**
   * Same pattern that startTasks and the dumper spell out inline; it gives names with underscores
   * instead of colons, so a folder name is a valid file name that still parses back into a date
   * for sorting.
   */
  private static final String FOLDER_DATEFORMAT = "yyyy-MM-dd'T'HH'_'mm'_'ss";
  /**
   * Number of newest work folders clearObsoleteWorkFolders keeps, default 2. Cleanup runs before
   * the new folder is created, so with the default up to three timestamped folders exist right
   * after startup.
   */
  private static final int WORKFOLDER_QTD_MANTIDA = Integer.parseInt(System.getProperty("sysmon.workfolders.to.keep","2"));
  /**
   * Static root shared by every path this class builds: sysmon work folders, the JSON sample map
   * and teapp/long_ops.
   */
  private static File baseFolder;
  private File workFolder;
  /**
   * The cpu, mem and tdump folders stay null unless their feature flag is on; HistoryCleanerTask
   * checks for null before listing them.
   */
  private File cpuWorkFolder;
  private File memWorkFolder;
  private File tdumpWorkFolder;
  /**
   * Always set by startTasks to baseFolder/teapp/long_ops, outside the timestamped work folder, so
   * long-operation samples outlive folder rotation.
   */
  private File tlongOpWorkFolder;
  /**
   * Feature flags and tuning values are read once, when the class loads; a malformed numeric
   * property makes the parse throw during class initialization.
   */
  private static boolean TDUMP_ACTIVE = Boolean.parseBoolean(System.getProperty("sysmon.tdump.active","false"));
  private static boolean LONGOP_ACTIVE = Boolean.parseBoolean(System.getProperty("sysmon.longop.active","false"));
  private static boolean CPUMEM_ACTIVE = Boolean.parseBoolean(System.getProperty("sysmon.cpumem.active","false"));
  /**
   * Sleep between CPU and memory samples in MemoryCPUMonitor, in milliseconds.
   */
  private static long CPU_MEM_INTERVAL = Long.parseLong(System.getProperty("sysmon.cpumem.interval","5000"));
  /**
   * ThreadsMonitor sleeps the normal interval, or the overload interval when an average passes its
   * mark; both default to 60000 ms, so overload changes nothing unless one is set.
   */
  private static long PROCESSES_NORMAL_INTERVAL = Long.parseLong(System.getProperty("sysmon.processes.interval.normal","60000"));
  private static long PROCESSES_OVERLOAD_INTERVAL = Long.parseLong(System.getProperty("sysmon.processes.interval.overload","60000"));
  private static int CPU_MEM_MAX_AGE_HOURS = Integer.parseInt(System.getProperty("sysmon.cpumem.maxage.hours","24"));
  /**
   * May be fractional; HistoryCleanerTask converts it to whole minutes, so 1.5 becomes 90.
   */
  private static double PROCESSES_MAX_AGE_HOURS = Double.parseDouble(System.getProperty("sysmon.processes.maxage.hours","6"));
  /**
   * Compared in ThreadsMonitor against the averages of instantMemoryUse and instantCPUUse to pick
   * the sleep interval.
   */
  private static double MEMORY_OVERLOAD_MARK = Double.parseDouble(System.getProperty("sysmon.mem.overload.mark","0.95"));
  private static double CPU_OVERLOAD_MARK = Double.parseDouble(System.getProperty("sysmon.cpu.overload.mark","0.8"));
  /**
   * Length of both ring buffers, so the averages cover the latest 20 samples by default; at 5000
   * ms per sample that is 100 seconds.
   */
  private static int INSTANT_AVG_SIZE = Integer.parseInt(System.getProperty("sysmon.average.intervals","20"));
  /**
   * dumpOperation writes nothing for operations whose elapsed time is below this, in milliseconds.
   */
  private static long LONG_OP_MIN_TIME_ELAPSED = Long.parseLong(System.getProperty("sysmon.long_op.min.time","5000"));
  /**
   * An active operation is first dumped once it has run longer than this and then at most once per
   * LONG_OP_DUMP_INTERVAL; with the defaults that is at about 30 s, 40 s, 50 s and so on, rounded
   * up to the dumper cycle.
   */
  private static long LONG_OP_START_DUMP_AFTER = Long.parseLong(System.getProperty("sysmon.long_op.start.dump.after","30000"));
  private static long LONG_OP_DUMP_INTERVAL = Long.parseLong(System.getProperty("sysmon.long_op.dump.interval","10000"));
  /**
   * After this age, 600000 ms or ten minutes by default, the sampler skips an operation and the
   * dumper disables it with status timeup and removes it.
   */
  private static long LONG_OP_STOP_MONITORING_AFTER = Long.parseLong(System.getProperty("sysmon.long_op.stop.monitoring.after","600000"));
  private static long LONG_OP_SAMPLING_INTERVAL = Long.parseLong(System.getProperty("sysmon.long_op.sampling.interval","1000"));
  private static long LONG_OP_DUMPER_CYCLE_INTERVAL = Long.parseLong(System.getProperty("sysmon.long_op.dumper.cycle.interval","5000"));
  private static int LONG_OP_MAX_AGE_HOURS = Integer.parseInt(System.getProperty("sysmon.long_op.maxage.hours","48"));
  /**
   * Split on semicolons by loadMonitoredServices; the empty default yields one empty-string entry,
   * because splitting "" returns a single empty element.
   */
  private static String MONITORED_SERVICES  = System.getProperty("sysmon.monitored.services","");
  /**
   * When false, registryThread ignores operations of type job.
   */
  private static boolean JOB_MONITOR_ACTIVE = Boolean.parseBoolean(System.getProperty("sysmon.job.monitor.active","false"));
  private static boolean RUNTIME_INFO_SQL = Boolean.valueOf(System.getProperty("sysmon.log.runtimeinfo.sql", "true")).booleanValue();
  /**
   * Ring buffers filled by MemoryCPUMonitor with the newest value at index 0; slots stay null
   * until that many samples exist, and getAverageValue skips them.
   */
  private Double[] instantMemoryUse = new Double[INSTANT_AVG_SIZE];
  private Double[] instantCPUUse = new Double[INSTANT_AVG_SIZE];
  /**
   * Operations candidate for stack sampling, keyed by opId; registryThread adds here only while
   * configsById is non-empty, and the dumper removes entries after their final dump.
   */
  private Map<String, MonitoredOperation> monitoredOperations = new ConcurrentHashMap<String, MonitoredOperation>();
  private DatabaseStatisticsMessageReceiver dbStats;
  private OperationInfoMessageReceiver opInfoMessageRequest;
  /**
   * Every registered operation keyed by "threadName:threadId"; ThreadsMonitor uses the same key to
   * annotate dumps, and getPropsMonitoredOperation scans it by thread identity.
   */
  private Map<String, MonitoredOperation> operationsByThread = new ConcurrentHashMap<String, MonitoredOperation>();
  /**
   * Assigned once by startMonitoring; getSingleton returns null before that.
   */
  private static SnkFlightRecorder singleton;
  /**
   * Stays null if the static initializer fails to build the name.
   */
  private static ObjectName operatingSystemMBeanName;
  /**
   * Operation of the current thread; set by registryThread and read by the property methods and
   * both message receivers, which therefore act only on the caller's own operation.
   */
  private static ThreadLocal<MonitoredOperation> thisOperation = new ThreadLocal<MonitoredOperation>();
  /**
   * registryThread puts into monitoredOperations and signals under this lock;
   * LongOperationsMonitorTask awaits the condition while the map is empty, and the lock keeps that
   * check and the wait atomic.
   */
  private final Lock monitoringLock = new ReentrantLock();
  private final Condition workAvalaibleCondition = this.monitoringLock.newCondition();
  private Collection<String> monitoredServices = new ArrayList<String>();
  /**
   * Active long-operation configs keyed by CODCFG; configChanged adds or removes them, and
   * validateConfigsOfMop tests each operation against every entry.
   */
  private static Map<BigDecimal, StateLongOpsConfig> configsById = new ConcurrentHashMap<BigDecimal, StateLongOpsConfig>();
  static Logger logger= Logger.getLogger(SnkFlightRecorder.class.getName());
  static boolean log = (Boolean.valueOf(System.getProperty("core.audit.telemetria.log","false"))).booleanValue();
  /**
   * Gson target type used by validateStackSample to parse the stackSample object into a plain map.
   */
  static final java.lang.reflect.Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
  /**
   * Operation types seen by registryThread, collected through validateTypes in first-seen order
   * without duplicates.
   */
  private static List<String> registeredTypes = new ArrayList<String>();
	private static final String FINAL_PATH_MAP_SAMPLES = "/sysmon";
	private static final String FILE_NAME_SAMPLE = "map_samples.json";
	/**
	 * In-memory copy of the JSON sample map: config id to sample file names, and file name to
	 * SampleInfo; samplesMapToJson wraps both in samplesMap before each write.
	 */
	private static Map<BigDecimal, ArrayList<String>> samplesById = new HashMap<BigDecimal, ArrayList<String>>();
	private static Map<String, SampleInfo> samples = new HashMap<String, SampleInfo>();
	private static SamplesMap samplesMap = new SamplesMap();
	final java.lang.reflect.Type samplesToJson = new TypeToken<HashMap<Map<BigDecimal, ArrayList<String>>, Map<String, SampleInfo>>>(){}.getType();
	
	/**
	 * Cleared after the first read attempt whether it succeeded or not, so verifyFileSamplesMap
	 * reads the JSON file at most once per JVM.
	 */
	private static boolean fileSamplesMapWasNotRead = true;
  
  static {
    try {
      // Name of the platform operating-system MBean that getCPULoadInfo queries for the load
      // attributes.
      operatingSystemMBeanName = new ObjectName("java.lang:type=OperatingSystem");
    } catch (Exception e) {
      // A failure here leaves operatingSystemMBeanName null; the class still loads.
      e.printStackTrace();
    } 
  }
  
  private SnkFlightRecorder(File baseFolder) {
    setBaseFolder(baseFolder);
  }
  /**
   * Only the first call has any effect. The order matters: the singleton must exist before
   * loadConfigsFromDatabase, which calls getSingleton().configChanged, and configs load before
   * tasks start. If loading throws, the singleton stays assigned and the tasks never start, and
   * later calls return at once without retrying.
   */
  public static synchronized void startMonitoring(File baseFolder) {
    if (singleton == null) {
      singleton = new SnkFlightRecorder(baseFolder);
      loadConfigsFromDatabase();
      singleton.startTasks();
      // Registers the calling thread itself as an operation of type default, which also records
      // that type in registeredTypes.
      singleton.insertDefaultTypes();
    } 
  }
  
  public static SnkFlightRecorder getSingleton() {
    return singleton;
  }
  
  /**
   * Per-operation state shared across threads: the owner thread adds properties and database
   * statistics, the monitor task appends samples and counts, and the dumper task merges samples
   * into profileRootItem and writes files.
   */
  public static class MonitoredOperation {
    private String opId;
    private long tid;
    private long startTime;
    /**
     * Zero until disable; dumpOperation uses it instead of the current time for operations that
     * have ended.
     */
    private AtomicLong endTime = new AtomicLong();
    /**
     * Wall-clock time of the previous stack sample, 0 before the first; the monitor task uses it
     * to give each sample its elapsed share.
     */
    private long lastSample;
    /**
     * Nanoseconds the monitor task spent taking samples for this operation, reported in
     * milliseconds by dumpOperation.
     */
    private long samplingOverhead;
    /**
     * Pending samples from the monitor task; every access synchronizes on this list, and the
     * dumper copies and clears it each cycle.
     */
    private List<SnkFlightRecorder.ThreadSampleItem> samples = new ArrayList<SnkFlightRecorder.ThreadSampleItem>();
    private AtomicBoolean active = new AtomicBoolean(true);
    /**
     * Root of the merged call tree; null until the dumper has merged a sample, which is what
     * hasSamples tests.
     */
    private SnkFlightRecorder.MethodProfileItem profileRootItem;
    private String type;
    private File dumpFile;
    private long lastDump;
    private String finalStatus;
    /**
     * Count of stack samples taken; dumpItem divides each node's sample count by it to get its
     * percentage.
     */
    private int nbrOfSamples;
    private Map<String, Object> opProperties = new ConcurrentHashMap<String, Object>();
    private String tname;
    private SnkFlightRecorder.DatabaseStatistics dbStats = new SnkFlightRecorder.DatabaseStatistics();
    /**
     * Weak, so an operation never kept alive by the sampler pins its thread; the monitor task
     * finalizes the operation once the reference clears or the thread dies.
     */
    private WeakReference<Thread> ownerThread;
    /**
     * Ids of the configs that matched this operation on the last check; dumpOperation joins them
     * into the sample file name.
     */
    private List<BigDecimal> monConfigsId = new ArrayList<>();
    /**
     * Set to true by validateConfigsOfMop when any config matches and never reset in this class;
     * the monitor task samples only operations with this flag set.
     */
    private AtomicBoolean filtred = new AtomicBoolean(false);
    
    public MonitoredOperation(String opId, long tid, String type, Thread t) {
      this.opId = opId;
      this.tid = tid;
      // A null type becomes general, so type is never null in dumps or in the index record.
      this.type = (type != null) ? type : "general";
      this.startTime = System.currentTimeMillis();
      // Uses the current thread's name rather than t's; registryThread passes the current thread,
      // so both match there.
      this.tname = Thread.currentThread().getName();
      this.ownerThread = new WeakReference<Thread>(t);
    }
    
    /**
     * Clears active before stamping endTime; from then on the sampler skips the operation and the
     * dumper schedules its final dump and removal.
     */
    private void disable() {
      this.active.set(false);
      this.endTime.set(System.currentTimeMillis());
    }
    
    /**
     * Returns the call tree as nested e elements, the text that validateStackSample later parses
     * from the sample file.
     */
    public String dumpSamples() {
      StringBuilder buf = new StringBuilder();
      if (hasSamples()) {
        dumpItem(buf, this.profileRootItem, 0);
      } else {
        buf.append("no sample yet");
      } 
      return buf.toString();
    }
    
    private boolean hasSamples() {
      return (this.profileRootItem != null);
    }
    
    private void dumpItem(StringBuilder buf, SnkFlightRecorder.MethodProfileItem item, int depth) {
      // Share of all samples that passed through this node, rounded half-up to two places: a node
      // seen in 30 of 120 samples prints p='25.00'.
      BigDecimal perc = BigDecimal.valueOf((double) item.samples / this.nbrOfSamples * 100.0D).setScale(2, RoundingMode.HALF_UP);
      buf.append('\n');
      for (int i = 0; i < depth; i++)
        buf.append(' '); 
      buf.append("<e m='").append(item.name)
        .append("' t='").append(item.time)
        .append("' s='").append(item.samples)
        .append("' p='").append(perc);
      // Leaves close themselves; inner nodes stay open until their children are written, and the
      // closing tag is written below under the same condition.
      if (item.children.isEmpty()) {
        buf.append("'/>");
      } else {
        buf.append("'>");
      } 
      int nDepth = depth + 1;
      List<SnkFlightRecorder.MethodProfileItem> children = new ArrayList<SnkFlightRecorder.MethodProfileItem>(item.children.values());
      // Children are printed busiest first, by sample count in descending order.
      Collections.sort(children, new Comparator<SnkFlightRecorder.MethodProfileItem>() {
            public int compare(SnkFlightRecorder.MethodProfileItem o1, SnkFlightRecorder.MethodProfileItem o2) {
              return o2.samples - o1.samples;
            }
          });
      for (SnkFlightRecorder.MethodProfileItem child : children)
        dumpItem(buf, child, nDepth); 
      if (!item.children.isEmpty()) {
        buf.append('\n');
        for (int i = 0; i < depth; i++)
          buf.append(' '); 
        buf.append("</e>");
      } 
    }

	public String getType() {
		return this.type;
	}
    
    public Map<String, Object> getOpProperty() {
      return this.opProperties;
    }

	public List<BigDecimal> getMonConfigsId() {
		return monConfigsId;
	}

	public void setMonConfigsId(List<BigDecimal> configs) {
		this.monConfigsId = configs;
	}
    
	/**
	 * True when the last config check matched at least one config.
	 */
	public boolean isNotEmptyMonConfigsId() {
	return this.monConfigsId.size() > 0;
	}

	public boolean getActive() {
		return (this.active != null) ? this.active.get() : false;
	}

	public long getEndTime() {
		return (this.endTime != null) ? this.endTime.get() : 0L;
	}

	public long getStartTime() {
		return this.startTime;
	}

	/**
	 * The same strings are assigned as literals to finalStatus by unregistryThread, the monitor
	 * task and the dumper.
	 */
	private static interface FinalStatus {
      static final String NORMAL = "normal";
      static final String FINALIZED = "finalized";
      static final String TIME_LIMIT = "timeup";
    }
  }
  
  /**
   * Does nothing when the current thread has no registered operation; the target is a
   * ConcurrentHashMap, so a null key or value in prop throws NullPointerException.
   */
  public void addOperationProperty(Map<String, Object> prop) {
    MonitoredOperation mop = thisOperation.get();
    if (mop != null)
      mop.opProperties.putAll(prop); 
  }
  
  /**
   * Takes alternating keys and values; an odd count throws before anything is stored. Keys are
   * cast to String, and pairs with a null key or value are skipped, so ("a", 1, "b", null) stores
   * only a.
   */
  public void addOperationProperty(Object... props) {
    if (props.length % 2 > 0)
    	throw SKError.registry(TSLevel.ERROR,"CORE_E04285",new IllegalStateException("addOperationProperty deve receber um array com largura par")); 
    MonitoredOperation mop = thisOperation.get();
    if (mop != null)
      for (int i = 0; i < props.length; i += 2) {
        String key = (String)props[i];
        Object value = props[i + 1];
        if (key != null && value != null)
          mop.opProperties.put(key, value); 
      }  
  }
  
  /**
   * Adds numbers into existing properties: the first value for a key is stored as given, and later
   * ones are summed as doubles, so 2 then 3 leaves 5.0. Unlike addOperationProperty, null values
   * are not skipped.
   */
  public void incrementOperationProperty(Object[] props) {
    if (props.length % 2 > 0)
    	throw SKError.registry(TSLevel.ERROR,"CORE_E04286",new IllegalStateException("addOperationProperty deve receber um array com largura par")); 
    MonitoredOperation mop = thisOperation.get();
    if (mop != null)
      for (int i = 0; i < props.length; i += 2) {
        String key = (String)props[i];
        Number n = (Number)props[i + 1];
        Number old = (Number)mop.opProperties.get(key);
        if (old == null) {
          mop.opProperties.put(key, n);
          continue;
        } 
        mop.opProperties.put(key, Double.valueOf((old.doubleValue() + n.doubleValue())));
      }  
  }
  
  public void registryThread() {
    // Uses a generated id, so every call creates a distinct operation.
    registryThread(UIDGenerator.getNextID(), null);
  }
  
  public void registryThread(String txId) {
    registryThread(txId, null);
  }
  
  public void registryThread(String txId, String type) {
    // The type is recorded before the job check, so job appears in registeredTypes even when job
    // monitoring is off.
    validateTypes(type);
    if ("job".equals(type) && !this.JOB_MONITOR_ACTIVE)
      return; 
    Thread t = Thread.currentThread();
    // Registering again on the same thread replaces its ThreadLocal value and operationsByThread
    // entry; the earlier operation stays in monitoredOperations until the dumper removes it.
    MonitoredOperation mop = new MonitoredOperation(txId, t.getId(), type, t);
    thisOperation.set(mop);
    // Without any config no operation can pass the filter, so nothing is queued for sampling; the
    // signal is sent while the lock is held, as Condition requires.
    if (configsById.size() > 0) {
		try {
			this.monitoringLock.lock();
			this.monitoredOperations.put(txId, mop);
			this.workAvalaibleCondition.signal();
		} finally {
			this.monitoringLock.unlock();
		}
	}
    // Key format name:id must match the lookups in ThreadsMonitor and getPropsMonitoredOperation
    // and the removal in the dumper.
    this.operationsByThread.put(t.getName() + ":" + t.getId(), mop);
  }
  
  /**
   * Marks the operation finished with status normal but leaves it in monitoredOperations; the
   * dumper writes its final dump and then removes it.
   */
  public void unregistryThread() {
    MonitoredOperation mtx = thisOperation.get();
    if (mtx != null) {
      mtx.disable();
      mtx.finalStatus = "normal";
    } 
    thisOperation.remove();
    Thread t = Thread.currentThread();
    this.operationsByThread.remove(t.getName() + ":" + t.getId());
  }  
  
  /**
   * Appends to the existing list, so a second call duplicates every service.
   */
  public void loadMonitoredServices(){
	  if (MONITORED_SERVICES != null) {
		  String[] services = MONITORED_SERVICES.split(";");
		  for (String service : services) {
			  this.monitoredServices.add(service);
		  }
	  }

  }
  
  /**
   * Starts everything once per process. Old work folders are cleared before the new timestamped
   * folder is created, so the new one is never counted or deleted. Every thread started here is a
   * daemon and does not keep the JVM alive.
   */
  private void startTasks() {
    this.opInfoMessageRequest = new OperationInfoMessageReceiver();
    // Lets other code ask, through the broadcaster, for the properties of the operation running on
    // the asking thread.
    MessageBroadcaster.getSingleton().addReceiver("sysmon", "request.operation.info", this.opInfoMessageRequest); 
    this.loadMonitoredServices();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'_'mm'_'ss");
    File root = new File(getBaseFolder(), "sysmon");
    clearObsoleteWorkFolders(root, sdf); 
    this.workFolder = new File(root, sdf.format(new Date()));
    // mkdirs also creates the sysmon folder itself, where createUpdateFileWithJson later writes
    // map_samples.json.
    this.workFolder.mkdirs();
    log("Iniciando tarefas de monitoramento. Pasta de dump: " + this.workFolder.toString());
    if (CPUMEM_ACTIVE) {
	    this.cpuWorkFolder = new File(this.workFolder, "cpu");
	    this.cpuWorkFolder.mkdirs();
	    this.memWorkFolder = new File(this.workFolder, "mem");
	    this.memWorkFolder.mkdirs();
	    Thread tcpu = new Thread(new MemoryCPUMonitor(), "Meldaria Flight Recorder [Mem/CPU]");
	    tcpu.setDaemon(true);
	    tcpu.start();
    }
    if (TDUMP_ACTIVE) {
	    this.tdumpWorkFolder = new File(this.workFolder, "tdump");
	    this.tdumpWorkFolder.mkdirs();
	    Thread tprc = new Thread(new ThreadsMonitor(), "Meldaria Flight Recorder [Threads]");
	    tprc.setDaemon(true);
	    tprc.start();
    }
    // One receiver collects every JDBC timing message; it tells them apart by message id.
    this.dbStats = new DatabaseStatisticsMessageReceiver();
    MessageBroadcaster.getSingleton().addReceiver("jape", "jdbc.statistics.dml", this.dbStats);
    MessageBroadcaster.getSingleton().addReceiver("jape", "jdbc.statistics.query", this.dbStats);
    MessageBroadcaster.getSingleton().addReceiver("jape", "jdbc.statistics.metadata", this.dbStats);
    MessageBroadcaster.getSingleton().addReceiver("jape", "jdbc.statistics.proc_call", this.dbStats);
    MessageBroadcaster.getSingleton().addReceiver("jape", "jdbc.statistics.prepare", this.dbStats);
    MessageBroadcaster.getSingleton().addReceiver("jape", "jdbc.statistics.keygen", this.dbStats);
    MessageBroadcaster.getSingleton().addReceiver("jape", "jdbc.statistics.ds.wait", this.dbStats);
    // Same folder getBaseFolderTelemetry plus long_ops points to, which the sample readers list.
    this.tlongOpWorkFolder = new File(this.baseFolder + "/teapp", "long_ops");
    this.tlongOpWorkFolder.mkdirs();
    Thread tlopMonitor = new Thread(new LongOperationsMonitorTask(), "Meldaria Flight Recorder [Long ops monitor]");
    tlopMonitor.setDaemon(true);
    tlopMonitor.start();
    Thread tlopDumper = new Thread(new LongOperationsDumperTask(), "Meldaria Flight Recorder [Long ops dumper]");
    tlopDumper.setDaemon(true);
    tlopDumper.start();
    // tlongOpWorkFolder was just assigned, so this test always passes and the cleaner always
    // starts.
    if (this.cpuWorkFolder != null || this.memWorkFolder != null || this.tdumpWorkFolder != null || this.tlongOpWorkFolder != null) {
      Thread tcln = new Thread(new HistoryCleanerTask(), "Meldaria Flight Recorder [Cleaner]");
      tcln.setDaemon(true);
      tcln.start();
    }
  }
  
  /**
   * Sorts the existing folders oldest first by the date in their names, with unparseable names
   * counted as oldest, then deletes all but the newest WORKFOLDER_QTD_MANTIDA. With five folders
   * and the default 2, the first three in that order are deleted; with two or fewer the loop does
   * not run.
   */
  private void clearObsoleteWorkFolders(File root, final SimpleDateFormat sdf) {
    if (root.exists() && root.isDirectory()) {
      File[] oldTDumpFolders = root.listFiles();
      // listFiles returns null when the directory cannot be read; the message below is printed
      // instead.
      if (oldTDumpFolders != null) {
        Arrays.sort(oldTDumpFolders, new Comparator<File>() {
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
                if (d1 == null && d2 == null)
                  return 0; 
                if (d1 == null)
                  return -1; 
                if (d2 == null)
                  return 1; 
                return d1.compareTo(d2);
              }
            });
        for (int i = 0; i < oldTDumpFolders.length - WORKFOLDER_QTD_MANTIDA; i++) {
          System.out.println("Deletando Flight Record obsoletos: " + oldTDumpFolders[i]);
          FileUtil.delete(oldTDumpFolders[i]);
        } 
      } else {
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
	 * Deletes every folder whose name parses to a date at or before date, except the newest folder
	 * found by getNewWorkFolder; names that do not parse are reported and left alone.
	 */
	public void removeAllFilesLessThanDate(File root, final Date date, final SimpleDateFormat sdf) {
		if (root.exists() && root.isDirectory()) {
			File[] allFolders = root.listFiles();
			File newWorkFolder = getNewWorkFolder(allFolders, sdf);
			if (allFolders != null) {
				
				for (int i = 0; i < allFolders.length; i++) {
					File folder = allFolders[i];
					Date d1 = null;
					try {
						d1 = sdf.parse(folder.getName());
					} catch (Exception e) {
						System.out.println("Pasta de Flight Record com formato incorreto: " + folder.getName());
						continue;
					}
					if(newWorkFolder == null || !newWorkFolder.getName().equalsIgnoreCase(folder.getName())) {
						if(d1.getTime() <= date.getTime()) {
							log("Deletando Flight Record obsoletos: " + allFolders[i]);
							FileUtil.delete(folder);  	
						}
					}
				}
			}else {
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
	 * Drops every SampleInfo whose start text, parsed as dd/MM/yy HH:mm:ss, is before cutDate,
	 * then removes that file name from every config list. A ParseException stops the loop and
	 * leaves earlier removals in place.
	 */
	public void removeSamples(SamplesMap samplesMap, final Date cutDate) throws ParseException {
		Map<String, SampleInfo> samples = samplesMap.getSamples();
		Map<BigDecimal, ArrayList<String>> samplesById = samplesMap.getSamplesById();
		Set<Map.Entry<String, SampleInfo>> setOfEntries = samples.entrySet();
		Iterator<Map.Entry<String, SampleInfo>> it = setOfEntries.iterator();
		while(it.hasNext()) {
			Map.Entry<String, SampleInfo>  entry = (Map.Entry<String, SampleInfo>) it.next();
			SampleInfo info = (SampleInfo) entry.getValue();
			String key = (String) entry.getKey();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
			Date start =sdf.parse(info.getStart());
			if(start.getTime() < cutDate.getTime()) {
				System.out.println("removeing : " + entry);
				// Removal goes through the iterator so the map can change during the loop without
				// a ConcurrentModificationException.
				it.remove();
				removeSamplesById(samplesById, key);
			}
		}
	}
	
	/**
	 * Removes every occurrence of key from every config list; lists that become empty stay in the
	 * map.
	 */
	public void removeSamplesById(Map<BigDecimal, ArrayList<String>> samplesById, String key) {
		Set<Map.Entry<BigDecimal, ArrayList<String>>> setOfEntries = samplesById.entrySet();
		Iterator<Map.Entry<BigDecimal, ArrayList<String>>> ite = setOfEntries.iterator();
		while(ite.hasNext()) {
			Map.Entry<BigDecimal, ArrayList<String>>  entrySamplesByID = (Map.Entry<BigDecimal, ArrayList<String>>) ite.next();
			ArrayList<String> value = (ArrayList<String>) entrySamplesByID.getValue();
			Iterator<String> it = value.iterator();
			while(it.hasNext()) {
				String entry = (String) it.next();
				if(entry.equals(key)) {
					System.out.println("removeing : " + entry);
					it.remove();
				}
			}
		}
	}

	
	/**
	 * Throws when the folder under baseFolder is missing; the returned file itself may not exist.
	 */
	private File getJsonFile(String finalPath, String fileName) throws Exception{
		File dir = new File(SnkFlightRecorder.getBaseFolder(), finalPath);	    
	    if(!dir.exists())
	    	throw SKError.registry(TSLevel.ERROR,"CORE_E03389",new Exception("Nao foi possivel localizar o repositorio de destino no local especificado: " + dir.getAbsolutePath()));

	    File map_samples_json = new File(dir, fileName);
	    return map_samples_json;
	}
  
  /**
   * Returns the folder whose name parses to the latest date; names that do not parse are skipped,
   * and the result is null when the array is null or nothing parses.
   */
  public File getNewWorkFolder(File[] allFolders, final SimpleDateFormat sdf) {
    Date d1;
    Date newWorkDate = null;
    File newWorkFolder = null;
    if (allFolders != null) {
      for (int i = 0; i < allFolders.length; i++) {
        File folder = allFolders[i];
        d1 = null;
        try {
          d1 = sdf.parse(folder.getName());
        } catch (Exception e) {
          System.out.println("Pasta de Flight Record com formato incorreto: " + folder.getName());
          continue;
        } 
        if (newWorkDate == null) {
          newWorkDate = d1;
          newWorkFolder = folder;
          continue;
        }  
	      if (d1.getTime() > newWorkDate.getTime()) {
	    	  newWorkDate = d1;
	    	  newWorkFolder = folder;
	      }
	    }
	}
    log("Pasta mais recente: " + newWorkFolder);
    return newWorkFolder;
  }
  
  private void log(String msg) {
    System.out.println("[" + getClass().getName() + "] " + msg);
  }
  
  // Insere o valor no inicio e desloca os demais uma posicao, descartando o mais antigo
  private void addToCicleList(double value, Double[] v) {
    // Rotates the array by one: with v = [a, b, c] and value x, the loop leaves [x, a, b] and c is
    // dropped. Locking on the array keeps getAverageValue from seeing a half-shifted buffer.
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
   * Averages only the filled slots. With all slots null, qtd stays 0 and 0.0 / 0 gives NaN; any >=
   * test on NaN is false, so ThreadsMonitor then uses the normal interval.
   */
  private double getAverageValue(Double[] v) {
    int qtd = 0;
    double sum = 0.0D;
    synchronized (v) {
      for (Double d : v) {
        if (d != null) {
          sum += d.doubleValue();
          qtd++;
        }  
      } 
    } 
    return sum / qtd;
  }
  
  /**
   * Starts monitoring under the user's home folder and keeps a busy thread alive for up to 60
   * seconds.
   */
  public static void main(String[] args) {
    startMonitoring(new File(System.getProperty("user.home")));
    Thread t = new Thread(new Runnable() {
          public void run() {
            while (true) {
              char[] v = new char[1024];
              try {
                Thread.sleep((long)(Math.random() * 1000.0D));
              } catch (InterruptedException e) {
                e.printStackTrace();
              } 
            } 
          }
        });
    t.start();
    try {
      t.join(60000L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    } 
  }
  
  /**
   * Every CPU_MEM_INTERVAL, reads process and system CPU load and heap use, pushes them into the
   * ring buffers, and appends binary records to one cpu and one mem file per hour.
   */
  private class MemoryCPUMonitor implements Runnable {
    public void run() {
      try {
        MBeanServer mxServer = ManagementFactory.getPlatformMBeanServer();
        MemoryMXBean memMBean = ManagementFactory.getMemoryMXBean();
        String timeWindow = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
        RandomAccessFile cpuRaf = null;
        RandomAccessFile memRaf = null;
        // Checked once; when the attributes come back empty, no cpu file is opened and the process
        // load stays 0 in the CPU ring buffer.
        boolean hasCPUInfo = (getCPULoadInfo(mxServer) != null);
        while (true) {
          if (Thread.currentThread().isInterrupted())
          	return; 
          double procLoad = 0.0D;
          double sysLoad = 0.0D;
          try {
            if (hasCPUInfo) {
              double[] vcpu = getCPULoadInfo(mxServer);
              procLoad = vcpu[0];
              sysLoad = vcpu[1];
            } 
            MemoryUsage mu = memMBean.getHeapMemoryUsage();
            // Heap use as a percentage of the larger of max and committed: 512 MB used of a 2048
            // MB max gives 25.0. When max is undefined it is -1, so committed is the divisor.
            double memoryUsage = (double) mu.getUsed() / Math.max(mu.getMax(), mu.getCommitted()) * 100.0D;
            SnkFlightRecorder.this.addToCicleList(procLoad, SnkFlightRecorder.this.instantCPUUse);
            SnkFlightRecorder.this.addToCicleList(memoryUsage, SnkFlightRecorder.this.instantMemoryUse);
            // The hour string names the files; when it changes, the open files are synced, closed
            // and replaced, so each file holds one hour of records.
            String thisTime = sdf.format(new Date());
            if (timeWindow == null) {
              timeWindow = thisTime;
              if (hasCPUInfo)
                cpuRaf = createFile(SnkFlightRecorder.this.cpuWorkFolder, timeWindow + ".cpu"); 
              memRaf = createFile(SnkFlightRecorder.this.memWorkFolder, timeWindow + ".mem");
            } else if (!thisTime.equals(timeWindow)) {
              timeWindow = thisTime;
              if (hasCPUInfo) {
                cpuRaf.getFD().sync();
                cpuRaf.close();
                cpuRaf = createFile(SnkFlightRecorder.this.cpuWorkFolder, timeWindow + ".cpu");
              } 
              memRaf.getFD().sync();
              memRaf.close();
              memRaf = createFile(SnkFlightRecorder.this.memWorkFolder, timeWindow + ".mem");
            } 
            long now = System.currentTimeMillis();
            // CPU records are 24 bytes: a long timestamp, then process and system load as doubles.
            // Negative loads, which the MBean reports when a value is not available, are not
            // written.
            if (cpuRaf != null && cpuRaf.getFD().valid() && procLoad >= 0.0D && sysLoad >= 0.0D) {
              // Seeking to the end appends, even when createFile reopened a file left over from an
              // earlier run in the same hour.
              cpuRaf.seek(cpuRaf.length());
              cpuRaf.writeLong(now);
              cpuRaf.writeDouble(procLoad);
              cpuRaf.writeDouble(sysLoad);
              cpuRaf.getFD().sync();
            } 
            // Memory records are 16 bytes: a long timestamp and the heap percentage.
            if (memRaf.getFD().valid()) {
              memRaf.seek(memRaf.length());
              memRaf.writeLong(now);
              memRaf.writeDouble(memoryUsage);
              memRaf.getFD().sync();
            } 
          } catch (Exception e) {
            e.printStackTrace();
          } 
          // The sleep sits outside the inner try, so an interrupt ends the loop through the outer
          // catch instead of being swallowed.
          Thread.sleep(SnkFlightRecorder.CPU_MEM_INTERVAL);
        } 
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        System.out.println(Thread.currentThread().getName() + " stopped.");
      }
    }



    /**
     * Returns process load at index 0 and system load at index 1, or null when the list comes back
     * empty; each value is converted through its string form.
     */
    private double[] getCPULoadInfo(MBeanServer mxServer) throws Exception {
      double[] vr = null;
      AttributeList attList = mxServer.getAttributes(SnkFlightRecorder.operatingSystemMBeanName, new String[]{"ProcessCpuLoad", "SystemCpuLoad" });
      if (attList != null && !attList.isEmpty()) {
        vr = new double[2];
        vr[0] = Double.valueOf(((Attribute)attList.get(0)).getValue().toString()).doubleValue();
        vr[1] = Double.valueOf(((Attribute)attList.get(1)).getValue().toString()).doubleValue();
      }
      return vr;
    }
    
    /**
     * createNewFile leaves an existing file untouched, so restarting within the same hour keeps
     * appending to that hour's file.
     */
    private RandomAccessFile createFile(File baseFolder, String name) throws Exception {
      File dumpFile = new File(baseFolder, name);
      dumpFile.createNewFile();
      return new RandomAccessFile(dumpFile, "rw");
    }
  }



  /**
   * Writes a full thread dump, with locks and blockers, to a file named by the current second,
   * then sleeps for the normal or the overload interval depending on the recent averages.
   */
  private class ThreadsMonitor implements Runnable {
    public void run() {

      try {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        while (true) {
          if (Thread.currentThread().isInterrupted())
          	return; 
          try {
            final long[] threadIds = threadMXBean.getAllThreadIds();
            // Entries come back null for threads that ended between the two calls; those entries
            // are dropped below.
            final ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadIds, true, true);

            class ThreadStack {
              StackTraceElement[] xstack;
              
              ThreadInfo xti;
              
              /**
               * A null stack becomes an empty array, so the depth comparator and the printing loop
               * never see null.
               */
              ThreadStack(ThreadInfo ti) {
                this.xti = ti;
                this.xstack = ti.getStackTrace();
                if (this.xstack == null)
                  this.xstack = new StackTraceElement[0]; 
              }
            }
            
            List<ThreadStack> tList = new ArrayList<ThreadStack>();
            for (ThreadInfo ti : threadInfos) {
              if (ti != null)
                tList.add(new ThreadStack(ti)); 
              // This pause adds about 50 ms per thread id, null entries included, and the writing
              // loop adds another 50 ms per thread; with 200 threads a dump takes about 20
              // seconds.
              Thread.sleep(50L);
            } 
            if (!tList.isEmpty()) {
              File f = new File(SnkFlightRecorder.this.tdumpWorkFolder, 
                  sdf.format(new Date()) + ".tdump");
              f.createNewFile();
              FileOutputStream fout = null;
              PrintWriter pout = null;
              try {
                fout = new FileOutputStream(f);
                pout = new PrintWriter(fout);
                // Deepest stacks are written first.
                Collections.sort(tList, new Comparator<ThreadStack>() {
                      public int compare(ThreadStack o1, ThreadStack o2) {
                        return o2.xstack.length - o1.xstack.length;
                      }
                    });
                pout.println("## Total threads: " + tList.size());
                pout.println();
                long now = System.currentTimeMillis();
                for (ThreadStack ts : tList) {
                  pout.println("tname: " + ts.xti.getThreadName());
                  pout.println("tid: " + ts.xti.getThreadId());
                  pout.println("tstate: " + ts.xti.getThreadState().toString());
                  // Adds the operation id and its running time when the thread has a registered
                  // operation under the same name:id key.
                  SnkFlightRecorder.MonitoredOperation mop = SnkFlightRecorder.this.operationsByThread.get(ts.xti.getThreadName() + ":" + ts.xti.getThreadId());
                  if (mop != null) {
                    pout.println("opid: " + mop.opId);
                    pout.println("op time: " + (now - mop.startTime) + " ms");
                  } 
                  pout.println();
                  for (StackTraceElement elem : ts.xstack) {
                    pout.print('\t');
                    pout.println(elem.toString());
                  }
                  // Releases the stack once written, so the frames can be collected while the rest
                  // of the file is written.
                  ts.xstack = null;
                  MonitorInfo[] vMonitors = ts.xti.getLockedMonitors();
                  if (vMonitors != null && vMonitors.length > 0) {
                    pout.println("Locked monitors: " + vMonitors.length);
                    for (MonitorInfo mi : vMonitors) {
                      pout.println("\toid:" + mi.getIdentityHashCode() + ", stack: " + mi
                          .getLockedStackFrame().toString() + " [ depth: " + mi
                          .getLockedStackDepth() + "]");
                    }
                  } 
                  LockInfo[] vSynchonizers = ts.xti.getLockedSynchronizers();
                  if (vSynchonizers != null && vSynchonizers.length > 0) {
                    pout.println("Locked synchronizers: " + vSynchonizers.length);
                    for (LockInfo li : vSynchonizers)
                      pout.println("\t" + li.toString()); 
                  } 
                  LockInfo blocker = ts.xti.getLockInfo();
                  if (blocker != null)
                    pout.println("Blocker: " + blocker.toString() + " / owner: " + ts.xti.getLockOwnerName() + " [" + ts.xti.getLockOwnerId() + "]"); 
                  pout.println("-------------------------------------");
                  pout.flush();
                  Thread.sleep(50L);
                } 
              } finally {
                if (pout != null) {
                  try {
                    pout.flush();
                  } catch (Exception e) {}
                  try {
                    pout.close();
                  } catch (Exception exception) {}
                } 
                if (fout != null) {
                  try {
                    fout.flush();
                  } catch (Exception e) {}
                  try {
                    fout.close();
                  } catch (Exception exception) {}
                } 
              } 
            }
          } catch (Exception e) {
            e.printStackTrace();
          } 
          double cpuAvg = SnkFlightRecorder.this.getAverageValue(SnkFlightRecorder.this.instantCPUUse);
          double memAvg = SnkFlightRecorder.this.getAverageValue(SnkFlightRecorder.this.instantMemoryUse);
          // Uses the overload interval when either average is at or above its mark.
          long sleepTime = SnkFlightRecorder.PROCESSES_NORMAL_INTERVAL;
          if (cpuAvg >= SnkFlightRecorder.CPU_OVERLOAD_MARK || memAvg >= SnkFlightRecorder.MEMORY_OVERLOAD_MARK)
            sleepTime = SnkFlightRecorder.PROCESSES_OVERLOAD_INTERVAL; 
          Thread.sleep(sleepTime);
        } 
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        System.out.println(Thread.currentThread().getName() + " stopped.");
      } 
    }
  }
  
  /**
   * While telemetry reports long operations as active, waits until an operation is queued,
   * refreshes each operation's matching configs, then takes a full stack sample of every live,
   * active, filtered operation younger than the stop limit, once per LONG_OP_SAMPLING_INTERVAL.
   */
  private class LongOperationsMonitorTask implements Runnable {
    public void run() {

      try {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        boolean logError = true;
        while (true) {
          if(Thread.currentThread().isInterrupted())
          	return; 
          if (TelemetryCacheManager.getSingleton().isLongOpsAtive()) {  //VALIDAR SE O TELEMETRIA ESTA ONLINE
          try {
            // Holds the lock only for the empty check, the wait and the config refresh; sampling
            // runs on a copy without the lock.
            SnkFlightRecorder.this.monitoringLock.lock();
            try {
              if (SnkFlightRecorder.this.monitoredOperations.isEmpty()) {
                // Re-checks after every wake-up, since await can return spuriously; await releases
                // the lock while waiting, which lets registryThread add and signal.
                while (true) {
                  SnkFlightRecorder.this.workAvalaibleCondition.await();
                  if (!SnkFlightRecorder.this.monitoredOperations.isEmpty())
                    break; 
                } 
              }
              updateConfigsInMonitoredOp(SnkFlightRecorder.this.monitoredOperations);
            } finally {
              SnkFlightRecorder.this.monitoringLock.unlock();
            }
            Collection<MonitoredOperation> monitoredOpLocalCopy = new ArrayList<MonitoredOperation>(SnkFlightRecorder.this.monitoredOperations.values());
            long now = System.currentTimeMillis();
            if (monitoredOpLocalCopy != null && !monitoredOpLocalCopy.isEmpty()) {
            for (MonitoredOperation mop : monitoredOpLocalCopy) {
              // A cleared reference or a dead thread falls through to the disable below with
              // status finalized.
              Thread ownerThread = mop.ownerThread.get();
              if (ownerThread != null && ownerThread.isAlive()) {
                // Skips without changing state: ended operations, operations no config matched,
                // and those older than LONG_OP_STOP_MONITORING_AFTER, which the dumper times out.
                if (!mop.active.get() || !isFiltered(mop) || now - mop.startTime > SnkFlightRecorder.LONG_OP_STOP_MONITORING_AFTER)
                	continue;
                long samplingStart = System.nanoTime();
                // Asks for the full stack depth. A null result or a name different from the owner
                // thread's current name skips this sample but keeps the operation, and the time
                // spent still counts as overhead.
                ThreadInfo threadInfo = threadMXBean.getThreadInfo(mop.tid, Integer.MAX_VALUE);
                if (threadInfo == null || !threadInfo.getThreadName().equals(ownerThread.getName())) {
                  mop.samplingOverhead += System.nanoTime() - samplingStart;
                  continue;
                }
                if (threadInfo.getThreadState().equals(Thread.State.TERMINATED)) {
                  mop.disable();
                  mop.finalStatus = "finalized";
                  mop.samplingOverhead += System.nanoTime() - samplingStart;
                  continue;
                }
                SnkFlightRecorder.ThreadSampleItem tsi = new SnkFlightRecorder.ThreadSampleItem();
                tsi.stackState = threadInfo.getStackTrace();
                mop.nbrOfSamples++;
                // The first sample carries no time; later ones carry the time since the previous
                // sample, so samples at 1000 ms and 2000 ms give the second one 1000 ms.
                tsi.timeAmount = 0L;
                if (mop.lastSample > 0L)
                  tsi.timeAmount = now - mop.lastSample; 
                mop.lastSample = now;
                // Synchronized with the dumper, which copies and clears this list under the same
                // monitor.
                synchronized (mop.samples) {
                  mop.samples.add(tsi);
                } 
                mop.samplingOverhead += System.nanoTime() - samplingStart;
                continue;
              } 
              mop.disable();
              mop.finalStatus = "finalized";
            } 
            }
            // Consecutive failures print only the first stack trace; one clean cycle re-enables
            // printing.
            logError = true;
          } catch (Exception e) {
            if (logError) {
              e.printStackTrace();
              logError = false;
            } 
          } 
          } 
          // Also the idle path: when long operations are not active, the loop only sleeps.
          Thread.sleep(SnkFlightRecorder.LONG_OP_SAMPLING_INTERVAL);
        } 
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        System.out.println(Thread.currentThread().getName() + " stopped.");
      } 
    }
    
    private boolean isFiltered(MonitoredOperation mop) {
      return mop.filtred.get();
    }
  }
  
  /**
   * Every LONG_OP_DUMPER_CYCLE_INTERVAL, drains each operation's pending samples into its call
   * tree, dumps long-running operations periodically, and gives ended or timed-out ones a final
   * dump before removing them from both maps.
   */
  private class LongOperationsDumperTask implements Runnable {
    /**
     * Index file of the current hour, appended by dumpOperation and replaced when the hour
     * changes; it is closed when the thread stops.
     */
    private RandomAccessFile indexDumpFile;
    
    private String curTimeWindow;
    
    /**
     * Used only by this task's own thread through dumpOperation, so the non-thread-safe
     * SimpleDateFormat is not shared.
     */
    SimpleDateFormat hourFormat = new SimpleDateFormat("yyyyMMddHH");
    
    public void run() {
      try {
        boolean logError = true;
        while (true) {
          if(Thread.currentThread().isInterrupted())
            	return; 
			if (TelemetryCacheManager.getSingleton().isLongOpsAtive()) { //VALIDAR SE O TELEMETRIA ESTA ONLINE
				try {
					if (!SnkFlightRecorder.this.monitoredOperations.isEmpty()) {
						Collection<MonitoredOperation> monitoredOpLocalCopy = new ArrayList<SnkFlightRecorder.MonitoredOperation>(
								SnkFlightRecorder.this.monitoredOperations.values());
						long now = System.currentTimeMillis();
						if (!monitoredOpLocalCopy.isEmpty()) {
							Collection<MonitoredOperation> toRemove = null;
							for (MonitoredOperation mOp : monitoredOpLocalCopy) {
								List<SnkFlightRecorder.ThreadSampleItem> samples = null;
								// Copies and clears under the list's monitor so the monitor task
								// can keep appending while the merge runs without the lock.
								synchronized (mOp.samples) {
									if (mOp.samples != null && !mOp.samples.isEmpty()) {
										samples = new ArrayList<SnkFlightRecorder.ThreadSampleItem>(mOp.samples);
										mOp.samples.clear();
									} 
								} 
								if (samples != null)
									mergeSamples(mOp, samples);
								// An operation that was already inactive is queued for a final
								// dump and removal; one past the stop limit is disabled as timeup
								// and queued too; otherwise it is dumped once past
								// LONG_OP_START_DUMP_AFTER and LONG_OP_DUMP_INTERVAL after its
								// last dump. Started at 0, it is first dumped on the first cycle
								// after 30000 ms.
								if (!mOp.active.get()) {
									if (toRemove == null)
										toRemove = new ArrayList<SnkFlightRecorder.MonitoredOperation>(); 
									toRemove.add(mOp);
								} else if (now - mOp.startTime > SnkFlightRecorder.LONG_OP_STOP_MONITORING_AFTER) {
									if (toRemove == null)
										toRemove = new ArrayList<SnkFlightRecorder.MonitoredOperation>(); 
									toRemove.add(mOp);
									mOp.disable();
									mOp.finalStatus = "timeup";
								} else if (now - mOp.startTime > SnkFlightRecorder.LONG_OP_START_DUMP_AFTER && now - mOp.lastDump > SnkFlightRecorder.LONG_OP_DUMP_INTERVAL)
									dumpOperation(mOp, now); 
								Thread.yield();
							} 
							// Final dumps run before removal so the last samples reach the file;
							// dumpOperation still skips operations that are too short or have no
							// samples.
							if (toRemove != null) {
								for (MonitoredOperation mop : toRemove) {
									dumpOperation(mop, now);
									Thread.yield();
								} 
								for (MonitoredOperation mop : toRemove)
									SnkFlightRecorder.this.monitoredOperations.remove(mop.opId); 
								for (MonitoredOperation mop : toRemove) {
									// Uses the stored thread name and id, the same parts
									// registryThread used for the key.
									SnkFlightRecorder.this.operationsByThread.remove(mop.tname + ":" + mop.tid);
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
				SimpleDateFormat folderFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH'_'mm'_'ss");
				File root = new File(SnkFlightRecorder.getBaseFolder(), "sysmon");
			}
          Thread.sleep(SnkFlightRecorder.LONG_OP_DUMPER_CYCLE_INTERVAL);
        } 
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (this.indexDumpFile != null) {
          try {
            this.indexDumpFile.getFD().sync();
          } catch (Exception e) {}
          try {
            this.indexDumpFile.close();
          } catch (Exception exception) {}
        } 
        System.out.println(Thread.currentThread().getName() + " stopped.");
      } 
    }
    
    /**
     * Rewrites the operation's sample file from scratch and appends one record to the hourly
     * index, so an operation dumped several times has several index records. Operations shorter
     * than LONG_OP_MIN_TIME_ELAPSED or with no merged sample are skipped.
     */
    private void dumpOperation(SnkFlightRecorder.MonitoredOperation mop, long now) throws Exception {
      // Active operations are measured to now and ended ones to their endTime.
      long elapsedTime = ((mop.active.get() ? now : mop.endTime.get()) - mop.startTime);
      if (elapsedTime < SnkFlightRecorder.LONG_OP_MIN_TIME_ELAPSED || !mop.hasSamples())
        return; 
      mop.lastDump = System.currentTimeMillis();
      // The name embeds the matching config ids between double underscores: configs 3 and 7 with
      // operation X give __3_7__X.sam, the layout removeSamplesOfConfig and getSamplesByConfig
      // parse.
      mop.dumpFile = new File(SnkFlightRecorder.this.tlongOpWorkFolder, "__" + StringUtils.join(mop.monConfigsId.toArray(), "_") + "__" + mop.opId + ".sam");
      mop.dumpFile.createNewFile();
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
        pw.println("Overhead: " + mop.samplingOverhead / 1000000L + " ms");
        pw.println("Active: " + mop.active.get());
        pw.println("Final status: " + mop.finalStatus);
        SnkFlightRecorder.DatabaseStatistics dbStats = mop.dbStats;
        long dbTotalTime = 0L;
        if (dbStats.filled) {
          // The database total excludes data-source wait and key generation; 1500 ms of a 6000 ms
          // operation prints 1500 (25.00% of elapsed time).
          dbTotalTime = (dbStats.queryTime + dbStats.dmlTime + dbStats.metaTime + dbStats.procCallTime + dbStats.prepareTime);
          BigDecimal perc = BigDecimal.valueOf((double) dbTotalTime / elapsedTime * 100.0D).setScale(2, RoundingMode.HALF_UP);
          pw.println("database wait (ms):");
          pw.println("\tQuery: " + dbStats.queryTime);
          pw.println("\tDML: " + dbStats.dmlTime);
          pw.println("\tProc call: " + dbStats.procCallTime);
          pw.println("\tMetadata: " + dbStats.metaTime);
          pw.println("\tPrepare: " + dbStats.prepareTime);
          pw.println("\tDs wait: " + dbStats.dsWait);
          pw.println("\tTotal: " + dbTotalTime + " (" + perc + "% of elapsed time) ");
          if (!dbStats.keygenTime.isEmpty()) {
            pw.println("keygen (ms):");
            for (Map.Entry<String, AtomicLong> entry : (Iterable<Map.Entry<String, AtomicLong>>)dbStats.keygenTime.entrySet())
              pw.println("\t" + (String)entry.getKey() + ": " + entry.getValue()); 
          } 
        } 
        pw.println("\nProperties: " + mop.opProperties.size());
        if (!mop.opProperties.isEmpty())
          for (Map.Entry<String, Object> entry : mop.opProperties.entrySet())
            pw.println("\t" + (String)entry.getKey() + ": [" + entry.getValue() + "]");  
        pw.println("\nSampling: ");
        pw.println(mop.dumpSamples());
        pw.flush();
        pw.close();
        String curTime = this.hourFormat.format(new Date());
        // On a new hour the old index is synced and closed, and a new file named by the hour is
        // opened under long_ops/index.
        if (this.indexDumpFile != null && !curTime.equals(this.curTimeWindow)) {
          this.indexDumpFile.getFD().sync();
          this.indexDumpFile.close();
          this.indexDumpFile = null;
        } 
        if (this.indexDumpFile == null) {
          this.curTimeWindow = curTime;
          File idxFolder = new File(SnkFlightRecorder.this.tlongOpWorkFolder, "index");
          idxFolder.mkdirs();
          File f = new File(idxFolder, curTime + ".idx");
          f.createNewFile();
          this.indexDumpFile = new RandomAccessFile(f, "rw");
        } 
        // The casts require a String description and a Number user id; other types throw
        // ClassCastException and no index record is written.
        String opDescription = (String)mop.opProperties.get("@op.description");
        Number userId = (Number)mop.opProperties.get("@op.userid");
        // Record layout: writeUTF strings, each a two-byte length followed by modified UTF-8, for
        // id, thread name, description (or none) and type, then start, elapsed and database longs
        // and the user id int, -1 when absent.
        this.indexDumpFile.seek(this.indexDumpFile.length());
        this.indexDumpFile.writeUTF(mop.opId);
        this.indexDumpFile.writeUTF(mop.tname);
        this.indexDumpFile.writeUTF((opDescription != null) ? opDescription : "none");
        this.indexDumpFile.writeUTF(mop.type);
        this.indexDumpFile.writeLong(mop.startTime);
        this.indexDumpFile.writeLong(elapsedTime);
        this.indexDumpFile.writeLong(dbTotalTime);
        this.indexDumpFile.writeInt((userId != null) ? userId.intValue() : -1);
        this.indexDumpFile.getFD().sync();
      } finally {
        // Covers exits by exception before pw.close; after a normal close these calls change
        // nothing.
        if (fout != null) {
          try {
            fout.flush();
          } catch (Exception e) {}
          try {
            fout.close();
          } catch (Exception exception) {}
        } 
      } 
    }
    
    /**
     * Stack frames run innermost first, so the walk starts at the last index, the outermost frame,
     * and descends. Each node is keyed by class.method plus the line in the caller where it was
     * invoked, the root using 0. For a stack [c, b, a] the path is a(0), then b(line in a), then
     * c(line in b), and every node on it gains one sample and the sample's time.
     */
    private void mergeSamples(SnkFlightRecorder.MonitoredOperation mop, Collection<SnkFlightRecorder.ThreadSampleItem> samples) {
      for (SnkFlightRecorder.ThreadSampleItem tsi : samples) {
        StackTraceElement[] ste = tsi.stackState;
        int itemIdx = ste.length - 1;
        // The root's name comes from the first merged sample's outermost frame; later samples
        // count under it regardless of their own outermost frame.
        if (mop.profileRootItem == null) {
          mop.profileRootItem = new SnkFlightRecorder.MethodProfileItem();
          mop.profileRootItem.name = SnkFlightRecorder.MethodProfileItem.buildItemDescription(ste[itemIdx], 0);
        } 
        SnkFlightRecorder.MethodProfileItem item = mop.profileRootItem;
        item.time += tsi.timeAmount;
        mop.profileRootItem.samples++;
        SnkFlightRecorder.MethodProfileItem parent = mop.profileRootItem;
        itemIdx--;
        for (; itemIdx >= 0; itemIdx--) {
          String name = SnkFlightRecorder.MethodProfileItem.buildItemDescription(ste[itemIdx], ste[itemIdx + 1].getLineNumber());
          SnkFlightRecorder.MethodProfileItem item1 = parent.children.get(name);
          if (item1 == null) {
            item1 = new SnkFlightRecorder.MethodProfileItem();
            item1.name = name;
            parent.children.put(name, item1);
          } 
          item1.samples++;
          SnkFlightRecorder.MethodProfileItem item2 = item1;
          item2.time += tsi.timeAmount;
          parent = item1;
        } 
      } 
    }
  }
  
  /**
   * Every 10 seconds deletes regular files older than each history's age limit, judged by
   * last-modified time: cpu and mem files, thread dumps, and long-operation sample and index
   * files.
   */
  private class HistoryCleanerTask implements Runnable {
    public void run() {
      try {
        while (true) {
          if (Thread.currentThread().isInterrupted())
          	return; 
          try {
            Calendar c = new GregorianCalendar();
            FileFilter ff = null;
            File[] vfCpu = null;
            File[] vfMem = null;
            File[] vfPrc = null;
            File[] vfLOpsIdx = null;
            File[] vfLOpsDat = null;
            
            class FilesOlderThanFilter implements FileFilter {
              private long limit;
              
              FilesOlderThanFilter(long limit) {
                this.limit = limit;
              }
              
              public boolean accept(File f) {
                return (f.lastModified() <= this.limit);
              }
            };
            if (SnkFlightRecorder.this.cpuWorkFolder != null && SnkFlightRecorder.this.memWorkFolder != null) {
              // Field 11 is Calendar.HOUR_OF_DAY, so the cutoff is now minus
              // CPU_MEM_MAX_AGE_HOURS.
              c.add(11, -SnkFlightRecorder.CPU_MEM_MAX_AGE_HOURS);
              ff = new FilesOlderThanFilter(c.getTimeInMillis());
              vfCpu = SnkFlightRecorder.this.cpuWorkFolder.listFiles(ff);
              vfMem = SnkFlightRecorder.this.memWorkFolder.listFiles(ff);
            } 

            if (SnkFlightRecorder.this.tdumpWorkFolder != null) {
              c = new GregorianCalendar();
              // Field 12 is Calendar.MINUTE; the fractional hour limit becomes whole minutes, so 6
              // becomes 360.
              c.add(12, (int) -(SnkFlightRecorder.PROCESSES_MAX_AGE_HOURS * 60.0D));
              ff = new FilesOlderThanFilter(c.getTimeInMillis());
              vfPrc = SnkFlightRecorder.this.tdumpWorkFolder.listFiles(ff);
            } 
            if (SnkFlightRecorder.this.tlongOpWorkFolder != null) {
              c = new GregorianCalendar();
              c.add(11, -SnkFlightRecorder.LONG_OP_MAX_AGE_HOURS);
              ff = new FilesOlderThanFilter(c.getTimeInMillis());
              vfLOpsIdx = (new File(SnkFlightRecorder.this.tlongOpWorkFolder, "index")).listFiles(ff);
              // Listing long_ops can also return its index folder; the isFile test below keeps
              // folders from being deleted.
              vfLOpsDat = SnkFlightRecorder.this.tlongOpWorkFolder.listFiles(ff);
            }
            if (vfCpu == null)
              vfCpu = new File[0]; 
            if (vfMem == null)
              vfMem = new File[0]; 
            if (vfPrc == null)
              vfPrc = new File[0]; 
            // listFiles returns null for a missing folder, as happens with index before the first
            // dump; empty arrays keep the sum below simple.
            if (vfLOpsIdx == null)
              vfLOpsIdx = new File[0]; 
            if (vfLOpsDat == null)
              vfLOpsDat = new File[0]; 
            if (vfCpu.length + vfMem.length + vfPrc.length + vfLOpsIdx.length + vfLOpsDat.length > 0) {
              List<File> vAll = new ArrayList<File>();
              vAll.addAll(Arrays.asList(vfCpu));
              vAll.addAll(Arrays.asList(vfMem));
              vAll.addAll(Arrays.asList(vfPrc));
              vAll.addAll(Arrays.asList(vfLOpsIdx));
              vAll.addAll(Arrays.asList(vfLOpsDat));
              for (File f : vAll) {
                if (f.exists() && f.isFile() && 
                  !f.delete())
                  SnkFlightRecorder.this.log("Não foi possível remover arquivo do historico: " + f.toString()); 
              } 
            } 
          } catch (Exception e) {
            e.printStackTrace();
          } 
          Thread.sleep(10000L);
        } 
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        System.out.println(Thread.currentThread().getName() + " stopped.");
      } 
    }
  }
  
  /**
   * One stack sample with the time since the previous sample of the same operation.
   */
  private static class ThreadSampleItem {
    private long timeAmount;
    
    private StackTraceElement[] stackState;
  }
  
  /**
   * Node of the merged call tree: children are keyed by their description, and samples and time
   * add up every sample whose path passes through the node.
   */
  private static class MethodProfileItem {
    private String name;
    
    private Map<String, MethodProfileItem> children = new HashMap<String, MethodProfileItem>();
    
    private int samples;
    
    private long time;
    
    private static String buildItemDescription(StackTraceElement ste, int parentLine) {
      StringBuilder buf = new StringBuilder();
      buf.append(ste.getClassName());
      buf.append(".");
      buf.append(ste.getMethodName());
      buf.append("(").append(parentLine).append(")");
      return buf.toString();
    }
  }
  
  /**
   * Millisecond sums of the JDBC timing messages for one operation; filled becomes true on the
   * first message and gates the database section of dumps and mapSamples.
   */
  private static class DatabaseStatistics {
    private int queryTime;
    
    private int metaTime;
    
    private int dmlTime;
    
    private int procCallTime;
    
    private int dsWait;
    
    private int prepareTime;
    
    private boolean filled;
    
    private Map<String, AtomicLong> keygenTime = new ConcurrentHashMap<String, AtomicLong>();
  }
  
  /**
   * Reads the ThreadLocal of whichever thread calls receive, so statistics reach an operation only
   * when the message is delivered on that operation's own thread.
   */
  private class DatabaseStatisticsMessageReceiver implements MessageReceiver {
    public void receive(Message msg) {
      SnkFlightRecorder.MonitoredOperation mop = SnkFlightRecorder.thisOperation.get();
      if (mop != null) {
        SnkFlightRecorder.DatabaseStatistics dbi = mop.dbStats;
        dbi.filled = true;
        if ("jdbc.statistics.keygen".equals(msg.getId())) {
          // Key-generation messages carry a map with table and time; times add up per table name.
          Map<String, Object> msgData = (Map<String, Object>)msg.getData();
          String tname = (String)msgData.get("table");
          Number n = (Number)msgData.get("time");
          AtomicLong t = dbi.keygenTime.get(tname);
          if (t == null) {
            dbi.keygenTime.put(tname, t = new AtomicLong(n.longValue()));
          } else {
            t.addAndGet(n.longValue());
          } 
        } else {
          // Every other message carries a Long of milliseconds, added to its field and cast back
          // to int.
          long time = ((Long)msg.getData()).longValue();
          if ("jdbc.statistics.query".equals(msg.getId())) {
            dbi.queryTime = (int)(dbi.queryTime + time);
          } else if ("jdbc.statistics.dml".equals(msg.getId())) {
            dbi.dmlTime = (int)(dbi.dmlTime + time);
          } else if ("jdbc.statistics.metadata".equals(msg.getId())) {
            dbi.metaTime = (int)(dbi.metaTime + time);
          } else if ("jdbc.statistics.proc_call".equals(msg.getId())) {
            dbi.procCallTime = (int)(dbi.procCallTime + time);
          } else if ("jdbc.statistics.ds.wait".equals(msg.getId())) {
            dbi.dsWait = (int)(dbi.dsWait + time);
          } else if ("jdbc.statistics.prepare".equals(msg.getId())) {
            dbi.prepareTime = (int)(dbi.prepareTime + time);
          } 
        } 
      } 
    }
  }
  
  private class OperationInfoMessageReceiver implements MessageReceiver {
    public void receive(Message msg) {
      if ("request.operation.info".equals(msg.getId())) {
        SnkFlightRecorder.MonitoredOperation mop = SnkFlightRecorder.thisOperation.get();
        if (mop != null)
          if (msg.getSender() instanceof Message.Result) {
            Map<String, Object> prop = null;
            if (!mop.opProperties.isEmpty())
              prop = new TreeMap<String, Object>(mop.opProperties); 
            if (prop != null) {
              boolean includeUserId = false;
              if (msg.getData() != null && ((Boolean)msg.getData()).booleanValue())
                includeUserId = true; 
              StringBuffer buf = new StringBuffer();
              for (Map.Entry<String, Object> entry : prop.entrySet()) {
                String name = entry.getKey();
                if (!name.startsWith("!"))
                  if (name.equals("@op.userid") && !includeUserId) {
                  
                  } else {
                    if (buf.length() > 0)
                      buf.append("\n"); 
                    buf.append(name.replaceAll("@", "")).append(": ").append(entry.getValue());
                  }  
              } 
              if (buf.length() > 0)
                ((Message.Result)msg.getSender()).send(buf.toString()); 
            } 
          }  
      } 
    }
  }


	/**
	 * A delete, or a config no longer active, removes the entry by CODCFG; otherwise the config is
	 * added or replaced.
	 */
	public void configChanged(DynamicVO vo, boolean delete) {
		StateLongOpsConfig stateLongOpsConfig = new StateLongOpsConfig(vo);
		if (delete || !stateLongOpsConfig.getATIVO()) {
			configsById.remove(stateLongOpsConfig.getCODCFG());
		} else {

			configsById.put(stateLongOpsConfig.getCODCFG(), stateLongOpsConfig);
		}
	}

	/**
	 * Logs every cached config; the flag is only echoed.
	 */
	public static void printConfigsByID(boolean delete) {
		logger.info(" ");
		logger.info(" [LONGOPS] - Valores em cache:");
		logger.info(" ");
		logger.info(" [LONGOPS] - DELETE: " + delete);
		for (Map.Entry<BigDecimal, StateLongOpsConfig> stateOps : configsById.entrySet()) {
			logger.info(" ");
			logger.info(" [LONGOPS] - CHAVE: " + stateOps.getKey());
			logger.info(" [LONGOPS] - CODCFG: " + stateOps.getValue().getCODCFG());
			logger.info(" [LONGOPS] - ATIVO: " + stateOps.getValue().getATIVO());
			logger.info(" [LONGOPS] - CODUSU: " + stateOps.getValue().getCODUSU());
			logger.info(" [LONGOPS] - HRINI: " + stateOps.getValue().getHRINI());
			logger.info(" [LONGOPS] - CONFIGS: " + stateOps.getValue().getCONFIGS());
		}
		logger.info(" ");
	}

	/**
	 * Called by the monitor task while it holds monitoringLock, so configs are re-evaluated for
	 * every queued operation on each sampling cycle.
	 */
	private void updateConfigsInMonitoredOp(Map<String, MonitoredOperation> opms) {
		for (Map.Entry<String, MonitoredOperation> m : opms.entrySet()) {
			validateConfigsOfMop(m.getValue());
		}
	}

	/**
	 * Replaces the operation's matching-config list with the ids whose isActive accepts it;
	 * filtred is only ever turned on here, so an operation that matched once stays eligible for
	 * sampling.
	 */
	private void validateConfigsOfMop(MonitoredOperation op) {
		List<BigDecimal> result = new ArrayList<>();
		for (Map.Entry<BigDecimal, StateLongOpsConfig> c : configsById.entrySet()) {
			if (c.getValue().isActive(op)) {
				op.filtred.set(true);
				result.add(c.getKey());
			}
		}
		op.setMonConfigsId(result);
	}
	
	/**
	 * Loads every config with ATIVO = S through configChanged, so getSingleton must already be
	 * assigned. Any failure is rethrown wrapped in an IllegalStateException, and the session is
	 * closed in every case.
	 */
	private static void loadConfigsFromDatabase() {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JapeWrapper opCfgDao = JapeFactory.dao("LongOpsConfig");
			if (log) {
				logger.info(" ");
				logger.info(" [LONGOPS] - Carregando informações do banco de dados");
			}
			Collection<DynamicVO> dynamicVOs = opCfgDao.find("ATIVO = ?",
					new Object[] { "S" });

			for (Iterator<DynamicVO> ite = dynamicVOs.iterator(); ite
					.hasNext();) {
				DynamicVO longOpsVO = ite.next();
				getSingleton().configChanged(longOpsVO, false);
			}
			printConfigsByID(false);
		} catch (Exception ex) {
			throw SKError.registry(TSLevel.ERROR,"CORE_E07054",new IllegalStateException(ex));
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Expects data to hold a stackSample object with a filePath and an optional Boolean loadAll.
	 * The file is read, wrapped in a samples root so its top-level e elements written by dumpItem
	 * become children, and flattened into SampleElements with parent ids. A missing object or an
	 * empty path throws a registered error.
	 */
	public List<SampleElement> validateStackSample(JsonObject data) throws Exception  {
        List<SampleElement> elements = new ArrayList<SampleElement>(); 

		//Valor vindo do json
		JsonElement entity = data.get("stackSample");

		//Faz parse para o objeto correspondente
		if (entity != null && !entity.isJsonNull() && entity.isJsonObject()) {
			
			 Map<String, Object> map = new Gson().fromJson(entity, type);
			 String path = (map.containsKey("filePath"))?(String)map.get("filePath"):null;
			 
			 if (StringUtils.isNotEmpty(path)){
				 String elementStr = fileToString(resolveSampleFile(path).getPath());			 
				 Document doc =  XMLUtils.buildDocumentFromString("<samples>" + elementStr + "</samples>", true);
	        	 Element samplesEl = doc.getRootElement();				 
				 
				 List<Element> eElements = samplesEl.getChildren("e");
				 
				 // Gson reads JSON booleans as Boolean, so the cast holds; a missing or null
				 // loadAll means false.
				 Boolean isLoadAll = (map.containsKey("loadAll") && map.get("loadAll") != null)?(Boolean)map.get("loadAll"):false;
                  
				 for (Element element : eElements) {
                	 buildList(element, elements, "0" ,isLoadAll);
                 } 
				 return elements;
			 }else {
				throw SKError.registry(TSLevel.ERROR,"CORE_E07056",new NullPointerException("[TEAPP] - Caminho do arquivo estão vazio."));
			 }		 
		}else {
			throw SKError.registry(TSLevel.ERROR,"CORE_E07055",new NullPointerException("[TEAPP] - Nenhum valor repassado para realizar a operação."));
		}
	}

	
	/**
	 * Goes through the sample files in long_ops whose names carry an __ids__ block containing the
	 * config id. When several ids are present the id is removed and the file renamed, so
	 * __3_7__X.sam becomes __3__X.sam for 7; a file with that id alone is deleted. A null id does
	 * nothing.
	 */
	public void removeSamplesOfConfig(BigDecimal configId) throws Exception {
		if (configId != null ) {
			String pattern1 = "__";
			String pattern2 = "_";
			
			String regex = pattern1 + "(.*?)"+ pattern1;
			Pattern p = Pattern.compile(regex);
			
			File [] files = tlongOpWorkFolder.listFiles();
			for(int f=0; f < files.length; f++) {
				File sam = files[f];
				String fileName = sam.getName();				

				Matcher m = p.matcher(fileName);
				while(m.find()) { 
					String configIds = m.group(1);
					
					if(configIds.contains(configId.toString())) {
						List<String> ids = new ArrayList<String>(Arrays.asList(configIds.split(pattern2)));
						
						if(ids.size()>1) {
							fileName = fileName.replace(pattern1+configIds+pattern1, "");
							ids.remove(configId.toString());
							fileName = StringUtils.joinElements(new String[] { pattern1, StringUtils.join(ids.toArray(), pattern2), pattern1, fileName });
							sam.renameTo(new File(tlongOpWorkFolder,fileName));
						}else {
							sam.delete();
						}																				
					}
				}												
			}			
		}
	}
	
	/**
	 * The caller becomes an operation of type default through the normal registration path.
	 */
	private void insertDefaultTypes(){
		registryThread(UIDGenerator.getNextID(), "default");
	}
	
	/**
	 * Adds a non-empty type only once.
	 */
	private void validateTypes(String type){
		if (StringUtils.isNotEmpty(type) && !registeredTypes.contains(type)){
			addRegisteredTypes(type);
		}
	}
	
	protected void addRegisteredTypes(String type){
		registeredTypes.add(type);
	}

	/**
	 * Canonical forms resolve .. segments and links before the test, which accepts only files
	 * under baseFolder/teapp/long_ops and throws IllegalArgumentException otherwise.
	 */
	private File resolveSampleFile(String path) throws IOException {
		File samplesDir = new File(getBaseFolderTelemetry(), "long_ops").getCanonicalFile();
		File sampleFile = new File(path).getCanonicalFile();
		if (!sampleFile.toPath().startsWith(samplesDir.toPath())) {
			throw new IllegalArgumentException("[TEAPP] - Caminho do arquivo fora do repositório de amostras: " + path);
		}
		return sampleFile;
	}

	/**
	 * IOUtils.toString with no charset decodes with the platform default; try-with-resources
	 * closes the stream on every path.
	 */
	private static String fileToString(String path) throws Exception{
		try (FileInputStream in = new FileInputStream(path)) {
			return IOUtils.toString(in);
		}
	}
	
	/**
	 * Leaves and branching nodes are always listed, while nodes with exactly one child are listed
	 * only when loadAll is true, which shortens long single-call chains. Children receive this
	 * element's id as their parent id whichever way it went; top-level elements use parent id 0.
	 */
	private void buildList(Element el, List<SampleElement> elements, String parendId, Boolean loadAll) {
		SampleElement sample = new SampleElement(el.getAttributeValue("m"), el.getAttributeValue("t"), el.getAttributeValue("p"), parendId);

		List<Element> c = el.getChildren();
		boolean forceAdd = c.size() == 0 || c.size() > 1;
		
		if (forceAdd || loadAll) elements.add(sample);
		
		if (el.getChildren().size() > 0) {
			for(Element element : c) {
				buildList(element, elements, sample.getId(), loadAll);
			}			
		}
	}
	
	/**
	 * Records the operation in the JSON map: its sample file name is added under each matching
	 * config id and, when database statistics exist, a SampleInfo is built and the whole map
	 * rewritten. mop.dumpFile must already be set by dumpOperation, since setSamplesMapToJson
	 * reads its path.
	 */
	public void mapSamples(MonitoredOperation mop) throws MGEModelException  {
		verifyFileSamplesMap();
		String fileName = mop.opId + ".sam";
		setSamplesById(mop, fileName);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); 
		long now = System.currentTimeMillis();
		long elapsedTime = (mop.active.get() ? now : mop.endTime.get()) - mop.startTime;
        DatabaseStatistics dbStats = mop.dbStats;
        long dbTotalTime = 0L;
        if (dbStats.filled) {
          dbTotalTime = (dbStats.queryTime + dbStats.dmlTime + dbStats.metaTime + dbStats.procCallTime + dbStats.prepareTime);
          BigDecimal perc = BigDecimal.valueOf((double) dbTotalTime / elapsedTime * 100.0D).setScale(2, RoundingMode.HALF_UP);

          Map<String, Object> properties = getPropertiesFromMonitoredOperation(mop);
          String samplesJson = setSamplesMapToJson(mop, simpleDateFormat, elapsedTime, dbStats, dbTotalTime, perc, properties, fileName);
          createUpdateFileWithJson(samplesJson);       
        }
	}
	
	/**
	 * Reads sysmon/map_samples.json at most once; a missing or unparsable file only logs, leaving
	 * the maps as they were.
	 */
	private static void verifyFileSamplesMap() {
		if(fileSamplesMapWasNotRead) {
          	try {
        		String path = getBaseFolder() + FINAL_PATH_MAP_SAMPLES + "/" + FILE_NAME_SAMPLE;
				String samplesMapsFromFile = fileToString(path);
				samplesMap = new Gson().fromJson(samplesMapsFromFile, SamplesMap .class);
				samplesById = samplesMap.getSamplesById();
				samples = samplesMap.getSamples();
				fileSamplesMapWasNotRead = false;
				
			}catch (Exception e) {
				fileSamplesMapWasNotRead = false;
				logger.info(" [LONGOPS] - Não foi possível converter o arquivo map_samples.json para o objeto especificado ou o mesmo ainda não foi criado");
			}            		
		}	
	}
	
	/**
	 * Both branches end in writeToTheFile, which replaces the whole file; the first branch creates
	 * it, which needs the sysmon folder that startTasks creates.
	 */
	private static void createUpdateFileWithJson(String samplesJson) {
		File mapSamplesJson = new File(getBaseFolder() + FINAL_PATH_MAP_SAMPLES , FILE_NAME_SAMPLE);
		if(!new File(getBaseFolder() + FINAL_PATH_MAP_SAMPLES , FILE_NAME_SAMPLE).exists()) {
			try {
				mapSamplesJson.createNewFile();
				writeToTheFile(samplesJson, mapSamplesJson);
			} catch (IOException e) {
				logger.info(" [LONGOPS] - Não foi possível criar o arquivo map_samples.json: " + e.getMessage());
			}
		}else {
			writeToTheFile(samplesJson, mapSamplesJson);
		}
	}
	
	/**
	 * Stores the operation's SampleInfo under fileName, replacing an earlier one, and returns the
	 * whole map as JSON.
	 */
	private String setSamplesMapToJson(MonitoredOperation mop, SimpleDateFormat simpleDateFormat, long elapsedTime, DatabaseStatistics dbStats,
			long dbTotalTime, BigDecimal perc, Map<String, Object> properties, String fileName) throws JsonSyntaxException {
		DataBase dataBase = new DataBase(dbStats.queryTime, dbStats.dmlTime, dbStats.procCallTime, dbStats.metaTime, dbStats.prepareTime, dbStats.dsWait, dbTotalTime + " (" + perc + "% of elapsed time) ");
		SampleInfo sampleInfo = new SampleInfo(mop.dumpFile.getPath(), mop.dumpFile.getName(), mop.tname, mop.type, simpleDateFormat.format(new Date(mop.startTime)), elapsedTime, mop.active.get(), mop.finalStatus, dataBase, properties);
		samples.put(fileName, sampleInfo);
		return samplesMapToJson();
	}

	/**
	 * Adds the file name to each matching config's list, creating the list when absent and
	 * skipping names already present.
	 */
	private void setSamplesById(MonitoredOperation mop, String fileName) {
		for(BigDecimal monConfigId : mop.monConfigsId) {
			if(samplesById.get(monConfigId) != null) {
				if(!samplesById.get(monConfigId).contains(fileName)) {
					samplesById.get(monConfigId).add(fileName);
				}
			}else {
				ArrayList<String> namesSamples = new ArrayList<String>();
				namesSamples.add(fileName);
				samplesById.put(monConfigId, namesSamples);				
			}
		}
	}

	/**
	 * Shallow copy, so later property changes do not alter the stored SampleInfo map.
	 */
	private Map<String, Object> getPropertiesFromMonitoredOperation(MonitoredOperation mop) {
		Map<String, Object> properties = new HashMap<>();
        if (!mop.opProperties.isEmpty())
          for (Map.Entry<String, Object> entry : mop.opProperties.entrySet())
			properties.put(entry.getKey(), entry.getValue());
		return properties;
	}

	/**
	 * FileWriter without the append flag truncates, so the file always holds only the latest JSON.
	 */
	private static void writeToTheFile(String samplesJson, File mapSamplesJson) {
		try {
			FileWriter mapSamplesJsonWriter = null;
			mapSamplesJsonWriter = new FileWriter(mapSamplesJson);		            			
			mapSamplesJsonWriter.write(samplesJson);
			mapSamplesJsonWriter.close();
		} catch (IOException e) {
			logger.info(" [LONGOPS] - Não foi possível abrir ou escrever no arquivo map_samples.json para leitura");	
		}
	}
	
	/**
	 * Loads the JSON map first when no config list is in memory, then looks each file name up
	 * through samplesMap; a config without a list gives an empty result.
	 */
	public static ArrayList<SampleInfo> getSampleInfosByCfgId(BigDecimal cfgId){
		ArrayList<SampleInfo> samplesInfo = new ArrayList<SampleInfo>();
		
		if(samplesById.isEmpty()) {
			verifyFileSamplesMap();
		}
			
		ArrayList<String> listSamplesNames = samplesById.get(cfgId);		
		if(listSamplesNames != null) {
			for (String sampleName : listSamplesNames) {
				samplesInfo.add(samplesMap.getSamplesByName(sampleName));
			}
		}		
		return samplesInfo;
	}
	
	/**
	 * For every SampleInfo whose file no longer exists, removes its name from every config list
	 * and its entry from samples. The JSON file is rewritten only when such a name was found in
	 * some config list. Any failure is printed and rethrown wrapped as a registered error.
	 */
	public static ArrayList<SampleInfo> rmObjectsIfFileDoesNotExist(ArrayList<SampleInfo> samplesInfo) throws Exception {
		try {
			Boolean toRemove = false;
			SampleInfo tempSampleInfo = null;
			String nameForDelete = null;
			Iterator<SampleInfo> iterator = samplesInfo.iterator();
			
			while(iterator.hasNext()){
				SampleInfo sampleInfo = iterator.next();
				
				if(!new File(sampleInfo.getPath()).exists()) {
					if(sampleInfo != null && samplesById != null) {
						String fileName = sampleInfo.getFileName();
						
						for(Map.Entry<BigDecimal, ArrayList<String>> sampleById : samplesById.entrySet()) {
							if(sampleById.getValue() != null) {
								for(String nameSample : sampleById.getValue()) {
									if(nameSample.equals(fileName)) {
										nameForDelete = nameSample;
										tempSampleInfo = sampleInfo;
										toRemove = true;
									}
								}
								if(toRemove && nameForDelete != null) {
									sampleById.getValue().removeAll(Collections.singleton(nameForDelete));
								}
							}
						}
						samples.remove(sampleInfo.getFileName());				
					}
				}
			}		
			if(toRemove && tempSampleInfo != null) {					
				samplesInfo.removeAll(Collections.singleton(tempSampleInfo));
				createUpdateFileWithJson(samplesMapToJson());
			}						
			return samplesInfo;			
		}catch (Exception e) {
			e.printStackTrace();
			throw SKError.registry(TSLevel.ERROR,"CORE_E04285",new IllegalStateException(e.getMessage()));
		}
	}
	
	  /**
	   * Rebuilds the wrapper from the current maps so its JSON always matches them.
	   */
	  private static String samplesMapToJson() {
		  samplesMap = new SamplesMap(samplesById, samples);
		  return new Gson().toJson(samplesMap);
	  }

	  /**
	   * Finds the operation whose owner thread is the same object as thread. It writes type into
	   * the operation's live property map and returns that map itself, so the type appears in
	   * later dumps and info replies. Returns null when no operation matches.
	   */
	  public Map<String, Object> getPropsMonitoredOperation(Thread thread) {
		  for(Map.Entry<String, MonitoredOperation> monitoredOperation : this.operationsByThread.entrySet()) {
			  if(monitoredOperation.getValue() != null && thread == monitoredOperation.getValue().ownerThread.get()) {
				  Map<String, Object> opProperties = monitoredOperation.getValue().opProperties;
				  String type = monitoredOperation.getValue().getType();
				  opProperties.put("type", type);
				  return monitoredOperation.getValue().opProperties;
			  }
		  }
		  return null;
	  }
	  
	  @SuppressWarnings("unused")
	  private void validateMopIdToFiles(final String id) {
		  File [] file = this.tlongOpWorkFolder.listFiles(new FilenameFilter() {
	         @Override
	         public boolean accept(File dir, String name) {
	            return name.contains(id);
	         }
	     });
		 for (int i = 0; i < file.length; i++) {
			 file[i].delete();
		 }
	  }
	  
	  /**
	   * Returns the live list, so callers see later registrations and can change it.
	   */
	  public List<String> getRegisteredTypes() {
		  return registeredTypes;
	  }
	  
	  protected void setRegisteredTypes(List<String> types) {
		  registeredTypes = types;
	  }
	  
	  /**
	   * workFolder is set in startTasks, so this needs monitoring to have started.
	   */
	  public String getWorkFolder() {
		  return this.workFolder.getPath();
	  }

	public static File getBaseFolder() {
		return baseFolder;
	}

	public static void setBaseFolder(File baseFolder) {
		SnkFlightRecorder.baseFolder = baseFolder;
	}
	
	/**
	 * Lists long_ops files whose config block contains the id between underscores. For
	 * __3_7__X.sam the substring runs from index 1 to 6, giving _3_7_, which contains _7_. A name
	 * without __ gives an empty block and is rejected.
	 */
	public File[] getSamplesByConfig(final BigDecimal configId){
		File dir = new File(getBaseFolderTelemetry(), "long_ops");
		return dir.listFiles(new FilenameFilter() {
	         @Override
	         public boolean accept(File dir, String name) {
	        	 int startOps = name.indexOf("__") + 1;
				 int endOps = name.lastIndexOf("__") + 1;
				 String opsIds = name.substring(startOps, endOps);
				 
	        	 return opsIds.indexOf("_" + configId.toString() + "_") > -1;
	         }
	     });
	}
	
	/**
	 * Built by string concatenation; it points at the same folder as tlongOpWorkFolder's parent.
	 */
	public String getBaseFolderTelemetry() {
		return this.baseFolder + "/teapp";
	}
}
