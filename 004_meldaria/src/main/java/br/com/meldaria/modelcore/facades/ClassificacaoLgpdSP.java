/*
 * Remote EJB view of the LGPD classification session bean. Most operations take a ServiceContext
 * and report through it. These cover user and user-group exceptions, policy acceptance parameters
 * and logs, data-leak messages and policy lookup. Every method declares RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * @see br.com.meldaria.modelcore.facades.ClassificacaoLgpdSPBean
 */
public interface ClassificacaoLgpdSP extends EJBObject {

	public void salvaExcecaoUsuario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvaExcecaoGrupoUsuario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getExcecaoPorUsuario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getParamAcceptPolitics(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void setLogsLGPD(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * This overload takes the bean's nested EntityLogLGPD rather than a service request. It is the
	 * only method here that returns a value: the persisted log entity.
	 */
	public PersistentLocalEntity setLogsLGPD(ClassificacaoLgpdSPBean.EntityLogLGPD entityLog) throws MGEModelException, RemoteException;

	public void getMensagemVazamentoDados(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void registrarLogAceite(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getPoliticaLgpd(ServiceContext ctx) throws Exception, RemoteException;

	public void isViewTargeLgpd(ServiceContext ctx) throws Exception, RemoteException;
}
