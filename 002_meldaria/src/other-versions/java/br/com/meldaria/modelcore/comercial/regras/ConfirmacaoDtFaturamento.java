/*
 * Before a header update, fills an empty DTFATUR when com.data.base.faturamento is nonzero and the
 * session is not flagged as coming from the PDV web origin. The date part comes from
 * TimeUtils.clearTime of the server clock and the time part from the current instant. After
 * setting it, the CentralFinanceiro held in the rule bus attribute objeto.CentralFinanceiro is
 * created and stored if absent. That object is then reinitialised with the new and old VO and
 * checked, and ConfirmacaoDtNeg reads it from the same attribute.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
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
	public ConfirmacaoDtFaturamento() {
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		BigDecimal dtCalcVenc = BigDecimalUtil
				.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.data.base.faturamento"));
		boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
		if (cabVO.getProperty("DTFATUR") == null && dtCalcVenc.doubleValue() != 0.0D && !isFromPDVWeb) {
			long serverTime = TimeUtils.clearTime(System.currentTimeMillis());
			// If the cleared server time is before DTNEG, for example a negotiation dated
			// tomorrow, only a message is added and DTFATUR stays empty.
			if (serverTime < cabVO.asTimestamp("DTNEG").getTime()) {
				ctx.getBarramentoRegra().addMensagem("A data de Faturamento não foi preenchida e a data do servidor é inferior a data de Negociação.\nPreencha a data de Faturamento com uma data maior ou igual à data de Negociação.");
			} else {
				cabVO.setProperty("DTFATUR", TimeUtils.concatDateAndTime(new Timestamp(serverTime), new Timestamp(System.currentTimeMillis())));
				CentralFinanceiro centralFinanceiro = null;
				if (ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro") == null) {
					centralFinanceiro = new CentralFinanceiro();
					centralFinanceiro.inicializaNota(cabVO, ctx.getPrePersistEntityState().getOldVO());
					ctx.getBarramentoRegra().setAttribute("objeto.CentralFinanceiro", centralFinanceiro);
				} else {
					centralFinanceiro = (CentralFinanceiro) ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro");
					centralFinanceiro.inicializaNota(cabVO, ctx.getPrePersistEntityState().getOldVO());
				}

				centralFinanceiro.checarFinanceiro();
			}
		}

	}
}
