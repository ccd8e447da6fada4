/*
 * Keeps personalization entries in step with records keyed by CODIGO and SEQUENCIA. Before an
 * insert or update it runs the personalization check, and where verificarInstancia accepts the
 * entity it creates or updates an EDI_RETORNO entry for non-SUP users who have an account ID or a
 * partner code in context. Users with neither get an error that the catch recognises by its text
 * and turns into generateException. Delete only runs the check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectTypeEnum;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

public class DetalheRetornoMovimentoBcoListener extends PersistenceEventAdapter {
	
    @Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		DynamicVO vo = (DynamicVO) event.getVo();
		// Entities that verificarInstancia rejects get only the check above.
		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
			try {
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				if (authInfo != null) {
					if (!authInfo.isSUP()) {
						if(PersonalizationManagementHelper.isUserLoggedAccountId(authInfo)||
								PersonalizationManagementHelper.userCodParCtx(authInfo)!=null) {
							// The personalization key joins CODIGO and SEQUENCIA, so two rows with
							// the same CODIGO but different SEQUENCIA get separate entries.
							var pkComposed = PersonalizationManagementHelper.assembleCompositeKey(vo.asBigDecimal("CODIGO").toString(), 
											vo.asBigDecimal("SEQUENCIA").toString());
							// The title falls back to CODIGO when NOME is null; a row with CODIGO
							// 15 and no NOME is titled "15".
							PersonalizationManagementHelper.createPersonalization(pkComposed, vo.asString("NOME") == null ? vo.asBigDecimal("CODIGO").toString() : vo.asString("NOME") , 
									PersonalizationObjectTypeEnum.EDI_RETORNO.getDescription(), TimeUtils.getNow());
						}else {
							// The "meldaria ID" wording is what the catch below matches to call
							// generateException.
							throw SKError.registry(TSLevel.ERROR, "CORE_E07284", new Exception("É necessário logar com meldaria ID"));
						}
					}
				}
			} catch (Exception e) {
				if (e.getMessage().contains("meldaria ID")) {
					PersonalizationManagementHelper.generateException();
				}
			}
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		DynamicVO vo = (DynamicVO) event.getVo();
		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
			try {
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				if (authInfo != null) {
					if (!authInfo.isSUP()) {
						if(PersonalizationManagementHelper.isUserLoggedAccountId(authInfo)||
								PersonalizationManagementHelper.userCodParCtx(authInfo)!=null) {
									var pkComposed = PersonalizationManagementHelper.assembleCompositeKey(vo.asBigDecimal("CODIGO").toString(), 
											vo.asBigDecimal("SEQUENCIA").toString());
									// Same key and title fallback as on insert, but no timestamp
									// is passed, unlike createPersonalization.
									PersonalizationManagementHelper.updatePersonalization(pkComposed, vo.asString("NOME") == null ? vo.asBigDecimal("CODIGO").toString() : vo.asString("NOME"), 
											PersonalizationObjectTypeEnum.EDI_RETORNO.getDescription());
						}else {
							throw SKError.registry(TSLevel.ERROR, "CORE_E07285", new Exception("É necessário logar com meldaria ID"));
						}
					}
				}
			} catch (Exception e) {
				// Exceptions without that text stop in this catch and the update goes on.
				if (e.getMessage().contains("meldaria ID")) {
					PersonalizationManagementHelper.generateException();
				}
			}
		}
	}
	

	  public void beforeDelete(PersistenceEvent event) throws Exception {
	    PersonalizationManagementHelper.checkisIsSupAndCheckParam();
	  }
}
