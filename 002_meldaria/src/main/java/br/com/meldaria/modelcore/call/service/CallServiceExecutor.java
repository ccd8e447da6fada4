/*
 * Reads a configured list of call points, builds one CallService per entry (a class loaded from a
 * custom Java module, or a database procedure) and runs the one registered for a given call type.
 * The constructor parses the parameter once into the services map. Callers then add typed values
 * with addParam and invoke call, which checks authorization, groups the values by row through
 * buildParams and hands them to the service in a CallServiceEvent. Nothing clears params, so every
 * value added stays in each later call on the same executor.
 */
package br.com.meldaria.modelcore.call.service;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.custommodule.PersonalizacaoWrapper;
import br.com.meldaria.modelcore.telemetry.CustomizationTelemetryActionType;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.exception.SafeException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cranberry.project.ASDXFev;

public class CallServiceExecutor {

	/**
	 * Keyed by the call-type prefix exactly as written in the entry; call looks keys up
	 * case-sensitively, even though both patterns match case-insensitively.
	 */
	private Map<String, CallService> services;
	private List<CSParam> params;

	public CallServiceExecutor() throws Exception {
		this.services = new HashMap<String, CallServiceExecutor.CallService>();
		this.params = new ArrayList<CallServiceExecutor.CSParam>();
		initialize();
	}

	/**
	 * Does nothing when no service is registered for callType. Otherwise it opens a session only
	 * to read the script domain and run the PRECALLSERV authorization check, and closes it before
	 * the service runs, so a failed check throws before any service code executes.
	 */
	public void call(String callType) throws Exception {
		if (this.services.containsKey(callType)) {
			try (JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper()) {
				jdbc.openSession();
				String domain = jdbc.buildScriptDomain();
				ASDXFev auth = ASDXFev.get(ASDXFev.TYPE.rule, domain);
				if (!auth.is("PRECALLSERV")) {
					throw (SafeException) SKError.registry(TSLevel.ERROR, "CORE_E07913", new SafeException(
							"Esta regra de negócio exige autorização pelo administrador do sistema! \n\n Código da regra: PRECALLSERV \n Base: "
									+ domain));
				}
			}
			try {
				// Parameters are grouped at call time, so values added after construction are
				// included.
				CallServiceEvent evt = new CallServiceEvent(buildParams(), callType);
				this.services.get(callType).execute(evt);
			} catch (Exception e) {
				throw e;
			}
		}
	}

	public void addParam(String type, int row, String name, Object value) throws Exception {
		this.params.add(new CSParam(type, row, name, value));
	}

	/**
	 * True when getCallServices returns a non-null value; the parameter is read again and no
	 * executor instance is used.
	 */
	public static boolean isCallServices() throws Exception {
		return getCallServices() != null;
	}

