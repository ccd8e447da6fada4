package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote EJB interface for Analytics dashboards, dashboard permissions and data-source model
 * configurations. Every method returns void, so any request data and results pass through the
 * given ServiceContext. Each method may fail with MGEModelException, or with RemoteException for
 * the remote call.
 */
public interface AnalyticsSP extends EJBObject {
	/**
	 * Metodo que obtem o conteudo html e javascript da pagina do painel Dashboard
	 * para exibir os relatórios
	 */
	public void getDashboard(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que obtem dados sobre os dashboards existentes, mas não o
	 * código html e javascript da pagina.
	 */
	public void getDashboards(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que atualiza o conteudo do dashboard, incluido atualização do conteudo
	 * html, do codigo javascript e do titulo
	 */
	public void updateDashboard(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que renomeia um dashboard
	 */
	public void renameDashboard(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que remove um dashboard
	 */
	public void removeDashboard(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que insere um dashboard
	 */
	public void insertDashboard(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que obtem os dados de uma fonte de dados Analytics
	 */
	public void refreshData(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que obtem as informações de uma fonte de dados Analytics
	 */
	public void refreshFilters(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que obtem parâmetros internos do Analytics
	 */
	public void getParamsInternal(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que insere a autorizacao de um dashboard para um usuário
	 */
	public void insertDashboardPermission(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que remove a autorizacao de um dashboard para um usuário
	 */
	public void deleteDashboardPermission(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que obtem o acesso à um dashboard
	 */
	public void getDashboardPermission(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * Metodo que cria uma nova Configuração de uma Fonte de Dados Modelo
	 */
	public void createFonteDadosModelo(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que remove uma configuração existente de uma fonte de dados Modelo
	 */
	public void deleteFonteDadosModelo(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que altera uma configuração existente de uma fonte de dados Modelo
	 */
	public void updateFonteDadosModelo(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que busca todas as configurações de uma fonte de dados Modelo
	 */
	public void findAllFonteDadosModelo(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Metodo que busca uma configuração em específico de uma fonte de dados Modelo
	 */
	public void findByIdFonteDadosModelo(ServiceContext ctx) throws MGEModelException, RemoteException;
}
