/*
 * Replicates a meta's MetaExercicio records into its break metas and removes the matching
 * RealizadoMeta rows when a MetaExercicio is deleted. Insert runs the helper on the new record,
 * then clones it once per QuebraMetaLigacoes row with NUMET swapped. Delete removes the
 * RealizadoMeta rows of the deleted record. When the base meta has CODINSTQUEBRA, it also removes
 * the matching MetaExercicio and its RealizadoMeta rows in every break meta.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.MetasGestaoIndicadoresHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class MetaExercicioListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO mxeVO = (DynamicVO) event.getVo();
		// The helper runs before cloning, so any property it sets on mxeVO is carried into each
		// break meta's copy.
		MetasGestaoIndicadoresHelper.geraPrevistosMetaNoExercicio(mxeVO);
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO metaBaseVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores",
				new Object[] { mxeVO.asBigDecimal("NUMET") });
		
		/* Sera criado o exercicio para todas as quebras de meta */
		if (metaBaseVO.asBigDecimal("CODINSTQUEBRA") != null) {
			Collection<DynamicVO> quebraMetaLigacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("QuebraMetaLigacoes",
					"this.NUMETBASE = ?", new Object[] { mxeVO.asBigDecimal("NUMET") }));
			for (DynamicVO quebraLigacoesVO : quebraMetaLigacoes) {
				DynamicVO mxeCloneVO = mxeVO.buildClone();
				mxeCloneVO.setProperty("NUMET", quebraLigacoesVO.asBigDecimal("NUMETQUEBRA"));
				dwfEntityFacade.createEntity("MetaExercicio", (EntityVO) mxeCloneVO);
			}
		}

	}
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO mxeVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// RealizadoMeta rows are matched by the pair NUMET and CODEXE, so only those of the
		// deleted record are removed.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("RealizadoMeta", "this.NUMET = ? and this.CODEXE = ?",
				new Object[] { mxeVO.asBigDecimal("NUMET"), mxeVO.asBigDecimal("CODEXE") }));
		DynamicVO metaBaseVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores",
				new Object[] { mxeVO.asBigDecimal("NUMET") });
		
		/* Sera excluido o exercicio e seus realizados em todas as quebras de meta */
		if (metaBaseVO.asBigDecimal("CODINSTQUEBRA") != null) {
			// Selects break-meta records with the same CODEXE, found through TMIQUEL links whose
			// NUMETBASE is this meta.
			Collection<DynamicVO> exercicios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("MetaExercicio",
					"EXISTS(SELECT 1 FROM TMIQUEL quel WHERE quel.NUMETQUEBRA = this.NUMET AND quel.NUMETBASE = ?) AND this.CODEXE = ?",
					new Object[] { mxeVO.asBigDecimal("NUMET"), mxeVO.asBigDecimal("CODEXE") }));
			for (DynamicVO exercicioVO: exercicios) {
				// Each break record is deleted by its own NUMET and CODEXE, followed by its
				// RealizadoMeta rows.
				dwfEntityFacade.removeByCriteria(new FinderWrapper("MetaExercicio", "this.NUMET = ? and this.CODEXE = ?",
						new Object[] { exercicioVO.asBigDecimal("NUMET"), exercicioVO.asBigDecimal("CODEXE") }));
				dwfEntityFacade.removeByCriteria(new FinderWrapper("RealizadoMeta", "this.NUMET = ? and this.CODEXE = ?",
						new Object[] { exercicioVO.asBigDecimal("NUMET"), exercicioVO.asBigDecimal("CODEXE") }));
			}	
		}
	}
	
	
}
