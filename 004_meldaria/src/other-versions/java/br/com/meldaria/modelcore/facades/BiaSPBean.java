/*
 * Serves Bia dashboard requests through the v4 BiaHelper and BiaUtils. A method that needs input
 * reads a required child of the request body and one or two of its attributes, calls the helper,
 * wraps the result with BiaUtils.toResultElement and appends it to the response body. The child
 * and attribute names come from calls to AgentClassLoader.unscramble and
 * AgentDescriptor.decodeString. Failures are rethrown through MGEModelException.throwMe. Each
 * operation declared in BiaSP has a method here with the same name.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.agent.AgentClassLoader;
import br.com.meldaria.agent.AgentDescriptor;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.bia.v4.BiaUtils;
import br.com.meldaria.modelcore.bia.v4.helper.BiaHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class BiaSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	public void getGadgetsByDashboardId(ServiceContext ctx) throws MGEModelException {
		try {
			Element baseElement;
			// A required BigDecimal attribute of the required request child is the helper's only
			// argument.
			Element element = BiaUtils.toResultElement(BiaHelper.getGadgetsByDashboardId(
					XMLUtils.getRequiredAttributeAsBigDecimal(baseElement = XMLUtils
							.getRequiredChild(ctx.getRequestBody(), AgentClassLoader.unscramble("")),
							AgentDescriptor.decodeString(""))));
			ctx.getBodyElement().addContent(element);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Reads nothing from the request; the reply depends only on BiaHelper.
	 */
	public void listDashboardsAccesss(ServiceContext ctx) throws MGEModelException {
		try {
			Element element = BiaUtils.toResultElement(BiaHelper.listDashboardsAccesss());
			ctx.getBodyElement().addContent(element);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	public void getCurrentUser(ServiceContext ctx) throws MGEModelException {
		try {
			Element element = BiaUtils.toResultElement(BiaHelper.getCurrentUser());
			ctx.getBodyElement().addContent(element);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Like listDashboardsAccesss, this takes no request input.
	 */
	public void getDashboards(ServiceContext ctx) throws MGEModelException {
		try {
			Element element = BiaUtils.toResultElement(BiaHelper.getDashboards());
			ctx.getBodyElement().addContent(element);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	public void hasAuthorizationByResourceIdAndItemId(ServiceContext ctx) throws MGEModelException {
		try {
			Element baseElement;
			// The child is read once and held in baseElement, so both attributes come from the
			// same node: the first is required, and the second is optional and passed on as the
			// getter returns it.
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), AgentClassLoader.unscramble(""));
			Element element1 = BiaUtils.toResultElement(BiaHelper.hasAuthorizationByResourceIdAndItemId(
					XMLUtils.getRequiredAttributeAsString(baseElement = element, AgentDescriptor.decodeString("")),
					XMLUtils.getAttributeAsString(baseElement, AgentClassLoader.unscramble(""))));
			ctx.getBodyElement().addContent(element1);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	public void getGadgetById(ServiceContext ctx) throws MGEModelException {
		try {
			Element baseElement;
			// A required BigDecimal attribute of the required child selects the gadget passed to
			// BiaHelper.getGadgetById.
			Element element = BiaUtils.toResultElement(BiaHelper.getGadgetById(XMLUtils
					.getRequiredAttributeAsBigDecimal(baseElement = XMLUtils.getRequiredChild(ctx.getRequestBody(),
							AgentDescriptor.decodeString("")), AgentClassLoader.unscramble(""))));
			ctx.getBodyElement().addContent(element);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	public void updateShouldSynchronize(ServiceContext ctx) throws MGEModelException {
		try {
			Element baseElement;
			// Uses the non-required boolean getter, so an absent attribute still reaches
			// updateShouldSynchronize with whatever getAttributeAsBoolean returns in that case.
			Element element = BiaUtils.toResultElement(
					BiaHelper.updateShouldSynchronize(XMLUtils.getAttributeAsBoolean(baseElement = XMLUtils
							.getRequiredChild(ctx.getRequestBody(), AgentDescriptor.decodeString("")),
							AgentClassLoader.unscramble(""))));
			ctx.getBodyElement().addContent(element);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

}
