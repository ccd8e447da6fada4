/*
 * Unchecked exception with no message that carries a single flag, false unless set through the
 * boolean constructor.
 */
package br.com.meldaria.modelcore.comercial.exceptions;

public class DevolucaoCompraWMSException extends RuntimeException {

	private boolean normalResult = false;
	
	public DevolucaoCompraWMSException() {
		
	}
	
	public DevolucaoCompraWMSException(boolean normalResult) {
		this.normalResult = normalResult;		
	} 
	
	public boolean isNormalResult() {
		return normalResult;
	}
}
