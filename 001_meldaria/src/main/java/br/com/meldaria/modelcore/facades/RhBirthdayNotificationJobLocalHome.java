/*
 * Local home for the birthday job. COMP_NAME is the component environment lookup name, JNDI_NAME
 * is the plain name, and create returns the local view.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface RhBirthdayNotificationJobLocalHome extends EJBLocalHome {
    final String COMP_NAME  = "java:comp/env/ejb/RhBirthdayNotificationJobLocal";
    final String JNDI_NAME = "RhBirthdayNotificationJobLocal";

    RhBirthdayNotificationJobLocal create() throws CreateException;
}
