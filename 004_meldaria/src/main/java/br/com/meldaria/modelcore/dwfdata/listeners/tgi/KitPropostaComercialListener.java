/*
 * Guards and propagates changes to proposal kits. Before update, a change is rejected when the
 * proposal's print configuration is marked printed, or when the helper reports generated orders,
 * unless DESCRKIT is among the modified fields. The order check is also bypassed while the
 * "gerando.pedido.proposta.comercial" session property is true. After update, a new CODPARCFORN on
 * a kit of type E, S or O is copied onto the kit's items of the matching types.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.CalculoPrecosCustosHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class KitPropostaComercialListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO kitVO = (DynamicVO) event.getVo();
		BigDecimal nuProjeto = kitVO.asBigDecimal("NUPROJETO");
		String versaoProjeto = kitVO.asString("VERSAOPROJETO");
		ModifingFields mf = event.getModifingFields();

		DynamicVO configuracaoImpressaoVO = null;

		try {
			// A failed lookup is swallowed and leaves the configuration null, so only a
			// configuration that is found and flagged IMPRESSO can block the update.
			configuracaoImpressaoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoImpressaoProposta", new Object[] { nuProjeto, versaoProjeto });
		} catch (Exception e) {
		}

		if (configuracaoImpressaoVO != null && configuracaoImpressaoVO.asBoolean("IMPRESSO") && !mf.isModifing("DESCRKIT")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01988", new Exception("Proposta Comercial impressa, impossivel realizar operação."));
		}

		CalculoPrecosCustosHelper helper = CalculoPrecosCustosHelper.build();
		if (helper.propostaComercialPossuiPedidosGerados(nuProjeto, versaoProjeto) && !mf.isModifing("DESCRKIT")&& !(JapeSession.getPropertyAsBoolean("gerando.pedido.proposta.comercial", false))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01989", new Exception("Proposta Comercial possui itens com pedido gerado, impossivel realizar operação."));
		}
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO kitVO = (DynamicVO) event.getVo();
		ModifingFields mf = event.getModifingFields();

		// Other kit types are ignored even when their supplier changes.
		if (mf.isModifing("CODPARCFORN") && ("E".equals(kitVO.asString("TIPKIT")) || "S".equals(kitVO.asString("TIPKIT")) || "O".equals(kitVO.asString("TIPKIT")))) {
			List<String> kits = new ArrayList<>();

			// Equipment kits also pass "H", so the supplier reaches the spare items filed under
			// the same SEQKIT.
			if ("E".equals(kitVO.asString("TIPKIT"))) {
				kits.add("E");
				kits.add("H");
			}

			if ("S".equals(kitVO.asString("TIPKIT"))) {
				kits.add("S");
			}

			if ("O".equals(kitVO.asString("TIPKIT"))) {
				kits.add("O");
			}

			alteraFornecedorItens(kitVO, kits);
		}
	}

	/**
	 * Altera o fornecedor de todos os itens do kit
	 *
	 * @param kitVO
	 * @param kits
	 * @throws Exception
	 */
	private void alteraFornecedorItens(DynamicVO kitVO, List<String> kits) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Matches the items by project, version and SEQKIT, with the kits list bound as the fourth
		// finder argument for the inCollection clause. Each item is saved back with the kit's
		// supplier.
		FinderWrapper finderItensKit = new FinderWrapper("ItemKitPropostaComercial", "this.NUPROJETO = ? and this.VERSAOPROJETO = ? and this.SEQKIT = ? and this.TIPKIT inCollection[3]");
		finderItensKit.setFinderArguments(new Object[] { kitVO.getProperty("NUPROJETO"), kitVO.getProperty("VERSAOPROJETO"), kitVO.getProperty("SEQKIT"), kits });
		Collection<PersistentLocalEntity> itensKit = dwfFacade.findByDynamicFinder(finderItensKit);
		for (PersistentLocalEntity item : itensKit) {
			DynamicVO itemVO =(DynamicVO)item.getValueObject();
			itemVO.setProperty("CODPARCFORN", kitVO.getProperty("CODPARCFORN"));
			item.setValueObject((EntityVO) itemVO);
		}
	}
}
