package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

/**
 * Evento que aplica a regra de descontos por quantidade de produtos do grupo de desconto.
 *
 */
public class DescontoQtdeGrupoDescProd extends RegraAdapter {

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        DescontoQtdeGrupoDesc(ctx);
    }

    /**
     * Calcula o desconto por quantidade de grupo de produto na confirmação da nota, quando a TOP estiver marcada para isso
     */
    private void DescontoQtdeGrupoDesc(ContextoRegra ctx) throws Exception {
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        // The operation type is read only when confirming, because of the short-circuit below.
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

        // Applies only during note confirmation and only when the operation type has
        // DESCQTDGRUDESCPRO = "S".
        if (confirmando && "S".equals(topVO.asString("DESCQTDGRUDESCPRO")) ){
        	boolean validaTpvDescQtd = MGECoreParameter.getParameterAsBoolean("mgecom.val.desc.qtd.tipneg");

        	DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
        	// With the parameter off, the negotiation type is ignored. With it on, the negotiation
        	// type must exist and its DESCPROM must not be "N".
        	if (!validaTpvDescQtd || (validaTpvDescQtd && tpvVO != null && !"N".equals(tpvVO.asString("DESCPROM")))) {

				CentralItemNota cin = new CentralItemNota();
				// Items are loaded by NUNOTA before the calculation, which also receives the
				// header entity being persisted.
				cin.inicializaNota(cabVO.asBigDecimal("NUNOTA"));

				cin.calcularDescQtdeGrupoProd(cabVO, ctx.getPrePersistEntityState().getEntity());

				ctx.getBarramentoRegra().addMensagem(cin.getMensagens());
				ctx.getBarramentoRegra().addLiberacaoSolicitada(cin.getLiberacoesSolicitadas());
			}
        }
    }
}
