/*
 * Keeps at most one default XML import model per company in TGFMIX, and trims the operation nature
 * code on insert. The check runs after an insert, after an update that changes PADRAO, and after a
 * delete. The database therefore already holds the row's new state when the count is taken.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;

public class ModeloImportacaoXMLListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Surrounding whitespace is stripped from CODNATOP before the row is stored.
		vo.setProperty("CODNATOP", vo.asString("CODNATOP").trim());
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validatePadrao(vo);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		if (event.getModifingFields().isModifing("PADRAO")) {
			validatePadrao(vo);
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validatePadrao(vo);
	}

	/**
	 * Counts the company's rows with PADRAO 'S'. A count above one raises an error, for example an
	 * existing default plus the one just saved, while zero or one passes.
	 */
	private void validatePadrao(DynamicVO vo) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TGFMIX WHERE CODEMP = :CODEMP AND PADRAO = 'S'");
			sql.setNamedParameter("CODEMP", vo.getProperty("CODEMP"));
			ResultSet rs = sql.executeQuery();

			if (rs.next()) {
				if (rs.getInt(1) > 1) {
					throw new MGEModelException("Já existe um modelo para importação de XML padrão definido nesta empresa.");
				}
			}

			rs.close();
		} finally {
			// Closed in finally so the session is released even when the duplicate error is
			// thrown.
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
