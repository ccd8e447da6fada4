/*
 * Reads and saves per-user table definitions for grids whose identifiers have the form
 * prefix@rest. Both public methods open a Jape session, translate the identifier with
 * buildDynGridID and delegate to DWFTableDSUtil, closing the session in a finally block; the
 * translation runs after the session opens because it may query the instance entity. A failed save
 * also marks the container transaction rollback-only.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.mge.table.client.TableDataSource;
import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.util.DWFTableDSUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class DWFTableDSFacadeBean implements SessionBean, TableDataSource {

	/**
	 * Set by setSessionContext; only saveTableDefinition uses it, to mark the transaction for
	 * rollback.
	 */
	private EJBContext ejbContext;

	public DWFTableDSFacadeBean() {
        super();
	}

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ejbContext = ctx;
    }

	public String getTableDefinition(final String idTabela, int codUsuario) throws DataDictionaryException {
		JapeSession.SessionHandle hnd = null;
		final String tableDefinition;
		try {
		    hnd = JapeSession.open();

            tableDefinition = DWFTableDSUtil.getTableDefinition(buildDynGridID(idTabela), codUsuario);
        } catch (FinderException e) {
            return null;
        } catch (Exception e) {
			DataDictionaryException.throwMe(e);
			// The compiler does not treat throwMe as ending the block, so this return keeps the
			// final tableDefinition, assigned only in the try, definitely assigned below.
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
            
            final String gridId = buildDynGridID(idTabela);
            DWFTableDSUtil.saveTableDefinition(gridId, codUsuario, tableDefinition);
        } catch (Exception e) {
            ejbContext.setRollbackOnly();
            DataDictionaryException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
	}

    /**
     * Keeps everything up to and including the first '@' and rewrites the rest. If the rest
     * contains ':', it becomes 't' plus the rest from that ':' on, e.g. "grid@ABC:12" gives
     * "grid@t:12"; otherwise the rest is an instance name replaced by 'i:' and the number of the
     * first matching dd.Instancia, e.g. number 7 gives "grid@i:7".
     */
    private String buildDynGridID(final String idTable) {
        final int prefixEnd = idTable.indexOf('@');

        if (prefixEnd == -1) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01865",
                                                              new IllegalArgumentException("Identificador de grid inválido: " + idTable) );
        }

        final String prefix = idTable.substring(0, prefixEnd + 1);
        final String id = idTable.substring(prefixEnd + 1);
        final int codStart = id.indexOf(':');
        final StringBuffer buf = new StringBuffer(prefix);
        if (codStart == -1) {
            // O id é o nome da instância
            try {
                FinderWrapper finder = new FinderWrapper("dd.Instancia", null, "instancia.nome  = ?", new Object[] {id});
                Collection c = EntityFacadeFactory.getCoreFacade().findByDynamicFinder(finder);
                // This exception is raised inside the try, so the catch below wraps it; callers
                // see IllegalStateException CORE_E01866 with it as cause.
                if (c.isEmpty()) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01867",
                                                                      new IllegalArgumentException("Instância '" + id + "' não encontrada."));
                }

                final InstanciaVO vo = (InstanciaVO) ((PersistentLocalEntity) c.iterator().next()).getValueObject();
                buf.append('i').append(':').append(vo.getNumero());
            } catch (Exception e) {
                IllegalStateException error = (IllegalStateException)
                    SKError.registry(TSLevel.ERROR, "CORE_E01866", new IllegalStateException("Erro ao buscar informações de instância:" + e.getMessage()) );
                error.initCause(e);
                throw error;
            }
        } else {
            buf.append('t').append(id.substring(codStart)); 
        }
        
        return buf.toString();
    }
}
