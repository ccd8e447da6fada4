/*
 * Local interface that exposes only onSchedule of the association job.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public interface AssociaBoletosAPIJobLocal extends EJBLocalObject {
    void onSchedule() throws Exception;
}
