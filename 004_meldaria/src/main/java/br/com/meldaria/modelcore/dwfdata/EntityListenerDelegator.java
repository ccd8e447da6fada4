/*
 * Routes each persistence event for an entity, in a fixed order, through four consumers:
 * native-screen flow hooks, listeners registered in memory by entity name, programmable events
 * stored as active EventoProgramavel rows, and mobile synchronization. Registered listeners live
 * in a synchronized map from entity name to a LinkedList. Programmable events are loaded once per
 * entity into a LazyReference held in a ConcurrentMap, and that list is reused until
 * resetListeners drops it. Each loaded row becomes a JavaCall, which instantiates a class from a
 * custom module and calls the matching hook, or a DBCall, which runs a stored procedure with the
 * row's fields and copies back the columns the procedure reports as changed. delegateTXEvent
 * builds an ON_BEFORE_COMMIT event so the same chain runs before a transaction commits.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.extensions.eventoprogramavel.EventoProgramavelJava;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.event.PersistenceEventListenerProxy;
import br.com.meldaria.jape.event.TransactionContext;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.devpartner.Personalizacao;
import br.com.meldaria.modelcore.devpartner.PersonalizacoesUtils;
import br.com.meldaria.modelcore.devpartner.TipoAcao;
import br.com.meldaria.modelcore.devpartner.TipoPersonalizacao;
import br.com.meldaria.modelcore.facades.avisossistema.IAvisoSistema;
import br.com.meldaria.modelcore.flow.utils.TelaNativaFlowEvent;
import br.com.meldaria.modelcore.flow.utils.TelaNativaFlowUtil;
import br.com.meldaria.modelcore.helper.StamperHelper;
import br.com.meldaria.modelcore.labs.mobile.MobileSyncHelper;
import br.com.meldaria.modelcore.menu.ResourceIdFilter;
import br.com.meldaria.modelcore.telemetry.CustomizationTelemetry;
import br.com.meldaria.modelcore.telemetry.CustomizationTelemetryActionType;
import br.com.meldaria.modelcore.util.ACHelper;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.concurrent.LazyReference;
import br.com.meldaria.util.exception.SafeException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.gateway.Stamper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cranberry.project.ASDXFev;
import org.jdom.Element;

public class EntityListenerDelegator {
	
	/**
	 * Cache of loaded programmable events, keyed by entity name (initial capacity 64, load factor
	 * 0.75, concurrency level 128). Each value is a lazy holder whose list is built on its first
	 * get(). Removing an entry makes the next event for that entity reload its rows from the
	 * database.
	 */
	private static final ConcurrentMap<String, LazyReference<EventsPerEntity>> locks = new ConcurrentHashMap<String, LazyReference<EventsPerEntity>>(64, 0.75f,128);
	
	// Listeners registrados por entidade.
	private static Map<String,Collection<PersistenceEventListener>> listeners = Collections.synchronizedMap(new HashMap<String, Collection<PersistenceEventListener>>());

	// Indica se os eventos programáveis estão habilitados.
	private static AtomicBoolean progEventsEnabled = new AtomicBoolean(true);
			
	
	/** Esta interface definite o comportamento esperado pelo eventos programáveis. */
	private static interface EventCall {
		
		/** Se este evento se aplica à este evento. */
		public boolean acept(PersistenceEvent event) throws Exception;
		/** Para executar um evento. */
		public void call(PersistenceEvent event) throws Exception;
	}
	
	/** 
	 * Controla a execução de eventos programáveis.
	 * 
	 * true= habilita a execução dos eventos programáveis
	 * false= desabilita a execução dos eventos programáveis
	 * 
	 * */
	public static void changeStatusProgrammableEvents(boolean newStatus){
		// Takes effect on the next delegateEvent call and leaves the cached event lists in place,
		// so turning the flag back on needs no reload.
		progEventsEnabled.set(newStatus);
	}
	
	public static boolean isProgrammableEventsEnabled(){
		return progEventsEnabled.get();
	}
	
	/*
	 * Executa os eventos programáveis para esta entidade. Por default ele está habilitado, somente será
	 * desabilitado se explicitamente isto for mandado pelo usuário.  
	 * 
	 */
	public static void delegateEvent(PersistenceEvent event) throws Exception {
		// The entity name keys both the registered-listener map and the programmable-event cache.
		String entityName = event.getTargetDAO().getEntityName();
		
		// The consumers run in this order, and an exception thrown by any of them skips every
		// later one, including mobile synchronization.
		delegateToTelaNativaFlowEvent(event);

		Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
			
		if (entityListeners != null && !entityListeners.isEmpty()){
			delegateToRegistered(event, entityListeners);
		}
			
		// Read on every event, so a change made through changeStatusProgrammableEvents applies at
		// once.
		if (progEventsEnabled.get()){
			delegateToProgrammableEvents(event, entityName);
		}

		// Runs after the other consumers, whether or not programmable events are enabled.
		delegateToMobileSynchronizer(event);
	}
	
	/**
	 * Builds an ON_BEFORE_COMMIT event with no value object and a JdbcWrapper obtained from the
	 * DAO, then attaches the transaction context so listeners can reach it. This path skips the
	 * flow hooks and ignores the enable flag.
	 */
	public static void delegateTXEvent(TransactionContext tCtx) throws Exception{
		JdbcWrapper jdbc = null;
		try{
			String entityName = tCtx.getDAO().getEntityName();
			jdbc = tCtx.getDAO().buildJdbcWrapper();
			PersistenceEvent event = new PersistenceEvent(null, PersistenceEvent.ON_BEFORE_COMMIT, jdbc, null, null, tCtx.getDAO(), null);
			// Required: delegateToRegistered passes this context to
			// TransactionListener.beforeCommit, and JavaCall reads evtDataMap from it.
			event.setTransactionContext(tCtx);

			Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
			
			if (entityListeners != null && !entityListeners.isEmpty()){
				delegateToRegistered(event, entityListeners);
			}
				
			delegateToProgrammableEvents(event, entityName);
			delegateToMobileSynchronizer(event);
		} finally {
			// Closes the wrapper built on entry even when a listener throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Clears only the cached programmable events for this entity; registered listeners stay. The
	 * next event for the entity runs create again and re-reads the rows.
	 */
	public static void resetListeners(String entityName) throws java.lang.Exception {
		locks.remove(entityName);
	}
	
	/*
	 * Executa os eventos programáveis desta entidade.
	 */
	@SuppressWarnings("unchecked")
	private static void delegateToProgrammableEvents(final PersistenceEvent event, final String entityName) throws Exception {
		// Insere uma referência lazy global (protegida com lock de memória por entidade) da lista de
		// eventos programáveis para esta entidade, o primeiro que chaga insere a referência lazy,
		// os próximos são gritados fora pelo método putIfAbsent().
		LazyReference<EventsPerEntity> newLrle = new LazyReference<EventsPerEntity>(EventsPerEntity.class){
			// Runs only once per stored reference, on its first get(). It takes its JdbcWrapper
			// and transaction context from the event that triggered the load, and the resulting
			// list is then shared by every later event for the entity.
			@Override
			protected EventsPerEntity create() throws Exception {
				JapeSession.SessionHandle hnd = null;
				
				try {
					// The finder needs an open Jape session; the finally block closes it even when
					// loading fails part-way.
					hnd = JapeSession.open();
					EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
					 
					// Only active rows ('S') for this entity name are loaded, ordered by ORDEM,
					// and that order is the order in which the events run.
					FinderWrapper fw = new FinderWrapper("EventoProgramavel",
							"this.NOMEINSTANCIA = ? and this.ATIVO = 'S'",
							new Object[] {entityName});
					fw.setOrderBy("this.ORDEM");
	
					Collection<DynamicVO> lstVO = dwf.findByDynamicFinderAsVO(fw);
					EventsPerEntity result = new EventsPerEntity();
					EventCall evt = null;
					JdbcWrapper jdbc = event.getJdbcWrapper(); 
					
					if (jdbc != null) {
						jdbc.openSession();
					}
					
					// The domain string feeds the ASDXFev lookup, the error message and the
					// asynchronous notice.
					String domain = jdbc.buildScriptDomain(); 
					ASDXFev auth = ASDXFev.get(ASDXFev.TYPE.event, domain);
					
					// A row whose number fails the auth.is check is never added to the list. It
					// either aborts the whole load or triggers a notice and is skipped.
					for (DynamicVO evtVO : lstVO){
						BigDecimal nuEvento = evtVO.asBigDecimal("NUEVENTO");
						String nuEventoAsString = nuEvento.toString();
						
						if (!auth.is(nuEventoAsString)) {
							String nomeInstancia = evtVO.asString("NOMEINSTANCIA");
							ACHelper.log("[CB-EVP_EXEC]", nomeInstancia, nuEventoAsString);
							
							// killSwitch is false only for the instances Usuario and LogAcessos,
							// and then the dictionary query below is not run.
							boolean killSwitch = !"Usuario".equals(nomeInstancia) && !"LogAcessos".equals(nomeInstancia);
							// Somente consulta o dicionário quando a instância não é de usuário nem de log de acessos.
							boolean notUserOrLogTable = killSwitch && BigDecimal.ONE.compareTo(BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("1", "TDDINS", "NOMEINSTANCIA = ? AND NOMETAB in ('TSIUSU', 'TSIRLG')", new Object[]{nomeInstancia}))) != 0;
							
							// True when the instance is neither Usuario nor LogAcessos and the
							// TDDINS lookup does not return 1. Example: for "Usuario", killSwitch
							// is false, so only a notice is sent and the remaining rows still
							// load. For another instance whose table is not TSIUSU or TSIRLG, the
							// load throws.
							if (notUserOrLogTable) {
								String msg = "Este evento programável exige autorização pelo administrador do sistema! \n\n"
										+ " Entidade: " + entityName + "\n"
										+ " Código do evento: " + nuEventoAsString + "\n"
										+ " Base: " + domain;
								
								// Throwing here aborts create, so no programmable event of this
								// entity runs for the triggering event.
								throw (SafeException) SKError.registry(TSLevel.ERROR, "CORE_E07901", new SafeException(msg));
							} else {
								EntityListenerDelegator.notifyUsers(evtVO, domain);
							}
							
							continue;
						}
						
						// Rows with a null CONFIG are skipped silently, whatever their TIPO.
						char[] cfg = evtVO.asClob("CONFIG");
						
						if (cfg != null) {
							Element cfgElem = XMLUtils.buildDocumentFromString(new String(cfg)).getRootElement();
														
							// TIPO "RJ" requires a javaCall child with codModulo and className;
							// the getRequired helpers throw when either is absent, which fails the
							// whole load.
							if ("RJ".equals(evtVO.asString("TIPO"))){
	
								evt = new JavaCall();
								Element javaCallElem = XMLUtils.getRequiredChild(cfgElem, "javaCall");
								((JavaCall)evt).descricao = evtVO.asString("DESCRICAO");
								((JavaCall)evt).codModulo = XMLUtils.getRequiredAttributeAsBigDecimal(javaCallElem, "codModulo");
								((JavaCall)evt).className = XMLUtils.getRequiredAttributeAsString(javaCallElem, "className");
								((JavaCall)evt).resourceIDFilter = new ResourceIdFilter(evtVO.asString("RESOURCEID"));
								((JavaCall)evt).nuEvento = nuEvento;
								
								// Events are added in ORDEM order and run in that order.
								result.events.add((EventCall)evt);
								
								// Envia para o contexto de transação os dados do evento.
								HashMap<String, Object> evtDataMap = new HashMap<>();
								// Every RJ row writes to the same "evtDataMap" key, so after
								// loading, the context holds the data of the last RJ row loaded.
								// This happens only during the load, not on later events.
								evtDataMap.put("nuevento", evtVO.asBigDecimal("NUEVENTO"));
								evtDataMap.put("nomeinstancia", evtVO.asString("NOMEINSTANCIA"));
								evtDataMap.put("codModulo", ((JavaCall)evt).codModulo);
								evtDataMap.put("className", ((JavaCall)evt).className);
								evtDataMap.put("resourceIDFilter", evtVO.asString("RESOURCEID"));
								
								// Ordinary events may carry no transaction context. The one built
								// by delegateTXEvent always carries one.
								if(event.getTransactionContext() != null) {
									event.getTransactionContext().put("evtDataMap", evtDataMap);
								}
								
								continue;
							}
							
							// TIPO "SP" requires a dbCall child whose name attribute is the
							// procedure to call.
							if ("SP".equals(evtVO.asString("TIPO"))){
								evt = new DBCall();
								Element dbCallElem = XMLUtils.getRequiredChild(cfgElem, "dbCall");
								((DBCall)evt).procName = XMLUtils.getRequiredAttributeAsString(dbCallElem, "name");
								((DBCall)evt).descricao = evtVO.asString("DESCRICAO");
								((DBCall)evt).resourceIDFilter = new ResourceIdFilter(evtVO.asString("RESOURCEID"));
								((DBCall)evt).nuEvento = nuEvento;
								result.events.add((EventCall)evt);
								continue;
							}
							
							// Any other TIPO with a non-null CONFIG fails the load for the whole
							// entity.
							throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E00837", new IllegalStateException("Evento programável '" + evtVO.asString("DESCRICAO") + "' com tipo desconhecido: " + evtVO.asString("TIPO")));
						}
					}
	
					return result;
				} finally {
					JapeSession.close(hnd);
				}
			}};
		
		// Faz a proteção de memória por entidade.
		LazyReference<EventsPerEntity> oldLrle = locks.putIfAbsent(entityName, newLrle);
		// putIfAbsent lets the first caller's reference win. Later callers adopt the stored one
		// and discard theirs, and since get() is never called on a discarded reference, its create
		// never runs.
		if(oldLrle != null) {
			// Um lazy já existia, vamos conferir novamente agora protegido.
			newLrle = oldLrle;
		}
		
		// get() triggers the load on first use. Each event decides through acept whether it
		// applies, and an exception from one event stops the rest.
		for(EventCall ec: newLrle.get().events) {
			if (ec.acept(event)) {
				ec.call(event);
			}
		}
	}

	/*
	 * Executa os listeners registrados pra esta entidade.
	 */
	private static void delegateToRegistered(PersistenceEvent event, Collection<PersistenceEventListener> lst) throws Exception {
		// Calls listeners in registration order, picking the callback that matches the event type.
		// Types not listed are ignored.
		java.util.Iterator<PersistenceEventListener> ite = lst.iterator();  
		while (ite.hasNext()){
			PersistenceEventListener listener = ite.next();
			switch(event.getType()){
				case PersistenceEvent.ON_AFTER_DELETE: listener.afterDelete(event); break;
				case PersistenceEvent.ON_AFTER_INSERT: listener.afterInsert(event); break;
				case PersistenceEvent.ON_AFTER_LOAD_VALUEOBJECT: listener.afterLoadValueObject(event); break;
				case PersistenceEvent.ON_AFTER_RETRIEVE_VALUEOBJECT: listener.afterRetrieveValueObject(event); break;
				case PersistenceEvent.ON_AFTER_UPDATE: listener.afterUpdate(event); break;
				case PersistenceEvent.ON_BEFORE_DELETE: listener.beforeDelete(event); break;
				case PersistenceEvent.ON_BEFORE_INSERT: listener.beforeInsert(event); break;
				case PersistenceEvent.ON_BEFORE_UPDATE: listener.beforeUpdate(event); break;
				case PersistenceEvent.ON_UPDATE_REQUIRED: listener.updateRequired(event); break;
				case PersistenceEvent.ON_TRANSFER_DATA: listener.transferData(event); break;
				// ON_BEFORE_COMMIT reaches only listeners that implement TransactionListener, and
				// they receive the transaction context rather than the event.
				case PersistenceEvent.ON_BEFORE_COMMIT: if(listener instanceof TransactionListener) {
					((TransactionListener)listener).beforeCommit(event.getTransactionContext());
				};
			}
		}				
	}

	/**
	 * Compares the class under any proxy wrapper, taken through
	 * PersistenceEventListenerProxy.getClazz, with the given name, and removes only the first
	 * match. Nothing happens when the entity has no list.
	 */
	public static void unregistryListener(String entityName, String className){
		Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
		if (entityListeners==null){
			return;
		}
		java.util.Iterator<PersistenceEventListener> ite = entityListeners.iterator();
		while(ite.hasNext()){
			PersistenceEventListener listener = ite.next();
			Class<?> clazz = PersistenceEventListenerProxy.getClazz(listener);
			if (clazz.getName().equals(className)){
				// Removal goes through the collection, so the loop must stop at once: advancing
				// the LinkedList iterator after this change would throw
				// ConcurrentModificationException.
				entityListeners.remove(listener);
				break;
			}
		}
	}

	/**
	 * Removes one occurrence equal to the given listener; an unknown entity is a no-op.
	 */
	public static void unregistryListener(String entityName, PersistenceEventListener listener){
		Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
		if (entityListeners==null){
			return;
		}
		entityListeners.remove(listener);
	}
	
	/**
	 * Null listeners are rejected. The list is created on the first registration for an entity,
	 * and duplicates are allowed, so a listener registered twice is called twice.
	 */
	public static void registryListener(String entityName, PersistenceEventListener listener){
		if (listener==null){
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E00838", new IllegalArgumentException("Não é permitido registrar um listener nulo!"));
		}
		
		Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
		
		if (entityListeners==null){
			entityListeners = new LinkedList<PersistenceEventListener>();
			listeners.put(entityName, entityListeners);
		}
		entityListeners.add(listener);
	}
	
	/**
	 * Returns null when no entity has listeners. Otherwise it lists, per entity, where each
	 * listener's class file was loaded from.
	 */
	public static String getDumpListeners(){
		if (listeners.isEmpty()){
			return null;
		}
		// Keeps the jar name and the path inside it. Example: for
		// "jar:file:/x/lib/tmp123mod.jar!/a/B.class", the greedy prefix backtracks to "/lib/",
		// group 1 takes "tmp123", and group 2 yields "mod.jar!/a/B.class".
		Pattern formalNameRegex = Pattern.compile(".*/(tmp\\d+)?(.*?\\.jar!.*)");
		
		StringBuilder dump = new StringBuilder();
		dump.append("Registro de Listeners externos, agrupados por entidades:");
		dump.append("\n\n");
		
		for(String entityName: listeners.keySet()){
			dump.append(entityName);
			dump.append("\n");
			Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
			for(PersistenceEventListener listener: entityListeners){
				Class<?> clazz = PersistenceEventListenerProxy.getClazz(listener);
								
				// A class loaded outside a jar gives a URL with no ".jar!", so the regex fails and
				// the full URL is written instead.
				URL location = clazz.getResource('/'+clazz.getName().replace('.', '/')+".class");
				dump.append("\n");
				dump.append("   ");
				
				Matcher m = formalNameRegex.matcher(location.toString());
				if(m.find()) {
					dump.append(m.group(2));
				} else {
					dump.append(location.toString());
				}
				
			}
		}
		return dump.toString();
	}

	/** Uma classe com dados de um evento programável no contexto de uma entidade.*/
	private static class EventsPerEntity {
		/**
		 * Filled only inside create and then only iterated.
		 */
		Collection<EventCall> events = new ArrayList<EventCall>();
	}
	
	/** Implementação do evento que executa uma procedure no banco de dados.*/
	private static class DBCall implements EventCall {
		
		protected String descricao;
		private String procName;
		private ResourceIdFilter resourceIDFilter;
		private BigDecimal nuEvento;
				
		/** Verifica se este evento se aplica à este evento. */
		@Override
		public boolean acept(PersistenceEvent event) throws Exception {
			/* Caso o evento nao possua nenhum filtro de tela ele executa em todos os eventos possiveis no
			 * padrao do editor de eventos automaticos */
			if(resourceIDFilter == null || resourceIDFilter.isEmpty()) {

				// With no screen filter, runs for before and after insert, update and delete, and
				// for before-commit. Load, retrieve, update-required and transfer events are
				// excluded.
				int type = event.getType();
				return type == PersistenceEvent.ON_BEFORE_INSERT ||
					   type == PersistenceEvent.ON_BEFORE_UPDATE ||
					   type == PersistenceEvent.ON_BEFORE_DELETE ||
					   type == PersistenceEvent.ON_AFTER_INSERT ||
					   type == PersistenceEvent.ON_AFTER_UPDATE ||
					   type == PersistenceEvent.ON_AFTER_DELETE ||
					   type == PersistenceEvent.ON_BEFORE_COMMIT;
			}

			/* Caso tenha o filtro de tela, executa apenas se a tela se aplicar ao filtro */
			if (ServiceContext.getCurrent() == null) {
				// A filtered event does not run when there is no current service call.
				return false;
			}

			String thisCallResouceId = StringUtils.getEmptyAsNull(ServiceContext.getCurrent().getResourceId());
			if (thisCallResouceId != null) {
				// The resource id is lower-cased before it is matched against the filter.
				thisCallResouceId = thisCallResouceId.toLowerCase();
				return resourceIDFilter.acept(thisCallResouceId);
			}

			return false;
		}

		@Override
		public void call(final PersistenceEvent event) throws Exception  {
			// per is built first inside the try, so buildMsg can describe the customization when
			// something later fails.
			Personalizacao per = null;
			CustomizationTelemetry telemetry = new CustomizationTelemetry();
			
			try {
				per = new Personalizacao(descricao, TipoAcao.STORED_PROCEDURE, TipoPersonalizacao.BOTAOACAO, event.getEntity().getName());
				per.setProcName(procName);
			
				JdbcWrapper jdbc = event.getJdbcWrapper();
				
				// The procedure runs on the event's own connection, so it shares the event's
				// transaction.
				jdbc.openSession();
				final Connection conn = jdbc.getConnection();
				
				ProcedureCaller caller = new ProcedureCaller(procName);
				caller.setBatchUpdateSize(300);

				final Map<String, EntityPropertyDescriptor> pFields = event.getTargetDAO().getSQLProvider().getPersistentFieldsByName();
				final DynamicVO vo = (DynamicVO) event.getVo();
				// For before-insert, before-update and after-delete, every persistent field is
				// sent; for the other accepted types, only primary-key fields are. Example:
				// ON_AFTER_UPDATE sends only the key columns.
				final boolean sendAllFields = event.getType() == PersistenceEvent.ON_BEFORE_UPDATE || event.getType() == PersistenceEvent.ON_BEFORE_INSERT || event.getType() == PersistenceEvent.ON_AFTER_DELETE;
				
				if (vo != null){
					Iterator ite = pFields.values().iterator();
					while(ite.hasNext()){
						EntityPropertyDescriptor epd = (EntityPropertyDescriptor)ite.next();
						if (!sendAllFields && !epd.isPrimaryKey()) {
							continue;
						}
						Object value = null;
						// On after-delete, lazy-loaded fields stay null and so are not sent.
						if (event.getType() == PersistenceEvent.ON_AFTER_DELETE && epd.getField().isLazyLoad()){
							// Como é uma operação de deleção então não vamos pre-carregar o lazy load.
						} else {
							value = vo.getProperty(epd.getField().getName());	
						}
						if (value != null){
							// Null values, and fields whose type convertToDBParamType cannot map,
							// are not passed to the procedure.
							String type = convertToDBParamType(epd.getField());
							if (type != null){
								// Type-4 values, String or char[], are sent as a String of at most
								// 4000 characters. Example: a 5000-character text arrives as its
								// first 4000.
								if (epd.getField().getType() == 4){
									if (value instanceof String){
										if (((String)value).length() > 4000){
											value = new String(((String)value).substring(0, 4000));
										}
									} else if (value instanceof char[]){
										value = new String((char[])value, 0, Math.min(((char[])value).length, 4000));
									}
								}
								caller.addDBInputParameter(type, epd.getField().getName(), value);
							}							
						}
					}
				}
				// Zero is passed as the user when no authentication is present.
				BigDecimal codUsu = BigDecimal.ZERO;
				if(AuthenticationInfo.getCurrentOrNull() != null) {
					codUsu = AuthenticationInfo.getCurrent().getUserID();
				}
				
				String detalhe = "Evento personalizado do tipo rotina no banco de dados executando a procedure " + procName;

				telemetry.init( nuEvento.toString() + "|" + procName,
						CustomizationTelemetryActionType.EVENTO_BD,
						this.descricao,
						detalhe,
						event.getEntity().getName());
				
				// After the field parameters, three positional inputs follow: event type,
				// execution id, user id.
				caller.addInputParameter(event.getType());
				caller.addInputParameter(caller.getExecutionID());
				caller.addInputParameter(codUsu);
				
				// The callback reads back changes only when all fields were sent. It loads the
				// EXECPARAMS rows for this execution id with ATUALIZADO = 1 and writes each value
				// into the value object. Example: NOME=VLR with TIPO=F sets VLR from NUMDEC. An
				// unknown column throws, and unknown TIPO letters are ignored.
				caller.execute(conn, new Runnable(){

					@Override
					public void run() {
						if (sendAllFields){
							PreparedStatement pstm = null;
							try {
								pstm = conn.prepareStatement("SELECT * FROM EXECPARAMS WHERE IDSESSAO = ? AND ATUALIZADO = 1");
								pstm.setString(1, caller.getExecutionID());
								ResultSet rset = pstm.executeQuery();
								if (rset.next()){
									do {
										String name = rset.getString("NOME");
										String tipo = rset.getString("TIPO");
										EntityPropertyDescriptor epd = pFields.get(name);
										if (epd==null){
											throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E00841", new IllegalStateException("Procedure modificou uma coluna desconhecida: " + name));
										}
										
										if ("I".equals(tipo)){
											vo.setProperty(name, rset.getBigDecimal("NUMINT"));
										} else if ("F".equals(tipo)){
											vo.setProperty(name, rset.getBigDecimal("NUMDEC"));
										} else if ("S".equals(tipo)){
											Object value = rset.getString("TEXTO");
											// Text returned for type-4 fields is turned back into
											// char[] before being stored.
											if (value != null && epd.getField().getType() == 4){
												value = ((String)value).toCharArray();
											}
											vo.setProperty(name, value);
										} else if ("D".equals(tipo)){
											vo.setProperty(name, rset.getTimestamp("DTA"));
										}
									} while(rset.next());
								}
							} catch (Exception e) {
								// Any failure in the callback, including the unknown-column error,
								// is wrapped again as an IllegalStateException.
								throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E00840", new IllegalStateException(e));
							} finally {
								JdbcUtils.closeStatement(pstm);
							}
						}
					}});
				// Telemetry is closed as success here, or as failure in the catch before the error
				// is rethrown through buildMsg.
				telemetry.finish(false);
			} catch (Exception e) {
				telemetry.finish(true);
				throw PersonalizacoesUtils.buildMsg(per, e);
			}
		}
		
	}
	
	private static String convertToDBParamType(EntityField f){
		int jdbcType = f.getSqlType(); 
		String type = null;
		switch (f.getType()){
			case 0: 
			case 5: type = "D"; break;
			case 1:
			case 4: type = "S"; break;
			case 2:
				if (jdbcType == java.sql.Types.DOUBLE || jdbcType == java.sql.Types.DECIMAL || jdbcType == java.sql.Types.FLOAT || jdbcType == java.sql.Types.NUMERIC || jdbcType == java.sql.Types.REAL){
					type = "F";
				} else {
					type = "I";
				}
				break;
		}
		
		return type;
	}
	
	private static class JavaCall implements EventCall {
		
		private BigDecimal codModulo;
		private BigDecimal nuEvento;
		private String className;
		
		/**
		 * Cached instance reused across calls. It is replaced when the module loader returns a
		 * class different from the cached instance's class.
		 */
		private EventoProgramavelJava evp;
		
		private String descricao;
		private ResourceIdFilter resourceIDFilter;
		
		@Override
		public void call(PersistenceEvent event) throws Exception {
			
			// The lock covers only loading and creating the instance; the hooks further down run
			// outside it on the shared instance.
			synchronized(this) {
				try {
					Class<?> clazz = CustomModuleLoader.getClass(EntityFacadeFactory.getDWFFacade(), codModulo, className);
					
					if ( evp == null || !clazz.equals(evp.getClass()) ) {
						evp = (EventoProgramavelJava) clazz.newInstance();
					}
					
				} catch (Exception e) {
					if(MGECoreParameter.getParameterAsBoolean("log.stacktrace.carregamento.modulo.java")) {
						e.printStackTrace();	
					}
					
					// A loading failure is logged, and the event is skipped without any exception
					// reaching the caller.
					System.out.println("Falha na inicialização do EventoProgramavelJava '" + descricao + "', módulo Java ID " + codModulo + ": " + e.getMessage());
					return;
				}
			}
			
			Stamper stamper = null;
			String appkey = "stamper.eventoprogramado.app";
			String idPersonalizacao = "";
			
			// The stamper id becomes "TSIEVT{n}" when the transaction context holds an evtDataMap
			// with a nuevento entry, which create stores at load time. Otherwise it stays empty.
			TransactionContext transactionContext = event.getTransactionContext();
			
			if (transactionContext != null) {
				Object evtDataMap = transactionContext.get("evtDataMap");
				
				if(evtDataMap instanceof Map) {
					Object nuEventoMap = ((Map)evtDataMap).get("nuevento");

					if(nuEventoMap != null) {
						idPersonalizacao += "TSIEVT{" + nuEventoMap + "}";
					}
				}
				
			}
			
			try {
				// Attaches a new stamper when stamping is enabled, no app key is set and a service
				// call is current. Otherwise it reconfigures an existing stamper. Any failure is
				// swallowed, so stamper setup never stops the event.
				if (StamperHelper.stamperParamEnable() && !StamperHelper.hasStamperAppKey() && ServiceContext.getCurrent() != null) {
					stamper = new Stamper();
					StamperHelper.setUpStamper(stamper, appkey, idPersonalizacao);
					ServiceContext.getCurrent().setStamper(stamper);
				}else if ( StamperHelper.hasStamper() && ServiceContext.getCurrent() != null &&  ServiceContext.getCurrent().getStamper() != null){
					StamperHelper.setUpStamper(ServiceContext.getCurrent().getStamper(), appkey, idPersonalizacao);
				}
	        } catch (Exception e) {
			}
						
			Personalizacao per = new Personalizacao(descricao, TipoAcao.ROTINA_JAVA, TipoPersonalizacao.EVENTOPROGRAMAVEL, event.getEntity().getName());
			per.setClasse(className);
						
			CustomizationTelemetry telemetry = new CustomizationTelemetry();
			boolean isMeasurable = true;

			try {
				String detalhe = "Evento personalizado do tipo rotina java utilizando a classe " + className;

				telemetry.init( nuEvento.toString() + "|" + className,
						CustomizationTelemetryActionType.EVENTO_JAVA,
						this.descricao,
						detalhe,
						event.getEntity().getName());

				// Types without a hook here (load, retrieve, update-required, transfer) do nothing
				// and never close the telemetry.
				switch (event.getType()) {
				case PersistenceEvent.ON_BEFORE_INSERT:
					evp.beforeInsert(event);
					break;
				case PersistenceEvent.ON_AFTER_INSERT:
					evp.afterInsert(event);
					break;
				case PersistenceEvent.ON_BEFORE_UPDATE:
					evp.beforeUpdate(event);
					break;
				case PersistenceEvent.ON_AFTER_UPDATE:
					evp.afterUpdate(event);
					break;
				case PersistenceEvent.ON_AFTER_DELETE:
					evp.afterDelete(event);
					break;
				case PersistenceEvent.ON_BEFORE_DELETE:
					evp.beforeDelete(event);
					break;
				case PersistenceEvent.ON_BEFORE_COMMIT:
					evp.beforeCommit(event.getTransactionContext());
					break;
				default:
					isMeasurable = false;
					break;
				}

				if(isMeasurable) {
					telemetry.finish(false);
				}

			} catch (Exception e) {
				if(isMeasurable) {
					telemetry.finish(true);
				}
				throw PersonalizacoesUtils.buildMsg(per, e);
			} finally {
				// The stamper is cleaned whether the hook succeeded or threw.
				if(StamperHelper.hasStamper() && ServiceContext.getCurrent() != null &&  ServiceContext.getCurrent().getStamper() != null) {
					StamperHelper.cleanStamper(ServiceContext.getCurrent().getStamper());
				}
			}			
		}
		
		@Override
		public boolean acept(PersistenceEvent event) throws Exception {
			// A non-empty filter requires a current service call with a non-blank resource id,
			// matched in lower case. An empty filter accepts every event type, unlike DBCall,
			// which limits the types it runs for.
			if (resourceIDFilter == null || !resourceIDFilter.isEmpty()){
				if (ServiceContext.getCurrent() == null){
					return false;
				}
				String thisCallResourceId = StringUtils.getEmptyAsNull(ServiceContext.getCurrent().getResourceId());
				if (thisCallResourceId != null) {
					thisCallResourceId = thisCallResourceId.toLowerCase();
					return resourceIDFilter.acept(thisCallResourceId);
				}
				return false;
			}
			return true;
		}
	
	}

	/**
	 * Forwards only after-insert, after-update and after-delete, and only for entities
	 * MobileSyncHelper accepts.
	 */
	private static void delegateToMobileSynchronizer(PersistenceEvent event) throws Exception {
		switch (event.getType()) {
			case PersistenceEvent.ON_AFTER_INSERT:
				if(MobileSyncHelper.canPerformSynchonizer(event.getEntity().getName())) {
					MobileSyncHelper.afterInsert(event);
				}
				break;
			case PersistenceEvent.ON_AFTER_UPDATE:
				if(MobileSyncHelper.canPerformSynchonizer(event.getEntity().getName())) {
					MobileSyncHelper.afterUpdate(event);
				}
				break;
			case PersistenceEvent.ON_AFTER_DELETE:
				if(MobileSyncHelper.canPerformSynchonizer(event.getEntity().getName())) {
					MobileSyncHelper.afterDelete(event);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Does nothing unless a flow id map is present. After-update events are not forwarded.
	 */
	private static void delegateToTelaNativaFlowEvent (PersistenceEvent event) throws Exception {
		Map<String, Object> values = TelaNativaFlowUtil.getFlowID();
		if ( values == null )
			return;

		switch (event.getType()) {
			case PersistenceEvent.ON_BEFORE_INSERT:
				TelaNativaFlowEvent.beforeInsert(event, values);
				break;
			case PersistenceEvent.ON_AFTER_INSERT:
				TelaNativaFlowEvent.afterInsert(event, values);
				break;
			case PersistenceEvent.ON_BEFORE_UPDATE:
				TelaNativaFlowEvent.beforeUpdate(event, values);
				break;
			case PersistenceEvent.ON_AFTER_DELETE:
				TelaNativaFlowEvent.afterDelete(event, values);
				break;
			case PersistenceEvent.ON_BEFORE_DELETE:
				TelaNativaFlowEvent.beforeDelete(event, values);
				break;
			default:
				break;
		}
	}


	/**
	 * Queues an asynchronous notice about an unauthorized event. At most one notice per day is
	 * created for each domain and event number, and errors are printed, not rethrown.
	 */
	private static void notifyUsers(final DynamicVO eventoProgramavelVO, final String domain) throws Exception {

		AsyncAction.AsyncTask task = new AsyncAction.AsyncTask(domain, true, true);

		task.setTaskBody(new Runnable(){
			@Override
			public void run() {
				try {
					// Example: domain D and event 12 give the identifier
					// "EVENTO_PROGRAMAVEL:D:12".
					String idAviso = String.format("EVENTO_PROGRAMAVEL:%s:%s", domain, eventoProgramavelVO.asBigDecimal("NUEVENTO"));
					String tipo = "S";
					// Midnight of today is used both for the duplicate check and as DHCRIACAO, so
					// a second call on the same day finds the first notice.
					Timestamp dhCriacao = TimeUtils.clearTime(TimeUtils.getNow());
					BigDecimal count = NativeSql.getBigDecimal("COUNT(1)", "TSIAVI", "truncDate(DHCRIACAO) = ? AND TIPO = ? AND IDENTIFICADOR = ?", new Object[]{ dhCriacao, tipo, idAviso });

					if( BigDecimalUtil.getValueOrZero(count).intValue() > 0 )
						return;

					StringBuilder descricaoHtml = new StringBuilder();

					descricaoHtml.append("O Evento Programável exige autorização pelo administrador do sistema!");
					descricaoHtml.append("<br><br> Código: " + eventoProgramavelVO.asBigDecimal("NUEVENTO"));
					descricaoHtml.append("<br> Base: " + domain);

					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					DynamicVO avisoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");

					avisoVO.setProperty("TITULO", "Evento programável falhou.");
					avisoVO.setProperty("DESCRICAO", descricaoHtml.toString());
					avisoVO.setProperty("TIPO", tipo);
					avisoVO.setProperty("IDENTIFICADOR", idAviso);
					avisoVO.setProperty("IMPORTANCIA", IAvisoSistema.Importancia.ALTA.getValue());
					avisoVO.setProperty("DHCRIACAO", dhCriacao);

					// Stores the notice as an AvisoSistema record with high importance.
					dwfFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
			}
		});
		// The task is queued under the class's simple name.
		AsyncAction.addTask(EntityListenerDelegator.class.getSimpleName(), task);
	}

}
