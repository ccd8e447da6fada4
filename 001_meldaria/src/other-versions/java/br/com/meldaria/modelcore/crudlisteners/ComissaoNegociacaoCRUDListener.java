/*
 * Fills in commission figures on negotiation commission rows after they are read. The first row
 * handled triggers a load of each nature's value and multiplier from TCSRPN into two maps, which
 * are kept on the instance. A first pass gives each row that has a nature that nature's value as
 * its base, and records the vendor/nature pair. A second pass gives rows with no nature the
 * weighted total of the natures that the vendor has no row for. The second pass depends on the
 * pairs the first pass records.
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

public class ComissaoNegociacaoCRUDListener extends CRUDServiceListenerAdapter {

	/**
	 * Maps each nature code to its VALOR. It is filled by loadNaturezasNegociacao, stays null
	 * until the first afterResult call, and is reused by later calls on the same instance.
	 */
	private Map<BigDecimal, BigDecimal> valorNatureza=null;
	private Map<BigDecimal, BigDecimal> multNatureza=null;
	/**
	 * Used as a set of "vendor_nature" keys whose values are always null. A key means the vendor
	 * already has its own row for that nature, so the nature is left out of the vendor's catch-all
	 * total.
	 */
	private Map<String, String> naturezasPorVendedor=new HashMap<String, String>();
	/**
	 * Sums VALOR times GRIDMULT over the natures that have no row for the vendor, counting missing
	 * values as zero. Example: vendor 5 has a row for nature 10, and the loaded natures are 10
	 * (200, ×1) and 20 (50, ×2), so the total is 50×2 = 100. A null vendor gives zero.
	 */
	private BigDecimal getTotalOutrasNaturezas(BigDecimal codVend) {
		BigDecimal total = BigDecimal.ZERO;
		if (codVend != null) {
			for (BigDecimal codNat : valorNatureza.keySet()) {
				if (!naturezasPorVendedor.containsKey(getKey(codVend, codNat))) {
					total = total.add(BigDecimalUtil.getValueOrZero(valorNatureza.get(codNat)).multiply(BigDecimalUtil.getValueOrZero(multNatureza.get(codNat))));
				}
			}
		}

		return total;
	}
	
	/**
	 * Formats each part with %s, so a null vendor gives a key such as "null_10".
	 */
	private String getKey (BigDecimal codVend, BigDecimal codNat) {
		return String.format("%s_%s", codVend, codNat);
	}
	
	/**
	 * Stores the base and the commission, which is base times COMISSAO divided by
	 * BigDecimalUtil.CEM_VALUE. A zero base or a zero percentage gives zero without dividing.
	 */
	private void calculaComissao(BigDecimal vlr, DynamicVO vo) {
		BigDecimal percComissao = vo.asBigDecimalOrZero("COMISSAO");
		BigDecimal totComissao = null;
		
		if(percComissao != null && vlr.compareTo(BigDecimal.ZERO) != 0 && percComissao.compareTo(BigDecimal.ZERO) != 0) {
			totComissao = vlr.multiply(percComissao).divide(BigDecimalUtil.CEM_VALUE);
		} else {
			totComissao = BigDecimal.ZERO;
		}
		
		vo.setProperty("VLRBASE", vlr);
		vo.setProperty("VLRTOTCOMISSAO", totComissao);
	}
	
	private	void loadNaturezasNegociacao (BigDecimal numOs) throws Exception {
		// New maps replace the old ones. A nature returned twice by the query keeps its last row.
		valorNatureza=new HashMap<BigDecimal, BigDecimal>();
		multNatureza=new HashMap<BigDecimal, BigDecimal>();
		
		JdbcWrapper jdbc = null;
		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
	
			NativeSql sqlTotalComissoesNatureza = new NativeSql(jdbc);
	
			sqlTotalComissoesNatureza.appendSql(" SELECT RPN.CODNAT, RPN.VALOR, RPN.GRIDMULT");
			sqlTotalComissoesNatureza.appendSql(" FROM TCSRPN RPN ");
			sqlTotalComissoesNatureza.appendSql(" WHERE RPN.NUMOS = :NUMOS");
			sqlTotalComissoesNatureza.setNamedParameter("NUMOS", numOs);
	
			ResultSet rsetVlrTotalComNat = sqlTotalComissoesNatureza.executeQuery();
			while(rsetVlrTotalComNat.next()) {
				valorNatureza.put(rsetVlrTotalComNat.getBigDecimal("CODNAT"), rsetVlrTotalComNat.getBigDecimal("VALOR"));
				multNatureza.put(rsetVlrTotalComNat.getBigDecimal("CODNAT"), rsetVlrTotalComNat.getBigDecimal("GRIDMULT"));
			}
		} finally {
			// Closes the session even when the query throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	@Override
	public void afterResult(Collection result) throws Exception {
		for(DynamicVO comissaoNegociacaoVO : (Collection<DynamicVO>) result) {
			// Only the NUMOS of the first row handled drives the load. Later rows and later calls
			// reuse the maps.
			if (valorNatureza == null || multNatureza == null) {
				loadNaturezasNegociacao(comissaoNegociacaoVO.asBigDecimal("NUMOS"));
			}
			BigDecimal codNat = BigDecimalUtil.getValueOrZero(comissaoNegociacaoVO.asBigDecimal("CODNAT"));
			if (codNat.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal vlr = BigDecimalUtil.getValueOrZero(valorNatureza.get(codNat));
				// The multiplier is stored on the row, but the base passed to calculaComissao is
				// the unweighted VALOR.
				comissaoNegociacaoVO.setProperty("GRIDMULT", multNatureza.get(codNat));
				calculaComissao(vlr, comissaoNegociacaoVO);
				// Only rows that have a nature record their pair, so the second loop can leave
				// those natures out.
				naturezasPorVendedor.put(getKey(comissaoNegociacaoVO.asBigDecimal("CODVEND"), codNat), null);
			}
		}
		
		for (DynamicVO comissaoNegociacaoVO : (Collection<DynamicVO>) result) {
			BigDecimal codNat = BigDecimalUtil.getValueOrZero(comissaoNegociacaoVO.asBigDecimal("CODNAT"));
			// Rows whose nature is null or zero act as the vendor's catch-all line and need the
			// pairs from the first loop.
			if (codNat.compareTo(BigDecimal.ZERO) == 0) {
				BigDecimal vlr = getTotalOutrasNaturezas(comissaoNegociacaoVO.asBigDecimal("CODVEND"));
				// Set to the string "1" because the base from getTotalOutrasNaturezas already
				// includes each nature's multiplier.
				comissaoNegociacaoVO.setProperty("GRIDMULT", "1");
				calculaComissao(vlr, comissaoNegociacaoVO);
			}
		}
		
	}

}
