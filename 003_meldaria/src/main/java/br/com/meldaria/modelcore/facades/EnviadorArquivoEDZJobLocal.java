/*
 * Local job interface with a single onSchedule hook that may throw any Exception.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public interface EnviadorArquivoEDZJobLocal extends EJBLocalObject
{
	public abstract void onSchedule() throws Exception;
}
