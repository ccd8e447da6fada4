/*
 * Before a storage relationship is inserted or updated, this listener rejects it when another
 * TGWRARM row already links the same pair of products, brands or product groups, in either
 * direction. ligacaoExistente builds one query that labels the kind of match. It runs the query
 * with the record's values and again with sides 1 and 2 swapped, and hands the first row of each
 * result to validaLigacaoExistente. That method turns the label into a registered error, and
 * nothing is returned on success.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RelacionamentoArmazenagemListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		ligacaoExistente((DynamicVO) event.getVo(), event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ligacaoExistente((DynamicVO) event.getVo(), event.getJdbcWrapper());
	}

	/**
	 * Verifica se existe outro relacionamento com os mesmos dados
	 * 
	 * @param vo
	 * @param jdbc
	 * @throws Exception
	 */
	private void ligacaoExistente(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		NativeSql queExisteLigacao = null;
		ResultSet rs = null;

		try {
			queExisteLigacao = new NativeSql(jdbc);
			// The same NativeSql object runs both queries, with its parameters rebound in between.
			queExisteLigacao.setReuseStatements(true);

			queExisteLigacao.appendSql(" SELECT  ");
			// CASE takes the first WHEN that holds, so a row matching both the product pair and
			// the brand pair is labelled PRODUTO_PRODUTO. Each WHERE branch has a matching WHEN,
			// so every returned row carries a label.
			queExisteLigacao.appendSql("      CASE WHEN (RARM.CODPROD1 = :CODPROD1 AND RARM.CODPROD2  = :CODPROD2) THEN 'PRODUTO_PRODUTO' ");
			queExisteLigacao.appendSql("              WHEN (RARM.MARCA1 = :MARCA1 AND RARM.MARCA2 = :MARCA2) THEN 'MARCA_MARCA' ");
			queExisteLigacao.appendSql("              WHEN (RARM.CODGRUPOPROD1 = :CODGRUPOPROD1 AND RARM.CODGRUPOPROD2 = :CODGRUPOPROD2) THEN 'GRUPO_GRUPO' ");
			queExisteLigacao.appendSql("              WHEN (RARM.CODPROD1 = :CODPROD1 AND RARM.MARCA2  = :MARCA2) THEN 'PRODUTO_MARCA' ");
			queExisteLigacao.appendSql("              WHEN (RARM.CODPROD1 = :CODPROD1 AND RARM.CODGRUPOPROD2 = :CODGRUPOPROD2) THEN 'PRODUTO_GRUPO' ");
			queExisteLigacao.appendSql("              WHEN (RARM.MARCA1 = :MARCA1 AND RARM.CODPROD2  = :CODPROD2) THEN 'MARCA_PRODUTO' ");
			queExisteLigacao.appendSql("              WHEN (RARM.MARCA1 = :MARCA1 AND RARM.CODGRUPOPROD2 = :CODGRUPOPROD2) THEN 'MARCA_GRUPO' ");
			queExisteLigacao.appendSql("              WHEN (RARM.CODGRUPOPROD1 = :CODGRUPOPROD1 AND RARM.CODPROD2  = :CODPROD2) THEN 'GRUPO_PRODUTO' ");
			queExisteLigacao.appendSql("              WHEN (RARM.CODGRUPOPROD1 = :CODGRUPOPROD1 AND RARM.MARCA2  = :MARCA2) THEN 'GRUPO_MARCA' ");
			queExisteLigacao.appendSql("      END AS LIGACAO ");
			queExisteLigacao.appendSql("  FROM TGWRARM RARM ");
			queExisteLigacao.appendSql(" WHERE RARM.CODLIGACAO <> :CODLIGACAO AND ");
			queExisteLigacao.appendSql(" \t   ( ");
			// Each pair compares with =, so under SQL rules a null bound value never matches. A
			// product-to-brand record with only CODPROD1 and MARCA2 set can match only the
			// branches that use those columns.
			queExisteLigacao.appendSql("           (RARM.CODPROD1 = :CODPROD1 AND RARM.CODPROD2  = :CODPROD2) ");
			queExisteLigacao.appendSql("            OR ");
			queExisteLigacao.appendSql("           (RARM.MARCA1 = :MARCA1 AND RARM.MARCA2 = :MARCA2) ");
			queExisteLigacao.appendSql("            OR ");
			queExisteLigacao.appendSql("           (RARM.CODGRUPOPROD1 = :CODGRUPOPROD1 AND RARM.CODGRUPOPROD2 = :CODGRUPOPROD2) ");
			queExisteLigacao.appendSql("       ) ");
			queExisteLigacao.appendSql("       OR ");
			queExisteLigacao.appendSql("       ( ");
			// The groups after the first cover mixed kinds, with a product, brand or group on side
			// 1 against a different kind on side 2, in the same order as the CASE.
			queExisteLigacao.appendSql("           (RARM.CODPROD1 = :CODPROD1 AND RARM.MARCA2  = :MARCA2) ");
			queExisteLigacao.appendSql("            OR ");
			queExisteLigacao.appendSql("           (RARM.CODPROD1 = :CODPROD1 AND RARM.CODGRUPOPROD2 = :CODGRUPOPROD2) ");
			queExisteLigacao.appendSql("       ) ");
			queExisteLigacao.appendSql("       OR ");
			queExisteLigacao.appendSql("       ( ");
			queExisteLigacao.appendSql("           (RARM.MARCA1 = :MARCA1 AND RARM.CODPROD2  = :CODPROD2) ");
			queExisteLigacao.appendSql("            OR ");
			queExisteLigacao.appendSql("           (RARM.MARCA1 = :MARCA1 AND RARM.CODGRUPOPROD2 = :CODGRUPOPROD2) ");
			queExisteLigacao.appendSql("       ) ");
			queExisteLigacao.appendSql("       OR ");
			queExisteLigacao.appendSql("       ( ");
			queExisteLigacao.appendSql("           (RARM.CODGRUPOPROD1 = :CODGRUPOPROD1 AND RARM.CODPROD2  = :CODPROD2) ");
			queExisteLigacao.appendSql("            OR ");
			queExisteLigacao.appendSql("           (RARM.CODGRUPOPROD1 = :CODGRUPOPROD1 AND RARM.MARCA2  = :MARCA2) ");
			queExisteLigacao.appendSql("       ) ");

			// Valida normal
			queExisteLigacao.setNamedParameter("CODLIGACAO", vo.asBigDecimal("CODLIGACAO"));
			// Each parameter is bound to the field of the same name, so this run finds links in
			// the record's own direction.
			queExisteLigacao.setNamedParameter("CODPROD1", vo.asBigDecimal("CODPROD1"));
			queExisteLigacao.setNamedParameter("CODPROD2", vo.asBigDecimal("CODPROD2"));
			queExisteLigacao.setNamedParameter("MARCA1", vo.asString("MARCA1"));
			queExisteLigacao.setNamedParameter("MARCA2", vo.asString("MARCA2"));
			queExisteLigacao.setNamedParameter("CODGRUPOPROD1", vo.asBigDecimal("CODGRUPOPROD1"));
			queExisteLigacao.setNamedParameter("CODGRUPOPROD2", vo.asBigDecimal("CODGRUPOPROD2"));

			rs = queExisteLigacao.executeQuery();

			// Only the first row is read, and validaLigacaoExistente throws for any of the labels
			// the query produces, so one conflict is enough to stop the save.
			if (rs.next()) {
				validaLigacaoExistente(vo, rs);
			}
			// Ao inserir/alterar verifica se existe no sentido inverso (PROD01 - PROD02 X PROD02 - PROD01)
			queExisteLigacao.setNamedParameter("CODLIGACAO", vo.asBigDecimal("CODLIGACAO"));
			// Swapping sides finds mirrored links. Example: saving CODPROD1 5 and CODPROD2 7 while
			// a row holds 7 and 5 misses on the first run; here 7 and 5 are bound, the row matches
			// PRODUTO_PRODUTO, and the save fails with CORE_E01164.
			queExisteLigacao.setNamedParameter("CODPROD1", vo.asBigDecimal("CODPROD2"));
			queExisteLigacao.setNamedParameter("CODPROD2", vo.asBigDecimal("CODPROD1"));
			queExisteLigacao.setNamedParameter("MARCA1", vo.asString("MARCA2"));
			queExisteLigacao.setNamedParameter("MARCA2", vo.asString("MARCA1"));
			queExisteLigacao.setNamedParameter("CODGRUPOPROD1", vo.asBigDecimal("CODGRUPOPROD2"));
			queExisteLigacao.setNamedParameter("CODGRUPOPROD2", vo.asBigDecimal("CODGRUPOPROD1"));
			rs = queExisteLigacao.executeQuery();
			if (rs.next()) {
				validaLigacaoExistente(vo, rs);
			}

		} finally {
			// Releases the statement and closes the result set last assigned, even when a conflict
			// exception is thrown.
			NativeSql.releaseResources(queExisteLigacao);
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Maps the LIGACAO label of the current row to an error code and message. Messages are built
	 * from the record being saved, so after the swapped run they still show its sides in the
	 * original order. A label outside the nine known ones returns without error.
	 */
	protected void validaLigacaoExistente(DynamicVO vo, ResultSet rs) throws SQLException, Exception {
		// Each branch uses its own error code, from CORE_E01164 for product to product down to
		// CORE_E01156 for group to brand.
		if ("PRODUTO_PRODUTO".equals(rs.getString("LIGACAO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01164", new Exception("Já existe ligação do produto " + vo.asBigDecimal("CODPROD1") + " com o produto " + vo.asBigDecimal("CODPROD2") + " configurado."));

		} else if ("MARCA_MARCA".equals(rs.getString("LIGACAO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01163", new Exception("Já existe ligação da marca " + vo.asString("MARCA1") + " com a marca " + vo.asString("MARCA2") + " configurada."));

		} else if ("GRUPO_GRUPO".equals(rs.getString("LIGACAO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01162", new Exception("Já existe ligação do grupo " + vo.asBigDecimal("CODGRUPOPROD1") + " com o grupo " + vo.asBigDecimal("CODGRUPOPROD2") + " configurado."));

		} else if ("PRODUTO_MARCA".equals(rs.getString("LIGACAO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01161", new Exception("Já existe ligação do produto " + vo.asBigDecimal("CODPROD1") + " com a marca " + vo.asString("MARCA2") + " configurado."));

		} else if ("PRODUTO_GRUPO".equals(rs.getString("LIGACAO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01160", new Exception("Já existe ligação do produto " + vo.asBigDecimal("CODPROD1") + " com o grupo " + vo.asBigDecimal("CODGRUPOPROD2") + " configurado."));

		} else if ("MARCA_PRODUTO".equals(rs.getString("LIGACAO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01159", new Exception("Já existe ligação da marca " + vo.asString("MARCA1") + " com o produto " + vo.asBigDecimal("CODPROD2") + " configurada."));

		} else if ("MARCA_GRUPO".equals(rs.getString("LIGACAO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01158", new Exception("Já existe ligação da marca " + vo.asString("MARCA1") + " com o grupo " + vo.asBigDecimal("CODGRUPOPROD2") + " configurada."));

		} else if ("GRUPO_PRODUTO".equals(rs.getString("LIGACAO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01157", new Exception("Já existe ligação do grupo " + vo.asBigDecimal("CODGRUPOPROD1") + " com o produto " + vo.asBigDecimal("CODPROD2") + " configurado."));

		} else if ("GRUPO_MARCA".equals(rs.getString("LIGACAO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01156", new Exception("Já existe ligação do grupo " + vo.asBigDecimal("CODGRUPOPROD1") + " com a marca " + vo.asString("MARCA2") + " configurado."));

		}
	}

}
