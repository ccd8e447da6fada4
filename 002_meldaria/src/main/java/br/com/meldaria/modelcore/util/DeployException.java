/*
 * Checked exception carrying an optional message and an optional underlying cause.
 */
package br.com.meldaria.modelcore.util;

public class DeployException extends Exception
{

	public DeployException(){
		super();
	}

	public DeployException(String message){
		super(message);
	}
	public DeployException(String message, Exception e ){
		super(message, e);
	}
}
