/*
 * Local EJB view through which the birthday job's onSchedule is called.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public interface RhBirthdayNotificationJobLocal extends EJBLocalObject {
	void onSchedule() throws Exception;
}
