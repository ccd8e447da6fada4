/*
 * Local EJB interface exposing getScheduleConfig, which returns a String, and an onSchedule
 * callback; both may throw Exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public abstract interface AgendadorRelatoriosJobLocal
  extends EJBLocalObject
{
  public abstract String getScheduleConfig()
    throws Exception;
  
  public abstract void onSchedule()
    throws Exception, MGEModelException;
}
