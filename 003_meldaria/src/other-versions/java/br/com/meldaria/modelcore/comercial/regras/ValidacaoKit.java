/*
 * Before a note header is inserted or updated, counts the note's items whose product has USOPROD
 * 'D' and that have no variation row in the same note tracing back to them. If any such item
 * exists, it throws an Exception that aborts the save. It runs when kit support is enabled or
 * independent kit mode is on.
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

import java.sql.ResultSet;

public class ValidacaoKit extends RegraAdapter
{
    @Override
	public void beforeInsert(ContextoRegra ctx) throws Exception 
	{
    	// Either flag is enough to run the check, unlike the component validation, which needs
    	// support on and independent mode off.
    	if (!SuporteKitHelper.habilitaSuporteKit() && ! KitIndependenteHelper.isKitIndependente()) return;
    	validarKit(ctx);
    }

    @Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception 
	{
		if (!SuporteKitHelper.habilitaSuporteKit() && ! KitIndependenteHelper.isKitIndependente()) return;
    	validarKit(ctx);
    }

    private void validarKit(ContextoRegra ctx) throws Exception 
	{
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// An item counts as resolved when TGFVAR has a row with NUNOTA equal to NUNOTAORIG and a
		// SEQUENCIAORIG equal to the item's sequence or its negation. For example, item sequence 2
		// is resolved by SEQUENCIAORIG 2 or -2.
		StringBuffer query = new StringBuffer();
		query.append("SELECT COUNT(1) AS QTD ");
		query.append("FROM TGFITE I ");
		query.append(", TGFPRO P ");
		query.append("WHERE I.NUNOTA = :NUNOTA ");
		query.append("AND I.CODPROD = P.CODPROD ");
		query.append("AND P.USOPROD = 'D' ");
		query.append("AND NOT EXISTS ");
		query.append("(SELECT 1 FROM TGFVAR VAR ");
		query.append("WHERE VAR.NUNOTA = :NUNOTA AND VAR.NUNOTA = VAR.NUNOTAORIG ");
		query.append("AND (VAR.SEQUENCIAORIG = I.SEQUENCIA OR VAR.SEQUENCIAORIG = -1 * I.SEQUENCIA) ) ");

		JdbcWrapper jdbcWrapper = null;

		try 
		{
			jdbcWrapper	= dwfEntityFacade.getJdbcWrapper();
		    NativeSql queValidaKit = new NativeSql(jdbcWrapper);
		    queValidaKit.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
		    queValidaKit.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
		    ResultSet rset = queValidaKit.executeQuery(query);
			// COUNT returns a single row, so any positive count blocks the save.
			if ((rset.next()) && (rset.getInt("QTD") > 0)) 
			{
				throw new Exception("Existe Produto de Revenda com Fórmula sem digitação das Mat.Primas.");
			}

		} 
		finally
		{
			// The session is closed whether the query succeeds or the validation throws.
			if (jdbcWrapper != null) jdbcWrapper.closeSession();
		}
    }
}
