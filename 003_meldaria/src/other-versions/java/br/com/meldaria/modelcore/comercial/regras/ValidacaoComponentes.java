/*
 * Before a note header is inserted or updated, checks that each item whose product requires
 * components has those components entered in the same note in the required quantity. It runs only
 * when kit support is enabled and independent kit mode is off. Each matching principal line drives
 * a query for its composition's raw materials. A component missing from the note may be covered by
 * the quantity of an alternative product. Any mismatch throws an Exception, which aborts the save.
 * All three queries share one JDBC session, which is closed at the end.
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
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ValidacaoComponentes extends RegraAdapter 
{
    @Override
	public void beforeInsert(ContextoRegra ctx) throws Exception 
	{
		// Validation runs only when independent kit mode is off and kit support is on; if either
		// condition fails the save proceeds unchecked.
		if (KitIndependenteHelper.isKitIndependente() || !SuporteKitHelper.habilitaSuporteKit()) return;

		validarComponente(ctx);
    }

    @Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception 
	{
		if (KitIndependenteHelper.isKitIndependente() || !SuporteKitHelper.habilitaSuporteKit()) return;

		validarComponente(ctx);
    }

    private void validarComponente(ContextoRegra ctx) throws Exception 
	{
		// The header's new state supplies NUNOTA, which keys every query below.
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

		String nomeAbaComponentes = (String) MGECoreParameter.getParameter("nome.para.aba.componentes");
		// A null or empty parameter falls back to "Site", which prefixes every error message.
		nomeAbaComponentes = StringUtils.isEmpty(nomeAbaComponentes) ? "Site" : nomeAbaComponentes;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Selects the note's item lines whose product has COMPONOBRIG 'S' (at least the required
		// quantity) or 'I' (exactly the required quantity) and that have a composition row with
		// CODLOCAL 0, blank CONTROLE and VARIACAO 30000. SEQUENCIA is bound to zero below, so the
		// first OR branch matches every line.
		StringBuffer queProdPrincipal = new StringBuffer();
		queProdPrincipal.append("SELECT ITE.SEQUENCIA ");
		queProdPrincipal.append(", ITE.CODPROD ");
		queProdPrincipal.append(", PRO.DESCRPROD ");
		queProdPrincipal.append(", ITE.QTDNEG ");
		queProdPrincipal.append(", PRO.COMPONOBRIG ");
		queProdPrincipal.append("FROM TGFITE ITE ");
		queProdPrincipal.append(", TGFPRO PRO ");
		queProdPrincipal.append("WHERE ITE.NUNOTA = :NUNOTA ");
		queProdPrincipal.append("AND (:SEQUENCIA = 0 OR ITE.SEQUENCIA = :SEQUENCIA) ");
		queProdPrincipal.append("AND EXISTS (SELECT ICP.CODPROD "); 
		queProdPrincipal.append("	          FROM TGFICP ICP ");
		queProdPrincipal.append("	          WHERE ICP.CODPROD = ITE.CODPROD ");
		queProdPrincipal.append("	          AND ICP.CODLOCAL = 0 ");
		queProdPrincipal.append("	          AND ICP.CONTROLE = ' ' ");
		queProdPrincipal.append("	          AND ICP.VARIACAO = 30000) ");
		queProdPrincipal.append("	AND ITE.CODPROD = PRO.CODPROD ");
		queProdPrincipal.append("	AND PRO.COMPONOBRIG IN ('S','I') ");

		// Returns one row per raw material of the principal product's composition. The LEFT JOIN
		// keeps components that have no item line in the note; for those, SUM(QTDNEG) is NULL.
		// When the note has variation rows pointing to itself, only item lines whose SEQUENCIAORIG
		// equals the principal line's sequence are summed.
		StringBuffer queComponentes = new StringBuffer();
		queComponentes.append("SELECT ICP.CODMATPRIMA ");
		queComponentes.append(", MAX(ICP.CODLOCALMP) AS CODLOCALMP ");
		queComponentes.append(", MAX(ICP.CONTROLEMP) AS CONTROLEMP ");
		queComponentes.append(", MAX(ICP.QTDMISTURA) AS QTDMISTURA ");
		queComponentes.append(", MAX(ICP.CODVOL) AS CODVOL ");
		queComponentes.append(", SUM(ITE.QTDNEG) AS QTDNEG ");
		queComponentes.append(" FROM TGFICP ICP ");
		queComponentes.append(" LEFT JOIN TGFITE ITE ON ITE.NUNOTA = :NUNOTA ");
		queComponentes.append(" AND ITE.CODPROD = ICP.CODMATPRIMA ");
		queComponentes.append(" AND (ICP.CONTROLE = ' ' OR ICP.CONTROLEMP = ITE.CONTROLE) ");

		queComponentes.append(" AND (NOT EXISTS (SELECT NUNOTA FROM TGFVAR V WHERE V.NUNOTA = :NUNOTA AND V.NUNOTAORIG = :NUNOTA) OR ");
		queComponentes.append(" ITE.SEQUENCIA IN (SELECT SEQUENCIA FROM TGFVAR V WHERE V.NUNOTA = :NUNOTA AND V.NUNOTAORIG = :NUNOTA AND V.SEQUENCIAORIG = :SEQUENCIA)) ");
		queComponentes.append(" WHERE ICP.CODPROD = :CODPROD ");
		queComponentes.append(" AND ICP.CODLOCAL = 0 ");
		queComponentes.append(" AND ICP.CONTROLE = ' ' ");
		queComponentes.append(" AND ICP.VARIACAO = 30000 ");
		queComponentes.append(" GROUP BY ICP.CODMATPRIMA ");

		// Finds note items with positive quantity that are registered as alternatives of a given
		// component.
		StringBuffer queProdutoAlternativo = new StringBuffer();
		queProdutoAlternativo.append(" SELECT ITE.CODPROD, ITE.QTDNEG ");
		queProdutoAlternativo.append(" FROM TGFPAL PAL, TGFITE ITE ");
		queProdutoAlternativo.append(" WHERE PAL.CODPROD = :CODPROD ");
		queProdutoAlternativo.append(" AND ITE.NUNOTA = :NUNOTA ");
		queProdutoAlternativo.append(" AND ITE.CODPROD = PAL.CODPRODALT ");
		queProdutoAlternativo.append(" AND ITE.QTDNEG > 0 ");

		JdbcWrapper jdbcWrapper = null;

		try 
		{
			// One session serves every query. The finally block closes it even when a validation
			// exception is thrown.
			jdbcWrapper	= dwfEntityFacade.getJdbcWrapper();
			NativeSql produtoPrincipal = new NativeSql(jdbcWrapper);
			produtoPrincipal.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			produtoPrincipal.setNamedParameter("SEQUENCIA", BigDecimal.ZERO);
			ResultSet rsProdutoPrincipal = produtoPrincipal.executeQuery(queProdPrincipal);

			while(rsProdutoPrincipal.next())
			{
				NativeSql componentes = new NativeSql(jdbcWrapper);
				componentes.setReuseStatements(true);
				componentes.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				componentes.setNamedParameter("SEQUENCIA", rsProdutoPrincipal.getBigDecimal("SEQUENCIA"));
				componentes.setNamedParameter("CODPROD", rsProdutoPrincipal.getBigDecimal("CODPROD"));
				ResultSet rsComponentes = componentes.executeQuery(queComponentes);

				double qtdComponente;
				double qtdNeg = 0d;

				while (rsComponentes.next()) 
				{
					// The product is loaded only to supply its description for the error messages.
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
							new Object[] { rsComponentes.getBigDecimal("CODMATPRIMA") });

					// For SQL NULL, JDBC getDouble returns 0, so a component absent from the note
					// reads as zero here.
					qtdNeg = rsComponentes.getDouble("QTDNEG");
					if (qtdNeg == 0d) 
					{
						// Componente ausente na nota: considera a quantidade de um produto alternativo
						NativeSql produtoAlternativo = new NativeSql(jdbcWrapper);
						produtoAlternativo.setReuseStatements(true);
						produtoAlternativo.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
						produtoAlternativo.setNamedParameter("CODPROD", rsComponentes.getBigDecimal("CODMATPRIMA"));
						ResultSet rsProdutoAlternativo = produtoAlternativo.executeQuery(queProdutoAlternativo);
								 
						// Only the first alternative row is used. The query has no ORDER BY, so
						// when several alternatives exist it is unspecified which one counts.
						if (rsProdutoAlternativo.next()) 
						{
							qtdNeg = rsProdutoAlternativo.getDouble("QTDNEG");
						}
						rsProdutoAlternativo.close();
					}

					qtdNeg = BigDecimalUtil.getRoundedDouble(qtdNeg, 2);
					// The required quantity is the principal line's quantity times the mix
					// quantity, rounded to two places like qtdNeg so the two compare at the same
					// precision. For example, 3 × 0.333 = 0.999 rounds to 1.0, so a component
					// entered as 1 passes.
					qtdComponente = BigDecimalUtil.getRoundedDouble(rsProdutoPrincipal.getDouble("QTDNEG") * rsComponentes.getDouble("QTDMISTURA"), 2);
					
					// For 'S', an absent component fails, and so does a quantity below the
					// required one. A quantity above the requirement is accepted.
					if ("S".equals(rsProdutoPrincipal.getString("COMPONOBRIG")))
					{
						if (qtdNeg == 0d) 
							throw new Exception(nomeAbaComponentes + " '" + produtoVO.asString("DESCRPROD") + "' deve ser informada.");
						else if (qtdNeg < qtdComponente) 
							throw new Exception(nomeAbaComponentes + " '" + produtoVO.asString("DESCRPROD") + "' deve ser maior ou igual a " + qtdComponente + ".");
					}
					else if ("I".equals(rsProdutoPrincipal.getString("COMPONOBRIG")))
					{
						// For 'I', any difference fails, whether a shortage, an excess or a
						// missing component. For example, 2 units with a mix of 1.5 require 3.0,
						// so component lines summing to 4 throw "deve ser 3.0".
						if (qtdNeg != qtdComponente)
							throw new Exception(nomeAbaComponentes + " '" + produtoVO.asString("DESCRPROD") + "' deve ser " + qtdComponente + ".");
					}
				}
			}
		} 
		finally
		{
			if (jdbcWrapper != null) jdbcWrapper.closeSession();
		}
    }
}
