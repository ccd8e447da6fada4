/*
 * Session bean whose operations each take a ServiceContext. Five of them pass the context straight
 * to EdicaoSerieHelper. temSerieProduto does its own lookup: it opens a Jape session and a JDBC
 * session, reads CODPROD and SERIE from the request's params element, and queries SerieProduto for
 * matching rows. It then appends an info element with temSerie set to S or N to the response body.
 * Both sessions are closed in finally, JDBC first and then Jape.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.EdicaoSerieHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class EdicaoSerieSPBean implements SessionBean {
	private SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * All processing for this operation and the next four happens inside EdicaoSerieHelper; the
	 * bean adds no session handling or exception wrapping of its own.
	 */
	public void incluirSerie(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.incluirSerie(serviceCtx);
	}

	public void excluirSerie(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.excluirSerie(serviceCtx);
	}

	public void gerarSequenciaSeries(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.gerarSequenciaSeries(serviceCtx);
	}

	public void buscarSmartCard(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.buscarSmartCard(serviceCtx);
	}

	public void podeEditarSerie(ServiceContext serviceCtx) throws MGEModelException {
		serviceCtx = EdicaoSerieHelper.podeEditarSerie(serviceCtx);
	}

	public void temSerieProduto(final ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			// The getRequired calls fail when params, CODPROD or SERIE is absent, and the catch
			// below rethrows that failure, so no info element is written for an incomplete
			// request.
			final Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
			final BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPROD");
			final String serie = XMLUtils.getRequiredAttributeAsString(params, "SERIE");

			final FinderWrapper finder = new FinderWrapper("SerieProduto",
					"this.CODPROD = ? AND this.SERIE = ?",
					new Object[] { codProd, serie });

			final Collection<DynamicVO> seriesVO = (Collection<DynamicVO>) dwfFacade
					.findByDynamicFinderAsVO(finder);
			// Starts false, so a product with no matching row answers N. With several rows the
			// flag holds the comparison for the last row returned, because each iteration
			// overwrites it.
			Boolean temSerie = false;
			for (DynamicVO serieVO : seriesVO) {
				temSerie = serieVO.asString("SERIE").equals(serie);
			}

			Element infoElem = new Element("info");
			XMLUtils.addAttributeElement(infoElem, "temSerie", temSerie ? "S" : "N");
			serviceCtx.getBodyElement().addContent(infoElem);
		} catch (Exception e) {
			// Any failure, including a missing parameter or a finder error, leaves through
			// MGEModelException.throwMe, and finally still closes both sessions.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * The container supplies this context once per instance, and it is kept in the field for the
	 * bean's lifetime.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
