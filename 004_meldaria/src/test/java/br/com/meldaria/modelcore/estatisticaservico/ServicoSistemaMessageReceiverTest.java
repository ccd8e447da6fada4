/*
 * Feeds the statistics receiver two call reports for the same user, service and address, then
 * polls the statistics table until the writer has stored them. It then checks that the calls were
 * merged into one row holding the summed count and time and the shortest, mean and longest
 * durations. Authentication is registered only around the receive calls, and every query filters
 * on the user code set there.
 */
package br.com.meldaria.modelcore.estatisticaservico;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.ws.HttpServiceBroker;

import com.meldaria.util.message.Message;

import java.math.BigDecimal;

import org.junit.Test;

/** J339: the statistics of the service calls, one message per call, kept per user, address and day. */
public class ServicoSistemaMessageReceiverTest extends JobTestCase {

	@Test
	public void callsOfTheSameAddressByAUserAddUpInTheDaysRow() throws Exception {
		// User code 5339 registered here is the one every later query filters on. Unregistering it
		// in finally keeps it from reaching other tests on this thread.
		new AuthenticationInfo("SUP", new BigDecimal(5339), BigDecimal.ZERO, 1).makeCurrent();
		try {
			ServicoSistemaMessageReceiver receiver = new ServicoSistemaMessageReceiver();
			// as the host's service broker reports each call it ran
			for (String[] call : new String[][] { { "ABC", "120" }, { "DEF", "80" } }) {
				// The two calls differ only in duration (120 and 80) and in the session id
				// appended to the address. The stored URI is expected without the ;jsessionid
				// part, which is why both calls land in one row.
				receiver.receive(new Message(null, null, new HttpServiceBroker.ExcecucaoServicoInfo("Pedidos5339SP.salvar", "br.com.meldaria.pedidos",
						Long.parseLong(call[1]), "/mge/service.sbr;jsessionid=" + call[0], null), null));
			}
		} finally {
			AuthenticationInfo.unregistry();
		}

		// the writer takes the calls queued, then rests 5 seconds
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			Object qtd = value("SELECT QTDACESSOS FROM TSIESTATSERVICO WHERE CODUSU = 5339");
			if (qtd != null && ((Number) qtd).intValue() == 2) {
				break;
			}
		}
		// Exactly one row for the user shows that the second call updated the first row rather
		// than adding another.
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIESTATSERVICO WHERE CODUSU = 5339")).intValue());
		assertEquals(2, ((Number) value("SELECT QTDACESSOS FROM TSIESTATSERVICO WHERE CODUSU = 5339")).intValue());
		assertEquals("/mge/service.sbr", value("SELECT URI FROM TSIESTATSERVICO WHERE CODUSU = 5339"));
		assertEquals("Pedidos5339SP.salvar", value("SELECT SERVICENAME FROM TSIESTATSERVICO WHERE CODUSU = 5339"));
		// Worked numbers: total 120 + 80 = 200, shortest 80, mean 200 / 2 = 100, longest 120.
		assertEquals(200, ((Number) value("SELECT TEMPOTOTAL FROM TSIESTATSERVICO WHERE CODUSU = 5339")).intValue());
		assertEquals(80, ((Number) value("SELECT TEMPOMENOR FROM TSIESTATSERVICO WHERE CODUSU = 5339")).intValue());
		assertEquals(100, ((Number) value("SELECT TEMPOMEDIO FROM TSIESTATSERVICO WHERE CODUSU = 5339")).intValue());
		assertEquals(120, ((Number) value("SELECT TEMPOMAIOR FROM TSIESTATSERVICO WHERE CODUSU = 5339")).intValue());
	}
}
