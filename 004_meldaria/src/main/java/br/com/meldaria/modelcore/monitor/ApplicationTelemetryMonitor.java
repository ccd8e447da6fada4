/*
 * Runs a single daemon thread that periodically samples process CPU load, physical memory and JVM
 * heap, and appends each sample to its own JSON array file under a "teapp" folder. The settings
 * come from the telemetry JSON held by TelemetryCacheManager. They are parsed once in the
 * constructor to fix the sleep interval, then parsed again on every cycle, so the monitor flags
 * can change while the thread runs. Each write reads the file, gives the sample the next id with
 * gerarID, adds it with processarJson and writes the whole array back.
 */
package br.com.meldaria.modelcore.monitor;

import br.com.meldaria.modelcore.telemetry.TelemetryObject;
import br.com.meldaria.modelcore.util.SystemEnvironmentStats;
import br.com.meldaria.modelcore.util.TelemetryCacheManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;

public class ApplicationTelemetryMonitor extends Thread {

	private static final Logger LOGGER = Logger.getLogger(ApplicationTelemetryMonitor.class.getName());
	/**
	 * The same pattern both writes dateTime in the collectors and parses it back in processarJson,
	 * so the two must stay in step.
	 */
	private static final SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final int MB = 1024 * 1024;

	private static final String FINAL_PATH_TELEMETRIA = "teapp";
	private static final String CPU_FILE_NAME = "cpu.json";
	private static final String MEMORY_FILE_NAME = "memoria.json";
	private static final String HEAP_FILE_NAME = "heap.json";

	/**
	 * Set only inside getSingleton's class lock, so at most one monitor thread is created and
	 * started.
	 */
	private static ApplicationTelemetryMonitor singleton = null;
	private File baseFolder = null;
	private TelemetryObject telemetryObject = null;
	/**
	 * This is the sleep interval in milliseconds. It is read only when the monitor is built, so
	 * later changes to statSysFreq have no effect until a new instance exists.
	 */
	private static Long TIME_COLLECT = null;

	/**
	 * The order matters: the settings must be parsed before setTimeMillisExecute reads
	 * statSysFreq, and both TIME_COLLECT and baseFolder must be set before start() lets run()
	 * sleep and write files.
	 */
	private ApplicationTelemetryMonitor() throws Exception {
		jsonParseToTelemetryObject();
		setTimeMillisExecute();
		captureBaseFolderTele();

		setName("Application Telemetry Monitor");
		setDaemon(true);
		start();
	}

	public static void init() throws Exception {
		getSingleton();
	}

	public static ApplicationTelemetryMonitor getSingleton() throws Exception {
		synchronized (ApplicationTelemetryMonitor.class) {
			if (singleton == null) {
				// If the constructor throws, for example when statSysFreq is not a number,
				// singleton stays null and the next call tries again.
				singleton = new ApplicationTelemetryMonitor();
			}
		}
		return singleton;
	}

