package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Serviços de Parceiros
 * 
 * 
 * 
 */
public interface ParceiroSP extends EJBObject {

	/**
	 * Every operation reads its input from ctx and writes its result back into it, so no signature
	 * has parameters or a return value.
	 */
	public void sugereParcMatriz(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void verificaExistenciaCpfInscEstRepetido(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * The spelling is part of the remote method name; renaming it breaks callers that invoke it by
	 * this name.
	 */
	public void arterarSelecaoParceiros(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void alteraSenhaContato(ServiceContext ctx) throws MGEModelException, RemoteException;

	// Metodo usada pela classe EDZ - Inicio
	public void getOcorrenciaEdz(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Belongs with getOcorrenciaEdz and agendarConsultaEdz in the EDZ group.
	 */
	public void getDadosParaTransferirEdz(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void agendarConsultaEdz(ServiceContext ctx) throws MGEModelException, RemoteException;

	// Metodo usada pela classe EDZ - Fim

	public void atualizaDados(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * Método responsável por atualizar a situação cadastral e a data de consulta no TSIEMP referente a consulta cadastral
	 * na SEFAZ através do sistema da empresa integrador.
	 * 
	 * @param ctx - contexto com dados referentes a empresa, situação cadastral, data de consulta, situação receita, data validação panorama
	 * @throws MGEModelException
	 * @throws RemoteException
	 */
	public void atualizaSituacaoCadastroSefaz(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * Método responsável por atualizar a situação cadastral e a data de consulta no TSIEMP referente a consulta cadastral na RF através 
	 * do sistema da empresa integrador.
	 * 
	 * @param ctx - contexto com dados referentes a empresa, situação cadastral, data de consulta
	 * @throws MGEModelException
	 * @throws RemoteException
	 */
	public void atualizaSituacaoCadastroRF(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * importaDadosCadastroSefaz and importarDadosSefaz are separate remote methods; changing one
	 * leaves the other as it is.
	 */
	public void importaDadosCadastroSefaz(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getTipoEndereco(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getUFCidade(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void importarDadosSefaz(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void importarDadosReceitaFederal(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * The ToJson variants are separate operations from importarDadosReceitaFederal and
	 * importarDadosParceiro, not overloads.
	 */
	public void importarDadosReceitaFederalToJson(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void importarDadosParceiro(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void importarDadosParceiroToJson(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * Each method here must have a matching public method in ParceiroSPBean, which is where the
	 * container routes calls.
	 */
	public void suspenderValidacaoSefaz(ServiceContext ctx) throws MGEModelException, RemoteException;

}
