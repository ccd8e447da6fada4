/*
 * Checks EDI remittance items on save and keeps an EDI_REMESSA personalization entry for them; it
 * also decrypts customer data when a record is loaded. Each save runs the permission check, then
 * validaTipo, and then, for non-SUP users where verificarInstancia accepts the entity, creates or
 * updates the entry. Deletes run only the permission check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoEDIHelper;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectTypeEnum;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

public class ItemRemessaListener extends PersistenceEventAdapter{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		
		// On insert the type rule runs before the VO is read; if it throws, no personalization
		// entry is created.
		validaTipo(event);
		
		DynamicVO vo = (DynamicVO) event.getVo();
		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
			try {
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				if (authInfo != null && !authInfo.isSUP()) {

					if (!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo)
							&& PersonalizationManagementHelper.userCodParCtx(authInfo) == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07290",new Exception("É necessário logar com meldaria ID"));
					}
					
					// The composite key joins MODULO, CODIGO and SEQUENCIA through
					// assembleCompositeKey, and CAMPO serves as the title.
					String pkComposed = PersonalizationManagementHelper.assembleCompositeKey(vo.asString("MODULO"), vo.asBigDecimal("CODIGO").toString(), vo.asBigDecimal("SEQUENCIA").toString());
					
					PersonalizationManagementHelper.createPersonalization(pkComposed, vo.asString("CAMPO"), PersonalizationObjectTypeEnum.EDI_REMESSA.getDescription(), TimeUtils.getNow());
					
				}
			} catch (Exception e) {
				// Only "meldaria ID" errors are raised again. Other personalization failures are
				// dropped, and the save goes on.
				if(e.getMessage().contains("meldaria ID")) {
					PersonalizationManagementHelper.generateException();
				}
			}
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		
		DynamicVO vo = (DynamicVO) event.getVo();
		
		validaTipo(event);
		
		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
			try {
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				if (authInfo != null && !authInfo.isSUP()) {

					if (!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo)
							&& PersonalizationManagementHelper.userCodParCtx(authInfo) == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07291",new Exception("É necessário logar com meldaria ID"));
					}
					
					// The key is built just as on insert, so the update reaches the entry that
					// insert created.
					String pkComposed = PersonalizationManagementHelper.assembleCompositeKey(vo.asString("MODULO"), vo.asBigDecimal("CODIGO").toString(), vo.asBigDecimal("SEQUENCIA").toString());
					
					PersonalizationManagementHelper.updatePersonalization(pkComposed, vo.asString("CAMPO"), PersonalizationObjectTypeEnum.EDI_REMESSA.getDescription());
					
				}
			} catch (Exception e) {
				// As in beforeInsert, only "meldaria ID" errors are raised again, and other
				// failures let the update go on.
				if(e.getMessage().contains("meldaria ID")) {
					PersonalizationManagementHelper.generateException();
				}
			}
		}
		
	}
	
	/**
	 * A null or empty TIPO marks a filter field, which must have SEQUENCIA -1; e.g. TIPO "" with
	 * SEQUENCIA 3 is refused, while any non-empty TIPO accepts any sequence.
	 */
	public void validaTipo(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		String tipo = StringUtils.getEmptyAsNull(vo.asString("TIPO"));
		if (tipo == null && vo.asInt("SEQUENCIA") != -1) {
			throw (PersistenceError) SKError.registry(TSLevel.ERROR, "CORE_E04527",new PersistenceError("Campo do tipo 'Filtro' deve ter sequência -1"));
		}
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
	}
	
	/**
	 * Runs on every load, so callers get the VO only after decriptDadosCliente has been applied.
	 */
	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		GeracaoEDIHelper.decriptDadosCliente(vo);
	}
}
