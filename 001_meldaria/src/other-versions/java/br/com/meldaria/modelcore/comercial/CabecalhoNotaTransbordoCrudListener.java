/*
 * Before a find runs, rewrites the finder's third parameter from a single load-order number into
 * the collection of ORDEMCARGA values that CalculoFrete.getListaOrdemCarga returns for the company
 * in the second parameter. When either parameter is null, the finder values are left unchanged.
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

public class CabecalhoNotaTransbordoCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {

		Object[] values = finder.getValues();

		// Index 1 holds the company code and index 2 the load-order number; they may arrive as
		// Double or BigDecimal.
		BigDecimal codEmp = getValueAsBigDecimal(values[1]);
		BigDecimal numOrdemCarga = getValueAsBigDecimal(values[2]);
		
		if (codEmp != null && numOrdemCarga != null) {
			
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
					
			CalculoFrete calculoFrete = new CalculoFrete(EntityFacadeFactory.getDWFFacade().getJdbcWrapper(), codUsuLogado);
			Collection<DynamicVO> ordensCarga = calculoFrete.getListaOrdemCarga(codEmp, numOrdemCarga);
			Collection<BigDecimal> valoresOrdemCarga = new ArrayList<>();

			for (DynamicVO ordemCargaVO : ordensCarga) {
				valoresOrdemCarga.add(ordemCargaVO.asBigDecimal("ORDEMCARGA"));
			}

			// Replaces the scalar in place in the finder's values array, so the finder then
			// receives a collection here.
			values[2] = valoresOrdemCarga;
			
		}

	}

	/**
	 * Double values are converted to BigDecimal through the exact binary value of the double; a
	 * null value passes through as null, and any type other than Double or BigDecimal fails the
	 * cast.
	 */
	private BigDecimal getValueAsBigDecimal(Object value) {
		if (value instanceof Double) {
			return new BigDecimal(((Double) value).doubleValue());
		}
		return (BigDecimal) value;
	}


}
