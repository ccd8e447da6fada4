/*
 * Local home of the homologation job: COMP_NAME is the component-environment lookup path,
 * JNDI_NAME the global name, and create returns the local view.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface BuscaObjetosDaHomologacaoJobLocalHome extends EJBLocalHome {

	public final static String COMP_NAME="java:comp/env/ejb/BuscaObjetosDaHomologacaoJobLocal";
	public final static String JNDI_NAME="BuscaObjetosDaHomologacaoJobLocal";
	
	public BuscaObjetosDaHomologacaoJobLocal create() throws CreateException;

}
