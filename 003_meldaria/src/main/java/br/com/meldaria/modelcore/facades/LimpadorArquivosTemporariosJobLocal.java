/*
 * Local component interface with one entry point, onSchedule, which reports failures as
 * MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public abstract interface LimpadorArquivosTemporariosJobLocal extends EJBLocalObject {
	public abstract void onSchedule() throws MGEModelException;
}
