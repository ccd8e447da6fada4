/*
 * Before a note header is updated, this rule runs the header discount check and the bonus
 * discount-limit check, then posts their messages and liberation requests to the rule bus.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

/**
 * Chama a validação dos descontos da nota e do limite de desconto bonificado.
 */
public class DescontoCabecalhoConfirmacao extends RegraAdapter {
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validarDesconto(ctx);
	}

	private void validarDesconto(ContextoRegra ctx) throws Exception {
		final boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		PrePersistEntityState prePersistEntityState = ctx.getPrePersistEntityState();
		DynamicVO cabVO = prePersistEntityState.getNewVO();
		if (confirmando) {
			int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
			// getValueOrZero turns a missing parameter into 0, and the CODTIPOPER != 0 test stops
			// that 0 from matching. For example, with the parameter unset nothing is skipped,
			// while with it set to 900 a confirming note on TOP 900 returns here.
			if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal) {
				/*
				 * Na confirmação de notas com a TOP de impressão de cupom fiscal a validação não é feita.
				 */
				return;
			}
		}
		// Notes whose TOP is a complement skip both validations, whether or not the note is being
		// confirmed.
		if (!"S".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"))) {
			CentralCabecalhoNota ccn = new CentralCabecalhoNota();
			ccn.inicializaNota(cabVO);
			ccn.validarDesconto(true);
			ccn.validarLimiteDescontoBonificado();
			// Messages and liberation requests are copied to the bus only after both checks have
			// run on the same CentralCabecalhoNota.
			ctx.getBarramentoRegra().addMensagem(ccn.getMensagens());
			ctx.getBarramentoRegra().addLiberacaoSolicitada(ccn.getLiberacoesSolicitadas());
		}
	}
}
