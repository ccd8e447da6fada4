/*
 * Fills a missing billing date (DTFATUR) on header update when the "com.data.base.faturamento"
 * parameter is nonzero, using today's server date. If today is earlier than DTNEG, it adds a
 * message to the rule bus instead and leaves DTFATUR empty. After filling the date it runs the
 * financial check, using one CentralFinanceiro kept on the rule bus under
 * "objeto.CentralFinanceiro".
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ConfirmacaoDtFaturamento extends RegraAdapter {
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

		// A missing parameter becomes zero, which turns the whole rule off.
		BigDecimal dtCalcVenc = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.data.base.faturamento"));

		if (cabVO.getProperty("DTFATUR") == null && dtCalcVenc.doubleValue() != (double) 0) {
			long serverTime = TimeUtils.clearTime(System.currentTimeMillis());

			// Example: with DTNEG set to tomorrow, the message is added and no date or financial
			// check happens.
			if (serverTime < cabVO.asTimestamp("DTNEG").getTime()) {
				ctx.getBarramentoRegra().addMensagem("A data de Faturamento não foi preenchida e a data do servidor é inferior a data de Negociação.\nPreencha a data de Faturamento com uma data maior ou igual à data de Negociação.");
			} else {
				cabVO.setProperty("DTFATUR", new Timestamp(serverTime));

				CentralFinanceiro centralFinanceiro = null;
				// The CentralFinanceiro is built once per rule bus from the new and old header
				// VOs, and later calls reuse the stored instance.
				if (ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro") == null) {

					centralFinanceiro = new CentralFinanceiro();
					centralFinanceiro.inicializaNota(cabVO, (DynamicVO) ctx.getPrePersistEntityState().getOldVO());
					ctx.getBarramentoRegra().setAttribute("objeto.CentralFinanceiro", centralFinanceiro);

				} else {
					centralFinanceiro = (CentralFinanceiro) ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro");
				}

				centralFinanceiro.checarFinanceiro();
			}
		}
	}
}
