/*
 * Serves sprint and story queries for a web service. Each public method reads the required "param"
 * child of the request body, takes NUMSPRINT and, where used, TIME from its attributes, passes
 * them to a static method of ConsultaEstoriasScrumHelper and appends the returned element to the
 * response body. The methods share no state and can be called in any order. getInfoSprint uses
 * only NUMSPRINT, and getSprintAtual reads nothing from the request. Every failure, whether from
 * parsing or from the helper, is handed to MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ConsultaEstoriasScrumHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConsultaEstoriasScrumSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Declared here but not assigned in this class, and none of the methods below read it.
	 */
	protected SessionContext context;

	public void getEstorias(ServiceContext ctx) throws MGEModelException {

		try {
			Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			// The attributes are read with the plain getters rather than a Required one like the
			// getter used for the child element, so a missing NUMSPRINT or TIME is not rejected
			// here but passed on as whatever the getter yields.
			BigDecimal numSprint = XMLUtils.getAttributeAsBigDecimal(root, "NUMSPRINT");
			String time = XMLUtils.getAttributeAsString(root, "TIME");

			ctx.getBodyElement().addContent(ConsultaEstoriasScrumHelper.getEstorias(numSprint, time));
		} catch (Exception e) {
			// Parsing errors and helper errors alike end up here, so callers only ever see the
			// MGEModelException the signature declares.
			MGEModelException.throwMe(e);
		}
	}

	public void getQtdeEstoriasEntregues(ServiceContext ctx) throws MGEModelException {

		try {
			Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			BigDecimal numSprint = XMLUtils.getAttributeAsBigDecimal(root, "NUMSPRINT");
			String time = XMLUtils.getAttributeAsString(root, "TIME");

			ctx.getBodyElement().addContent(ConsultaEstoriasScrumHelper.getQtdeEstoriasEntregues(numSprint, time));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	public void getPontosEstoriasEntregues(ServiceContext ctx) throws MGEModelException {

		try {
			Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			BigDecimal numSprint = XMLUtils.getAttributeAsBigDecimal(root, "NUMSPRINT");
			String time = XMLUtils.getAttributeAsString(root, "TIME");

			ctx.getBodyElement().addContent(ConsultaEstoriasScrumHelper.getPontosEstoriasEntregues(numSprint, time));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	public void getBurndown(ServiceContext ctx) throws MGEModelException {

		try {
			Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			BigDecimal numSprint = XMLUtils.getAttributeAsBigDecimal(root, "NUMSPRINT");
			String time = XMLUtils.getAttributeAsString(root, "TIME");

			ctx.getBodyElement().addContent(ConsultaEstoriasScrumHelper.getBurndown(numSprint, time));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	public void getInfoSprint(ServiceContext ctx) throws MGEModelException {

		try {
			Element root = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			BigDecimal numSprint = XMLUtils.getAttributeAsBigDecimal(root, "NUMSPRINT");

			ctx.getBodyElement().addContent(ConsultaEstoriasScrumHelper.getInfoSprint(numSprint));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	public void getSprintAtual(ServiceContext ctx) throws MGEModelException {

		try {
			// Nothing is parsed here, so a request without a "param" child still succeeds.
			ctx.getBodyElement().addContent(ConsultaEstoriasScrumHelper.getSprintAtual());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}
}
