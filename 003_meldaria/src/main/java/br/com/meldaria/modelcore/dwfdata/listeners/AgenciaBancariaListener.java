/*
 * Lowercases and checks the EMAIL column of a bank agency before insert and before any update that
 * changes it. A null address is accepted and stored as an empty string. A non-empty address that
 * ValidadorEmail rejects stops the save with a PersistenceException.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorEmail;

/**
 * Classe destinada a validar e formatar o E-Mail de contato da Agência bancária.
 */
public class AgenciaBancariaListener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		String email = StringUtils.getNullAsEmpty(vo.asString("EMAIL")).toLowerCase();

		if (!"".equals(email) && !ValidadorEmail.isValid(email)) {
			throw new PersistenceException("Informe um E-Mail válido.");
		}

		// Armazenar o E-Mail em minúsculo.
		vo.setProperty("EMAIL", email);
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		// Updates that leave EMAIL alone skip the check; otherwise the new value is read from the
		// modified fields rather than from the VO.
		if (modFields.isModifing("EMAIL")) {
			String email = StringUtils.getNullAsEmpty((String) modFields.getNewValue("EMAIL")).toLowerCase();

			if (!"".equals(email) && !ValidadorEmail.isValid(email)) {
				throw new PersistenceException("Informe um E-Mail válido.");
			}

			vo.setProperty("EMAIL", email);
			modFields.setReavaliate(true);
		}
	}

}
