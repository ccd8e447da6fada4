/*
 * Rejects an insert or update of a TGWRARM link when another row already links the same product,
 * brand or group pair, in either direction. Both beforeInsert and beforeUpdate pass the event's
 * record and JDBC wrapper to ligacaoExistente. That method runs one query twice: first with the
 * record's side-1 and side-2 values as given, then with the two sides swapped. When either run
 * returns a row, validaLigacaoExistente reads its LIGACAO label and throws an Exception naming the
 * conflicting values. That exception propagates out of the listener method.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RelacionamentoArmazenagemListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// The check runs before the row is written, on the same JDBC wrapper the event carries, so
		// it sees rows visible to that connection.
		ligacaoExistente((DynamicVO) event.getVo(), event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ligacaoExistente((DynamicVO) event.getVo(), event.getJdbcWrapper());
	}

	/**
	 * Método responsável por validar se existe ligação já existente para os valores definidos para o Produto, Marca ou Grupo de Produto
	 */
	private void ligacaoExistente(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		NativeSql queExisteLigacao = null;
		ResultSet rs = null;

		try {
			queExisteLigacao = new NativeSql(jdbc);
			// The same NativeSql object is executed a second time below, after its parameters are
			// rebound with the sides swapped.
			queExisteLigacao.setReuseStatements(true);
			queExisteLigacao.appendSql(" SELECT  ");
			// The CASE labels which kind of match the existing row has. Its WHEN branches are
			// tried in order, so a row matching several pairs gets the first label: a row equal on
			// both the product pair and the brand pair reports PRODUTO_PRODUTO.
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
			// The WHERE repeats exactly the nine CASE conditions, so every returned row gets a
			// non-null LIGACAO. The CODLIGACAO test leaves out the record's own row, so saving a
			// link with unchanged values does not match itself.
			queExisteLigacao.appendSql(" WHERE RARM.CODLIGACAO <> :CODLIGACAO AND ( ");
			queExisteLigacao.appendSql(" \t   ( ");
			// Under SQL rules a comparison with NULL is never true. A pair in which either bound
			// value is null, such as MARCA1 on a product-only link, therefore cannot match.
			queExisteLigacao.appendSql("           (RARM.CODPROD1 = :CODPROD1 AND RARM.CODPROD2  = :CODPROD2) ");
			queExisteLigacao.appendSql("            OR ");
			queExisteLigacao.appendSql("           (RARM.MARCA1 = :MARCA1 AND RARM.MARCA2 = :MARCA2) ");
			queExisteLigacao.appendSql("            OR ");
			queExisteLigacao.appendSql("           (RARM.CODGRUPOPROD1 = :CODGRUPOPROD1 AND RARM.CODGRUPOPROD2 = :CODGRUPOPROD2) ");
			queExisteLigacao.appendSql("       ) ");

			queExisteLigacao.appendSql("       OR ");

			queExisteLigacao.appendSql("       ( ");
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
			queExisteLigacao.appendSql(" ) ");

			queExisteLigacao.setNamedParameter("CODLIGACAO", vo.asBigDecimal("CODLIGACAO"));

			queExisteLigacao.setNamedParameter("CODPROD1", vo.asBigDecimal("CODPROD1"));
			queExisteLigacao.setNamedParameter("CODPROD2", vo.asBigDecimal("CODPROD2"));

			queExisteLigacao.setNamedParameter("MARCA1", vo.asString("MARCA1"));
			queExisteLigacao.setNamedParameter("MARCA2", vo.asString("MARCA2"));

			queExisteLigacao.setNamedParameter("CODGRUPOPROD1", vo.asBigDecimal("CODGRUPOPROD1"));
			queExisteLigacao.setNamedParameter("CODGRUPOPROD2", vo.asBigDecimal("CODGRUPOPROD2"));

			rs = queExisteLigacao.executeQuery();
			// Only the first returned row is examined, because validaLigacaoExistente throws for
			// any of the nine labels and later rows are never read.
			if (rs.next()) {
				validaLigacaoExistente(vo, rs);
			}

			//Verificando também de forma invertida no caso de CODPROD1 = CODPROD2, MARCA1 = MARCA2 e CODGRUPOPROD = CODGRUPOPROD2

			queExisteLigacao.setNamedParameter("CODLIGACAO", vo.asBigDecimal("CODLIGACAO"));

			// The second pass binds side 2 into side 1 and the reverse. For a record with CODPROD1
			// 10 and CODPROD2 20, an existing row with CODPROD1 20 and CODPROD2 10 is not found by
			// the first query but matches here as PRODUTO_PRODUTO.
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
			// Both are released in finally, so the statement and result set are freed whether the
			// method returns normally or a conflict exception is thrown.
			NativeSql.releaseResources(queExisteLigacao);
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Método responsável por montar o texto do erro de acordo com o tipo da ligação do cadastro anterior
	 */
	protected void validaLigacaoExistente(DynamicVO vo, ResultSet rs) throws SQLException, Exception {
		// Each branch builds the message from the record's own values in the positions the label
		// names. For example, PRODUTO_MARCA with CODPROD1 10 and MARCA2 X gives "Já existe ligação
		// do produto 10 com a marca X configurado.". A label outside these nine leaves the method
		// without throwing.
		if ("PRODUTO_PRODUTO".equals(rs.getString("LIGACAO"))) {
			throw new Exception(
					new StringBuilder().append("Já existe ligação do produto ").append(vo.asBigDecimal("CODPROD1")).append(" com o produto ")
									   .append(vo.asBigDecimal("CODPROD2")).append(" configurado.").toString()
									   );
		} else if ("MARCA_MARCA".equals(rs.getString("LIGACAO"))) {
			throw new Exception(
					new StringBuilder().append("Já existe ligação da marca ").append(vo.asString("MARCA1")).append(" com a marca ")
									   .append(vo.asString("MARCA2")).append(" configurada.").toString()
									   );
		} else if ("GRUPO_GRUPO".equals(rs.getString("LIGACAO"))) {
			throw new Exception(
					new StringBuilder().append("Já existe ligação do grupo ").append(vo.asBigDecimal("CODGRUPOPROD1")).append(" com o grupo ")
									   .append(vo.asBigDecimal("CODGRUPOPROD2")).append(" configurado.").toString()
									   );
		} else if ("PRODUTO_MARCA".equals(rs.getString("LIGACAO"))) {
			throw new Exception(
					new StringBuilder().append("Já existe ligação do produto ").append(vo.asBigDecimal("CODPROD1")).append(" com a marca ")
									   .append(vo.asString("MARCA2")).append(" configurado.").toString()
									   );
		} else if ("PRODUTO_GRUPO".equals(rs.getString("LIGACAO"))) {
			throw new Exception(
					new StringBuilder().append("Já existe ligação do produto ").append(vo.asBigDecimal("CODPROD1")).append(" com o grupo ")
									   .append(vo.asBigDecimal("CODGRUPOPROD2")).append(" configurado.").toString()
									   );
		} else if ("MARCA_PRODUTO".equals(rs.getString("LIGACAO"))) {
			throw new Exception(
					new StringBuilder().append("Já existe ligação da marca ").append(vo.asString("MARCA1")).append(" com o produto ")
									   .append(vo.asBigDecimal("CODPROD2")).append(" configurada.").toString()
									   );
		} else if ("MARCA_GRUPO".equals(rs.getString("LIGACAO"))) {
			throw new Exception(
					new StringBuilder().append("Já existe ligação da marca ").append(vo.asString("MARCA1")).append(" com o grupo ")
									   .append(vo.asBigDecimal("CODGRUPOPROD2")).append(" configurada.").toString()
									   );
		} else if ("GRUPO_PRODUTO".equals(rs.getString("LIGACAO"))) {
			throw new Exception(
					new StringBuilder().append("Já existe ligação do grupo ").append(vo.asBigDecimal("CODGRUPOPROD1")).append(" com o produto ")
									   .append(vo.asBigDecimal("CODPROD2")).append(" configurado.").toString()
									   );
		} else if ("GRUPO_MARCA".equals(rs.getString("LIGACAO"))) {
			throw new Exception(
					new StringBuilder().append("Já existe ligação do grupo ").append(vo.asBigDecimal("CODGRUPOPROD1")).append(" com a marca ")
									   .append(vo.asString("MARCA2")).append(" configurado.").toString()
									   );
		}
	}

}
