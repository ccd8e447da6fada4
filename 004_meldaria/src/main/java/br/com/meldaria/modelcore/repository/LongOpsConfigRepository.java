/*
 * Saves long-operation monitoring configuration and switches the LONGOPSATIVE flag on the newest
 * TelemetriaDaAplicacao record. saveLongOpsConfig takes the "longOpsConfig" JSON object and turns
 * it into a typed map with convertJsonToMap. It checks that map with validateConfig, then updates
 * the "LongOpsConfig" row when CODCFG names an existing entity, or inserts otherwise. The update,
 * insert and lookup calls are inherited from TelemetriaHelper. changeMonitor edits the record with
 * the highest CODTELE in TSITELE inside its own JapeSession.
 */
package br.com.meldaria.modelcore.repository;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.jape.TelemetriaHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

public class LongOpsConfigRepository extends TelemetriaHelper {

	static Logger logger = Logger.getLogger("br.com.meldaria.modelcore.facades.TelemetriaDaAplicacaoSPBean");

	public void saveLongOpsConfig(final JsonObject json) throws Exception {
		try {
			JsonElement entity = json.get("longOpsConfig");
			// The payload must be a JSON object; a missing, JSON-null or non-object value raises
			// CORE_E06833 before any conversion.
			if (entity == null || entity.isJsonNull() || !entity.isJsonObject()) {
				throw (JsonParseException) SKError.registry(TSLevel.ERROR, "CORE_E06833", new JsonParseException("[TEAPP] - Nenhum valor informado para realizar a inserção na base de dados."));
			}
			Map<String, Object> config = convertJsonToMap(entity.getAsJsonObject());
			validateConfig(config);
			// CODCFG is a BigDecimal because convertJsonToMap converts every key except ATIVO and
			// CONFIGS that way. A CODCFG with no matching entity falls through to an insert that
			// carries that CODCFG in the map.
			BigDecimal pk = (BigDecimal) config.get("CODCFG");
			if (pk != null && validatePK(pk, "LongOpsConfig")) {
				executeConnetionUpdatePrimaryKeyVO("LongOpsConfig", pk, config);
			} else {
				executeConnetionInsertVO("LongOpsConfig", config);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	public void changeMonitor(JsonObject json) throws Exception {
		try {
			JsonElement monitor = json.get("monitor");
			// Only absence and JSON null are rejected; the value is then read with getAsString
			// whatever its JSON type.
			if (monitor == null || monitor.isJsonNull()) {
				throw (JsonParseException) SKError.registry(TSLevel.ERROR, "CORE_E06834", new JsonParseException("[TEAPP] - Nenhum valor informado para realizar a inserção na base de dados."));
			}
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				// The subquery selects the row with the highest CODTELE, and the result is capped
				// at one. If TSITELE is empty, the loop does not run and nothing changes.
				FinderWrapper finder = new FinderWrapper("TelemetriaDaAplicacao", "this.CODTELE = (SELECT MAX(P.CODTELE) FROM TSITELE P)");
				finder.setMaxResults(1);
				EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
				Collection<PersistentLocalEntity> telemetriaPLEs = dwf.findByDynamicFinder(finder);
				for (Iterator<PersistentLocalEntity> itr = telemetriaPLEs.iterator(); itr.hasNext();) {
					PersistentLocalEntity telemetriaPLE = itr.next();
					EntityVO telemetriaEVO = telemetriaPLE.getValueObject();
					DynamicVO telemetriaVO = (DynamicVO) telemetriaEVO;
					telemetriaVO.setProperty("LONGOPSATIVE", monitor.getAsString());
					// The edited value object is handed back to the entity, because setProperty
					// alone only changes the value object.
					telemetriaPLE.setValueObject(telemetriaEVO);
				}
			} finally {
				JapeSession.close(hnd);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	private void validateConfig(Map<String, Object> config) throws Exception {
		// CONFIGS arrives as the char[] made by convertJsonToMap and is rebuilt into JSON text
		// here. If that text does not parse into a JSON object, validation returns without running
		// any further check.
		if (config.containsKey("CONFIGS")) {
			String value = new String((char[]) (char[]) config.get("CONFIGS"));
			JsonObject configs = JsonUtils.convertStringToJsonObject(value);
			if (configs == null || configs.isJsonNull() || !configs.isJsonObject()) {
				return;
			}
			BigDecimal hrinit = (BigDecimal) config.get("HRINIT");
			BigDecimal hrfin = (BigDecimal) config.get("HRFIN");

			String typesFilter = JsonUtils.getString(configs, "typesFilter");
			String servicesFilter = JsonUtils.getString(configs, "servicesFilter");
			String jobsFilter = JsonUtils.getString(configs, "jobsFilter");
			String dtIni = JsonUtils.getString(configs, "dtIni");
			String dtFin = JsonUtils.getString(configs, "dtFin");
			String taskName = JsonUtils.getString(configs, "taskName");
			BigDecimal longOpMinTime = JsonUtils.getBigDecimal(configs, "longOpMinTime");

			if (taskName == null || taskName.length() == 0 || hrinit == null || hrfin == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06836", new Exception("Todos campos obrigatórios devem ser preenchidos."));
			}
			// Equal hours pass. HRINIT 900 with HRFIN 800 gives a positive compareTo and raises
			// CORE_E06844.
			if (hrinit.compareTo(hrfin) > 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06844", new Exception("A hora inicial deve ser maior do que a hora final."));
			}
			// "http" and "job" are matched as substrings of typesFilter, and the matching name
			// filter needs at least five characters.
			if (typesFilter != null && typesFilter.contains("http")) {
				if (servicesFilter == null || servicesFilter.length() < 5) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06843", new Exception("Para operações do tipo HTTP é necessário informar o nome completo do Serviço"));
				}
			}
			if (typesFilter != null && typesFilter.contains("job")) {
				if (jobsFilter == null || jobsFilter.length() < 5) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06842", new Exception("Para operações do tipo Job é necessário informar o nome completo do Job"));
				}
			}
			if (dtIni != null && dtFin != null) {
				// valida o formato das datas
				StringUtils.toDate(dtIni);
				StringUtils.toDate(dtFin);
			} else {
				if (typesFilter != null && typesFilter.contains("http")) {
					if (servicesFilter == null || servicesFilter.length() < 5) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06841", new Exception("Para operações do tipo HTTP é necessário informar pelo menos o nome completo de um Serviço"));
					}
				}
				if (typesFilter != null && typesFilter.contains("job")) {
					if (jobsFilter == null || jobsFilter.length() < 5) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06840", new Exception("Para operações do tipo Job é necessário informar pelo menos o nome completo de um Job"));
					}
				}
				if (dtIni != null && dtFin != null) {
					Date dateIni = StringUtils.toDate(dtIni);
					Date dateFin = StringUtils.toDate(dtFin);
					if (dateIni.after(dateFin)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06839", new Exception("A data inicial deve ser menor ou igual a data final."));
					}
				} else {
					// When both dates are not given, giving only one of them is rejected; giving
					// neither passes.
					if (dtIni == null && dtFin != null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06838", new Exception("A data inicial está vazia."));
					} else if (dtIni != null && dtFin == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06837", new Exception("A data final está vazia."));
					}
				}
			}
			if (longOpMinTime == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06845", new Exception("Tempo min para dump(ms) não informado."));
			}
			// compareTo returning 1 means 1000 is larger than the value. So 999 is rejected with
			// CORE_E06846, while 1000 and above pass.
			if (BigDecimal.valueOf(1000).compareTo(longOpMinTime) == 1) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06846", new Exception("O valor min permitido é 1000 ms."));
			}
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06835", new Exception("Nenhum campo preenchido."));
		}
	}

	/**
	 * ATIVO is kept as a string, and CONFIGS as the characters of its JSON text. Every other value
	 * goes through getAsBigDecimal, so a non-numeric value throws and stops the save. Keys keep
	 * their original case even though the ATIVO and CONFIGS checks ignore case.
	 */
	protected Map<String, Object> convertJsonToMap(JsonObject json) {
		Map<String, Object> rMap = new HashMap<>();
		Iterator<Entry<String, JsonElement>> itr = json.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, JsonElement> m = itr.next();
			if (!"ATIVO".equalsIgnoreCase(m.getKey())) {
				if ("CONFIGS".equalsIgnoreCase(m.getKey())) {
					char[] configs = m.getValue().toString().toCharArray();
					rMap.put(m.getKey(), configs);
				} else {
					rMap.put(m.getKey(), m.getValue().getAsBigDecimal());
				}
			} else {
				rMap.put(m.getKey(), m.getValue().getAsString());
			}
		}
		return rMap;
	}

	protected boolean validatePK(BigDecimal primaryKey, String table) throws Exception {
		// True only when getEntityByID finds an entity with that key in the given entity name.
		return getEntityByID(table, primaryKey) != null;
	}
}
