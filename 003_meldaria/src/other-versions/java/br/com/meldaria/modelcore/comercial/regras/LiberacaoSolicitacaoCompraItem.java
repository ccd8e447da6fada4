/*
 * Before an item or a header is inserted or updated, decides for each affected item whether an
 * event 40 purchase-request release must exist. The release applies only when partial
 * purchase-request generation is off, limit release is on, and both the operation type and the
 * item carry SOLCOMPRA. Items with USOPROD = "S" or with no positive stock also fail the check. A
 * qualifying item gets a release request sized by its QTDNEG, and it is registered when it stays
 * pending. Every other item has its existing event 40 request deleted.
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
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validarSolicitacaoCompra(ctx);
	}

	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validarSolicitacaoCompra(ctx);
	}

	@SuppressWarnings("unchecked")
	private void validarSolicitacaoCompra(ContextoRegra ctx) throws Exception {

		DynamicVO cabVO = null;
	
		// The entity name decides the source of the header: an item reads it through its
		// CabecalhoNota relation, and a header is its own new VO.
		if("ItemNota".equals(ctx.getPrePersistEntityState().getDao().getEntityName())) {
			cabVO = ctx.getPrePersistEntityState().getNewVO().asDymamicVO("CabecalhoNota");
		} else {
			cabVO = ctx.getPrePersistEntityState().getNewVO();
		}
		
		Collection<DynamicVO> itensVO = null;
		
		// For an item only that item is checked; for a header every item in its ItemNota
		// collection is checked.
		if("ItemNota".equals(ctx.getPrePersistEntityState().getDao().getEntityName())) {
			itensVO = new ArrayList<DynamicVO>();
			itensVO.add(ctx.getPrePersistEntityState().getNewVO());
		} else {
			itensVO = cabVO.asCollection("ItemNota");
		}
		
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		boolean gerarSolicitacaoCompraParcial = (boolean) MGECoreParameter
				.getParameter("com.gerar.solicitacao.compra.parcial");
		boolean usaLiberacaoLimite = (boolean) MGECoreParameter
				.getParameter("com.usa.liberacao.limite");

		// The requester is declared outside the loop but reset before each use, so no value
		// carries over from one item to the next.
		BigDecimal codRequisit = null;

		for (DynamicVO iteVO : (Collection<DynamicVO>) itensVO) {

			// Starting at true means any item that fails a condition below has its event 40
			// request removed.
			boolean apagarSolicitacaoEvento = true;

			if (!gerarSolicitacaoCompraParcial && usaLiberacaoLimite
					&& topVO.asBoolean("SOLCOMPRA") && iteVO.asBoolean("SOLCOMPRA")) {
				if (!"S".equals(iteVO.getProperty(("USOPROD")))) {
					br.com.meldaria.modelcore.comercial.ComercialUtils.ResultadoValidaEstoque rve = ComercialUtils
							.validaEstoque(iteVO.asBigDecimal("CODEMP"),
									iteVO.asBigDecimal("CODLOCALORIG"), iteVO.asBigDecimal("CODPROD"),
									iteVO.asString("CONTROLE"), iteVO.asString("STATUSLOTE"));

					double limite = 0;
					double total = 0.0D;

					// Only positive stock keeps the request. With a stock of 5 a request is made;
					// with a stock of 0 or less the flag stays true and the request is deleted.
					if (rve.getQtdEst().doubleValue() > 0) {

						apagarSolicitacaoEvento = false;

						limite = 0.0D;
						total = iteVO.asDouble("QTDNEG");

						codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();

						if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
								&& !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
							codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
						}

						// The limit is fixed at 0 and the total is the item's QTDNEG. A QTDNEG of
						// 3 gives limit 0 and total 3, keyed by NUNOTA and SEQUENCIA.
						LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFITE", 40,
								iteVO.asBigDecimal("SEQUENCIA"), "", BigDecimalUtil.valueOf(limite),
								BigDecimalUtil.ZERO_VALUE,
								BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);
						liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
						liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));

						LiberacaoAlcadaHelper.processarLiberacao(liberacao);

						if (liberacao.isPendente()) {
							ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);

							ctx.getBarramentoRegra().addMensagem("Liberação pendente de Solicitação de Compra de Item.");
						}
					}
				}
			}
			// Deletion uses the same key as creation: event 40, NUNOTA, TGFITE and the item's
			// SEQUENCIA.
			if (apagarSolicitacaoEvento) {
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(40, cabVO.asBigDecimal("NUNOTA"), "TGFITE", iteVO.asBigDecimal("SEQUENCIA"));
			}
		}
	}
}
