/*
 * Reads and saves per-user table definitions like DWFTableDSFacadeBean, but passes the identifier
 * to DWFTableDSUtil unchanged. Each call runs in its own Jape session; a FinderException on read
 * yields null, other read errors go to DataDictionaryException, and a failed save also marks the
 * container transaction rollback-only.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.mge.table.client.TableDataSource;
import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.util.DWFTableDSUtil;

import java.rmi.RemoteException;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class DWFTableDSStaticFacadeBean implements SessionBean, TableDataSource {

	/**
	 * Stored by setSessionContext and used only when a save fails.
	 */
	private EJBContext ejbContext;

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ejbContext = ctx;
    }

	public String getTableDefinition(final String idTabela, int codUsuario) throws DataDictionaryException {
		JapeSession.SessionHandle hnd = null;
		final String tableDefinition;
		try {
		    hnd = JapeSession.open();

            tableDefinition = DWFTableDSUtil.getTableDefinition(idTabela, codUsuario);
        } catch (FinderException e) {
            return null;
        } catch (Exception e) {
			DataDictionaryException.throwMe(e);
			// Needed because the compiler does not treat throwMe as ending the block, and the
			// final tableDefinition is assigned only in the try.
			return null;
		} finally {
		    JapeSession.close(hnd);
		}
		return tableDefinition;
	}

	public void saveTableDefinition(final String idTabela, int codUsuario, String tableDefinition) throws DataDictionaryException {
		JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            DWFTableDSUtil.saveTableDefinition(idTabela, codUsuario, tableDefinition);
        } catch (Exception e) {
            ejbContext.setRollbackOnly();
            DataDictionaryException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
	}
}
