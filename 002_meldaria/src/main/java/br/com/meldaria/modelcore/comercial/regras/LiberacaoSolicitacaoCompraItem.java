/*
 * Applies the event 40 release to purchase-request items when either a single item or a whole
 * header is inserted or updated. Each item flagged for purchase request has its stock checked
 * through ComercialUtils.validaEstoque. An item with positive stock gets a TGFITE release request,
 * which LiberacaoAlcadaHelper processes and which, if pending, goes to the rule bus with a
 * message. Any item that ends up not needing a request has its existing event 40 requests deleted,
 * so earlier requests do not remain.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class LiberacaoSolicitacaoCompraItem extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validarSolicitacaoCompra(ctx);
	}
	
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validarSolicitacaoCompra(ctx);
	}
	
	private void validarSolicitacaoCompra(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = null;
		
		// The rule can run on ItemNota or on the header. For an item, the header comes from the
		// item's CabecalhoNota reference and only that item is checked; otherwise every item of
		// the header is checked.
		if ("ItemNota".equals(ctx.getPrePersistEntityState().getDao().getEntityName())) {
			cabVO = (DynamicVO) ((DynamicVO)ctx.getPrePersistEntityState().getNewVO()).asDymamicVO("CabecalhoNota");
		} else {
			cabVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();
		}
		
		Collection<DynamicVO> itensVO = null;
		
		if ("ItemNota".equals(ctx.getPrePersistEntityState().getDao().getEntityName())) {
			itensVO = new ArrayList<DynamicVO>();
			itensVO.add((DynamicVO)ctx.getPrePersistEntityState().getNewVO());
		} else {
			itensVO = cabVO.asCollection("ItemNota");
		}
		
		// When the ignore-event-40 parameter is true, nothing is checked and no request is
		// deleted.
		if (!MGECoreParameter.getParameterAsBoolean("mge.com.ignora.evento.40")) {
			DynamicVO topVO = (DynamicVO)cabVO.asDymamicVO("TipoOperacao");
			
			boolean gerarSolicitacaoCompraParcial = (Boolean)MGECoreParameter.getParameter("com.gerar.solicitacao.compra.parcial");
			boolean usaLiberacaoLimite = (Boolean)MGECoreParameter.getParameter("com.usa.liberacao.limite");
	
			for (DynamicVO iteVO : itensVO) {
				boolean apagarSolicitacaoEvento = true;
	
				// A request is considered only when partial purchase-request generation is off,
				// limit release is on, both the operation type and the item have SOLCOMPRA set,
				// and USOPROD is not "S".
				if (!gerarSolicitacaoCompraParcial && (usaLiberacaoLimite && topVO.asBoolean("SOLCOMPRA") && iteVO.asBoolean("SOLCOMPRA") && !"S".equals(iteVO.getProperty("USOPROD")))) {
					ComercialUtils.ResultadoValidaEstoque rve = ComercialUtils.validaEstoque(iteVO.asBigDecimal("CODEMP"), iteVO.asBigDecimal("CODLOCALORIG"), iteVO.asBigDecimal("CODPROD"), iteVO.asString("CONTROLE"), iteVO.asString("STATUSLOTE"));
	
					double limite = 0;
					double total = 0;
	
					// Item com estoque disponível exige liberação da solicitação de compra
					if (rve.getQtdEst().doubleValue() > 0) {
						apagarSolicitacaoEvento = false;
						limite = 0;
						// The request is built with a limit of zero and the negotiated quantity as
						// its value, so QTDNEG 12 is sent as 12 against a limit of 0.
						total = iteVO.asDouble("QTDNEG");
						
						BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
						if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
							codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
						}						
						
						LiberacaoSolicitada liberacao =
								new LiberacaoSolicitada(
										cabVO.asBigDecimal("NUNOTA"),
										"TGFITE",
										40,
										iteVO.asBigDecimal("SEQUENCIA"),
										"",
										BigDecimalUtil.valueOf(limite),
										BigDecimalUtil.ZERO_VALUE,
										BigDecimalUtil.valueOf(total),
										BigDecimalUtil.ZERO_VALUE,
										codRequisit);
	
						liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
						liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
	
						LiberacaoAlcadaHelper.processarLiberacao(liberacao);
	
						if (liberacao.isPendente()) {
							ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
							ctx.getBarramentoRegra().addMensagem("Liberação pendente de Solicitação de Compra de Item.");
						}
					}
				}
	
				if (apagarSolicitacaoEvento) {
					LiberacaoAlcadaHelper.apagaSolicitacoEvento(40, (BigDecimal) cabVO.asBigDecimal("NUNOTA"), "TGFITE", iteVO.asBigDecimal("SEQUENCIA"));
				}
			}
		}
	}	
}
