/*
 * Before a header update, revalidates the discount of a note already in status "L". This happens
 * only when the com.validar.nota.confirmada parameter is on and the TOP is not a complement.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class DescontoCabecalho extends RegraAdapter {
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validarDesconto(ctx);
	}
	
	private void validarDesconto(ContextoRegra ctx) throws Exception {
		PrePersistEntityState prePersistEntityState = ctx.getPrePersistEntityState();
		DynamicVO cabVO = prePersistEntityState.getNewVO();
		if (!"S".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"))) {
			// The complement test comes first, so this parameter is read only for non-complement
			// TOPs.
			boolean paramValidarNotaConfirmada = (Boolean) MGECoreParameter.getParameter("com.validar.nota.confirmada");
			// Valida o desconto de notas já liberadas somente quando o parâmetro estiver ativo
			if ("L".equals(cabVO.asString("STATUSNOTA")) && paramValidarNotaConfirmada) {
				CentralCabecalhoNota ccn = new CentralCabecalhoNota();
				ccn.inicializaNota(cabVO);
				// Only validarDesconto(true) runs here and the bonus discount limit is not
				// checked; its messages and liberation requests then go to the bus.
				ccn.validarDesconto(true);
				ctx.getBarramentoRegra().addMensagem(ccn.getMensagens());
				ctx.getBarramentoRegra().addLiberacaoSolicitada(ccn.getLiberacoesSolicitadas());
			}
		}
	}
}
