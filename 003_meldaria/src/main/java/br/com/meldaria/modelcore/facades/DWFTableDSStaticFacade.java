/*
 * Declares the same table-definition read and save methods as DWFTableDSFacade, but as a separate
 * remote interface that also extends TableDataSource.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.mge.table.client.TableDataSource;
import br.com.meldaria.modelcore.DataDictionaryException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DWFTableDSStaticFacade extends EJBObject, TableDataSource
{
    /**
     * The instance number arrives as a String and the table kind as an int.
     */
    public String getTableDefinition( String nuInstanciaString, int tipoTabela )
            throws DataDictionaryException, RemoteException;

    public void saveTableDefinition( String nuInstanciaString, int tipoTabela, String content )
            throws DataDictionaryException, RemoteException;
}
