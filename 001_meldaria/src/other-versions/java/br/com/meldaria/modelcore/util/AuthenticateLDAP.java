package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class AuthenticateLDAP {
	
	private LoginConfiguration loginConfig;
	
	public LoginConfiguration getLoginConfig() {
		return loginConfig;
	}

	public void setLoginConfig(LoginConfiguration loginConfig) {
		this.loginConfig = loginConfig;
	}


	public AuthenticateLDAP(LoginConfiguration loginConfig){
		this.loginConfig = loginConfig;
	}

	/**
	 * A successful bind returns true; a rejected bind surfaces as the NamingException thrown by
	 * the InitialDirContext constructor, so the method never returns false. A null or empty user
	 * name or password is refused before the server is contacted, and any context that opens is
	 * closed at once.
	 */
	public Boolean validateUserLdap(String userName, String grupoRede, String senhaUser) throws Exception {

		DirContext authContext = null;
		
		if (( senhaUser == null || senhaUser.equals("")) || (userName == null || userName.equals("")))
			throw SKError.registry(TSLevel.ERROR, "CORE_E05708", new AuthenticationException("Usuário / Senha inválido."));

		Hashtable<String, String> authEnv = new Hashtable<String, String>(11);
		String userNameLdap = null;

		
		userNameLdap = grupoRede + "\\" + userName; 
		
		authEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

		authEnv.put(Context.PROVIDER_URL, loginConfig.getCaminhoServidorLdap());
		authEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
		authEnv.put(Context.SECURITY_PRINCIPAL, userNameLdap); 
		authEnv.put(Context.SECURITY_CREDENTIALS, senhaUser.toString()); 
		try { 
			authContext = new InitialDirContext(authEnv);  
		} finally {
			if (authContext != null) {
				authContext.close();
			}
		}
		return true;
	}
	


}
