/*
 * Remote EJB interface for a cube viewer. buildCubeViewerInfo produces a Map for a session number.
 * The other calls are keyed by that session number or by a cube description. They change date
 * grouping, and save, list or remove visions, perspectives and user configuration, which are
 * passed as W3C DOM elements rather than JDOM.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;

import org.w3c.dom.Element;

public interface CubeViewer extends EJBObject {

	public Map buildCubeViewerInfo(AuthenticationInfo user, BigDecimal nuSession, String desc, String visao, String config) throws MGEModelException, RemoteException;

	public void changeDateGrouper(BigDecimal nuSession, String dimension, boolean asOf, String agrupador) throws MGEModelException, RemoteException;

	public void saveGenericPerspective(AuthenticationInfo user, BigDecimal nuSession, Element perspectiva) throws MGEModelException, RemoteException;

	public void saveUserConfig(AuthenticationInfo user, String cubeDescription, Element userConfig) throws MGEModelException, RemoteException;

	public void saveCubeVision(AuthenticationInfo user, String cubeDescription, String cubeLabel, Element element) throws MGEModelException, RemoteException;

	public void removeCubeVision(AuthenticationInfo user, String cubeDescription, String visionDescription, String cubeLabel) throws MGEModelException, RemoteException;

	/**
	 * Unlike every other method here it declares no MGEModelException, so callers handle only the
	 * RMI failure, and the user arrives as a BigDecimal instead of an AuthenticationInfo.
	 */
	public void setLastUsedVision(String cubeDescription, String visionDescription, BigDecimal user) throws RemoteException;


	public Map getVisionslist(AuthenticationInfo user, String cubeDescription, String cubeLabel) throws MGEModelException, RemoteException;
}
