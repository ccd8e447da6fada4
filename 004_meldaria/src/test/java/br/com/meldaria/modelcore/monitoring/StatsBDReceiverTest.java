package br.com.meldaria.modelcore.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.jape.event.StatsDBPayload;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import org.junit.Test;

/** J337: the database commands reported to the DB telemetry pipeline, listed while they run. */
public class StatsBDReceiverTest extends JobTestCase {

	@Test
	public void aCommandIsListedWithItsServiceFromItsStartUntilItsEnd() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.monitoring.bd', 0, 'L', 'S')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		// as the host starts it
		StatsBDReceiver.getInstance();

		// as the persistence layer reports a command
		StatsDBPayload command = new StatsDBPayload("SELECT * FROM TGFCAB\n-- service-name: Pedidos5337SP.salvar", false);
		MessageBroadcaster.getSingleton().sendMessage(new Message("telemetry.database", "command.start", command, null));
		JsonObject running = waitFor(command.getUid(), true);
		assertEquals("Query", running.get("typeCommand").getAsString());
		assertEquals("http", running.get("origin").getAsString());
		assertEquals("Pedidos5337SP.salvar", running.get("executorName").getAsString());

		MessageBroadcaster.getSingleton().sendMessage(new Message("telemetry.database", "command.end", new StatsDBPayload.EndEvent(command), null));
		assertTrue(waitFor(command.getUid(), false) == null);
	}

	/** The command as TelemetriaBDSP lists it, once it is (or is no longer) listed; the pipeline runs on its own thread. */
	private static JsonObject waitFor(String uid, boolean listed) throws Exception {
		JsonObject found = null;
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			found = null;
			JsonArray commands = call("TelemetriaBDSP.getCommandsRunning", "{}").getAsJsonArray("commandsRunning");
			for (JsonElement c : commands) {
				if (uid.equals(c.getAsJsonObject().get("uid").getAsString())) {
					found = c.getAsJsonObject();
				}
			}
			if ((found != null) == listed) {
				break;
			}
		}
		return found;
	}
}
