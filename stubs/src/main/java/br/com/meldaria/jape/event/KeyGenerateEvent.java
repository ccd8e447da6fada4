/*
 * Replacement for the persistence layer class br.com.meldaria.jape.event.KeyGenerateEvent.
 */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

public class KeyGenerateEvent {
	private final EntityDAO entityDAO;
	private final JdbcWrapper jdbcWrapper;
	private final EntityVO vo;

	public KeyGenerateEvent(EntityDAO entityDAO, JdbcWrapper jdbcWrapper, EntityVO vo) {
		this.entityDAO = entityDAO;
		this.jdbcWrapper = jdbcWrapper;
		this.vo = vo;
	}

	public EntityDAO getEntityDAO() {
		return entityDAO;
	}

	public JdbcWrapper getJdbcWrapper() {
		return jdbcWrapper;
	}

	public DynamicVO getVo() {
		return (DynamicVO) vo;
	}
}
