/*
 * Replacement for the persistence layer class br.com.meldaria.jape.event.PersistenceEvent.
 * What a listener receives: the event type, the value object (new and old), the changed fields, the DAO of
 * the entity and a JDBC wrapper on the transaction's connection.
 */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.util.HashMap;
import java.util.Map;

public class PersistenceEvent {
	public static final int ON_BEFORE_INSERT = 0;
	public static final int ON_AFTER_INSERT = 1;
	public static final int ON_BEFORE_DELETE = 2;
	public static final int ON_AFTER_DELETE = 3;
	public static final int ON_BEFORE_UPDATE = 4;
	public static final int ON_AFTER_UPDATE = 5;
	public static final int ON_AFTER_LOAD_VALUEOBJECT = 6;
	public static final int ON_UPDATE_REQUIRED = 7;
	public static final int ON_AFTER_RETRIEVE_VALUEOBJECT = 8;
	public static final int ON_TRANSFER_DATA = 9;
	public static final int ON_BEFORE_COMMIT = 10;

	private final Object source;
	private final int type;
	private final JdbcWrapper jdbcWrapper;
	private EntityVO vo;
	private final EntityVO oldVO;
	private final EntityDAO targetDAO;
	private final ModifingFields modifingFields;
	private TransactionContext transactionContext;
	private final Map<String, Object> entityProperties = new HashMap<String, Object>();

	public PersistenceEvent(Object source, int type, JdbcWrapper jdbcWrapper, EntityVO vo, EntityVO oldVO, EntityDAO targetDAO,
			ModifingFields modifingFields) {
		this.source = source;
		this.type = type;
		this.jdbcWrapper = jdbcWrapper;
		this.vo = vo;
		this.oldVO = oldVO;
		this.targetDAO = targetDAO;
		this.modifingFields = modifingFields == null ? new ModifingFields() : modifingFields;
	}

	public Object getSource() {
		return source;
	}

	public int getType() {
		return type;
	}

	public JdbcWrapper getJdbcWrapper() {
		return jdbcWrapper;
	}

	public DynamicVO getVo() {
		return (DynamicVO) vo;
	}

	public void setVo(EntityVO vo) {
		this.vo = vo;
	}

	public DynamicVO getOldVO() {
		return (DynamicVO) oldVO;
	}

	public EntityDAO getTargetDAO() {
		return targetDAO;
	}

	public EntityMetaData getEntity() {
		return targetDAO == null ? null : targetDAO.getEntity();
	}

	public ModifingFields getModifingFields() {
		return modifingFields;
	}

	public TransactionContext getTransactionContext() {
		return transactionContext;
	}

	public void setTransactionContext(TransactionContext transactionContext) {
		this.transactionContext = transactionContext;
	}

	public Object getEntityProperty(String name) {
		if (entityProperties.containsKey(name)) {
			return entityProperties.get(name);
		}
		return vo == null ? null : vo.getProperty(name);
	}

	public void setEntityProperty(String name, Object value) {
		entityProperties.put(name, value);
	}

	public boolean isModifing(String field) {
		return modifingFields.isModifing(field);
	}
}
