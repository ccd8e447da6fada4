/*
 * Checked exception that carries only a message.
 */
package br.com.meldaria.modelcore.util;

public class ManutencaoProgramadaException extends Exception
{
	public ManutencaoProgramadaException(String message)
	{
		super(message);
	}

}