	@Override
	public void run() {
		try {

			// An interrupt during sleep, or any exception from a collection cycle, lands in the
			// catch below and ends the loop for good.
			while (!Thread.currentThread().isInterrupted()) {
				initMonitor();
				Thread.sleep(TIME_COLLECT);
			}

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.toString());
		}
	}

	private void initMonitor() throws Exception  {
		jsonParseToTelemetryObject();
		this.iniciaMonitoramento(telemetryObject.isMonitorCPU(),telemetryObject.isMonitorMemory(),telemetryObject.isMonitorGC());
	}

	public void iniciaMonitoramento(boolean hasCpu, boolean hasMemoria,boolean hasHeap) {

		if (hasCpu) {
			CPUDTO cpuDTO = this.coletaDadosCPU();
			this.gravarDados(cpuDTO);
		}

		if (hasMemoria) {
			MemoriaDTO memDTO = this.coletaDadosMemoria();
			this.gravarDados(memDTO);
		}

		if (hasHeap) {
			HeapDTO heapDTO = this.coletaDadosHeap();
			this.gravarDados(heapDTO);
		}

	}

	public void gravarDados(Object obj) {
		File arquivoJSON = null;
		String conteudo = null;
		JsonArray resultado = null;
		String novoElem = null;
		Gson gson = new Gson();
		// 48 is only the fallback when statSysTime is missing or not numeric. processarJson
		// multiplies this value by 60 and compares it with an age in minutes.
		long statsSysTime = Long.valueOf(48);

		try {
			statsSysTime = Long.valueOf(telemetryObject.statSysTime);
		} catch (Exception e) {
		}

		try {
			if (obj instanceof CPUDTO) {
				CPUDTO cpu = (CPUDTO) obj;
				arquivoJSON = jsonFile(CPU_FILE_NAME);
				conteudo = FileUtils.readFileToString(arquivoJSON);
				// The id is computed from the file's current content before the sample is
				// serialized, so it is included in the appended JSON.
				cpu.setID(gerarID(conteudo));
				novoElem = gson.toJson(cpu);
				resultado = processarJson(conteudo, novoElem, statsSysTime);
				FileUtils.writeStringToFile(arquivoJSON, resultado.toString());
			}

			if (obj instanceof MemoriaDTO) {
				MemoriaDTO memoria = (MemoriaDTO) obj;
				arquivoJSON = jsonFile(MEMORY_FILE_NAME);
				conteudo = FileUtils.readFileToString(arquivoJSON);
				memoria.setID(gerarID(conteudo));
				novoElem = gson.toJson(memoria);
				resultado = processarJson(conteudo, novoElem, statsSysTime);
				FileUtils.writeStringToFile(arquivoJSON, resultado.toString());
			}

			if (obj instanceof HeapDTO) {
				HeapDTO memoria = (HeapDTO) obj;
				arquivoJSON = jsonFile(HEAP_FILE_NAME);
				conteudo = FileUtils.readFileToString(arquivoJSON);
				memoria.setID(gerarID(conteudo));
				novoElem = gson.toJson(memoria);
				resultado = processarJson(conteudo, novoElem, statsSysTime);
				FileUtils.writeStringToFile(arquivoJSON, resultado.toString());
			}

		} catch (Exception ex) {
			// Errors are printed and swallowed, so a failed write skips this sample without
			// stopping the monitor thread.
			ex.printStackTrace();
		}

	}

	private void captureBaseFolderTele() {
		// The first choice is the parent of the JBoss log directory, so with logs in <server>/log
		// the data goes to <server>/teapp. The fallback is <user.home>/teapp.
		String homeDir = StringUtils.getEmptyAsNull(System.getProperty("jboss.server.log.dir"));
		if (StringUtils.isNotEmpty(homeDir)) {
			homeDir = new File(homeDir).getParent();
			if (StringUtils.isNotEmpty(homeDir)) {
				this.baseFolder = new File(homeDir, FINAL_PATH_TELEMETRIA);
				return;
			}
		}
		if (this.baseFolder == null) {
			homeDir = StringUtils.getEmptyAsNull(System.getProperty("user.home"));
			if (StringUtils.isNotEmpty(homeDir)) {
				this.baseFolder = new File(homeDir, FINAL_PATH_TELEMETRIA);
				return;
			}
		}
		// Reached only when neither system property gives a usable path; the folder is then built
		// from an empty parent path.
		this.baseFolder = new File("", FINAL_PATH_TELEMETRIA);
	}

	private void jsonParseToTelemetryObject() throws Exception {
		this.telemetryObject = new Gson().fromJson(TelemetryCacheManager.getSingleton().getTelemetryJson(),
				TelemetryObject.class);
	}

	public CPUDTO coletaDadosCPU() {
		Double processCpuLoad = 0.0;
		try {
			ObjectName SOObjName = new ObjectName("java.lang:type=OperatingSystem");
			// ProcessCpuLoad is a fraction from 0 to 1, or negative when the JVM cannot measure
			// it; a failed lookup leaves 0.0.
			processCpuLoad = (Double) ManagementFactory.getPlatformMBeanServer().getAttribute(SOObjName,
					"ProcessCpuLoad");
		} catch (Exception e) {
			e.printStackTrace();
		}

		BigDecimal bd = BigDecimal.valueOf(processCpuLoad);
		bd = bd.setScale(5, BigDecimal.ROUND_HALF_EVEN);
		double usageCPU = bd.doubleValue();

		// After rounding to 5 decimals, a load of 0.123456 becomes 0.12346 and is stored as about
		// 12.346 percent. Values below 0 or above 1 are stored as 0.
		usageCPU = (usageCPU < 0) || (usageCPU > 1) ? 0 : usageCPU * 100;

		String nameSO = SystemEnvironmentStats.getSOName();
		String versionSO = SystemEnvironmentStats.getSOVersion();
		String archSO = SystemEnvironmentStats.getSOArch();

		String dateTime = sd.format(new Date());

		return new CPUDTO(dateTime, usageCPU, nameSO, versionSO, archSO);
	}

	public MemoriaDTO coletaDadosMemoria() {

		long memTotal = SystemEnvironmentStats.getTotalPhysicalMemorySize() / MB;
		long memFree =  SystemEnvironmentStats.getPhysicalMemorySizeFree() / MB;
		// Both figures are cut to whole megabytes before the subtraction, so used memory is also
		// in whole megabytes.
		long memUsed = memTotal - memFree;

		String dateTime = sd.format(new Date());

		return new MemoriaDTO(dateTime, memTotal, memFree, memUsed);
	}
	
	public HeapDTO coletaDadosHeap() {

		// The division happens in long arithmetic before widening, so 536870912 bytes becomes
		// exactly 512.0 and any fraction of a megabyte is dropped.
		double memMax = Runtime.getRuntime().maxMemory() / MB;
		double memTotal = Runtime.getRuntime().totalMemory() / MB;
		double memFree = Runtime.getRuntime().freeMemory() /MB;
		double memUsed = memTotal - memFree;

		String dateTime = sd.format(new Date());

		return new HeapDTO(dateTime, memMax, memTotal, memFree, memUsed);
	}

	public JsonArray processarJson(String conteudoArquivo, String novoElem, long horas)
			throws Exception {
		JsonArray jsonArray = JsonUtils.convertStringToJsonArray(conteudoArquivo);
		JsonObject novoObj = JsonUtils.convertStringToJsonObject(novoElem);
		JsonArray jsonArrayModificado = new JsonArray();

		// An empty file, as jsonFile produces on first use, yields an array that holds only the
		// new sample.
		if (!conteudoArquivo.isEmpty()) {
			JsonElement primeiroElem = jsonArray.get(0);
			// The first element is the oldest sample because new samples are always appended at
			// the end.
			String dateTime = JsonUtils.getString(primeiroElem.getAsJsonObject(), "dateTime");
			Date now = new Date();
			Date date = sd.parse(dateTime);

			long difMinutos = diferencaEntreDatasEmMinutos(now, date);

			// With horas = 48 the limit is 2880 minutes. Once the oldest sample is older than
			// that, it is dropped and the new one appended. Only one element is removed per call,
			// so the array keeps its length from then on.
			if (difMinutos > horas * 60) {
				int tamanho = jsonArray.size();
				for (int i = 0; i < tamanho; i++) {
					if (i > 0) {
						jsonArrayModificado.add(jsonArray.get(i));
					}
				}
				jsonArrayModificado.add(novoObj);

			} else {
				jsonArray.add(novoObj);
				jsonArrayModificado = jsonArray;
			}
		} else {

			jsonArrayModificado.add(novoObj);
		}

		return jsonArrayModificado;
	}

	public int gerarID(String json) {

		// An empty file gives id 1. Otherwise the id is the largest existing id plus one, counting
		// from a floor of 1: ids 3, 7 and 5 give 8.
		int id_gerado = 1;

		if (StringUtils.isNotEmpty(json)) {
			JsonArray jsonArray = JsonUtils.convertStringToJsonArray(json);

			for (JsonElement elem : jsonArray) {
				JsonObject obj = elem.getAsJsonObject();
				int id = JsonUtils.getInt(obj, "id");
				id_gerado = id > id_gerado ? id : id_gerado;
			}

			// Once the largest id passes 10000000 the sequence restarts at 1.
			if (id_gerado > 10000000) {
				id_gerado = 1;
			} else {
				id_gerado++;
			}
		}

		return id_gerado;

	}

	private long diferencaEntreDatasEmMinutos(Date date1, Date date2) {
		long horas = TimeUtils.getDifferenceInMinutes(new Timestamp(date1.getTime()), new Timestamp(date2.getTime()));
		return horas;
	}

	public File jsonFile(String fileName) throws Exception {
		if (!baseFolder.exists()) {
			boolean createFile = baseFolder.mkdirs();
			if (!createFile) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03389",
						new Exception(
								"Nao foi possivel criar o repositorio de destino no local especificado: "
										+ baseFolder.getAbsolutePath()));
			}
		}

		File json = new File(baseFolder, fileName);
		// A new file is created empty, which readFileToString returns as an empty string. gerarID
		// and processarJson both handle that case explicitly.
		if (!json.exists()) {
			json = new File(baseFolder, fileName);
			json.createNewFile();
		}

		return json;
	}

	public File[] jsonFileAll() throws Exception {
		if (!baseFolder.exists()) {
			boolean createFile = baseFolder.mkdirs();
			if (!createFile) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03389",
						new Exception(
								"N<E3>o foi poss<ED>vel criar o reposit<F3>rio de destino no local especificado: "
										+ baseFolder.getAbsolutePath()));
			}
		}

		return baseFolder.listFiles();
	}

	public void setTimeMillisExecute() throws NumberFormatException {
		// Thread.sleep in run() takes this value as milliseconds. A non-numeric statSysFreq throws
		// out of the constructor.
		TIME_COLLECT = Long.parseLong(telemetryObject.getStatSysFreq());
	}

	/**
	 * Gson writes these field names as JSON keys. gerarID reads "id" and processarJson reads
	 * "dateTime", so renaming either breaks reading the files back.
	 */
	public class CPUDTO {

		int id;
		String dateTime;
		double usageCPU;
		String nameSO;
		String versionSO;
		String archSO;

		CPUDTO(String dateTime, double usageCPU, String nameSO, String versionSO, String archSO) {
			this.dateTime = dateTime;
			this.usageCPU = usageCPU;
			this.nameSO = nameSO;
			this.versionSO = versionSO;
			this.archSO = archSO;
		}

		public void setID(int id) {
			this.id = id;
		}
	}

	public class MemoriaDTO {

		int id;
		String dateTime;
		/**
		 * Like memFree and memUsed, this is in whole megabytes, as set by coletaDadosMemoria.
		 */
		long memTotal;
		long memFree;
		long memUsed;

		MemoriaDTO(String dateTime, long memTotal, long memFree, long memUsed) {
			this.dateTime = dateTime;
			this.memTotal = memTotal;
			this.memFree = memFree;
			this.memUsed = memUsed;
		}

		public void setID(int id) {
			this.id = id;
		}
	}
	
	public class HeapDTO {

		int id;
		String dateTime;
		/**
		 * Heap figures are whole megabytes stored as doubles, as set by coletaDadosHeap.
		 */
		double maxHeap;
		double totalHeap;
		double freeHeap;
		double usedHeap;

		HeapDTO(String dateTime, double maxHeap, double totalHeap,double freeHeap, double usedHeap) {
			this.dateTime = dateTime;
			this.maxHeap = maxHeap;
			this.totalHeap = totalHeap;
			this.freeHeap = freeHeap;
			this.usedHeap = usedHeap;
		}

		public void setID(int id) {
			this.id = id;
		}
	}

}
