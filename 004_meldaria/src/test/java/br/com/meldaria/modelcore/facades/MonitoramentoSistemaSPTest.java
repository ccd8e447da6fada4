/*
 * Builds monitoring files under target/sysmon22801, points the monitoramento.path.sysmon property
 * at that folder, and reads the files back through the facade. The index file ops.idx is written
 * field by field by writeOperation, so its order must match what the reader expects. The sample
 * file is plain text: property lines followed by nested e elements. Both tests share the same base
 * folder.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** J228: the long operations recorded in the monitoring index files are listed, filtered by type; an operation's sample file read. */
public class MonitoramentoSistemaSPTest extends JobTestCase {

	@Test
	public void listsTheLongOperationsOfTheRequestedType() throws Exception {
		File base = new File("target/sysmon22801").getAbsoluteFile();
		File index = new File(base, "no1/tlong_ops/index");
		// Creates the node folder no1 and tlong_ops/index in one call; nothing happens if they
		// remain from an earlier run.
		index.mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(index, "ops.idx")))) {
			writeOperation(out, "op-22801", "Gravar nota", "SERVICE", 1000L, 250L);
			writeOperation(out, "op-22802", "Relatorio", "REPORT", 2000L, 100L);
		}
		// Set only after the files exist; the property is process-wide and remains set for later
		// tests.
		System.setProperty("monitoramento.path.sysmon", base.getPath());
		JsonArray result = call("MonitoramentoSistemaSP.loadFiles", "{\"filterType\":\"SERVICE\",\"request\":{\"entityName\":\"StandAloneEntity\","
				+ "\"fields\":[\"opId\",\"opDescription\",\"userName\",\"dbProportion\"],\"standAloneFieldsMD\":{\"opId\":{\"fieldType\":\"S\"},"
				+ "\"opDescription\":{\"fieldType\":\"S\"},\"userName\":{\"fieldType\":\"S\"},\"dbProportion\":{\"fieldType\":\"F\"}}}}").getAsJsonArray("result");
		// Of the two operations written, only the SERVICE one passes filterType.
		assertEquals(1, result.size());
		JsonArray op = result.get(0).getAsJsonArray();
		assertEquals("op-22801", op.get(0).getAsString());
		assertEquals("Gravar nota", op.get(1).getAsString());
		assertEquals("SUP", op.get(2).getAsString());
		// dbProportion is database time over elapsed time as a percentage: 250 / 1000 gives 25.
		assertEquals(25, Double.valueOf(op.get(3).getAsString()).intValue());
	}

	/** An operation's sample file gives its properties, the database ones marked, and the tree of its calls. */
	@Test
	public void readsTheSampleFileOfAnOperation() throws Exception {
		File base = new File("target/sysmon22801").getAbsoluteFile();
		File amostras = new File(base, "no1/tlong_ops");
		amostras.mkdirs();
		// The tab-indented Query line is expected at result index 1 with a DB prefix, and the
		// inner e element becomes the first child of the trace, its label starting with a space.
		Files.write(new File(amostras, "op-22803.sam").toPath(), "Elapsed (ms): 1200\n\tQuery: 3\n<e m='Gravar 1200'>\n<e m='SQL 900'>\n</e>\n</e>\n"
				.getBytes(StandardCharsets.UTF_8));
		System.setProperty("monitoramento.path.sysmon", base.getPath());
		JsonObject resposta = call("MonitoramentoSistemaSP.loadIndexFile", "{\"opId\":\"op-22803\",\"request\":{\"entityName\":\"StandAloneEntity\","
				+ "\"fields\":[\"propertyName\",\"propertyValue\"],\"standAloneFieldsMD\":{\"propertyName\":{\"fieldType\":\"S\"},\"propertyValue\":{\"fieldType\":\"S\"}}}}");
		assertEquals("DB \tQuery", resposta.getAsJsonArray("result").get(1).getAsJsonArray().get(0).getAsString());
		assertEquals(" SQL 900", resposta.getAsJsonObject("trace").getAsJsonArray("children").get(0).getAsJsonObject().get("label").getAsString());
	}

	/**
	 * Writes one index record in the order id, thread name, description, type, current time,
	 * elapsed milliseconds and database milliseconds, then an int 0; any change to this order must
	 * match the reader.
	 */
	private static void writeOperation(DataOutputStream out, String opId, String description, String type, long elapsed, long dbTime) throws Exception {
		out.writeUTF(opId);
		out.writeUTF("thread-1");
		out.writeUTF(description);
		out.writeUTF(type);
		out.writeLong(System.currentTimeMillis());
		out.writeLong(elapsed);
		out.writeLong(dbTime);
		out.writeInt(0);
	}
}
