/*
 * Local EJB view of the job bean, exposing only its onSchedule entry point.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public abstract interface ProcessaApuracaoQuebrasJobLocal
  extends EJBLocalObject
{
  public abstract void onSchedule();
}
