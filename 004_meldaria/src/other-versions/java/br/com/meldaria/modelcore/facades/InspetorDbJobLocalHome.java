/*
 * Local home for the inspector job bean. create() returns InspetorDbJobLocal. COMP_NAME and
 * JNDI_NAME are computed when the interface initializes.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.agent.Agent;
import br.com.meldaria.agent.AgenteInfo;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface InspetorDbJobLocalHome extends EJBLocalHome
{
  public static final String COMP_NAME = Agent.unscramble("");
  public static final String JNDI_NAME = AgenteInfo.decodeString("");

  public abstract InspetorDbJobLocal create()
    throws CreateException;
}
