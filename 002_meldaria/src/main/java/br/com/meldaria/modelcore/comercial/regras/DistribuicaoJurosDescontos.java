package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;

/**
 * Chama o processo automatico de distribuicao de juros e desconto da nota,
 * somente quando nenhuma liberacao foi solicitada no barramento.
 */
public class DistribuicaoJurosDescontos extends RegraAdapter {
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		// Sees only release requests added by rules that ran earlier on the same bus. Any pending
		// release blocks the automatic distribution.
		if (ctx.getBarramentoRegra().getLiberacoesSolicitadas().isEmpty()) {
			DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
			CentralCabecalhoNota ccn = new CentralCabecalhoNota();
			ccn.inicializaNota(cabVO);
			ccn.distribuirJuroDescAutomatico();
		}
	}
}
