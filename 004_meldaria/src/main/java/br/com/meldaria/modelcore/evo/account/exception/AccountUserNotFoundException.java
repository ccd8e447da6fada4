/*
 * Checked exception that keeps the token for which no linked user was found and reports a fixed
 * Portuguese message.
 */
package br.com.meldaria.modelcore.evo.account.exception;

public class AccountUserNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
	private String token;
	  
	public AccountUserNotFoundException(String token){
		this.token = token;
	}
	
    public String getToken(){
      return this.token;
    }
    /**
     * No message is passed to the superclass, so this override is the only source of the text and
     * never varies.
     */
    public String getMessage(){
      return "Nenhum usu\u00e1rio v\u00ednculado ao Meldaria ID encontrado.";
    }
    
    public String getException() {
    	return "AccountUserNotFoundException";
    }
	
}
