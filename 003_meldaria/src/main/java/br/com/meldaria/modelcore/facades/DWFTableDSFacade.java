/*
 * Remote table data source that adds reading and saving a table definition, held as a String, for
 * an instance given as a numeric string and a table type number.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.mge.table.client.TableDataSource;
import br.com.meldaria.modelcore.DataDictionaryException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DWFTableDSFacade extends EJBObject, TableDataSource
{
    public String getTableDefinition( String nuInstanciaString, int tipoTabela )
            throws DataDictionaryException, RemoteException;

    public void saveTableDefinition( String nuInstanciaString, int tipoTabela, String content )
            throws DataDictionaryException, RemoteException;
}
