/*
 * Local EJB view exposing only the homologation job's scheduled trigger.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public interface BuscaObjetosDaHomologacaoJobLocal extends EJBLocalObject {
	
	public void onSchedule();
	

}
