/*
 * Keeps break-level parameter definitions (ParametrosDaQuebraDaMeta) in step with their per-break
 * copies in ParametrosItemQuebraMeta. Copies are matched by NUMETBASE and NOMEPAR. Deleting a
 * definition removes its copies. Inserting one without CODQUEBRA clones it into every existing
 * QuebraItensMeta row of the base meta. Updates refuse a change of TIPO or NOMEPAR once break
 * copies exist, because the copies would no longer match. New or renamed names go through
 * MetasGestaoIndicadoresHelper's name check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.MetasGestaoIndicadoresHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class ParametrosDaQuebraDaMetaListener extends PersistenceEventAdapter {

	/**
	 * Runs before the definition is removed. Every copy with the same name under the same base
	 * meta is deleted, whatever its CODQUEBRA.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO parametroQuebraMetaVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		dwfEntityFacade.removeByCriteria(new FinderWrapper("ParametrosItemQuebraMeta",
				"this.NOMEPAR = ? AND this.NUMETBASE = ?",
				new Object[] { parametroQuebraMetaVO.asString("NOMEPAR"),
						parametroQuebraMetaVO.asBigDecimal("NUMETBASE") }));

	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO parametroQuebraMetaVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Only rows without CODQUEBRA fan out. A row that already names a break is stored as is,
		// but still goes through the name check.
		if (parametroQuebraMetaVO.asBigDecimal("CODQUEBRA") == null) {
			// insere os parâmetros em todas as quebras existentes
			Collection<DynamicVO> itensQuebra = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("QuebraItensMeta", "this.NUMETBASE = ?",
							new Object[] { parametroQuebraMetaVO.asBigDecimal("NUMETBASE") }));
			for (DynamicVO dynamicVO : itensQuebra) {
				// ID is cleared so each copy gets its own key, and CODQUEBRA points the copy at
				// one break. Base meta 10 with breaks 1, 2 and 3 yields three copies.
				DynamicVO parItemQuebraMeta = (DynamicVO) parametroQuebraMetaVO.buildClone();
				parItemQuebraMeta.setProperty("ID", null);
				parItemQuebraMeta.setProperty("CODQUEBRA", dynamicVO.asBigDecimal("CODQUEBRA"));
				dwfEntityFacade.createEntity("ParametrosItemQuebraMeta", (EntityVO) parItemQuebraMeta);
			}
		}
		MetasGestaoIndicadoresHelper.validarDuplicidadeNomesParametros(
				parametroQuebraMetaVO.asBigDecimal("NUMETBASE"), parametroQuebraMetaVO.asString("NOMEPAR"));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO parametroQuebraMetaVO = (DynamicVO) event.getVo();
		DynamicVO oldParametroQuebraMetaVO = (DynamicVO) event.getOldVO();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		ModifingFields modFields = event.getModifingFields();
		// Copies that already carry a break would keep the old TIPO, so the change is refused
		// while any exist.
		if (modFields.isModifing("TIPO")) {
			Collection<DynamicVO> itensQuebra = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("ParametrosItemQuebraMeta",
							"this.NUMETBASE = ? AND this.NOMEPAR = ? AND this.CODQUEBRA IS NOT NULL", new Object[] {
									parametroQuebraMetaVO.asBigDecimal("NUMETBASE"),
									parametroQuebraMetaVO.asString("NOMEPAR") }));
			if (itensQuebra.size() > 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01494", new Exception(
						"Não é possível alterar o tipo do parâmetro, pois já existem registros de itens de quebras, remova e inclua novamente"));
			}
		}
		// A rename is refused on the same grounds. When it is allowed, the new name is the only
		// one checked for duplicates, so updates that leave NOMEPAR unchanged skip the helper.
		if (modFields.isModifing("NOMEPAR")) {
			Collection<DynamicVO> itensQuebra = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("ParametrosItemQuebraMeta",
							"this.NUMETBASE = ? AND this.NOMEPAR = ? AND this.CODQUEBRA IS NOT NULL", new Object[] {
									parametroQuebraMetaVO.asBigDecimal("NUMETBASE"),
									oldParametroQuebraMetaVO.asString("NOMEPAR") })); // busca pelo nome anterior
			if (itensQuebra.size() > 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01494", new Exception(
						"Não é possível alterar o nome do parâmetro, pois já existem registros de itens de quebras, remova e inclua novamente"));
			}
			MetasGestaoIndicadoresHelper.validarDuplicidadeNomesParametros(
					parametroQuebraMetaVO.asBigDecimal("NUMETBASE"), parametroQuebraMetaVO.asString("NOMEPAR"));
		}
	}

}
