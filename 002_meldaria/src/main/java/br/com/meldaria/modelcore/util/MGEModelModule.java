/*
 * Remote EJB interface adding one no-argument operation, pingModule, to EJBObject.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;

import javax.ejb.EJBObject;

public abstract interface MGEModelModule extends Serializable, EJBObject {

	public abstract void pingModule() throws Exception;
}
