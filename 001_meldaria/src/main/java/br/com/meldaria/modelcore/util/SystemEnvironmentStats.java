/*
 * Collects runtime and host metrics for performance reports. Most static getters query platform
 * MXBeans over JMX and return 0 when a lookup throws. Two background recorders append binary
 * records to daily files in a stats folder under the user's home. The garbage-collection recorder
 * buffers heap totals from end-of-major-GC notifications in a shared list, and a timer flushes
 * that list and prunes old files. The connection recorder is a thread that snapshots and resets
 * the connection statistics once per period. getStatsConnectionInfo reads those connection files
 * back and reduces them to mean, standard deviation and maximum.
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

import com.sun.management.GcInfo;

/**
 * Tem como objetivo concentrar todas as métricas necessarias para a geração de
 * relatórios de performance de um servidor de aplicação.
 */

public class SystemEnvironmentStats {

    /**
     * Binary size units; UMGIGABYTE is 1024 * 1024 * 1024 = 1073741824 bytes.
     */
    public static final long UMKILOBYTE = 1024L;
    public static final long UMMEGABYTE = 1024L * UMKILOBYTE;
    public static final long UMGIGABYTE = 1024L * UMMEGABYTE;
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    public static final String USER_HOME = System.getProperty("user.home");
    /**
     * Root folder for every stats file; both recorders create their own subfolder inside it.
     */
    public static final String DIR_SKW_STATS = USER_HOME + FILE_SEPARATOR + ".sankhyaw-stats";
    /**
     * File-name prefixes and subfolder names; RecordRemover keeps a file only while its name
     * starts with the prefix and parses the date after prefix plus one underscore.
     */
    private static String CONNECTION_STATS = "connection_stats";
    private static String GC_STATS = "gc_records";
    private static String CONN_STATS_DIR = "conn-stats";
    private static String GC_STATS_DIR = "gc-stats";
    /**
     * Cache for getMaxHeapSize; 0 means not yet read, so a failed read is retried on the next
     * call.
     */
    private static long heapMemoryMax = 0;
    /**
     * Single listener created at class load and shared by registryGarbageCollectorMonitor and
     * unregistryGarbageCollectorMonitor.
     */
    private static GCNotificationListener gcListener = new GCNotificationListener();

    /**
     * Tempos
     */

    public static double getTimeUsedInCollect() {

        // Share of process CPU time spent in garbage collection, as a percentage. With 1500 ms of
        // GC over 60000 ms of CPU, the result is 1500 / 60000 * 100 = 2.5.
        double percent = 0;
        long processCPUTime = getProcessCPUTime();
        long totalCollectionTime = getGCTotalColletionTime();

        // A CPU time of 0 means the attribute could not be read; the result then stays 0 and no
        // division by zero occurs.
        if (processCPUTime != 0) {

            percent = ((double) (totalCollectionTime) / processCPUTime) * 100;
        }

        return BigDecimalUtil.getRoundedDouble(percent, 2);
    }

    /**
     * Formata tempo decorrido: em ms abaixo de 1 seg, em minutos até 1 hora e em
     * horas acima de 1 hora.
     *
     * @return String
     */

    public static String formatSimpleElapsedTime(long millis) {

        String timeFormat = null;

        // Below one second the raw value is shown, so 999 gives "999ms".
        if (millis < 1000) {

            timeFormat = millis + "ms";

        } else {

            // Hours and minutes are truncated, not rounded. 7200001 gives "2h", exactly 3600000
            // gives "60m", and 90000 gives "1m".
            if (millis > 60 * 60 * 1000) {

                timeFormat = Long.toString(TimeUnit.MILLISECONDS.toHours(millis))
                        + "h";

            } else if (millis >= 1000) {

                timeFormat = Long.toString(TimeUnit.MILLISECONDS
                        .toMinutes(millis)) + "m";
            }

        }

        return (timeFormat);
    }

    /**
     * Recupera a quantidade de memória física total, devolve em
     * TotalPhysicalMemorySize
     *
     * @return long
     */

