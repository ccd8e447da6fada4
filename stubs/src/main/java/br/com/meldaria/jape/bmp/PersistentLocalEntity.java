/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.bmp.PersistentLocalEntity.
 * One stored instance of an entity: its value object is read with getValueObject and written back with
 * setValueObject (an update with its events); remove deletes it.
 */
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import javax.ejb.RemoveException;

public interface PersistentLocalEntity {
	DynamicVO getValueObject() throws PersistenceException;

	void setValueObject(EntityVO vo) throws PersistenceException;

	void remove() throws RemoveException;

	Object getPrimaryKey();

	EntityDAO getEntityDAO();
}
