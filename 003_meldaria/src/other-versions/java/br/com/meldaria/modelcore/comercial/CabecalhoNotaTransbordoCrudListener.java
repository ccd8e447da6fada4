/*
 * Before a find runs, widens a load-order filter: the company and load-order number passed as
 * finder parameters are expanded through CalculoFrete into every related load order. The second
 * parameter is then replaced by that collection of ORDEMCARGA values.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class CabecalhoNotaTransbordoCrudListener  extends CRUDServiceListenerAdapter {

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		Object[] values = finder.getValues();
		BigDecimal codEmp = getValueAsBigDecimal(values[1]);
		BigDecimal numOrdemCarga = getValueAsBigDecimal(values[2]);

		// If either parameter is missing, the finder runs unchanged.
		if (codEmp == null || numOrdemCarga == null) {
			return;
		}

		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		CalculoFrete calculoFrete = new CalculoFrete(EntityFacadeFactory.getDWFFacade().getJdbcWrapper(), codUsuLogado);
		Collection<DynamicVO> ordensCarga = calculoFrete.getListaOrdemCarga(codEmp, numOrdemCarga);

		Collection<BigDecimal> valoresOrdemCarga = new ArrayList<BigDecimal>();
		for (DynamicVO ordemCargaVO: ordensCarga) {
			valoresOrdemCarga.add(ordemCargaVO.asBigDecimal("ORDEMCARGA"));
		}

		values[2] = valoresOrdemCarga;
	}

	private BigDecimal getValueAsBigDecimal(Object value) {
		// Double parameters are converted to BigDecimal; any other value is cast directly, so null
		// passes through as null.
		return (value instanceof Double) ? new BigDecimal((Double) value) : (BigDecimal) value;
	}
}
