/*
 * Validates and normalizes partner contact records around persistence. Inserts, and updates that
 * change the e-mail, store it lowercased and trimmed, and reject any non-empty value the validator
 * refuses. Inserts also check the partner's e-Conect access password when that integration is on.
 * Updates that touch address fields clear the stored coordinates, and changing CODUSU needs the
 * MANUSUB2B right on the partner resource. After a contact is deleted, relationship rows that
 * point at it keep their partner but lose the contact reference.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorEmail;

import java.util.Collection;
import java.util.Iterator;

public class ContatoListener extends PersistenceEventAdapter {

	/**
	 * Resource id against which the current user's MANUSUB2B right is checked when CODUSU changes.
	 */
	public static final String PARCEIRO_RESOURCEID = "br.com.meldaria.core.cad.parceiros";

	@Override
	public void beforeInsert( PersistenceEvent event ) throws Exception {
		DynamicVO contatoVO = (DynamicVO) event.getVo();

		String email = StringUtils.getNullAsEmpty( contatoVO.asString( "EMAIL" ) ).toLowerCase().trim();
		if ( !"".equals( email ) && !ValidadorEmail.isValid( email ) ) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05251", new PersistenceException( "Informe um E-Mail válido." ) );
		}

		contatoVO.setProperty( "EMAIL", email );

		validarIntegracaoEConect(contatoVO);
	}

	@Override
	public void beforeUpdate( PersistenceEvent event ) throws Exception {
		ModifingFields modifingField = event.getModifingFields();
		DynamicVO contatoVO = (DynamicVO) event.getVo();
		if ( modifingField.isModifing( "EMAIL" ) ) {
			// Reads the new value from the modification set, then writes the normalized form into
			// the VO and asks for re-evaluation because the listener changed the VO.
			String email = StringUtils.getNullAsEmpty( (String) modifingField.getNewValue( "EMAIL" ) ).toLowerCase().trim();
			if ( !"".equals( email ) && !ValidadorEmail.isValid( email ) ) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05252", new PersistenceException( "Informe um E-Mail válido." ) );
			}

			contatoVO.setProperty( "EMAIL", email );
			modifingField.setReavaliate( true );
		}
		
		// A change to any one of these address fields clears LATITUDE and LONGITUDE, so
		// coordinates worked out for the old address are not kept.
		if ( modifingField.isModifingAny("CODEND,NUMEND,CODBAI,CODCID,CEP") ) {
			contatoVO.setProperty("LATITUDE", null);
			contatoVO.setProperty("LONGITUDE", null);
			modifingField.setReavaliate( true );
		}
		
		if(modifingField.isModifing("CODUSU")) {
			AuthenticationInfo authInfo = (AuthenticationInfo)JapeSessionContext.getRequiredProperty( "authInfo" );
			MGEAuthorizationManager.MGEResourceAuthorization authorization = MGEAuthorizationManager.getMGEResourceAuthorization(PARCEIRO_RESOURCEID, authInfo.getUserID());
			// The right is checked for the logged-in user against the partner resource, not
			// against this contact.
			if (!authorization.hasAuthorization("MANUSUB2B")) {
				throw (BusinessException)SKError.registry(TSLevel.ERROR, "CORE_E05253", new BusinessException(I18nServerSideBundle.getString("msgNaoAcessoAlterarUsuB2B", ContatoListener.class)));
			}
		}

	}

	private void validarIntegracaoEConect( DynamicVO contatoVO ) throws Exception {
		// Runs only on insert, and looks up the partner through the contact's CODPARC.
		DynamicVO parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "Parceiro", new Object[] { contatoVO.asBigDecimal("CODPARC") } );

		// The checks apply only when the optional feature with this code is enabled and the
		// partner has INTEGRAECONECT set. The password must then be present and made only of
		// digits, so "1234" passes and "12a4" fails.
		if (SASUtil.temOpcional("30676") && parceiroVO.asBoolean("INTEGRAECONECT")) {
			if (StringUtils.isEmpty(parceiroVO.asString("SENHAACESSO"))) {
				throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR ,"CORE_E05255", new IllegalArgumentException(I18nServerSideBundle.getString("msgSenhaAcessoEConectReq", ContatoListener.class)));
			}
			if(!StringUtils.isEmpty(parceiroVO.asString("SENHAACESSO")) && !StringUtils.getNullAsEmpty(parceiroVO.asString("SENHAACESSO")).matches("^([0-9]+)$")) {
				throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR ,"CORE_E05254", new IllegalArgumentException(I18nServerSideBundle.getString("msgSenhaAcessoEConectInvalida", ContatoListener.class)));
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterDelete( PersistenceEvent event ) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();
		// Finds every relationship that references the deleted contact under this partner.
		Collection coll = dwfEntityFacade.findByDynamicFinder( new FinderWrapper( "Relacionamento", "CODPARC = ? AND CODCONTATO = ?", new Object[] { vo.asBigDecimal( "CODPARC" ), vo.asBigDecimal( "CODCONTATO" ) } ) );
		Iterator ite = coll.iterator();

		// Each match is unlinked by setting CODCONTATO to null and writing the value object back,
		// so the relationship row itself is kept.
		while ( ite.hasNext() ) {
			PersistentLocalEntity localEntity = (PersistentLocalEntity) ite.next();
			EntityVO entityVO = localEntity.getValueObject();
			( (DynamicVO) entityVO ).setProperty( "CODCONTATO", null );
			localEntity.setValueObject( entityVO );
		}
	}

}
