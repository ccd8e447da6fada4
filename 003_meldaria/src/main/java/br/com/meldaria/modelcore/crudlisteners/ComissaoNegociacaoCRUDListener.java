/*
 * Fills commission figures on negotiation commission rows after a query. Per-natureza values and
 * multipliers are loaded from TCSRPN for the NUMOS of the first row and kept in two maps on the
 * instance, reused by later calls. A first pass prices rows that name a natureza and records each
 * vendor and natureza pair; only after it can a second pass price rows with no natureza, using the
 * total of the naturezas that vendor has no row of its own for.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ComissaoNegociacaoCRUDListener extends CRUDServiceListenerAdapter 
{
	private Map<BigDecimal, BigDecimal> valorNatureza = null;
	private Map<BigDecimal, BigDecimal> multNatureza = null;
	private Map<String, String> naturezasPorVendedor = new HashMap<String, String>();

	/**
	 * Sums valor times multiplier over naturezas without a row for this vendor; a null vendor
	 * gives zero. For example, with natureza 10 at 100 times 2 and natureza 20 at 50 times 1, a
	 * vendor that already has a natureza 10 row gets 50.
	 */
	private BigDecimal getTotalOutrasNaturezas(BigDecimal codVend) 
	{
		BigDecimal total = BigDecimal.ZERO;

		if(codVend != null) 
		{
			for(BigDecimal codNat : valorNatureza.keySet()) 
			{
				if(!naturezasPorVendedor.containsKey(getKey(codVend, codNat))) 
				{
					total = total.add(BigDecimalUtil.getValueOrZero(valorNatureza.get(codNat)).multiply(BigDecimalUtil.getValueOrZero(multNatureza.get(codNat))));
				}
			}
		}

		return total;
	}

	/**
	 * Key of the form codVend_codNat; a null vendor formats as "null".
	 */
	private String getKey(BigDecimal codVend, BigDecimal codNat) 
	{
		return String.format("%s_%s", codVend, codNat);
	}

	private void calculaComissao(BigDecimal vlr, DynamicVO vo)
	{
		BigDecimal percComissao = vo.asBigDecimalOrZero("COMISSAO");
		BigDecimal totComissao = null;

		if((percComissao == null) || (vlr.compareTo(BigDecimal.ZERO) == 0) || (percComissao.compareTo(BigDecimal.ZERO) == 0)) 
		{
			totComissao = BigDecimal.ZERO;
		} 
		else 
		{
			// Percentage of the base: a base of 200 at 5 gives 10.
			totComissao = vlr.multiply(percComissao).divide(BigDecimalUtil.CEM_VALUE);
		}

		vo.setProperty("VLRBASE", vlr);
		vo.setProperty("VLRTOTCOMISSAO", totComissao);
	}

	private void loadNaturezasNegociacao(BigDecimal numOs) throws Exception
	{
		valorNatureza = new HashMap<BigDecimal, BigDecimal>();
		multNatureza = new HashMap<BigDecimal, BigDecimal>();

		JdbcWrapper jdbc = null;

		try 
		{
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();

			NativeSql sqlTotalComissoesNatureza = new NativeSql(jdbc);
			sqlTotalComissoesNatureza.appendSql(" SELECT RPN.CODNAT, RPN.VALOR, RPN.GRIDMULT");
			sqlTotalComissoesNatureza.appendSql(" FROM TCSRPN RPN ");
			sqlTotalComissoesNatureza.appendSql(" WHERE RPN.NUMOS = :NUMOS");
			sqlTotalComissoesNatureza.setNamedParameter("NUMOS", numOs);

			ResultSet rsetVlrTotalComNat = sqlTotalComissoesNatureza.executeQuery();
			while (rsetVlrTotalComNat.next()) 
			{
				valorNatureza.put(rsetVlrTotalComNat.getBigDecimal("CODNAT"), rsetVlrTotalComNat.getBigDecimal("VALOR"));
				multNatureza.put(rsetVlrTotalComNat.getBigDecimal("CODNAT"), rsetVlrTotalComNat.getBigDecimal("GRIDMULT"));
			}
		} 
		finally 
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}


	public void afterResult(Collection result) throws Exception 
	{
		BigDecimal codNat = null;
		BigDecimal vlr = null;
		for(DynamicVO comissaoNegociacaoVO : (Collection<DynamicVO>)result) 
		{
			if ((valorNatureza == null) || (multNatureza == null)) 
			{
				loadNaturezasNegociacao(comissaoNegociacaoVO.asBigDecimal("NUMOS"));
			}

			codNat = BigDecimalUtil.getValueOrZero(comissaoNegociacaoVO.asBigDecimal("CODNAT"));

			// Rows without a natureza, null counting as zero, wait for the second pass.
			if(codNat.compareTo(BigDecimal.ZERO) == 0)
				continue;

			vlr = BigDecimalUtil.getValueOrZero(valorNatureza.get(codNat));
			comissaoNegociacaoVO.setProperty("GRIDMULT", multNatureza.get(codNat));
			calculaComissao(vlr, comissaoNegociacaoVO);
			// Only the key matters; the map serves as a set of vendor and natureza pairs already
			// priced.
			naturezasPorVendedor.put(getKey(comissaoNegociacaoVO.asBigDecimal("CODVEND"), codNat), null);
		}

		for(DynamicVO comissaoNegociacaoVO : (Collection<DynamicVO>)result) 
		{
			codNat = BigDecimalUtil.getValueOrZero(comissaoNegociacaoVO.asBigDecimal("CODNAT"));

			if(codNat.compareTo(BigDecimal.ZERO) != 0)
				continue;

			vlr = getTotalOutrasNaturezas(comissaoNegociacaoVO.asBigDecimal("CODVEND"));
			// Aggregated rows use a multiplier of 1, since the multipliers are already applied
			// inside the total.
			comissaoNegociacaoVO.setProperty("GRIDMULT", "1");
			calculaComissao(vlr, comissaoNegociacaoVO);			
		}
	}
}
