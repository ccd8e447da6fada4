/*
 * Remote interface of a filters facade. Three operations write status lists or filters into a
 * ServiceContext, while getFiltroAtividades returns a raw ArrayList built from its five arguments.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.ArrayList;

import javax.ejb.EJBObject;

public interface PortalHomologacaoFiltrosSP extends EJBObject {
    void getListaStatus(ServiceContext sctx) throws MGEModelException, java.rmi.RemoteException;
    void getFiltro(ServiceContext ctx) throws java.rmi.RemoteException;
    void getFiltroCliente(ServiceContext ctx) throws java.rmi.RemoteException;
    ArrayList getFiltroAtividades(BigDecimal codparc, String tipoAtividade, BigDecimal codmunfis, BigDecimal codigo, BigDecimal tipopessoa) throws java.rmi.RemoteException;
}
