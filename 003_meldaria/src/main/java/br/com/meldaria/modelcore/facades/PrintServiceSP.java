/*
 * Remote business interface for a print session bean. Ten operations follow the ServiceContext-in,
 * void-out pattern. The last two instead take and return plain values with no context. Every
 * method declares plain Exception, so callers must catch broadly, on top of RemoteException for
 * transport failures.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintJobStatus;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBObject;

public abstract interface PrintServiceSP
  extends EJBObject
{
  public abstract void getRemainingPrintersFromPrintServer(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
  
  public abstract void findPrinterLocationsFromUser(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
  
  public abstract void savePrintServer(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
  
  public abstract void saveSubstitutePrinter(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
  
  public abstract void updatePrintJobStatus(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
  
  public abstract void testPrinter(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
  
  public abstract void updatePrinterStatus(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
  
  public abstract void reprint(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
  
  public abstract void findPendingPrinters(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
  
  public abstract void findPendingPrintersForPrintGroups(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
  
  /**
   * Takes a raw Collection and returns a raw List, so element types are not checked at compile
   * time. Caller and bean must agree on what the elements are.
   */
  public abstract List findLocalPrintJobs(Collection paramCollection)
    throws Exception, RemoteException;
  
  /**
   * Takes a BigDecimal and a PrintJobStatus and returns nothing. Unlike updatePrintJobStatus, its
   * inputs are these two arguments rather than a context.
   */
  public abstract void updatePrintJob(BigDecimal paramBigDecimal, PrintJobStatus paramPrintJobStatus)
    throws Exception, RemoteException;
}
