/*
 * Handles a service request that removes Curriculo entities whose DTINCLUSAO is on or before a
 * cutoff timestamp read from the request's curriculo element, and reports a count. It opens a Jape
 * session and a JDBC session, counts TFCBCO rows under the same DTINCLUSAO condition with native
 * SQL, removes the matching entities through the DWF entity facade, and appends the count to the
 * response body. On any failure the container transaction is marked rollback-only, so the removal
 * is not committed.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Classe auxiliar que permite retorno customizado às requisições de serviço.
 *
 * Os métodos desta classe recebem como parâmetro um ServiceContext, que
 * encapsula a requisição e o retorno de cada serviço.
 *
 */
public class CurriculoSPBean implements SessionBean {

    /**
     * Set by the container through setSessionContext; removerCurriculos uses it only to mark the
     * transaction for rollback when a step fails.
     */
    private SessionContext context;

    public void removerCurriculos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
		try {

			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Coleta um objeto que permite fazer consultas com SQL nativo
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = new Element("params"); // Bloco do retorno do XML

			Element curriculo = ctx.getRequestBody().getChild("curriculo");

			// The cutoff is inclusive: both the count and the removal use DTINCLUSAO <= this
			// value.
			Timestamp dataExclusao = XMLUtils.getRequiredAttributeAsTimestamp(curriculo, "dataExclusao");

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) as QTDEEXCL FROM TFCBCO WHERE DTINCLUSAO <= :DATA ");
			sql.setNamedParameter("DATA", dataExclusao);

			ResultSet rs = sql.executeQuery();

			// The count runs before removeByCriteria, so it reflects the rows present just before
			// deletion; e.g. five matching rows give qtdeCurrRem="5". With no result row, params
			// is still added to the response but without the attribute.
			if (rs.next()) {
			   params.setAttribute("qtdeCurrRem",String.valueOf(rs.getBigDecimal("QTDEEXCL")));
			}
			
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Curriculo", "this.DTINCLUSAO <= ?", new Object[] { dataExclusao }));

			ctx.getBodyElement().addContent(params); // Adicionando o retorno ao XML

		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			// The sessions are closed in reverse order of opening, on success and on failure
			// alike.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}


    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(javax.ejb.SessionContext sessionContext)
            throws EJBException, RemoteException {
        this.context = sessionContext;
    }

}
