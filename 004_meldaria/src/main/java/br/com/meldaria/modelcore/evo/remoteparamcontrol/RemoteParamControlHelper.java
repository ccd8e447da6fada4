/*
 * Synchronizes parameters from a remote service into the local installation. refresh fetches the
 * remote list and asks canChangeParameter about each entry. A permitted entry is then either
 * applied as a runtime value, with a cluster event when a cluster is configured, or saved as a
 * stored parameter with a history record and its new state reported back to the service. Most
 * service and database failures are logged and swallowed, so callers get null, false or nothing
 * instead of an exception. Messages are logged only when the remote.param.control.log system
 * property is "true".
 */
package br.com.meldaria.modelcore.evo.remoteparamcontrol;

import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.Event;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

final class RemoteParamControlHelper {

	/**
	 * Code prefixed to the service-failure exception messages below; each of those exceptions is
	 * caught in the same method, so the code only reaches the printed stack trace.
	 */
	private static String ERROR_SERVICE_COMUNICATION = "RP001";
	private final static Logger LOGGER = Logger.getLogger(RemoteParamControlHelper.class);

	/**
	 * A value in the remote.param.control.sas.id system property takes precedence; SASComm.getId
	 * is consulted only when that property is unset.
	 */
	public static String getSasId() {
		String sasId = System.getProperty("remote.param.control.sas.id");
		if (sasId == null) {
			sasId = SASComm.getId();
		}
		return sasId;
	}

	/**
	 * Returns the "data" array of the service response, or null when the call fails, the status is
	 * not 200, or the body has no "data" array; the exception is logged, not rethrown, so refresh
	 * only sees the null.
	 */
	private static JsonArray fetchRemoteParameters() throws Exception {
		RemoteParamControlHttpResponse response;
		JsonArray remoteParameters = null;
		try {

			log("[RemoteParamControl] Chamando a api de parametros remotos");
			
			response = RemoteParamControlCalls.getRemoteParameters();

			if (response == null) {
				throw new Exception(ERROR_SERVICE_COMUNICATION);
			}

			if (!response.isOk()) {
				throw new Exception(ERROR_SERVICE_COMUNICATION + " Status code: " + response.getStatus());
			}

			final JsonParser jsonParser = new JsonParser();
			final JsonObject jsonObject = jsonParser.parse(response.getResponseBody()).getAsJsonObject();
			remoteParameters = jsonObject.get("data").getAsJsonArray();

		} catch (Exception e) {
			log("[RemoteParamControl] Erro ao obter parametros remotos");
			e.printStackTrace();
		}

		return remoteParameters;
	}

