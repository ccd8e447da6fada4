/*
 * Remote report interface built on MGEModelModule rather than directly on EJBObject, and created
 * through MGEReportFacadeHome. Most methods key their work on a BigDecimal, and the report-output
 * methods also take an Object[] of values. Results come back as raw Collections, JDOM Elements, a
 * String, a byte array or a DefaultTreeNode.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.MGEModelModule;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import org.jdom.Element;

public abstract interface MGEReportFacade extends MGEModelModule {
	/**
	 * Declares only RemoteException, unlike most methods here, which also throw MGEModelException.
	 */
	public abstract void pingModule() throws RemoteException;

	public abstract Collection getParamReport(BigDecimal paramBigDecimal, boolean paramBoolean1,
			boolean paramBoolean2) throws MGEModelException, RemoteException;

	public abstract String exportJRXMLReport(BigDecimal paramBigDecimal, Object[] paramArrayOfObject)
			throws MGEModelException, RemoteException;

	/**
	 * Takes the same BigDecimal and Object[] pair as exportJRXMLReport and getGradeElement, but
	 * hands the result back as raw bytes.
	 */
	public abstract byte[] getReport(BigDecimal paramBigDecimal, Object[] paramArrayOfObject)
			throws MGEModelException, RemoteException;

	public abstract Element getGradeElement(BigDecimal paramBigDecimal, Object[] paramArrayOfObject)
			throws MGEModelException, RemoteException;

	public abstract Collection getReports(String paramString) throws MGEModelException, RemoteException;

	/**
	 * Declares plain Exception, so callers must catch Exception, not just MGEModelException;
	 * getControleAcessoGrupo does the same.
	 */
	public abstract DefaultTreeNode getTreeReports(String paramString) throws Exception, RemoteException;

	public abstract Element getArvoreCampos(String paramString) throws MGEModelException, RemoteException;

	public abstract String getExpressaoFiltro(BigDecimal paramBigDecimal1, BigDecimal paramBigDecimal2,
			String paramString) throws MGEModelException, RemoteException;

	public abstract void saveExpressaoFiltro(BigDecimal paramBigDecimal1, BigDecimal paramBigDecimal2,
			String paramString1, String paramString2) throws MGEModelException, RemoteException;

	public abstract void removeFiltroUsu(BigDecimal paramBigDecimal1, BigDecimal paramBigDecimal2,
			String paramString) throws MGEModelException, RemoteException;

	public abstract Element getControleAcessoGrupo(BigDecimal paramBigDecimal) throws Exception, RemoteException;

	/**
	 * No MGEModelException here; only remote failures are declared.
	 */
	public abstract BigDecimal getQtdVisualizacoes(BigDecimal paramBigDecimal) throws RemoteException;
}
