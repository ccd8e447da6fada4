/*
 * Keeps a single remittance-occurrence configuration per bank account, and keeps related financial
 * records in step with it. Insert enforces uniqueness of the account and then marks the account's
 * financial records as monitored. Update either moves that marking to a new account or rewrites
 * pending alteration records when an occurrence code changes. Delete removes the child rows and
 * unmarks the account. After a copy-insert, the source configuration's occurrence rows are
 * duplicated under the new key.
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

import java.math.BigDecimal;
import java.util.Collection;

public class ConfRegAlteracaoFinanceiroListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// COUNT(1) over TGFCRAF for the same account comes back as a BigDecimal. Any value above
		// zero means a configuration already exists.
		boolean jaExisteCrafDestaConta = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", 
				"TGFCRAF", "CODCTABCOINT=?", new Object[] { vo.asBigDecimal("CODCTABCOINT") }, event.getJdbcWrapper())).intValue() > 0;

		if (jaExisteCrafDestaConta) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05503", new Exception("Já existe Configuração de Ocorrências de Remessa para esta conta e só é permitido uma configuração por conta."));
		}

		// The account's financial records are flagged only after the uniqueness check passes.
		updateMONIOCOREM(vo.asBigDecimal("CODCTABCOINT"), true);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		// When the account changes, records of the old account are set to 'N' and those of the new
		// account to 'S'. Occurrence-code changes made in the same update are not propagated in
		// this branch.
		if (modifingFields.isModifingAny("CODCTABCOINT")) {
			updateMONIOCOREM((BigDecimal) modifingFields.getOldValue("CODCTABCOINT"), false);
			updateMONIOCOREM((BigDecimal) modifingFields.getNewValue("CODCTABCOINT"), true);
		} else {
			// Each occurrence field is handled with its own type code, "E" or "B", which filters
			// which alteration records are touched.
			if (modifingFields.isModifingAny("OCORRENCIA_ENTRADA")) {
				atualizarOcorrencias("OCORRENCIA_ENTRADA", "E", modifingFields);
			}

			if (modifingFields.isModifingAny("OCORRENCIA_BAIXA")) {
				atualizarOcorrencias("OCORRENCIA_BAIXA", "B", modifingFields);
			}
		}
	}

	/**
	 * Acts only if the field previously held a value. It finds active (STATUS 'A') alteration
	 * records not yet in a remittance, carrying the old code and the given type, whose financial
	 * record belongs to the account, and rewrites each one to the new code. For example, old 02
	 * and new 05 turns every match into 05. Clearing the field throws only if at least one match
	 * exists.
	 */
	private void atualizarOcorrencias(String ocorrencia, String tipoOcorrencia, ModifingFields modifingFields) throws Exception {
		if (modifingFields.getOldValue(ocorrencia) != null) {
			BigDecimal conta = (BigDecimal) modifingFields.getOldValue("CODCTABCOINT");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			String filtro = "this.STATUS = 'A' AND this.NUREMESSA IS NULL AND this.OCORRENCIA = ? AND this.TIPO = ? AND EXISTS (SELECT 1 FROM TGFFIN F WHERE this.NUFIN = F.NUFIN AND F.CODCTABCOINT = ?)";

			Collection ocorrencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RegistroAlteracaoFinanceiro", 
					filtro, 
					new Object[] { modifingFields.getOldValue(ocorrencia).toString(), tipoOcorrencia, conta }));

			for (PersistentLocalEntity persistOcorrencias : (Collection<PersistentLocalEntity>) ocorrencias) {
				if (modifingFields.getNewValue(ocorrencia) == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05504", new Exception("Existem registros de alteração de financeiro já lançados com esta Ocorrência, portanto, não é possivel limpar o campo."));
				}

				DynamicVO ocorrenciaRemessaVO = (DynamicVO) persistOcorrencias.getValueObject();
				// Codes are compared and stored as strings, hence toString on both the old and new
				// values.
				ocorrenciaRemessaVO.setProperty("OCORRENCIA", modifingFields.getNewValue(ocorrencia).toString());
				persistOcorrencias.setValueObject(ocorrenciaRemessaVO);
			}
		}
	}

	/**
	 * Child rows keyed by NUCRAF are removed before the configuration itself, and then the
	 * account's financial records are unflagged.
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		dwfEntityFacade.removeByCriteria(new FinderWrapper("PermissoesPorOcorrencia", "this.NUCRAF = ?", 
				new Object[] { vo.getProperty("NUCRAF") }));

		dwfEntityFacade.removeByCriteria(new FinderWrapper("OcorrAlteracaoFinanceiro", "this.NUCRAF = ?", 
				new Object[] { vo.getProperty("NUCRAF") }));

		updateMONIOCOREM(vo.asBigDecimal("CODCTABCOINT"), false);
	}

	/**
	 * Only the account's financial records whose MONIOCOREM is already non-null and whose RECDESP
	 * is non-zero are updated, to 'S' or 'N'. Records with a null MONIOCOREM keep their null
	 * value.
	 */
	private void updateMONIOCOREM(BigDecimal conta, boolean monitorar) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", 
				"this.CODCTABCOINT = ? AND MONIOCOREM IS NOT NULL AND RECDESP <> 0", 
				new Object[] { conta }));

		for (PersistentLocalEntity persistFinanceiros : (Collection<PersistentLocalEntity>) financeiros) {
			DynamicVO finVO = (DynamicVO) persistFinanceiros.getValueObject();
			finVO.setProperty("MONIOCOREM", monitorar ? "S" : "N");
			persistFinanceiros.setValueObject(finVO);
		}
	}

	/**
	 * Runs after the insert, so the new NUCRAF is available as the destination key. It acts only
	 * when the session marks the insert as a record copy.
	 */
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
			BigDecimal nuCrafOrigem = JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:NUCRAF");
			BigDecimal nuCrafDest = ((DynamicVO) event.getVo()).asBigDecimal("NUCRAF");

			// Without a source key in the session, nothing is duplicated.
			if (nuCrafOrigem != null) {
				duplicaRelacionamento("OcorrAlteracaoFinanceiro", nuCrafOrigem, nuCrafDest);
			}
		}
	}

	/**
	 * Loads the source configuration and its related collection named entityName. Each row is
	 * detached with clearReferences, reassigned to the new NUCRAF and created as a new entity. The
	 * source row's SEQUENCIA is put into the session property before each create, overwriting the
	 * previous value.
	 */
	private void duplicaRelacionamento(String entityName, BigDecimal nuCrafOrigem, BigDecimal nuCrafDest) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO crafVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfRegAlteracaoFinanceiro", 
				new Object[] { nuCrafOrigem });

		Collection<EntityVO> destino = crafVO.asCollection(entityName);

		for (EntityVO destinoVO : destino) {
			JapeSession.putProperty("copied.record.oaf.SEQUENCIA", ((DynamicVO) destinoVO).getProperty("SEQUENCIA"));

			((DynamicVO) destinoVO).clearReferences();
			((DynamicVO) destinoVO).setProperty("NUCRAF", nuCrafDest);
			dwfFacade.createEntity(entityName, (EntityVO) destinoVO);
		}
	}
}
