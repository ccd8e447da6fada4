/*
 * Rejects inventory tax-change records whose DTMTP carries a time of day, checking on both insert
 * and update.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class InventarioMudancaTributacaoCRUDListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeUpdate(DynamicVO inventarioMudancaTributacaoVO) throws Exception {
		validaDataHoraMudTributacao(inventarioMudancaTributacaoVO);
	}

	@Override
	public void beforeInsert(DynamicVO inventarioMudancaTributacaoVO) throws Exception {
		validaDataHoraMudTributacao(inventarioMudancaTributacaoVO);
	}

	private void validaDataHoraMudTributacao (DynamicVO inventarioMudancaTributacaoVO) throws Exception {
		Timestamp dataHoraMudTrib = inventarioMudancaTributacaoVO.asTimestamp("DTMTP");
		// A date that differs from its TimeUtils.clearTime value had a time given. For example,
		// 10:30 on a date fails while midnight passes. A null date is allowed.
		if (dataHoraMudTrib != null && TimeUtils.clearTime(dataHoraMudTrib).compareTo(dataHoraMudTrib) != 0) {
			throw new Exception("Não é permitido informar hora em \"Dt. Mud. Tributação\".<br>Por favor, revise o cadastro!");
		}
	}	
}
