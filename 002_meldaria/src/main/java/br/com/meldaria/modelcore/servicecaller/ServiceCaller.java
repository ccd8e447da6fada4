/*
 * Runs a named service in-process: it wraps a body in an XML or JSON request envelope, posts it
 * through the module's HttpServiceBroker with mock servlet request and response objects, and hands
 * the parsed outcome to a ServiceResult callback. The three public entry points differ only in how
 * the format flag is chosen, and all of them end in callService. The caller's front facade and
 * authentication travel in the mock session. The thread's ServiceContext and JDBCSpy monitor are
 * put back after the broker returns.
 */
package br.com.meldaria.modelcore.servicecaller;

import br.com.meldaria.jape.dao.JDBCSpy;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.ws.HttpServiceBroker;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class ServiceCaller {

	private MGEFrontFacade frontFacade;

	/**
	 * Value that the XML status attribute or the JSON status field must carry for a call to count
	 * as a success; any other value goes to onFailure.
	 */
	public static final int STATUS_OK = 1;

	public ServiceCaller(MGEFrontFacade frontFacade) {
		super();
		this.frontFacade = frontFacade;
	}

	public void call(String serviceName, String module, String body, ServiceResult serviceResult, boolean useJson)
			throws Exception {
		callService(serviceName, module, body, serviceResult, useJson);
	}

	public void callAsXml(String serviceName, String module, String body, ServiceResult serviceResult) throws Exception {
		callService(serviceName, module, body, serviceResult, false);
	}

	public void callAsJson(String serviceName, String module, String body, ServiceResult serviceResult)
			throws Exception {
		callService(serviceName, module, body, serviceResult, true);
	}

	/**
	 * body is placed raw inside requestBody, so it must already be well-formed XML; a null body
	 * becomes an empty requestBody.
	 */
	private String buildRequestBody(String body, String serviceName) {
		StringBuffer buf = new StringBuffer();

		buf.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
		buf.append("<serviceRequest serviceName=\"").append(serviceName).append("\">\n");
		buf.append("<requestBody>\n");
		buf.append(StringUtils.getNullAsEmpty(body));
		buf.append("</requestBody>\n");
		buf.append("</serviceRequest>");

		return buf.toString();
	}

	/**
	 * Builds the JSON-style envelope; body is appended as given between the requestBody braces.
	 */
	private String buildRequestBodyAsJson(String body, String serviceName) {
		StringBuffer buf = new StringBuffer();

		buf.append(" {");
		buf.append("    serviceName: ").append(serviceName).append(", ");
		buf.append("    requestBody: {");
		buf.append(body);
		buf.append("    }");
		buf.append(" }");

		return buf.toString();
	}

	private void callService(String serviceName, String module, String body, ServiceResult serviceResult,
			boolean useJson) throws Exception {

		String requestBody = null;
		ServiceContext ctx = null;
		JDBCSpy.MonitorInfo monitorInfo = null;

		try {
			if (useJson) {
				requestBody = buildRequestBodyAsJson(body, serviceName);
			} else {
				requestBody = buildRequestBody(body, serviceName);
			}

			// The broker is looked up by module name in the shared cache; a module with no entry
			// leaves broker null, and the next line then throws a NullPointerException.
			HttpServiceBroker broker = ((HttpServiceBroker) HttpServiceBroker.serviceProvidersCache.get(module));
			SnkMockHttpServletRequest req = new SnkMockHttpServletRequest(broker.getServletContext(), "POST");

			req.setContent(requestBody.getBytes());
			req.addParameter("serviceName", serviceName);

			// The mock session carries the caller's facade under "MGEFrontFacade" and its
			// authentication under "usuarioLogado"; when authentication exists, its mobile-login
			// flag is cleared first.
			HttpSession session = req.getSession();
			session.setAttribute("MGEFrontFacade", frontFacade);

			if (frontFacade.getAuthenticationInfo() != null)
				frontFacade.getAuthenticationInfo().setMobileLogin(false);

			AuthenticationInfo auth = frontFacade.getAuthenticationInfo();
			session.setAttribute("usuarioLogado", auth);

			// JSON calls also send outputType=json, which matches the JSON parsing of the response
			// below.
			if (useJson) {
				req.addParameter("outputType", "json");
				req.setContentType("application/json");

			} else {
				req.setContentType("text/xml");
			}

			SnkMockHttpServletResponse res = new SnkMockHttpServletResponse();

			// Captured just before directCall so that the finally block can reinstate them; if
			// anything fails before this point, both stay null and nothing is restored.
			ctx = ServiceContext.getCurrent();
			monitorInfo = JDBCSpy.getCurrent();

			broker.directCall(req, res);
			String response = res.getContentAsString();

			// With no callback the response is read but never parsed, so a failing status goes
			// unnoticed.
			if (serviceResult != null) {
				if (useJson) {
					JsonObject resultJson = JsonUtils.convertStringToJsonObject(response);
					int status = JsonUtils.getInt(resultJson, "status");

					// For example, status 1 passes the responseBody object's text to onSuccess,
					// while status 0 calls onFailure(0, statusMessage).
					if (STATUS_OK == status) {
						JsonObject responseBodyJson = JsonUtils.getJsonObject(resultJson, "responseBody");
						serviceResult.onSuccess(responseBodyJson.toString());

					} else {
						serviceResult.onFailure(status, JsonUtils.getString(resultJson, "statusMessage"));
					}

				} else {
					Element doc = XMLUtils.stringToElement(response);
					int status = XMLUtils.getAttributeAsBigDecimal(doc, "status").intValue();

					if (STATUS_OK == status) {
						String responseBody = XMLUtils.elementToString(XMLUtils.getChild(doc, "responseBody"));
						serviceResult.onSuccess(responseBody);

					} else {
						// XML replies carry the message Base64-encoded and it is read back as
						// UTF-8, whereas the JSON path passes statusMessage through unchanged.
						byte[] dataMessage = Base64Impl.decode(XMLUtils.getContentChildAsString(doc, "statusMessage"));
						String statusMessage = new String(dataMessage, "UTF-8");

						serviceResult.onFailure(status, statusMessage);
					}
				}
			}
		} finally {
			if (ctx != null) {
				ServiceContext.makeCurrent(ctx);
			}
			if (monitorInfo != null) {
				JDBCSpy.registryMonitor(monitorInfo);
			}
		}
	}

	/**
	 * Receives either the responseBody fragment as XML or JSON text, or the status code with its
	 * message; exceptions it throws propagate out of call.
	 */
	public static interface ServiceResult {
		public void onSuccess(String responseBody) throws Exception;

		public void onFailure(int status, String statusMessage) throws Exception;
	}
}
