/*
 * Before a find, the order-load argument of the finder is replaced with the ORDEMCARGA values that
 * CalculoFrete.getListaOrdemCarga returns for the company and order load, for the logged-in user.
 * The argument array is changed in place, so the query runs with the whole list instead of the
 * single number.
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
        BigDecimal codEmp = null, numOrdemCarga = null;

        // With three arguments, company and order load sit at indexes 1 and 2; any other count
        // reads them from 0 and 1. Either way the last slot is overwritten, so with two arguments
        // the order-load number at index 1 becomes the list.
        if (values.length == 3) {
            codEmp = getValueAsBigDecimal(values[1]);
            numOrdemCarga = getValueAsBigDecimal(values[2]);
        } else {
            codEmp = getValueAsBigDecimal(values[0]);
            numOrdemCarga = getValueAsBigDecimal(values[1]);
        }

        // If either value is null, the arguments are left unchanged.
        if (codEmp != null && numOrdemCarga != null) {
            BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
            CalculoFrete calculoFrete = new CalculoFrete(EntityFacadeFactory.getDWFFacade().getJdbcWrapper(), codUsuLogado);
            Collection<DynamicVO> ordensCarga = calculoFrete.getListaOrdemCarga(codEmp, numOrdemCarga);
            Collection<BigDecimal> valoresOrdemCarga = new ArrayList<>();

            for (DynamicVO ordemCargaVO : ordensCarga) {
                valoresOrdemCarga.add(ordemCargaVO.asBigDecimal("ORDEMCARGA"));
            }

            values[values.length - 1] = valoresOrdemCarga;
        }

    }

    private BigDecimal getValueAsBigDecimal(Object value) {
        // Double arguments are converted and any other type is cast, so a value that is neither
        // BigDecimal nor Double throws ClassCastException.
        if (value instanceof Double) {
            return new BigDecimal(((Double) value).doubleValue());
        }

        return (BigDecimal) value;
    }
}
