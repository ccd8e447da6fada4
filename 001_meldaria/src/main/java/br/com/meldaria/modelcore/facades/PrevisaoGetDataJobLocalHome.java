/*
 * Local home that hands out PrevisaoGetDataJobLocal instances through create, looked up under the
 * component-environment or plain JNDI name declared below.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface PrevisaoGetDataJobLocalHome extends EJBLocalHome {
    String COMP_NAME="java:comp/env/ejb/PrevisaoGetDataJobLocal";
    String JNDI_NAME="PrevisaoGetDataJobLocal";

    PrevisaoGetDataJobLocal create() throws CreateException;

}
