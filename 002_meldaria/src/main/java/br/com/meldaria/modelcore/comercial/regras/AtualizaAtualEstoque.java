package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;

import java.math.BigDecimal;

/**
 * Regra acionada ao confirmar uma nota para atualizar o estoque de MP e de
 * Produção
 * 
 */
public class AtualizaAtualEstoque extends RegraAdapter {

	private static final long serialVersionUID = 2967804170833828270L;

	/**
	 * Acts only while a production note is being confirmed. MP stock is updated before production
	 * stock.
	 */
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		// Só atua na confirmação da nota
		if (!ehConfirmacao()) {
			return;
		}
		DynamicVO notaVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

		if (ehNotaProducao(notaVO)) {
			BigDecimal nuNota = notaVO.asBigDecimal("NUNOTA");
			EstoqueHelpper estoqueHelper = new EstoqueHelpper();
			estoqueHelper.atualizaAtualEstMP(nuNota);
			estoqueHelper.atualizaAtualEstProducao(nuNota);
		}
	}

	/**
	 * @param notaVO
	 * @return <code>TRUE</code> se a nota for de produção,<code>FALSE</code> caso
	 *         contrário
	 */
	private boolean ehNotaProducao(DynamicVO notaVO) {
		// The TIPMOV checked is the operation type's, not the note header's.
		String topTipMov = notaVO.asString("TipoOperacao.TIPMOV");
		return "F".equals(topTipMov);
	}

	/**
	 * @return <code>TRUE</code> se estiver confirmando uma nota,
	 *         <code>FALSE</code> caso contrário.
	 */
	private boolean ehConfirmacao() {
		// Read as a required session property, with no false default as in the other rules.
		return JapeSession.getRequiredPropertyAsBoolean("CabecalhoNota.confirmando.nota");
	}

}
