/*
 * Persistence listener for financial-change occurrence rows (table TGFOAF, keyed by NUCRAF and
 * SEQUENCIA). Before insert and update it rejects a second row with the same NOMECAMPO under one
 * NUCRAF. After an insert made by a record copy, it duplicates the source row's
 * PermissoesPorOcorrencia children onto the new key. It also maintains open
 * RegistroAlteracaoFinanceiro records: STATUS 'A', TIPO 'A', no NUREMESSA, and a financial entry
 * whose CODCTABCOINT belongs to this NUCRAF. A change of OCORRENCIA moves those records to the new
 * value, while a change of NOMECAMPO or a delete removes them.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class OcorrAlteracaoFinanceiroListener extends PersistenceEventAdapter {

	/**
	 * Ao copiar um registro, duplica para o novo registro as permissões por ocorrência do registro de origem
	 */
	@Override
	public void afterInsert(PersistenceEvent event)	throws Exception {

		// Só pode entrar aqui quando a propriedade estiver preenchida
		if(JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
			// The source key comes from session properties set by the copy operation, and the
			// oaf-specific SEQUENCIA takes precedence over the generic pk one.
			BigDecimal nuCrafOrigem 	= JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:NUCRAF");
			BigDecimal sequenciaOrigem 	= JapeSession.getPropertyAsBigDecimal("copied.record.oaf.SEQUENCIA");
			if(sequenciaOrigem == null) {
				sequenciaOrigem 	= JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:SEQUENCIA");
			}
			
			BigDecimal nuCrafDest		= ((DynamicVO)event.getVo()).asBigDecimal("NUCRAF");
			BigDecimal sequenciaDest	= ((DynamicVO)event.getVo()).asBigDecimal("SEQUENCIA");
		
			// Only the source NUCRAF and the destination SEQUENCIA are checked here, so
			// sequenciaOrigem can still be null when the source is looked up.
			if(nuCrafOrigem != null && sequenciaDest != null) {
				duplicaRelacionamento("PermissoesPorOcorrencia", nuCrafOrigem, sequenciaOrigem, nuCrafDest, sequenciaDest);
			}
		}
	}
	
	private void duplicaRelacionamento(String entityName, BigDecimal nuCrafOrigem, BigDecimal sequenciaOrigem, BigDecimal nuCrafDest, BigDecimal sequenciaDest) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		// Loads the source row and reads the related collection named by entityName from it.
		DynamicVO crafVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("OcorrAlteracaoFinanceiro", new Object[]{nuCrafOrigem, sequenciaOrigem});

		Collection<EntityVO> destino = (Collection) crafVO.asCollection(entityName);
		// Each child has its references cleared and is re-keyed to the destination, so
		// createEntity inserts a new row instead of touching the source child.
		for (EntityVO destinoVO : destino) {
			((DynamicVO)destinoVO).clearReferences();
			((DynamicVO)destinoVO).setProperty("NUCRAF", nuCrafDest);
			((DynamicVO)destinoVO).setProperty("SEQUENCIA", sequenciaDest);
			dwfFacade.createEntity(entityName, destinoVO);
		}
	}

	private void validarSingularidade(DynamicVO vo) throws Exception {
		// Counts other rows with the same NOMECAMPO in this NUCRAF, excluding the row's own
		// SEQUENCIA, and a null count becomes zero. For example, with SEQUENCIA 1 holding field X,
		// inserting SEQUENCIA 2 with X gives a count of 1 and fails. Updating SEQUENCIA 1 itself
		// gives 0 and passes.
		BigDecimal count = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(1)", "TGFOAF", "NOMECAMPO=? AND NUCRAF = ? AND SEQUENCIA <> ?", new Object[]{vo.asString("NOMECAMPO"), vo.asBigDecimal("NUCRAF") , vo.asBigDecimal("SEQUENCIA")}));
		if(count.intValue() > 0)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06675",  new Exception("Só pode ser cadastrada 1 Ocorrência para cada Campo."));
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarSingularidade(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		validarSingularidade(vo);

		// Open records are matched by the old NOMECAMPO and old OCORRENCIA, and then get the new
		// OCORRENCIA.
		if (modifingFields.isModifingAny("OCORRENCIA")) {
			StringBuffer criteria = new StringBuffer();
			criteria.append(" this.CAMPO = ? ");
			criteria.append(" AND this.STATUS='A' ");
			criteria.append(" AND this.NUREMESSA IS NULL ");
			criteria.append(" AND this.OCORRENCIA = ? ");
			criteria.append(" AND this.TIPO = 'A' ");
			criteria.append(" AND EXISTS(SELECT 1 FROM TGFFIN F, TGFCRAF C ");
			criteria.append("            WHERE this.NUFIN = F.NUFIN AND ");
			criteria.append("                  F.CODCTABCOINT = C.CODCTABCOINT AND");
			criteria.append("                  C.NUCRAF = ? )");

			FinderWrapper finder = new FinderWrapper(
					"RegistroAlteracaoFinanceiro", criteria.toString(),
					new Object[] { modifingFields.getOldValue("NOMECAMPO"),
							modifingFields.getOldValue("OCORRENCIA"), vo.asBigDecimal("NUCRAF") });

			for (PersistentLocalEntity rafEntity : (Collection<PersistentLocalEntity>) dwfFacade.findByDynamicFinder(finder)) {
				DynamicVO rafVO = (DynamicVO) rafEntity.getValueObject();
				rafVO.setProperty("OCORRENCIA", modifingFields.getNewValue("OCORRENCIA"));
				rafEntity.setValueObject(rafVO);
			}
		}
		// This runs after the OCORRENCIA update. deleteRAF matches on the VO's current OCORRENCIA,
		// so when both fields change, the records just moved are also removed.
		if (modifingFields.isModifingAny("NOMECAMPO")) {
			deleteRAF(event, modifingFields.getOldValue("NOMECAMPO").toString());
		}
		
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The criteria filter on NUCRAF only, so permissions of every SEQUENCIA under that NUCRAF
		// are removed.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("PermissoesPorOcorrencia", "this.NUCRAF = ?", new Object[]{vo.getProperty("NUCRAF")}));

		deleteRAF(event, vo.asString("NOMECAMPO"));
	}

	/**
	 * The field name is passed in because the update path must use the old NOMECAMPO. OCORRENCIA
	 * and NUCRAF come from the event's current VO.
	 */
	private void deleteRAF(PersistenceEvent event, String campo) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		StringBuffer criteria = new StringBuffer("");
		criteria.append(" this.CAMPO = ? ");
		criteria.append(" AND this.STATUS='A' ");
		criteria.append(" AND this.NUREMESSA IS NULL ");
		criteria.append(" AND this.OCORRENCIA = ? ");
		criteria.append(" AND this.TIPO = 'A' ");
		criteria.append(" AND EXISTS(SELECT 1 FROM TGFFIN F, TGFCRAF C ");
		criteria.append("            WHERE this.NUFIN = F.NUFIN AND ");
		criteria.append("                  F.CODCTABCOINT = C.CODCTABCOINT AND");
		criteria.append("                  C.NUCRAF = ? )");

		dwfEntityFacade.removeByCriteria(
                new FinderWrapper("RegistroAlteracaoFinanceiro", criteria.toString(),
						new Object[]{campo, vo.asString("OCORRENCIA"), vo.asBigDecimal("NUCRAF")}));
	}

}
