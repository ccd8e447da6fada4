/*
 * Copies one financial discount onto several partners in one call. It reads a "descontosFiliais"
 * element from the request body, takes the shared discount code, value, percentage and date range
 * from its attributes, and creates one DescontoFinanceiroParcPeriodo entity for each child
 * element, using that child's CODPARC and CODPARCMATRIZ. The work runs inside a JapeSession and a
 * JDBC session, and the finally block closes both. Any failure marks the container transaction for
 * rollback through the context stored by setSessionContext, then is rethrown as MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Session Bean implementation class DescontoFinanceiroPorParceiroSPBean
 */
public class DescontoFinanceiroPorParceiroSPBean implements SessionBean {

	/**
	 * Set by the container through setSessionContext. The failure path of
	 * duplicarDescontoParaFiliais calls setRollbackOnly on it, so it must not be null when that
	 * method runs.
	 */
	private SessionContext ctx = null;

	/* (non-Javadoc)
	 * @see javax.ejb.EnterpriseBean#ejbActivate()
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EnterpriseBean#ejbPassivate()
	 */
	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	/* (non-Javadoc)
	 * @see javax.ejb.EnterpriseBean#ejbRemove()
	 */
	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	/* (non-Javadoc)
	 * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * CODDESC and DTINICIO are read with the required-attribute helpers, while VLRDESC, PERCDESC
	 * and DTFIM are read without that check. Each child must carry CODPARC and CODPARCMATRIZ. For
	 * example, two children with CODPARC 10 and 11 give two rows that share the same CODDESC,
	 * dates and amounts, and a request with no children creates nothing.
	 */
	public void duplicarDescontoParaFiliais(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element descontosFiliais = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "descontosFiliais");
			BigDecimal codigoDesconto = XMLUtils.getRequiredAttributeAsBigDecimal(descontosFiliais, "CODDESC");
			BigDecimal valorDesconto = XMLUtils.getAttributeAsBigDecimal(descontosFiliais, "VLRDESC");
			BigDecimal percentualDesconto = XMLUtils.getAttributeAsBigDecimal(descontosFiliais, "PERCDESC");
			Timestamp dataInicio = XMLUtils.getRequiredAttributeAsTimestamp(descontosFiliais, "DTINICIO");
			Timestamp dataFim = XMLUtils.getAttributeAsTimestamp(descontosFiliais, "DTFIM");
			
			// This property is set once, before the loop, so it is already in the session for
			// every createEntity call below.
			JapeSession.putProperty("br.com.mgecom.duplicando.descontos.filiais", true);
			// getChildren returns every child element whatever its name, so any child element is
			// treated as a partner entry.
			for(Element descontoFilial : (List<Element>) descontosFiliais.getChildren()) {
				// A fresh default-valued VO is built for each child, so values set for one partner
				// never carry over to the next.
				DynamicVO novoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DescontoFinanceiroParcPeriodo");
				novoVO.setProperty("CODPARC", XMLUtils.getRequiredAttributeAsBigDecimal(descontoFilial, "CODPARC"));
				novoVO.setProperty("CODPARCMATRIZ", XMLUtils.getRequiredAttributeAsBigDecimal(descontoFilial, "CODPARCMATRIZ"));
				novoVO.setProperty("CODDESC", codigoDesconto);
				novoVO.setProperty("DTINICIO", dataInicio);
				novoVO.setProperty("DTFIM", dataFim);
				novoVO.setProperty("VLRDESC", valorDesconto);
				novoVO.setProperty("PERCDESC", percentualDesconto);
				dwfEntityFacade.createEntity("DescontoFinanceiroParcPeriodo", (EntityVO) novoVO);
			}
		} catch (Exception e) {
			// The transaction is marked for rollback before rethrowing, so entities created in
			// earlier iterations are not committed with it.
			ctx.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
