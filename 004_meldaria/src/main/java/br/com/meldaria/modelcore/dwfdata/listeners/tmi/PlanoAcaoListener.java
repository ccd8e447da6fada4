/*
 * Validates action plans (CODPLA) before they are stored or removed, and keeps their single
 * PlanoAcaoMeta link to a meta. A plan needs a planned start no later than its planned end. A plan
 * tied to a meta (NUMET) must also name an exercise (CODEXE). Insert adds the link. An update of
 * NUMET swaps or drops it through addPlanoAcaoMeta and removePlanoAcaoMeta. Delete is refused when
 * the plan's NUMOS points to an existing OrdemServico.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import javax.ejb.FinderException;

public class PlanoAcaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Equal start and end pass. The check fails only when the start is strictly later.
		if (vo.asTimestamp("DTINIPREVISTO").getTime() > vo.asTimestamp("DTFIMPREVISTO").getTime()) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04150",
					new PersistenceException("\"Início previsto\" não pode ser maior que \"Fim previsto\""));
		}
		// A plan without NUMET is stored without any PlanoAcaoMeta link.
		if (vo.asBigDecimal("NUMET") != null) {
			if (vo.asBigDecimal("CODEXE") == null) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04151",
						new PersistenceException("Informe o Exercício"));
			}
			addPlanoAcaoMeta(vo);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		// Only the first matching branch runs. When the dates change in the same update as NUMET
		// or CODEXE, only the date rule is applied and the link is left as it was.
		if (modFields.isModifingAny("DTINIPREVISTO,DTFIMPREVISTO")) {
			if (vo.asTimestamp("DTINIPREVISTO").getTime() > vo.asTimestamp("DTFIMPREVISTO").getTime()) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04153",
						new PersistenceException("\"Início previsto\" não pode ser maior que \"Fim previsto\""));
			}
		} else if (modFields.isModifing("NUMET")) {
			if (vo.asBigDecimal("NUMET") != null) {
				if (vo.asBigDecimal("CODEXE") == null) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04152",
							new PersistenceException("Informe o Exercício"));
				}
				// The old link is dropped only if the plan had a meta, and then the new one is
				// added. Moving plan 3 from meta 5 to meta 7 deletes link (3,5) and creates link
				// (3,7).
				DynamicVO oldVO = (DynamicVO) event.getOldVO();
				if (oldVO.asBigDecimal("NUMET") != null) {
					removePlanoAcaoMeta(oldVO);
				}
				addPlanoAcaoMeta(vo);
			} else {
				// When NUMET is cleared the old VO is used, since only it still holds the meta
				// whose link must be removed.
				removePlanoAcaoMeta((DynamicVO) event.getOldVO());
			}
		} else if (modFields.isModifing("CODEXE")) {
			// CODEXE may be cleared only while the plan has no meta.
			if (vo.asBigDecimal("CODEXE") == null && vo.asBigDecimal("NUMET") != null) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04152",
						new PersistenceException("Informe o Exercício"));
			}
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// A found OS raises CORE_E04154. A FinderException, meaning the OS number no longer
		// exists, is swallowed and the delete goes on.
		if (vo.asBigDecimal("NUMOS") != null) {
			try {
				DynamicVO osVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
						"OrdemServico", new Object[] { vo.asBigDecimal("NUMOS") });
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04154",
						new Exception("O plano de ação " + vo.asBigDecimal("CODPLA")
								+ " não pode ser excluído porque está relacionado à OS " + osVO.asBigDecimal("NUMOS")
								+ "."));
			} catch (FinderException e) {
			}
		}
	}

	public void addPlanoAcaoMeta(DynamicVO vo) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		// Starting from the default instance gives the link's other fields their defaults. Only
		// the plan and meta keys are set.
		DynamicVO planoMetaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("PlanoAcaoMeta");
		planoMetaVO.setProperty("CODPLA", vo.asBigDecimal("CODPLA"));
		planoMetaVO.setProperty("NUMET", vo.asBigDecimal("NUMET"));
		entityFacade.createEntity("PlanoAcaoMeta", (EntityVO) planoMetaVO);
	}

	public void removePlanoAcaoMeta(DynamicVO vo) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		// Deletes by the pair, so the plan's links to other metas stay.
		entityFacade.removeByCriteria(new FinderWrapper("PlanoAcaoMeta", "this.CODPLA = ? AND this.NUMET = ?",
				new Object[] { vo.asBigDecimal("CODPLA"), vo.asBigDecimal("NUMET") }));
	}
}
