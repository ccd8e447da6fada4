/*
 * Checks, on update of a note header, that its contribution margin reaches the minimum percentage
 * of its sale value set on the negotiation type. The check runs only when the release-limit
 * parameter is on; with it off, the method does nothing further. A shortfall files an approval
 * request for event 48; otherwise any open request for that event is deleted. Sale value and
 * margin come from one MargemContribuicaoHelper on a JDBC session opened here and closed in
 * finally.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class MargemContribuicaoMinima extends RegraAdapter {

	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		if (confirmando && ehNotaComplemento)
			return;
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		if (confirmando) {
			int topImpressoraFiscal = BigDecimalUtil
					.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal"))
					.intValue();
			if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal)
				return;
		}

		boolean usaLiberacaoLimite = ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();
		if (usaLiberacaoLimite) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
			dao.populateDeattachedValueObject(cabVO, null, true);

			DynamicVO tipVendaVO = cabVO.asDymamicVO("TipoNegociacao");

			JdbcWrapper jdbcWrapper = null;
			// A movement type outside V, P and L, no negotiation type, or a zero MARGEMMIN skips
			// the check and deletes earlier event-48 requests; this return happens before any
			// session is opened.
			if (("V-P-L".indexOf(cabVO.asString("TIPMOV")) == -1) || (cabVO.asInt("CODTIPVENDA") == 0)
					|| (tipVendaVO.asInt("MARGEMMIN") == 0)) {
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(48, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
				return;
			}
			try {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();
				BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

				MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbcWrapper);

				// When this parameter is on, the header is handed to the helper before sale value
				// and margin are read.
				boolean antecipaCalComissaoNaMargemMin = ((Boolean) MGECoreParameter.getParameter("com.antecipa.calc.comissao.na.margem.minima")).booleanValue();
				if (antecipaCalComissaoNaMargemMin) {
					margemHelper.setNotaParaCalculoComissao(cabVO);
				}

				BigDecimal totalNota = BigDecimal.valueOf(margemHelper.getVlrVenda(nuNota));
				// Example: a sale of 1000.00 with MARGEMMIN 20 gives 1000 x 20 / 100 = 200.00, so
				// a margin of 150.00 triggers a request. A null margin counts as zero.
				BigDecimal margemMinima = BigDecimalUtil.getRounded(totalNota
						.multiply(tipVendaVO.asBigDecimalOrZero("MARGEMMIN"))
						.divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);

				BigDecimal margem = BigDecimalUtil.getRounded(
						BigDecimalUtil.getValueOrZero(margemHelper.getMargemNota(nuNota)), 2);
				if (margem.doubleValue() < margemMinima.doubleValue()) {
					// The minimum is stored negated in the request, so 200.00 becomes -200.00.
					margemMinima = margemMinima.negate();

					// The requester defaults to the logged user, replaced by AD_REQUISIT when that
					// column exists on TGFCAB and is filled.
					BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
					if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
							&& !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
						codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
					}

					LiberacaoSolicitada liberacao = new LiberacaoSolicitada(nuNota, "TGFCAB", 48,
							BigDecimalUtil.ZERO_VALUE, null, margemMinima, totalNota, margem,
							BigDecimalUtil.ZERO_VALUE, codRequisit);

					liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
					liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

					LiberacaoAlcadaHelper.processarLiberacao(liberacao);
					// Only a pending request is added to the rule bus with a notice; a shortfall
					// never throws here.
					if (liberacao.isPendente()) {
						ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
						ctx.getBarramentoRegra()
								.addMensagem("Liberação de limite de Margem de Contribuição Mínima pendente.");
					}
				} else {
					LiberacaoAlcadaHelper.apagaSolicitacoEvento(48, nuNota, "TGFCAB");
				}
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
	}
}
