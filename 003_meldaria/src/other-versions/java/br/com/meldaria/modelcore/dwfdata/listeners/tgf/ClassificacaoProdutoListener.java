/*
 * Blocks deleting a product classifier that is still referenced in the classifier structure. It
 * first reads from TDDINS the NUINSTANCIA of the instance named ClassificacaoProduto. It then
 * looks in TGFNES for a row with that instance and a CHAVEREGISTRO equal to the classifier's
 * CODCLASSIF. A match aborts the delete with an IllegalStateException.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ClassificacaoProdutoListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO classifiProdVO = (DynamicVO) event.getVo();
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = entityFacade.getJdbcWrapper();
		jdbcWrapper.openSession();

		StringBuffer sql = new StringBuffer();

		sql.append(" SELECT");
		sql.append(" \tINS.NUINSTANCIA");
		sql.append(" FROM");
		sql.append(" \tTDDINS INS");
		sql.append(" WHERE");
		sql.append(" \tINS.NOMEINSTANCIA = ?");

		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
		pstm.setString(1, "ClassificacaoProduto");
		ResultSet rs = pstm.executeQuery();

		// Stays null when no instance is registered; the second query then compares NUINSTANCIA
		// with NULL, which matches no row under SQL rules, so the delete goes ahead.
		BigDecimal nuInstancia = null;
		if (rs.next()) {
			nuInstancia = rs.getBigDecimal(1);
		}

		sql = new StringBuffer();

		// Only the existence of a row matters, so the query selects a constant.
		sql.append(" SELECT 1");
		sql.append(" FROM");
		sql.append("\tTGFNES NES");
		sql.append(" WHERE");
		sql.append("\tNUINSTANCIA = ? AND");
		sql.append("\tCHAVEREGISTRO = ?");

		BigDecimal codClassif = (BigDecimal) classifiProdVO.getProperty("CODCLASSIF");

		pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
		pstm.setBigDecimal(1, nuInstancia);
		pstm.setBigDecimal(2, codClassif);
		rs = pstm.executeQuery();

		if (rs.next()) {
			throw new IllegalStateException("O classificador '" + classifiProdVO.getProperty("DESCRICAO") + "' está sendo utilizado na estrutura de classificadores.");
		}
	}
}