	/**
	 * Each ';'-separated entry is tried against both patterns, so the keyword after '?' decides
	 * whether it becomes a Java module or a procedure. A later entry with the same call type
	 * replaces the earlier one.
	 */
	private void initialize() throws Exception {
		String callServices = getCallServices();
		Matcher m;
		if (StringUtils.isNotEmpty(callServices)) {
			String[] allServices = callServices.split(";");
			for (String service : allServices) {
				m = MODULE_JAVA_PATTERN.matcher(service);
				while (m.find()) {
					String[] estruturaChamada = m.group().split("\\?");
					String[] estruturaRotina = estruturaChamada[1].split("@");
					String moduleID = estruturaRotina[0].split("=")[1];
					String className = estruturaRotina[1].replace(";", "");

					try {
						Class clazz = CustomModuleLoader.getClass(EntityFacadeFactory.getDWFFacade(),
								BigDecimalUtil.valueOf(moduleID), className);
						// A null class leaves the entry unregistered without error, while a
						// ClassNotFoundException aborts construction with a registered error.
						if (clazz != null) {
							// The class is instantiated through its no-argument constructor and
							// wrapped in a proxy whose handler is PersonalizacaoWrapper, tagged
							// with the entry text and the Java telemetry action type.
							CallService callService = (CallService) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
									new Class[] { CallService.class }, 
									new PersonalizacaoWrapper<>((CallService) clazz.getDeclaredConstructor().newInstance(), "stamper.regranegociojava.app", String.format("PRECALLSERV{%s}", service), service, CustomizationTelemetryActionType.PRECALL_JAVA));
							this.services.put(estruturaChamada[0], callService);
						}
					} catch (ClassNotFoundException e) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00887", new Exception((String.format(
								"Ponto de Chamada: Não foi possível carregar a classe (%s) do módulo java %s",
								estruturaRotina[1], estruturaRotina[0]))));
					}
				}

				m = PROC_DB_PATTERN.matcher(service);
				while (m.find()) {
					// Example: POS_CONFIRMACAO?DB=STP_X gives key POS_CONFIRMACAO and procedure
					// name STP_X, taken from the text after the first '='.
					String[] estruturaChamada = m.group().split("\\?");
					String[] estruturaRotina = estruturaChamada[1].split("=");
					String procName = estruturaRotina[1].replace(";", "");
					CallService storeProcedure = (CallService) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
							new Class[] { CallService.class }, 
							new PersonalizacaoWrapper<>(new CallServiceDB(procName), "stamper.regranegociojava.app", String.format("PRECALLSERV{%s}", service), procName, CustomizationTelemetryActionType.PRECALL_BD));
					
					this.services.put(estruturaChamada[0], storeProcedure);
				}

			}
		}
	}

	private static String getCallServices() throws Exception {
		return (StringUtils
				.getEmptyAsNull(MGECoreParameter.getParameterAsString("br.com.mge.prepared.services.call")));
	}

	/**
	 * Sorts params in place by row and starts a new map whenever the row changes, giving one map
	 * per distinct row keyed by name. Example: rows 2, 1, 2 sort to 1, 2, 2 and give two maps, the
	 * second holding both row-2 values. A repeated name in one row keeps only the last value; no
	 * params gives an empty collection.
	 */
	private Collection<Map<String, CSParam>> buildParams() throws Exception {
		Collection<Map<String, CSParam>> listParams = new ArrayList<Map<String, CSParam>>();
		Collections.sort(this.params, new Comparator<CSParam>() {
			public int compare(CSParam o1, CSParam o2) {
				return o1.row - o2.row;
			}
		});

		int row = -1;
		Map<String, CSParam> fields = null;
		for (CSParam param : this.params) {
			if (row != param.row) {
				row = param.row;
				fields = new HashMap<String, CSParam>();
				listParams.add(fields);
			}
			fields.put(param.name, param);
		}

		return listParams;
	}

	/**
	 * Runs a stored procedure in its own session, which the finally block closes even on failure.
	 */
	private static class CallServiceDB implements CallService {
		private String procName;

		CallServiceDB(String procName) {
			this.procName = procName;
		}

		public void execute(CallServiceEvent evt) throws Exception {
			JdbcWrapper jdbcWrapper = null;
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();
	
				// Inputs go in this order: the execution ID, then for every row each field
				// followed by a CALLTYPE text value holding the call type. CALLTYPE takes the row
				// of the last field in that map, since one map holds a single row.
				ProcedureCaller caller = new ProcedureCaller(this.procName);
				caller.addInputParameter(caller.getExecutionID());
				for (Map<String, CSParam> fields : evt.data) {
					int row = 0;
					for (Map.Entry<String, CSParam> entry : fields.entrySet()) {
						CSParam param = entry.getValue();
						caller.addDBInputParameter(param.getType(), param.getRow(), param.getName(), param.getValue());
						row = param.getRow();
					}
					caller.addDBInputParameter("S", row, "CALLTYPE", evt.getCallType());
				}
				try {
					caller.execute(jdbcWrapper.getConnection());
				} catch (Exception e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06627",
							new Exception(
									"Erro na execução da procedure " + this.procName + "." + "\n" + e.getMessage()));
				}
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
	}

	private static class CSParam {
		private String type;
		private int row;
		private String name;
		private Object value;

		public CSParam(String type, int row, String name, Object value) {
			this.type = type;
			this.row = row;
			this.name = name;
			this.value = value;
		}

		public String getType() {
			return type;
		}

		public int getRow() {
			return row;
		}

		public String getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}
	}

	/**
	 * CallServiceEvent
	 * 
	 * Classe utilizada para organizar os dados passados ao callservice.
	 *
	 */
	public static class CallServiceEvent {
		private Collection<Map<String, CSParam>> data = new ArrayList<>();
		private String callType;

		CallServiceEvent(Collection<Map<String, CSParam>> data, String callType) {
			this.data = data;
			this.callType = callType;
		}

		public String getCallType() {
			return this.callType;
		}

		/**
		 * Builds new name-to-value maps on every call, one per row, so callers never receive the
		 * CSParam objects.
		 */
		public Collection<Map<String, Object>> getData() {
			Collection<Map<String, Object>> valuesByReg = new ArrayList<>();
			for (Map<String, CSParam> fields : data) {
				Map<String, Object> values = new HashMap<>();
				for (Map.Entry<String, CSParam> entry : fields.entrySet()) {
					CSParam param = entry.getValue();
					values.put(param.getName(), param.getValue());
				}
				valuesByReg.add(values);
			}
			return valuesByReg;
		}
	}

	/**
	 * The leading group limits entries to the six call types declared in CallService, and with
	 * DOTALL [\w\W]+ takes everything after '@' or '=' to the end of the entry.
	 */
	private static final Pattern MODULE_JAVA_PATTERN = Pattern.compile(
			"(PRE_FATURAMENTO|PRE_DEVOLUCAO|PRE_DENEGACAO|PRE_CANCELAMENTO|POS_FATURAMENTO|POS_CONFIRMACAO)[?]{1,1}JAVA[=]{1,1}\\w+[@]{1,1}[\\w\\W]+",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	private static final Pattern PROC_DB_PATTERN = Pattern.compile(
			"(PRE_FATURAMENTO|PRE_DEVOLUCAO|PRE_DENEGACAO|PRE_CANCELAMENTO|POS_FATURAMENTO|POS_CONFIRMACAO)[?]{1,1}DB[=]{1,1}[\\w\\W]+",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * CallService
	 * 
	 * Interface de definição das regras para chamada dos serviços de pré chamada.
	 *
	 */
	public static interface CallService {

		/** CONSTANTES DE PARAMETROS **/
		public static final String CS_PARAM_TEXT = "S";
		public static final String CS_PARAM_NUMINT = "I";
		public static final String CS_PARAM_NUMDEC = "F";
		public static final String CS_PARAM_DATE = "D";
		/** FIM DAS CONSTANTES DE PARAMETROS **/

		/** CONSTANTES DE TIPOS DE CHAMADA **/
		public static final String PRE_FATURAMENTO = "PRE_FATURAMENTO";
		public static final String PRE_DEVOLUCAO = "PRE_DEVOLUCAO";
		public static final String PRE_DENEGACAO = "PRE_DENEGACAO";
		public static final String PRE_CANCELAMENTO = "PRE_CANCELAMENTO";
		public static final String POS_FATURAMENTO = "POS_FATURAMENTO";
		public static final String POS_CONFIRMACAO = "POS_CONFIRMACAO";
		/** FIM DAS CONSTANTES DE TIPOS DE CHAMADA **/

		public void execute(CallServiceEvent evt) throws Exception;
	}
}
