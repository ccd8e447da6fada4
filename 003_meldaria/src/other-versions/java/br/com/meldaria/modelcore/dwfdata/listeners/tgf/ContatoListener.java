/*
 * Normalizes and validates contact records and cleans up references when a contact is deleted.
 * E-mail is lowercased and trimmed, then checked unless empty, on insert and whenever EMAIL
 * changes. Changing any address field clears the stored latitude and longitude. The e-Conect
 * access check runs on insert and when SENHAACESSO changes. After delete, every Relacionamento row
 * for the same partner and contact has CODCONTATO set to null.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SASUtil;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorEmail;

import java.util.Collection;
import java.util.Iterator;

public class ContatoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = ((DynamicVO) event.getVo());

		String email = StringUtils.getNullAsEmpty(vo.asString("EMAIL"))
				.toLowerCase().trim();
		
		if (!"".equals(email) && !ValidadorEmail.isValid(email)) {
			throw new PersistenceException("Informe um E-Mail válido.");
		}
		
		// The normalized value is written back, so mixed-case input with surrounding spaces is
		// stored lowercase and without them.
		vo.setProperty("EMAIL", email);
		
		validarIntegracaoEConect(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		ModifingFields modifingField = event.getModifingFields();
		DynamicVO vo = ((DynamicVO) event.getVo());

		// The new value comes from the modified-field set rather than the VO. The VO is then
		// updated and flagged for reevaluation because it was changed inside the listener.
		if (modifingField.isModifing("EMAIL")) {
			String email = StringUtils.getNullAsEmpty(
					(String) modifingField.getNewValue("EMAIL")).toLowerCase()
					.trim();
			
			if (!"".equals(email) && !ValidadorEmail.isValid(email)) {
				throw new PersistenceException("Informe um E-Mail válido.");
			}

			vo.setProperty("EMAIL", email);
			
			modifingField.setReavaliate(true);
		}
		
		// A change to any of these address fields nulls LATITUDE and LONGITUDE, so stale
		// coordinates are not kept.
		if (modifingField.isModifingAny("CODEND,NUMEND,CODBAI,CODCID,CEP")) {
			vo.setProperty("LATITUDE", null);
			vo.setProperty("LONGITUDE", null);
			modifingField.setReavaliate(true);
		}
		
		if (modifingField.isModifing("SENHAACESSO")) {
			validarIntegracaoEConect(vo);
		}
	}
	
	/**
	 * Loads the contact's partner. Only when optional 30676 is active and the partner has
	 * INTEGRAECONECT set, it requires the partner's SENHAACESSO to be non-empty and made only of
	 * digits, e.g. "1234" passes and "12a4" fails. Failures raise IllegalArgumentException with a
	 * localized message.
	 */
	private void validarIntegracaoEConect(DynamicVO contatoVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO parceiroVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", 
				new Object[]{contatoVO.asBigDecimal("CODPARC")});
		if (SASUtil.temOpcional("30676") && parceiroVO.asBoolean("INTEGRAECONECT")) {
			if (StringUtils.isEmpty(parceiroVO.asString("SENHAACESSO"))) {
				throw new IllegalArgumentException(I18nServerSideBundle.getString("msgSenhaAcessoEConectReq", ContatoListener.class));
			}
			if (!StringUtils.isEmpty(parceiroVO.asString("SENHAACESSO")) && !StringUtils.getNullAsEmpty(parceiroVO.asString("SENHAACESSO")).matches("^([0-9]+)$")) {
				throw new IllegalArgumentException(I18nServerSideBundle.getString("msgSenhaAcessoEConectInvalida", ContatoListener.class));
				
			}
		}
	}

	/**
	 * Seta o campo TGFREL.CODCONTATO p/ null de acordo com o contato que está
	 * sendo excluído
	 */
	public void afterDelete(PersistenceEvent event) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO vo = ((DynamicVO) event.getVo());

		Collection coll = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
				"Relacionamento", "CODPARC = ? AND CODCONTATO = ?", new Object[] {
						vo.asBigDecimal("CODPARC"), vo.asBigDecimal("CODCONTATO") }));

		PersistentLocalEntity localEntity = null;
		EntityVO entityVO = null;

		for (Iterator ite = coll.iterator(); ite.hasNext();) {
			localEntity = (PersistentLocalEntity) ite.next();
			entityVO = localEntity.getValueObject();
			((DynamicVO) entityVO).setProperty("CODCONTATO", null);
			localEntity.setValueObject(entityVO);
		}

	}
}
