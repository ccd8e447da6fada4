/*
 * Sends newly recorded stamps to the collector service in numbered batches and advances a stored
 * watermark for each record type. init opens a transaction and a JDBC session, and reads the JSON
 * parameter holding the last batch number and the last-sent timestamps, rebuilding it first if
 * needed. It then queries the records newer than those timestamps and posts them as the next
 * batch. The advanced timestamps and batch number are saved only once the post has returned
 * without throwing. The three collaborators are either injected through the first constructor or
 * created by the no-argument one.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.controller;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.gateway.sincronizador.dto.CarimboDto;
import br.com.meldaria.modelcore.gateway.sincronizador.dto.SincronizadorDto;
import br.com.meldaria.modelcore.gateway.sincronizador.error.ColetorLoadFileException;
import br.com.meldaria.modelcore.gateway.sincronizador.error.ColetorSQLException;
import br.com.meldaria.modelcore.gateway.sincronizador.helper.ColetorHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnvioCarimbadorHelper {

	private final StamperParameterHelper stamperParameterHelper;
	private final StamperHttpClientHelper stamperHttpClientHelper;
	private final StamperRepositoryHelper stamperRepositoryHelper;

	/**
	 * Lets callers supply the parameter, HTTP and repository collaborators instead of the
	 * defaults.
	 */
	public EnvioCarimbadorHelper(StamperParameterHelper parameterHelper, StamperHttpClientHelper httpClientHelper,
			StamperRepositoryHelper repositoryHelper) {
		this.stamperParameterHelper = parameterHelper;
		this.stamperHttpClientHelper = httpClientHelper;
		this.stamperRepositoryHelper = repositoryHelper;
	}

	public EnvioCarimbadorHelper() {
		this.stamperParameterHelper = new StamperParameterHelper();
		this.stamperHttpClientHelper = new StamperHttpClientHelper();
		this.stamperRepositoryHelper = new StamperRepositoryHelper();
	}

	public void init() {
		JapeSession.SessionHandle hnd = JapeSession.open();

		try {
			hnd.setFindersMaxRows(-1);
			hnd.setCanTimeout(false);
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
						jdbc = dwfFacade.getJdbcWrapper();
						jdbc.openSession();
						JsonObject param = readStamperParameter(jdbc);
						// The itens array becomes a map from type to last-sent timestamp;
						// queryStamps advances this same map in place before it is persisted.
						HashMap<String, Timestamp> lastStampsSent = ColetorHelper
								.convertJsonArrayToHashMap(JsonUtils.getJsonArray(param, "itens"));
						List<CarimboDto> carimbos = queryStamps(lastStampsSent, jdbc);
						SincronizadorDto sincronizadorDto = stamperHttpClientHelper
								.buildSincronizadoDto(JsonUtils.getInt(param, "lote"), carimbos);
						// The post comes before the update, so if it throws, updateParameter is
						// skipped and the next run starts again from the old watermark.
						stamperHttpClientHelper.postStamps(sincronizadorDto);
						// Persists the advanced timestamps and the batch number taken from the
						// DTO, which is the stored lote plus one.
						stamperParameterHelper.updateParameter(param, sincronizadorDto.getLote(), lastStampsSent);
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}

				}

			});

		} catch (Exception e) {
			// Errors anywhere in the chain are printed and not rethrown.
			e.printStackTrace();

		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs the repository query and builds one DTO per row, raising each type's entry in
	 * lastStampsSent to the newest ULTIMA_DATA seen for it.
	 */
	private List<CarimboDto> queryStamps(HashMap<String, Timestamp> lastStampsSent, JdbcWrapper jdbc)
			throws ColetorSQLException, ColetorLoadFileException, MGEModelException {

		List<CarimboDto> carimbos = new ArrayList<>();

		ResultSet rs = null;
		try {
			rs = stamperRepositoryHelper.queryStampsFromTheLastSent(jdbc, lastStampsSent);

			// Receives the map before the loop below advances it.
			stamperRepositoryHelper.saveAppkeyBancoDeDados(lastStampsSent, jdbc);

			while (rs.next()) {
				// The watermark is updated from the row before the row is turned into a DTO, while
				// the cursor is on that row.
				stamperParameterHelper.incrementParameterValue(lastStampsSent, rs);
				carimbos.add(stamperRepositoryHelper.buildCarimboDto(rs));
			}
		} catch (Exception e) {
			// Any failure is wrapped and registered as CORE_E06659, which aborts init before
			// anything is posted.
			throw SKError.registry(TSLevel.ERROR, "CORE_E06659", new ColetorSQLException(e));
		} finally {
			JdbcUtils.closeResultSet(rs);
		}

		return carimbos;
	}

	/**
	 * Uses the stored parameter as it is, unless it is empty or holds non-timestamp item values.
	 * In that case the parameter is rebuilt from the database, and initializeParameter also saves
	 * it.
	 */
	private JsonObject readStamperParameter(JdbcWrapper jdbc) throws Exception {
		String param = stamperParameterHelper.getParameter();
		Map<String, String> nuchaves = stamperParameterHelper.getNuchaveFromParam(param);
		if (stamperParameterHelper.shouldInitializeParameter(param, nuchaves)) {
			return stamperParameterHelper.initializeParameter(jdbc, nuchaves);
		} else {
			return JsonUtils.convertStringToJsonObject(param);
		}
	}

}
