/*
 * Computes the commission base and amount for each negotiation commission record after a search.
 * afterResult loads each nature's value and multiplier from TCSRPN for the first record's NUMOS,
 * once per listener instance. A first pass prices the records that name a nature and notes which
 * natures each vendor already has. A second pass gives each record without a nature the sum of
 * value times multiplier over the natures not tied to its vendor. That second pass depends on
 * naturezasPorVendedor, which the first pass fills.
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

	// Natureza, Vlr
	private Map<BigDecimal, BigDecimal> valorNatureza = null;

	// Natureza, Mult
	private Map<BigDecimal, BigDecimal> multNatureza = null;

	// Naturezas vinculadas a cada vendedor (chave vendedor_natureza); elas não
	// entram no total das outras naturezas desse vendedor
	private Map<String, String> naturezasPorVendedor = new HashMap<String, String>();

	/**
	 * Example: natures 10 (value 200, mult 2) and 20 (value 100, mult 1), with vendor 5 tied to
	 * nature 10, give 100 × 1 = 100 for vendor 5. A null vendor gives zero.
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

	private String getKey(BigDecimal codVend, BigDecimal codNat) {
		return String.format("%s_%s", codVend, codNat);
	}

	/**
	 * VLRBASE is stored even when the commission is zero. Otherwise VLRTOTCOMISSAO is vlr times
	 * COMISSAO divided by BigDecimalUtil.CEM_VALUE.
	 */
	private void calculaComissao(BigDecimal vlr, DynamicVO vo) {
		BigDecimal percComissao = vo.asBigDecimalOrZero("COMISSAO");
		BigDecimal totComissao = null;

		if ((percComissao == null) || (vlr.compareTo(BigDecimal.ZERO) == 0) || (percComissao.compareTo(BigDecimal.ZERO) == 0)) {
			totComissao = BigDecimal.ZERO;
		} else {
			totComissao = vlr.multiply(percComissao).divide(BigDecimalUtil.CEM_VALUE);
		}
		vo.setProperty("VLRBASE", vlr);
		vo.setProperty("VLRTOTCOMISSAO", totComissao);
	}

	/**
	 * Fills both maps keyed by CODNAT from the same rows, so they share keys; a repeated CODNAT
	 * keeps the last row's value and multiplier.
	 */
	private void loadNaturezasNegociacao(BigDecimal numOs) throws Exception {
		valorNatureza = new HashMap<BigDecimal, BigDecimal>();
		multNatureza = new HashMap<BigDecimal, BigDecimal>();
		
		// Acessando o Banco de Dados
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
			while (rsetVlrTotalComNat.next()) {
				valorNatureza.put(rsetVlrTotalComNat.getBigDecimal("CODNAT"), rsetVlrTotalComNat.getBigDecimal("VALOR"));
				multNatureza.put(rsetVlrTotalComNat.getBigDecimal("CODNAT"), rsetVlrTotalComNat.getBigDecimal("GRIDMULT"));
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public void afterResult(Collection result) throws Exception {

		// as naturezas vinculadas ao vendedor não entram no total das outras naturezas;
		// para os registros sem natureza, somam-se as naturezas que não estiverem
		// associadas ao vendedor em questão

		for (DynamicVO comissaoNegociacaoVO : (Collection<DynamicVO>) result) {
			// The maps load only while they are null, so every record, in this call and in later
			// calls on the same instance, is priced with the natures of the first NUMOS seen.
			if ((valorNatureza == null) || (multNatureza == null)) {
				loadNaturezasNegociacao(comissaoNegociacaoVO.asBigDecimal("NUMOS"));
			}

			// A null CODNAT counts as zero, which leaves the record to the second pass.
			BigDecimal codNat = BigDecimalUtil.getValueOrZero(comissaoNegociacaoVO.asBigDecimal("CODNAT"));
			if (codNat.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal vlr = BigDecimalUtil.getValueOrZero(valorNatureza.get(codNat));

				// The multiplier is only shown here, since the base passed on is the nature's
				// value alone. The vendor_nature key stored below, such as '5_10', excludes this
				// nature from that vendor's total in the second pass.
				comissaoNegociacaoVO.setProperty("GRIDMULT", multNatureza.get(codNat));
				calculaComissao(vlr, comissaoNegociacaoVO);

				// montando mapa com naturezas vinculadas ao vendedor
				naturezasPorVendedor.put(getKey(comissaoNegociacaoVO.asBigDecimal("CODVEND"), codNat), null);
			}
		}

		// varredura dos vendedores sem natureza
		for (DynamicVO comissaoNegociacaoVO : (Collection<DynamicVO>) result) {
			// This loop runs only after the first has finished, so each vendor's set of linked
			// natures is complete before its total is taken.
			BigDecimal codNat = BigDecimalUtil.getValueOrZero(comissaoNegociacaoVO.asBigDecimal("CODNAT"));
			if (codNat.compareTo(BigDecimal.ZERO) == 0) {

				BigDecimal vlr = getTotalOutrasNaturezas(comissaoNegociacaoVO.asBigDecimal("CODVEND"));

				// GRIDMULT is 1 because the multipliers are already applied inside the summed
				// base.
				comissaoNegociacaoVO.setProperty("GRIDMULT", BigDecimal.ONE);
				calculaComissao(vlr, comissaoNegociacaoVO);
			}
		}
	}
}
