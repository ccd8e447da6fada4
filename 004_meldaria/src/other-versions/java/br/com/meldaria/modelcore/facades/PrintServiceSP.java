/*
 * Remote EJB interface of the print service, where each method declares RemoteException as
 * EJBObject methods must. Ten operations take only a ServiceContext and return nothing. Two look
 * up print jobs from a collection and return a list, and updatePrintJob applies a PrintJobStatus
 * to the job named by a BigDecimal.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintJobStatus;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBObject;

public abstract interface PrintServiceSP extends EJBObject {
    public abstract void getRemainingPrintersFromPrintServer(ServiceContext paramServiceContext) throws Exception, RemoteException;

    public abstract void findPrinterLocationsFromUser(ServiceContext paramServiceContext) throws Exception, RemoteException;

    public abstract void savePrintServer(ServiceContext paramServiceContext) throws Exception, RemoteException;

    public abstract void saveSubstitutePrinter(ServiceContext paramServiceContext) throws Exception, RemoteException;

    public abstract void updatePrintJobStatus(ServiceContext paramServiceContext) throws Exception, RemoteException;

    public abstract void testPrinter(ServiceContext paramServiceContext) throws Exception, RemoteException;

    public abstract void updatePrinterStatus(ServiceContext paramServiceContext) throws Exception, RemoteException;

    public abstract void reprint(ServiceContext paramServiceContext) throws Exception, RemoteException;

    public abstract void findPendingPrinters(ServiceContext paramServiceContext) throws Exception, RemoteException;

    public abstract void findPendingPrintersForPrintGroups(ServiceContext paramServiceContext) throws Exception, RemoteException;

    /**
     * findLocalPrintJobs and findSentLocalPrintJobs use a raw Collection and List, so element
     * types are not checked at compile time.
     */
    public abstract List findLocalPrintJobs(Collection paramCollection) throws Exception, RemoteException;

    public abstract List findSentLocalPrintJobs(Collection paramCollection) throws Exception, RemoteException;

    /**
     * This is the only method that takes plain values instead of a ServiceContext or a collection.
     */
    public abstract void updatePrintJob(BigDecimal paramBigDecimal, PrintJobStatus paramPrintJobStatus) throws Exception, RemoteException;
}
