/*
 * Loads a binary field from one entity record whose primary key arrives as text values. loadImage
 * opens a Jape session, gets the entity's DAO from the DWF facade, has getPkTypedValues convert
 * each key value to its field's type, builds the primary key, finds the record as a DynamicVO and
 * reads the named field as a blob. The session is closed in a finally block whatever the outcome.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class DBImageFacadeBean implements SessionBean {

	private SessionContext sessionContext;
	private static final long serialVersionUID = -2812014773410838262L;

	public DBImageFacadeBean() {
	}

	public byte[] loadImage(String entidade, String campo,
			Map<String, String> pkValues) throws MGEModelException {
		byte imageData[] = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance(entidade);
			DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entidade, dao.buildPrimaryKeyFromPKValues(getPkTypedValues(dao, pkValues)));
			imageData = vo.asBlob(campo);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return imageData;
	}

	/**
	 * Each key of strValues is a field name and its value the text to convert; the DAO converts it
	 * using that field's type. An empty map yields an empty map.
	 */
	private Map<String, Object> getPkTypedValues(EntityDAO dao, Map<String, String> strValues) throws Exception {
    	Map<String, Object> pkTypedValues = new HashMap<String, Object>();
    	for (Map.Entry<String, String> member : strValues.entrySet() ) {
    		pkTypedValues.put(member.getKey(), dao.getFieldTypedValue(member.getValue(), member.getKey()));
		}
    	return pkTypedValues;
    }

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		sessionContext = ctx;
	}
}
