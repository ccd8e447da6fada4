/*
 * Before a note header is inserted or updated, and only when kit support is enabled and kits are
 * not independent, picks the raw-material parameter that matches the header's movement type. If
 * that parameter and the price-embedded ST parameter are both on and the type is not D, it
 * explodes the production kit and recalculates ICMS. Both hooks call the same private routine, so
 * insert and update behave the same way.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

/**
 * Regra para calcular ICMS em itens de produção quando o parâmetro para substituto embutido no preço estiver ativo.
 */
public class RecalculoIcmsKit extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		if (SuporteKitHelper.habilitaSuporteKit() && !KitIndependenteHelper.isKitIndependente()) {
			recalcularIcmsKit(ctx);
		}
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		if (SuporteKitHelper.habilitaSuporteKit() && !KitIndependenteHelper.isKitIndependente()) {
			recalcularIcmsKit(ctx);
		}
	}

	private void recalcularIcmsKit(ContextoRegra ctx) throws Exception {

		// The header values as they will be persisted, so the movement type tested below is the
		// new one.
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		boolean temMpRequisicao = (Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.requisicao");
		boolean temMpTransferencia = (Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.transferencia");
		boolean temMpCompra = (Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.compra");
		boolean temMpVenda = (Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.venda");
		boolean temMp = false;

		// The type is found by substring search, and the groups are tried in order. For example,
		// TIPMOV Q is at index 2 in "J-Q-L" and selects the requisition flag. A type that matches
		// no group leaves temMp false, which skips the recalculation.
		if ("J-Q-L".indexOf(cabVO.asString("TIPMOV")) > -1) {
			temMp = temMpRequisicao;
		}

		else if ("T".indexOf(cabVO.asString("TIPMOV")) > -1) {
			temMp = temMpTransferencia;
		}

		else if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1) {
			temMp = temMpCompra;
		}

		else if ("P-V-D".indexOf(cabVO.asString("TIPMOV")) > -1) {
			// D matches this sales group, so a devolution takes the sales flag here but is still
			// excluded by the check below.
			temMp = temMpVenda;
		}

		boolean stEmbut = (Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco");

		// Caso utilize ST embutido e o parâmetro de matéria-prima esteja ativo para o tipo de
		// movimento (exceto devolução), explode o kit e recalcula-se o ICMS.
		if (temMp && stEmbut && !"D".equals(cabVO.asString("TIPMOV"))) {

			// The kit is exploded first. After that the tax helper loads the header, computes ICMS
			// and then recalculates the header ICMS, in that order.
			SuporteKitHelper.explodirKitProducao(cabVO);

			ImpostosHelpper impostosHelper = new ImpostosHelpper();
			impostosHelper.carregarNota(cabVO);
			impostosHelper.calculaICMS(true);
			impostosHelper.recalculaICMSCab();
		}
	}
}
