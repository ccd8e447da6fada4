/*
 * Registers the current thread with the flight recorder, attaches operation properties to it, then
 * asks for its description twice on the sysmon channel, with true and then false as the payload.
 * Each reply is caught by its Result callback into a one-slot array.
 */
package br.com.meldaria.modelcore.monitoring;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import java.io.File;

import org.junit.Test;

/** J336: the flight recorder follows the operation each thread runs and tells what it is about when asked. */
public class SnkFlightRecorderTest extends JobTestCase {

	@Test
	public void theOperationOfTheThreadIsDescribedToWhoAsks() throws Exception {
		// started as the start starts it (a second start changes nothing)
		SnkFlightRecorder.startMonitoring(new File(System.getProperty("user.home")));
		SnkFlightRecorder recorder = SnkFlightRecorder.getSingleton();
		String[] withUser = new String[1];
		String[] withoutUser = new String[1];
		recorder.registryThread("tx5336", "http");
		try {
			// Properties go as name-value pairs; the expected replies show the leading @ dropped
			// from names, the !-marked pair left out of both, and op.userid included only when the
			// payload is true.
			recorder.addOperationProperty("@op.description", "[report] Vendas 5336", "@op.userid", 0, "!interno", "oculto");
			MessageBroadcaster.getSingleton().sendMessage(new Message("sysmon", "request.operation.info", Boolean.TRUE, new Message.Result() {
				public void send(String reply) {
					withUser[0] = reply;
				}
			}));
			MessageBroadcaster.getSingleton().sendMessage(new Message("sysmon", "request.operation.info", Boolean.FALSE, new Message.Result() {
				public void send(String reply) {
					withoutUser[0] = reply;
				}
			}));
		} finally {
			recorder.unregistryThread();
		}
		assertEquals("op.description: [report] Vendas 5336\nop.userid: 0", withUser[0]);
		assertEquals("op.description: [report] Vendas 5336", withoutUser[0]);
	}
}
