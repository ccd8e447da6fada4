/*
 * Before a note item is deleted, and only when the com.exec.altera.servico parameter is on, finds
 * the seller linked to the logged-in user through that user's employee and company. It then
 * decides from the seller type and the item's CODEXEC whether the deletion may go on, throwing
 * IllegalStateException when it may not. The JDBC session is closed in the finally block on every
 * exit.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ExclusaoExecItem extends RegraAdapter {

	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
		DynamicVO iteVO = ((DynamicVO) ctx.getPrePersistEntityState()
				.getNewVO()).wrapInterface(ItemNotaVO.class);

		boolean soExecAlteraServ = ((Boolean) MGECoreParameter
				.getParameter("com.exec.altera.servico")).booleanValue();

		if (soExecAlteraServ) {
			JdbcWrapper jdbcWrapper = null;

			String tipVend = null;
			BigDecimal codVend = null;

			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade()
						.getJdbcWrapper();

				NativeSql sql = new NativeSql(jdbcWrapper);

				sql.appendSql("SELECT ");
				sql.appendSql("  VEN.CODVEND, VEN.TIPVEND ");
				sql.appendSql("FROM ");
				sql.appendSql("  TSIUSU USU, TGFVEN VEN ");
				sql.appendSql("WHERE ");
				sql.appendSql("  USU.CODUSU = ? AND ");
				sql.appendSql("  VEN.CODFUNC = USU.CODFUNC AND ");
				sql.appendSql("  VEN.CODEMP = USU.CODEMP ");

				sql.addParameter(ctx.getBarramentoRegra().getAuthInfo()
						.getUserID());
				ResultSet rset = sql.executeQuery();

				// Only the first matching seller row is read; with no row, tipVend stays null and
				// the user is handled like a seller of any type other than 'G'.
				if (rset.next()) {
					tipVend = rset.getString("TIPVEND");
					codVend = rset.getBigDecimal("CODVEND");
				}

				// An 'E' seller may delete only items whose CODEXEC equals its own CODVEND; a null
				// CODVEND lets the deletion through.
				if ("E".equals(tipVend)) {
					if ((codVend != null)
							&& (codVend.intValue() != iteVO.asInt("CODEXEC"))) {
						throw new IllegalStateException(
								"Executante só pode excluir seus itens.");
					}
				} else {
					// Type 'G' may delete any item; every other type, including a user with no
					// seller, may delete only items whose CODEXEC is zero.
					if ("G".equals(tipVend)) {
						;
					} else if (iteVO.asInt("CODEXEC") != 0) {
						throw new IllegalStateException(
								"Vendedor não pode excluir itens de executantes.");
					}
				}
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
	}

}
