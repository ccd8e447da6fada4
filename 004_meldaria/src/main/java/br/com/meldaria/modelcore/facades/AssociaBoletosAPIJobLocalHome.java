/*
 * Local home for the association job, holding its component and local lookup names and a
 * no-argument create.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AssociaBoletosAPIJobLocalHome extends EJBLocalHome {
    String COMP_NAME = "java:comp/env/ejb/AssociaBoletosAPIJobLocal";
    String JNDI_NAME = "AssociaBoletosAPIJobLocal";
    AssociaBoletosAPIJobLocal create() throws CreateException;
}
