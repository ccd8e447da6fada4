/*
 * Replacement for the persistence layer class br.com.meldaria.jape.EntityFacade.
 * Entities by name: create, find (by key or finder), update (through PersistentLocalEntity) and remove,
 * each write inside a transaction (the caller's, or one of its own) with the persistence events
 * (before/after insert, update, delete) sent to the entity's listeners and then to the global ones.
 */
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.TransactionManager;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.event.TransactionContext;
import br.com.meldaria.jape.metadata.DataTransformer;
import br.com.meldaria.jape.metadata.EntityMetadataImpl;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.jape.vo.EntityVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.ObjectNotFoundException;

public class EntityFacade {
	private static final EntityFacade DEFAULT = new EntityFacade();

	private final Map<String, EntityDAO> daos = new ConcurrentHashMap<String, EntityDAO>();
	private final Map<String, br.com.meldaria.jape.metadata.EntityMetaData> registered = new ConcurrentHashMap<String, br.com.meldaria.jape.metadata.EntityMetaData>();

	public static EntityFacade getDefault() {
		return DEFAULT;
	}

	// ---------------------------------------------------------------- DAOs and connections

	public EntityDAO getDAOInstance(String entityName) throws PersistenceException {
		EntityDAO dao = daos.get(entityName);
		if (dao == null) {
			br.com.meldaria.jape.metadata.EntityMetaData md = registered.get(entityName);
			dao = EntityDAO.load(entityName, md);
			if (md != null && md.getEntityObject(md.getMainObject()) == null) {
				// metadata registered by its name only: its main object is the dictionary's table
				md.addEntityObject(new br.com.meldaria.jape.metadata.EntityMetadataImpl.SimpleObject(
						md.getMainObject() == null ? entityName : md.getMainObject(), dao.getTableName(), true));
			}
			if (md != null) {
				// the registered fields carry what the dictionary says of their columns, as the table's own do
				br.com.meldaria.jape.metadata.EntityObject own = dao.getEntity().getEntityObject(dao.getEntity().getMainObject());
				for (Object f : md.getEntityObject(md.getMainObject()).getFields().values()) {
					Object ownField = own.getFields().get(((br.com.meldaria.jape.metadata.EntityField) f).getColumn());
					if (f instanceof br.com.meldaria.jape.metadata.EntityMetadataImpl.SimpleField && ((br.com.meldaria.jape.metadata.EntityField) f).getUserObject() == null
							&& ownField != null) {
						((br.com.meldaria.jape.metadata.EntityMetadataImpl.SimpleField) f).setUserObject(((br.com.meldaria.jape.metadata.EntityField) ownField).getUserObject());
					}
				}
			}
			dao.setRegisteredMetadata(md);
			if (md != null && md.getEntityKey() == null) {
				// registered metadata without a key has the table's key, by its fields' names
				md.setEntityKey(new br.com.meldaria.jape.metadata.EntityMetadataImpl.SimpleKey(dao.getPrimaryKeyByName()));
			}
			daos.put(entityName, dao);
			for (Object l : Jape.getSingleton().getEntityListeners(entityName)) {
				if (l instanceof br.com.meldaria.jape.dao.EntityDAOListener) {
					((br.com.meldaria.jape.dao.EntityDAOListener) l).daoInitialized(dao);
				}
			}
		}
		return dao;
	}

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper();
	}

	public JdbcWrapper getJdbcWrapper(String entityName) {
		return new JdbcWrapper();
	}

	public static JdbcWrapper getJdbcWrapperFromOtherDataSource(String dataSourceName) {
		return new JdbcWrapper(new DataSourceDescriptor(dataSourceName));
	}

	public DataSourceDescriptor getDSDescriptor() {
		return DataSourceDescriptor.getDefault();
	}

	/** Forgets what is cached about the entity (it is read again from the dictionary when next used). */
	public void clearSessionCache(String entityName) {
		drop(entityName);
	}

	/** Forgets every cached entity. */
	public void clearAll() {
		for (String name : new ArrayList<String>(daos.keySet())) {
			drop(name);
		}
	}

	public void restartEntity(String entityName) {
		drop(entityName);
	}

	private void drop(String entityName) {
		EntityDAO dao = daos.remove(entityName);
		if (dao == null) {
			return;
		}
		for (Object l : Jape.getSingleton().getEntityListeners(entityName)) {
			if (l instanceof br.com.meldaria.jape.dao.EntityDAOListener) {
				((br.com.meldaria.jape.dao.EntityDAOListener) l).daoFinalized(dao);
			}
		}
	}

	public void registryEntity(br.com.meldaria.jape.metadata.EntityMetaData entity) {
		registered.put(entity.getName(), entity);
		declareReferences(entity);
		drop(entity.getName());
	}

	/**
	 * The references that the host's line of a dictionary entity declares: Name->TargetEntity:localField=targetField,...;
	 * Name->>TargetEntity:... declares a collection, the target's rows linked to the entity's.
	 */
	private static void declareReferences(br.com.meldaria.jape.metadata.EntityMetaData md) {
		java.util.Properties entities = new java.util.Properties();
		try (java.io.InputStream in = EntityFacade.class.getResourceAsStream("/db/dictionary-entities.properties")) {
			if (in != null) {
				entities.load(in);
			}
		} catch (java.io.IOException unreadable) {
			return;
		}
		for (String token : entities.getProperty(md.getName(), "").trim().split("\\s+")) {
			int arrow = token.indexOf("->");
			if (arrow > 0 && md.getEntityReference(token.substring(0, arrow)) == null) {
				boolean many = token.startsWith("->>", arrow);
				String[] targetLinks = token.substring(arrow + (many ? 3 : 2)).split(":");
				EntityMetadataImpl.SimpleReference ref = new EntityMetadataImpl.SimpleReference(token.substring(0, arrow), targetLinks[0],
						many ? br.com.meldaria.jape.metadata.EntityReference.ONE_TO_MANY : br.com.meldaria.jape.metadata.EntityReference.ONE_TO_ONE);
				for (String link : targetLinks[1].split(",")) {
					ref.addMember(new EntityMetadataImpl.SimpleLink(link.split("=")[0], link.split("=")[1]));
				}
				md.addEntityReference(ref);
			}
		}
	}

	public void unregistryEntity(String entityName) {
		registered.remove(entityName);
		drop(entityName);
	}

	public EntityPrimaryKey getPrimaryKeyFromXMLElement(String entityName, org.jdom.Element element) throws Exception {
		return getDAOInstance(entityName).getPrimaryKeyFromXMLElement(element);
	}

	// ---------------------------------------------------------------- value objects

	/** A new value object holding each column of the entity: its literal default, or null. */
	public DynamicVO getDefaultValueObjectInstance(String entityName) throws Exception {
		EntityDAO dao = getDAOInstance(entityName);
		DynamicVO vo = dao.getDefaultValueObjectInstance();
		for (String c : dao.getColumnNames()) {
			if (!vo.containsProperty(c)) {
				vo.setProperty(c, null);
			}
		}
		return vo;
	}

	public <T> T getDefaultValueObjectInstance(String entityName, Class<T> voInterface) throws Exception {
		return DynamicVOPojo.unwrap(getDefaultValueObjectInstance(entityName)).<T>wrapInterface(voInterface);
	}

	// ---------------------------------------------------------------- finding

	public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object primaryKey) throws Exception {
		EntityDAO dao = getDAOInstance(entityName);
		DynamicVOPojo row = dao.loadByPK(primaryKey);
		if (row == null) {
			throw new ObjectNotFoundException("Registro não encontrado: " + entityName + " " + keyText(primaryKey));
		}
		loaded(dao, row);
		return new LocalEntity(dao, row);
	}

	public DynamicVO findEntityByPrimaryKeyAsVO(String entityName, Object primaryKey) throws Exception {
		EntityDAO dao = getDAOInstance(entityName);
		DynamicVOPojo row = dao.loadByPK(primaryKey);
		if (row == null) {
			throw new ObjectNotFoundException("Registro não encontrado: " + entityName + " " + keyText(primaryKey));
		}
		loaded(dao, row);
		return dao.present(row);
	}

	/** Tells the listeners a value object was read from the database (they may complete it). */
	private static void loaded(EntityDAO dao, DynamicVOPojo row) throws Exception {
		if (!Jape.getSingleton().getEntityListeners(dao.getEntityName()).isEmpty() || !Jape.getSingleton().getGlobalListeners().isEmpty()) {
			fire(PersistenceEvent.ON_AFTER_LOAD_VALUEOBJECT, dao, dao.present(row), null, null);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T findEntityByPrimaryKeyAsVO(String entityName, Object primaryKey, Class<T> voInterface) throws Exception {
		DynamicVO vo = findEntityByPrimaryKeyAsVO(entityName, primaryKey);
		return vo.<T>wrapInterface(voInterface);
	}


	private static String keyText(Object pk) {
		return pk instanceof Object[] ? java.util.Arrays.toString((Object[]) pk) : String.valueOf(pk);
	}

	private List<DynamicVOPojo> runFinder(FinderWrapper finder) throws Exception {
		return runFinder(finder, true);
	}

	/** The finder's rows; with loadEvents, each row's value object is told loaded (an entity's is, when first asked). */
	private List<DynamicVOPojo> runFinder(FinderWrapper finder, boolean loadEvents) throws Exception {
		EntityDAO dao = getDAOInstance(finder.getEntity());
		JapeSession session = JapeSession.getCurrentSession();
		if (session == null || !session.isIgnoringFinderListener(finder.getEntity())) {
			for (FinderListener l : Jape.getSingleton().getFinderListeners(finder.getEntity())) {
				l.beforeExecute(dao.getEntity(), finder);
			}
		}
		int maxRows = 0;
		if (session != null && session.getTopMostHandle() != null) {
			maxRows = session.getTopMostHandle().getFindersMaxRows();
		}
		List<DynamicVOPojo> rows = dao.select(finder, maxRows);
		for (DynamicVOPojo row : loadEvents ? rows : new ArrayList<DynamicVOPojo>()) {
			loaded(dao, row);
		}
		return rows;
	}

	public Collection findByDynamicFinder(FinderWrapper finder) throws Exception {
		EntityDAO dao = getDAOInstance(finder.getEntity());
		List<PersistentLocalEntity> result = new ArrayList<PersistentLocalEntity>();
		for (DynamicVOPojo row : runFinder(finder, false)) {
			LocalEntity entity = new LocalEntity(dao, row);
			entity.loadPending = true;
			result.add(entity);
		}
		return result;
	}

	public Collection findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
		EntityDAO dao = getDAOInstance(finder.getEntity());
		List<DynamicVO> result = new ArrayList<DynamicVO>();
		for (DynamicVOPojo row : runFinder(finder)) {
			result.add(dao.present(row));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public Collection findByDynamicFinderAsVO(FinderWrapper finder, Class voInterface) throws Exception {
		List<DynamicVO> result = new ArrayList<DynamicVO>();
		for (DynamicVOPojo row : runFinder(finder)) {
			result.add(row.<DynamicVO>wrapInterface(voInterface));
		}
		return result;
	}

	public Collection findByDynamicFilter(String entityName, String where) throws Exception {
		return findByDynamicFinder(new FinderWrapper(entityName, where));
	}

	// ---------------------------------------------------------------- writing

	public PersistentLocalEntity createEntity(final String entityName, final EntityVO vo) throws Exception {
		final EntityDAO dao = getDAOInstance(entityName);
		final DynamicVOPojo pojo = DynamicVOPojo.unwrap(vo);
		if (pojo.getEntityName() == null) {
			pojo.setEntityName(entityName);
		}
		final LocalEntity[] created = new LocalEntity[1];
		JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				boolean events = !JapeSession.isIgnoringInsertionEvents(entityName);
				DynamicVO presented = vo instanceof DynamicVO ? (DynamicVO) vo : dao.present(pojo);
				if (events) {
					fire(PersistenceEvent.ON_BEFORE_INSERT, dao, presented, null, null);
				}
				dao.generateAutomaticKey(pojo);
				dao.insertRow(pojo);
				EntityPrimaryKey pk = dao.getPrimaryKeyFromValueObject(pojo);
				if (dao.isKeyFilled(pojo)) {
					DynamicVOPojo row = dao.loadByPK(pk);
					if (row != null) {
						for (String c : dao.getColumnNames()) {
							if (pojo.getProperty(c) == null && row.getProperty(c) != null) {
								pojo.setProperty(c, row.getProperty(c));
							}
						}
					}
				}
				TransactionContext ctx = TransactionManager.current().touch(dao);
				if (ctx != null) {
					ctx.getInserted().add(pk);
				}
				createChildren(pojo);
				if (events) {
					fire(PersistenceEvent.ON_AFTER_INSERT, dao, presented, null, null);
				}
				pojo.clearModifiedFields();
				created[0] = new LocalEntity(dao, pojo);
			}
		});
		return created[0];
	}

	/**
	 * The value objects set on a new or updated one under the name of a child entity or of a declared collection (a
	 * collection or a map of them) are saved with it (created, or updated when stored), linked to it; so is a value
	 * object set, with changes of its own, under a declared one-to-one reference.
	 */
	private void createChildren(DynamicVOPojo parent) throws Exception {
		for (java.util.Iterator<br.com.meldaria.jape.vo.VOProperty> it = parent.iterator(); it.hasNext();) {
			br.com.meldaria.jape.vo.VOProperty p = it.next();
			br.com.meldaria.jape.metadata.EntityReference declared = declaredReference(parent.getEntityName(), p.getName());
			boolean single = p.getValue() instanceof DynamicVO && declared != null && declared.getRelationType() == br.com.meldaria.jape.metadata.EntityReference.ONE_TO_ONE
					&& Boolean.TRUE.equals(((DynamicVO) p.getValue()).getProperty(DynamicVOPojo.MODIFIED_FLAG));
			if (!(p.getValue() instanceof Collection || p.getValue() instanceof Map || single)) {
				continue;
			}
			String childEntity = referenceTarget(parent.getEntityName(), p.getName());
			try {
				getDAOInstance(childEntity);
			} catch (InstanceNotFoundException notAnEntity) {
				continue;
			}
			List<String[]> links = single ? referenceFields(parent.getEntityName(), p.getName()) : childLinks(parent.getEntityName(), p.getName());
			for (Object child : single ? java.util.Collections.singleton(p.getValue()) : p.getValue() instanceof Map ? ((Map<?, ?>) p.getValue()).values() : (Collection<?>) p.getValue()) {
				if (child instanceof DynamicVO) {
					for (String[] link : links) {
						((DynamicVO) child).setProperty(link[1], parent.getProperty(link[0]));
					}
					saveEntity(childEntity, (EntityVO) child);
				}
			}
		}
	}

	/** Updates the stored instance with the value object's key, or creates it when there is none. */
	public PersistentLocalEntity saveEntity(String entityName, EntityVO vo) throws Exception {
		EntityDAO dao = getDAOInstance(entityName);
		DynamicVOPojo pojo = DynamicVOPojo.unwrap(vo);
		DynamicVOPojo row = dao.isKeyFilled(pojo) ? dao.loadByPK(dao.getPrimaryKeyFromValueObject(pojo)) : null;
		if (row == null) {
			return createEntity(entityName, vo);
		}
		LocalEntity entity = new LocalEntity(dao, row);
		entity.setValueObject(vo);
		return entity;
	}

	public void removeEntity(String entityName, Object primaryKey) throws Exception {
		findEntityByPrimaryKey(entityName, primaryKey).remove();
	}

	/** Removes (with events) every instance the finder selects; returns how many. */
	public int removeByCriteria(FinderWrapper finder) throws Exception {
		int count = 0;
		for (Object e : findByDynamicFinder(finder)) {
			((PersistentLocalEntity) e).remove();
			count++;
		}
		return count;
	}

	// ---------------------------------------------------------------- events

	/** The fields an update changes; a field it does not change keeps its stored value as its old value. */
	public static ModifingFields updateFields(final DynamicVO old) {
		return new ModifingFields() {
			private static final long serialVersionUID = 1L;

			@Override
			public Object getOldValue(String name) {
				return isModifing(name) || name == null || !old.containsProperty(name) ? super.getOldValue(name) : old.getProperty(name);
			}
		};
	}

	/** Sends the event to the entity's listeners, then to the global ones. */
	public static void fire(int type, EntityDAO dao, DynamicVO vo, DynamicVO oldVO, ModifingFields mf) throws Exception {
		PersistenceEvent event = new PersistenceEvent(DEFAULT, type, dao.buildJdbcWrapper(), vo, oldVO, dao, mf);
		if (type <= PersistenceEvent.ON_AFTER_UPDATE) {
			// an insert, update or removal: the event carries what the entity does in this transaction
			event.setTransactionContext(TransactionManager.current().touch(dao));
		}
		if (type == PersistenceEvent.ON_BEFORE_INSERT || type == PersistenceEvent.ON_BEFORE_UPDATE) {
			DataTransformer transformer = DEFAULT.dataTransformer(dao);
			if (transformer != null) {
				transformer.transform(event);
			}
		}
		List<Object> listeners = new ArrayList<Object>(Jape.getSingleton().getEntityListeners(dao.getEntityName()));
		listeners.addAll(DEFAULT.metadataListeners(dao, event));
		listeners.addAll(Jape.getSingleton().getGlobalListeners());
		for (Object l : listeners) {
			if (l instanceof PersistenceEventListener) {
				dispatch((PersistenceEventListener) l, event);
			}
		}
	}

	private static final String[] METHOD_NAMES = { "beforeInsert", "afterInsert", "beforeDelete", "afterDelete", "beforeUpdate", "afterUpdate",
			"afterLoadValueObject", "updateRequired", "afterRetrieveValueObject", "transferData", "beforeCommit" };

	private final Map<br.com.meldaria.jape.metadata.EventListener, PersistenceEventListener> metadataListenerInstances = java.util.Collections
			.synchronizedMap(new java.util.IdentityHashMap<br.com.meldaria.jape.metadata.EventListener, PersistenceEventListener>());

	/** The listeners named in the entity's registered metadata that take this event (include/exclude by method name). */
	private List<PersistenceEventListener> metadataListeners(EntityDAO dao, PersistenceEvent event) throws Exception {
		List<PersistenceEventListener> result = new ArrayList<PersistenceEventListener>();
		br.com.meldaria.jape.metadata.EntityMetaData md = registered.get(dao.getEntityName());
		if (!(md instanceof EntityMetadataImpl)) {
			return result;
		}
		String method = METHOD_NAMES[event.getType()];
		for (br.com.meldaria.jape.metadata.EventListener el : ((EntityMetadataImpl) md).getEventListeners()) {
			Map include = el.getIncludeMethods();
			Map exclude = el.getExcludeMethods();
			if ((include != null && !include.isEmpty() && !include.containsKey(method)) || (exclude != null && exclude.containsKey(method))) {
				continue;
			}
			PersistenceEventListener l = metadataListenerInstances.get(el);
			if (l == null) {
				l = el.getListenerInstance();
				if (l == null) {
					l = (PersistenceEventListener) Class.forName(el.getClassName(), true, Thread.currentThread().getContextClassLoader())
							.getDeclaredConstructor().newInstance();
				}
				metadataListenerInstances.put(el, l);
			}
			result.add(l);
		}
		return result;
	}

	private static void dispatch(PersistenceEventListener l, PersistenceEvent event) throws Exception {
		switch (event.getType()) {
		case PersistenceEvent.ON_BEFORE_INSERT:
			l.beforeInsert(event);
			break;
		case PersistenceEvent.ON_AFTER_INSERT:
			l.afterInsert(event);
			break;
		case PersistenceEvent.ON_BEFORE_DELETE:
			l.beforeDelete(event);
			break;
		case PersistenceEvent.ON_AFTER_DELETE:
			l.afterDelete(event);
			break;
		case PersistenceEvent.ON_BEFORE_UPDATE:
			l.beforeUpdate(event);
			break;
		case PersistenceEvent.ON_AFTER_UPDATE:
			l.afterUpdate(event);
			break;
		case PersistenceEvent.ON_AFTER_LOAD_VALUEOBJECT:
			l.afterLoadValueObject(event);
			break;
		case PersistenceEvent.ON_UPDATE_REQUIRED:
			l.updateRequired(event);
			break;
		case PersistenceEvent.ON_AFTER_RETRIEVE_VALUEOBJECT:
			l.afterRetrieveValueObject(event);
			break;
		case PersistenceEvent.ON_TRANSFER_DATA:
			l.transferData(event);
			break;
		default:
			break;
		}
	}

	private final Map<String, DataTransformer> transformers = new ConcurrentHashMap<String, DataTransformer>();

	/** The data transformer named in the entity's registered metadata, if any. */
	private DataTransformer dataTransformer(EntityDAO dao) throws Exception {
		br.com.meldaria.jape.metadata.EntityMetaData md = registered.get(dao.getEntityName());
		if (!(md instanceof EntityMetadataImpl) || ((EntityMetadataImpl) md).getDataTransformerName() == null) {
			return null;
		}
		String name = ((EntityMetadataImpl) md).getDataTransformerName();
		DataTransformer t = transformers.get(name);
		if (t == null) {
			t = (DataTransformer) Class.forName(name, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
			transformers.put(name, t);
		}
		return t;
	}

	// ---------------------------------------------------------------- references

	/** (local field, target field) pairs of the dictionary link from one entity to another. */
	private static List<String[]> linkFields(String origin, String target) {
		List<String[]> pairs = new ArrayList<String[]>();
		try {
			Connection conn = TransactionManager.current().getConnection();
			PreparedStatement st = conn.prepareStatement("SELECT CO.NOMECAMPO, CD.NOMECAMPO FROM TDDLIG LIG"
					+ " INNER JOIN TDDINS IO ON IO.NUINSTANCIA = LIG.NUINSTORIG"
					+ " INNER JOIN TDDINS ID ON ID.NUINSTANCIA = LIG.NUINSTDEST"
					+ " INNER JOIN TDDLGC LGC ON LGC.NUINSTORIG = LIG.NUINSTORIG AND LGC.NUINSTDEST = LIG.NUINSTDEST"
					+ " INNER JOIN TDDCAM CO ON CO.NUCAMPO = LGC.NUCAMPOORIG"
					+ " INNER JOIN TDDCAM CD ON CD.NUCAMPO = LGC.NUCAMPODEST"
					+ " WHERE IO.NOMEINSTANCIA = ? AND ID.NOMEINSTANCIA = ?");
			try {
				st.setString(1, origin);
				st.setString(2, target);
				ResultSet rs = st.executeQuery();
				while (rs.next()) {
					pairs.add(new String[] { rs.getString(1), rs.getString(2) });
				}
				rs.close();
			} finally {
				st.close();
			}
		} catch (SQLException noDictionary) {
			// no link tables: the caller falls back to fields of the same name
		}
		return pairs;
	}

	/**
	 * (local field, target field) pairs of a reference (target entity name) of the origin entity: the dictionary
	 * link, else the target's key fields under the same names.
	 */
	public List<String[]> referenceFields(String origin, String reference) throws Exception {
		br.com.meldaria.jape.metadata.EntityReference declared = declaredReference(origin, reference);
		if (declared != null) {
			List<String[]> pairs = new ArrayList<String[]>();
			for (br.com.meldaria.jape.metadata.ReferenceLink link : declared.getMembers()) {
				pairs.add(new String[] { link.getLocalField(), link.getTargetField() });
			}
			return pairs;
		}
		List<String[]> pairs = linkFields(origin, reference);
		if (pairs.isEmpty()) {
			for (String pk : getDAOInstance(reference).getPrimaryKeyByName()) {
				pairs.add(new String[] { pk, pk });
			}
		}
		return pairs;
	}

	/** The reference of that name that the origin's registered metadata declares, or null. */
	private br.com.meldaria.jape.metadata.EntityReference declaredReference(String origin, String reference) {
		br.com.meldaria.jape.metadata.EntityMetaData md = origin == null ? null : registered.get(origin);
		return md == null ? null : md.getEntityReference(reference);
	}

	/** The entity that a reference of the origin points to: a declared reference's target, else the name as an entity. */
	public String referenceTarget(String origin, String reference) {
		br.com.meldaria.jape.metadata.EntityReference declared = declaredReference(origin, reference);
		return declared == null ? reference : declared.getTargetEntity();
	}

	/** The value object of the entity the reference (declared, or a target entity name) points to, or null. */
	public DynamicVO findReferencedVO(DynamicVOPojo vo, String reference) throws Exception {
		String targetName = referenceTarget(vo.getEntityName(), reference);
		EntityDAO target = getDAOInstance(targetName);
		List<String[]> pairs = referenceFields(vo.getEntityName(), reference);
		if (pairs.isEmpty()) {
			return null;
		}
		StringBuilder where = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (String[] p : pairs) {
			Object v = vo.getProperty(p[0]);
			if (v == null) {
				return null;
			}
			where.append(where.length() == 0 ? "" : " AND ").append("this.").append(p[1]).append(" = ?");
			values.add(v);
		}
		FinderWrapper finder = new FinderWrapper(targetName, where.toString(), values.toArray());
		finder.setMaxResults(1);
		List<DynamicVOPojo> rows = target.select(finder, 1);
		if (rows.isEmpty()) {
			return null;
		}
		loaded(target, rows.get(0));
		return target.present(rows.get(0));
	}

	/**
	 * True when the named entity's key holds the whole key of the parent and more, and the dictionary links the parent to
	 * it as no reference: its rows belong to a row of the parent.
	 */
	public boolean isChildEntity(String parent, String child) {
		if (declaredCollection(parent, child) != null) {
			return true;
		}
		try {
			Collection<String> parentKey = getDAOInstance(parent).getPrimaryKeyByName();
			Collection<String> childKey = getDAOInstance(child).getPrimaryKeyByName();
			return !parentKey.isEmpty() && childKey.size() > parentKey.size() && childKey.containsAll(parentKey) && linkFields(parent, child).isEmpty();
		} catch (PersistenceException notAnEntity) {
			return false;
		}
	}

	/** The collection of that name that the parent's registered metadata declares, or null. */
	private br.com.meldaria.jape.metadata.EntityReference declaredCollection(String parent, String name) {
		br.com.meldaria.jape.metadata.EntityReference declared = declaredReference(parent, name);
		return declared != null && declared.getRelationType() == br.com.meldaria.jape.metadata.EntityReference.ONE_TO_MANY ? declared : null;
	}

	/** The fields (parent field, child field) that link the child entity (or declared collection) to the parent. */
	private List<String[]> childLinks(String parent, String child) throws Exception {
		if (declaredCollection(parent, child) != null) {
			return referenceFields(parent, child);
		}
		List<String[]> pairs = linkFields(parent, child);
		if (pairs.isEmpty()) {
			for (String[] p : linkFields(child, parent)) {
				pairs.add(new String[] { p[1], p[0] });
			}
		}
		if (pairs.isEmpty()) {
			for (String pk : getDAOInstance(parent).getPrimaryKeyByName()) {
				pairs.add(new String[] { pk, pk });
			}
		}
		return pairs;
	}

	/**
	 * The children of the collection by their own key: the value of the child's key field that the link to the parent
	 * does not fill (the list of values where there are more); as a typed getter with the key reads one of them.
	 */
	public Map<Object, DynamicVO> findChildVOsByKey(DynamicVOPojo vo, String collection) throws Exception {
		List<String> own = new ArrayList<String>(getDAOInstance(referenceTarget(vo.getEntityName(), collection)).getPrimaryKeyByName());
		for (String[] link : childLinks(vo.getEntityName(), collection)) {
			own.removeIf(k -> k.equalsIgnoreCase(link[1]));
		}
		Map<Object, DynamicVO> byKey = new java.util.LinkedHashMap<Object, DynamicVO>();
		for (DynamicVO child : vo.<DynamicVO>asCollection(collection)) {
			List<Object> key = new ArrayList<Object>();
			for (String k : own) {
				key.add(child.getProperty(k));
			}
			byKey.put(key.size() == 1 ? key.get(0) : key, child);
		}
		return byKey;
	}

	/** The value objects of the child entity linked to this one. */
	public Collection<DynamicVO> findChildVOs(DynamicVOPojo vo, String collection) throws Exception {
		String child = referenceTarget(vo.getEntityName(), collection);
		EntityDAO childDao = getDAOInstance(child);
		List<String[]> pairs = childLinks(vo.getEntityName(), collection);
		List<DynamicVO> result = new ArrayList<DynamicVO>();
		StringBuilder where = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (String[] p : pairs) {
			Object v = vo.getProperty(p[0]);
			if (v == null) {
				return result;
			}
			where.append(where.length() == 0 ? "" : " AND ").append("this.").append(p[1]).append(" = ?");
			values.add(v);
		}
		for (DynamicVOPojo row : childDao.select(new FinderWrapper(child, where.toString(), values.toArray()), 0)) {
			loaded(childDao, row);
			result.add(childDao.present(row));
		}
		return result;
	}

	// ---------------------------------------------------------------- stored instance

	/** A stored instance of an entity. */
	static final class LocalEntity implements PersistentLocalEntity {
		private final EntityDAO dao;
		private DynamicVOPojo vo;
		private Object[] key;
		/** Found by a finder: its value object is told loaded when first asked. */
		private boolean loadPending;

		LocalEntity(EntityDAO dao, DynamicVOPojo vo) {
			this.dao = dao;
			this.vo = vo;
			this.key = dao.getPrimaryKeyFromValueObject(vo).getValues();
		}

		public EntityDAO getEntityDAO() {
			return dao;
		}

		public Object getPrimaryKey() {
			return new EntityPrimaryKey(key);
		}

		public DynamicVO getValueObject() throws PersistenceException {
			if (loadPending) {
				loadPending = false;
				try {
					loaded(dao, vo);
				} catch (PersistenceException | RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new PersistenceException(e.getMessage(), e);
				}
			}
			return dao.present(vo);
		}

		public void setValueObject(final EntityVO newVO) throws PersistenceException {
			final DynamicVOPojo pojo = DynamicVOPojo.unwrap(newVO);
			if (pojo.getEntityName() == null) {
				pojo.setEntityName(dao.getEntityName());
			}
			try {
				update(newVO, pojo);
			} catch (PersistenceException e) {
				throw e;
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		}

		private void update(final EntityVO newVO, final DynamicVOPojo pojo) throws Exception {
			JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					DynamicVOPojo old = dao.loadByPK(key);
					if (old == null) {
						throw new br.com.meldaria.jape.NoSuchRowAtDatabaseError("Registro não existe mais: " + dao.getEntityName() + " "
								+ java.util.Arrays.toString(key));
					}
					ModifingFields mf = changes(pojo, old);
					if (mf.isEmpty()) {
						getDefault().createChildren(pojo);
						vo = pojo;
						return;
					}
					DynamicVO presented = newVO instanceof DynamicVO ? (DynamicVO) newVO : dao.present(pojo);
					fire(PersistenceEvent.ON_BEFORE_UPDATE, dao, presented, dao.present(old), mf);
					ModifingFields after = changes(pojo, old);
					Map<String, Object> values = new java.util.LinkedHashMap<String, Object>();
					for (Map.Entry<String, Object[]> e : after.entrySet()) {
						values.put(e.getKey(), e.getValue()[1]);
					}
					dao.updateRow(key, values);
					TransactionContext ctx = TransactionManager.current().touch(dao);
					if (ctx != null) {
						ctx.getUpdated().add(new EntityPrimaryKey(key));
					}
					mf.clear();
					mf.putAll(after);
					getDefault().createChildren(pojo);
					fire(PersistenceEvent.ON_AFTER_UPDATE, dao, presented, dao.present(old), mf);
					pojo.clearModifiedFields();
					vo = pojo;
					key = dao.getPrimaryKeyFromValueObject(pojo).getValues();
				}
			});
		}

		/** Changed columns; a column the value object does not hold is left as it is. */
		private ModifingFields changes(DynamicVOPojo pojo, DynamicVOPojo old) {
			ModifingFields mf = updateFields(old);
			for (String c : dao.getColumnNames()) {
				if (!pojo.containsProperty(c)) {
					continue;
				}
				Object n = dao.getFieldTypedValue(pojo.getProperty(c), c);
				Object o = old.getProperty(c);
				if (!same(o, n)) {
					mf.addField(c, o, pojo.getProperty(c));
				}
			}
			return mf;
		}

		private boolean same(Object o, Object n) {
			return EntityDAO.sameValue(o, n);
		}

		public void remove() throws javax.ejb.RemoveException {
			try {
				delete();
			} catch (RuntimeException e) {
				throw e;
			} catch (javax.ejb.RemoveException e) {
				throw e;
			} catch (Exception e) {
				javax.ejb.RemoveException re = new javax.ejb.RemoveException(e.getMessage());
				re.initCause(e);
				throw re;
			}
		}

		private void delete() throws Exception {
			JapeSession.execEnsuringTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					DynamicVOPojo current = dao.loadByPK(key);
					if (current == null) {
						current = vo;
					}
					DynamicVO presented = dao.present(current);
					fire(PersistenceEvent.ON_BEFORE_DELETE, dao, presented, presented, null);
					if (dao.deleteRow(key) == 0) {
						throw new br.com.meldaria.jape.NoSuchRowAtDatabaseError("Registro não existe mais: " + dao.getEntityName() + " "
								+ java.util.Arrays.toString(key));
					}
					TransactionContext ctx = TransactionManager.current().touch(dao);
					if (ctx != null) {
						ctx.getRemoved().add(new EntityPrimaryKey(key));
					}
					current.setDeleted(true);
					fire(PersistenceEvent.ON_AFTER_DELETE, dao, presented, presented, null);
				}
			});
		}

		public String toString() {
			return dao.getEntityName() + java.util.Arrays.toString(key);
		}
	}
}