    public static long getTotalPhysicalMemorySize() {

        long totalMemoryPhysical = 0;

        try {

            ObjectName SOObjName = new ObjectName("java.lang:type=OperatingSystem");
            // The attribute comes back as a boxed Long, which the cast unboxes; any failure leaves
            // the result at 0.
            totalMemoryPhysical = (long) ManagementFactory.getPlatformMBeanServer()
                    .getAttribute(SOObjName, "TotalPhysicalMemorySize");

        } catch (Exception e) {

            e.fillInStackTrace();
        }

        return (totalMemoryPhysical);
    }

    /**
     * Recupera o tempo de CPU usados pelo processo MM's ProcessCpuTime
     *
     * @return long
     */

    public static long getProcessCPUTime() {

        long processCpuTime = 0;

        try {

            ObjectName SOObjName = new ObjectName("java.lang:type=OperatingSystem");

            // ProcessCpuTime is reported in nanoseconds and converted here to milliseconds, so it
            // is comparable with GC collection time.
            processCpuTime = TimeUnit.NANOSECONDS.toMillis((long)ManagementFactory
                    .getPlatformMBeanServer().getAttribute(SOObjName, "ProcessCpuTime"));

        } catch (Exception e) {

            e.fillInStackTrace();
        }

        return (processCpuTime);
    }

    /**
     * Recupera a quantidade de memória livre, itém usado para caucular a alocação
     * da memória heap dentro da memória física.
     *
     * @return long
     */

    public static long getPhysicalMemorySizeFree() {

        long freeMemoryPhysical = 0;

        try {

            ObjectName SOObjName = new ObjectName("java.lang:type=OperatingSystem");
            freeMemoryPhysical = (long) ManagementFactory.getPlatformMBeanServer()
                    .getAttribute(SOObjName, "FreePhysicalMemorySize");

        } catch (Exception e) {

            e.fillInStackTrace();
        }

        return (freeMemoryPhysical);
    }

    /**
     * Recuperar a quantidade da memória heap atualmente usada(UMAís) HeapMemoryUsage
     * > used
     *
     * @return long
     */

    public static long getHeapUsedCurrent() {

        long heapMemoryUsed = 0;

        try {

            ObjectName memoryObjName = new ObjectName("java.lang:type=Memory");
            // HeapMemoryUsage is returned as composite data with keys such as init, used and max;
            // this method reads only "used".
            CompositeDataSupport compositeMemory = (CompositeDataSupport) ManagementFactory
                    .getPlatformMBeanServer().getAttribute(memoryObjName,
                            "HeapMemoryUsage");
            heapMemoryUsed = (long) compositeMemory.get("used");

        } catch (Exception e) {

            e.printStackTrace();
        }

        return (heapMemoryUsed);
    }

    /**
     * Recuperar o tamanho heap inicial HeapMemoryUsage > init
     *
     * @return long
     */

    public static long getHeapInitSizeConfigured() {

        long heapMemoryInit = 0;

        try {

            ObjectName memoryObjName = new ObjectName("java.lang:type=Memory");
            CompositeDataSupport compositeMemory = (CompositeDataSupport) ManagementFactory
                    .getPlatformMBeanServer().getAttribute(memoryObjName,
                            "HeapMemoryUsage");
            heapMemoryInit = (long) compositeMemory.get("init");

        } catch (Exception e) {

            e.printStackTrace();
        }

        return (heapMemoryInit);
    }

    /**
     * Recuperar o tamanho máximo da memória heap configurado HeapMemoryUsage > max
     *
     * @return long
     */

