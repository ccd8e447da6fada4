/*
 * Before a note header is inserted or updated, passes its NUNOTA to a new LimiteCreditoHelpper for
 * credit-limit validation. It then copies the release requests and messages that the helper
 * gathered onto the rule bus.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LimiteCreditoHelpper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;

public class LimiteCredito extends RegraAdapter {
	public static final int LIMITE_GERAL = 0;
	public static final int LIMITE_MENSAL = 1;

	public LimiteCredito() {
	}

	public void beforeInsert(ContextoRegra ctx) throws Exception {
		this.validarLimiteCredito(ctx);
	}

	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		this.validarLimiteCredito(ctx);
	}

	private void validarLimiteCredito(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState()
				.getNewVO();

		// A new helper on each call means its requests and messages come only from this
		// validation.
		LimiteCreditoHelpper limiteCreditoHelpper = new LimiteCreditoHelpper();
		
		limiteCreditoHelpper.validarLimiteCredito(cabVO.asBigDecimal("NUNOTA"));

		ctx.getBarramentoRegra().addLiberacaoSolicitada(limiteCreditoHelpper.getLiberacoesSolicitadas());
		ctx.getBarramentoRegra().addMensagem(limiteCreditoHelpper.getMensagens());
	}

}
