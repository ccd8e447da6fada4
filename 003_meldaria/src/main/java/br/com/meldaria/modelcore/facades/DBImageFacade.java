/*
 * loadImage returns raw bytes for one field of one entity, with the row picked by a primary-key
 * Map, and declares both model and RMI failures as checked exceptions.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.EJBObject;

/**
 * Classe utilizada para recuperação de imagens.
 */
public interface DBImageFacade extends EJBObject{
	
	public byte[] loadImage(String entityName, String fieldName, Map pk) throws MGEModelException, RemoteException;
}