    public static long getMaxHeapSize() {

        try {

            // The maximum heap is fixed for the life of the JVM, so it is read once and then
            // served from the static cache.
            if (heapMemoryMax == 0) {

                ObjectName memoryObjName = new ObjectName("java.lang:type=Memory");
                CompositeDataSupport compositeMemory = (CompositeDataSupport) ManagementFactory
                        .getPlatformMBeanServer().getAttribute(memoryObjName,
                                "HeapMemoryUsage");
                heapMemoryMax = (long)compositeMemory.get("max");
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return (heapMemoryMax);
    }

    public static boolean hasEnoughHeap(long mbytes) {
        // Returns true when the maximum heap is above 85% of the requested megabytes. For 1024 MB
        // the target is 1073741824 bytes; a 1 GiB heap gives a ratio of 1.0 and returns true,
        // while 512 MiB gives 0.5 and returns false.
        double maxHeapSize = getMaxHeapSize(); // heap atual
        double inBytes = (mbytes * UMKILOBYTE * UMKILOBYTE);
        double percMem = (maxHeapSize) / inBytes;

        return (percMem > 1.0 || percMem > 0.85); // nao vai operar na margem
    }

    public static long getSizePermGen() {

        // Returns the maximum of the first memory pool whose name ends in "Perm Gen", or 0 when no
        // pool name ends that way.
        for (MemoryPoolMXBean memPool : ManagementFactory.getMemoryPoolMXBeans()) {

            if (memPool.getName().endsWith("Perm Gen")) {

                return (memPool.getUsage().getMax()); // size permgen
            }
        }

        return (0L);
    }

    /**
     * Tamnho real alocado na memória fisica para a Heap máxima configurada.
     *
     * @return double
     */

    public static double getHeapAlocatedInPhysicalMemory() {

        // Maximum heap as a percentage of physical memory, not rounded. A 4 GiB heap on 16 GiB of
        // RAM gives 25.0; if total memory reads as 0, the result is 0.
        double percent = 0;

        long maxHeapSize = getMaxHeapSize();
        long totalPhysicalSize = getTotalPhysicalMemorySize();

        if (totalPhysicalSize != 0) {

            percent = (((double) (maxHeapSize) / totalPhysicalSize) * 100);
        }

        return (percent);
    }

    /**
     * GC Stats
     */

    /**
     * Coleta o tempo total gasto em GC de todos os coletores existentes na jvm.
     *
     * @return long
     */

    public static long getGCTotalColletionTime() {

        GarbageCollectorMXBean gc;
        long collectionTime = 0;

        try {

            // The wildcard pattern matches every registered collector. Each one is proxied, and
            // its accumulated collection time in milliseconds is added to the sum.
            ObjectName gcObjName = new ObjectName("java.lang:type=GarbageCollector,*");
            MBeanServer mbServer = ManagementFactory.getPlatformMBeanServer();

            for (ObjectName name : mbServer.queryNames(gcObjName, null)) {

                gc = ManagementFactory.newPlatformMXBeanProxy(mbServer, name.getCanonicalName(),
                        GarbageCollectorMXBean.class);

                collectionTime += gc.getCollectionTime();
            }

        } catch (Exception e) {

            // A failure part way through returns the sum of the collectors already read.
            e.printStackTrace();
        }

        return (collectionTime);
    }

    /**
     * Uptimevm
     *
     * @return long
     */

    public static long getUpTimeVM() {

        long upTime = 0;

        try {

            ObjectName SOObjName = new ObjectName("java.lang:type=Runtime");
            // Uptime is the JVM's elapsed time in milliseconds, returned as a boxed Long.
            upTime = (long) ManagementFactory.getPlatformMBeanServer().getAttribute(SOObjName, "Uptime");

        } catch (Exception e) {

            e.printStackTrace();
        }

        return (upTime);
    }

    /**
     * Nome do sistema operacional
     *
     * @return String
     */

    public static String getSOName() {
        return ManagementFactory.getOperatingSystemMXBean().getName();
    }

    /**
     * Versão do sistema operacional
     *
     * @return String
     */

    public static String getSOVersion() {
        return ManagementFactory.getOperatingSystemMXBean().getVersion();
    }

    /**
     * Arquitetura do sistema operacional
     *
     * @return String
     */

    public static String getSOArch() {
        return ManagementFactory.getOperatingSystemMXBean().getArch();
    }

    /**
     * Quantidade de processadores disponíveis para a VM
     *
     * @return int
     */

    public static int getAvailableProcessors() {
        return ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
    }

    /**
     * Argumentos de inicialização da VM, separados por espaço
     *
     * @return String
     */

    public static String getJavaVMArgs() {
        StringBuilder args = new StringBuilder();
        // Arguments are joined with single spaces and no leading space; arguments that contain
        // spaces are not quoted.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (args.length() > 0) {
                args.append(' ');
            }
            args.append(arg);
        }
        return args.toString();
    }

    /**
     * Coleta o acesso médio diário nos últimos n dias
     *
     * @return double
     */

