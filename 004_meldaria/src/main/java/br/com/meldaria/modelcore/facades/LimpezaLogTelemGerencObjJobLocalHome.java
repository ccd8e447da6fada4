/*
 * Local home used to create LimpezaLogTelemGerencObjJobLocal. COMP_NAME is its
 * component-environment lookup name, and JNDI_NAME is the global name.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface LimpezaLogTelemGerencObjJobLocalHome extends javax.ejb.EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/LimpezaLogTelemGerencObjJobLocal";
	public static final String JNDI_NAME = "LimpezaLogTelemGerencObjJobLocal";

	LimpezaLogTelemGerencObjJobLocal create() throws javax.ejb.CreateException;
}
