package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

/**
 * Validates and normalizes bank remittance schedules before they are saved. Any exception thrown
 * here aborts the save.
 */
public class AgendadorRemessaBancariaListener extends PersistenceEventAdapter {

	public AgendadorRemessaBancariaListener() {
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO agendadorVO = (DynamicVO) event.getVo();
		
		// Se não foi informado usuário, utilizar o usuário logado.
		if (agendadorVO.getProperty("CODUSU") == null) {
			agendadorVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		}

		// DHALTER preenchida automaticamente.
		if (agendadorVO.getProperty("DHALTER") == null) {
			agendadorVO.setProperty("DHALTER", TimeUtils.getNow());
		}

		validarAgendamento(agendadorVO);
		// Runs after validation, so a rejected record never has its name rewritten.
		ajustarNomeArquivo(agendadorVO);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO agendadorVO = (DynamicVO) event.getVo();
		
		// Sempre registra o usuário logado e a data/hora da alteração.
		agendadorVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		// Unlike insert, update always overwrites CODUSU and DHALTER, even when the caller
		// supplied them.
		agendadorVO.setProperty("DHALTER", TimeUtils.getNow());

		validarAgendamento(agendadorVO);
		ModifingFields modifingFields = event.getModifingFields();
		
		// Ajusta nome do arquivo se tiver sido alterado.
		if (modifingFields.isModifing("NOMEARQ")) {
			// Set before the name is rewritten, since NOMEARQ is changed here after the user's
			// edit.
			modifingFields.setReavaliate(true);
			ajustarNomeArquivo(agendadorVO);
		}
	}

	/**
	 * Remove quebras de linha do nome do arquivo do agendamento.
	 */
	private void ajustarNomeArquivo(DynamicVO agendadorVO) throws Exception {
		// An empty name is stored as null. CR and LF are removed separately, so "\r\n" and a lone
		// "\r" both vanish: "rem\r\n01.txt" becomes "rem01.txt".
		String nomeArq = StringUtils.getEmptyAsNull(agendadorVO.asString("NOMEARQ"));
		if (nomeArq != null) {
			nomeArq = StringUtils.replaceAll(nomeArq, "\n", "");
			nomeArq = StringUtils.replaceAll(nomeArq, "\r", "");
		}
		
		agendadorVO.setProperty("NOMEARQ", nomeArq);
	}

	private void validarAgendamento(DynamicVO vo) throws Exception {
		// Não permitir valores menores que zero para dias de agendamento.
		int perIni = vo.asInt("DIASPERINI");
		int perFim = vo.asInt("DIASPERFIM");
		
		if (perIni < 0 || perFim < 0) {
			throw new Exception("Não é permitido informar valor negativo para os campos de filtro " +
				"'Data atual (-)' e 'Data atual (+)'.");
		}
		
		// Não permitir zero ou negativo para o intervalo de geração de arquivo.
		int intervalGeracao = vo.asInt("INTERVALGERARQ");
		// Zero counts as invalid, so the interval must be at least 1.
		if (intervalGeracao <= 0) {
			throw new Exception("Não é permitido informar valor menor ou igual a zero para o 'Intevalo de geração'");
		}
	}
}
