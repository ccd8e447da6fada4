/*
 * Rejects or flags a note header whose profit falls below a minimum percentage of its sale value,
 * checked before insert and update. validarLucro loads the header and its negotiation type, then
 * reads sale value and profit through MargemContribuicaoHelper via the two private getters. On a
 * shortfall it either throws or submits an approval request for event 19; otherwise it deletes any
 * open request for that event. Confirming a complement note, or confirming under the
 * fiscal-printer operation type, skips the check.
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

public class Lucro extends RegraAdapter {

	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validarLucro(ctx);
	}

	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validarLucro(ctx);
	}

	/**
	 * Opens its own JDBC session for the helper call and closes it in finally, so this getter and
	 * getVenda each run on a separate session.
	 */
	private double getVlrLucroNota(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbcWrapper);
            return margemHelper.getLucroNota(cabVO.asBigDecimal("NUNOTA"));
        } finally {
            if (jdbcWrapper != null)
                jdbcWrapper.closeSession();
        }
	}

	private double getVenda(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbcWrapper);
            return margemHelper.getVlrVenda(cabVO.asBigDecimal("NUNOTA"));
        } finally {
            if (jdbcWrapper != null)
                jdbcWrapper.closeSession();
        }
	}

	private void validarLucro(ContextoRegra ctx) throws Exception {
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

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		// Loads referenced records into cabVO so TipoNegociacao can be read next.
		dao.populateDeattachedValueObject(cabVO, null, true);

		DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
		double lucroMinimo = tipoNegociacaoVO.asDouble("LUCROMIN"); 
		
		// A movement type outside V, P and L, a note with no negotiation type, or a zero minimum
		// percentage means no check; any earlier event-19 request is deleted.
		if (("V,P,L,".indexOf(cabVO.asString("TIPMOV")) == -1) || (cabVO.asInt("CODTIPVENDA") == 0)
				|| (lucroMinimo == 0D)) {
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(19, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			return;
		}
		
		double minimo = 0D, totalNota = 0D, lucro = 0D;
		// Both values are rounded to two decimals before comparing. Example: a sale of 2000.00
		// with LUCROMIN 15 gives a minimum of 300.00, so a profit of 250.00 falls short.
		totalNota = BigDecimalUtil.getRoundedDouble(getVenda(cabVO, dwfEntityFacade), 2);

		// [total nota] x [% minimo parametrizado tipo de negociacao]
		minimo = BigDecimalUtil.getRoundedDouble((totalNota * lucroMinimo) / 100, 2);
		lucro = BigDecimalUtil.getRoundedDouble(getVlrLucroNota(cabVO, dwfEntityFacade), 2);

		boolean apagar = true;

		if (lucro < minimo) {
			String mensagem = new StringBuilder().append("Lucro: ").append(BigDecimalUtil.getRoundedDouble(lucro, 2)).append("\n").append("Mínimo no tipo de negociação: ").append(BigDecimalUtil.getRoundedDouble(minimo, 2)).append("\n\n")
					.append("Lucro abaixo do permitido no tipo de negociação!").toString();

			// Without the release-limit parameter, the shortfall aborts the save with the message.
			boolean usaLiberacaoLimite = ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();
			if (!usaLiberacaoLimite)
				throw new IllegalStateException(mensagem);
			apagar = false;

			// The minimum goes into the request negated, so 300.00 becomes -300.00.
			minimo = minimo * -1D;

			// The requester defaults to the logged user, replaced by AD_REQUISIT when that column
			// exists on TGFCAB and is filled.
			BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();

			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
					&& !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			}

			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 19,
					BigDecimalUtil.ZERO_VALUE, null, BigDecimalUtil.valueOf(minimo), BigDecimal.valueOf(totalNota),
					BigDecimalUtil.valueOf(lucro), BigDecimalUtil.ZERO_VALUE, codRequisit);

			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
			// The request also carries the configured percentage itself, alongside the negated
			// minimum, the sale value and the profit.
			liberacao.setPorcentagem(BigDecimal.valueOf(lucroMinimo));

			LiberacaoAlcadaHelper.processarLiberacao(liberacao);
			// Only a request still pending after processing is added to the rule bus, with the
			// message and a pending notice.
			if (liberacao.isPendente()) {
				ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
				ctx.getBarramentoRegra().addMensagem(new StringBuilder().append(mensagem).append(" Há liberação pendente.").toString());
			}
		}

		// Reached with apagar still true only when there was no shortfall, since a shortfall
		// either threw or cleared the flag.
		if (apagar)
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(19, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
	}
}
