/*
 * Replacement for the persistence layer class br.com.meldaria.jape.bmp.AbstractBMPEntity.
 * Base of the code's bean-managed entity beans (XxxBean for entity Xxx): loads, stores and removes the
 * instance with the bean's primary key through the entity facade.
 */
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.RemoveException;

public abstract class AbstractBMPEntity implements javax.ejb.EntityBean {
	private static final long serialVersionUID = 1L;

	private transient EntityContext context;
	private transient PersistentLocalEntity entity;

	/** The entity name: the bean's class name without the "Bean" suffix. */
	protected String getEntityName() {
		String n = getClass().getSimpleName();
		return n.endsWith("Bean") ? n.substring(0, n.length() - 4) : n;
	}

	public void setEntityContext(EntityContext ctx) {
		this.context = ctx;
	}

	public void unsetEntityContext() {
		this.context = null;
		this.entity = null;
	}

	public EntityContext getEntityContext() {
		return context;
	}

	public void ejbActivate() {
		entity = null;
	}

	public void ejbPassivate() {
		entity = null;
	}

	public void ejbLoad() {
		try {
			entity = EntityFacade.getDefault().findEntityByPrimaryKey(getEntityName(), context.getPrimaryKey());
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	public void ejbStore() {
		if (entity == null) {
			return;
		}
		try {
			entity.setValueObject(entity.getValueObject());
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	public void ejbRemove() throws RemoveException {
		if (entity == null) {
			ejbLoad();
		}
		entity.remove();
		entity = null;
	}

	public DynamicVO getValueObject() throws Exception {
		if (entity == null) {
			ejbLoad();
		}
		return entity.getValueObject();
	}
}
