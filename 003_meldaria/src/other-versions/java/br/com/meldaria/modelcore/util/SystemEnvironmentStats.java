/*
 * Collects JVM and host metrics from platform MBeans (heap, physical memory, CPU and GC time,
 * uptime, connection pool size) and keeps two rolling on-disk histories under a per-user stats
 * directory. A shared GC notification listener buffers each major collection in memory, and a
 * timer task appends the buffer to a daily binary file. A separate thread samples connection-wait
 * statistics once per period, resets them and appends one record to another daily file. Both
 * writers call RecordRemover, which deletes files 14 days old or more and checks at most once a
 * day. getStatsConnectionInfo reads the connection files back and reduces them to mean, standard
 * deviation and maximum using running sums.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.ConnectionStatsInfo;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

import org.jboss.mx.util.MBeanServerLocator;

import sun.management.GcInfoCompositeData;

public class SystemEnvironmentStats {
	public static final long UMKILOBYTE = 1024;
	public static final long UMMEGABYTE = 1024 * 1024;
	/**
	 * 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int, so this int multiplication
	 * does not overflow before widening to long.
	 */
	public static final long UMGIGABYTE = 1024 * 1024 * 1024;

	public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	public static final String USER_HOME = System.getProperty("user.home");
	/**
	 * Root of both histories; the connection and GC files live in subdirectories below it.
	 */
	public static final String DIR_SKW_STATS = USER_HOME + FILE_SEPARATOR + ".sankhyaw-stats";
	
	/**
	 * Daily files are named prefix + "_" + ddMMyyyy + ".dat"; RecordRemover parses the date back
	 * out of exactly that shape.
	 */
	private static String CONNECTION_STATS = "connection_stats";
	private static String GC_STATS = "gc_records";

	private static String CONN_STATS_DIR = "conn-stats";
	private static String GC_STATS_DIR = "gc-stats";

	/**
	 * Zero means not yet read, so getMaxHeapSize keeps querying the MBean until it gets a nonzero
	 * value and then serves the cached one.
	 */
	private static long heapMemoryMax = 0;
	/**
	 * Single listener shared by the static register and unregister calls; its buffer and timer
	 * live as long as the class.
	 */
	private static GCNotificationListener gcListener = new GCNotificationListener();

	/**
	 * Both inputs are in milliseconds, e.g. 150 ms of GC over 6000 ms of CPU gives 2.5 (percent),
	 * rounded to two decimals; zero CPU time yields 0 instead of dividing by zero.
	 */
	public static double getTimeUsedInCollect() {
		double percent = 0;
		long processCPUTime = getProcessCPUTime();
		long totalCollectionTime = getGCTotalColletionTime();
		percent = processCPUTime != 0 ? ((double) totalCollectionTime / processCPUTime) * 100d : 0;
		return BigDecimalUtil.getRoundedDouble(percent, 2);
	}

	/**
	 * Examples: 500 gives "500ms", 90000 gives "1m", 7200000 gives "2h"; toMinutes and toHours
	 * truncate, so 119999 gives "1m" and 3600000 gives "60m".
	 */
	public static String formatSimpleElapsedTime(long millis) {
		String timeFormat = null;

		if (millis < 1000) {
			timeFormat = millis + "ms";
		} else if (millis > 3600000) {
			timeFormat = Long.toString(TimeUnit.MILLISECONDS.toHours(millis)) + "h";
		} else if (millis > 1000) {
			timeFormat = Long.toString(TimeUnit.MILLISECONDS.toMinutes(millis)) + "m";
		}
		return timeFormat;
	}

	/**
	 * Returns 0 when the OperatingSystem MBean does not expose the attribute or the read fails.
	 */
	public static long getTotalPhysicalMemorySize() {
		long totalMemoryPhysical = 0;
		try {
			ObjectName SOObjName = new ObjectName("java.lang:type=OperatingSystem");
			totalMemoryPhysical = (Long) ManagementFactory.getPlatformMBeanServer().getAttribute(SOObjName, "TotalPhysicalMemorySize");
		} catch (Exception e) {
			e.fillInStackTrace();
		}

		return totalMemoryPhysical;
	}

	/**
	 * ProcessCpuTime is reported in nanoseconds; converting to milliseconds puts it in the same
	 * unit as the GC collection times it is divided into.
	 */
	public static long getProcessCPUTime() {
		long processCpuTime = 0;
		try {
			ObjectName SOObjName = new ObjectName("java.lang:type=OperatingSystem");
			processCpuTime =  TimeUnit.NANOSECONDS.toMillis((Long) ManagementFactory.getPlatformMBeanServer().getAttribute(SOObjName, "ProcessCpuTime"));
		} catch (Exception e) {
			e.fillInStackTrace();
		}

		return processCpuTime;
	}

	public static long getPhysicalMemorySizeFree() {
		long freeMemoryPhysical = 0;
		try {
			ObjectName SOObjName = new ObjectName("java.lang:type=OperatingSystem");
			freeMemoryPhysical = (Long) ManagementFactory.getPlatformMBeanServer().getAttribute(SOObjName, "FreePhysicalMemorySize");
		} catch (Exception e) {
			e.fillInStackTrace();
		}

		return freeMemoryPhysical;
	}

	/**
	 * Reads the "used" key of the Memory MBean's HeapMemoryUsage composite; 0 on failure.
	 */
	public static long getHeapUsedCurrent() {
		long heapMemoryUsed = 0;
		try {
			ObjectName memoryObjName = new ObjectName("java.lang:type=Memory");
			CompositeDataSupport compositeMemory = (CompositeDataSupport) ManagementFactory.getPlatformMBeanServer().getAttribute(memoryObjName, "HeapMemoryUsage");
			heapMemoryUsed = (Long) compositeMemory.get("used");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return heapMemoryUsed;
	}

	public static long getHeapInitSizeConfigured() {
		long heapMemoryInit = 0;
		try {
			ObjectName memoryObjName = new ObjectName("java.lang:type=Memory");
			CompositeDataSupport compositeMemory = (CompositeDataSupport) ManagementFactory.getPlatformMBeanServer().getAttribute(memoryObjName, "HeapMemoryUsage");
			heapMemoryInit = (Long) compositeMemory.get("init");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return heapMemoryInit;
	}

	/**
	 * After the first nonzero read, later calls return the cached value without touching the MBean
	 * server.
	 */
	public static long getMaxHeapSize() {
		try {

			if (heapMemoryMax == 0) {
				ObjectName memoryObjName = new ObjectName("java.lang:type=Memory");
				CompositeDataSupport compositeMemory = (CompositeDataSupport) ManagementFactory.getPlatformMBeanServer().getAttribute(memoryObjName, "HeapMemoryUsage");
				heapMemoryMax = (Long) compositeMemory.get("max");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return heapMemoryMax;
	}

	/**
	 * mbytes is turned into bytes (2048 gives 2,147,483,648), then max heap is divided by it: a 4
	 * GB heap gives 2.0 and true, a 1 GB heap gives 0.5 and false; any ratio above 0.85 returns
	 * true, and 0 mbytes gives an infinite ratio and true.
	 */
	public static boolean hasEnoughHeap(long mbytes) {

		final double heapMemMax = getMaxHeapSize();
		double freeMemoryPhysical = mbytes * UMKILOBYTE * UMKILOBYTE;
		final double percMem = heapMemMax / freeMemoryPhysical;

		if (percMem > 1 || percMem > 0.85) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes the max of the first pool whose name ends with "Perm Gen"; on a JVM without such a
	 * pool the result is 0.
	 */
	public static long getSizePermGen() {

		for (MemoryPoolMXBean memPool : ManagementFactory.getMemoryPoolMXBeans()) {
			if (memPool.getName().endsWith("Perm Gen")) {
				return  memPool.getUsage().getMax();
			}
		}
		return 0;
	}

	/**
	 * Example: 4 GB max heap on 16 GB of RAM gives 25.0; unlike getTimeUsedInCollect the percent
	 * is not rounded.
	 */
	public static double getHeapAlocatedInPhysicalMemory() {
		double percent = 0;

		long maxHeapSize = getMaxHeapSize();
		long totalPhysicalSize = getTotalPhysicalMemorySize();
		percent = totalPhysicalSize != 0 ? ((double) maxHeapSize / totalPhysicalSize) * 100d : 0;
		return percent;
	}

	/**
	 * Finds every collector MBean by wildcard name and sums their collection times in
	 * milliseconds; if a call fails midway, the sum gathered so far is returned.
	 */
	public static long getGCTotalColletionTime() {
		long collectionTime = 0;
		try {
			ObjectName gcObjName = new ObjectName("java.lang:type=GarbageCollector,*");
			MBeanServer mbServer = ManagementFactory.getPlatformMBeanServer();
			Set<ObjectName> mbeans = mbServer.queryNames(gcObjName, null);
			for (ObjectName name : mbeans) {
				GarbageCollectorMXBean gc = ManagementFactory.newPlatformMXBeanProxy(mbServer, name.getCanonicalName(), GarbageCollectorMXBean.class);
				collectionTime += gc.getCollectionTime();
			}
			return collectionTime;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return collectionTime;
	}

	/**
	 * JVM uptime in milliseconds from the Runtime MBean; 0 on failure.
	 */
	public static long getUpTimeVM() {
		long upTime = 0;
		try {
			ObjectName SOObjName = new ObjectName("java.lang:type=Runtime");
			upTime = (Long) ManagementFactory.getPlatformMBeanServer().getAttribute(SOObjName, "Uptime");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return upTime;
	}

	/**
	 * Binds DAYS into the bundled SQL resource; if several rows come back the MEDIA of the last
	 * one wins, and no rows gives 0.0. The session is closed in finally, while query errors still
	 * propagate to the caller.
	 */
	public static double getMeanStatsDailyAcess(int days) throws Exception {
		double meanAcess = 0.0;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queLastDays = new NativeSql(jdbcWrapper);
			queLastDays.loadSql(SystemEnvironmentStats.class, "queAcessoUsuarioDia.sql");
			queLastDays.setNamedParameter("DAYS", days);
			ResultSet rs = queLastDays.executeQuery();

			while (rs.next()) {
				meanAcess = rs.getDouble("MEDIA");
			}

		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return BigDecimalUtil.getRoundedDouble(meanAcess, 2);
	}

	/**
	 * In bytes; the result goes negative when max heap exceeds total RAM or the RAM read fails and
	 * returns 0.
	 */
	public static long getFreePhysicalMemoryRelationHeap() {
		long memoriaFisicaTotal = getTotalPhysicalMemorySize();
		long heapMaximo = getMaxHeapSize();
		return memoriaFisicaTotal - heapMaximo;
	}

	/**
	 * Tries the newer data-source attribute on the platform MBean server first; if that throws,
	 * falls back to the JCA pool MBean on the located JBoss server, and returns 0 if both fail.
	 */
	public static long getPoolConnectionlSize() {
		long maxConnections = 0;
		try {
			try {
				ObjectName SOObjName = new ObjectName("jboss.as:deployment=mge-ds.xml,subsystem=datasources,data-source=\"java:/MGEDS\"");
				maxConnections = (Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(SOObjName, "maxPoolSize");
			} catch (Exception ex) {
				ObjectName SOObjName = new ObjectName("jboss.jca:service=ManagedConnectionPool,name=MGEDS");
				maxConnections = (Integer) MBeanServerLocator.locateJBoss().getAttribute(SOObjName, "MaxSize");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return maxConnections;
	}

	/**
	 * Every record is 20 bytes (long time, int concurrency, double wait) in the order
	 * flushToFileStats writes them. Zero values are left out, so means are over positive samples
	 * only. The map is empty when the directory cannot be listed; otherwise it holds both keys.
	 */
	public static Map<String, StatsInfo> getStatsConnectionInfo() throws Exception {
		Map<String, StatsInfo> mapStatsCon = new HashMap<String, StatsInfo>();

		int countConcurrentCon = 0;
		double totalConcurrentCon = 0;
		double totalPowerConcurrentCon = 0;
		double maxConcurrentCon = 0;

		int countWaitTime = 0;
		double totalWaitTimeCon = 0;
		double totalPowerWaitTimeCon = 0;
		double maxWaitTime = 0;

		final String prefixName = CONNECTION_STATS;
		File dir = new File(SystemEnvironmentStats.DIR_SKW_STATS, CONN_STATS_DIR);

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {

				if (name.startsWith(prefixName)) {
					return true;
				} else {
					return false;
				}
			}
		};
		// listFiles returns null when the directory is missing or cannot be read, which skips the
		// whole aggregation.
		File[] files = dir.listFiles(filter);
		if (files != null) {

			for (File f : files) {
				if ((f.isFile())) {
					try {

						// available() on a file stream is the bytes left, so the loop stops at end
						// of file; a file that fails partway keeps the sums from the records
						// already read and the loop moves on to the next file.
						DataInputStream dataInput = new DataInputStream(new FileInputStream(f.getCanonicalFile()));
						while (dataInput.available() != 0) {
							// data/hora do registro, nao utilizada nas estatisticas
							dataInput.readLong();
							double concurrentCon = dataInput.readInt();
							double meanWaitTime = dataInput.readDouble();
							if (meanWaitTime > 0) {
								countWaitTime++;
								totalWaitTimeCon += meanWaitTime;
								// Keeping the sum of squares lets the standard deviation be
								// computed in one pass without storing samples.
								totalPowerWaitTimeCon += Math.pow(meanWaitTime, 2);

								if (meanWaitTime > maxWaitTime) {
									maxWaitTime = meanWaitTime;
								}
							}

							if (concurrentCon > 0) {
								countConcurrentCon++;
								totalConcurrentCon += concurrentCon;
								totalPowerConcurrentCon += Math.pow(concurrentCon, 2);

								if (concurrentCon > maxConcurrentCon) {
									maxConcurrentCon = concurrentCon;
								}

							}
						}

						dataInput.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			// Example: wait times 2, 4 and 6 give count 3, sum 12 and squares 56, so mean 4 and
			// deviation sqrt((56 - 144/3) / 3) ≈ 1.633.
			mapStatsCon.put("waitTimeCon", buildStatsInfo(countWaitTime, totalWaitTimeCon, totalPowerWaitTimeCon, maxWaitTime));
			mapStatsCon.put("concurrentCon", buildStatsInfo(countConcurrentCon, totalConcurrentCon, totalPowerConcurrentCon, maxConcurrentCon));
		}

		return mapStatsCon;
	}

	private static StatsInfo buildStatsInfo(int countRecords, double sumTotal, double sumTotalPower, double maxvalue) {

		double mean = 0;
		// No records leaves mean, deviation and the passed max at 0.
		if (countRecords != 0) {
			mean = sumTotal / countRecords;
		}

		double standardDeviation = getStandardDeviation(countRecords, sumTotal, sumTotalPower);
		StatsInfo statsInfo = new StatsInfo();
		statsInfo.mean = mean;
		statsInfo.standDeviation = standardDeviation;
		statsInfo.maxValue = maxvalue;

		return statsInfo;
	}

	/**
	 * Population variance as (sum of squares - sum² / n) / n; with n = 0 both factors are 0,
	 * giving 0.
	 */
	private static double getStandardDeviation(int countRecords, double sumTotal, double sumTotalPower) {

		double p1 = countRecords != 0 ? (double) 1 / Double.valueOf(countRecords) : 0;
		double p2 = countRecords != 0 ? sumTotalPower - (Math.pow(sumTotal, 2) / countRecords) : 0;

		double variance = p1 * p2;
		double standardDeviation = Math.sqrt(variance);

		return standardDeviation;
	}

	/**
	 * Example: 512 gives 536,870,912 bytes; zero or negative input gives 0.
	 */
	public static Long getMegaAsSizeByte(long size) {
		return size <= 0 ? 0 : size * UMMEGABYTE;
	}

	public static boolean verifyPermissionPath(String path) {
		File f = new File(path);
		// File.canRead and canWrite return false for a path that does not exist, so a missing path
		// fails this check.
		return f.canRead() && f.canWrite();
	}

	/**
	 * Instance method that only delegates to the static shared listener.
	 */
	public void registryGarbageCollectorMonitor() throws Exception {
		gcListener.registry();
	}
	
	public static void unregistryGarbageCollectorMonitor() {
		gcListener.unregistry();
	}

	/**
	 * The buffer is shared between the notification thread and the timer thread; both synchronize
	 * on the collection itself.
	 */
	public static class GCNotificationListener implements NotificationListener {

		Collection<FullGCInfo> collectedGCInfo = new ArrayList<FullGCInfo>();
		Timer timer = new Timer();

		/**
		 * Attaches to every collector MXBean, then schedules a flush starting immediately and
		 * repeating every gc.stats.sched.period ms (default 300000, five minutes), with 14-day
		 * retention for gc-stats files.
		 */
		public void registry() {
			//Ao exceder prazo de retenção itens do histórico do GC devem ser removidos  
			File folder = new File(DIR_SKW_STATS, GC_STATS_DIR);
			final RecordRemover remover = new RecordRemover(folder, GC_STATS, 14);
			List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
			for (GarbageCollectorMXBean gcBean : gcbeans) {
				NotificationEmitter emiter = (NotificationEmitter) gcBean;
				emiter.addNotificationListener(this, null, null);
			}

			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						
						// The lock is held through the flush so a notification arriving mid-write
						// waits rather than being added and then dropped by the clear at the end
						// of flushToFile.
						synchronized (collectedGCInfo) {
							try {
								if(!collectedGCInfo.isEmpty()) {
									flushToFile();
								}
							}catch(Exception e) {
								System.out.println("GC stats: falha ao gravar arquivo. " + e.getMessage());
							}
						}
						
						//Remover registros antigos 
						remover.removeOldRecords();
					}catch(Exception e) {
						e.fillInStackTrace();
					}
				}
			}, 0, Integer.getInteger("gc.stats.sched.period", 300000)); 
		}

		/**
		 * Removal failures are ignored, e.g. for a collector the listener was never added to; the
		 * timer keeps running.
		 */
		public void unregistry() {
			List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
			for (GarbageCollectorMXBean gcBean : gcbeans) {
				NotificationEmitter emiter = (NotificationEmitter) gcBean;
				try {
					emiter.removeNotificationListener(this, null, null);	
				}catch(Exception e) {}
			}
		}

		/**
		 * Each record is 24 bytes: timestamp, memory after, then memory before. Callers must hold
		 * the collectedGCInfo lock. If a write throws, the clear is skipped and the records are
		 * written again on the next tick.
		 */
		final void flushToFile() throws Exception {
			String date = new SimpleDateFormat("ddMMyyyy").format(System.currentTimeMillis());
			String fileName = GC_STATS + "_" + date + ".dat";			
			File dirGCStats = new File(DIR_SKW_STATS, GC_STATS_DIR);
			String pathGCLog = dirGCStats + FILE_SEPARATOR	+ fileName;

			// Cria diretorios
			if (!dirGCStats .exists()) {
				dirGCStats .mkdirs();
			}

			if (dirGCStats .exists()) {
				DataOutputStream out = new DataOutputStream(new FileOutputStream(pathGCLog, true));
				for (FullGCInfo gcInfo : collectedGCInfo) {
					out.writeLong(gcInfo.dateTime);
					out.writeLong(gcInfo.memAfterGc);
					out.writeLong(gcInfo.memBeforeGc);
				}

				out.close();
			}
			
			collectedGCInfo.clear();
		}

		@Override
		public void handleNotification(Notification notification, Object handback) {

			try {

				CompositeDataSupport compositeGCInfo = (CompositeDataSupport) notification.getUserData();
				// Only major collections are recorded; other GC actions fall through without
				// touching the buffer.
				if (compositeGCInfo.get("gcAction").equals("end of major GC")) {

					CompositeDataSupport gcInfo = (CompositeDataSupport) compositeGCInfo.get("gcInfo");
					long memAfterGc = 0;
					long memBeforeGc = 0;

					// Summing used bytes over every memory pool gives whole-JVM usage before and
					// after the collection.
					Map<String, MemoryUsage> memAfter = GcInfoCompositeData.getMemoryUsageAfterGc(gcInfo);
					Map<String, MemoryUsage> memBefore = GcInfoCompositeData.getMemoryUsageBeforeGc(gcInfo);

					for (Map.Entry<String, MemoryUsage> entry : memAfter.entrySet()) {
						MemoryUsage after = entry.getValue();
						memAfterGc += after.getUsed();
					}

					for (Map.Entry<String, MemoryUsage> entry : memBefore.entrySet()) {
						MemoryUsage before = entry.getValue();
						memBeforeGc += before.getUsed();
					}
					 
					FullGCInfo gcStats = new FullGCInfo();
					// The notification's timestamp, in epoch milliseconds, becomes the record
					// time.
					gcStats.dateTime = notification.getTimeStamp();
					gcStats.memAfterGc = memAfterGc;
					gcStats.memBeforeGc = memBeforeGc; 
					
					synchronized (collectedGCInfo) {
						collectedGCInfo.add(gcStats);
					}
				}

			} catch (Exception e) {
				e.fillInStackTrace();
			}
		}

	}
	
	
	/**
	 * Appends one 20-byte record (current time, max concurrency, mean wait) to today's file; mkdir
	 * creates only one level, so the root is made before the subdirectory.
	 */
	private static void flushToFileStats(String dirName, String fileName, double meanwaitTimeCon, int maxConcurrentCon) throws Exception {
		String nameDir = DIR_SKW_STATS + FILE_SEPARATOR + dirName;
		String date = new SimpleDateFormat("ddMMyyyy").format(System.currentTimeMillis());
		String pathLog = nameDir + FILE_SEPARATOR + fileName + "_" + date + ".dat";
		File dirSKWStats = new File(DIR_SKW_STATS);
		File dirStats = new File(nameDir);

		// Cria diretorios
		if (!dirSKWStats.exists()) {
			dirSKWStats.mkdir();
		}

		if (!dirStats.exists()) {
			dirStats.mkdir();
		}

		FileOutputStream fileStream = new FileOutputStream(pathLog, true);
		DataOutputStream out = new DataOutputStream(fileStream);

		out.writeLong(System.currentTimeMillis());
		out.writeInt(maxConcurrentCon);
		out.writeDouble(meanwaitTimeCon);

		out.close();
	}

	/**
	 * Each call starts another monitor thread.
	 */
	public static void initConnectionStatsMonitor() {
		Thread thread = new Thread(new SystemEnvironmentStats.ConnectionStatsMonitor());
		thread.start();
	}
	
	public static class ConnectionStatsMonitor implements Runnable {

		private double meanWaitTimeCon = 0;

		private int maxConcurrentCon = 0;
		
		@Override
		public void run() { 
			try { 
				File folder = new File(DIR_SKW_STATS, CONN_STATS_DIR);
				RecordRemover remover = new RecordRemover(folder, CONNECTION_STATS, 14);
				// Default period 300000 ms; sleeping before sampling means the first record is
				// written one period after start, and an interrupt during sleep ends the loop
				// through the outer catch.
				long sleepTime = Integer.getInteger("wait.time.sched.period", 300000);
				
				while (!Thread.currentThread().isInterrupted()) {
					Thread.sleep(sleepTime);
					ConnectionStatsInfo connStats = ConnectionStatsInfo.getInstance();
					// Reading the state and resetting it inside one block on the stats object
					// keeps each record a snapshot of a single period.
					synchronized (connStats) {
						ConnectionStatsInfo.State stateConn = connStats.getState();
						maxConcurrentCon = stateConn.maxConcurrentOpenedCon;
						meanWaitTimeCon = stateConn.meanWaitTimeForConnection;
						connStats.resetStats();
					}
					
					try {
						flushToFileStats(CONN_STATS_DIR, CONNECTION_STATS, meanWaitTimeCon, maxConcurrentCon);
					}catch(Exception e) {
						System.out.println("Connection stats: falha ao gravar arquivo. " + e.getMessage());
					}
					remover.removeOldRecords();
				}
				 
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}

	}

	static class RecordRemover {

		private File folderToScan;

		String prefix;

		private long nextRemove;

		private int fileMaxAge;

		public RecordRemover(File folderToScan, String prefix, int fileAge) {
			this.folderToScan = folderToScan;
			this.prefix = prefix;
			this.fileMaxAge = fileAge;
		}

		/**
		 * nextRemove starts at 0, so the first call scans at once; later calls return early until
		 * a day has passed since the last scan.
		 */
		public void removeOldRecords() throws Exception {
			if (System.currentTimeMillis() < nextRemove) {
				return;
			}

			Timestamp dateCurrent = new Timestamp(System.currentTimeMillis());
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.startsWith(prefix)) {
						return true;
					} else {
						return false;
					}
				}
			};

			File[] files = folderToScan.listFiles(filter);
			for (File f : files) {
				if ((f.isFile())) {
					String name = f.getName();
					// The date sits between the underscore after the prefix and the first dot,
					// e.g. "gc_records_ddMMyyyy.dat" yields the ddMMyyyy part.
					String data = name.substring(prefix.length() + 1, name.indexOf("."));
					Timestamp dateFile = new Timestamp(new SimpleDateFormat("ddMMyyyy").parse(data).getTime());

					// fileMaxAge is 14 for both callers; files at or past that difference from
					// today are deleted.
					if (TimeUtils.getDifference(dateCurrent, dateFile) >= fileMaxAge) {
						f.delete();
					}
				}
			}

			// The next scan is set a day ahead, so retention is enforced at most once every 24
			// hours.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, 1);
			nextRemove = cal.getTimeInMillis();
		}

	}

	/**
	 * One major collection record: epoch-millisecond time and whole-JVM used bytes after and
	 * before.
	 */
	public static class FullGCInfo {
		public long dateTime;
		public long memAfterGc;
		public long memBeforeGc;
	}

	/**
	 * Output of buildStatsInfo for one metric.
	 */
	public static class StatsInfo {
		public double maxValue;
		public double mean;
		public double standDeviation;
	}
 

}
