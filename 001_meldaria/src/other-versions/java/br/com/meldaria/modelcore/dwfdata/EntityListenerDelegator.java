/*
 * Routes each persistence event for an entity to three consumers in a fixed order: listeners
 * registered in memory under the entity name, then programmable events read from the database,
 * then the mobile synchronizer. Programmable events are loaded on first use per entity from active
 * "EventoProgramavel" records and parsed from their XML config into Java-class calls or
 * stored-procedure calls. The parsed calls stay cached in a concurrent map until resetListeners
 * drops the entry. Transaction commits become a synthetic type-10 event that carries the
 * transaction context and follows the same routes. All shared state is static: the listener
 * registry, the event cache and the on/off switch.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.extensions.eventoprogramavel.EventoProgramavelJava;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.event.TransactionContext;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.labs.mobile.MobileSyncHelper;
import br.com.meldaria.modelcore.menu.ResourceIdFilter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.concurrent.LazyReference;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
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

import org.jdom.Element;

/**
 * Implementação interna de propagação de eventos de persistencia. Esta classe permite propagar eventos de persistencia aos listeners especializados e
 * externos já registrados, assim como executar os eventos programáveis.
 * 
 */

public class EntityListenerDelegator {

	/**
	 * Cache of parsed programmable events keyed by entity name. The constructor arguments are
	 * initial capacity 64, load factor 0.75 and concurrency level 128. Because putIfAbsent stores
	 * the value, concurrent first events for one entity end up using the same lazy reference.
	 */
	private static final ConcurrentMap<String, LazyReference<EventsPerEntity>> locks = new ConcurrentHashMap<String, LazyReference<EventsPerEntity>>(64, 0.75f,
			128);

	/**
	 * Registry of external listeners keyed by entity name. Each value is a LinkedList created on
	 * the first registration for that entity, so dispatch follows registration order.
	 */
	private static Map<String, Collection<PersistenceEventListener>> listeners = Collections.synchronizedMap(new HashMap<String, Collection<PersistenceEventListener>>());

	/**
	 * Starts as true. Only delegateEvent checks this switch; delegateTXEvent runs programmable
	 * events regardless of it.
	 */
	private static AtomicBoolean progEventsEnabled = new AtomicBoolean(true);

	/**
	 * Propaga aos listeners o evento informado.
	 * 
	 * @param event
	 *            Referencia do evento.
	 */
	public static void delegateEvent(final PersistenceEvent event) throws Exception {
		// The DAO's entity name is the key for both the listener registry and the
		// programmable-event cache.
		final String entityName = event.getTargetDAO().getEntityName();
		final Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
		// Neither a missing list nor an empty one triggers registered dispatch. A list can be left
		// empty when unregistryListener removes its last listener.
		if ((entityListeners != null) && !entityListeners.isEmpty()) {
			delegateToRegistered(event, entityListeners);
		}

		// An exception thrown by a registered listener escapes before this point, so the later
		// consumers do not run for that event.
		if (progEventsEnabled.get()) {
			delegateToProgrammableEvents(event, entityName);
		}

		// The mobile synchronizer always runs last and only after both earlier stages have
		// succeeded.
		delegateToMobileSynchronizer(event);
	}
	
	public static void changeStatusProgrammableEvents(boolean newStatus) {
		progEventsEnabled.set(newStatus);
	}
	
	public static boolean isProgrammableEventsEnabled() {
		return progEventsEnabled.get();
	}
	
