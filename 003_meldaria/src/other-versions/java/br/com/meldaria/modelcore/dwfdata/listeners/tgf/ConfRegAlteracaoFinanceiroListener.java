/*
 * Keeps the occurrence configuration (TGFCRAF) to one per bank account and in step with financial
 * records. Insert, account change and delete set MONIOCOREM to "S" or "N" on the account's
 * Financeiro rows. Changing an entry or write-off occurrence code rewrites that code on pending
 * change records. Copying a configuration copies its OcorrAlteracaoFinanceiro children to the new
 * key.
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

import java.math.BigDecimal;
import java.util.Collection;

public class ConfRegAlteracaoFinanceiroListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// Counts existing configurations with the same CODCTABCOINT; any nonzero count rejects the
		// insert before any Financeiro row is touched.
		boolean jaExisteCrafDestaConta = ((java.math.BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFCRAF", "CODCTABCOINT=?",
				new Object[] { vo.asBigDecimal("CODCTABCOINT") }, event.getJdbcWrapper())).intValue() > 0;

		if (jaExisteCrafDestaConta) {
			throw new Exception("J\u00e1 existe Configura\u00e7\u00e3o de Ocorr\u00eancias de Remessa para esta conta e s\u00f3 \u00e9 permitido uma configura\u00e7\u00e3o por conta.");
		}

		updateMONIOCOREM(vo.asBigDecimal("CODCTABCOINT"), true);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		// Moving the configuration to another account turns monitoring off on the old account's
		// rows and on for the new account's. Occurrence code changes made in the same update are
		// not carried over in this branch.
		if (modifingFields.isModifingAny("CODCTABCOINT")) {
			updateMONIOCOREM((java.math.BigDecimal) modifingFields.getOldValue("CODCTABCOINT"), false);
			updateMONIOCOREM((java.math.BigDecimal) modifingFields.getNewValue("CODCTABCOINT"), true);
		} else {
			
			// Entry codes are matched with TIPO "E" and write-off codes with "B", and both can run
			// in one update.
			if (modifingFields.isModifingAny("OCORRENCIA_ENTRADA")) {
				atualizarOcorrencias("OCORRENCIA_ENTRADA", "E", modifingFields);
			}
			if (modifingFields.isModifingAny("OCORRENCIA_BAIXA")) {
				atualizarOcorrencias("OCORRENCIA_BAIXA","B", modifingFields);
			}
		}

	}

	private void atualizarOcorrencias(String ocorrencia, String tipoOcorrencia, ModifingFields modifingFields) throws Exception {
		// A code that was empty has no records to carry over, so nothing is searched.
		if (modifingFields.getOldValue(ocorrencia) != null) {
			BigDecimal conta = (BigDecimal) modifingFields.getOldValue("CODCTABCOINT");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Only active records (STATUS 'A') that are not yet in a remittance (NUREMESSA null)
			// and whose financial title belongs to the account are affected.
			String filtro = "this.STATUS = 'A' AND this.NUREMESSA IS NULL AND this.OCORRENCIA = ? AND this.TIPO = ? AND " + "EXISTS (SELECT 1 FROM TGFFIN F WHERE this.NUFIN = F.NUFIN AND F.CODCTABCOINT = ?)";
			Collection<PersistentLocalEntity> ocorrencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RegistroAlteracaoFinanceiro", filtro,
					new Object[] { modifingFields.getOldValue(ocorrencia).toString(), tipoOcorrencia, conta }));

			for (PersistentLocalEntity persistOcorrencias : ocorrencias) {
				// Clearing the code is refused only if some matching record exists; with no
				// matches, it can be cleared. Example: changing "02" to "06" rewrites every
				// matching "02" record to "06", while changing "02" to null throws on the first
				// match.
				if (modifingFields.getNewValue(ocorrencia) == null) {
					throw new Exception("Existem registros de altera\u00e7\u00e3o de financeiro j\u00e1 lan\u00e7ados com esta Ocorr\u00eancia, portanto, n\u00e3o \u00e9 possivel limpar o campo.");
				}
				DynamicVO ocorrenciaRemessaVO = (DynamicVO) persistOcorrencias.getValueObject();
				ocorrenciaRemessaVO.setProperty("OCORRENCIA", modifingFields.getNewValue(ocorrencia).toString());
				persistOcorrencias.setValueObject((EntityVO) ocorrenciaRemessaVO);
			}
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The child permission and occurrence rows are removed by NUCRAF before monitoring is
		// turned off.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("PermissoesPorOcorrencia", "this.NUCRAF = ?", new Object[] { vo.getProperty("NUCRAF") }));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("OcorrAlteracaoFinanceiro", "this.NUCRAF = ?", new Object[] { vo.getProperty("NUCRAF") }));

		updateMONIOCOREM(vo.asBigDecimal("CODCTABCOINT"), false);
	}

	private void updateMONIOCOREM(java.math.BigDecimal conta, boolean monitorar) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Rows with a null MONIOCOREM or with RECDESP 0 are left alone; the rest get "S" when
		// monitorar is true and "N" otherwise.
		Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.CODCTABCOINT = ? AND MONIOCOREM IS NOT NULL AND RECDESP <> 0",
				new Object[] { conta }));

		for (PersistentLocalEntity persistFinanceiros : financeiros) {
			DynamicVO finVO = (DynamicVO) persistFinanceiros.getValueObject();
			finVO.setProperty("MONIOCOREM", monitorar ? "S" : "N");
			persistFinanceiros.setValueObject((EntityVO) finVO);
		}
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		// Runs only during a record copy that supplies the source NUCRAF; a plain insert copies
		// nothing.
		if (JapeSession.getPropertyAsBoolean("is.copying.record",false)) {
			BigDecimal nuCrafOrigem = JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:NUCRAF");
			BigDecimal nuCrafDest = ((DynamicVO) event.getVo()).asBigDecimal("NUCRAF");
			if (nuCrafOrigem != null) {
				duplicaRelacionamento("OcorrAlteracaoFinanceiro", nuCrafOrigem, nuCrafDest);
			}
		}
		
	}

	private void duplicaRelacionamento(String entityName, BigDecimal nuCrafOrigem, BigDecimal nuCrafDest) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO crafVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfRegAlteracaoFinanceiro", new Object[] { nuCrafOrigem });
		// The source configuration's child records under the given relationship name.
		Collection<EntityVO> destino = crafVO.asCollection(entityName);
		for (EntityVO destinoVO : destino) {
			// Holds the SEQUENCIA of the child being copied while its createEntity runs, and is
			// overwritten on each pass.
			JapeSession.putProperty("copied.record.oaf.SEQUENCIA", ((DynamicVO) destinoVO).getProperty("SEQUENCIA"));
			((DynamicVO) destinoVO).clearReferences();
			((DynamicVO) destinoVO).setProperty("NUCRAF", nuCrafDest);
			dwfFacade.createEntity(entityName, destinoVO);
		}
	}

}
