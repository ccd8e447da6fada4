/*
 * Builds one shared, in-memory telemetry cache and a JSON snapshot of it. The first init call runs
 * the constructor. The constructor loads every TelemetriaDaAplicacao row and then fills the static
 * teleAppCtx map inside a transaction, in this order: table fields or defaults, then two system
 * parameters, then host and JVM stats. Last, it turns those keys into a TelemetryObject and a Gson
 * JsonObject. Other code reads single values through getValueTeleCache and isLongOpsAtive.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.listeners.TelemetriaDaAplicacaoListener;
import br.com.meldaria.modelcore.telemetry.TelemetryObject;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.SystemException;

import org.apache.log4j.Logger;

public class TelemetryCacheManager {
	
	static Logger logger = Logger.getLogger("br.com.meldaria.modelcore.facades.TelemetriaDaAplicacaoSPBean");
	/**
	 * Read once at class load from the system property; it defaults to false and gates only
	 * getValuesFromCache.
	 */
	private static boolean log = Boolean.valueOf(System.getProperty("core.audit.telemetria.log", "false")).booleanValue();
	private static TelemetryCacheManager instance;
	private static final String STATSYSFREQ = "STATSYSFREQ";
	private static final String STATSYSTIME = "STATSYSTIME";
	private static final String WHERE_FOR_TSITELE = "1 = 1";

	Object[] primaryKeys = { "STATSYSFREQ", "STATSYSTIME" }; 

	/**
	 * MB is an int in long division, so MAXHEAP is cut to whole megabytes: 1,610,612,735 bytes
	 * gives 1535.
	 */
	private static final int MB = 1024 * 1024;
    /**
     * GB is passed to BigDecimalUtil.getBigDecimal, so MEMTOTAL is expressed in gigabytes.
     */
    private static final float GB = 1024 * 1024 * 1024;
    
    
	private TelemetryCacheManager() throws Exception {
		getPrimaryProperties();
		
	}

	public static TelemetryCacheManager getSingleton() throws Exception {
		return init();
	}
	
	/**
	 * Creation happens under the class lock, so the constructor runs once. If it throws, instance
	 * stays null and the next call tries again.
	 */
	public static TelemetryCacheManager init() throws Exception {
		synchronized (TelemetryCacheManager.class) {
			if (instance == null) {
				instance = new TelemetryCacheManager();
			}
		}
		return instance;
	}
	
	/**
	 * Any failure is wrapped in an IllegalStateException, registered under CORE_E06938 and
	 * rethrown. The finally block closes both the JDBC wrapper and the session either way.
	 */
	private void getPrimaryProperties() throws MGEModelException,
			IllegalStateException, SystemException {

		JdbcWrapper jdbc = null;

		JapeSession.SessionHandle hnd = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			hnd = JapeSession.open();
			// The context is assigned before the transaction block because every setHashMapValues
			// call inside it writes into teleAppCtx.objectValuesTele.
			teleAppCtx = buildContext();
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					if(!teleAppCtx.objectValuesVOs.isEmpty()) {
						setTableNotEmpty();
					} else {
						setEmptyTableTele();
					}
					
					setCacheSystemParams();
					
					setCacheSystemStats();
					
					// This must run last, since it reads keys written by the three steps above.
					// CODTELE is set by both branches, so the new BigDecimal(...) call inside it
					// receives a value.
					setTelemetryJson();
				}

				
				});
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E06938", new IllegalStateException(e));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private void setCacheSystemStats() {
		
		setHashMapValues("OSNAME", SystemEnvironmentStats.getSOName());
		
		setHashMapValues("OSVERSION", SystemEnvironmentStats.getSOVersion());
		
		setHashMapValues("OSARCHITECTURE", SystemEnvironmentStats.getSOArch());
		
		setHashMapValues("AMOUNTCPU",
				Integer.toString(SystemEnvironmentStats.getAvailableProcessors()));

		// Total physical memory in bytes, divided by GB.
		setHashMapValues("MEMTOTAL",
				BigDecimalUtil.divide(BigDecimalUtil.getBigDecimal(SystemEnvironmentStats
				.getTotalPhysicalMemorySize()),BigDecimalUtil.getBigDecimal(GB)).toString());
				

		setHashMapValues("MAXHEAP", Long.toString((Runtime.getRuntime().maxMemory() / MB)));
		
		setHashMapValues("JAVAVMARGS", SystemEnvironmentStats.getJavaVMArgs());
		
	}

	/**
	 * Copies the six fields of each row into the map. With several rows the keys repeat, so the
	 * values of the last row in iteration order remain.
	 */
	private void setTableNotEmpty() {

		Iterator ite = teleAppCtx.objectValuesVOs.iterator();

		while (ite.hasNext()) {
			DynamicVO itemVO = (DynamicVO) ite.next();
			
			for (String fieldName: fieldsTableTele) {
				if (fieldName.equals("CODTELE")) {
					BigDecimal codTele = itemVO.asBigDecimal(fieldName);
					setHashMapValues(fieldName, codTele.toString());					
				} else {
					setHashMapValues(fieldName, itemVO.asString(fieldName));
				}
			}
		}
		setHashMapValues("POPULATEDTABLE", "S");
	}

	/**
	 * With no rows, CODTELE becomes "1" and each monitor flag becomes "N", so later lookups still
	 * find every field key.
	 */
	private void setEmptyTableTele() {
		for (String fieldName: fieldsTableTele) {
			if (fieldName.equals("CODTELE")) {
				BigDecimal codTele = BigDecimal.ONE;
				setHashMapValues(fieldName, codTele.toString());
			} else {
				setHashMapValues(fieldName, "N");
			}
		}
		setHashMapValues("POPULATEDTABLE", "N");
	}
	

	/**
	 * Returns this so calls can be chained. A second put with the same key replaces the earlier
	 * value.
	 */
	public TelemetryCacheManager setHashMapValues(String fieldName, String fieldValue) {
		
		teleAppCtx.objectValuesTele.put(fieldName, fieldValue);
		return this;
	
	}
	
	/**
	 * statusCache only labels the log block. Nothing is written unless the log flag is true.
	 */
	public void getValuesFromCache(String statusCache) {
		if (log) {
		logger.info("  ");
		logger.info("[TEAPP] -----------------------------------------");
		logger.info("       Valores no cache " + statusCache);
		for(Map.Entry<String, String> telemetryStartValues : teleAppCtx.objectValuesTele.entrySet()) { 

			logger.info("       " + telemetryStartValues);
			
			}
		logger.info("[TEAPP] -----------------------------------------");
		logger.info("  ");

		}

	}
	
	
	public void setCacheSystemParams() throws Exception {
		getSetParamTeleApp(STATSYSFREQ);
		getSetParamTeleApp(STATSYSTIME);
	}

	private void getSetParamTeleApp(String paramName) throws Exception  {
		// Reads e.g. "br.com.meldaria.mge.conf.statsysfreq"; when the parameter is null the key
		// stays absent and later lookups return null.
		BigDecimal statSysFreqInfoParam = (BigDecimal) MGECoreParameter.getParameter("br.com.meldaria.mge.conf." + paramName.toLowerCase());
		if(statSysFreqInfoParam != null) {
			setHashMapValues(paramName, statSysFreqInfoParam.toString());
		}		
	}
	

	/**
	 * Holds the DAO, the rows it found and the string map that the cache methods fill.
	 */
	private static class TeleAppContext {
		Collection<DynamicVO> objectValuesVOs;
		JapeWrapper propsTableTeleDAO;
		Map<String, String> objectValuesTele;

	}
	
	private static String[] fieldsTableTele = {"CODTELE","MONITORCPU", "MONITORMEMORY", "MONITORGC","MONITORLIVETHREADS", "LONGOPSATIVE"};
	
	/**
	 * Stays null until the first successful construction starts buildContext.
	 */
	public static TeleAppContext teleAppCtx = null;
	
	/**
	 * find("1 = 1") loads all rows. Each call also starts a fresh, empty map.
	 */
	private TeleAppContext buildContext() throws Exception {

		TeleAppContext instantePropsCtx = new TeleAppContext();

		instantePropsCtx.propsTableTeleDAO = JapeFactory
				.dao("TelemetriaDaAplicacao");
		instantePropsCtx.objectValuesVOs = instantePropsCtx.propsTableTeleDAO
				.find("1 = 1");
		
		instantePropsCtx.objectValuesTele = new HashMap<>();
		
		return instantePropsCtx;
	}

	/**
	 * Returns null for a key that was never set, such as a parameter that was absent.
	 */
	public static String getValueTeleCache(String nameValue) {
		return teleAppCtx.objectValuesTele.get(nameValue);
	}

	private static TelemetryObject telemetryObject = new TelemetryObject();
	private static Gson gson  = new Gson();
	private static JsonObject telemetryJson = null;
	

    public void setTelemetryJson() throws Exception{
    	
    	telemetryObject = new TelemetryObject(
    			new BigDecimal(getValueTeleCache("CODTELE")),
				getValueTeleCache("OSNAME"),
				getValueTeleCache("OSVERSION"),
				getValueTeleCache("OSARCHITECTURE"),
				getValueTeleCache("AMOUNTCPU"),
				getValueTeleCache("MONITORCPU"),
				getValueTeleCache("MONITORMEMORY"),
				getValueTeleCache("MONITORGC"),
				getValueTeleCache("MONITORLIVETHREADS"),
				getValueTeleCache("STATSYSFREQ"),
				getValueTeleCache("STATSYSTIME"),
				getValueTeleCache("POPULATEDTABLE"),
				getValueTeleCache("LONGOPSATIVE"),
				getValueTeleCache("MEMTOTAL"),
				getValueTeleCache("MAXHEAP"),
				getValueTeleCache("JAVAVMARGS")
			);
    	
		// Serialises to a string and parses it back, which yields a Gson JsonObject tree of the
		// object's fields.
		String telemetryString = gson.toJson(telemetryObject);
		telemetryJson = new JsonParser().parse(telemetryString).getAsJsonObject();
    }
    
	

	/**
	 * Parses any string with Jackson and does not touch the cache.
	 */
	public JsonNode stringToJSONObject(String jsonString) throws Exception {
		ObjectMapper jacksonObjMapper = new ObjectMapper();
		return jacksonObjMapper.readTree(jsonString);
	}
	
	public JsonObject getTelemetryJson() throws MGEModelException {
		return this.telemetryJson;
	}
	

	/**
	 * Returns an empty string instead of null when the property is missing.
	 */
	public String returnFieldValue(DynamicVO vo, String fieldName) throws TelemetriaDaAplicacaoListener.ConnectionException {
		if(vo.getProperty(fieldName) != null) {
			return vo.getProperty(fieldName).toString();
		} else {
			return "";
		}
		
	}

	/**
	 * True only when LONGOPSATIVE equals "S" in any case. A missing value gives false.
	 */
	public boolean isLongOpsAtive() {
		return "S".equalsIgnoreCase(getValueTeleCache("LONGOPSATIVE"));
	}
	
}
