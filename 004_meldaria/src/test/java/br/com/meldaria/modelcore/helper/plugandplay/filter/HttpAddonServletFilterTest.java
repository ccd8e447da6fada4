/*
 * Drives the add-on servlet filter directly, using a local request and a lambda as the chain. The
 * telemetry it sends is collected through a receiver registered on NotifyExecution. The first test
 * checks that the chain sees the request's appkey in the thread's stamper, that the stamper is
 * empty again afterwards, and that one service timing is recorded. The second checks a failing
 * chain. The receiver is static state, so it is replaced after each test.
 */
package br.com.meldaria.modelcore.helper.plugandplay.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.modelcore.telemetry.CustomizationTelemetry;
import br.com.meldaria.modelcore.telemetry.NotifyExecution;
import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.ws.LocalServletObjects;
import br.com.meldaria.ws.ServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

/** J346: the filter inside an add-on's web app stamps each request with the add-on's appkey and times it. */
public class HttpAddonServletFilterTest extends JobTestCase {

	@After
	public void forgetTheReceiver() {
		NotifyExecution.registerReceiver(null);
	}

	@Test
	public void aServiceOfTheAddonRunsStampedAndIsTimedAsTheAddonsService() throws Exception {
		List<CustomizationTelemetry> timed = new ArrayList<CustomizationTelemetry>();
		NotifyExecution.registerReceiver((type, telemetry) -> timed.add((CustomizationTelemetry) telemetry));
		// A one-slot array lets the lambda store the appkey it sees, since a lambda can only
		// capture effectively final locals.
		String[] appkeyInTheChain = new String[1];
		// The first map supplies the appkey, the second the serviceName.
		HttpServletRequest request = LocalServletObjects.newRequest(LocalServletObjects.newSession(), Map.of("appkey", "addon5346"), Map.of("serviceName", "Pedidos5346SP.salvar"));

		new HttpAddonServletFilter().doFilter(request, null, (req, res) -> appkeyInTheChain[0] = ServiceContext.getInheritableThreadLocalStamper().get().getAppkey());

		assertEquals("addon5346", appkeyInTheChain[0]);
		assertNull(ServiceContext.getInheritableThreadLocalStamper().get());
		assertEquals(1, timed.size());
		// The timing id joins the appkey and the service name with |, and a named service is typed
		// SERVICE_ADDON.
		assertEquals("addon5346|Pedidos5346SP.salvar", timed.get(0).getId());
		assertEquals("SERVICE_ADDON", timed.get(0).getTipo());
		assertFalse(timed.get(0).isErro());
	}

	@Test
	public void aFailingRequestIsTimedAsAnErrorAndTheFailureGoesOn() throws Exception {
		List<CustomizationTelemetry> timed = new ArrayList<CustomizationTelemetry>();
		NotifyExecution.registerReceiver((type, telemetry) -> timed.add((CustomizationTelemetry) telemetry));
		// No serviceName is given this time.
		HttpServletRequest request = LocalServletObjects.newRequest(LocalServletObjects.newSession(), Map.of("appkey", "addon5346"), null);
		try {
			new HttpAddonServletFilter().doFilter(request, null, (req, res) -> {
				throw new ServletException("falhou");
			});
			fail("the chain failed");
		} catch (ServletException e) {
			assertEquals("falhou", e.getMessage());
		}
		assertEquals(1, timed.size());
		assertTrue(timed.get(0).isErro());
		// With no service name the timing is typed SERVLET_ADDON. It is still recorded although
		// the chain threw, and the same exception reaches the caller.
		assertEquals("SERVLET_ADDON", timed.get(0).getTipo());
	}
}
