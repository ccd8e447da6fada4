/*
 * Local interface for the PesquisaInteligente job, letting callers in the same container read its
 * schedule settings as a string and trigger a run through onSchedule.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface PesquisaInteligenteJobLocal extends EJBLocalObject {

	/**
	 * Retorna parametros para configuracao do Schedule
	 */
	String getScheduleConfig() throws Exception;

	void onSchedule() throws Exception, MGEModelException;
}