	/**
	 * The name must first be in the authorized set, which is fetched from the service on every
	 * call. Entries whose context_type is not "native" pass once authorized. Native ones compare
	 * the remote value with the local boolean written as "S"/"N". Example: local "N", remote "S",
	 * force false. If the newest history value is "S", local differs from it and the answer is
	 * false; if it is "N" or absent, true. Any exception, including a null authorized set or a
	 * missing field, gives false.
	 */
	public static Boolean canChangeParameter(JsonObject parameter) {

		try {
			final String remoteKey = parameter.get("key").getAsString();
			final String remoteName = parameter.get("name").getAsString();
			final String remoteValue = parameter.get("value").getAsString();

			final Set<String> authorizedParameters = fetchAuthorizedParameters();

			final boolean isAuthorizedParameter = authorizedParameters.contains(remoteName);

			if (!isAuthorizedParameter) {
				return false;
			}

			if (parameter.get("context_type").getAsString().equals("native")) {
				// Caso parametro seja nativo do Mge
				final String currentValue = (MGECoreParameter.getParameterAsBoolean(remoteName)) ? "S" : "N";

				final boolean remoteValueIsEqual = remoteValue.equals(currentValue);

				if (remoteValueIsEqual) {
					return false;
				}

				final boolean forceUpdate = parameter.get("force").getAsBoolean();

				if (forceUpdate) {
					return true;
				}

				final String lastUpdatedValue = fetchLastUpdatedValue(remoteKey);

				if (lastUpdatedValue != null) {
					final boolean currentValueIsDifferent = !currentValue.equals(lastUpdatedValue);
					if (currentValueIsDifferent) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			log("[RemoteParamControl] Erro ao autorizar o parametro " + parameter.get("key").getAsString());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Reads the old value before the transaction, then saves the new value and a ParametroRemoto
	 * record (key, old, new) in one transaction, so both commit or neither does. Failures are only
	 * logged, so refresh still goes on to sendStateParameter.
	 */
	public static void updateParameter(JsonObject parameter) {

		JapeSession.TXBlock txBlock;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			final String key = parameter.get("key").getAsString();
			final String name = parameter.get("name").getAsString();
			final String value = parameter.get("value").getAsString();
			final String oldValue = (MGECoreParameter.getParameterAsBoolean(name)) ? "S" : "N";

			txBlock = new JapeSession.TXBlock() {
				
				@Override
				public void doWithTx() throws Exception {
					MGECoreParameter.saveParameter(name, value);
					
					final JapeWrapper jape = JapeFactory.dao("ParametroRemoto");
					jape.create()
					.set("CHAVE", key)
					.set("OLDVALUE", oldValue)
					.set("NEWVALUE", value)
					.save();
				}

			};

			hnd.execWithTX(txBlock);
			
			log("[RemoteParamControl] Parametro atualizando com sucesso");

		} catch (Exception e) {
			log("[RemoteParamControl] Erro ao atualizar o parametro " + parameter.get("key").getAsString());
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Passes the value's string form together with its param_type label; errors are logged and
	 * swallowed.
	 */
	public static void updateRuntimeParameter(JsonObject parameter) {
		try {
			String type = parameter.get("param_type").getAsString();
			String name = parameter.get("name").getAsString();
			Object value = parameter.get("value").getAsString();

			CoreRuntimeParameter.getInstance().saveParameter(name, value, type);
			log("[RemoteParamControl] Parametro em runtime atualizado com sucesso");
		} catch (Exception e) {
			log("[RemoteParamControl] Erro ao atualizar o parametro em runtime " + parameter.get("key").getAsString());
			e.printStackTrace();
		}
	}

	/**
	 * Echoes name, key and value back to the service; a null response or a status other than 200
	 * becomes an exception that is only logged.
	 */
	public static void sendStateParameter(JsonObject parameter) {
		RemoteParamControlHttpResponse response;
		try {
			final JsonObject json = new JsonObject();
			json.addProperty("name", parameter.get("name").getAsString());
			json.addProperty("key", parameter.get("key").getAsString());
			json.addProperty("value", parameter.get("value").getAsString());
			
			log("[RemoteParamControl] Chamada para a rota de estado atual do parametro");

			response = RemoteParamControlCalls.sendStateParameter(json);

			if (response == null) {
				throw new Exception(ERROR_SERVICE_COMUNICATION);
			}

			if (!response.isOk()) {
				throw new Exception(ERROR_SERVICE_COMUNICATION + " Status code: " + response.getStatus());
			}
		} catch (Exception e) {
			log("[RemoteParamControl] Erro ao enviar estado atual do parametro " + parameter.get("key").getAsString());
			e.printStackTrace();
		}

	}

	/**
	 * Returns NEWVALUE from the TSIPAH row with the latest DATA for the key, or null when there is
	 * none; if several rows share that DATA, the first one read wins. Unlike the other helpers it
	 * rethrows, and canChangeParameter turns that into false.
	 */
	private static String fetchLastUpdatedValue(String remoteKey) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		String lastValue = null;

		try {

			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql queParams = new NativeSql(jdbc);
			queParams.appendSql(
					"SELECT NEWVALUE FROM TSIPAH T WHERE t.CHAVE = :CHAVE AND "
					+" T.DATA = (SELECT MAX(T2.DATA) FROM TSIPAH T2 WHERE T2.CHAVE = :CHAVE )");
			queParams.setNamedParameter("CHAVE", remoteKey);

			ResultSet rs = queParams.executeQuery();

			if (rs.next()) {
				lastValue = rs.getString(1);
			}

			rs.close();

		} catch (Exception e) {
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return lastValue;
	}

	/**
	 * Collects the "name" of each entry in the "data" array, with duplicates collapsing in the
	 * set; returns null, not an empty set, when the call or parsing fails.
	 */
	public static Set<String> fetchAuthorizedParameters() {
		RemoteParamControlHttpResponse response;
		Set<String> authorizedParamaters = null;

		try {
			log("[RemoteParamControl] Chamada para a rota de parametros autorizados");
			response = RemoteParamControlCalls.fetchAuthorizedParameter();

			if (response == null) {
				throw new Exception(ERROR_SERVICE_COMUNICATION);
			}

			if (!response.isOk()) {
				throw new Exception(ERROR_SERVICE_COMUNICATION + " Status code: " + response.getStatus());
			}

			final JsonParser jsonParser = new JsonParser();
			final JsonObject jsonObject = jsonParser.parse(response.getResponseBody()).getAsJsonObject();
			final JsonArray remoteParameter = jsonObject.get("data").getAsJsonArray();
			authorizedParamaters = new HashSet<>();

			for (JsonElement elementParameter : remoteParameter) {
				final JsonObject parameter = elementParameter.getAsJsonObject();
				final String name = parameter.get("name").getAsString();
				authorizedParamaters.add(name);
			}

		} catch (Exception e) {
			log("[RemoteParamControl] Erro ao capturar os parametros autorizados");
			e.printStackTrace();
		}

		return authorizedParamaters;
	}

	/**
	 * canChangeParameter runs before the branch for each entry. "runtime" entries get the runtime
	 * update and cluster event; every other context_type, "native" included, gets the stored
	 * update and state report. Each entry has its own try, so one bad entry does not stop the
	 * rest.
	 */
	public static void refresh() throws Exception {
		JsonArray remoteParameters = fetchRemoteParameters();

		if (remoteParameters != null) {
			for (JsonElement elementParameter : remoteParameters) {
				try {
					JsonObject parameter = elementParameter.getAsJsonObject();

					final boolean canChangeParameter = canChangeParameter(parameter);
					if (parameter.get("context_type").getAsString().equals("runtime")) {
						if (canChangeParameter) {
							updateRuntimeParameter(parameter);
							if (ClusterFactory.isClusterConfigured()) {
								sendClusterEvent("runtimeParamOp", parameter);
							}
						}
					} else {
						if (canChangeParameter) {
							updateParameter(parameter);
							sendStateParameter(parameter);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Posts the same type, name and value that updateRuntimeParameter applied, under the given
	 * action; refresh passes "runtimeParamOp".
	 */
	public static void sendClusterEvent(String action, JsonObject parameter) throws Exception {
		log("[RemoteParamControl] Envio evento para modo cluster");
		String type = parameter.get("param_type").getAsString();
		String name = parameter.get("name").getAsString();
		Object value = parameter.get("value").getAsString();
		Event.build().setAction(action).putParam("type", type).putParam("name", name)
				.putParam("value", value.toString()).post();
	}
	
	/**
	 * The property must equal "true" exactly, case included; otherwise the message is dropped.
	 */
	public static void log(String logMessage) {
		final String isParamLog =  System.getProperty("remote.param.control.log");
		
		if(isParamLog != null && isParamLog.equals("true")) {
			LOGGER.info(logMessage);
		}
		
	}
}
