/*
 * Blocks, before an item is deleted, any removal that the logged-in user's seller type does not
 * allow, but only when parameter "com.exec.altera.servico" is true. The seller is found through
 * the user's CODFUNC and CODEMP. Type "E" may only delete items whose CODEXEC equals its own
 * CODVEND. Any type other than "G", including the case where no seller is found, may not delete an
 * item with a nonzero CODEXEC.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ExclusaoExecItem extends RegraAdapter {

    @Override
	public void beforeDelete(ContextoRegra ctx) throws Exception {
        DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO().wrapInterface(ItemNotaVO.class);
        boolean soExecAlteraServ = (Boolean) MGECoreParameter.getParameter("com.exec.altera.servico");
        if (soExecAlteraServ) {
            JdbcWrapper jdbcWrapper = null;
            String tipVend = null;
            BigDecimal codVend = null;
            try {
                jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbcWrapper);
                sql.appendSql("SELECT ");
                sql.appendSql("  VEN.CODVEND, VEN.TIPVEND ");
                sql.appendSql("FROM ");
                sql.appendSql("  TSIUSU USU, TGFVEN VEN ");
                sql.appendSql("WHERE ");
                sql.appendSql("  USU.CODUSU = ? AND ");
                sql.appendSql("  VEN.CODFUNC = USU.CODFUNC AND ");
                sql.appendSql("  VEN.CODEMP = USU.CODEMP ");
                // The single positional parameter is the logged-in user's ID, matched against
                // USU.CODUSU.
                sql.addParameter(ctx.getBarramentoRegra().getAuthInfo().getUserID());
                ResultSet rset = sql.executeQuery();
                // Only the first matching seller is used; with none, tipVend stays null and the
                // else-if branch applies.
                if (rset.next()) {
                    tipVend = rset.getString("TIPVEND");
                    codVend = rset.getBigDecimal("CODVEND");
                }
                if ("E".equals(tipVend)) {
                    // An "E" seller with a null CODVEND passes; a CODVEND of 7 deleting an item
                    // with CODEXEC 9 is refused with CORE_E00387.
                    if (codVend != null && codVend.intValue() != iteVO.asInt("CODEXEC")) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00387",
                                new IllegalStateException("Executante só pode excluir seus itens."));
                    }
                } else if (!"G".equals(tipVend) && iteVO.asInt("CODEXEC") != 0) {
                    // managers ("G") may delete any item
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00386",
                            new IllegalStateException("Vendedor não pode excluir itens de executantes."));
                }
            } finally {
                // Closed in finally, so the session ends whether the delete is allowed or refused.
                JdbcWrapper.closeSession(jdbcWrapper);
            }
        }
    }
}
