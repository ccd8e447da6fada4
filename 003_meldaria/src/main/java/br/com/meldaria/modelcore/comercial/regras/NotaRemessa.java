/*
 * Before a note is updated, checks its stored values with ValidadorNotaRemessa and rejects the
 * update with an IllegalStateException when a remessa is due but its partner fails the validator's
 * check.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.ValidadorNotaRemessa;

public class NotaRemessa extends RegraAdapter {

	private static final long serialVersionUID = 4966266362845105993L;

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		// Old VO: the check sees the values saved before this update, not the incoming edits.
		DynamicVO notaVO = ctx.getPrePersistEntityState().getOldVO();

		ValidadorNotaRemessa validador = new ValidadorNotaRemessa();
		validador.inicializaNota(notaVO);

		if (validador.deveGerarRemessa() && !validador.isParceiroRemessaValido()) {
			throw new IllegalStateException("Parceiro da nota de remessa não está configurado!");
		}
	}
}
