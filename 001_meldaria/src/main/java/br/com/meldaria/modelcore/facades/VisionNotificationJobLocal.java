/*
 * Local EJB view that exposes one scheduled entry point, onSchedule, to callers.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public interface VisionNotificationJobLocal extends EJBLocalObject {
	void onSchedule() throws Exception;
}
