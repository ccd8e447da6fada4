/*
 * Guards the asset items of an installation-expense apportionment. Insert, update and delete each
 * reject the change when the parent TCIDIB row has STATUSRATEIO 'C'. Updates also reject a
 * VLRRATEIO above the parent DespesaInstalacaoBem's VLRPENDNOTA. They then recompute the item's
 * VLRICMSRATEIO from the expense invoice linked through NUNOTADESP.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tci;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ItemDespesaInstalacaoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

    	validaStatusNota(event);

    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

		// The value check runs before the status check. An oversized value on a concluded
		// apportionment therefore reports CORE_E04047, not CORE_E04048.
		validaValorBem(event);
		validaStatusNota(event);

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO itemDespesaVO = (DynamicVO) event.getVo();
		DynamicVO despesaInstalacaoNotaVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("DespesaInstalacaoBem", itemDespesaVO.asBigDecimal("NURATEIO"));
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{despesaInstalacaoNotaVo.asBigDecimal("NUNOTADESP")});

		// The recalculation is skipped when VLRNOTA is zero or absent, since it is the divisor
		// below.
		if (cabVO.asBigDecimalOrZero("VLRNOTA").compareTo(BigDecimal.ZERO) > 0)  {

			// The ICMS share is proportional: VLRICMS times VLRRATEIO divided by VLRNOTA, rounded
			// to 2 places. For example, VLRICMS 180, VLRRATEIO 250 and VLRNOTA 1000 give 45.00.
			itemDespesaVO.setProperty("VLRICMSRATEIO",
					BigDecimalUtil.getRounded(
					cabVO.asBigDecimalOrZero("VLRICMS")
					.multiply(itemDespesaVO.asBigDecimal("VLRRATEIO"))
					.divide(cabVO.asBigDecimalOrZero("VLRNOTA"), BigDecimalUtil.MATH_CTX), 2));

		}

    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {

    	validaStatusNota(event);

    }

    /**
     * Both values default to zero when null. An item with no VLRRATEIO passes unless VLRPENDNOTA
     * is negative, and a parent with no VLRPENDNOTA rejects any positive value.
     */
    private void validaValorBem(PersistenceEvent event) throws Exception {

		DynamicVO itemDespesaInstalacaoVo = (DynamicVO) event.getVo();
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuRateio = itemDespesaInstalacaoVo.asBigDecimalOrZero("NURATEIO");
		DynamicVO despesaInstalacaoNotaVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("DespesaInstalacaoBem", nuRateio);
		BigDecimal vlrRateio = itemDespesaInstalacaoVo.asBigDecimalOrZero("VLRRATEIO");

		BigDecimal vlrPendenteNota = despesaInstalacaoNotaVo.asBigDecimalOrZero("VLRPENDNOTA");

		if (vlrRateio.compareTo(vlrPendenteNota) > 0) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04047",
					new Exception("Valor do Bem não pode ser maior que o valor Pendente da Nota."));

		}

	}

    /**
     * Reads STATUSRATEIO from TCIDIB by the item's NURATEIO, using zero when it is null. Any
     * status other than 'C', including null, lets the operation proceed.
     */
    public void validaStatusNota(PersistenceEvent event) throws Exception {

		DynamicVO itemDespesaInstalacaoVo = (DynamicVO) event.getVo();
		String statusRateio = NativeSql.getString("STATUSRATEIO", "TCIDIB",
				"NURATEIO = ?", itemDespesaInstalacaoVo.asBigDecimalOrZero("NURATEIO"));

		if ("C".equals(statusRateio)) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04048",
					new Exception("Não é possível excluir ou alterar o Bem," +
							" pois este rateio já está Concluído." +
							" Para alterar clique no botão 'Reabrir Rateio'"));

		}

	}

}
