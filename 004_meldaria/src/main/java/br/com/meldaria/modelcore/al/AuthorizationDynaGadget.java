/*
 * Checks whether the caller may use the gadget named by the request's required NUGADGET attribute,
 * inside a session opened from JapeSession. Any exception while opening the session, reading that
 * attribute or running the access check is registered as error CORE_E07331 and rethrown as
 * SlAuthException. The session is closed in the finally block.
 */
package br.com.meldaria.modelcore.al;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.ValidadorAcessosCrud;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.al.IAuthorizationTarget;
import br.com.meldaria.ws.al.Resource;
import br.com.meldaria.ws.al.SlAuthException;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class AuthorizationDynaGadget implements IAuthorizationTarget {
	public List<Resource> getResourceList(ServiceContext ctx) {
	  List<Resource> resources = new ArrayList<Resource>();
	  JapeSession.SessionHandle hnd = null;
	  try {
	    hnd = JapeSession.open();
	    Element reqElem = ctx.getRequestBody().getChild("parameters");
	    BigDecimal nuGadget = XMLUtils.getRequiredAttributeAsBigDecimal(reqElem,"NUGADGET");
	    ValidadorAcessosCrud.checkGadgetAccess(nuGadget,ctx);
	  }
	  catch(Exception e) {
	    // Wrapping every exception means a missing NUGADGET and a denied access both reach the
	    // caller as the same authorization failure.
	    throw (SlAuthException) SKError.registry(TSLevel.ERROR, "CORE_E07331", new SlAuthException("Não autorizado",e));
	  }
	  finally {
	    JapeSession.close(hnd);
	  }
	  // Nothing adds to resources, so a permitted request always gets an empty list.
	  return resources;
	}
}
