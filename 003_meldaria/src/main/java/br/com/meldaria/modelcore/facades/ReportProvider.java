/*
 * Remote interface built on MGEModelModule rather than directly on EJBObject. It returns a raw
 * Collection, with element types unchecked, and returns a RelatorioVO from either a BigDecimal or
 * a DesignMetadata argument. All three declare DataDictionaryException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.data.vo.RelatorioVO;
import br.com.meldaria.modelcore.report.DesignMetadata;
import br.com.meldaria.modelcore.util.MGEModelModule;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

public abstract interface ReportProvider
  extends MGEModelModule
{
  /**
   * Redeclared with only RemoteException in its throws clause, so implementations reached through
   * this interface may throw no other checked exception from it.
   */
  @Override
  public abstract void pingModule()
    throws RemoteException;
  
  public abstract Collection getListaRelatorio()
    throws DataDictionaryException, RemoteException;
  
  public abstract RelatorioVO getRelatorio(BigDecimal paramBigDecimal)
    throws DataDictionaryException, RemoteException;
  
  public abstract RelatorioVO incluirAlterarRelatorio(DesignMetadata paramDesignMetadata)
    throws DataDictionaryException, RemoteException;
}
