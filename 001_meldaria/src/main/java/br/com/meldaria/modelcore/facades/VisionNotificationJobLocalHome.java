/*
 * Local home for the notification job bean. create returns the local view, COMP_NAME is the
 * component-environment lookup path and JNDI_NAME is the bare name.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface VisionNotificationJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/VisionNotificationJobLocal";
	public static final String JNDI_NAME = "VisionNotificationJobLocal";

	VisionNotificationJobLocal create() throws CreateException;
}