    public static double getMeanStatsDailyAcess(int days) throws Exception {

        double meanAcess = 0;
        // Any exception propagates to the caller; the finally block still closes the session
        // obtained from the facade.
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = null;

        try {

            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queLastDays = new NativeSql(jdbcWrapper);
            // The SQL text is loaded as a resource next to this class and takes the number of days
            // as the named parameter DAYS.
            queLastDays.loadSql(SystemEnvironmentStats.class, "queAcessoUsuarioDia.sql");
            queLastDays.setNamedParameter("DAYS", days);

            ResultSet rs = queLastDays.executeQuery();

            // If several rows come back, only the last MEDIA value is kept; with no rows the
            // result is 0.
            while (rs.next()) {

                meanAcess = rs.getDouble("MEDIA");
            }

        } finally {

            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return BigDecimalUtil.getRoundedDouble(meanAcess, 2);
    }

    /**
     * Alocação obtida aqui é referente somente memória física total menos a quantidade
     * de memória máxima heap configurada, não será possivel saber realmente a
     * quantidade de memória que esta associada ao proceso, nem tão pouco saber sua
     * alocação exata em memória. O processo da máquina virtual esta associado à
     * outros processos diversos e que podem consumir memória física do host
     * dinâmicamente.
     *
     */

    public static long getFreePhysicalMemoryRelationHeap() {

        // If the total cannot be read it is 0, and the result becomes the negative of the maximum
        // heap.
        long memoriaFisicaTotal = getTotalPhysicalMemorySize();
        long heapMaximo = getMaxHeapSize();

        return (memoriaFisicaTotal - heapMaximo);
    }

    /**
     * Pool Stats - tamanho máximo do conjunto de conexões do data source MGEDS no
     * JBoss.
     *
     * @return long
     */

    public static long getPoolConnectionlSize() {

        int maxConnections = 0;

        try {

            ObjectName SOObjName;

            // First tries the data source MBean on the platform server and its maxPoolSize
            // attribute. Any failure falls back to the JBoss locator, a different object name and
            // the MaxSize attribute.
            try {
                SOObjName = new ObjectName("jboss.as:deployment=mge-ds.xml,subsystem=datasources,data-source=\"java:/MGEDS\"");
                maxConnections = (int) ManagementFactory.getPlatformMBeanServer()
                        .getAttribute(SOObjName, "maxPoolSize");
            } catch (Exception ex) {
                SOObjName = new ObjectName("jboss.jca:service=ManagedConnectionPool,name=MGEDS");
                maxConnections = (Integer) MBeanServerLocator.locateJBoss().getAttribute(SOObjName, "MaxSize");
            }

        } catch (Exception e) {

            // When both lookups fail, 0 is returned; the int result is widened to long.
            e.printStackTrace();
        }

        return (maxConnections);
    }

    /**
     * Cálcula média, desvio padrão e máximo do tempo de espera por uma conexão livre
     * e do total de conexões concorrentes.
     *
     * @return Map<String, StatsInfo>
     */

    public static Map<String, StatsInfo> getStatsConnectionInfo() throws Exception {

        Map<String, StatsInfo> mapStatsCon = new HashMap<String, StatsInfo>();

        // Separate counters and sums are kept for the two series because each series counts only
        // its own positive values.
        int countWaitTime = 0;
        int countConcurrentCon = 0;

        // Sums of values and of squares let the standard deviation be computed in a single pass
        // without keeping every record.
        double totalConcurrentCon = 0;
        double totalPowerConcurrentCon = 0;
        double maxConcurrentCon = 0;

        double totalWaitTimeCon = 0;
        double totalPowerWaitTimeCon = 0;
        double maxWaitTime = 0;

        final String prefixName = CONNECTION_STATS;
        File dir = new File(DIR_SKW_STATS, CONN_STATS_DIR);

        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {

                // Accepts any file whose name starts with the connection prefix, so every daily
                // file in the folder is read.
                if (name.startsWith(prefixName)) {

                    return (true);
                }

                return (false);
            }
        };

        File[] files = dir.listFiles(filter);

        // listFiles returns null when the folder does not exist; the map is then returned empty,
        // without either key.
        if (files != null) {

            for (File f : files) {

                if (f.isFile()) {

                    try {

                        DataInputStream dataInput = new DataInputStream(new FileInputStream(
                                f.getCanonicalFile()));

                        // Each record is 20 bytes in the order written by flushToFileStats: a
                        // timestamp long, which is skipped here, then the concurrent-connection
                        // int, then the mean wait double.
                        while (dataInput.available() != 0) {

                            dataInput.readLong();
                            double concurrentCon = dataInput.readInt();
                            double meanWaitTime = dataInput.readDouble();

                            // Records with zero wait time or zero connections are left out of
                            // their own series, so idle periods do not lower the mean.
                            if (meanWaitTime > 0) {

                                ++countWaitTime;
                                totalWaitTimeCon += meanWaitTime;
                                totalPowerWaitTimeCon += Math.pow(meanWaitTime, 2);

                                // Mantém o maior valor registrado.

                                if (meanWaitTime > maxWaitTime) {

                                    maxWaitTime = meanWaitTime;
                                }
                            }

                            if (concurrentCon > 0) {

                                ++countConcurrentCon;
                                totalConcurrentCon += concurrentCon;
                                totalPowerConcurrentCon += Math.pow(concurrentCon, 2);

                                // Mantém o maior valor registrado.

                                if (concurrentCon > maxConcurrentCon) {

                                    maxConcurrentCon = concurrentCon;
                                }

                            }
                        }

                        dataInput.close();

                    } catch (Exception e) {

                        // A file that fails to read is printed and skipped. Records read from it
                        // before the failure stay in the totals.
                        e.printStackTrace();
                    }

                }
            }

            mapStatsCon.put("waitTimeCon", buildStatsInfo(countWaitTime, totalWaitTimeCon, totalPowerWaitTimeCon, maxWaitTime));
            mapStatsCon.put("concurrentCon", buildStatsInfo(countConcurrentCon, totalConcurrentCon, totalPowerConcurrentCon, maxConcurrentCon));

        }

        return (mapStatsCon);
    }

