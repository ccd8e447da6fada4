/*
 * Remote EJB interface declaring partner-related service operations. Every method takes only a
 * ServiceContext, returns void and declares MGEModelException and RemoteException. Request input
 * therefore has to come from the context, and any result must reach the caller through the context
 * or through side effects. The methods declare no ordering between them, and each call stands on
 * its own in this contract.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Because it extends EJBObject, a client works through a container-provided remote stub. Every
 * call can fail with RemoteException from the transport, in addition to MGEModelException from the
 * business logic.
 */
public interface ParceiroSP extends EJBObject {
  public void sugereParcMatriz(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void verificaExistenciaCpfInscEstRepetido(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void arterarSelecaoParceiros(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void alteraSenhaContato(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void getOcorrenciaEdz(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void getDadosParaTransferirEdz(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void agendarConsultaEdz(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void atualizaDados(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void atualizaSituacaoCadastroSefaz(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void atualizaSituacaoCadastroRF(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void importaDadosCadastroSefaz(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void getTipoEndereco(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void getUFCidade(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void getCodUFNomeCidade(ServiceContext ctx) throws MGEModelException, RemoteException;
  
  
  public void importarDadosSefaz(ServiceContext ctx)throws MGEModelException, RemoteException;
  
  public void importarDadosReceitaFederal(ServiceContext ctx)throws MGEModelException, RemoteException;
  
  public void importarDadosReceitaFederalToJson(ServiceContext ctx)throws MGEModelException, RemoteException;
  
  public void importarDadosParceiro(ServiceContext ctx)throws MGEModelException, RemoteException;
  
  public void importarDadosParceiroToJson(ServiceContext ctx)throws MGEModelException, RemoteException;
  
  public void importarDadosProspectToJson(ServiceContext ctx)throws MGEModelException, RemoteException;
  
  public void suspenderValidacaoSefaz(ServiceContext ctx) throws MGEModelException, RemoteException;
  
  public void getParceiro(ServiceContext ctx) throws MGEModelException, RemoteException;
}