	/**
	 * Builds a JDBC wrapper from the transaction's DAO and hands it to the synthetic event, so a
	 * DBCall can run its procedure on it. The finally block closes that session even when a
	 * consumer throws.
	 */
	public static void delegateTXEvent(TransactionContext tCtx) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			String entityName = tCtx.getDAO().getEntityName();
			jdbc = tCtx.getDAO().buildJdbcWrapper();
			// Type 10 is the code the dispatchers treat as before-commit. The value object is null
			// here, so a DBCall sends only its three fixed parameters.
			PersistenceEvent event = new PersistenceEvent(null, 10, jdbc, null, null, tCtx.getDAO(), null);
			event.setTransactionContext(tCtx);
			
			Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
			if ((entityListeners != null) && !entityListeners.isEmpty()) {
				delegateToRegistered(event, entityListeners);
			}
			delegateToProgrammableEvents(event, entityName);
			delegateToMobileSynchronizer(event);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}		
	}

	/**
	 * Descarta os eventos programáveis carregados para a entidade, forçando nova leitura no próximo evento.
	 * 
	 * @param entityName
	 *            Identificador de entidade.
	 */
	public static void resetListeners(final String entityName) throws Exception {
		// Removes only the cached programmable events and leaves registered listeners untouched.
		// The next event for the entity rebuilds the cache from the database.
		locks.remove(entityName);
	}

	/**
	 * Delega o evento aos eventos programáveis registrados.
	 * 
	 * @param event
	 *            Evento ativado.
	 * @param entityName
	 *            Nome da entidade.
	 */
	private static void delegateToProgrammableEvents(final PersistenceEvent event, final String entityName) throws Exception {
		// A new reference is built on every call but is kept only if the map has no entry for the
		// entity yet. Its create method opens its own JapeSession.
		LazyReference<EventsPerEntity> newLrle = new LazyReference<EventsPerEntity>(EventsPerEntity.class) {
			@Override
			protected EventsPerEntity create() throws Exception {
				JapeSession.SessionHandle hnd = null;
				try {
					hnd = JapeSession.open();
					EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
					// Only active rows (ATIVO = 'S') for this entity are read, and ORDEM sets the
					// order in which the rules are called.
					FinderWrapper fw = new FinderWrapper("EventoProgramavel", "this.NOMEINSTANCIA = ? and this.ATIVO = 'S'", new Object[] { entityName });
					fw.setOrderBy("this.ORDEM");
					Collection<DynamicVO> lstVO = dwf.findByDynamicFinderAsVO(fw);
					EventsPerEntity result = new EventsPerEntity();
					for (DynamicVO evtVO : lstVO) {
						char[] cfg = evtVO.asClob("CONFIG");
						// A rule with no CONFIG is skipped silently.
						if (cfg == null) {
							continue;
						}
						Element cfgElem = XMLUtils.buildDocumentFromString(new String(cfg)).getRootElement();
						// TIPO "RJ" builds a Java-class call from the javaCall element, and "SP"
						// builds a procedure call from the dbCall element. Any other type throws,
						// which abandons the load, so none of the entity's rules are returned.
						if ("RJ".equals(evtVO.asString("TIPO"))) {
							JavaCall evt = new JavaCall();
							Element javaCallElem = XMLUtils.getRequiredChild(cfgElem, "javaCall");
							evt.descricao = evtVO.asString("DESCRICAO");
							evt.codModulo = XMLUtils.getRequiredAttributeAsBigDecimal(javaCallElem, "codModulo");
							evt.className = XMLUtils.getRequiredAttributeAsString(javaCallElem, "className");
							// A filter is always built, even when RESOURCEID is empty, so acept
							// can rely on a non-null filter and check isEmpty.
							evt.resourceIDFilter = new ResourceIdFilter(evtVO.asString("RESOURCEID"));
							result.events.add(evt);
						} else if ("SP".equals(evtVO.asString("TIPO"))) {
							DBCall evt = new DBCall();
							Element dbCallElem = XMLUtils.getRequiredChild(cfgElem, "dbCall");
							evt.procName = XMLUtils.getRequiredAttributeAsString(dbCallElem, "name");
							evt.descricao = evtVO.asString("DESCRICAO");
							evt.resourceIDFilter = new ResourceIdFilter(evtVO.asString("RESOURCEID"));
							result.events.add(evt);
						} else {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00837",
									new IllegalStateException("Evento programável '" + evtVO.asString("DESCRICAO") + "' com tipo desconhecido: " + evtVO.asString("TIPO")));
						}
					}
					return result;
				} finally {
					// The session is closed whether parsing succeeds or fails.
					JapeSession.close(hnd);
				}
			}
		};
		// If another thread already stored a reference, that one is used and the one built above
		// is dropped without ever loading.
		LazyReference<EventsPerEntity> oldLrle = locks.putIfAbsent(entityName, newLrle);
		if (oldLrle != null) {
			newLrle = oldLrle;
		}
		// get() triggers the database load on first use. Each rule is then asked acept and called
		// in ORDEM order, and an exception from one rule stops the rules after it.
		for (EventCall ec : newLrle.get().events) {
			if (ec.acept(event)) {
				ec.call(event);
			}
		}
	}

	/**
	 * Delega o evento aos listeners externos registrados.
	 * 
	 * @param event
	 *            Evento a ser propagado.
	 * @param lst
	 *            Lista de listeners.
	 */
	private static void delegateToRegistered(final PersistenceEvent event, final Collection<PersistenceEventListener> lst) throws Exception {
		// Maps type codes to listener methods: 0 to 5 are before/after insert, delete and update,
		// 6 is load, 7 is updateRequired, 8 is retrieve, 9 is transfer and 10 is commit. Any other
		// type is ignored.
		Iterator<PersistenceEventListener> ite = lst.iterator();
		while (ite.hasNext()) {
			PersistenceEventListener listener = ite.next();
			switch (event.getType()) {
			case 0:
				listener.beforeInsert(event);
				break;
			case 1:
				listener.afterInsert(event);
				break;
			case 2:
				listener.beforeDelete(event);
				break;
			case 3:
				listener.afterDelete(event);
				break;
			case 4:
				listener.beforeUpdate(event);
				break;
			case 5:
				listener.afterUpdate(event);
				break;
			case 6:
				listener.afterLoadValueObject(event);
				break;
			case 7:
				listener.updateRequired(event);
				break;
			case 8:
				listener.afterRetrieveValueObject(event);
				break;
			case 9:
				listener.transferData(event);
				break;
			case 10:
				// A commit event reaches only listeners that also implement TransactionListener;
				// plain listeners skip it.
				if(listener instanceof TransactionListener) {
					((TransactionListener) listener).beforeCommit(event.getTransactionContext());
				}
				break;
			}
		}
	}

	/**
	 * Remove o registro de Listener de dados para a entidade.
	 * 
	 * @param entityName
	 *            Nome da entidade.
	 * @param className
	 *            Classe do listener a ser removido.
	 */
	public static void unregistryListener(final String entityName, final String className) {
		// Removes only the first listener whose runtime class name equals className, so further
		// instances of that class stay registered. The entity's list is kept even when it becomes
		// empty.
		Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
		if (entityListeners == null) {
			return;
		}
		Iterator<PersistenceEventListener> ite = entityListeners.iterator();
		while (ite.hasNext()) {
			PersistenceEventListener listener = ite.next();
			if (listener.getClass().getName().equals(className)) {
				// Breaking right after the removal keeps the iterator from advancing over a list
				// that has just changed.
				entityListeners.remove(listener);
				break;
			}
		}
	}

	/**
	 * Registra um listener de dados para a entidade.
	 * 
	 * @param entityName
	 *            Nome da entidade.
	 * @param listener
	 *            Novo listener.
	 */
	public static void registryListener(final String entityName, final PersistenceEventListener listener) {
		// A null listener is rejected here, so dispatch never sees one.
		if (listener == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00838",
					new IllegalArgumentException("Não é permitido registrar um listener nulo!"));
		}
		Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
		if (entityListeners == null) {
			// The first registration for an entity creates its list and later ones append to it.
			// Duplicates are not checked, so a listener added twice receives every event twice.
			entityListeners = new LinkedList<PersistenceEventListener>();
			listeners.put(entityName, entityListeners);
		}
		entityListeners.add(listener);
	}

	/**
	 * Retorna o dump do registro de {@link PersistenceEventListener}s.
	 * 
	 * @return Dump, ou null se não houver listeners registrados.
	 */
	public static String getDumpListeners() {
		// Returns null only when the map has no entries at all. An entity whose list is empty is
		// still printed, with no listeners under its name.
		if (listeners.isEmpty()) {
			return null;
		}
		// For jar URLs, group 2 keeps the text from the last slash before ".jar!" onward, dropping
		// any "tmpNNN" prefix. For example, ".../lib/tmp123mod.jar!/a/B.class" becomes
		// "mod.jar!/a/B.class". URLs without ".jar!" are printed in full.
		Pattern formalNameRegex = Pattern.compile(".*/(tmp\\d+)?(.*?\\.jar!.*)");
		StringBuilder dump = new StringBuilder();
		dump.append("Registro de Listeners externos, agrupados por entidades:\n\n");
		for (String entityName : listeners.keySet()) {
			dump.append(entityName).append("\n");
			Collection<PersistenceEventListener> entityListeners = listeners.get(entityName);
			for (PersistenceEventListener listener : entityListeners) {
				Class<?> clazz = listener.getClass();
				// Builds the class's own resource path, so com.x.Foo becomes "/com/x/Foo.class".
				URL location = clazz.getResource('/' + clazz.getName().replace('.', '/') + ".class");
				dump.append("\n   ");
				Matcher m = formalNameRegex.matcher(location.toString());
				if (m.find()) {
					dump.append(m.group(2));
				} else {
					dump.append(location.toString());
				}
			}
		}
		return dump.toString();
	}

	/**
	 * Holds one entity's parsed rules in ORDEM order.
	 */
	private static class EventsPerEntity {
		Collection<EventCall> events = new ArrayList<EntityListenerDelegator.EventCall>();
	}

	/**
	 * Runs a stored procedure with the record's fields as named parameters. For some event types
	 * it then copies the values the procedure changed back into the value object.
	 */
	private static class DBCall implements EventCall {

		protected String descricao;
		private String procName;
		private ResourceIdFilter resourceIDFilter;

		public boolean acept(PersistenceEvent event) throws Exception {
			// With no filter, only types 0 to 5 and 10 are accepted, so events 6 to 9 never reach
			// the procedure. With a non-empty filter the event type is not checked, and any type
			// passes when the resource id matches.
			if ((resourceIDFilter == null) || resourceIDFilter.isEmpty()) {
				int type = event.getType();
				return (type == 0) || (type == 4) || (type == 2)
						|| (type == 1) || (type == 5) || (type == 3) || (type == 10);
			}

			if (ServiceContext.getCurrent() == null) {
				return false;
			}
			// An empty resource id counts as absent and is rejected. A present one is lowercased
			// before it is matched.
			final String thisCallResouceId = StringUtils.getEmptyAsNull(ServiceContext.getCurrent().getResourceId());
			if (thisCallResouceId != null) {
				return resourceIDFilter.acept(thisCallResouceId.toLowerCase());
			}
			return false;
		}

		public void call(PersistenceEvent event) throws Exception {
			try {
				final JdbcWrapper jdbc = event.getJdbcWrapper();
				// The session is opened on the event's own wrapper and is not closed here.
				jdbc.openSession();
				final Connection conn = jdbc.getConnection();
				final ProcedureCaller caller = new ProcedureCaller(procName);
				caller.setBatchUpdateSize(300);
				final Map<String, EntityPropertyDescriptor> pFields = event.getTargetDAO().getSQLProvider().getPersistentFieldsByName();
				final DynamicVO vo = (DynamicVO) event.getVo();
				// All persistent fields are sent for types 0 (before insert), 4 (before update)
				// and 3 (after delete); every other type sends only the primary-key fields.
				// Changes made by the procedure are read back only for these three types.
				final boolean sendAllFields = (event.getType() == 4) || (event.getType() == 0)
						|| (event.getType() == 3);
				if (vo != null) {
					for (Iterator<EntityPropertyDescriptor> ite = pFields.values().iterator(); ite.hasNext();) {
						final EntityPropertyDescriptor epd = ite.next();
						if ((sendAllFields == false) && (epd.isPrimaryKey() == false)) {
							continue;
						}
						Object value = null;
						// After a delete, lazy-load fields are not read from the value object, so
						// they stay null and are not sent.
						if ((event.getType() != 3) || (epd.getField().isLazyLoad() == false)) {
							value = vo.getProperty(epd.getField().getName());
						}
						// Null values are never passed, and neither are fields whose type
						// convertToDBParamType does not map.
						if (value != null) {// DBCall para persistência em campos não-null
							String type = convertToDBParamType(epd.getField());
							if (type != null) {
								// Text in field type 4 is cut to 4000 characters, whether it
								// arrives as a String or a char[]. For example, a 5000-character
								// value is sent as its first 4000 characters.
								if ((epd.getField().getType() == 4)) {
									if (value instanceof String) {
										if (((String) value).length() > 4000) {
											value = new String(((String) value).substring(0, 4000));
										}
									} else if (value instanceof char[]) {
										value = new String((char[]) value, 0, Math.min(((char[]) value).length, 4000));
									}
								}
								caller.addDBInputParameter(type, epd.getField().getName(), value);
							}
						}
					}
				}
				// A user id of zero is sent when there is no authenticated user.
				BigDecimal codUsu = BigDecimal.ZERO;
				if (AuthenticationInfo.getCurrentOrNull() != null) {
					codUsu = AuthenticationInfo.getCurrent().getUserID();
				}
				// These three positional inputs follow the named ones: event type, execution id
				// and user id.
				caller.addInputParameter(event.getType());
				caller.addInputParameter(caller.getExecutionID());
				caller.addInputParameter(codUsu);
				caller.execute(conn, new Runnable() {
					public void run() {
						if (sendAllFields) {
							PreparedStatement pstm = null;
							try {
								pstm = conn.prepareStatement("SELECT * FROM EXECPARAMS WHERE IDSESSAO = ? AND ATUALIZADO = 1");
								pstm.setString(1, caller.getExecutionID());
								ResultSet rset = pstm.executeQuery();
								if (rset.next()) {
									do {
										String name = rset.getString("NOME");
										String tipo = rset.getString("TIPO");
										EntityPropertyDescriptor epd = pFields.get(name);
										// A column name that is not a persistent field of the
										// entity aborts the read-back.
										if (epd == null) {
											throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00841",
													new IllegalStateException("Procedure modificou uma coluna desconhecida: " + name));
										}
										if ("I".equals(tipo)) {
											vo.setProperty(name, rset.getBigDecimal("NUMINT"));
										} else if ("F".equals(tipo)) {
											vo.setProperty(name, rset.getBigDecimal("NUMDEC"));
										} else if ("S".equals(tipo)) {
											Object value = rset.getString("TEXTO");
											if ((value != null) && (epd.getField().getType() == 4)) {
												value = ((String) value).toCharArray();
											}
											vo.setProperty(name, value);
										} else if ("D".equals(tipo)) {
											vo.setProperty(name, rset.getTimestamp("DTA"));
										}
									} while (rset.next());
								}
							} catch (Exception e) {
								// Any read-back failure, including an unknown column, is rethrown
								// as an IllegalStateException, and the outer catch then wraps it
								// again.
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00840",
										new IllegalStateException(e));
							} finally {
								JdbcUtils.closeStatement(pstm);
							}
						}
					}
				});
			} catch (Exception e) {
				// Every failure, including one raised while building parameters, is printed with
				// the rule's description and entity name, registered as CORE_E00839 and rethrown,
				// so the persistence operation fails.
				String msg = "Regra personalizada '" + descricao + "' para '" + event.getEntity().getName() + "':\n\n" + e.getMessage();
				System.out.println(msg);
				e.printStackTrace();
				IllegalStateException ise = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00839",
						new IllegalStateException(msg + "\n\nVeja o log do sistema para mais informações."));
				throw ise;
			}
		}

	}

	/**
	 * Maps a field's type code to the one-letter parameter type that EXECPARAMS also uses. Codes 1
	 * and 4 map to S, 0 and 5 to D, and 2 to F for DECIMAL, NUMERIC, FLOAT, DOUBLE or REAL,
	 * otherwise to I. For example, type 2 with Types.INTEGER gives "I". Any other code gives null,
	 * and the caller then skips the field.
	 */
	private static String convertToDBParamType(EntityField f) {
		int jdbcType = f.getSqlType();
		String type = null;
		switch (f.getType()) {
		case 1:
		case 4:
			type = "S";
			break;
		case 2:
			if ((jdbcType == Types.DECIMAL) || (jdbcType == Types.NUMERIC) || (jdbcType == Types.FLOAT) || (jdbcType == Types.DOUBLE) || (jdbcType == Types.REAL)) {
				type = "F";
			} else {
				type = "I";
			}
			break;
		case 0:
		case 5:
			type = "D";
			break;
		}
		return type;
	}

	/**
	 * Common contract for parsed rules: acept decides for each event whether call runs, and either
	 * method may throw.
	 */
	private static interface EventCall {
		public void call(PersistenceEvent event) throws Exception;

		public boolean acept(PersistenceEvent event) throws Exception;
	}

	/**
	 * Loads the rule class from its custom module on every call and keeps one instance in evp,
	 * replacing it only when the loaded class differs from the cached instance's class.
	 */
	private static class JavaCall implements EventCall {
		private BigDecimal codModulo;
		private String className;
		private EventoProgramavelJava evp;
		private String descricao;
		private ResourceIdFilter resourceIDFilter;

		public void call(PersistenceEvent event) throws Exception {
			// The lock covers only the class lookup and the instance swap. The dispatch below runs
			// outside the lock and reads evp afterwards.
			synchronized (this) {
				try {
					Class<?> clazz = CustomModuleLoader.getClass(EntityFacadeFactory.getDWFFacade(), codModulo, className);
					if ((evp == null) || !clazz.equals(evp.getClass())) {
						evp = (EventoProgramavelJava) clazz.newInstance();
					}
				} catch (Exception e) {
					System.out.println("Falha na inicialização do EventoProgramavelJava '" + descricao + "', módulo Java ID " + codModulo + ": " + e.getMessage());
					return;
				}
			}
			try {
				// Only types 0 to 5 and 10 are dispatched; any other type reaches the rule but
				// does nothing.
				switch (event.getType()) {
				case 0:
					evp.beforeInsert(event);
					break;
				case 1:
					evp.afterInsert(event);
					break;
				case 2:
					evp.beforeDelete(event);
					break;
				case 3:
					evp.afterDelete(event);
					break;
				case 4:
					evp.beforeUpdate(event);
					break;
				case 5:
					evp.afterUpdate(event);
					break;
				case 10:
					evp.beforeCommit(event.getTransactionContext());
					break;
				}
			} catch (Exception e) {
				// Exceptions thrown by the rule itself are reported and rethrown as CORE_E00839,
				// the same way DBCall reports its failures.
				String msg = "Regra personalizada '" + descricao + "' para '" + event.getEntity().getName() + "':\n\n" + e.getMessage();
				System.out.println(msg);
				e.printStackTrace();
				IllegalStateException ise = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00839",
						new IllegalStateException(msg + "\n\nVeja o log do sistema para mais informações."));
				throw ise;
			}
		}

		/**
		 * An empty filter accepts every event of every type. A non-empty filter needs a current
		 * service context with a non-empty resource id, which is lowercased before matching.
		 */
		public boolean acept(PersistenceEvent event) throws Exception {
			if ((resourceIDFilter != null) && resourceIDFilter.isEmpty()) {
				return true;
			}
			if (ServiceContext.getCurrent() == null) {
				return false;
			}
			final String thisCallResourceId = StringUtils.getEmptyAsNull(ServiceContext.getCurrent().getResourceId());
			if (thisCallResourceId != null) {
				return resourceIDFilter.acept(thisCallResourceId.toLowerCase());
			}
			return false;
		}
	}

	/**
	 * Forwards only after-insert (1), after-delete (3) and after-update (5) events, and only for
	 * entities that MobileSyncHelper allows; every other type does nothing.
	 */
	private static void delegateToMobileSynchronizer(final PersistenceEvent event) throws Exception {
		switch (event.getType()) {
		case 1:
			if(MobileSyncHelper.canPerformSynchonizer(event.getEntity().getName())) {
				MobileSyncHelper.afterInsert(event);
			}
			break;
		case 3:
			if(MobileSyncHelper.canPerformSynchonizer(event.getEntity().getName())) {
				MobileSyncHelper.afterDelete(event);
			}
			break;
		case 5:
			if(MobileSyncHelper.canPerformSynchonizer(event.getEntity().getName())) {
				MobileSyncHelper.afterUpdate(event);
			}
			break;
		}
	}

}
