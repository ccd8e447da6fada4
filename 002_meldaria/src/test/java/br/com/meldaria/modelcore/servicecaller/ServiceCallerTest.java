/*
 * Calls services by name through ServiceCaller inside an open session, using a proxied facade, and
 * collects each outcome in a Result callback. One call links a price table to a region, and the
 * test checks the link in the database. Calls to an unknown service, once as JSON and once as XML,
 * must both report status 0 with the same message naming the service.
 */
package br.com.meldaria.modelcore.servicecaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.test.JobTestCase;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;

import org.junit.Test;

/** J351: a service called in-process by name, through the broker of the module the start registers. */
public class ServiceCallerTest extends JobTestCase {

	/** Keeps what the caller answers. */
	static class Result implements ServiceCaller.ServiceResult {
		String body;
		/**
		 * Starts at -1, so a callback that never fires is told apart from success and from the 0
		 * that failures report.
		 */
		int status = -1;
		String message;

		public void onSuccess(String responseBody) {
			body = responseBody;
			status = ServiceCaller.STATUS_OK;
		}

		public void onFailure(int status, String statusMessage) {
			this.status = status;
			message = statusMessage;
		}
	}

	@Test
	public void runsTheNamedServiceAsTheSignedInUserAndHandsBackItsAnswer() throws Exception {
		sql("INSERT INTO TGFNTA (CODTAB, NOMETAB) VALUES (5351, 'NORTE')", "INSERT INTO TSIREG (CODREG, NOMEREG) VALUES (5351, 'PARA')");
		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 1);
		// The proxy returns the signed-in user for getAuthenticationInfo and null for every other
		// facade method.
		MGEFrontFacade facade = (MGEFrontFacade) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MGEFrontFacade.class },
				(proxy, method, args) -> "getAuthenticationInfo".equals(method.getName()) ? auth : null);
		ServiceCaller caller = new ServiceCaller(facade);
		Result linked = new Result();
		Result missing = new Result();
		Result missingXml = new Result();

		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// The JSON parameters are passed as bare members, without enclosing braces.
			caller.callAsJson("RegioesSP.vinculaTabelaRegiao", "mge", "\"CODTAB\":5351,\"CODREG\":5351,\"IS_INSERT\":true", linked);
			caller.callAsJson("RegiaoInexistenteSP.metodo", "mge", "", missing);
			caller.callAsXml("RegiaoInexistenteSP.metodo", "mge", "<params/>", missingXml);
		} finally {
			JapeSession.close(hnd);
		}

		// The link call's failure message is the assertion text, so a failed link shows its
		// reason.
		assertEquals(linked.message, ServiceCaller.STATUS_OK, linked.status);
		assertEquals(new BigDecimal(5351), value("SELECT CODTAB FROM TSIREG WHERE CODREG = 5351"));
		assertEquals(0, missing.status);
		assertTrue(missing.message, missing.message.contains("RegiaoInexistenteSP"));
		assertEquals(0, missingXml.status);
		assertEquals(missing.message, missingXml.message);
	}
}
