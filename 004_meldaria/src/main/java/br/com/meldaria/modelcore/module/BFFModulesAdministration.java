package br.com.meldaria.modelcore.module;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;

import com.meldaria.util.FinalWrapper;

import java.math.BigDecimal;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Classe administrativa para gerenciar a permissão para atualização dos módulos BFF do sistema.
 * 
 */
public class BFFModulesAdministration {

	private static final Logger LOGGER = LogManager.getLogger(BFFModulesAdministration.class);
	//ID do recurso administrativo para BFF do portal.
	public static final String BFF_ADMINISTRATION_RESOURCE_ID = "br.com.meldaria.bff.AdministracaoBFF";
	//chave do recurso BFF para atualizar os módulos no BFF do portal.
	public static final String BFF_ATUALIZATION_ACCESS_KEY = "updBFF";
	
	/**
	 * Define se o usuário logado possui permissão para atualizar os módulos BFF do projeto podendo validar se o usuário é
	 * administrador, possui o recurso do portal administrativo para o portal BFF e a permissão para atualização de módulos.
	 * 
	 * @throws Exception Caso algum problema ocorra ao realizar a consulta de autorização de acesso.
	 * 
	 */
	public static boolean canLoggedUserUpdateBFFModules() throws Exception {
		
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		
		// With no logged-in user the answer is false rather than an exception, so callers may run
		// outside an authenticated context.
		if(authInfo == null) {
			LOGGER.warn("Não existe usuário logado definido. A permissão para atualizar os módulos BFF não será concedida.");
			return false;
		}
		
		// User ID zero is granted permission directly, without opening a session or querying the
		// resource authorization.
		if(authInfo.getUserID().compareTo(BigDecimal.ZERO) == 0) {
			return true;
		}
		
		// The session is closed in finally even when the authorization query throws; close is
		// reached with null if open itself failed.
		JapeSession.SessionHandle hdl = null;
		try {
			hdl = JapeSession.open();
			
			// The lambda cannot assign a local variable, so the result goes through a wrapper that
			// starts as false.
			final FinalWrapper<Boolean> resultWrapper = new FinalWrapper<Boolean>(false);
			hdl.execEnsuringTX(() -> {
				
				MGEAuthorizationManager.MGEResourceAuthorization mgeAuth = MGEAuthorizationManager.getMGEResourceAuthorization(BFF_ADMINISTRATION_RESOURCE_ID, authInfo.getUserID());
				resultWrapper.setWrapperReference(mgeAuth.hasAuthorization(BFF_ATUALIZATION_ACCESS_KEY));
			});
			
			return resultWrapper.getWrapperReference();
			
		}finally {
			JapeSession.close(hdl);
		}
	}	
}
