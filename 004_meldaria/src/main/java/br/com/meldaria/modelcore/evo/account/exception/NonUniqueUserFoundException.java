/*
 * Checked exception for a token linked to several users: it keeps the token and a map of the
 * candidates keyed by BigDecimal, and its message is a fixed Portuguese text that does not depend
 * on either.
 */
package br.com.meldaria.modelcore.evo.account.exception;

import java.math.BigDecimal;
import java.util.Map;

public class NonUniqueUserFoundException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private Map<BigDecimal, String> mapUsers;
	private String token;
	  
    public NonUniqueUserFoundException(Map<BigDecimal, String> mapUsers, String token){
      this.mapUsers = mapUsers;
      this.token = token;
    }
    
    public Map<BigDecimal, String> getMaptUsers(){
      return this.mapUsers;
    }
    
    public String getToken(){
      return this.token;
    }
    
    public String getMessage() {
    	return "Voc\u00ea est\u00e1 v\u00ednculado a mais de um usu\u00e1rio do Meldaria ID.";
    }
	
}
