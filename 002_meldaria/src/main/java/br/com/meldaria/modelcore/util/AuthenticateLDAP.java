/*
 * Checks network credentials by attempting a simple bind against the LDAP server set in
 * LoginConfiguration. Success returns true. A failed bind surfaces as the exception thrown by
 * InitialDirContext, so the method never returns false.
 */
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
	
	public  Boolean validateUserLdap(String userName, String grupoRede, String senhaUser) throws Exception	{
		// A null or empty user or password is rejected before the server is contacted, since an
		// LDAP simple bind with an empty password counts as an unauthenticated bind.
		if ((senhaUser==null) || senhaUser.equals("") || (userName==null) || userName.equals("") ) {
			throw (AuthenticationException) SKError.registry(TSLevel.ERROR, "CORE_E05708",
					new AuthenticationException("Usuário / Senha inválido."));
		}
		
		// Criando o ambiente para autenticar no servidor LDAP do cliente buscando o usuario
		Hashtable<String,String> authEnv = new Hashtable<String,String>(11);
		String userNameLdap = null;
		// Joins group and user with a backslash, so group 'CORP' and user 'ana' give 'CORP\ana'.
		userNameLdap = grupoRede+"\\"+userName;
		authEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		authEnv.put(Context.PROVIDER_URL,loginConfig.getCaminhoServidorLdap());
		authEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
		authEnv.put(Context.SECURITY_PRINCIPAL, userNameLdap );
		authEnv.put(Context.SECURITY_CREDENTIALS, senhaUser.toString());
		
		// The properties are read in seconds and turned into milliseconds by appending three
		// zeros, so the default '60' becomes '60000'.
		authEnv.put("com.sun.jndi.ldap.connect.timeout", System.getProperty("skw.ldap.connect.timeout", "60").concat("000"));
		authEnv.put("com.sun.jndi.ldap.read.timeout", System.getProperty("skw.ldap.read.timeout", "60").concat("000"));
		
	    DirContext authContext = null;
		
		try{
			authContext = new InitialDirContext(authEnv);			
		} 
		finally {
			// The context only serves to prove the bind, so it is closed right away.
			if (authContext != null) authContext.close();
		}
		
		return true;
	}
}
