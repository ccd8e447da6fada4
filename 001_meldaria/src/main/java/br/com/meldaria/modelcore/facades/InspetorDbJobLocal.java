package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public interface InspetorDbJobLocal extends EJBLocalObject {
	/**
	 * Execucao baseado no schedule.
	 *
	 * @throws Exception
	 * @throws MGEModelException
	 */
	public void onSchedule() throws Exception, MGEModelException;

	/**
	 * Retorna o schedule configurado; quando nao ha configuracao,
	 * gera um baseado numa cron expression.
	 *
	 * @return Cron Expression
	 *
	 * @throws Exception
	 */
	public String getScheduleConfig() throws Exception;

}
