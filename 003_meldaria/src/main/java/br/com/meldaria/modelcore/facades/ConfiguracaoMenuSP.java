/*
 * Remote EJB interface of menu item and control operations. Most methods take a ServiceContext and
 * return void, so any output travels back through that context. One overload of
 * getConfigPrefGlobal instead takes a user code and returns a JDOM Element directly.
 * importarModulo declares plain Exception, and every other method declares MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;

import javax.ejb.EJBObject;

import org.jdom.Element;

public interface ConfiguracaoMenuSP extends EJBObject {

    public void ativarItemMenu(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void copiarItemMenu(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void desativarItemMenu(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    /**
     * This overload and the ServiceContext one below share a name, so a call with a literal null
     * is ambiguous and will not compile without a cast.
     */
    public Element getConfigPrefGlobal(BigDecimal codUsu) throws MGEModelException, java.rmi.RemoteException;

    public void getConfigPrefGlobal(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void incluirAlterarItemMenu(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void getLocalizacaoLancador(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void alterarDescricaoMenu(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void montarMenu(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void exportarModulo(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    /**
     * importarModulo is the only method here that declares plain Exception, so callers need a
     * broader catch.
     */
    public void importarModulo(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

    public void removerItem(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void restaurarItemMenu(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void salvarNovoItemRaiz(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void salvarConfigPrefGlobal(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void bloquearDesbloquearControle(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void desbloquearControleByResourceID(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

    public void bloquearControleByResourceID(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}
