/*
 * Replacement for the persistence layer class br.com.meldaria.jape.vo.PrePersistEntityState.
 * The state of an entity instance about to be written: new and old value objects, changed fields, and the
 * stored instance (none when it is new).
 */
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.event.ModifingFields;

import java.util.HashMap;
import java.util.Map;

public class PrePersistEntityState {
	private final EntityDAO dao;
	private DynamicVO newVO;
	private DynamicVO oldVO;
	private PersistentLocalEntity entity;
	private ModifingFields modifingFields;
	private boolean deleting;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	private PrePersistEntityState(EntityDAO dao, DynamicVO newVO, DynamicVO oldVO, PersistentLocalEntity entity) {
		this.dao = dao;
		this.newVO = newVO;
		this.oldVO = oldVO;
		this.entity = entity;
		reprocessModifiedFields();
	}

	public static PrePersistEntityState build(EntityFacade facade, String entityName, DynamicVO newVO) throws Exception {
		return build(facade, entityName, newVO, null, null);
	}

	/** Without an old value object, the stored instance with the new one's key (if any) gives it. */
	public static PrePersistEntityState build(EntityFacade facade, String entityName, DynamicVO newVO, DynamicVO oldVO, PersistentLocalEntity entity)
			throws Exception {
		EntityDAO dao = facade.getDAOInstance(entityName);
		if (oldVO == null && entity == null) {
			if (dao.isKeyFilled(newVO) && dao.loadByPK(dao.getPrimaryKeyFromValueObject(newVO)) != null) {
				entity = facade.findEntityByPrimaryKey(entityName, dao.getPrimaryKeyFromValueObject(newVO));
			}
		}
		if (oldVO == null && entity != null) {
			oldVO = entity.getValueObject();
		}
		return new PrePersistEntityState(dao, newVO, oldVO, entity);
	}

	public EntityDAO getDao() {
		return dao;
	}

	public PersistentLocalEntity getEntity() {
		return entity;
	}

	public void setEntity(PersistentLocalEntity entity) {
		this.entity = entity;
	}

	public DynamicVO getNewVO() {
		return newVO;
	}

	public DynamicVO getOldVO() {
		return oldVO;
	}

	public ModifingFields getModifingFields() {
		return modifingFields;
	}

	public boolean isNew() {
		return oldVO == null;
	}

	public boolean isDeleting() {
		return deleting;
	}

	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	/** Compares the new value object with the old one again. */
	public void reprocessModifiedFields() {
		ModifingFields mf = oldVO == null ? new ModifingFields() : EntityFacade.updateFields(oldVO);
		for (String c : dao.getColumnNames()) {
			if (!newVO.containsProperty(c)) {
				continue;
			}
			Object n = newVO.getProperty(c);
			Object o = oldVO == null ? null : oldVO.getProperty(c);
			if (!EntityDAO.sameValue(o, n)) {
				mf.addField(c, o, n);
			}
		}
		this.modifingFields = mf;
	}

	/** Reads the new value object again from the database (after it was written). */
	public void refreshNewVO(EntityFacade facade) throws Exception {
		this.newVO = facade.findEntityByPrimaryKeyAsVO(dao.getEntityName(), dao.getPrimaryKeyFromValueObject(newVO));
		reprocessModifiedFields();
	}

	/** A copy whose new value object (and properties) can change without touching this one. */
	@Override
	public Object clone() {
		PrePersistEntityState copy = new PrePersistEntityState(dao, newVO.buildClone(), oldVO, entity);
		copy.deleting = deleting;
		copy.properties.putAll(properties);
		return copy;
	}

	public void addProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
