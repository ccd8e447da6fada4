/*
 * Implements the assistant operations as thin adapters. Each method reads attributes from the
 * params child of the XML request body, calls the matching static BiaHelper method, turns the
 * result into an element with BiaUtils.toResultElement and appends it to the response body. Any
 * exception goes to MGEModelException.throwMe. The bean holds no fields besides serialVersionUID.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.bia.BiaHelper;
import br.com.meldaria.modelcore.bia.BiaUtils;
import br.com.meldaria.modelcore.bia.model.gadget.BiaParameter;
import br.com.meldaria.modelcore.bia.resolver.BiaGadgetResolver;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class BiaAssistantSPBean extends BaseSPBean implements SessionBean {
  private static final long serialVersionUID = 1L;

  /**
   * Ignores ctx entirely and adds no body content; only the helper call runs.
   */
  public void synchronizeContingencies(ServiceContext ctx) throws MGEModelException {
    try {
      BiaHelper.synchronizeContingenciesWithAsyncTask();
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    }
  }

  /**
   * No request attributes are read; the helper's result alone is wrapped and appended.
   */
  public void getCurrentPartner(ServiceContext ctx) throws MGEModelException {
    try {
      Element resultElement = BiaUtils.toResultElement(BiaHelper.getCurrentPartner());

      ctx.getBodyElement().addContent(resultElement);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    }
  }

  public void getCurrentUser(ServiceContext ctx) throws MGEModelException {
    try {
      Element resultElement = BiaUtils.toResultElement(BiaHelper.getCurrentUser());

      ctx.getBodyElement().addContent(resultElement);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    }
  }

  public void getLaunchersByInformationId(ServiceContext ctx) throws MGEModelException {
    try {
      // addContent appends, so the result element follows anything already in the body.
      Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      BigDecimal informationId = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "informationId");
      Element resultElement = BiaUtils.toResultElement(BiaHelper.getLaunchersByInformationId(informationId));

      ctx.getBodyElement().addContent(resultElement);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    }
  }

  public void getGadgetParametersByDashboardIdAndResourceId(ServiceContext ctx) throws MGEModelException {
    try {
      Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      BigDecimal dashboardId = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "dashboardId");
      String resourceId = XMLUtils.getRequiredAttributeAsString(paramsElement, "resourceId");
      // Unlike the other lookups, this one passes ctx on to the helper along with dashboardId and
      // resourceId.
      Element resultElement = BiaUtils.toResultElement(BiaHelper.getGadgetParametersByDashboardIdAndResourceId(ctx, dashboardId, resourceId));

      ctx.getBodyElement().addContent(resultElement);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    }
  }

  public void getInformationIdsByDashboardId(ServiceContext ctx) throws MGEModelException {
    try {
      Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      BigDecimal dashboardId = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "dashboardId");
      Element resultElement = BiaUtils.toResultElement(BiaHelper.getInformationIdsByDashboardId(dashboardId));

      ctx.getBodyElement().addContent(resultElement);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    }
  }

  public void hasAuthorizationByResourceIdAndItemId(ServiceContext ctx) throws MGEModelException {
    try {
      Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      String resourceId = XMLUtils.getRequiredAttributeAsString(paramsElement, "resourceId");
      // itemId is read without the required check, unlike resourceId, so the request may omit it
      // and the helper receives whatever the lookup returns for an absent attribute.
      String itemId = XMLUtils.getAttributeAsString(paramsElement, "itemId");
      Element resultElement = BiaUtils.toResultElement(BiaHelper.hasAuthorizationByResourceIdAndItemId(resourceId, itemId));

      ctx.getBodyElement().addContent(resultElement);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    }
  }

  public void getAuthorizedResourceIds(ServiceContext ctx) throws MGEModelException {
    try {
      Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      // The required attribute is split on commas, and the pieces are passed on as strings.
      List<String> resourceIds = BiaUtils.split(XMLUtils.getRequiredAttributeAsString(paramsElement, "resourceIds"), ",");
      Element resultElement = BiaUtils.toResultElement(BiaHelper.getAuthorizedResourceIds(resourceIds));

      ctx.getBodyElement().addContent(resultElement);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    }
  }

  public void getAuthorizedInformations(ServiceContext ctx) throws MGEModelException {
    try {
      Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      List<String> values = BiaUtils.split(XMLUtils.getRequiredAttributeAsString(paramsElement, "informationIds"), ",");
      List<BigDecimal> informationIds = new ArrayList<>();

      // Each piece of the comma list becomes a BigDecimal, so a single piece that is not a plain
      // number throws NumberFormatException and fails the whole call before the helper runs.
      for (String value : values) {
        informationIds.add(new BigDecimal(value));
      }

      Element resultElement = BiaUtils.toResultElement(BiaHelper.getAuthorizedInformations(informationIds));

      ctx.getBodyElement().addContent(resultElement);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    }
  }

  public void executeInformationById(ServiceContext ctx) throws MGEModelException {
    try {
      Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      BigDecimal informationId = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "informationId");
      // Gadget parameters are read from the same params element that supplies informationId.
      List<BiaParameter> parameters = BiaGadgetResolver.getGadgetParametersFromElement(paramsElement);
      Element resultElement = BiaUtils.toResultElement(BiaHelper.executeInformationById(informationId, parameters));

      ctx.getBodyElement().addContent(resultElement);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    }
  }
}
