/*
 * Enforces one remittance-occurrence configuration per bank account (CODCTABCOINT) and keeps the
 * MONIOCOREM flag of that account's financial records in step with it. Insert rejects a duplicate
 * account and then turns monitoring on, and delete removes the dependent permission and occurrence
 * rows and turns it off. On update, a changed account moves monitoring from the old account to the
 * new one. Otherwise changed OCORRENCIA_ENTRADA or OCORRENCIA_BAIXA codes are pushed to pending
 * RegistroAlteracaoFinanceiro rows. After an insert made by a record copy, the source
 * configuration's OcorrAlteracaoFinanceiro children are duplicated under the new NUCRAF.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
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

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class ConfRegAlteracaoFinanceiroListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// The count comes back as a BigDecimal through the event's own JDBC connection, so a
		// single existing row (count 1) is enough to raise CORE_E05503.
		boolean jaExisteCrafDestaConta = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFCRAF",
				"CODCTABCOINT=?", new Object[] { vo.asBigDecimal("CODCTABCOINT") }, event.getJdbcWrapper()))
				.intValue() > 0;
		if (jaExisteCrafDestaConta)
			throw SKError.registry(TSLevel.ERROR, "CORE_E05503", new Exception(
					"Já existe Configuração de Ocorrências de Remessa para esta conta e só é permitido uma configuração por conta."));

		// Runs only once the duplicate check has passed.
		updateMONIOCOREM(vo.asBigDecimal("CODCTABCOINT"), true);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		// When the account changes, the else branch is skipped, so occurrence codes changed in the
		// same update are not propagated. Old-account records get "N" and new-account receivables
		// get "S".
		if (modifingFields.isModifingAny("CODCTABCOINT")) {
			updateMONIOCOREM((BigDecimal) modifingFields.getOldValue("CODCTABCOINT"), false);
			updateMONIOCOREM((BigDecimal) modifingFields.getNewValue("CODCTABCOINT"), true);
		} else {
			if (modifingFields.isModifingAny("OCORRENCIA_ENTRADA")) {
				// "E" and "B" are the TIPO values matched by the finder filter for entry and
				// write-off occurrences.
				atualizarOcorrencias("OCORRENCIA_ENTRADA", "E", modifingFields);
			}

			if (modifingFields.isModifingAny("OCORRENCIA_BAIXA"))
				atualizarOcorrencias("OCORRENCIA_BAIXA", "B", modifingFields);
		}

	}

	private void atualizarOcorrencias(String ocorrencia, String tipoOcorrencia, ModifingFields modifingFields)
			throws Exception {
		// A null old code means no pending record can hold it, so nothing is searched or checked.
		if (modifingFields.getOldValue(ocorrencia) != null) {
			// This method is only reached when CODCTABCOINT is not being modified.
			BigDecimal conta = (BigDecimal) modifingFields.getOldValue("CODCTABCOINT");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Matches records with STATUS 'A' that are not yet in a remittance (NUREMESSA null),
			// carry the old code and type, and whose financial record belongs to the account.
			String filtro = "this.STATUS = 'A' AND this.NUREMESSA IS NULL AND this.OCORRENCIA = ? AND this.TIPO = ? AND EXISTS (SELECT 1 FROM TGFFIN F WHERE this.NUFIN = F.NUFIN AND F.CODCTABCOINT = ?)";
			Collection<PersistentLocalEntity> ocorrencias = dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper("RegistroAlteracaoFinanceiro", filtro,
							new Object[] { modifingFields.getOldValue(ocorrencia).toString(), tipoOcorrencia, conta }));
			Iterator iterator = ocorrencias.iterator();
			while (iterator.hasNext()) {
				PersistentLocalEntity persistOcorrencias = (PersistentLocalEntity) iterator.next();
				// Clearing the field fails on the first matching record; with no matches, clearing
				// is allowed.
				if (modifingFields.getNewValue(ocorrencia) == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05504",
							new Exception(
									"Existem registros de alteração de financeiro já lançados com esta Ocorrência, portanto, não é possivel limpar o campo."));
				} else {
					DynamicVO ocorrenciaRemessaVO = (DynamicVO) persistOcorrencias.getValueObject();
					ocorrenciaRemessaVO.setProperty("OCORRENCIA", modifingFields.getNewValue(ocorrencia).toString());
					persistOcorrencias.setValueObject(ocorrenciaRemessaVO);
				}
			}
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Deletion is blocked only when the linked account has an IDAPIBANCO and STATUSAPI is "S";
		// a missing account relation lets it proceed.
		if (vo.asDymamicVO("ContaBancaria") != null && vo.asDymamicVO("ContaBancaria").asBigDecimal("IDAPIBANCO") != null
				&& "S".equals(vo.asDymamicVO("ContaBancaria").asString("STATUSAPI")))
			throw SKError.registry(TSLevel.ERROR, "CORE_E01088", new PersistenceException(
					" Não é possível realizar a exclusão do registro selecionado pois esta conta está credenciada para emissão de boletos via API"));

		// Both child entities are removed by NUCRAF before the configuration row itself is
		// deleted.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("PermissoesPorOcorrencia", "this.NUCRAF = ?",
				new Object[] { vo.getProperty("NUCRAF") }));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("OcorrAlteracaoFinanceiro", "this.NUCRAF = ?",
				new Object[] { vo.getProperty("NUCRAF") }));

		updateMONIOCOREM(vo.asBigDecimal("CODCTABCOINT"), false);
	}

	/**
	 * Only records with a non-null MONIOCOREM and non-zero RECDESP are touched. The flag becomes
	 * "S" only when monitorar is true and RECDESP is positive, so with monitorar true RECDESP 1
	 * gives "S" and -1 gives "N".
	 */
	private void updateMONIOCOREM(BigDecimal conta, boolean monitorar) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("Financeiro", "this.CODCTABCOINT = ? AND MONIOCOREM IS NOT NULL AND RECDESP <> 0",
						new Object[] { conta }));
		Iterator iterator = financeiros.iterator();
		while (iterator.hasNext()) {
			PersistentLocalEntity persistFinanceiros = (PersistentLocalEntity) iterator.next();
			DynamicVO finVO = (DynamicVO) persistFinanceiros.getValueObject();
			finVO.setProperty("MONIOCOREM",
					(monitorar && finVO.asInt("RECDESP") > 0) ? (Object) "S" : (Object) "N");
			persistFinanceiros.setValueObject(finVO);
		}
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		// The copy operation sets these session properties; without a source NUCRAF nothing is
		// duplicated.
		if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
			BigDecimal nuCrafOrigem = JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:NUCRAF");
			BigDecimal nuCrafDest = ((DynamicVO) event.getVo()).asBigDecimal("NUCRAF");
			if (nuCrafOrigem != null)
				duplicaRelacionamento("OcorrAlteracaoFinanceiro", nuCrafOrigem, nuCrafDest);
		}
	}

	/**
	 * Loads the source configuration by primary key and re-creates each child under nuCrafDest
	 * after clearing its references. The session property is overwritten on every pass, so it
	 * holds the current child's SEQUENCIA when that child is created.
	 */
	private void duplicaRelacionamento(String entityName, BigDecimal nuCrafOrigem, BigDecimal nuCrafDest)
			throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO crafVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfRegAlteracaoFinanceiro",
				new Object[] { nuCrafOrigem });
		Collection<EntityVO> destino = (Collection) crafVO.asCollection(entityName);
		for (EntityVO destinoVO : destino) {
			JapeSession.putProperty("copied.record.oaf.SEQUENCIA",
					((DynamicVO) destinoVO).getProperty("SEQUENCIA"));
			((DynamicVO) destinoVO).clearReferences();
			((DynamicVO) destinoVO).setProperty("NUCRAF", (Object) nuCrafDest);
			dwfFacade.createEntity(entityName, (EntityVO) destinoVO);
		}
	}
}