    /**
     * Constrói o objeto de resultado do desvio padrão, média máximo dos registros de
     * conexões.
     *
     * @return StatsInfo
     */

    private static StatsInfo buildStatsInfo(int countRecords, double sumTotal,
                                            double sumTotalPower, double maxvalue) {

        double mean = 0;

        if (countRecords != 0) {

            // With no records the mean stays 0 instead of dividing by zero.
            mean = sumTotal / countRecords;
        }

        double standardDeviation = getStandardDeviation(countRecords, sumTotal,
                sumTotalPower);

        StatsInfo statsInfo = new StatsInfo();
        statsInfo.mean = mean;
        statsInfo.standDeviation = standardDeviation;
        statsInfo.maxValue = maxvalue;

        return (statsInfo);
    }

    /**
     * Calcula desvio padrão do numero de conexões ou do tempo de espera de uma
     * conexão nos últimos n dias.
     *
     * @return double
     */

    private static double getStandardDeviation(int countRecords, double sumTotal,
                                               double sumTotalPower) {

        // Population variance: (sumSq - sum² / n) / n. For values 2 and 4, sum is 6 and sumSq is
        // 20, so (20 - 36 / 2) / 2 = 1 and the deviation is 1.
        double p1 = (countRecords != 0) ? 1 / (Double.valueOf(countRecords)) : 0;
        double p2 = (countRecords != 0) ? (sumTotalPower - Math.pow(sumTotal, 2)
                / countRecords) : 0;

        // With zero records both factors are 0, so the deviation is 0.
        double variance = p1 * p2;

        return (Math.sqrt(variance));
    }

    /**
     * Auxiliar
     *
     */

    /**
     * Entra com valor em mega e devolve em bytes. Algumas propriedades estão
     * especificadas em mbytes e necessitam ser conversidas para bytes para serem
     * usadas no controle dos dados de GC.
     *
     * @return Long
     */

    public static Long getMegaAsSizeByte(long size) {

        // Converts megabytes with long arithmetic, so 2 becomes 2097152. Zero or negative input
        // returns 0 instead of a negative size.
        return (size <= 0) ? 0 : (size * 1024 * 1024);
    }

    /**
     * Tem como objetivo testar se tenho permissão de escrita e leitura nas próprias
     * dependencias. Validar uma propriead passada, ver se eu consigo acessar o diretório.
     *
     * @param path
     */

    public static boolean verifyPermissionPath(String path) {

        File f = new File(path);

        // A path that does not exist cannot be read, so it returns false.
        if (f.canRead() && f.canWrite()) {

            return (true);
        }

        return (false);
    }

