/*
 * Manages scheduler records for bank remittance files. Before insert and update it fills in the
 * user and the change time, checks the day offsets and the generation interval, and strips line
 * breaks from the file name. After each insert, update or delete it queues a refresh of the
 * embedded AGENDADOR_REMESSA job through the transaction manager.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EmbeddedJobID;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class AgendadorRemessaBancariaListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO agendadorVO = (DynamicVO) event.getVo();
		// On insert, CODUSU and DHALTER are filled only when absent, so values supplied by the
		// caller are kept.
		if (agendadorVO.getProperty("CODUSU") == null) {
			agendadorVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		}
		if (agendadorVO.getProperty("DHALTER") == null) {
			agendadorVO.setProperty("DHALTER", TimeUtils.getNow());
		}
		validarAgendamento(agendadorVO);
		ajustarNomeArquivo(agendadorVO);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		refreshJob();
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO agendadorVO = (DynamicVO) event.getVo();
		// On update, the user and the time are always overwritten with the current ones.
		agendadorVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		agendadorVO.setProperty("DHALTER", TimeUtils.getNow());
		validarAgendamento(agendadorVO);

		ModifingFields modifingFields = event.getModifingFields();
		// The file name is cleaned only when NOMEARQ is among the modified fields.
		if (modifingFields.isModifing("NOMEARQ")) {
			modifingFields.setReavaliate(true);

			ajustarNomeArquivo(agendadorVO);
		}
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		refreshJob();
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		refreshJob();
	}

	private void ajustarNomeArquivo(DynamicVO agendadorVO) throws Exception {
		String nomeArq = StringUtils.getEmptyAsNull(agendadorVO.asString("NOMEARQ"));
		if (nomeArq != null) {
			// CR and LF are removed anywhere in the name. For example, "rem\r\n.txt" becomes
			// "rem.txt", and an empty name is stored as null.
			nomeArq = StringUtils.replaceAll(nomeArq, "\n", "");
			nomeArq = StringUtils.replaceAll(nomeArq, "\r", "");
		}
		agendadorVO.setProperty("NOMEARQ", nomeArq);
	}

	private void validarAgendamento(DynamicVO vo) throws Exception {
		int perIni = vo.asInt("DIASPERINI");
		int perFim = vo.asInt("DIASPERFIM");

		// Zero is allowed for both day offsets, but any negative value is rejected.
		if (perIni < 0 || perFim < 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05483",
					new Exception("Não é permitido informar valor negativo para os campos "
							+ "de filtro 'Data atual (-)' e 'Data atual (+)'."));
		}

		int intervalGeracao = vo.asInt("INTERVALGERARQ");
		// The generation interval must be at least 1. Zero or a negative value raises CORE_E05484.
		if (intervalGeracao <= 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05484",
					new Exception("Não é permitido informar valor menor ou igual a zero para o 'Intevalo de geração'"));
		}
	}

	private void refreshJob() throws Exception {
		// The refresh is handed to TXManagerUtil.addOnSucessListener instead of running right
		// away, so it takes place through that transaction listener.
		TXManagerUtil.addOnSucessListener(new Runnable() {
			@Override
			public void run() {
				ScheduledActionsUtils
						.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID.AGENDADOR_REMESSA.intValue()));
			}
		});
	}
}
