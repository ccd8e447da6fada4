/*
 * Blocks insert or update of a note header while any item whose product has USOPROD 'D' has no
 * TGFVAR row of the same note pointing back to it. The check applies when either kit support or
 * independent kit mode is on. A single count query decides, and a positive count raises
 * CORE_E02090 through SKError.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;

public class ValidacaoKit extends RegraAdapter
{
    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception
    {
        // Unlike the component validation, this runs in either kit mode and is skipped only when
        // both are off.
        if (!SuporteKitHelper.habilitaSuporteKit() && !KitIndependenteHelper.isKitIndependente()) return;
        validarKit(ctx);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception
    {
        if (!SuporteKitHelper.habilitaSuporteKit() && !KitIndependenteHelper.isKitIndependente()) return;
        validarKit(ctx);
    }

    private void validarKit(ContextoRegra ctx) throws Exception
    {
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        StringBuffer query = new StringBuffer();
        query.append("SELECT COUNT(1) AS QTD ");
        query.append("FROM TGFITE I ");
        query.append(", TGFPRO P ");
        query.append("WHERE I.NUNOTA = :NUNOTA ");
        query.append("AND I.CODPROD = P.CODPROD ");
        query.append("AND P.USOPROD = 'D' ");
        query.append("AND NOT EXISTS ");
        query.append("(SELECT 1 FROM TGFVAR VAR ");
        // A TGFVAR row counts only when the note is its own origin, with NUNOTA equal to
        // NUNOTAORIG.
        query.append("WHERE VAR.NUNOTA = :NUNOTA AND VAR.NUNOTA = VAR.NUNOTAORIG ");
        // The origin sequence may be stored negated: a row with SEQUENCIAORIG -3 covers item 3
        // just as 3 does.
        query.append("AND (VAR.SEQUENCIAORIG = I.SEQUENCIA OR VAR.SEQUENCIAORIG = -1 * I.SEQUENCIA) ) ");

        JdbcWrapper jdbcWrapper = null;
        try
        {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queValidaKit = new NativeSql(jdbcWrapper);
            queValidaKit.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            queValidaKit.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            
            ResultSet rset = queValidaKit.executeQuery(query);
            // COUNT returns one row even for a note with no items, giving 0, so the check passes.
            if ((rset.next()) && (rset.getInt("QTD") > 0))
            {
                throw (Exception) SKError.registry(
                        TSLevel.ERROR, "CORE_E02090",
                        new Exception("Existe Produto de Revenda com Fórmula sem digitação das Mat.Primas."));
            }
        }
        finally
        {
            // Closes the session even when the error is thrown.
            if (jdbcWrapper != null) jdbcWrapper.closeSession();
        }
    }
}
