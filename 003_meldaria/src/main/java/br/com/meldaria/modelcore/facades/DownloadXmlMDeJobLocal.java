/*
 * Local EJB view exposing one onSchedule operation that may throw any Exception.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public interface DownloadXmlMDeJobLocal extends EJBLocalObject {
	void onSchedule() throws Exception;
}
