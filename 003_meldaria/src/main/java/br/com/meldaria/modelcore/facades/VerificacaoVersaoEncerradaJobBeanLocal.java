/*
 * Local EJB view with two methods: getScheduleConfig returns a configuration string and onSchedule
 * is the callable entry point, and both may throw checked exceptions.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public abstract interface VerificacaoVersaoEncerradaJobBeanLocal extends EJBLocalObject
{
  public abstract String getScheduleConfig()
    throws Exception;

  public abstract void onSchedule()
    throws Exception, MGEModelException;
}
