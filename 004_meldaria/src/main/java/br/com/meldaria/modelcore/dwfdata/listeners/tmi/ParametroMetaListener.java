/*
 * Keeps a meta's parameters (ParametroMeta rows) mirrored into the break metas derived from it.
 * Each hook loads the parameter's meta by NUMET and acts only when CODINSTQUEBRA is set. An insert
 * is copied to every break meta listed in QuebraMetaLigacoes. A delete removes the same-named
 * copies found through the TMIQUEL link table. An update pushes only the modified fields onto
 * those copies. All work goes through the DWF entity facade, so writes made here fire the
 * listeners registered for the affected entities.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.MetasGestaoIndicadoresHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class ParametroMetaListener extends PersistenceEventAdapter {
	/**
	 * Copies are created before the original row is stored. The name check runs last, on the
	 * original meta and name.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO paramVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO metaBaseVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores",
				new Object[] { paramVO.asBigDecimal("NUMET") });
		// Break metas are created with CODINSTQUEBRA null, so a parameter inserted into a break
		// meta, including by the loop below, never fans out again.
		if (metaBaseVO.asBigDecimal("CODINSTQUEBRA") != null) {
			Collection<DynamicVO> quebraMetaLigacoes = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("QuebraMetaLigacoes", "this.NUMETBASE = ?",
							new Object[] { paramVO.asBigDecimal("NUMET") }));
			for (DynamicVO quebraLigacoesVO : quebraMetaLigacoes) {
				// The clone keeps every field and only takes the break meta's key from
				// NUMETQUEBRA. For example, base meta 10 linked to breaks 21 and 22 yields two
				// copies, with NUMET 21 and 22.
				DynamicVO paramCloneVO = (DynamicVO) paramVO.buildClone();
				paramCloneVO.setProperty("NUMET", quebraLigacoesVO.asBigDecimal("NUMETQUEBRA"));
				dwfEntityFacade.createEntity("ParametroMeta", (EntityVO) paramCloneVO);
			}
		}
		MetasGestaoIndicadoresHelper.validarDuplicidadeNomesParametros(paramVO.asBigDecimal("NUMET"),
				paramVO.asString("NOMEPAR"));
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO paramVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO metaBaseVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores",
				new Object[] { paramVO.asBigDecimal("NUMET") });
		if (metaBaseVO.asBigDecimal("CODINSTQUEBRA") != null) {
			// The EXISTS subquery keeps parameters whose NUMET is a NUMETQUEBRA linked to this
			// base NUMET and whose NOMEPAR equals the deleted name.
			Collection<DynamicVO> parametros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ParametroMeta",
					"EXISTS(SELECT 1 FROM TMIQUEL quel WHERE quel.NUMETQUEBRA = this.NUMET AND quel.NUMETBASE = ?) AND this.NOMEPAR = ?",
					new Object[] { paramVO.asBigDecimal("NUMET"), paramVO.asString("NOMEPAR") }));
			for (DynamicVO parametroMetaVO : parametros) {
				// Each match is removed by its own NUMET plus the name, so only the copy in that
				// break meta goes.
				dwfEntityFacade.removeByCriteria(new FinderWrapper("ParametroMeta",
						"this.NUMET = ? and this.NOMEPAR = ?",
						new Object[] { parametroMetaVO.asBigDecimal("NUMET"), paramVO.asString("NOMEPAR") }));
			}
		}
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO paramVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO metaBaseVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores",
				new Object[] { paramVO.asBigDecimal("NUMET") });
		if (metaBaseVO.asBigDecimal("CODINSTQUEBRA") != null) {
			// Entities rather than VOs are loaded so that setValueObject can write the changes
			// back.
			Collection<PersistentLocalEntity> parametros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
					"ParametroMeta",
					"EXISTS(SELECT 1 FROM TMIQUEL quel WHERE quel.NUMETQUEBRA = this.NUMET AND quel.NUMETBASE = ?) AND this.NOMEPAR = ?",
					new Object[] { paramVO.asBigDecimal("NUMET"), paramVO.asString("NOMEPAR") }));
			for (PersistentLocalEntity parametroEntity : parametros) {
				DynamicVO parametroMetaVO = (DynamicVO) parametroEntity.getValueObject();
				// Only fields changed on the base row are copied, so other values in the break
				// copies stay as they are. The copies are matched on paramVO's current NOMEPAR.
				for (String modField : event.getModifingFields().keySet()) {
					parametroMetaVO.setProperty(modField, paramVO.getProperty(modField));
				}
				parametroEntity.setValueObject((EntityVO) parametroMetaVO);
			}
		}
	}
}
