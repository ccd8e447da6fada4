/*
 * Replacement for the persistence layer class br.com.meldaria.jape.wrapper.JapeWrapper.
 * The fluid DAO of one entity: find by key or where clause (fields by plain name), create, update, delete.
 */
package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.ObjectNotFoundException;

public class JapeWrapper {
	private final String entityName;

	public JapeWrapper(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	private EntityFacade facade() {
		return EntityFacade.getDefault();
	}

	/** The instance with the key, or null. */
	public DynamicVO findByPK(Object... key) throws Exception {
		try {
			return facade().findEntityByPrimaryKeyAsVO(entityName, key);
		} catch (ObjectNotFoundException e) {
			return null;
		}
	}

	public ArrayList<DynamicVO> find(String where, Object... params) throws Exception {
		return findAndOrderBy(where, null, params);
	}

	public ArrayList<DynamicVO> findAndOrderBy(String where, String orderBy, Object... params) throws Exception {
		FinderWrapper finder = new FinderWrapper(entityName, where == null || where.trim().isEmpty() ? null : where, params);
		finder.setOrderBy(orderBy);
		finder.setMaxResults(-1);
		ArrayList<DynamicVO> result = new ArrayList<DynamicVO>();
		for (Object vo : facade().findByDynamicFinderAsVO(finder)) {
			result.add((DynamicVO) vo);
		}
		return result;
	}

	/** The only instance the where clause selects, or null (an error when more than one). */
	public DynamicVO findOne(String where, Object... params) throws Exception {
		Collection<DynamicVO> found = find(where, params);
		if (found.isEmpty()) {
			return null;
		}
		if (found.size() > 1) {
			throw new IllegalStateException("Mais de um registro de " + entityName + " encontrado para: " + where);
		}
		return found.iterator().next();
	}

	public FluidCreateVO create() {
		return new FluidCreateVO(entityName, new br.com.meldaria.jape.vo.DynamicVOPojo(entityName));
	}

	public FluidUpdateVO prepareToUpdate(DynamicVO vo) {
		return new FluidUpdateVO(entityName, vo);
	}

	public FluidUpdateVO prepareToUpdateByPK(Object... key) throws Exception {
		return new FluidUpdateVO(entityName, facade().findEntityByPrimaryKeyAsVO(entityName, key));
	}

	public void delete(Object... key) throws Exception {
		facade().removeEntity(entityName, key);
	}

	/** Removes every instance the where clause selects; returns how many. */
	public int deleteByCriteria(String where, Object... params) throws Exception {
		int count = 0;
		Collection<?> found = facade().findByDynamicFinder(new FinderWrapper(entityName, where, params));
		for (Iterator<?> it = found.iterator(); it.hasNext();) {
			((PersistentLocalEntity) it.next()).remove();
			count++;
		}
		return count;
	}
}
