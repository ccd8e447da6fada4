package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

public class OcorrenciaBancariaRetornoListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validacoes(event);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validacoes(event);
	}
	
	private void validacoes(PersistenceEvent event) throws Exception {
	//Ocorrencia Bancaria Retorno - Não pode preencher os campos 'Ocorrencia remessa' e 'Atualização remessa' sem preencher o outro.
	//Se preencher um dos dois campos, obriga o preenchimento do outro:
		DynamicVO vo = (DynamicVO)event.getVo();

		// Null counts as empty. Both blank or both filled pass; exactly one filled fails.
		String codOcoRemessa = StringUtils.getNullAsEmpty(vo.asString("CODOCOREMESSA"));
		String atualizaoRemessa = StringUtils.getNullAsEmpty(vo.asString("ATUALIZACAOREMESSA"));
		if((codOcoRemessa.isEmpty() && !atualizaoRemessa.isEmpty()) || (!codOcoRemessa.isEmpty() && atualizaoRemessa.isEmpty())) {
			// campoPreenc names the filled field and campoVazio the blank one. If only
			// CODOCOREMESSA is set, "Cód. Ocorrência Remessa" is reported as filled. The message
			// holds <b> tags.
			String campoPreenc = codOcoRemessa.isEmpty() ? "Atualização Ocorrência Remessa" : "Cód. Ocorrência Remessa";
			String campoVazio = !codOcoRemessa.isEmpty() ? "Atualização Ocorrência Remessa" : "Cód. Ocorrência Remessa";
			throw new Exception(
					String.format("Quando o campo <b>%s</b> é informado, o campo <b>%s</b> também deve ser informado",
					campoPreenc, campoVazio));
		}
	}
}
