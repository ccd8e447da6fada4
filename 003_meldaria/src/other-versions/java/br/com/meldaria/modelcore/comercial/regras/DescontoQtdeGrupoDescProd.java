/*
 * Applies quantity discounts by product group when a note is being confirmed and its operation
 * type enables them. CentralItemNota is initialised from the note number, computes the discount
 * from the header VO and the persisted entity, and its messages and release requests are passed to
 * the rule bus.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;

public class DescontoQtdeGrupoDescProd extends RegraAdapter {
	
	

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DescontoQtdeGrupoDesc(ctx);
	}

    private void DescontoQtdeGrupoDesc(ContextoRegra ctx) throws Exception {
        final DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        final boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

        // Both the confirmation session flag and DESCQTDGRUDESCPRO = "S" are required, so ordinary
        // header edits never trigger the recalculation.
        if (confirmando && "S".equals(topVO.asString("DESCQTDGRUDESCPRO"))) {
        	final CentralItemNota cin = new CentralItemNota();
        	// Must run before calcularDescQtdeGrupoProd, which works on the note loaded here.
        	cin.inicializaNota(cabVO.asBigDecimal("NUNOTA"));
        	cin.calcularDescQtdeGrupoProd(cabVO, ctx.getPrePersistEntityState().getEntity());
        	ctx.getBarramentoRegra().addMensagem(cin.getMensagens());
    		ctx.getBarramentoRegra().addLiberacaoSolicitada(cin.getLiberacoesSolicitadas());
        }
    }

}
