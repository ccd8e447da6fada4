/*
 * Replaces the SENHASINCAGENDA value with the output of PasswordFormat.cryptSmtpPassword before a
 * row is written. Insert always transforms it. Update does so only when that field is among the
 * modified ones, using its new value with null turned into an empty string, so a stored value that
 * is not being changed is not transformed again.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;

public class ContaSincAgendaListener extends PersistenceEventAdapter
{
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		DynamicVO contaSincAgendaVO = (DynamicVO)event.getVo();
		contaSincAgendaVO.setProperty("SENHASINCAGENDA", PasswordFormat.cryptSmtpPassword(contaSincAgendaVO.asString("SENHASINCAGENDA"), false));
	}
	
	public void beforeUpdate(final PersistenceEvent event) throws Exception {
		final ModifingFields modifingFields = event.getModifingFields();
		
		if (modifingFields.containsKey("SENHASINCAGENDA")) {
			DynamicVO contaSincAgendaVO = (DynamicVO)event.getVo();
			contaSincAgendaVO.setProperty("SENHASINCAGENDA", PasswordFormat.cryptSmtpPassword(StringUtils.getNullAsEmpty((String)modifingFields.getNewValue("SENHASINCAGENDA")), false));
			modifingFields.setReavaliate(true);
		}
	}
}
