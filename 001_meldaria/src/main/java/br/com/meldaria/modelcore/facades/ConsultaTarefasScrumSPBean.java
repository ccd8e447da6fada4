/*
 * Serves a scrum task query. getTarefas reads NUMSPRINT and NUMOS from the attributes of the
 * required "param" child of the request, passes both to ConsultaTarefasScrumHelper.getTarefas and
 * appends the returned element to the response body, routing any exception through
 * MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ConsultaTarefasScrumHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConsultaTarefasScrumSPBean extends BaseSPBean implements SessionBean {

	protected SessionContext context;

	public void getTarefas(ServiceContext ctx) throws MGEModelException {

		try {
			Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			BigDecimal numSprint = XMLUtils.getAttributeAsBigDecimal(root, "NUMSPRINT");
			BigDecimal numOs = XMLUtils.getAttributeAsBigDecimal(root, "NUMOS");

			ctx.getBodyElement().addContent(ConsultaTarefasScrumHelper.getTarefas(numSprint, numOs));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
}
