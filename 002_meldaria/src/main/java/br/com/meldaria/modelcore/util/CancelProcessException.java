/*
 * Checked exception with no state beyond an optional message.
 */
package br.com.meldaria.modelcore.util;

public class CancelProcessException extends Exception {
	public CancelProcessException(){
		super();
	}
	
	public CancelProcessException(String message){
		super(message);
	}
}
