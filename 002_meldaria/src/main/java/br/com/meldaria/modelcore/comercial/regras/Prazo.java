/*
 * Checks a note header's payment term before insert or update, delegating the check to
 * ComercialUtils.validarPrazo. The release requests and messages it collects are handed to the
 * rule bus. The check is skipped in two cases: a confirmation of a note whose TOP equals the
 * fiscal-coupon TOP parameter, and an update made through the central before confirmation.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class Prazo extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		this.validar(ctx, false);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		this.validar(ctx, true);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void validar(ContextoRegra ctx, boolean isUpdate) throws Exception {
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		//na confirmação, notas da TOP de cupom fiscal não têm o prazo validado
		if (confirmando) {
			int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
			// The nonzero test stops an unset parameter, which reads as zero, from matching a note
			// whose CODTIPOPER is also zero.
			if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal)
				return;
		}
		//na alteração pela central, o prazo só é validado ao confirmar a nota
		if (JapeSession.getPropertyAsBoolean("ItemNota.incluindo.alterando.pela.central", Boolean.FALSE) && !confirmando && isUpdate)
			return;
		Collection mensagens = new ArrayList();
		Collection liberacoes = new ArrayList();
		// validarPrazo fills both lists, and both are passed to the bus even when they are empty.
		ComercialUtils.validarPrazo(cabVO, ehNotaComplemento, liberacoes, mensagens, ctx.getBarramentoRegra().getAuthInfo().getUserID());
		ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacoes);
		ctx.getBarramentoRegra().addMensagem(mensagens);
	}
}
