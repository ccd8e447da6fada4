/*
 * Runs the item discount check before every insert and update of a note item. Both the new and the
 * old item values go to CentralItemNota, and its messages and liberation requests are copied onto
 * the rule bus.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;

/**
 * Evento responsável em chamar a validação do desconto do ITEM da nota.
 *
 */
public class DescontoItem extends RegraAdapter {
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validarDesconto(ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validarDesconto(ctx);
	}

	private void validarDesconto(ContextoRegra ctx) throws Exception {
		PrePersistEntityState prePersistEntityState = ctx.getPrePersistEntityState();
		DynamicVO newIteVO = prePersistEntityState.getNewVO();
		CentralItemNota cin = new CentralItemNota();
		// Insert and update share this code, and CentralItemNota gets the old VO exactly as the
		// pre-persist state supplies it.
		cin.validarDesconto(newIteVO, prePersistEntityState.getOldVO());
		ctx.getBarramentoRegra().addMensagem(cin.getMensagens());
		ctx.getBarramentoRegra().addLiberacaoSolicitada(cin.getLiberacoesSolicitadas());
	}
}