    /**
     * Registrador de monitor de JVM para coleta de stats necessarios.
     *
     */

    public static class GCNotificationListener implements NotificationListener {

        /**
         * Buffer shared by the notification thread and the timer thread. Both access it only while
         * holding its own monitor.
         */
        Collection<FullGCInfo> collectedGCInfo = new ArrayList<FullGCInfo>();
        /**
         * Timer owned by this listener; its thread runs the flush-and-prune task.
         */
        Timer timer = new Timer();

        public void registry() {

            File folder = new File(DIR_SKW_STATS, GC_STATS_DIR);
            // Remover for GC files; it deletes files whose age, measured by
            // TimeUtils.getDifference from the date in the name, reaches 14.
            final RecordRemover remover = new RecordRemover(folder, GC_STATS, 14);

            List<GarbageCollectorMXBean> gcbeans = ManagementFactory
                    .getGarbageCollectorMXBeans();
            // The cast relies on the platform collector beans also being notification emitters.
            // Every collector gets this listener with no filter and no handback.
            for (GarbageCollectorMXBean gcBean : gcbeans) {

                NotificationEmitter emiter = (NotificationEmitter) gcBean;
                emiter.addNotificationListener(this, null, null);
            }

            // Runs at once and then at a fixed rate. The period in milliseconds comes from the
            // system property gc.stats.sched.period and defaults to 300000, which is five minutes.
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {

                    try {

                        // Flushing happens under the buffer lock, so a notification arriving
                        // during the write waits until the file is closed and the buffer is
                        // cleared.
                        synchronized (collectedGCInfo) {

                            try {

                                if (!collectedGCInfo.isEmpty()) {

                                    flushToFile();
                                }

                            } catch (Exception ex) {

                                System.out.println("GC stats: falha ao gravar arquivo. " + ex.getMessage());
                            }

                        }

                        // Pruning runs outside the lock; RecordRemover itself limits real scans to
                        // once a day.
                        remover.removeOldRecords();

                    } catch (Exception e) {

                        e.fillInStackTrace();
                    }

                }

            }, 0, Integer.getInteger("gc.stats.sched.period", 300000));
        }

        /**
         * Only the notification listeners are removed; the task scheduled by registry keeps
         * running on its timer.
         */
        public void unregistry() {

            List<GarbageCollectorMXBean> gcbeans = ManagementFactory
                    .getGarbageCollectorMXBeans();

            for (GarbageCollectorMXBean gcBean : gcbeans) {

                NotificationEmitter emiter = (NotificationEmitter) gcBean;

                try {

                    // Removes the exact registration made by registry, with a null filter and a
                    // null handback.
                    emiter.removeNotificationListener(this, null, null);

                } catch (Exception ex) {
                    // listener não registrado neste coletor
                }
            }
        }

        private void flushToFile() throws Exception {

            // One file per calendar day, named as the prefix, an underscore, the ddMMyyyy date and
            // ".dat". Opening in append mode adds every flush of the day to the same file.
            String date = new SimpleDateFormat("ddMMyyyy").format(System.currentTimeMillis());
            String fileName = GC_STATS + "_" + date + ".dat";
            File dirGCStats = new File(DIR_SKW_STATS, GC_STATS_DIR);
            String pathGCLog = dirGCStats + FILE_SEPARATOR + fileName;
            DataOutputStream out = null;

            // mkdirs also creates the stats root when needed.
            if (!dirGCStats.exists()) {

                dirGCStats.mkdirs();
            }

            if (dirGCStats.exists()) {

                out = new DataOutputStream(new FileOutputStream(pathGCLog, true));

                // Each record is three longs of 8 bytes each, in the order timestamp, heap used
                // after, heap used before. A reader must use the same order.
                for (FullGCInfo gcInfo : collectedGCInfo) {

                    out.writeLong(gcInfo.dateTime);
                    out.writeLong(gcInfo.memAfterGc);
                    out.writeLong(gcInfo.memBeforeGc);
                }

                out.close();
            }

            // The buffer is cleared even when the folder could not be created, so those records
            // are dropped.
            collectedGCInfo.clear();
        }

        @Override
        public void handleNotification(Notification notification, Object handback) {

            try {

                CompositeDataSupport compositeGCInfo = (CompositeDataSupport) notification
                        .getUserData();

                // Only notifications whose gcAction is "end of major GC" are recorded; minor
                // collections are ignored.
                if (compositeGCInfo.get("gcAction").equals("end of major GC")) {

                    CompositeDataSupport gcInfo = (CompositeDataSupport) compositeGCInfo
                            .get("gcInfo");

                    long memAfterGc = 0;
                    long memBeforeGc = 0;

                    // GcInfo maps each memory pool name to its usage. The totals below add "used"
                    // across every pool, so they cover more than the heap alone.
                    Map<String, MemoryUsage> memAfter = GcInfo.from(gcInfo)
                            .getMemoryUsageAfterGc();

                    Map<String, MemoryUsage> memBefore = GcInfo.from(gcInfo)
                            .getMemoryUsageBeforeGc();

                    for (Map.Entry<String, MemoryUsage> entry : memAfter.entrySet()) {

                        MemoryUsage after = entry.getValue();
                        memAfterGc += after.getUsed();
                    }


                    for (Map.Entry<String, MemoryUsage> entry : memBefore.entrySet()) {

                        MemoryUsage before = entry.getValue();
                        memBeforeGc += before.getUsed();
                    }

                    FullGCInfo gcStats = new FullGCInfo();
                    // The notification timestamp is used as the record time rather than the time
                    // this handler runs.
                    gcStats.dateTime = notification.getTimeStamp();
                    gcStats.memAfterGc = memAfterGc;
                    gcStats.memBeforeGc = memBeforeGc;

                    synchronized (collectedGCInfo) {

                        collectedGCInfo.add(gcStats);
                    }

                }

            } catch (Exception ex) {

                // Any failure, such as user data of an unexpected type, drops this notification
                // without recording it.
                ex.fillInStackTrace();
            }

        }
    }

    /**
     * Deletes dated stats files past a maximum age, scanning at most once per day.
     */
    private static class RecordRemover {

        private File folderToScan;
        private String prefix;
        /**
         * Starts at 0, so the first call to removeOldRecords always scans.
         */
        private long nextRemove;
        private int fileMaxAge;

        public RecordRemover(File folderToScan, String prefix, int fileAge) {

            this.folderToScan = folderToScan;
            this.prefix = prefix;
            this.fileMaxAge = fileAge;
        }

        public void removeOldRecords() throws Exception {

            // Calls made before the next scheduled time return at once; both callers invoke this
            // after every flush period.
            if (System.currentTimeMillis() < nextRemove) {

                return;
            }

            Timestamp dateCurrent = new Timestamp(System.currentTimeMillis());

            FilenameFilter filter = new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {

                    if (name.startsWith(prefix)) {

                        return (true);
                    }

                    return (false);

                }

            };

            File[] files = folderToScan.listFiles(filter);

            // listFiles devolve null quando o diretório ainda não existe
            if (files != null) {

                for (File f : files) {

                    if (f.isFile()) {

                        String name = f.getName();
                        // Takes the text between the prefix plus its underscore and the first dot,
                        // which is the ddMMyyyy date written by the flush methods.
                        String data = name.substring(prefix.length() + 1,
                                name.indexOf("."));

                        // A name that does not parse throws, ending the scan before nextRemove is
                        // updated, so the scan is tried again on the next call.
                        Timestamp dateFile = new Timestamp(new SimpleDateFormat("ddMMyyyy").parse(data).getTime());
                        // Files are deleted once the difference from now reaches fileMaxAge. The
                        // unit of that difference is whatever TimeUtils.getDifference returns.
                        if (TimeUtils.getDifference(dateCurrent, dateFile) >= fileMaxAge) {

                            f.delete();
                        }

                    }

                }
            }

            // Sets the next scan to one day after this scan.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 1);
            nextRemove = cal.getTimeInMillis();
        }

    }

    /**
     * One buffered GC record. The field order matches what flushToFile writes: dateTime,
     * memAfterGc, memBeforeGc.
     */
    public static class FullGCInfo {

        public long dateTime;
        public long memAfterGc;
        public long memBeforeGc;
    }

    /**
     * Registra e comando para registrar um monitor de JVM, capaz de coletar
     * informaçẽos de garbage collector e registrar Em FileSystem.
     *
     *
     * @throws java.lang.Exception
     */

    public void registryGarbageCollectorMonitor() throws Exception {

        // Delegates to the shared static listener, so every instance of this class registers the
        // same object.
        gcListener.registry();
    }

    public static void unregistryGarbageCollectorMonitor() {

        gcListener.unregistry();
    }

    /**
     * Registra e comando para registrar o monitor de JVM, capaz de coletar
     * informaçẽos de conexões e registrar Em FileSystem.
     *
     */

    public static void initConnectionStatsMonitor() {

        // Each call starts another monitor thread. Each thread writes its own records into the
        // same daily connection file.
        Thread thread = new Thread(new ConnectionStatsMonitor());
        thread.start();

    }

    /**
     * Result of one statistics series; getStatsConnectionInfo returns one under "waitTimeCon" and
     * one under "concurrentCon".
     */
    public static class StatsInfo {

        public double maxValue;
        public double mean;
        public double standDeviation;
    }

    private static void flushToFileStats(String dirName, String fileName, double meanwaitTimeCon,
                                         int maxConcurrentCon) throws Exception {
        /**
         * Grava um registro com o máximo de conexões concorrentes e o tempo médio
         * de espera por conexão.
         */

        String nameDir = DIR_SKW_STATS + FILE_SEPARATOR + dirName;
        // Daily file name built the same way as the GC files, so RecordRemover can parse its date.
        String date = new SimpleDateFormat("ddMMyyyy").format(System.currentTimeMillis());
        String pathLog = nameDir + FILE_SEPARATOR + fileName + "_" + date + ".dat";
        DataOutputStream out = null;

        File dirSKWStats = new File(DIR_SKW_STATS);
        File dirStats = new File(nameDir);

        // mkdir creates one level only, which is why the root is created before the subfolder.
        if (!dirSKWStats.exists()) {

            dirSKWStats.mkdir();
        }

        if (!dirStats.exists()) {

            dirStats.mkdir();
        }

        // Append mode adds one 20-byte record per call: a timestamp long, the max-concurrent int
        // and the mean-wait double.
        FileOutputStream fileStream = new FileOutputStream(pathLog, true);
        out = new DataOutputStream(fileStream);

        out.writeLong(System.currentTimeMillis());
        out.writeInt(maxConcurrentCon);
        out.writeDouble(meanwaitTimeCon);

        out.close();

    }

    public static class ConnectionStatsMonitor implements Runnable {

        private double meanWaitTimeCon = 0;
        private int maxConcurrentCon = 0;

        @Override
        public void run() {

            try {

                File folder = new File(DIR_SKW_STATS, CONN_STATS_DIR);
                final RecordRemover remover = new RecordRemover(folder, CONNECTION_STATS, 14);
                // The period in milliseconds comes from the system property wait.time.sched.period
                // and defaults to 300000.
                long sleepTime = Integer.getInteger("wait.time.sched.period", 300000);

                while (!Thread.currentThread().isInterrupted()) {

                    // The thread sleeps before sampling, so the first record appears one period
                    // after start. An interrupt while sleeping reaches the outer catch and ends
                    // the thread.
                    Thread.sleep(sleepTime);
                    ConnectionStatsInfo connStats = ConnectionStatsInfo.getInstance();

                    // The state is read and reset while holding the singleton's monitor, so each
                    // record covers exactly one period.
                    synchronized (connStats) {

                        ConnectionStatsInfo.State stateConn = connStats.getState();
                        maxConcurrentCon = stateConn.maxConcurrentOpenedCon;
                        meanWaitTimeCon = stateConn.meanWaitTimeForConnection;
                        connStats.resetStats();
                    }

                    try {

                        // The file is written outside the lock. A write failure is printed and the
                        // loop continues with pruning.
                        flushToFileStats(CONN_STATS_DIR, CONNECTION_STATS, meanWaitTimeCon, maxConcurrentCon);

                    } catch (Exception ex) {

                        System.out.println("Connection stats: falha ao gravar arquivo. " + ex.getMessage());
                    }

                    // Connection files are pruned with the same 14 limit as the GC files, at most
                    // once per day.
                    remover.removeOldRecords();
                }

            } catch (Exception ex) {

                ex.printStackTrace();
            }

        }

    }

}
