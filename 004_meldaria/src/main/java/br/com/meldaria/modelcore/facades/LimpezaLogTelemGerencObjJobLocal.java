/*
 * Local EJB view exposing onSchedule to in-container callers.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public interface LimpezaLogTelemGerencObjJobLocal extends javax.ejb.EJBLocalObject {
	void onSchedule();
}
