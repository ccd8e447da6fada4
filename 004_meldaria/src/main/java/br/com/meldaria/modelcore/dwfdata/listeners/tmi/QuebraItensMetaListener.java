/*
 * Turns each break item of a base meta (QuebraItensMeta) into a break meta of its own. Insert
 * clones the base MetaGestaoIndicadores row and copies its FaixaFarol, MetaExercicio and
 * ParametroMeta children onto the clone. It records the base-to-break mapping in
 * QuebraMetaLigacoes, which ParametroMetaListener reads, and gives every break parameter a
 * per-break copy. Delete undoes this. Update resynchronises only the clone's CODUNG. The break
 * meta is always reached through the QuebraMetaLigacoes row keyed by NUMETBASE and CODQUEBRA.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class QuebraItensMetaListener extends PersistenceEventAdapter {

	public void beforeDelete(PersistenceEvent event) throws Exception {
		PersistentLocalEntity entity = null;
		DynamicVO quebraMetaVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Parameter copies go first. The link is then read before it is removed, because its
		// NUMETQUEBRA is the only way to find the break meta to delete.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("ParametrosItemQuebraMeta",
				"this.NUMETBASE = ? AND this.CODQUEBRA = ?",
				new Object[] { quebraMetaVO.asBigDecimal("NUMETBASE"), quebraMetaVO.asBigDecimal("CODQUEBRA") }));
		// Removendo a meta de quebra
		entity = dwfEntityFacade.findEntityByPrimaryKey("QuebraMetaLigacoes",
				new Object[] { quebraMetaVO.asBigDecimal("NUMETBASE"), quebraMetaVO.asBigDecimal("CODQUEBRA") });
		// The link is looked up by its composite key of base meta and break code.
		DynamicVO quebraMetaLigacoesVO = ((DynamicVO) entity.getValueObject());
		dwfEntityFacade.removeByCriteria(new FinderWrapper("MetaGestaoIndicadores", "this.NUMET = ? ",
				new Object[] { quebraMetaLigacoesVO.asBigDecimal("NUMETQUEBRA") }));
		dwfEntityFacade
				.removeByCriteria(new FinderWrapper("QuebraMetaLigacoes", "this.NUMETBASE = ? AND this.CODQUEBRA = ? ",
						new Object[] { quebraMetaVO.asBigDecimal("NUMETBASE"), quebraMetaVO.asBigDecimal("CODQUEBRA") }));
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO quebraItemMetaVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO metaBaseVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores",
				new Object[] { quebraItemMetaVO.asBigDecimal("NUMETBASE") });
		DynamicVO cloneMetaGestao = (DynamicVO) metaBaseVO.buildClone();
		// With base description "Vendas" and break description "Norte", the clone is named "Vendas
		// (Norte)".
		String newDescription = metaBaseVO.asString("DESCRICAO") + " (" + quebraItemMetaVO.asString("AD_DESQUEBRA")
				+ ")";
		cloneMetaGestao.setProperty("NUMET", null); // resetar para pegar o próximo campo sequência correto
		cloneMetaGestao.setProperty("CODINSTQUEBRA", null);// para não gerar a quebra da quebra automaticamente
		cloneMetaGestao.setProperty("DESCRICAO", newDescription);
		// When the item gives no CODUNG, the clone keeps the base meta's value.
		if (quebraItemMetaVO.getProperty("CODUNG") != null) {
			cloneMetaGestao.setProperty("CODUNG", quebraItemMetaVO.getProperty("CODUNG"));
		}
		dwfEntityFacade.createEntity("MetaGestaoIndicadores", (EntityVO) cloneMetaGestao);
		// These calls read NUMET from cloneMetaGestao after createEntity, after it was nulled
		// above. Copied ParametroMeta rows pass through ParametroMetaListener.beforeInsert, which
		// finds CODINSTQUEBRA null on the new meta and makes no further copies.
		duplicaRelacionamento("FaixaFarol", quebraItemMetaVO.asBigDecimal("NUMETBASE"),
				cloneMetaGestao.asBigDecimal("NUMET"));
		duplicaRelacionamento("MetaExercicio", quebraItemMetaVO.asBigDecimal("NUMETBASE"),
				cloneMetaGestao.asBigDecimal("NUMET"));
		duplicaRelacionamento("ParametroMeta", quebraItemMetaVO.asBigDecimal("NUMETBASE"),
				cloneMetaGestao.asBigDecimal("NUMET"));
		// ParametroMetaListener reads this link to push later parameter inserts, deletes and
		// updates from the base meta into this break meta.
		DynamicVO quebraMetaLigacoesVO = (DynamicVO) dwfEntityFacade
				.getDefaultValueObjectInstance("QuebraMetaLigacoes");
		quebraMetaLigacoesVO.setProperty("NUMETQUEBRA", cloneMetaGestao.asBigDecimal("NUMET"));
		quebraMetaLigacoesVO.setProperty("NUMETBASE", quebraItemMetaVO.asBigDecimal("NUMETBASE"));
		quebraMetaLigacoesVO.setProperty("CODQUEBRA", quebraItemMetaVO.asBigDecimal("CODQUEBRA"));
		dwfEntityFacade.createEntity("QuebraMetaLigacoes", (EntityVO) quebraMetaLigacoesVO);
		// Insere a nova quebra em todos os parâmetros da quebra
		Collection<DynamicVO> parametrosQuebra = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
				"ParametrosDaQuebraDaMeta", "this.NUMETBASE = ?",
				new Object[] { quebraItemMetaVO.asBigDecimal("NUMETBASE") }));
		// This mirrors ParametrosDaQuebraDaMetaListener.beforeInsert from the other side: each
		// existing break parameter gets a copy with a fresh ID for the new break.
		for (DynamicVO dynamicVO : parametrosQuebra) {
			DynamicVO parItemQuebraMeta = (DynamicVO) dynamicVO.buildClone();
			parItemQuebraMeta.setProperty("ID", null);
			parItemQuebraMeta.setProperty("CODQUEBRA", quebraItemMetaVO.asBigDecimal("CODQUEBRA"));
			dwfEntityFacade.createEntity("ParametrosItemQuebraMeta", (EntityVO) parItemQuebraMeta);
		}

	}

	// Copia os registros da relação entityName da meta de origem para a meta de destino
	private void duplicaRelacionamento(String entityName, BigDecimal nuMetOrigem, BigDecimal nuMetDest)
			throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// The source meta is reloaded and its child collection named entityName is walked.
		// References are cleared and NUMET is rewritten before each create, so three FaixaFarol
		// rows of meta 10 become three rows under meta 25. An empty collection creates nothing.
		DynamicVO metVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores",
				new Object[] { nuMetOrigem });
		Collection<EntityVO> destino = (Collection) metVO.asCollection(entityName);
		for (EntityVO destinoVO : destino) {
			((DynamicVO) destinoVO).clearReferences();
			((DynamicVO) destinoVO).setProperty("NUMET", nuMetDest);
			dwfFacade.createEntity(entityName, destinoVO);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO quebraItemMetaVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Only CODUNG is synchronised on update. The link gives the break meta's number
		// (NUMETQUEBRA).
		DynamicVO quebraMetaLigacoesVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("QuebraMetaLigacoes",
				new Object[] { quebraItemMetaVO.asBigDecimal("NUMETBASE"), quebraItemMetaVO.asBigDecimal("CODQUEBRA") });
		PersistentLocalEntity metaGestaoEntity = dwfEntityFacade.findEntityByPrimaryKey("MetaGestaoIndicadores",
				new Object[] { quebraMetaLigacoesVO.asBigDecimal("NUMETQUEBRA") });
		DynamicVO metaGestao = (DynamicVO) metaGestaoEntity.getValueObject();
		// A null CODUNG on the item makes the break meta fall back to the base meta's CODUNG,
		// matching what insert leaves on the clone.
		if (quebraItemMetaVO.getProperty("CODUNG") != null) {
			metaGestao.setProperty("CODUNG", quebraItemMetaVO.getProperty("CODUNG"));
		} else {
			DynamicVO metaGestaoBase = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
					"MetaGestaoIndicadores", new Object[] { quebraMetaLigacoesVO.asBigDecimal("NUMETBASE") });
			metaGestao.setProperty("CODUNG", metaGestaoBase.getProperty("CODUNG"));
		}
		metaGestaoEntity.setValueObject((EntityVO) metaGestao);
	}
}
